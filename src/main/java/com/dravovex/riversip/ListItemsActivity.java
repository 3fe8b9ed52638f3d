/*
 * Hosts a list of IDisplayedItem rows fed by a NewsAdapter and an optional delegate.
 * pushListItemsActivity hands both over through the application's once-slots rather than through
 * the Intent. On create they come from retained state after a configuration change, otherwise from
 * those slots, and an empty adapter slot finishes the activity. Row taps and long presses go to
 * the items, while menu and lifecycle hooks go to the delegate, with NullDelegate standing in when
 * none is given. When the adapter asks for it, scrolling to the bottom presses the last row once.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.extra.RiversipApplication;

public class ListItemsActivity extends RiversipActivity implements AdapterView.OnItemClickListener, IListItemContext {

	private ListView listView;
	private NewsAdapter adapter;
	/**
	 * Set once the last row has been pressed by scrolling and never cleared in this instance, so a
	 * swapped adapter does not fire again; a recreated activity starts with false.
	 */
	private boolean invokedLastCell;
	/**
	 * Starts as NullDelegate so lifecycle and menu callbacks can call it without null checks.
	 */
	private ListItemsActivityDelegate delegate = NullDelegate.instance;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Keeps the live adapter and delegate across a configuration change, so the once-slots,
		// read only on first creation, are not needed again.
		return new State(adapter, delegate);
	}
	@Override
	protected void onCreateOverride(Bundle savedInstanceState) {
		listView = new ListView(this);
		NewsListFragment3.setListStyling(listView);
		listView.setSelector(R.drawable.gradient_for_selected_items);
		listView.setOnItemClickListener(this);
		setContentView(listView);
		final State retainedState = (State) getLastCustomNonConfigurationInstance();
		if (retainedState != null) {
			// Came from orientation change
			setAdapter(retainedState.adapter);
			delegate = retainedState.delegate;
		} else {
			final RiversipApplication riversipApplication = (RiversipApplication)getApplication();
			// Reads the same fixed key that pushListItemsActivity writes the adapter to.
			final NewsAdapter firstOnceAdapter = (NewsAdapter) riversipApplication.getStupidAndroidOnce("ListItemActivity.NewsAdapter");
			if (firstOnceAdapter == null) {
				// Returned Back from history
				finish();
				return;
			}
			setAdapter(firstOnceAdapter);
			final String delegateKey = getIntent().getStringExtra("delegate");
			if (delegateKey != null) {
				// The Intent carries only the delegate's key; the delegate object itself sits in
				// the application slot.
				delegate = (ListItemsActivityDelegate) riversipApplication.getStupidAndroidOnce(delegateKey);
			}
		}
		
		// The slot lookup can return null; this keeps delegate non-null for every later callback.
		if (delegate == null) {
			delegate = NullDelegate.instance;
		}
		
		if (delegate.longPressEnabled()) {
			// Registers for context menus only when the delegate asks, so long presses otherwise
			// do nothing.
			listView.setOnCreateContextMenuListener(this);
		}
		final String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		delegate.onCreate(this, savedInstanceState);
	}
	@Override
	protected void onResumeOverride() {
		super.onResumeOverride();
		delegate.onResume(this);
	}
	public static void pushListItemsActivity(Context context, NewsAdapter adapter, String title) {
		pushListItemsActivity(context, adapter, title, null);
	}
	
	public static void pushListItemsActivity(Context context, NewsAdapter adapter, String title, ListItemsActivityDelegate delegate) {
		pushListItemsActivity(context, adapter, title, delegate, 0);
	}
	
	public static void pushListItemsActivity(Context context, NewsAdapter adapter, String title, ListItemsActivityDelegate delegate, int flags) {
		final Intent result = new Intent(context, ListItemsActivity.class);
		result.addFlags(flags);
		final RiversipApplication riversipApplication = (RiversipApplication)context.getApplicationContext();
		riversipApplication.putStupidAndroidOnce("ListItemActivity.NewsAdapter", adapter);
		result.putExtra("title", title);
		if (delegate != null) {
			// The delegate's slot key is the current time in milliseconds written in hex, so a
			// time of 255 ms would give "ff".
			final String key = Long.toHexString(System.currentTimeMillis());
			result.putExtra("delegate",key );
			riversipApplication.putStupidAndroidOnce(key, delegate);
		}
		context.startActivity(result);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo ;
		final int position = info.position;
		// Ignores positions outside the adapter's range.
		if (position > -1 && position < adapter.getCount()) {
			IDisplayedItem item = adapter.getDisplayedItem(position);
			item.InvokeItemLongPressed(this);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		adapter.getDisplayedItem(position).InvokeItemPressed(this);
	}
	@Override public Activity getActivity() {
		return this;
	}
	@Override public void itemTapped() {
	}
	@Override public NewsAdapter getAdapter() {
		return adapter;
	}
	@Override
	public void setAdapter(final NewsAdapter anAdapter) {
		if (adapter != null) {
			// Tells views bound to the old adapter that its data is no longer valid before it is
			// replaced.
			adapter.notifyDataSetInvalidated();
		}
		adapter = anAdapter;
		// The old scroll listener is removed first, so an adapter that does not want last-cell
		// paging is not left with one.
		listView.setOnScrollListener(null);
		listView.setAdapter(adapter);
		if (adapter!= null && adapter.invokeLastCellOnceOnScroll) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					didScroll(firstVisibleItem, visibleItemCount, totalItemCount);
				}
			});
		}
	}
	
	private void didScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is the last row; for example, first 10 plus visible 5
		// equals total 15, which presses item 14. The total > 0 check stops an empty list from
		// asking for item -1.
		if (invokedLastCell == false && totalItemCount > 0 &&
			firstVisibleItem + visibleItemCount == totalItemCount) {
			invokedLastCell = true;
			// This bypasses isEnabled, so a disabled last row such as LoadingCell still receives
			// the press.
			adapter.getDisplayedItem(totalItemCount - 1).InvokeItemPressed(this);
		}
	}
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Snapshot passed from the old activity instance to the new one across a configuration change.
	 */
	private static class State {
		public final NewsAdapter adapter;
		public final ListItemsActivityDelegate delegate;
		
		public State(NewsAdapter adapter, ListItemsActivityDelegate delegate) {
			this.adapter = adapter;
			this.delegate = delegate;
		}
	}
	
	public static interface ListItemsActivityDelegate {
		void onCreate(ListItemsActivity listItemsActivity, Bundle savedInstanceState);

		boolean onOptionsItemSelectedOverride(ListItemsActivity listItemsActivity, MenuItem item);

		boolean onCreateOptionsMenu(ListItemsActivity listItemsActivity, Menu menu);

		boolean longPressEnabled();

		void onResume(ListItemsActivity listItemsActivity);
	}
	
	/**
	 * Does nothing and returns false everywhere, so long press stays off and menus are left
	 * untouched.
	 */
	private static class NullDelegate implements ListItemsActivityDelegate {

		public static final NullDelegate instance = new NullDelegate();

		@Override
		public void onCreate(ListItemsActivity listItemsActivity, Bundle savedInstanceState) {
			
		}

		@Override
		public boolean onOptionsItemSelectedOverride(ListItemsActivity listItemsActivity, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateOptionsMenu(ListItemsActivity listItemsActivity, Menu menu) {
			return false;
		}

		@Override
		public boolean longPressEnabled() {
			return false;
		}

		@Override
		public void onResume(ListItemsActivity listItemsActivity) {
			
		}
		
	}

	/**
	 * Forwards every call to a wrapped delegate, substituting NullDelegate for null, so a subclass
	 * can override only the callbacks it needs.
	 */
	public static class ListItemsActivityDelegateWrapper implements ListItemsActivityDelegate {
		private final ListItemsActivityDelegate concreteDelegate;
		public ListItemsActivityDelegateWrapper() {
			this(null);
		}
		public ListItemsActivityDelegateWrapper(
				ListItemsActivityDelegate concreteDelegate) {
			this.concreteDelegate = concreteDelegate == null ? NullDelegate.instance : concreteDelegate;
		}
		@Override
		public void onCreate(ListItemsActivity listItemsActivity,
				Bundle savedInstanceState) {
			concreteDelegate.onCreate(listItemsActivity, savedInstanceState);
		}
		@Override
		public void onResume(ListItemsActivity listItemsActivity) {
			concreteDelegate.onResume(listItemsActivity);
		}
		@Override
		public boolean longPressEnabled() {
			return concreteDelegate.longPressEnabled();
		}
		@Override
		public boolean onOptionsItemSelectedOverride(
				ListItemsActivity listItemsActivity, MenuItem item) {
			return concreteDelegate.onOptionsItemSelectedOverride(listItemsActivity, item);
		}
		@Override
		public boolean onCreateOptionsMenu(ListItemsActivity listItemsActivity,
				Menu menu) {
			return concreteDelegate.onCreateOptionsMenu(listItemsActivity, menu);
		}
	}
	
	@Override
	public void onCreateOptionsMenuOverride(Menu menu) {
		delegate.onCreateOptionsMenu(this, menu);
	}

	@Override
	protected boolean onOptionsItemSelectedOverride(
			MenuItem item) {
		return delegate.onOptionsItemSelectedOverride(this, item);
	}
}
