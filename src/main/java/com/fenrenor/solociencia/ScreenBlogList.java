/*
 * Shows an RSS feed as a pull-to-refresh list. On first launch, or when the user pulls, it fetches
 * the feed with Jsoup and caches the serialized HTML in default SharedPreferences under "html",
 * along with a "data_exists" flag; later launches re-parse that cached copy instead. Both loaders
 * end in loadScreen, which rebuilds the application-wide Data list of per-item maps. Data entry 0
 * fills the header view and the remaining entries feed ItemAdapter, so adapter positions are one
 * less than Data indices. The screen also schedules an hourly TestService alarm once, guarded by
 * "service_started", and offers call and email dialogs from an overflow submenu.
 */
package com.fenrenor.solociencia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ScreenBlogList extends AbsListViewBaseActivity {

	/**
	 * Publisher id passed to the banner AdView that loadScreen creates.
	 */
	private static String ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";

	/**
	 * True while a BlogPostsLoader runs, so a pull during that time only closes the refresh
	 * indicator instead of starting a second download. It is set and cleared in onPreExecute and
	 * onPostExecute, both on the UI thread.
	 */
	private boolean loadingMore;
	private SharedPreferences sharedPreferences;
	/**
	 * Shared by onCreate and BlogPostsLoader; each group of puts ends in commit, which writes
	 * synchronously before the next step.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * A single listener instance serves the header image and every row, so its static set of shown
	 * URIs decides fades across all of them.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	static String RSS_LINK = "http://www.news-site.example/feed/";

	/**
	 * Inflated once in onCreate and added as a list header; it shows Data entry 0.
	 */
	private View headerView;
	private AdView bottomAdView;

	private LinearLayout progress;

	private TextView hdrTitle, hdrDate;
	private FrameLayout frameLayout;
	private ImageView hdrImgView;

	String[] imageUrls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_list);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		editor = sharedPreferences.edit();

		getSupportActionBar().setTitle("NewsReader");

		progress = (LinearLayout) findViewById(R.id.progress);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A download is already in flight; its onPostExecute will refresh the list.
				if (loadingMore) {
					mPullRefreshListView.onRefreshComplete();
				} else
					new BlogPostsLoader().execute(RSS_LINK);
			}
		});
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		listView = mPullRefreshListView.getRefreshableView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Sends the clicked list position less one as the "pos" extra. The header frame
				// has its own click handler that sends 0.
				startDetailActivity(pos - 1);
			}
		});

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// No parent is given because addHeaderView attaches the view. The header is added here,
		// before loadScreen first calls setAdapter, which older ListView versions require.
		headerView = inflater.inflate(R.layout.first_list_item, null, false);
		listView.addHeaderView(headerView);

		frameLayout = (FrameLayout) headerView.findViewById(R.id.frame);

		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startDetailActivity(0);
			}
		});

		hdrImgView = (ImageView) headerView.findViewById(R.id.art_image);
		hdrTitle = (TextView) headerView.findViewById(R.id.art_title);
		hdrDate = (TextView) headerView.findViewById(R.id.art_date);

		// With no cached copy the feed is fetched; otherwise the stored HTML is parsed. The cache
		// is only replaced by a successful fetch, which here happens on first launch or on a pull.
		if (!sharedPreferences.getBoolean("data_exists", false)) {
			new BlogPostsLoader().execute(RSS_LINK);
		} else {
			new BlogPostsFromPrefLoader().execute();
		}

		// Start background service
		if (!sharedPreferences.getBoolean("service_started", false)) {
			// The persisted flag limits this to the first run. BootSetter builds an identical
			// PendingIntent (same service, request code 0), so either call replaces the existing
			// alarm rather than adding a second one.
			scheduleBackgroundService();
			editor.putBoolean("service_started", true);
			editor.commit();
		}
	}

	private void startDetailActivity(int pos) {
		Intent intent = new Intent(ScreenBlogList.this, ScreenDetail.class);
		// Only the index travels in the intent, not the item's fields.
		intent.putExtra("pos", pos);
		startActivity(intent);
	}

	/**
	 * This class downloads the html code of the blog when no stored copy
	 * exists. The html code is stored in SharedPreferences and the next time
	 * activity is loaded this class isn't instantiated anymore and the html
	 * code is loaded from stored shareedPreferences by
	 * BlogPostsFromPrefLoader Furthermore, every time the user manually
	 * refreshes the page this AsyncTask is instantiated and the html code is
	 * loaded and stored in SharedPreferences
	 * */
	private class BlogPostsLoader extends AsyncTask<String, Integer, String> {
		Document doc;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
		 * visible on the UI thread. This stays false on any exception, so onPostExecute shows a
		 * toast and leaves the list and cache as they were.
		 */
		boolean dataFetched;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingMore = true;
		}

		@Override
		protected String doInBackground(String... url) {
			try {
				doc = Jsoup.connect(url[0]).get();
				dataFetched = true;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner and refresh indicator are closed whether or not the fetch succeeded.
			progress.setVisibility(View.GONE);
			mPullRefreshListView.onRefreshComplete();
			loadingMore = false;

			if (dataFetched) {
				// Stores the re-serialized parse tree, not the raw response.
				// BlogPostsFromPrefLoader parses this text, so both paths hand loadScreen the same
				// structure.
				editor.putString("html", doc.toString());
				editor.putBoolean("data_exists", true);
				editor.commit();
				loadScreen(doc);
			} else {
				Toast.makeText(getApplicationContext(),
						"Network Connection Error", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This class loads up the Document in the background and once the Document
	 * is loaded on memory, loadScreen method is called to parse the data in the
	 * document object display the loaded data on screen
	 * */
	private class BlogPostsFromPrefLoader extends
			AsyncTask<String, Integer, String> {
		private Document doc;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The cached path hides the spinner at once, since parsing local text has no network
			// wait.
			progress.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... url) {
			try {
				// "html" is committed together with "data_exists" in BlogPostsLoader, so it has
				// been written by the time this loader runs.
				String html = sharedPreferences.getString("html", "");
				doc = Jsoup.parse(html);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadScreen(doc);
		}
	}

	/**
	 * This method is used to parse the Document object and populate ArrayList
	 * "Data" with HashMap object after extracting the necessary information
	 * from the Document object
	 * */
	private void loadScreen(Document doc) {
		((UILApplication) getApplication()).Data = new ArrayList<HashMap<String, String>>();
		Elements items = doc.select("item");
		for (int i = 0; i < items.size(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			// Each select gathers every matching tag across all items in document order, and
			// get(i) pairs the i-th one with the i-th item. This holds only while each item has
			// exactly one title, pubDate, link and description; a missing or extra tag shifts
			// every later pairing.
			map.put("title", items.select("title").get(i).text());
			String pubDate = items.select("pubDate").get(i).text();
			// Drops the last 9 characters. A value ending "HH:MM:SS +ZZZZ" loses ":SS +ZZZZ" and
			// keeps "...HH:MM". A pubDate shorter than 9 characters throws.
			String date = pubDate.substring(0, pubDate.length() - 9);
			map.put("date", date);
			// author, video and source hold constant literals, not feed values.
			map.put("author", "author");
			// Jsoup's HTML parser treats link as a void element, so the URL text becomes the node
			// after the tag. nextSibling picks up that text, and trim strips the surrounding
			// whitespace.
			map.put("link", items.select("link").get(i).nextSibling().toString()
					.trim());

			// RSS descriptions carry entity-escaped HTML, so the element text is unescaped and
			// parsed again to turn its img tags into real elements.
			Document descr = Jsoup.parse(StringEscapeUtils
					.unescapeHtml4(items.select("description").get(i).toString()));

			// Takes the src of the first img that has one, or an empty value when there is none.
			map.put("image", descr.getElementsByTag("img").attr("src"));
			map.put("video", "video");
			// Every img tag is removed from the body so the separately shown image is not
			// repeated.
			map.put("paragraphs", descr.html().replaceAll("<img[^>]*>", ""));
			map.put("source", "source");
			((UILApplication) getApplication()).Data.add(map);
		}
		imageLoader.displayImage(((UILApplication) getApplication()).Data.get(0)
				.get("image"), hdrImgView, options, animateFirstListener);
		hdrTitle.setText(((UILApplication) getApplication()).Data.get(0).get(
				"title"));
		hdrDate.setText(((UILApplication) getApplication()).Data.get(0).get(
				"date"));

		// setAdapter scrolls back to the top, so the first visible position is saved and restored
		// around it to keep the reader's place after a refresh.
		int idx = listView.getFirstVisiblePosition();
		listView.setAdapter(new ItemAdapter());
		listView.setSelection(idx);

		// One banner for the screen; each later load only asks it for a new ad.
		if (bottomAdView == null) {
			bottomAdView = new AdView(this, AdSize.BANNER, ADMOB_ID);
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottomAdLayout);
			bottomLayout.addView(bottomAdView);
		}
		// Each successful load requests a fresh ad for the single banner.
		bottomAdView.loadAd(new AdRequest());
	}

	/**
	 * The class to create custom adapter to display the individual blog posts,
	 * images and other relevant information
	 * */
	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Entry 0 is in the header, so there is one row fewer than Data entries; getView adds
			// the 1 back. For example, 10 entries give 9 rows showing Data indices 1 to 9.
			return ((UILApplication) getApplication()).Data.size() - 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Recycled rows keep their looked-up views in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.item_list_image,
						parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.art_title);
				holder.date = (TextView) view.findViewById(R.id.art_date);
				holder.image = (ImageView) view.findViewById(R.id.art_image);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.title.setText(((UILApplication) getApplication()).Data.get(
					position + 1).get("title"));
			holder.date.setText(((UILApplication) getApplication()).Data.get(
					position + 1).get("date"));
			// Rows whose image value is not a valid URL, such as an item with no img in its
			// description, hide the ImageView; displayImage is still called.
			holder.image
					.setVisibility(URLUtil.isValidUrl(((UILApplication) getApplication()).Data
							.get(position + 1).get("image")) ? View.VISIBLE : View.GONE);
			imageLoader.displayImage(((UILApplication) getApplication()).Data
					.get(position + 1).get("image"), holder.image, options,
					animateFirstListener);
			return view;
		}

		private class ViewHolder {
			public TextView title;
			public TextView date;
			public ImageView image;
		}

	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so it outlives this activity instance: an image fades in only the first time its
		 * URI is shown in the process, until onBackPressed clears the list. The list is
		 * synchronized so concurrent callbacks can add entries without corrupting it.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the just-set bitmap in over 500 ms; later displays of the same URI
					// appear without animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// No banner exists until a feed has loaded.
		if (bottomAdView != null) {
			bottomAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Clearing the list makes images fade in again the next time this screen opens.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	/*
	 * Returns the part of the given string before the first '|' marker
	 */
	public String getDate(String dateComment) {
		// StringTokenizer skips empty tokens, so "a|b" gives "a" but "|b" gives "b". Input made
		// only of '|' characters, or with no characters, throws NoSuchElementException.
		StringTokenizer tokens = new StringTokenizer(dateComment, "|");
		return tokens.nextToken();
	}

	/**
	 * Schedules the background service to start in 10 minutes and repeat
	 * every hour
	 * */
	private void scheduleBackgroundService() {
		// Construct an intent that will start the TestService
		Calendar cal = Calendar.getInstance();
		// The alarm uses wall-clock time with RTC_WAKEUP, so it wakes the device ten minutes from
		// now and then hourly.
		cal.add(Calendar.MINUTE, 10);
		Intent intent = new Intent(this, TestService.class);
		// Create a PendingIntent to be triggered when the alarm goes off
		final PendingIntent pintent = PendingIntent.getService(this, 0, intent,
				0);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Set Alarm to start Test Service in 10 minutes and repeat every hour
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				AlarmManager.INTERVAL_HOUR, pintent);
	}

	private void callUs() {
		// Asks for confirmation first because ACTION_CALL dials immediately without showing the
		// dialer, which also needs the CALL_PHONE permission.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Llamar");

		// Setting Dialog Message
		alertDialog.setMessage("¿Está seguro que desea llamar?");

		// Setting Icon to Dialog
		alertDialog.setIcon(R.drawable.contact);

		// Setting Negative "Cancelar" Button
		alertDialog.setNegativeButton("Cancelar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alertDialog.setPositiveButton("Sí",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:+34600000000"));
						startActivity(callIntent);
					}
				});
		alertDialog.show();
	}

	private void messageUs() {
		// requestWindowFeature must come before setContentView or it throws; the icon drawable can
		// only be set after the feature is requested.
		final Dialog dialogSendEmail = new Dialog(this);
		dialogSendEmail.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialogSendEmail.setContentView(R.layout.dialog_send_message);
		dialogSendEmail.setTitle("Enviar mensaje");
		dialogSendEmail.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.email);

		final EditText textSubject = (EditText) dialogSendEmail
				.findViewById(R.id.edtxt_subject);
		final EditText textMessage = (EditText) dialogSendEmail
				.findViewById(R.id.edtxt_message);

		Button send = (Button) dialogSendEmail.findViewById(R.id.btn_send);
		TextView cancel = (TextView) dialogSendEmail
				.findViewById(R.id.btn_cancel);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String subject = textSubject.getText().toString().trim();
				String message = textMessage.getText().toString().trim();
				// The subject is checked first, then the message, both after trimming. On failure
				// a toast appears and the dialog stays open with the text kept.
				if (subject.equals("")) {
					Toast.makeText(ScreenBlogList.this,
							"El sujeto no puede estar vacio", Toast.LENGTH_SHORT)
							.show();
				} else if (message.equals("")) {
					Toast.makeText(ScreenBlogList.this,
							"El mensaje no puede estar vacio",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent email = new Intent(Intent.ACTION_SEND);
					email.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "redaccion@example.com" });
					email.putExtra(Intent.EXTRA_SUBJECT, subject);
					email.putExtra(Intent.EXTRA_TEXT, message);

					// need this to prompts email client only
					email.setType("message/rfc822");

					startActivity(Intent.createChooser(email,
							"Seleccione un cliente de correo electronico:"));
					// The dialog closes only once the chooser has been launched.
					dialogSendEmail.dismiss();
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogSendEmail.dismiss();
			}
		});

		dialogSendEmail.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// An empty-titled submenu shown always as an icon serves as an overflow button. Its item
		// ids 10 and 15 are matched in onOptionsItemSelected.
		SubMenu subMenu1 = menu.addSubMenu("");
		subMenu1.add(Menu.NONE, 10, Menu.NONE, "Llamar");
		subMenu1.add(Menu.NONE, 15, Menu.NONE, "Enviar mensaje");

		MenuItem subMenu1Item = subMenu1.getItem();
		subMenu1Item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		subMenu1Item
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean res = true;

		switch (item.getItemId()) {
		// Home is consumed without action, so res stays true.
		case android.R.id.home:
			break;
		case 10:
			callUs();
			break;
		case 15:
			messageUs();
			break;
		default:
			// Any other id goes to the superclass, whose result is returned.
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}
}
