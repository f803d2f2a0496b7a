/*
 * Tests for the detail screen ScreenDetail, which pages through the items in UILApplication.Data
 * that the list screen loaded. Before each test a three-item feed is served and the list screen is
 * shown, so Data is filled before a detail screen opens with the intent the list started. Pages
 * are found among the pager's children by their headline. The tests check the "position/total"
 * subtitle, the image frame, the text sizes, and the share, website, font and home actions.
 */
package com.fenrenor.solociencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenDetailTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Feed feed;
	private ScreenBlogList list;

	@Before
	public void showList() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two", "Three").start();
		// Showing the list fills Data and provides the intents that open the detail screen.
		list = Feed.showList();
	}

	@After
	public void stopSite() {
		feed.stop();
	}

	private ScreenDetail open(Intent intent) {
		// setup runs the activity through create, start and resume, so the pager already has its
		// pages.
		return Robolectric.buildActivity(ScreenDetail.class, intent).setup().get();
	}

	/** The pager's page that shows the given headline. */
	private View page(ScreenDetail detail, String headline) {
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Only pages that are current children of the pager can be found, so the search fails for
		// a headline that is not among them.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (headline.equals(Feed.text(page, R.id.headline))) {
				return page;
			}
		}
		throw new AssertionError("no page " + headline);
	}

	@Test
	public void tapsOpenTheirItemAndSwipesKeepTheSubtitle() {
		// On the list, R.id.frame is in the feed header, so this tap opens item 1.
		list.findViewById(R.id.frame).performClick();
		ScreenDetail first = open(shadowOf(list).getNextStartedActivity());
		assertEquals("1/3", first.getSupportActionBar().getSubtitle());
		View page = page(first, "One");
		assertEquals(Feed.DATE, Feed.text(page, R.id.dateTextview));
		// Item 1 has a picture, so its frame and image are shown.
		assertEquals(View.VISIBLE, page.findViewById(R.id.frame).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.articleImage).getVisibility());
		TextView body = (TextView) page.findViewById(R.id.paragraph);
		assertEquals("Body 1", body.getText().toString().trim());
		// These are the sizes for the default font choice, which is index 1 as the font dialog
		// shows further down.
		assertEquals(14f, ((TextView) page.findViewById(R.id.dateTextview)).getTextSize(), 0);
		assertEquals(20f, ((TextView) page.findViewById(R.id.headline)).getTextSize(), 0);
		assertEquals(17f, body.getTextSize(), 0);

		// Position 0 is the list's pull header, 1 the feed header, 3 the row of item 3.
		list.listView.performItemClick(null, 3, 0);
		ScreenDetail third = open(shadowOf(list).getNextStartedActivity());
		assertEquals("3/3", third.getSupportActionBar().getSubtitle());
		// Item 3 has no picture, so its whole frame is hidden.
		assertEquals(View.GONE, page(third, "Three").findViewById(R.id.frame).getVisibility());
		((ViewPager) third.findViewById(R.id.pager)).setCurrentItem(1);
		// The subtitle is the page index plus one over the item count, so index 1 of 3 gives
		// "2/3".
		assertEquals("2/3", third.getSupportActionBar().getSubtitle());
	}

	@Test
	public void menuSharesOpensTheSiteSetsTheFontAndGoesHome() {
		list.findViewById(R.id.frame).performClick();
		ScreenDetail detail = open(shadowOf(list).getNextStartedActivity());
		Menu menu = Feed.optionsMenu(detail);

		Feed.select(detail, menu.findItem(R.id.share));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The share intent is wrapped in a chooser and carries the app's name plus the item's
		// title as its subject and the item's link as its text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("SoloCiencia App: One", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://www.news-site.example/news/1", share.getStringExtra(Intent.EXTRA_TEXT));

		Feed.select(detail, menu.findItem(R.id.website));
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.news-site.example/news/1", view.getDataString());
		((UILApplication) detail.getApplication()).Data.get(0).put("link", "not a link");
		Feed.select(detail, menu.findItem(R.id.website));
		assertNull(shadowOf(detail).getNextStartedActivity());

		Feed.select(detail, menu.findItem(R.id.font_size));
		AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
		// The checked entry is the stored font choice, which is 1 by default.
		assertEquals(1, fonts.getListView().getCheckedItemPosition());
		// Choosing entry 2 stores font_size 16 and font_id 2, closes the dialog and enlarges the
		// shown headline from 20 to 22.
		shadowOf(fonts).clickOnItem(2);
		assertEquals(16, PreferenceManager.getDefaultSharedPreferences(detail).getInt("font_size", 0));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(detail).getInt("font_id", 0));
		assertFalse(fonts.isShowing());
		assertEquals(22f, ((TextView) page(detail, "One").findViewById(R.id.headline)).getTextSize(), 0);

		// The action bar's home item finishes the screen.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());
	}
}
