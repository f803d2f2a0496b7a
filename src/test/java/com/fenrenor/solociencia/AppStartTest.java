package com.fenrenor.solociencia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Feed feed;

	@After
	public void stopSite() {
		feed.stop();
	}

	@Test
	public void launcherScreenShowsTheFeed() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two", "Three").start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ScreenBlogList.class.getName(), launch.getComponent().getClassName());

		ScreenBlogList list = Robolectric.buildActivity(ScreenBlogList.class, launch).setup().get();
		TextView title = (TextView) list.findViewById(R.id.art_title);
		Feed.waitFor(() -> title.getText().length() > 0);

		assertEquals("One", title.getText().toString());
		assertEquals(Feed.DATE, ((TextView) list.findViewById(R.id.art_date)).getText().toString());
		ListView rows = list.listView;
		assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount()
				- rows.getFooterViewsCount());
		assertEquals("Two", ((TextView) rows.getAdapter().getView(2, null, rows)
				.findViewById(R.id.art_title)).getText().toString());
		assertEquals("Three", ((TextView) rows.getAdapter().getView(3, null, rows)
				.findViewById(R.id.art_title)).getText().toString());
	}
}
