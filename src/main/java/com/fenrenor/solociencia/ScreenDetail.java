/*
 * Shows the articles in the application's shared Data list as swipeable pages, one page per entry,
 * starting at the index given in the launching intent's "pos" extra. onCreate reads the saved font
 * size and sets up the action bar and banner. It then calls pagerAdapter, which installs a fresh
 * ArticlePagerAdapter whose instantiateItem builds each page from the entry's date, title, image
 * and paragraphs keys. The fontSize field is shared state: the font dialog updates and saves it,
 * then rebuilds the adapter so the new pages use it. Menu actions read the entry at the pager's
 * current item, so they depend on onCreate having already set up the pager.
 */
package com.fenrenor.solociencia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenDetail extends BaseActivity {
	final Context context = this;
	/**
	 * Base text size in sp for the date line; the headline uses fontSize + 6 and the body fontSize
	 * + 3, so 14 gives 20 and 17.
	 */
	private int fontSize;
	/**
	 * Index of the checked choice in the font dialog, from 0 to 2; it is saved together with
	 * fontSize so the two values stay paired.
	 */
	private int fontId;
	/**
	 * Kept as a field so the dialog's click listener can dismiss the dialog it belongs to.
	 */
	private AlertDialog alert;
	private ViewPager pager;

	// AdMob
	private AdView bottomAdView;
	private static String ADMOB_ID="YOUR_ADMOB_PUBLISHER_ID";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_pager);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The defaults 14 and 1 match the Medium choice in showFontDialog.
		fontSize = prefs.getInt("font_size", 14);
		fontId = prefs.getInt("font_id", 1);

		LayoutInflater inflater = LayoutInflater.from(this);

		View myCustomNavigationView = inflater.inflate(R.layout.detail_actionbar_view, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		((TextView)myCustomNavigationView.findViewById(R.id.detail_category)).setText("Noticias");
		getSupportActionBar().setCustomView(myCustomNavigationView, layout);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("");
		
		// getExtras() must not be null; if the "pos" key is missing, the value is 0, the first
		// article.
		int pos = getIntent().getExtras().getInt("pos");
		// The subtitle is 1-based, so pos 0 in a list of 25 entries reads "1/25".
		getSupportActionBar().setSubtitle((pos+1) + "/" + ((UILApplication)getApplication()).Data.size());

		bottomAdView = new AdView(this, AdSize.BANNER, ADMOB_ID);
		LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.bottomAdLayout);
		bottomLayout.addView(bottomAdView);
		bottomAdView.loadAd(new AdRequest());

		pagerAdapter(pos);

	}

	/**
	 * Installs a new adapter on each call, so every page is rebuilt with the current fontSize,
	 * then moves to pos; called from onCreate and after a font change.
	 */
	private void pagerAdapter(int pos) {

		pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(new ArticlePagerAdapter());
		pager.setCurrentItem(pos);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
				getSupportActionBar().setSubtitle((pos+1) + "/" + ((UILApplication)getApplication()).Data.size());

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	/**
	 * Formats epoch milliseconds with the default locale and time zone; a time of 14:07 on March 5
	 * gives "Mar 5 at 14:07" in an English locale.
	 */
	public String convertTime(final long time) {
		final Date date = new Date(time);
		final SimpleDateFormat sdf = new SimpleDateFormat("MMM d 'at' HH:mm");
		return sdf.format(date);
	}

	private void showFontDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Select Font Size");
		final CharSequence[] items = {"Small", "Medium", "Large"};

		// fontId preselects the current choice, and item indices map 0 to 12, 1 to 14 and 2 to 16
		// sp.
		builder.setSingleChoiceItems(items, fontId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item){
				case 0:
					fontSize = 12;
					fontId = 0;
					break;
				case 1: 
					fontSize = 14;
					fontId = 1;
					break;
				case 2:
					fontSize = 16;
					fontId = 2;
				break;
				// Any other index falls back to Medium.
				default:
					fontSize = 14;
					fontId = 1;
					break;
				}

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putInt("font_size", fontSize);
				editor.putInt("font_id", fontId);
				// commit() writes synchronously, so both values are stored before the pages are
				// rebuilt.
				editor.commit();
				
				// Rebuild the pages so the new font size is applied
				pagerAdapter(pager.getCurrentItem());
				// Closes the dialog right after the tap, so a single choice both selects and
				// applies the size.
				alert.dismiss();
			}
		});

		alert = builder.create();
		alert.show();
	}


	/**
	 * Wraps a plain-text ACTION_SEND in a chooser, so the user picks the target app each time.
	 */
	private Intent createShareIntent(String subject, String msg) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		return Intent.createChooser(shareIntent, "Share");
	}	



	/**
	 * Builds each page on demand from the Data entry at its position; the page View itself is the
	 * key object handed back to ViewPager.
	 */
	private class ArticlePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = getLayoutInflater();

		@Override   
		public int getCount() {
			return ((UILApplication)getApplication()).Data.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			// This works because instantiateItem returns the same View it adds to the container.
			return v.equals(o);
		}

		/**
		 * Removes the page view when ViewPager drops it from its range of kept pages.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means no adapter state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View container, int pos) {

			View viewToShow = inflater.inflate(R.layout.detail_pager_item, null);
			TextView dateTextView = (TextView)viewToShow.findViewById(R.id.dateTextview);
			TextView headlineTextView = (TextView)viewToShow.findViewById(R.id.headline);
			FrameLayout frameLayout = (FrameLayout)viewToShow.findViewById(R.id.frame);
			ImageView imageView = (ImageView)viewToShow.findViewById(R.id.articleImage);
			TextView pgraphs = (TextView)viewToShow.findViewById(R.id.paragraph);

			dateTextView.setTextSize(fontSize);
			dateTextView.setText(((UILApplication)getApplication()).Data.get(pos).get("date"));
			headlineTextView.setTextSize(fontSize + 6);
			headlineTextView.setText(((UILApplication)getApplication()).Data.get(pos).get("title"));	
			// The image frame is shown only when the "image" value is a well-formed URL; the
			// ImageView inside it is hidden separately when the value is empty.
			frameLayout.setVisibility(URLUtil.isValidUrl(((UILApplication)getApplication()).Data.get(pos).get("image")) ? View.VISIBLE : View.GONE);


			frameLayout.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View arg) {
				}
			});

			imageView.setVisibility(((UILApplication)getApplication()).Data.get(pos).get("image").length() != 0 ? View.VISIBLE : View.GONE);
			imageLoader.displayImage(((UILApplication)getApplication()).Data.get(pos).get("image"), imageView, options);
			pgraphs.setTextSize(fontSize + 3);
			// Paragraphs are stored as HTML and rendered with Html.fromHtml, so tags become styled
			// text.
			pgraphs.setText(Html.fromHtml(((UILApplication)getApplication()).Data.get(pos).get("paragraphs")));
			((ViewPager)container).addView(viewToShow, 0);

			return viewToShow;

		}

	}

	@Override
	protected void onDestroy() {
		// Releases the banner before the activity is torn down.
		bottomAdView.destroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.detail_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {

		// The Up button just finishes, returning to the activity that launched this one.
		case android.R.id.home:
			finish();
			return true;

		case R.id.share:
			// The subject is prefixed to the title, and the body is the article's link; both come
			// from the page shown right now.
			intent = createShareIntent("SoloCiencia App: " + 
					((UILApplication)getApplication()).Data.get(pager.getCurrentItem()).get("title"), 
					((UILApplication)getApplication()).Data.get(pager.getCurrentItem()).get("link"));

			startActivity(intent);
			return true;

		case R.id.website:

			// Only a well-formed URL opens a viewer; otherwise the tap is consumed and nothing
			// happens.
			if (URLUtil.isValidUrl(((UILApplication)getApplication()).Data.get(pager.getCurrentItem()).get("link"))){
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((UILApplication)getApplication()).Data.get(pager.getCurrentItem()).get("link")));
				startActivity(intent);
			}
			return true;

		case R.id.font_size:
			showFontDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);

		}

	}
}
