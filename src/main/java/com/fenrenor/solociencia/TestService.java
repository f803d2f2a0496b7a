package com.fenrenor.solociencia;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Started by the hourly alarm: fetches the feed and stores it as BlogPostsLoader does, so the next
 * start of ScreenBlogList shows the new items from the stored copy. A failure stores nothing.
 */
public class TestService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Document doc = Jsoup.connect(ScreenBlogList.RSS_LINK).get();
					PreferenceManager.getDefaultSharedPreferences(TestService.this).edit()
							.putString("html", doc.toString())
							.putBoolean("data_exists", true).commit();
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}
}
