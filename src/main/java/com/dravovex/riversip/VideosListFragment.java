/*
 * A list fragment that shows one video row per cluster of a summary for the topics in its
 * arguments, in the shared perspective. RetrieveFromServer first tries the application's stored
 * summary and otherwise asks RiversipService, whose answer comes back through a ResultReceiver.
 * The data then flows through loadSummaryFromService, extractClustersToList and loadVideosIntoView
 * into the adapter. When a trailing loading row scrolls into view, onScroll asks for the next
 * batch, starting at the current cluster count. currentSummary, m_DisplayedItems and the quiet
 * flag are shared by all these paths, and listeners added in onCreate refetch when connectivity
 * returns or summaries are invalidated.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.dravovex.ViewUtils;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.RiversipClient;
import com.dravovex.riversip.components.PerspectivesBar;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.services.RiversipService;

import java.util.ArrayList;
import java.util.List;

public class VideosListFragment extends SherlockListFragment implements IListItemContext {
	/**
	 * Page size used both for the stored-summary check and for the service fetch.
	 */
	private static final int AMOUNT_OF_ITEMS_TO_GET = 15;
	private boolean m_Initialized = false;
	/**
	 * Replaced as a whole, not appended to, each time a new summary is accepted.
	 */
	private ArrayList<Cluster> m_ClusterList = new ArrayList<Cluster>(); // original
														// list
														// from
														// service
	private ArrayList<IDisplayedItem> m_DisplayedItems;
	/**
	 * Only the first topic is used to look up a stored summary, while all topics are sent to the
	 * service.
	 */
	private String[] m_CurrentTopics = new String[0];
	private NewsAdapter m_Adapter;

	private static final String INTENTFIELD_Topics = "TOPICS";

	/**
	 * Set when a trailing loading row is added and cleared when it fires, so reaching the list's
	 * end starts at most one next-batch request per load.
	 */
	private boolean autoInvokeLastCell;

	/**
	 * When true, the next showProgress shows a short toast instead of the activity's progress
	 * indicator. It is set after a tap or an auto-load and cleared once used or when the
	 * perspective bar changes.
	 */
	private boolean quiet;
	
	/**
	 * Row last tapped, kept in saved state so onResume can point a tip at it; -1 means none.
	 */
	private int drillDownPosition = -1;
	
	
	private PerspectivesBar pb;
	/** Called when the fragment is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retaining the instance keeps m_Initialized, the summary and the items across activity
		// recreation.
		setRetainInstance(true);
		
		getActivity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		// These listeners are removed in onDestroy, so they live as long as the retained fragment.
		AppNotifications.registerConnectionChaged(connectivityListener);
		AppNotifications.registerAllSummariesInvalidated(invalidateSummariesListener);
		
		this.m_DisplayedItems = new ArrayList<IDisplayedItem>();
		Bundle args = getArguments();
		// Arguments must come from generateBundleWithTopics; with no arguments bundle,
		// extract_Topics throws.
		this.m_CurrentTopics = extract_Topics(args);
		setHasOptionsMenu(true);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AppNotifications.unregisterConnectionChaged(connectivityListener);
		AppNotifications.unregisterAllSummariesInvalidated(invalidateSummariesListener);
		// Clears any progress indicator this fragment may still have showing.
		progressCompleted();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView listView = getListView();
		NewsListFragment3.setListStyling(listView);

		listView.setSmoothScrollbarEnabled(true);
		
		// onDestroyView resets the flag and the adapter, so each new list view gets a fresh
		// adapter built from the items already held.
		if (!m_Initialized) {
			
			reloadDataCore();
			registerForContextMenu(listView);

			m_Initialized = true;
			
		}
		
		// Restores the tapped row so the tip can still be shown after recreation.
		if (savedInstanceState != null) {
			this.drillDownPosition = savedInstanceState.getInt("drillDownPosition", -1);
		}
	}
	

	
	@Override
	public void onResume() {
		// The refresh check runs before the scroll listener is attached and before super.onResume.
		refreshOnResume();
		
		// Attached again on each resume and forwarded to the private onScroll, which drives
		// paging.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				VideosListFragment.this.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		
		if (this.drillDownPosition != -1) {
			final int lastPosition = drillDownPosition;
		
			// Waits 300 ms for layout, then shows the share tip at the tapped row if it is visible
			// and its bottom lies above the list's bottom. For example, position 12 with first
			// visible position 9 gives child index 3; a null child means the row has scrolled out.
			getListView().postDelayed(new Runnable() {
				public void run() {
					if (isVisible()) {
						int desiredIndex = lastPosition - getListView().getFirstVisiblePosition();
						View viewInQuestion = getListView().getChildAt(desiredIndex);
						if (viewInQuestion != null) {
							Rect listRect = ViewUtils.getViewRectOnScreen(getListView());
							Rect viewRect = ViewUtils.getViewRectOnScreen(viewInQuestion);
							if (viewRect.bottom < listRect.bottom) {
								TipsViewController.notifyTip(TipsViewController.RiversipTip.RiversipTipShareVideos, 
									getActivity(), viewInQuestion, 
									new Point(viewInQuestion.getWidth() / 5, viewInQuestion.getHeight() / 3), 300L);
							}
						}
					}
				}
			}, 300L);
		
			// Reset at once, so each drill-down schedules the tip only once.
			this.drillDownPosition = -1;
		}
		super.onResume();
	}


	private void refreshOnResume() {
		// Refetches when there is no summary, when its perspective differs from the shared one, or
		// when it was created more than 60000 ms ago; for example, a summary made 90 s ago is
		// refetched.
		if (currentSummary == null ||
				currentSummary.perspective != SharedData.perspective.hours() || System.currentTimeMillis() - currentSummary.localCreationTime > 60000L) { 
			//Allow new summaries to get in
			RetrieveFromServer(SharedData.perspective, m_CurrentTopics);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("drillDownPosition", drillDownPosition);
	}


	@Override
	public void onPause() {
		SharedData.Commit(getActivity());
		progressCompleted();
		
		super.onPause();
	}


	@Override
	public void onDestroyView() {
		unregisterForContextMenu(getListView());
		// The adapter is dropped along with the view; the next onActivityCreated builds a new one.
		setListAdapter(null);
		m_Adapter = null;
		m_Initialized = false;
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_news_aciotnable, menu);
		
		// This array and the visibility array below are parallel: flag i sets both visibility and
		// enabled for item i, so only refresh is shown. Each added id needs a matching flag, or
		// the index runs past the end.
		final int[] actionableItems = new int[] {
				R.id.loadFromServer,
				R.id.markAllAsRead,
				R.id.search,
				R.id.refresh,
				R.id.open_notifications
		};
		boolean [] visibility = new boolean[] {
				false,
				false,
				false,
				true,
				false
				
		};
		int i = 0;
		for (int actionId : actionableItems) {
			MenuItem mi = menu.findItem(actionId);
			boolean v = visibility[i++];
			mi.setVisible(v);
			mi.setEnabled(v);
		}

		
		// Any failure here is only logged, and pb keeps its earlier value; RetrieveFromServer
		// checks pb for null.
		try {
			MenuItem perspectiveItem = menu.findItem(R.id.change_perspective);
			pb = (PerspectivesBar)perspectiveItem.getActionView();
			pb.setCheckedChangedListener(mUpdatePerspective, SharedData.perspective);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {		
		super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.change_perspective);
		SubMenu changePerspectiveMenu = mi.getSubMenu();
		
		// Only these three perspectives have a menu item to check; other values leave the submenu
		// as it is.
		switch (SharedData.perspective) {
		case Latest:
			changePerspectiveMenu.findItem(R.id.perspective_Latest).setChecked(true);
			break;
		case Day:
			changePerspectiveMenu.findItem(R.id.perspective_Day).setChecked(true);
			break;
		case Week:
			changePerspectiveMenu.findItem(R.id.perspective_Week).setChecked(true);
			break;
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		
		// The perspective items fetch from index 0 with the chosen perspective, which also becomes
		// the shared one.
		if (item.getItemId() == R.id.refresh) {
			refresh();
		} else if (item.getItemId() == R.id.perspective_Latest) {
			RetrieveFromServer(RiversipClient.Perspective.Latest, m_CurrentTopics);
		} else if (item.getItemId() == R.id.perspective_Day) {
			RetrieveFromServer(RiversipClient.Perspective.Day, m_CurrentTopics);
		} else if (item.getItemId() == R.id.perspective_Week) {
			RetrieveFromServer(RiversipClient.Perspective.Week, m_CurrentTopics);
		} else if (item.getItemId() == R.id.search) {
			getActivity().onSearchRequested();
		} else
			itemHandled = super.onOptionsItemSelected(item);
		return itemHandled;
	}

	
	void refresh() {
		RetrieveFromServer(SharedData.perspective,
				m_CurrentTopics);
	}

	// context menu creation
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Long presses arrive through the context-menu callback; the position is checked against
		// m_DisplayedItems before use.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position;
		if (pos > -1 && pos < m_DisplayedItems.size()) {
			IDisplayedItem item = m_DisplayedItems.get(pos);
			item.InvokeItemLongPressed(this);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position > -1 && position < m_DisplayedItems.size()) {
			// Remembered for the tip in onResume. quiet is set after the press, so the next fetch
			// shows a toast instead of the progress indicator.
			this.drillDownPosition = position;
			IDisplayedItem di = m_DisplayedItems.get(position);
			di.InvokeItemPressed(this);
			this.quiet = true;
		}
	}
	
	private void loadVideosIntoView() {
				
		// Starts from a new list object instead of clearing the one the adapter holds.
		clearDisplayedItemList();

		for (int i = 0;i < m_ClusterList.size(); i++){			
				Cluster cltr = m_ClusterList.get(i);
				// Each cluster is assumed to hold at least one related item; an empty cluster would
				// throw here.
				RelatedItem cltrVideoItem = cltr.getRelatedItems().get(0);
				DisplayedVideo displayedVideo = new DisplayedVideo(cltrVideoItem);
				m_DisplayedItems.add(displayedVideo);			
		}


		addLoadMoreCell();
		reloadData();
	}
	
	private void addLoadMoreCell() {
		if (currentSummary != null) {
			// A loading row is added while the summary holds fewer clusters than maxResults. For
			// example, maxResults 45 with 30 clusters gives 15 and a loading row; 45 of 45 gives
			// none.
			int loadMoreCount = currentSummary.maxResults - currentSummary.getClusters().size();
			if (loadMoreCount > 0) {
				this.autoInvokeLastCell = true;
				m_DisplayedItems.add(new LoadingCell());
			}
		}
	}
	
	private void addPromptForNoItemsInPerspective() {
		MessageView mv = new MessageView(getString(R.string.no_items_in_perspective), NewsListFragment3.userPromptStyler);
		m_DisplayedItems.add(mv);
	}

	private boolean hasArticleInView() {
		return (m_DisplayedItems.size() > 0);
	}
	
	private void reloadData() {
		// A loading row counts as an item, so the empty prompt appears only when nothing at all
		// was added.
		if (!hasArticleInView())
			addPromptForNoItemsInPerspective();
		reloadDataCore();
	}
	
	private void reloadDataCore() {
		
		// The first call creates and installs the adapter; later calls hand it the new list.
		if (this.m_Adapter == null) {
			this.m_Adapter = new NewsAdapter(m_DisplayedItems);
			setListAdapter(this.m_Adapter);
		} else {
			this.m_Adapter.updateItems(this.m_DisplayedItems);
		}
	}
	
	private void loadNextBatch() {
		if (currentSummary != null) {
			// The next batch starts at the number of clusters already held; with 15 clusters it
			// asks for 15 more from index 15.
			RetrieveFromServer(SharedData.perspective, 
					currentSummary.getClusters().size(),
					m_CurrentTopics);
		} else {
			// With no summary yet, this falls back to the normal freshness check.
			refreshOnResume();
		}
	}

	/**
	 * Last accepted summary. Null lets the next result through the similarity check and makes
	 * refreshOnResume refetch.
	 */
	private RealSummaryObjectized currentSummary;
	
	private void RetrieveFromServer(
			RiversipClient.Perspective newPerspective,
			String... topics) {
		RetrieveFromServer(newPerspective, 0, topics);
	}
	
	private void RetrieveFromServer(
			RiversipClient.Perspective newPerspective, 
			final int startIndex,
			final String... topics) {
		// A perspective change scrolls to the top once the new summary loads. The shared
		// perspective is updated before any fetch, even one that later fails.
		boolean perspectiveChanged = (SharedData.perspective != newPerspective);
		final boolean scrollUp = perspectiveChanged;
		SharedData.perspective = newPerspective;
		if (pb != null) {
			pb.setCurrentPerspective(newPerspective);
		}
		// With no topics nothing is fetched, and the list shows only the empty prompt.
		if (topics.length > 0) {
			showProgress(R.string.loading);

			RiversipApplication app = 
				(RiversipApplication)getActivity().getApplicationContext();

			// Looked up by the first topic and the perspective's hours. When summaryIsFineForNow
			// accepts it for this start index and page size, the service is not called.
			RealSummaryObjectized playgroundSummary = 
				 app.getStoredSummary(topics[0], (int)newPerspective.hours(), 1);
			 
			
			if (RiversipService.summaryIsFineForNow(playgroundSummary, startIndex, AMOUNT_OF_ITEMS_TO_GET)) {
				this.loadSummaryFromService(playgroundSummary, topics, scrollUp);
				return;
			}

			// The Handler is created on the calling thread, so the result is delivered back on
			// that thread.
			RiversipService.goFetchVideos(
					getActivity(), 
					new ResultReceiver(
				new Handler()) {
			    @Override
			    protected void onReceiveResult(int resultCode, Bundle resultData) {
			    	// Results that arrive while the fragment is not visible are ignored
			    	// completely.
			    	if (isVisible()) {
				    	RealSummaryObjectized summary = null;
				    	String messageToShowOnToast = null;
				    	try {
				    	    switch(resultCode) {
				    	        // An exception thrown while extracting or loading is caught below
				    	        // and shows the unknown-error toast.
				    	        case RiversipService.SERVICE_FINISHED: // retrieval succeeded
				    	        	summary = RiversipService.extractSummary(getActivity(), resultData);
				    	        	loadSummaryFromService(summary, topics, scrollUp);
				    	        break;
				    	        // The list is replaced by the no-connection message, and the toast
				    	        // below reports the error.
				    	        case RiversipService.SERVICE_ERROR: // retrieval failed
				    	        	messageToShowOnToast = getString(R.string.error_try_again);
				    	        	showErrorMessage();
				    	        break;
				    	    }
				    	} catch (Exception ex) {
					    		ex.printStackTrace();
				    			messageToShowOnToast = getString(R.string.unknown_error);
				    	}
				    	// Did we receive an error message? Show it and return.
				    	if (messageToShowOnToast != null && isVisible()) {
				    		Toast.makeText(getActivity(), messageToShowOnToast,	Toast.LENGTH_LONG).show();
				    		progressCompleted();
				    		return;
				    	} 
			    	}
			    }
			    
			}, newPerspective, startIndex, AMOUNT_OF_ITEMS_TO_GET, topics);

		} else {
			clearDisplayedItemList();
			reloadData();
		}

	}

	private void loadSummaryFromService(RealSummaryObjectized summary,
			String[] topics, final boolean scrollUp) {
		// Progress is cleared even when the summary is then rejected as unchanged.
		progressCompleted();
		
		// Topics are stored before the similarity check, so later refreshes use them either way.
		m_CurrentTopics = topics;
		if (extractClustersToList(summary)) {

			loadVideosIntoView();

			// Set only when the perspective changed in RetrieveFromServer.
			if (scrollUp)
				goHome();
		}

	}

	private void goHome() {
		getListView().setSelection(0);
	}

	private void clearDisplayedItemList() {
		// 40 is only a starting capacity; clearing also cancels any pending auto-load.
		m_DisplayedItems = new ArrayList<IDisplayedItem>(40);
		autoInvokeLastCell = false;
	}
	
	private void showErrorMessage() {
		// The error replaces the list, so the next summary is taken in even if similar.
		currentSummary = null;
		clearDisplayedItemList();
		MessageView mv = new MessageView(getString(R.string.no_items_no_connection), NewsListFragment3.userPromptStyler);
		m_DisplayedItems.add(mv);
		reloadDataCore();
	}

	private void showProgress(int resourceString) {
		RiversipActivity a = (RiversipActivity) getActivity();
		if (a != null) {
			// A quiet load uses a short toast once, then returns to the normal progress indicator.
			if (quiet) {
				this.quiet  = false;
				Toast.makeText(a, R.string.loading, Toast.LENGTH_SHORT).show();
			} else
				a.showProgress(resourceString);
		}
	}

	private void progressCompleted() {
		RiversipActivity a = (RiversipActivity) getActivity();
		if (a != null) {
			a.progressCompleted();
		}
	}



	private boolean extractClustersToList(RealSummaryObjectized summary) {
		boolean extractedItems = false;

		// A summary equal to the current one is skipped so the list is not rebuilt and scroll is
		// not lost; currentSummary changes here, on an error and in the invalidation listener.
		if (summary != null && (currentSummary == null || !areSummariesSimilar(summary, currentSummary))) {
			List<Cluster> list = summary.getClusters();
			this.currentSummary = summary;
			m_ClusterList = new ArrayList<Cluster>(list);
			extractedItems = true;
		}
		
		return extractedItems;
	}

	/**
	 * Same object, or equal perspective, maxResults, creationDate, cluster count, topic and source
	 * server. The clusters themselves are not compared.
	 */
	private static boolean areSummariesSimilar(RealSummaryObjectized a, RealSummaryObjectized b) {
		return a == b || (a.perspective == b.perspective
				&& a.maxResults == b.maxResults
				&& a.creationDate == b.creationDate
				&& a.getClusters().size() == b.getClusters().size()
				&& a.originatingTopic.equals(b.originatingTopic)
				&& a.sourceServer.equals(b.sourceServer));
	}

	/**
	 * Builds the arguments that onCreate reads back with extract_Topics.
	 */
	public static Bundle generateBundleWithTopics(String... topics) {
		Bundle b = new Bundle();
		b.putStringArray(INTENTFIELD_Topics, topics);
		return b;
	}

	private static String[] extract_Topics(Bundle b) {
		return b.getStringArray(INTENTFIELD_Topics);
	}

	@Override
	public void itemTapped() {
	}

	@Override
	public NewsAdapter getAdapter() {
		return this.m_Adapter;
	}

	@Override
	public void setAdapter(NewsAdapter newAdapter) {
		// The fragment owns its adapter, so replacing it from outside throws.
		throw new RuntimeException("Operation not supported");
	}

	private void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Fires when the last row is visible; for example, first visible 10 with 5 visible of 15
		// total gives 10 + 5 == 15.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			if (this.autoInvokeLastCell) {
				// quiet makes the page load show a toast instead of the progress indicator.
				this.quiet = true;
				this.autoInvokeLastCell = false;
				loadNextBatch();
			}
		}
	}

	private INotificationListener connectivityListener = new INotificationListener() {			
		@Override
		public void onNotificationArrived(Object sender, Object bundle) {
			// refreshOnResume still skips the fetch if the current summary is fresh.
			boolean isConnected = AppNotifications.isConnectedFromNotification(bundle);
			if (isConnected && isVisible())
				refreshOnResume();
		}
	};

	private PerspectivesBar.OnCheckedChangedListener mUpdatePerspective = new PerspectivesBar.OnCheckedChangedListener() {
		@Override
		public void onCheckedChanged(RiversipClient.Perspective p) {
			// A perspective chosen in the bar always shows the full progress indicator.
			VideosListFragment.this.quiet = false;
			RetrieveFromServer(p, m_CurrentTopics);


		}		
	};
	
	private INotificationListener invalidateSummariesListener = new INotificationListener() {
		@Override
		public void onNotificationArrived(Object sender, Object item) {
			// Dropping the summary makes refreshOnResume fetch and lets any incoming summary
			// replace the list. When not visible, the fetch waits for onResume.
			currentSummary = null;
			if (isVisible())
				refreshOnResume();
		}
	};
}
