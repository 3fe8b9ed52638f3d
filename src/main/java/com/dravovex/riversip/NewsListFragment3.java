/*
 * Shows news clusters from a summary as a flat list of IDisplayedItem cells on a
 * SelfRecyclingAdapter. The summary is fetched through RiversipService, or comes from a cached
 * copy the service hands back before launch. Perspective changes, refreshes, resumes and topic
 * taps all go through RetrieveFromServer. Its result passes through loadSummaryFromService and
 * extractClustersToList, then refreshData picks the single-topic builder or the product strategy's
 * full-list builder, and reloadData/reloadDataCore push the items to the adapter. Drilling into a
 * topic from the held summary pushes a SavedState that trytoBackstackTab pops to rebuild the
 * earlier view. Scroll callbacks anchor first-use tips on visible cells and fetch the next batch
 * when the trailing LoadingCell comes into view.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.dravovex.CollectionUtils;
import com.dravovex.ViewUtils;
import com.dravovex.riversip.TipsViewController.RiversipTip;
import com.dravovex.riversip.TopicSelectorCell.TopicSelectorCellDelegate;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.ClusterExtensionMethods;
import com.dravovex.riversip.api.RealSummaryObjectized;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.RiversipClient.Perspective;
import com.dravovex.riversip.components.PerspectivesBar;
import com.dravovex.riversip.extra.C2DMReceiver;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.israelNews.BidiGravityDialogController;
import com.dravovex.riversip.services.RiversipService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class NewsListFragment3 extends SherlockListFragment implements TabsFragmentActivity.IBackButtonListener, IListItemContext, DisplayedTopic.DisplayedTopicCallback
{
	/**
	 * Page size of each summary request; loadNextBatch asks for the next 15 starting at the number
	 * of clusters already held.
	 */
	private static final int AMOUNT_OF_ITEMS_TO_GET=15;
				/**
				 * Makes onActivityCreated build the list and register the context menu once per
				 * view. The instance is retained, so onDestroyView resets this for a recreated
				 * view.
				 */
				private boolean m_Initialized = false;
				public static final double MINIMAL_RANK_TO_SHOW = 1;
				/**
				 * In TechProductStrategy, clusters whose displayRank is above this get topic
				 * headings; the first one at or below it opens a single "other headlines" heading.
				 */
				public static final double MINIMAL_RANK_TO_SHOW_PREVIEW = 2;
				public static final double MINIMAL_RANK_TO_SHOW_TOPIC = 2;

				public static final MessageView.Styler userPromptStyler = UserPromptStyler.instance;
				/** This is the actual list of clusters as they were initially returned */
				private ArrayList<Cluster> m_ClusterList = new ArrayList<Cluster>();

				/** This is the displayed list of items. It may change as the user "drills down" for more information */
				private ArrayList<IDisplayedItem> m_DisplayedItems;
				/**
				 * Topics the current request or drill covers. When empty, RetrieveFromServer sends
				 * no request. In TopicDrill_FromCache, element 0 is the drilled topic.
				 */
				private String[] m_CurrentTopics = new String[0]; 
				/**
				 * Row last pressed or long-pressed. It is saved with each drill, so going back can
				 * scroll to it again.
				 */
				private int drillDownPosition=0;
				/**
				 * FromCache means one topic is being shown, carved out of the held summary, with
				 * the earlier view on the back stack. FromWeb means a whole server summary is
				 * shown. The state picks the menu items, the builder refreshData uses and how
				 * topicTapped gets its data.
				 */
				private enum NewsState {
																TopicDrill_FromCache, 
																TopicDrill_FromWeb
				}
				/**
				 * One entry is pushed per RetrieveFromCache and popped by trytoBackstackTab; while
				 * it is non-empty, showHomeAsUp reports true.
				 */
				private List<SavedState> m_StateBackStack;
				private NewsState m_NewsState;


				@Override
				public void onCreate(Bundle savedInstanceState) {
								super.onCreate(savedInstanceState);
								// Retaining the instance keeps clusters, summary and back stack
								// across configuration changes. onCreate therefore runs once per
								// instance, registering the listeners once; onDestroy removes
								// them.
								setRetainInstance(true);
								// Typing on the keyboard starts a local search instead of being
								// ignored.
								getActivity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
								AppNotifications.registerTopicStarredToggled(topicsListener);
								AppNotifications.registerHelpRequested(helpListener);
								AppNotifications.registerConnectionChaged(connectivityListener);
								AppNotifications.registerAllSummariesInvalidated(invalidateSummariesListener);
								AppNotifications.registerAdsReloaded(refreshAds);
		
								m_DisplayedItems = new ArrayList<IDisplayedItem>();
		
								Bundle args = getArguments();
		
								// Every new instance starts in the full-summary state; only
								// RetrieveFromCache switches to the topic drill.
								m_NewsState  = NewsState.TopicDrill_FromWeb;
								myNews = FragmentBundleGenerationFactory.extractMyNews(args);
								topNews = FragmentBundleGenerationFactory.extractTopNews(args);
								// For top news, the bundled topic is replaced by the allTopics
								// field itself. TapuzProductStrategy tests for that exact array by
								// identity, not by content.
								if (topNews) {
									m_CurrentTopics = allTopics;
								} else  {
									m_CurrentTopics = FragmentBundleGenerationFactory.extract_Topics(args);
								}
		
								m_StateBackStack = new ArrayList<NewsListFragment3.SavedState>();
		
								setHasOptionsMenu(true);
				}

				/**
				 * Picked once per instance from two application flags. isTapuz with hidesTopicBars
				 * gives TapuzProductStrategy, isTapuz alone gives the variant that builds its list
				 * like TechProductStrategy, hidesTopicBars alone gives
				 * OmitTpicBarsProductStrategy, and neither gives TechProductStrategy.
				 */
				private final MyProductStrategy productStrategy = 
					RiversipApplication.isTapuz() ?
							(RiversipApplication.hidesTopicBars() ? new TapuzProductStrategy() : new TapuzProductStrategyWithTopics()) 
						: (RiversipApplication.hidesTopicBars()  ? new OmitTpicBarsProductStrategy() : new TechProductStrategy());


				@Override
				public void onDestroy() {
								super.onDestroy();
								AppNotifications.unregisterTopicStarredToggled(topicsListener);
								AppNotifications.unregisterHelpRequested(helpListener);
								AppNotifications.unregisterConnectionChaged(connectivityListener);
								AppNotifications.unregisterAllSummariesInvalidated(invalidateSummariesListener);
								AppNotifications.unregisterAdsReloaded(refreshAds);
								// Ends the activity's progress display if still attached, so a
								// request in flight does not leave it running after the fragment
								// is gone.
								progressCompleted();
				}

				private String computeHeaderText() {
								return computeHeaderText(m_CurrentTopics);
				}

				/**
				 * Text of the view being left, taken from the top of the back stack. With an empty
				 * stack, the null topics give the top-headlines string. Feeds the animated header
				 * transition.
				 */
				private String computePreviousHeaderText() {
								String [] prevTopics = null;
								if (m_StateBackStack.size() > 0)
												prevTopics = m_StateBackStack.get(m_StateBackStack.size() - 1).topics;
								return computeHeaderText(prevTopics);
				}

				/**
				 * Null or empty gives the generic heading, one topic gives the heading formatted
				 * with it, and several give the my-news heading. For example, {"Sports"} yields
				 * top_headlines_in filled with "Sports".
				 */
				private String computeHeaderText(String[] topics) {
								if (topics == null || topics.length == 0)
										return getString(R.string.top_headlines);
								else if (topics.length == 1)
										return getString(R.string.top_headlines_in, topics[0]); 
								else
										return getString(R.string.top_headlines_in_my_news);
				}

	/**
	 * Static so the three-hour throttle on these Flurry events holds across every instance in the
	 * process.
	 */
	private static long lastTopItemReportTime;
	private static long lastScrollReportTime;

	/**
	 * When set, the next showProgress shows a short toast instead of the activity's progress
	 * display and then clears it. List taps and automatic next-batch loads set it; perspective
	 * changes and topic taps clear it.
	 */
	private boolean quiet;
	private SelfRecyclingAdapter m_Adapter;
	/**
	 * Set by a help request and consumed by the next onResume, which scrolls to the first content
	 * row.
	 */
	private boolean scrollToTop;
	/**
	 * True while a LoadingCell ends the list. onScroll clears it before fetching, so each cell
	 * triggers one batch request.
	 */
	private boolean autoInvokeLastCell;
	/**
	 * Set by itemTapped when a cell opens something else. On return, onResume rebuilds the list;
	 * until then showProgress skips the activity's progress display.
	 */
	private boolean drilledDown;
	private boolean myNews;
	private boolean topNews;
	/**
	 * The three tip flags are set by reloadData from the current items and cleared by
	 * onScrollEnded once their tip is shown.
	 */
	private boolean canLookForRank;
	private boolean canLookForFacesBar;
	private boolean canLookForTopicBars;
	/**
	 * List size right after the third cluster's article. Taps above it count as "top 3" for
	 * analytics. Stays Integer.MAX_VALUE when fewer than three clusters exist.
	 */
	private int topItemBound;
	/**
	 * Section names for the top-news selector. Null until sectionsInvalidated stores the fetched
	 * ones, so later selector delegates skip the fetch.
	 */
	private String[] sections;
	private final boolean hasSections = RiversipApplication.hasSections();
	/**
	 * True when row 0 is a TopicSelectorCell; goHome then selects row 1 to scroll past it.
	 */
	private boolean topicSelectorAdded;
	/**
	 * Session id seen by the last refreshOnResume; a different current id forces a new request.
	 */
	private int lastSessionID;
	/**
	 * Summary the held clusters came from. Null forces a refetch in refreshOnResume and lets
	 * extractClustersToList accept any incoming summary.
	 */
	private RealSummaryObjectized currentSummary;
	/**
	 * Taken from the perspective menu item's action view, so it stays null until the options menu
	 * has been created.
	 */
	private PerspectivesBar pb;
	
	/**
	 * Shows the pending tips once the list has settled down.
	 * Posted with a delay on the ListView from onResume and reloadDataCore.
	 */
	private Runnable processTipsOnResume = new Runnable() {
		public void run() {
			// Runs 750 ms after being posted, by which time the fragment may have been hidden or
			// detached.
			if (!isVisible())
				return;
			if (pb != null)
				TipsViewController.notifyTip(RiversipTip.RiversipTipPerspectives, getActivity(), pb, new Point(0, pb.getHeight()));
			ListView list = getListView();
			// Visible count is last minus first plus one; for example, first 3 and last 7 give 5
			// rows.
			onScrollEnded(list, list.getFirstVisiblePosition(), list.getLastVisiblePosition() - list.getFirstVisiblePosition() + 1, m_Adapter.getCount());
		}		
	};

	private PerspectivesBar.OnCheckedChangedListener mUpdatePerspective = new PerspectivesBar.OnCheckedChangedListener() {
				public void onCheckedChanged(Perspective newPerspective) {
								// Cleared so a perspective change shows the full progress display
								// rather than a toast.
								quiet = false;
								RetrieveFromServer(newPerspective,  m_CurrentTopics);
				}
	};


	private INotificationListener helpListener = new INotificationListener() {
					public void onNotificationArrived(Object sender, Object payload) {
									// Only flags the request; the scroll itself happens on the
									// next onResume.
									scrollToTop = true;
					}
	};

	private INotificationListener topicsListener = new INotificationListener() {
					public void onNotificationArrived(Object sender, Object payload) {
									// In my news, dropping the summary makes the next
									// refreshOnResume refetch for the changed favourites, which
									// onResume rereads.
									if (myNews)
													currentSummary = null;
									if (isVisible())
													m_Adapter.invalidateViews(DisplayedTopic.DISPLAYED_TOPIC_VIEW_TYPE);
					}
	};

	private INotificationListener connectivityListener = new INotificationListener() {
					public void onNotificationArrived(Object sender, Object payload) {
									// On reconnecting while visible, a request goes out only if
									// refreshOnResume's staleness checks call for one.
									boolean isConnected = AppNotifications.isConnectedFromNotification(payload);
									if (isConnected && isVisible())
													refreshOnResume();
					}				
	};

	private INotificationListener invalidateSummariesListener = new INotificationListener() {
					public void onNotificationArrived(Object sender, Object payload) {
									// Forces a refetch now if visible, or at the next resume
									// otherwise.
									currentSummary = null;
									if (isVisible())
													refresh();
					}				
	};

	private INotificationListener refreshAds = new INotificationListener() {
				public void onNotificationArrived(Object sender, Object payload) {
								if (isVisible())
													m_Adapter.purgeViewsFromCache(5);
				}				
	};

	/**
	 * One-element array of the application's all-topics string. It is passed as the topic list for
	 * top news, and its identity marks that mode.
	 */
	private String[] allTopics = { RiversipApplication.getAllTopicsString() };
	
				@Override
				public void onResume() {
								// Rereads favourites on each resume, so stars toggled elsewhere
								// change which topics are requested.
								if (myNews)
												m_CurrentTopics = getFavoriteTopics();

								refreshOnResume();

								// Returning from a tapped item rebuilds from the held clusters.
								// leadingItem consults SharedData's article stack, which may have
								// changed while the item was open. Article and search-result cells
								// are then redrawn.
								if (drilledDown) {
											refreshData();
											m_Adapter.invalidateViews(DisplayedArticle.DISPLAYED_ARTICLE_VIEW_TYPE, DisplayedSearchResults.DISPLAY_SEARCH_RESULTS_VIEW_TYPE);
											AppNotifications.raiseTimeToPerformUserTask(NewsListFragment3.this);
								}

								drilledDown = false;
								if (scrollToTop)
												goHome();
								scrollToTop = false;
								// A new listener replaces any earlier one on each resume. It keeps
								// the last onScroll values, because onScrollStateChanged receives
								// no positions.
								getListView().setOnScrollListener(new OnScrollListener() {
												private int firstVisibleItem;
												private int visibleItemCount;
												private int totalItemCount;

												public void onScrollStateChanged(AbsListView view, int scrollState) {
																// Only a stop with visible rows starts the tip scan.
																// The Flurry event inside is throttled to once per
																// three hours.
																if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleItemCount > 0) {
																				onScrollEnded(view,  firstVisibleItem, visibleItemCount, totalItemCount);
																long curTime = System.currentTimeMillis();
																if (curTime - lastScrollReportTime > DateUtils.HOUR_IN_MILLIS * 3) {
															FlurryAgent.logEvent("user scrolled a bit in this session");
															lastScrollReportTime = curTime;
														}

												}
										}

										public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
																						int totalItemCount) {
														this.firstVisibleItem = firstVisibleItem;
												this.visibleItemCount = visibleItemCount;
												this.totalItemCount = totalItemCount;
												NewsListFragment3.this.onScroll(view, firstVisibleItem, visibleItemCount,
																												totalItemCount);
									}
							});

								productStrategy.askForBidi();

								// reloadData enables the topic-bar tip only once this count
								// exceeds 4.
								SharedData.timesSeenSummaryView++;

								// The 750 ms delay lets the list lay out its cells before the tips
								// measure them.
								getListView().postDelayed(processTipsOnResume, 750);
								
								if (myNews)
									TipsViewController.notifyTip(RiversipTip.RiversipTipMyNewsTab, getActivity());

								super.onResume();
				}


			/**
			 * A request is sent only when there is no usable summary: missing, empty, for another
			 * perspective than SharedData.perspective.hours(), or from an earlier session.
			 */
			private void refreshOnResume() {
					int currentSessionID = RiversipApplication.getCurrentSessionID();
								if (currentSummary == null
																				|| currentSummary.getClusters().size() == 0
																				|| currentSummary.perspective != SharedData.perspective.hours() 
														||  lastSessionID != currentSessionID) {
												// The held clusters are dropped with their summary
												// before the request is sent, so its results, a
												// cached summary delivered synchronously included,
												// are taken in even if similar.
												m_ClusterList = new ArrayList<Cluster>();
												currentSummary = null;
												RetrieveFromServer(SharedData.perspective, m_CurrentTopics);
								}
								// Recorded after the check, so a later resume in the same session
								// does not refetch for that reason.
								lastSessionID = currentSessionID;

				}

				@Override
				public void onPause() {
								// Persists SharedData (perspective, read marks and so on) whenever
								// the fragment leaves the foreground.
								SharedData.Commit(getActivity());
								progressCompleted();
								super.onPause();
				}

				@Override
				public void onDestroyView() {
								unregisterForContextMenu(getListView());
								// The adapter belongs to the destroyed view, so it is dropped and
								// rebuilt by reloadDataCore when the view returns.
								setListAdapter(null);
								m_Adapter = null;
						m_Initialized = false;
								super.onDestroyView();
				}

				public void onActivityCreated(Bundle savedInstanceState) {
								super.onActivityCreated(savedInstanceState);
					ListView list = getListView();
						setListStyling(list);
							// Fading is turned off when a topic selector sits at the top of the
							// list.
							list.setVerticalFadingEdgeEnabled(topicSelectorAdded);
								if (!m_Initialized)
								{
									// Recreates the adapter over the m_DisplayedItems the retained
									// instance still holds, without refetching.
									reloadDataCore();
												registerForContextMenu(list);
											m_Initialized = true;
				}
			}


			/**
			 * The zero cache colour hint and transparent selector let the canvas background show
			 * through while scrolling and on selection.
			 */
			static void setListStyling(ListView list) {
				list.setDividerHeight(0);
				list.setBackgroundResource(R.drawable.canvas_background);
				list.setCacheColorHint(0);				
				list.setSelector(new ColorDrawable(0));
				list.setScrollingCacheEnabled(false);
				list.setSmoothScrollbarEnabled(false);
				}
				
				@Override
				public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
								inflater.inflate(R.menu.menu_news_aciotnable, menu);
								// Menu items are paired by index with their states. A topic drill
								// shows load-from-server and mark-all-as-read; otherwise search
								// and refresh show. The notifications item shows only when
								// C2DMReceiver reports a pending notification. Both arrays must
								// stay the same length.
								boolean isTopicDrill = m_NewsState == NewsState.TopicDrill_FromCache;
								int[] topicDrillIds = {	R.id.loadFromServer, 				R.id.markAllAsRead ,				R.id.search ,							R.id.refresh,							R.id.open_notifications} ;
								boolean[] topicDrillStates = {			isTopicDrill, 						isTopicDrill,											!isTopicDrill, 						!isTopicDrill 	, C2DMReceiver.hasNotification(getActivity())};
								int i = 0;
								for (int id : topicDrillIds) {
												MenuItem item = menu.findItem(id); 
												item.setVisible(topicDrillStates[i]);
												item.setEnabled(topicDrillStates[i]);
												i++;
								}

								// If the perspective item has no PerspectivesBar action view, the
								// exception is printed and pb keeps its earlier value.
								try {
									MenuItem mi = menu.findItem(R.id.change_perspective);
									pb = (PerspectivesBar)mi.getActionView(); 
									pb.setCheckedChangedListener(mUpdatePerspective, SharedData.perspective);
								} catch (Exception ex) {
										ex.printStackTrace();
							}

				}


				@Override
				public void onPrepareOptionsMenu(Menu menu) {
					super.onPrepareOptionsMenu(menu);
					SubMenu subMenu = menu.findItem(R.id.change_perspective).getSubMenu();
						// Checks the submenu entry matching SharedData.perspective; any other
						// value leaves the checks as they are.
						switch (SharedData.perspective) {
						case Latest:
							subMenu.findItem(R.id.perspective_Latest).setChecked(true);
							break;
						case Day:
							subMenu.findItem(R.id.perspective_Day).setChecked(true);
							break;
						case Week:
							subMenu.findItem(R.id.perspective_Week).setChecked(true);
							break;
						}
				}

				/**
				 * Returns to the full-summary state and refetches the current topics with the
				 * current perspective; the back stack is left as it is.
				 */
				void refresh() {
								setNewsState(NewsState.TopicDrill_FromWeb);
								RetrieveFromServer(SharedData.perspective,  m_CurrentTopics);
				}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemID = item.getItemId();
		if (itemID == R.id.loadFromServer || itemID == R.id.refresh) {
			refresh();
			handled = true;
		} 
		else if (itemID == R.id.perspective_Latest) {
			RetrieveFromServer(Perspective.Latest, m_CurrentTopics);
			handled = true;
		} else if (itemID == R.id.perspective_Day) {
			RetrieveFromServer(Perspective.Day, m_CurrentTopics);
			handled = true;
		} else if (itemID == R.id.perspective_Week) {
				RetrieveFromServer(Perspective.Week, m_CurrentTopics);
						handled = true;
		} else if (itemID == R.id.search) {
								getActivity().onSearchRequested();
		handled = true;
		} else if (itemID == R.id.markAllAsRead) { 
						markAllAsRead();
			handled = true;
		} else if (itemID == R.id.open_notifications) {
						new NotificationsController((RiversipActivity)getActivity()).startLoadingNotifications();
						handled = true;
		}
		else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}


	void markAllAsRead() {
		// Only DisplayedArticle items in the current list are marked; the list is then redisplayed
		// as it is, without rebuilding.
		for (IDisplayedItem item: m_DisplayedItems) {
			if (item instanceof DisplayedArticle) {
				DisplayedArticle displayedArticle = (DisplayedArticle)item;
								SharedData.markArticleAsRead(displayedArticle.getItemId());
			}
		}
		reloadData();;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The bounds check skips positions outside m_DisplayedItems; the position is kept so going
		// back can return to it.
		int position = ((AdapterContextMenuInfo)menuInfo).position;
		if (position > -1 && position < m_DisplayedItems.size()) {
			IDisplayedItem item = m_DisplayedItems.get(position);
			drillDownPosition = position;
			item.InvokeItemLongPressed(this);
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (position > -1 && position < m_DisplayedItems.size()) {
			IDisplayedItem displayedItem = m_DisplayedItems.get(position);
			drillDownPosition = position;
			displayedItem.InvokeItemPressed(this);	
			quiet = true;
			// Counts articles opened above topItemBound, throttled to one Flurry event per three
			// hours across instances.
			if (position < topItemBound && DisplayedArticle.itemTypeImpliesArticle(displayedItem)) {
				long curTime = System.currentTimeMillis();
				if (curTime - lastTopItemReportTime > DateUtils.HOUR_IN_MILLIS * 3) {
						FlurryAgent.logEvent("User opened item from the summary top 3");
						lastTopItemReportTime = curTime;
					}
			}
		}
	}


	/**
	 * Requires currentSummary, whose originatingTopic is excluded when choosing each cluster's
	 * filed-under topic. The list gets an animated header, a tappable heading for topic, the
	 * clusters filed under that topic in order, then an ad and a ThinSummaryCell.
	 */
	private void BuildDisplayedItemList_ByTopic(String topic) {
		clearDisplayedItemList(true);
		m_DisplayedItems.add(new DisplayedTopic(topic, true, true, this));
		boolean prominenceVisibility = RiversipApplication.prominenceVisibility();
		for (int i = 0; i < m_ClusterList.size(); i++) {
			Cluster cltr = m_ClusterList.get(i);
			final String currTopic = ClusterExtensionMethods.bestFiledUnderExcludeIfYouCan(cltr, currentSummary.originatingTopic);
			if (currTopic.equals(topic)) {
				DisplayedArticle article = new DisplayedArticle(leadingItem(cltr), cltr);
				article.setProminenceIsVisible(prominenceVisibility);
				m_DisplayedItems.add(article);
			}			
		}
		m_DisplayedItems.add(new DisplayedAd());
		m_DisplayedItems.add(new ThinSummaryCell(this)); 
		reloadData();
	}

	/**
	 * When animated, the header changes from the back stack's top text to the current text, which
	 * marks the drill.
	 */
	private void addHeaderView(boolean animate) {
						if (animate) {
										String oldMessage = computePreviousHeaderText();
										String newMessage = computeHeaderText();
										m_DisplayedItems.add(new TransitionMessageView(oldMessage, newMessage, HeaderStyler.instance));
						} else
										m_DisplayedItems.add(new MessageView(computeHeaderText(), HeaderStyler.instance));
	}

	/**
	 * The strategy's return value becomes the top-three bound used for tap analytics.
	 */
	private void BuildDisplayedItemList_All() {
					topItemBound = productStrategy.buildDisplayedItemList_All();
	}

	private void addLoadMoreCell() {
					if (currentSummary != null) {
									// For example, maxResults 40 with 15 clusters held leaves 25,
									// so a LoadingCell is appended and scrolling to it loads more;
									// at 40 of 40 no cell is added.
									int loadMoreCount = currentSummary.maxResults - currentSummary.getClusters().size();
									if (loadMoreCount > 0) {
													autoInvokeLastCell = true;
													m_DisplayedItems.add(new LoadingCell()); 
									}
					}
	}

	private void addUserPromptForEmptyMyTopics() {
		// The action cell switches the hosting TabsFragmentActivity to tab 0 and is styled as a
		// centred white-text button.
		ActionCell moveToTopics = 
			new ActionCell(getString(R.string.show_me),
								new  MessageView.Styler() {
								public void style(TextView view, RelativeLayout wrapper) {
															view.setTextColor(view.getResources().getColor(android.R.color.white));
															LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
															params.addRule(RelativeLayout.CENTER_IN_PARENT);
															view.setLayoutParams(params);
															view.setBackgroundResource(R.drawable.selector_topic_button);
												view.setPadding(10, 5, 10, 5);
							}
								} ,
								new ActionCell.HowIMissDelegates() {

									@Override
									public void InvokeItemPressed(IListItemContext list) {
										TabsFragmentActivity activity = (TabsFragmentActivity)list.getActivity();
									activity.mTabHost.setCurrentTab(0);
									}
								}

		);
		MessageView prompt = new MessageView(getString(R.string.no_items_no_topics_promp), UserPromptStyler.instance);
		m_DisplayedItems.add(prompt);
		m_DisplayedItems.add(moveToTopics);
	}

	private void addPromptForNoItemsInPerspective() {
				MessageView addition = new MessageView(getString(R.string.no_items_in_perspective), UserPromptStyler.instance);
				m_DisplayedItems.add(addition);
	}

	/**
	 * Scans the items to arm the tips. The rank tip needs an article and prominence shown. The
	 * quotes tip needs quotes in any article or search result. The topic-bar tip needs a tappable
	 * topic and more than four summary views. Without articles, a prompt is appended: go to topics
	 * when my news has no topics, otherwise an empty-perspective message.
	 */
	private void reloadData() {
		boolean hasArticleInView = false;
		canLookForFacesBar = false;
		canLookForTopicBars = false;
		for (IDisplayedItem item : m_DisplayedItems) {
			hasArticleInView |= DisplayedArticle.itemTypeImpliesArticle(item);
			canLookForFacesBar |= DisplayedSearchResults.hasQuotes(item);
			canLookForFacesBar |= DisplayedArticle.hasQuotes(item);
			canLookForTopicBars |= DisplayedTopic.isTappable(item);
		}
		canLookForRank = hasArticleInView && RiversipApplication.prominenceVisibility();
		canLookForTopicBars = canLookForTopicBars && SharedData.timesSeenSummaryView > 4;
		if (!hasArticleInView) {
						if (myNews && m_CurrentTopics.length == 0)
								addUserPromptForEmptyMyTopics();
						else
								addPromptForNoItemsInPerspective();
		}
		reloadDataCore();
	}


	/**
	 * The first call creates the adapter and binds it to the list; later calls hand the new items
	 * to the existing adapter.
	 */
	private void reloadDataCore() {
		int prevCount = 0;
		if (m_Adapter == null) {
		m_Adapter = new SelfRecyclingAdapter(m_DisplayedItems);
		setListAdapter(m_Adapter);
		} else {
						prevCount = m_Adapter.getCount();
						m_Adapter.updateItems(m_DisplayedItems);
		}
		
		// An adapter that was empty before means a fresh list. When a selector sits in row 0,
		// goHome scrolls past it to row 1.
		if (prevCount == 0 && topicSelectorAdded) {
			goHome();
			getListView().setVerticalFadingEdgeEnabled(false);
		}
		
		// Tips are scheduled only when there is something to anchor them to.
		if (m_Adapter.getCount() > 0)
			getListView().postDelayed(processTipsOnResume, 750);			
	}

	private void setNewsState(NewsState state) {
							m_NewsState = state;
						// The options menu is rebuilt because onCreateOptionsMenu picks its items
						// from this state.
						getSherlockActivity().invalidateOptionsMenu();
	}

	private NewsState getCurrentNewsState() {
		return m_NewsState;
	}

	/**
	 * Pushes the whole current view, with the perspective before the change, then switches to the
	 * topic drill. refreshData then builds from topics[0] out of the held clusters, with no
	 * request.
	 */
	void RetrieveFromCache(Perspective newPerspective, String... topics) {
		// save the current state so that going back can restore it
		m_StateBackStack.add(new SavedState(m_NewsState, SharedData.perspective, m_ClusterList, m_CurrentTopics, currentSummary, myNews, topNews, drillDownPosition));
		setNewsState(NewsState.TopicDrill_FromCache);
		SharedData.perspective = newPerspective;
		if (pb != null)
						pb.setCurrentPerspective(newPerspective);
		m_CurrentTopics = topics;
		refreshData();
		goHome();
		// Tells the activity to show Up, since the back stack is now non-empty.
		AppNotifications.raiseRiversipShowHomeAsUpChanged(this, true);

	}

	private void goHome() {
		// For example, with a selector in row 0, row 1 (the header) is selected, so the list opens
		// just below the selector.
		int i = topicSelectorAdded ? 1 : 0;
		getListView().setSelection(i);
	}


	/**
	 * Unlike RetrieveFromCache, nothing is pushed. The state is forced to FromWeb so the result is
	 * built by the full-list builder.
	 */
	private void RetrieveFromServerNoBackStack(Perspective newPerspective, String... topics) {
		setNewsState(NewsState.TopicDrill_FromWeb);
		RetrieveFromServer(newPerspective, topics);
	}

	private void RetrieveFromServer(Perspective newPerspective, String... topics) {
		RetrieveFromServer(newPerspective, 0, topics);
	}

	private void RetrieveFromServer(Perspective newPerspective, int startIndex, final String... topics) {
		// Computed before SharedData is updated, so only a real perspective change scrolls the
		// result to the top.
		boolean scrollUp = SharedData.perspective != newPerspective;
		SharedData.perspective = newPerspective;
		if (pb != null)
			pb.setCurrentPerspective(newPerspective);
		// With no topics, no request is made and the list shows just a header and the empty prompt
		// from reloadData.
		if (topics.length > 0) {
			showProgress(R.string.loading);
			final boolean scrollUpOnResult = scrollUp; 
			// The Handler is created on the calling thread, so results arrive there. Results that
			// arrive after the fragment stops being visible are dropped.
			Intent intent = RiversipService.generateIntent_GetRealSummary(getActivity(), new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (!isVisible())
						return;
					String messageToShowOnToast = null;
					try {
						switch (resultCode) {
								case RiversipService.SERVICE_FINISHED: {
									RealSummaryObjectized summary = RiversipService.extractSummary(getActivity(), resultData);
									loadSummaryFromService(summary, topics, scrollUpOnResult);
								}
								break;
							case RiversipService.SERVICE_ERROR:
								messageToShowOnToast = getString(R.string.error_try_again);
								showErrorMessage();
								break;
							}
					} catch (Exception e) {
						e.printStackTrace();
						messageToShowOnToast = getString(R.string.unknown_error);
					}
					// Errors end the progress display here; the success path ends it in
					// loadSummaryFromService.
					if (messageToShowOnToast != null && isVisible()) {
						Toast.makeText(getActivity(), messageToShowOnToast, Toast.LENGTH_LONG).show();
						progressCompleted();
					}
				}
			} , newPerspective, startIndex, AMOUNT_OF_ITEMS_TO_GET, topics);
		
			// When the service can answer from its cache, the summary is loaded at once and the
			// service is not started.
			RealSummaryObjectized cachedSummary = RiversipService.getOptionalSummaryBeforeLaunchingService(getActivity(), intent.getExtras());
			if (cachedSummary == null) 
				getActivity().startService(intent);
				else
														loadSummaryFromService(cachedSummary, topics, scrollUp);
		} else {
			clearDisplayedItemList();
			reloadData();
		}
	}

	private void loadSummaryFromService(RealSummaryObjectized summary,
					String[] topics, boolean scrollUp) {
					progressCompleted();
					m_CurrentTopics = topics;
					if (extractClustersToList(summary)) {
						refreshData();
						if (scrollUp)
										goHome();
				}
	}

			@Override
			public boolean showHomeAsUp() {
				return m_StateBackStack.size() > 0;
			}

	@Override
	public boolean trytoBackstackTab() {
		boolean handled = false;
		if (m_StateBackStack.size() != 0) {
			SavedState tmp = m_StateBackStack.remove(m_StateBackStack.size() - 1);
			if (m_StateBackStack.size() == 0)
							AppNotifications.raiseRiversipShowHomeAsUpChanged(this, false);
				currentSummary = tmp.summary;
				m_ClusterList = tmp.data;
			myNews = tmp.myNewsState;
			topNews = tmp.topNewsState;
			setNewsState(tmp.state);
				m_CurrentTopics = tmp.topics;
				drillDownPosition = tmp.drillDownPosition;
			if (SharedData.perspective == tmp.perspective && currentSummary != null) {
				switch (m_NewsState) {
				case TopicDrill_FromCache:
					BuildDisplayedItemList_ByTopic(m_CurrentTopics[0]);
					break;
				case TopicDrill_FromWeb:
								BuildDisplayedItemList_All();
					break;  
				}
								getListView().setSelectionFromTop(drillDownPosition, 10);
			} else {
				RetrieveFromServer(SharedData.perspective, m_CurrentTopics);
			}
			handled = true;
		}
		return handled;
	}

	private void refreshData() {
		// Topic drill rebuilds from topics[0] out of the held clusters; the full state rebuilds
		// through the product strategy.
		switch (m_NewsState) {
		case TopicDrill_FromCache:
			BuildDisplayedItemList_ByTopic(m_CurrentTopics[0]);
			break;
		case TopicDrill_FromWeb:
			BuildDisplayedItemList_All(); 
			break;  
		}
	}


	/**
	 * The start index is the number of clusters already held. Without a summary it falls back to
	 * the resume-time staleness check.
	 */
	private void loadNextBatch() {
					if (currentSummary != null) {
									RetrieveFromServer(SharedData.perspective, currentSummary.getClusters().size(), m_CurrentTopics);
					} else
									refreshOnResume();
	}


	private void showProgress(int messageId) {
									// Does nothing once detached. A pending quiet flag is spent on
									// one short toast; while drilledDown is set, no progress is
									// shown at all.
									RiversipActivity activity = (RiversipActivity)getActivity();
									if (activity != null) {
													if (quiet) {
														quiet = false;
														Toast.makeText(activity, R.string.loading, Toast.LENGTH_SHORT).show();
													} else if (!drilledDown)
														activity.showProgress(messageId);
									}
	}

	private void showErrorMessage() {
		// The error replaces the list, so the held clusters go with their summary and the next
		// summary is taken in even if similar.
		m_ClusterList = new ArrayList<Cluster>();
		currentSummary = null;
		clearDisplayedItemList();
		m_DisplayedItems.add(new MessageView(getString(R.string.no_items_no_connection)));
		reloadDataCore();
	}

	private void progressCompleted() {
									RiversipActivity activity = (RiversipActivity)getActivity();
									if (activity != null)
													activity.progressCompleted();
	}

	/**
	 * Initializes m_clusterList, and returns true if something changed. Returns false when the new summary is null, or similar to the current summary.
	 * @param incomingSummary
	 */
	private boolean extractClustersToList(RealSummaryObjectized incomingSummary) {
		boolean changed = true;
		if (incomingSummary == null || (currentSummary != null && areSummariesSimilar(incomingSummary, currentSummary)))
			changed = false;
		else {
			List<Cluster> clusters = incomingSummary.getClusters();
			currentSummary = incomingSummary;
			// A new list is assigned rather than changing the old one, so SavedState entries keep
			// the clusters they captured.
			m_ClusterList = new ArrayList<Cluster>( clusters);
		}
		return changed;
	}


	/**
	 * Two summaries match when they are the same object, or when perspective, maxResults,
	 * creationDate, cluster count, originating topic and source server all agree. Cluster contents
	 * are not compared.
	 */
	private static boolean areSummariesSimilar(RealSummaryObjectized a, RealSummaryObjectized b) {
		return a == b || 
			(a.perspective == b.perspective 
						&& a.maxResults == b.maxResults 
								&& a.creationDate == b.creationDate 
					&& a.getClusters().size() == b.getClusters().size() 
							&& a.originatingTopic.equals(b.originatingTopic)
								&& a.sourceServer.equals(b.sourceServer)); 
	}


	@Override
	public void itemTapped() {
		drilledDown = true;
	}

	@Override
	public NewsAdapter getAdapter() {
		return m_Adapter;
	}

	@Override
	public void setAdapter(NewsAdapter adapter) {
		// The fragment owns its adapter; cells may read it but not replace it.
		throw new RuntimeException("Operation not supported");
	}
	@Override
	public void topicTapped(String title) {
		quiet = false;	
		switch (getCurrentNewsState()) 
		{
		case TopicDrill_FromCache:
			FlurryAgent.logEvent("Topic drilled down from Summary View and will use server input", Collections.singletonMap("Topic", title));
			RetrieveFromServerNoBackStack(SharedData.perspective, title);
			break;
		case TopicDrill_FromWeb:
			if (currentSummary != null) {
				FlurryAgent.logEvent("Topic drilled down from Summary View and will use local summary input", Collections.singletonMap("Topic", title));
										RetrieveFromCache(SharedData.perspective, title);
			}
			else
			{
				FlurryAgent.logEvent("Topic drilled down from Summary View and will use server input", Collections.singletonMap("Topic", title));
				RetrieveFromServerNoBackStack(SharedData.perspective, title);
			}
			break;
		}
	}

	private void clearDisplayedItemList() {
		clearDisplayedItemList(false);
	}

	private void clearDisplayedItemList(boolean animate) {
		clearDisplayedItemListCore();
				addHeaderView(animate);
	}

		private void clearDisplayedItemListCore() {
			// A fresh list replaces the old one, and any LoadingCell goes with it, so the
			// auto-load flag is reset too.
			m_DisplayedItems = new ArrayList<IDisplayedItem>(40); 
			autoInvokeLastCell = false;
		}

	/**
	 * Snapshot of one view for Back. It keeps references to the cluster list and topics;
	 * m_ClusterList is only ever replaced, never changed in place, so the saved list stays as it
	 * was.
	 */
	private class SavedState {
		public final NewsState state;
		public final Perspective perspective;
		public final ArrayList<Cluster> data;
		public final String[] topics;
		public final RealSummaryObjectized summary;
		public final boolean myNewsState;
		public final boolean topNewsState;
		public final int drillDownPosition;
		public SavedState(NewsState state, Perspective perspective, ArrayList<Cluster> data, String[] topics, RealSummaryObjectized summary, boolean myNewsState, boolean topNewsState, int drillDownPosition) {
			super();
			this.state = state;
			this.perspective = perspective;
			this.data = data;
			this.topics = topics;
			this.summary = summary;
			this.myNewsState = myNewsState;
			this.topNewsState = topNewsState;
			this.drillDownPosition = drillDownPosition;
			
		}		
	}

	// for starred topics
	private static String[] getFavoriteTopics() {
		// The array is sized from the favourites count and filled by toArray, which allocates a
		// larger one if the set has grown.
		String[] result = new String[SharedData.favoriteTopicsCount()];
		return SharedData.getFavoriteTopics().toArray(result);
	}

	private void sectionsInvalidated(String[] sections) {
					// Ignored when not visible. Otherwise the sections are stored for later
					// selectors, and the selector cells are redrawn.
					if (isVisible()) {
									this.sections = sections;
									m_Adapter.invalidateViews(TopicSelectorCell.TOPIC_SELECTOR_CELL_VIEW_TYPE);
					}
	}

	private TopNewsSelectorDelegate topNewsSelectorDelegate;

	private void addTopicSelectorCell() {
					TopicSelectorCellDelegate delegate = null;
					// My news gets a selector only with two or more favourites. Top news gets one
					// when the application has sections. Otherwise row 0 is a normal row and
					// fading stays on.
					if (myNews) {
								String[] favoriteTopics = getFavoriteTopics();
								if (favoriteTopics.length > 1)
									delegate = new MyNewsSelectorDelegate(favoriteTopics);
					}
				else if (topNews && hasSections) {
							// The previous selector stops listening for help requests.
							AppNotifications.unregisterHelpRequested(topNewsSelectorDelegate);
							delegate = topNewsSelectorDelegate = new TopNewsSelectorDelegate(sections); 
				}
				topicSelectorAdded = delegate != null;
				if (topicSelectorAdded) {
							m_DisplayedItems.add(new TopicSelectorCell(delegate));
							getListView().setVerticalFadingEdgeEnabled(false);
				} else {
							getListView().setVerticalFadingEdgeEnabled(true);							
				}
	}

	private void topicSelectedByTopicSelector(String topic) {
		FlurryAgent.logEvent("Topic drilled down from Topic Selector and will use server input", Collections.singletonMap("Topic", topic));
		RetrieveFromServer(SharedData.perspective, topic);		
	}
	
	private class MyNewsSelectorDelegate implements TopicSelectorCellDelegate {
		
		private String[] topics;
		public MyNewsSelectorDelegate(String[] topics) {
			// Entry 0 is the my-news label, followed by the favourites. For example, favourites
			// {"A","B"} give {label,"A","B"}.
			this.topics = new String[topics.length + 1];
			this.topics[0] = getString(R.string.riversip_tab_mynews);
			System.arraycopy(topics, 0, this.topics, 1, topics.length);
		}

		public int getSelectedIndex() {
			// A single current topic selects its own entry, such as 2 for "B" above; several
			// topics select the my-news entry 0.
			return m_CurrentTopics.length == 1 ?
							CollectionUtils.indexOf(topics, m_CurrentTopics[0]) : 0;
		}

		public void topicSelected(String topic) {
			// The label entry refetches all favourites; any other entry fetches that one topic.
			if (topics[0].equals(topic)) {
				RetrieveFromServer(SharedData.perspective, getFavoriteTopics());
			} else {
				topicSelectedByTopicSelector(topic);
			}
		}

		public String[] getTopics() {
			return topics;
		}		
	}

	private class TopNewsSelectorDelegate implements TopicSelectorCellDelegate, INotificationListener {
		private String[] topics;
		
		/**
		 * Registers for help requests, which reset it to all news. Without known sections, it
		 * starts with allTopics as its only entry and fetches the sections.
		 */
		public TopNewsSelectorDelegate(String[] sections) {
			AppNotifications.registerHelpRequested(this);
			if (sections == null) {
							topics = allTopics;
						fetchSections();
			}
			else 
				setSections(sections);
		}

		private void setSections(String[] sections) {
			// Entry 0 becomes the all-news label, followed by the sections in their order.
			topics = new String[sections.length + 1];
			System.arraycopy(sections, 0, topics, 1, sections.length);
			topics[0] = getString(R.string.riversip_tab_allnews);
		}
		
		private void fetchSections() {
				Intent intent = RiversipService.generateIntent_GetSections(getActivity(), new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						super.onReceiveResult(resultCode, resultData);
						if (resultCode == RiversipService.SERVICE_FINISHED && isVisible())
							updateTopics(RiversipService.extractHotTopics(resultData));

					}}
				);
				getActivity().startService(intent);
		}

		/**
		 * Replaces the entries, then stores the sections on the fragment and redraws the selector.
		 */
		private void updateTopics(String[] sections) {
						setSections(sections); 
						sectionsInvalidated(sections);
		}
		
		public int getSelectedIndex() {
						// A current topic that is not among the entries selects entry 0.
						int result = CollectionUtils.indexOf(topics, m_CurrentTopics[0]);
						if (result < 0)
										result = 0;
						return result;
		}

		public void topicSelected(String topic) {
			if (topics[0].equals(topic)) {
				RetrieveFromServer(SharedData.perspective, allTopics);
			} else {
				topicSelectedByTopicSelector(topic);
			}
		}

		public String[] getTopics() {
			return topics;
		}

		public void onNotificationArrived(Object sender, Object payload) {
						if (isVisible())
										topicSelected(topics[0]);
		}		

	}


	private static class UserPromptStyler implements MessageView.Styler {
		public static final UserPromptStyler instance = new UserPromptStyler();

		/**
		 * A single shared instance sets prompt text to 20 sp.
		 */
		public void style(TextView view, RelativeLayout wrapper) {
			view.setTextSize(20);
		}

	}

	private static class HeaderStyler implements TransitionMessageView.Styler, MessageView.Styler {
		public static final HeaderStyler instance = new HeaderStyler();

		/**
		 * Headers use 16 sp; the two-argument form ignores the wrapper.
		 */
		public void style(TextView view) {
			view.setTextSize(16);
		}

			public void style(TextView view,RelativeLayout wrapper) {
				this.style(view);
		}

	}

		private void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible: for example, first 10 plus 6 visible equals
				// a total of 16. The flag is cleared first so repeated scroll callbacks do not
				// send duplicate requests.
				if (firstVisibleItem + visibleItemCount == totalItemCount && autoInvokeLastCell) {
								quiet = true;
								autoInvokeLastCell = false;
								loadNextBatch();
				}
		}


		private void onScrollEnded(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
				if (m_Adapter == null)
								return;
				// Nothing to look for unless reloadData armed at least one tip.
				if (!canLookForRank && !canLookForFacesBar && !canLookForTopicBars)
								return;
				View cell;
				Rect parentRect = ViewUtils.getViewRectOnScreen(view);
			
				for (int i = 0 ; i < visibleItemCount; i++) {
					// Only already built views are inspected; the scan stops at the first visible
					// row without one.
					cell = m_Adapter.justGetView(i + firstVisibleItem);
					if (cell == null)
						return;
					if (canLookForRank) {
						View v = DisplayedArticle.getProminenceView(cell);
						// Each tip kind is shown once per armed scan, since its flag is cleared
						// when shown; the points place the tip relative to the anchor view.
						if (canUseForTip(v, parentRect)) {
								TipsViewController.notifyTip(RiversipTip.RiversipTipRanks, getActivity(), v, new Point(v.getWidth(), v.getHeight()), 500);
								canLookForRank = false;
						}
					}
					
					if (canLookForFacesBar) {
						View v = DisplayedArticle.getQuotesView(cell);
									if (canUseForTip(v, parentRect)) {
													TipsViewController.notifyTip(RiversipTip.RiversipTipSocialThumbnails, getActivity(), v, new Point(20, v.getHeight()));
													canLookForFacesBar = false;
									}
					}
					
					if (canLookForTopicBars) {
						View v = DisplayedTopic.getTopicBar(cell);
						if (canUseForTip(v, parentRect)) {
								TipsViewController.notifyTip(RiversipTip.RiversipTipTopicBars, getActivity(), v, new Point(10, v.getHeight()));
								canLookForTopicBars = false;
						}
					}
				}
		}

		/**
		 * A view qualifies only if it is shown and its screen rectangle lies wholly inside the
		 * list's.
		 */
		private static boolean canUseForTip(View view, Rect parentRect) {
				boolean result = view != null && view.isShown();
				if (result) {
						Rect childRect = ViewUtils.getViewRectOnScreen(view);
							result = parentRect.contains(childRect);
				}
				return result;
		}

		/**
		 * Needs at least one related item. With several, it picks the one with the highest
		 * position in SharedData's article stack, keeping the earlier item on ties. For example,
		 * positions -1, 3 and 1 pick the second. If every position is -1, the first matching item
		 * wins.
		 */
		static RelatedItem leadingItem(Cluster cluster) {
				List<RelatedItem> items = cluster.getRelatedItems();
				RelatedItem result = items.get(0);
				if (items.size() > 1) {
						int max = -1;
							for (RelatedItem curItem : items) {
							int curPos = SharedData.getArticlePositionInStack(curItem.itemID);
							if (curPos > max) {
								result = curItem;
								max = curPos;
							}
						}
				}
				return result;
		}

		/**
		 * Builds and reads the fragment's argument bundle: the topic array plus the top-news or
		 * my-news flag. Favourites are captured when the bundle is made, though onResume rereads
		 * them for my news.
		 */
		public static class FragmentBundleGenerationFactory {

				private static final String INTENTFIELD_Topics = "TOPICS";

				private static Bundle generateBundle_NewsType(String[] topic) {
								Bundle bundle = new Bundle();
								bundle.putStringArray(INTENTFIELD_Topics, topic);
								return bundle;
				}

				public static Bundle generateBundle_TopNews() {
								Bundle bundle = generateBundle_NewsType(new String[] {"All Topics"});
								bundle.putBoolean("topNews", true);
								return bundle;
				}

				public static Bundle generateBundle_MyNews() {
								Bundle bundle =  generateBundle_NewsType(NewsListFragment3.getFavoriteTopics());
								bundle.putBoolean("myNews", true);
								return bundle;
				}

				public static Bundle generateBundle_Topic(String topic) {
								return generateBundle_NewsType(new String[]{topic});
				}

				public static String[] extract_Topics(Bundle bundle) {
								return bundle.getStringArray(INTENTFIELD_Topics);
				}

				public static boolean extractMyNews(Bundle b) {
								return b.getBoolean("myNews", false);
				}

				public static boolean extractTopNews(Bundle b) {
								return b.getBoolean("topNews", false);
				}
		}

		/**
		 * The full-list builder returns the top-three bound; askForBidi runs on each resume.
		 */
		private interface MyProductStrategy {
						int buildDisplayedItemList_All();

						void askForBidi();
		}

		/**
		 * Lists articles without topic headings under a header showing the topic name itself.
		 * Prominence is shown only when the topics are the allTopics array. Ads follow the 5th and
		 * 13th articles. For example, selector, header and three articles give a top-three bound
		 * of 5.
		 */
		private class TapuzProductStrategy implements MyProductStrategy {

						public int buildDisplayedItemList_All() {
								int result = Integer.MAX_VALUE;
									clearDisplayedItemListCore();
										addTopicSelectorCell();
										m_DisplayedItems.add(new MessageView(computeHeaderText(m_CurrentTopics), HeaderStyler.instance));
										boolean prominenceVisbility = m_CurrentTopics == allTopics && RiversipApplication.prominenceVisibility();
										Cluster cltr;
										for (int i = 0; i < m_ClusterList.size(); i++) { 
														cltr = m_ClusterList.get(i);
														DisplayedArticle article = new DisplayedArticle(leadingItem(cltr), cltr);
														article.setProminenceIsVisible(prominenceVisbility);
														m_DisplayedItems.add(article);
														if (i == 2)
																		result = m_DisplayedItems.size();
														if (i == 4 || i == 12)
														{
																		m_DisplayedItems.add(new DisplayedAd());
														}
										}

										addLoadMoreCell(); 
										reloadData();     
								return result;
						}
						
						public void askForBidi() {
									// Runs the bidi dialog when required and blanks the activity
									// title.
									BidiGravityDialogController.runIfRequired(getActivity());
									getSherlockActivity().setTitle(" ");
						}
						
						
						private String computeHeaderText(String[] topics) {
								if (topics == null || topics.length == 0)
										return getString(R.string.top_headlines);
								else if (topics.length == 1)
										return topics[0]; 
								else
										return getString(R.string.top_headlines_in_my_news);
						}

		}

		/**
		 * Builds its list like TechProductStrategy but keeps the parent's bidi handling.
		 */
		private class TapuzProductStrategyWithTopics extends TapuzProductStrategy {
			
			private TechProductStrategy techStrategy = new TechProductStrategy();
						public int buildDisplayedItemList_All() {
										return techStrategy.buildDisplayedItemList_All();
						}
		}


		private class TechProductStrategy implements MyProductStrategy {

						/**
						 * Read once when the strategy is created, not on each build.
						 */
						protected final boolean prominenceVisibility = RiversipApplication.prominenceVisibility();

						/**
						 * Requires currentSummary. Clusters ranked above the preview threshold get
						 * a heading each time their filed-under topic changes from the previous
						 * heading. The first cluster at or below it adds one untappable "other
						 * headlines" heading if the list has items.
						 */
						public int buildDisplayedItemList_All() {
										int result = Integer.MAX_VALUE;
									clearDisplayedItemListCore();
										addTopicSelectorCell();
										addHeaderView(false);

										String prevTopic = null;
										String currTopic;
										Cluster cltr;
										boolean encounteredClusterRankedLessToPreviewRank = false;

										int sectionsCount = 0;
										final Set<String> nonStarrableTopics = RiversipApplication.nonStarrableTopics();
										for (int i = 0; i < m_ClusterList.size(); i++) { 
														cltr = m_ClusterList.get(i);
														double rank = cltr.displayRank;
														currTopic = ClusterExtensionMethods.bestFiledUnderExcludeIfYouCan(cltr, currentSummary.originatingTopic);
													DisplayedArticle article = new DisplayedArticle(leadingItem(cltr), cltr);
														article.setProminenceIsVisible(prominenceVisibility);

														if (rank > MINIMAL_RANK_TO_SHOW_PREVIEW) {
																		if (!currTopic.equals(prevTopic)) { 
																						// The counter rises once per new heading, so ads go
																						// before the 3rd, 6th and 10th headings. For
																						// example, topics A, A, B, C give headings A and B,
																						// then an ad before C.
																						if (++sectionsCount == 3 || sectionsCount == 6 ||sectionsCount == 10) {
																										m_DisplayedItems.add(new DisplayedAd());
																						}
																		
																		// A heading can be starred unless the application
																		// lists its topic as non-starrable.
																		m_DisplayedItems.add(new DisplayedTopic(currTopic, true, !nonStarrableTopics.contains(currTopic), NewsListFragment3.this));
																		prevTopic = currTopic;
																		}
														} else if (!encounteredClusterRankedLessToPreviewRank) {
																		encounteredClusterRankedLessToPreviewRank = true;
																		if (!m_DisplayedItems.isEmpty())
																						m_DisplayedItems.add(new DisplayedTopic(getString(R.string.other_headlines), false, false, null));
														}
														m_DisplayedItems.add(article);
														if (i == 2)
																		result = m_DisplayedItems.size(); 
										}

										addLoadMoreCell();
										reloadData();
										return result;
						}

						public void askForBidi() {
						}
		}

				private class OmitTpicBarsProductStrategy extends TechProductStrategy {
						/**
						 * Lists articles without headings, with ads before the 7th and 14th
						 * articles.
						 */
						@Override
						public int buildDisplayedItemList_All() {
										int result = Integer.MAX_VALUE;
									clearDisplayedItemListCore();
										addTopicSelectorCell();
										addHeaderView(false);
										Cluster cltr;
											for (int i = 0; i < m_ClusterList.size(); i++) { 
														cltr = m_ClusterList.get(i);
														DisplayedArticle article = new DisplayedArticle(leadingItem(cltr), cltr);
														article.setProminenceIsVisible(prominenceVisibility);
														if (i == 6 || i == 13)
														{
																		m_DisplayedItems.add(new DisplayedAd());
														}
														m_DisplayedItems.add(article);
														if (i == 2)
																		result = m_DisplayedItems.size(); 
										}

										addLoadMoreCell();
										reloadData();
										return result;
						}
				}


}
