package com.fenrenor.solociencia;

import com.actionbarsherlock.app.SherlockActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * An activity with ActionBarSherlock's action bar and the image loader with the display options
 * that every screen hands to displayImage.
 */
public abstract class BaseActivity extends SherlockActivity {

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory().cacheOnDisc().build();
}
