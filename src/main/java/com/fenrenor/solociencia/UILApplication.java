package com.fenrenor.solociencia;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the feed items that ScreenBlogList loads and ScreenDetail pages through, and sets up the
 * image loader that both screens use.
 */
public class UILApplication extends Application {

	public ArrayList<HashMap<String, String>> Data;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(getApplicationContext()));
	}
}
