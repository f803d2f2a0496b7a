package com.fenrenor.solociencia;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * A screen built around a pull-to-refresh list.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

	protected PullToRefreshListView mPullRefreshListView;

	protected ListView listView;
}
