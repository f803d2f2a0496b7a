/*
 * Tests for the list screen ScreenBlogList against a feed that Feed serves from a temporary
 * folder. They cover the first start that fetches and stores the feed, later starts that read the
 * stored copy, the toast on network errors, and a pull-to-refresh that keeps the scroll position
 * and is ignored while a load runs. They also cover the overflow menu's call and message actions
 * and the clearing of faded-in images on back. Views come from the list adapter and dialogs come
 * through Robolectric's shadows. The main looper is idled so that work the app queued gets to run.
 */
package com.fenrenor.solociencia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.ads.AdView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenBlogListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Feed feed;
	/**
	 * These are the same preferences the screen writes the stored feed to, so the tests read
	 * "html" and "data_exists" from them.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void stopSite() {
		// feed is still null if a test fails before assigning it, as the pull test does after its
		// first part.
		if (feed != null) {
			feed.stop();
		}
	}

	/** The view of list position pos: 1 is the feed header, the feed's rows start at 2. */
	private static View row(ScreenBlogList list, int pos) {
		// Asking the adapter with no convertView builds a fresh view without a layout pass. With
		// three items, positions 1, 2 and 3 show One, Two and Three.
		return list.listView.getAdapter().getView(pos, null, list.listView);
	}

	/** A tap on a dialog button, whose click the dialog hands on through the main looper. */
	private static void click(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A downward drag on the pull-to-refresh view: x stays at 100 while y goes from 10 through 60
	 * and 70 to 700, and the finger lifts at 700. The 690-pixel drag is long enough for the
	 * release to start a refresh, as the isRefreshing check after it shows.
	 */
	private static void pull(ScreenBlogList list) {
		View view = list.mPullRefreshListView;
		long t = SystemClock.uptimeMillis();
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 10 },
				{ MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 70 },
				{ MotionEvent.ACTION_MOVE, 700 },
				{ MotionEvent.ACTION_UP, 700 } }) {
			// The arguments are downTime, eventTime, action, x, y and metaState. All events share
			// one time t.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 100, move[1], 0));
		}
	}

	@Test
	public void firstStartFetchesAndStoresTheFeedLaterStartsReadTheStoredCopy() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two", "Three").start();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent resolving to ScreenBlogList shows that it is the app's entry screen.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(ScreenBlogList.class.getName(), launch.getComponent().getClassName());
		ScreenBlogList list = Feed.showList();

		assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());
		assertEquals("One", Feed.text(row(list, 1), R.id.art_title));
		assertEquals(Feed.DATE, Feed.text(row(list, 1), R.id.art_date));
		ListView rows = list.listView;
		// Three items leave 2 adapter rows once headers and footers are subtracted, because the
		// first item is shown in the feed header.
		assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount()
				- rows.getFooterViewsCount());
		assertEquals("Two", Feed.text(row(list, 2), R.id.art_title));
		assertEquals(Feed.DATE, Feed.text(row(list, 2), R.id.art_date));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.art_image).getVisibility());
		assertEquals("Three", Feed.text(row(list, 3), R.id.art_title));
		// The last item's description has no img, so its image view is hidden.
		assertEquals(View.GONE, row(list, 3).findViewById(R.id.art_image).getVisibility());
		assertTrue(prefs.getBoolean("data_exists", false));
		assertTrue(prefs.getString("html", "").contains("Three"));
		// The ad banner is added as the first child of the bottom layout.
		assertTrue(((ViewGroup) list.findViewById(R.id.bottomAdLayout)).getChildAt(0) instanceof AdView);

		// Once the site is stopped, this second start can only show items from the stored copy.
		// The absence of a toast shows that no failed fetch was reported.
		feed.stop();
		ScreenBlogList later = Feed.showList();
		assertEquals("One", Feed.text(row(later, 1), R.id.art_title));
		assertEquals("Three", Feed.text(row(later, 3), R.id.art_title));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkErrorsToastAndStoreNothing() throws Exception {
		// The site runs, but no feed was written, so the request gets a 404.
		feed = new Feed(tmp.getRoot()).start(); // no feed: 404
		// The first attempt gets a 404 and the second a refused connection, because the site is
		// stopped at the end of the first. Both must toast and store nothing.
		for (int attempt = 0; attempt < 2; attempt++) {
			// Clearing the last toast lets waitFor see only this attempt's toast.
			ShadowToast.reset();
			Robolectric.buildActivity(ScreenBlogList.class).setup();
			Feed.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Network Connection Error", ShadowToast.getTextOfLatestToast());
			assertFalse(prefs.contains("html"));
			assertFalse(prefs.getBoolean("data_exists", false));
			feed.stop(); // then the site is down
		}
	}

	@Test
	public void pullRefreshesKeepingThePlaceButNotWhileALoadRuns() throws Exception {
		// The socket listens but never replies, so the load made through it stays pending while
		// the pull is tried.
		try (ServerSocket silent = new ServerSocket(0)) { // the first load waits on it
			Feed.proxy(silent.getLocalPort());
			ScreenBlogList loading = Robolectric.buildActivity(ScreenBlogList.class).setup().get();
			pull(loading);
			// A pull while the first load still runs does not start a refresh.
			assertFalse(loading.mPullRefreshListView.isRefreshing());
		}
		// Closing the socket ends the pending load with an error. Waiting for its toast keeps that
		// load from affecting the rest of the test.
		Feed.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		feed = new Feed(tmp.getRoot()).write("A1", "A2", "A3", "A4", "A5", "A6", "A7").start();
		ScreenBlogList list = Feed.showList();
		// The feed is rewritten before the pull, so the refresh must fetch the B items.
		feed.write("B1", "B2", "B3", "B4", "B5", "B6", "B7");
		pull(list);
		assertTrue(list.mPullRefreshListView.isRefreshing());
		// The reader moves on before the new feed arrives.
		ListView rows = list.listView;
		// setSelection takes effect only after a measure and a layout. Both are run at the current
		// size, so getFirstVisiblePosition reports 3.
		rows.setSelection(3);
		rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(rows.getHeight(), View.MeasureSpec.EXACTLY));
		rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
		assertEquals(3, rows.getFirstVisiblePosition());
		Feed.waitFor(() -> !list.mPullRefreshListView.isRefreshing());
		assertEquals("B1", Feed.text(row(list, 1), R.id.art_title));
		assertEquals("B7", Feed.text(row(list, 7), R.id.art_title));
		// The first visible position is still 3 after the rows are replaced, so the refresh kept
		// the reader's place.
		assertEquals(3, list.listView.getFirstVisiblePosition());
		// A single child shows that the refresh did not add a second banner.
		assertEquals(1, ((ViewGroup) list.findViewById(R.id.bottomAdLayout)).getChildCount());
	}

	@Test
	public void overflowCallsAfterAskingAndSendsACheckedMessage() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two").start();
		ScreenBlogList list = Feed.showList();
		// The first options item is the overflow, with an icon and a submenu that holds items 10
		// and 15.
		MenuItem overflow = Feed.optionsMenu(list).getItem(0);
		assertNotNull(overflow.getIcon());
		SubMenu menu = overflow.getSubMenu();
		assertEquals("Llamar", menu.findItem(10).getTitle());
		assertEquals("Enviar mensaje", menu.findItem(15).getTitle());

		Feed.select(list, menu.findItem(10));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Llamar", shadowOf(ask).getTitle());
		assertEquals("¿Está seguro que desea llamar?", shadowOf(ask).getMessage());
		assertNotNull(((ImageView) ask.findViewById(android.R.id.icon)).getDrawable());
		// Cancelling closes the question and starts nothing.
		click(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(ask.isShowing());
		assertNull(shadowOf(list).getNextStartedActivity());
		Feed.select(list, menu.findItem(10));
		// Confirming starts an ACTION_CALL intent with a tel: URI.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+34600000000", call.getDataString());

		Feed.select(list, menu.findItem(15));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText subject = (EditText) dialog.findViewById(R.id.edtxt_subject);
		EditText message = (EditText) dialog.findViewById(R.id.edtxt_message);
		View send = dialog.findViewById(R.id.btn_send);
		// The subject is checked first, so an empty subject is reported even when a message is
		// present.
		message.setText("Hola");
		send.performClick();
		assertEquals("El sujeto no puede estar vacio", ShadowToast.getTextOfLatestToast());
		subject.setText(" Asunto ");
		// A message of only spaces counts as empty. The dialog stays open and the subject field
		// keeps its untrimmed text.
		message.setText(" ");
		send.performClick();
		assertEquals("El mensaje no puede estar vacio", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(" Asunto ", subject.getText().toString());
		message.setText(" Hola ");
		send.performClick();
		assertFalse(dialog.isShowing());
		// The started activity is a chooser that carries the send intent in EXTRA_INTENT.
		Intent email = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "redaccion@example.com" },
				email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject and body are sent trimmed, while the fields keep their spaces.
		assertEquals("Asunto", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hola", email.getStringExtra(Intent.EXTRA_TEXT));

		Feed.select(list, menu.findItem(15));
		Dialog cancelled = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog without sending anything.
		cancelled.findViewById(R.id.btn_cancel).performClick();
		assertFalse(cancelled.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void backClearsTheImagesAlreadyFadedIn() throws Exception {
		feed = new Feed(tmp.getRoot()).write("One", "Two", "Three").start();
		ScreenBlogList list = Feed.showList();
		// displayedImages is a static list on the nested listener, so it is read by reflection
		// with a null instance.
		Field field = Class.forName(ScreenBlogList.class.getName() + "$AnimateFirstDisplayListener")
				.getDeclaredField("displayedImages");
		field.setAccessible(true);
		List<String> fadedIn = (List<String>) field.get(null);
		// The listener records each image URL the first time it shows it, so this waits until the
		// first item's picture has appeared.
		Feed.waitFor(() -> fadedIn.contains("http://www.news-site.example/img/1.png"));
		// Back must empty the static list.
		list.onBackPressed();
		assertTrue(fadedIn.isEmpty());
	}
}
