/*
 * Shows a tab's topic list: the user's favorite topics first, then hot topics and sections fetched
 * through RiversipService, each group under a styled header row. onResume loads all three sources
 * and listens for starred-topic toggles. Each load, reply or toggle ends in updateItems, which
 * rebuilds the whole row list and hands it to the adapter, sometimes with a slide-out and slide-in
 * animation. An edit flag, switched from the options menu, swaps plain topic rows for editable
 * ones. The RiversipApplication.isTapuz() check in onCreate picks the header stylers and whether a
 * long press opens a dialog or a context menu to add or remove a favorite.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.dravovex.riversip.extra.SharedData;
import com.dravovex.riversip.services.RiversipService;

import java.util.ArrayList;
import java.util.List;

public class TopicsListFragment extends SherlockListFragment implements IListItemContext, INotificationListener, TabsFragmentActivity.IBackButtonListener
{
	/**
	 * True while topic rows are built as EditableFiledUnder; it changes only inside updateItems,
	 * and only while the fragment is visible.
	 */
	private boolean editing = false;
	private TopicAdapter adapter;
	/**
	 * Empty until the service answers; while empty, each onResume asks again, so a failed or empty
	 * reply is retried on the next resume.
	 */
	private List<String> hotTopics = new ArrayList<String>();
	private List<String> sections = new ArrayList<String>();
	private MessageView.Styler headerStyle;
	private MessageView.Styler firstHeaderStyle;
	/**
	 * Starts true so the edit item shows before any data arrives; updatedEditingEnabled sets it
	 * false when all three sources are empty.
	 */
	private boolean editingEnabled = true;
	/**
	 * The topic row last long-pressed, set in onCreateContextMenu and read later by the dialog
	 * click or context item handler, so it must outlive the menu.
	 */
	private DisplayedFiledUnder menuFiledUnder;
	private MyProductStrategy productStrategy;

	private interface MyProductStrategy
	{
		void onCreateContextMenu(ContextMenu menu);
	}

	/**
	 * Leaves the passed ContextMenu empty and shows its own two-item dialog instead; isAdd is
	 * fixed when the dialog opens, so the click acts on the state the user saw.
	 */
	private class TapuzProductStrategy implements MyProductStrategy, DialogInterface.OnClickListener
	{
		private boolean isAdd;

		@Override
		public void onCreateContextMenu(ContextMenu menu)
		{
			isAdd = !SharedData.FavoriteTopicContains(menuFiledUnder.topic);
			Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(true);
			String addRemove = isAdd ? getString(R.string.add_s, menuFiledUnder.topic) : getString(R.string.remove_s, menuFiledUnder.topic);
			String cancel = getString(R.string.cancel);
			// Index 0 is the add or remove entry and index 1 is cancel; onClick acts only on index
			// 0.
			builder.setItems(new CharSequence[] {addRemove, cancel}, this);
			AlertDialog dlg = builder.create();
			dlg.show();

			TextViewExtensionMethods.doYourMagicOnDialog(dlg);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cancel (index 1) or dismissing the cancelable dialog falls through and changes
			// nothing.
			if (which == 0)
			{
				String topic = menuFiledUnder.topic;
				if (isAdd)
				{
					SharedData.FavoriteTopicAdd(getActivity(), topic);
				}
				else
				{
					SharedData.FavoriteTopicRemove(getActivity(), topic);
				}
			}
		}
	}

	/**
	 * Fills the real context menu; the user's choice is handled in onContextItemSelected through
	 * menuFiledUnder.
	 */
	private class TechProductStrategy implements MyProductStrategy
	{
		@Override
		public void onCreateContextMenu(ContextMenu menu)
		{
			getSherlockActivity().getMenuInflater().inflate(R.menu.context_menu_topics, menu);

			boolean isAdd = !SharedData.FavoriteTopicContains(menuFiledUnder.topic);

			// Exactly one of add and delete stays visible, chosen by whether the topic is already
			// a favorite.
			menu.findItem(R.id.add_item).setVisible(isAdd).setTitle(getString(R.string.add_s, menuFiledUnder.topic));
			menu.findItem(R.id.delete_item).setVisible(!isAdd).setTitle(getString(R.string.remove_s, menuFiledUnder.topic));
		}
	}

	/**
	 * Left-aligned bold white header; both header stylers are stateless singletons shared by every
	 * header row.
	 */
	private static final class TechHeaderStyler implements MessageView.Styler
	{
		private TechHeaderStyler()
		{
		}

		private static final TechHeaderStyler instance = new TechHeaderStyler();

		@Override
		public void style(TextView textView, RelativeLayout item)
		{
			((RelativeLayout.LayoutParams)textView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			// Converts dp to pixels, rounding to the nearest: at density 2.0, 5 * 2.0 + 0.5 = 10.5
			// gives 10 px; at 1.5, 7.5 + 0.5 gives 8 px.
			int pad5dp = (int)(5 * textView.getResources().getDisplayMetrics().density + .5f);
			textView.setPadding(0,pad5dp,0,pad5dp);
			textView.setGravity(Gravity.LEFT);
			textView.setTextColor(textView.getResources().getColor(android.R.color.white));
			textView.setTextSize(16);
			textView.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * Right-aligned variant of the header, with alignment set through the Hebrew-text helper.
	 */
	private static final class TapuzHeaderStyler implements MessageView.Styler
	{
		private TapuzHeaderStyler()
		{
		}

		private static final TapuzHeaderStyler instance = new TapuzHeaderStyler();

		@Override
		public void style(TextView textView, RelativeLayout item)
		{
			((RelativeLayout.LayoutParams)textView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			int pad5dp = (int)(5 * textView.getResources().getDisplayMetrics().density + .5f);
			textView.setPadding(0,pad5dp,0,pad5dp);
			TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(textView, Gravity.RIGHT);
			textView.setTextColor(textView.getResources().getColor(android.R.color.white));
			textView.setTextSize(16);
			textView.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * Used only for the heading shown when there are no favorites; its top padding is 35 dp
	 * instead of 5, e.g. 53 px at density 1.5.
	 */
	private static final class TapuzFirstHeaderStyler implements MessageView.Styler
	{
		private TapuzFirstHeaderStyler()
		{
		}

		private static final TapuzFirstHeaderStyler instance = new TapuzFirstHeaderStyler();

		@Override
		public void style(TextView textView, RelativeLayout item)
		{
			((RelativeLayout.LayoutParams)textView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			int pad5dp = (int)(5 * textView.getResources().getDisplayMetrics().density + .5f);
			int pad35dp = (int)(35 * textView.getResources().getDisplayMetrics().density + .5f);
			textView.setPadding(0, pad35dp,0,pad5dp);
			TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(textView, Gravity.RIGHT);
			textView.setTextColor(textView.getResources().getColor(android.R.color.white));
			textView.setTextSize(16);
			textView.setTypeface(null, Typeface.BOLD);
		}
	}

	/**
	 * setRetainInstance keeps this instance, with its fetched lists and adapter, when the activity
	 * is recreated, so topics already loaded are not requested again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);

		// Starts empty; rows arrive from updateItems, and the same adapter is reattached each time
		// the list view is created.
		adapter = new TopicAdapter(new ArrayList<IDisplayedItem>(0));

		if (RiversipApplication.isTapuz())
		{
			headerStyle = TapuzHeaderStyler.instance;
			firstHeaderStyle = TapuzFirstHeaderStyler.instance;
			productStrategy = new TapuzProductStrategy();
		}
		else
		{
			headerStyle = TechHeaderStyler.instance;
			firstHeaderStyle = headerStyle;
			productStrategy = new TechProductStrategy();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept so makeArrowToSearchButton can add its arrow over the list; cleared in
		// onDestroyView.
		root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		return root;
	}

	private void setListStyling(android.widget.ListView l)
	{
		// Tiles the background bitmap in both directions; a transparent cache color hint keeps the
		// list from painting a solid color over it while scrolling.
		BitmapDrawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.raw.topics_background_tile));
		d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		l.setBackgroundDrawable(d);
		l.setCacheColorHint(Color.TRANSPARENT);
		// No dividers, because the row shapes chosen in TopicAdapter draw each group's outline.
		l.setDividerHeight(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		android.widget.ListView list = getListView();

		setListStyling(list);
		list.setSelector(new ColorDrawable(Color.TRANSPARENT));
		setListAdapter(adapter);

		// Long presses on rows now reach onCreateContextMenu.
		registerForContextMenu(list);
	}

	@Override
	public void onResume()
	{
		// Recomputes the edit flag, then rebuilds rows at once without animation, leaving edit
		// mode; hot topics and sections are fetched only if still empty, and their replies rebuild
		// again.
		updatedEditingEnabled();
		loadFavoriteTopics(false);
		loadHotTopics();
		loadSections();
		// Paired with the unregister in onPause, so onNotificationArrived runs only while resumed.
		AppNotifications.registerTopicStarredToggled(this);
		TipsViewController.notifyTip(TipsViewController.RiversipTip.RiversipTipTopicTab, getActivity());
		super.onResume();
	}

	@Override
	public void onPause()
	{
		SharedData.Commit(getActivity());
		AppNotifications.unregisterTopicStarredToggled(this);
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		setListAdapter(null);
		root = null;
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_topics, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The edit item toggles: in edit mode loadFavoriteTopics(true) leaves it with animation,
		// otherwise beginEdit enters it.
		boolean result = true;
		if (item.getItemId() == R.id.search)
		{
			getActivity().onSearchRequested();
		}
		else if (item.getItemId() == R.id.edit)
		{
			if (editing)
			{
				loadFavoriteTopics(true);
			}
			else
			{
				beginEdit();
			}
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The icon shows cancel while editing; the invalidateOptionsMenu calls in updateItems and
		// updatedEditingEnabled lead here.
		MenuItem edit = menu.findItem(R.id.edit).setIcon(editing ? R.drawable.navigation_cancel : R.drawable.content_edit);
		edit.setVisible(editingEnabled);
	}

	private void updatedEditingEnabled()
	{
		// Enabled when any source has entries; e.g. 0 sections, 0 hot topics and 2 favorites gives
		// true.
		boolean enabled = !(sections.size() <= 0 && hotTopics.size() <= 0 && SharedData.favoriteTopicsCount() <= 0);
		if (enabled != editingEnabled)
		{
			editingEnabled = enabled;
			// While hidden, the menu is not refreshed here; the new value takes effect the next
			// time the menu is prepared.
			if (this.isVisible())
			{
				getSherlockActivity().invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onListItemClick(android.widget.ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		if (position > -1)
		{
			TopicAdapter adapter = (TopicAdapter)getListAdapter();
			// Each row decides what a press does, with this fragment passed as the
			// IListItemContext.
			adapter.getDisplayedItem(position).InvokeItemPressed(this);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position;
		// Guards against a position outside the adapter's current rows.
		if (position >= 0 && position < adapter.getCount())
		{
			IDisplayedItem item = adapter.getDisplayedItem(position);
			// Only rows of the DisplayedFiledUnder view type get add or remove entries; other rows
			// get none.
			if (item.viewType() == DisplayedFiledUnder.DISPLAY_FILED_UNDER_VIEW_TYPE)
			{
				menuFiledUnder = (DisplayedFiledUnder)item;
				productStrategy.onCreateContextMenu(menu);
			}
			else
			{
				menu.removeItem(R.id.add_item);
				menu.removeItem(R.id.delete_item);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Handles the items of the context menu filled by TechProductStrategy; the null check
		// skips add or delete when no topic row was long-pressed.
		boolean result = true;
		if (item.getItemId() == R.id.cancel)
		{
			// do nothing
		}
		else if (item.getItemId() == R.id.add_item && menuFiledUnder != null)
		{
			SharedData.FavoriteTopicAdd(getActivity(), menuFiledUnder.topic);
		}
		else if (item.getItemId() == R.id.delete_item && menuFiledUnder != null)
		{
			SharedData.FavoriteTopicRemove(getActivity(), menuFiledUnder.topic);
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void itemTapped()
	{
	}

	/**
	 * Creating the Handler here ties it to the calling thread's looper, so onReceiveResult runs on
	 * that thread and may touch the lists and views.
	 */
	private void loadHotTopics()
	{
		if (hotTopics.size() == 0)
		{
			Intent intent = RiversipService.generateIntent_GetHotTopics(getActivity(), new ResultReceiver(new Handler())
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					super.onReceiveResult(resultCode, resultData);
					// Any other result code is ignored; the list stays empty and is requested
					// again on the next resume.
					if (resultCode == RiversipService.SERVICE_FINISHED)
					{
						updateTopics(hotTopics, RiversipService.extractHotTopics(resultData));
						updatedEditingEnabled();
					}
				}
			});

			getActivity().startService(intent);
		}
	}

	/**
	 * Same flow as loadHotTopics, with the reply stored in sections.
	 */
	private void loadSections()
	{
		if (sections.size() == 0)
		{
			Intent intent = RiversipService.generateIntent_GetSections(getActivity(), new ResultReceiver(new Handler())
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					super.onReceiveResult(resultCode, resultData);
					if (resultCode == RiversipService.SERVICE_FINISHED)
					{
						updateTopics(sections, RiversipService.extractHotTopics(resultData));
						updatedEditingEnabled();
					}
				}
			});

			getActivity().startService(intent);
		}
	}

	/**
	 * Replaces the list's topics, as a second request may answer after the first; rows are rebuilt
	 * only if something was added.
	 */
	private void updateTopics(List<String> collection, String[] remoteHotTopics)
	{
		// prevSize is read after clearing, so it is 0: a reply of 5 topics gives size 5, which
		// differs, and rows are rebuilt; an empty reply rebuilds nothing.
		collection.clear();
		int prevSize = collection.size();

		for (String topic : remoteHotTopics)
		{
			collection.add(topic);
		}

		if (collection.size() != prevSize)
		{
			// Keeps the current edit mode and swaps rows without animation.
			updateItems(editing, false);
		}
	}

	/**
	 * Always leaves edit mode; animateHide picks animated or immediate replacement.
	 */
	private void loadFavoriteTopics(boolean animateHide)
	{
		updateItems(false, animateHide);
	}

	private void beginEdit()
	{
		updateItems(true, true);
	}

	/**
	 * Built once and reused, so every rebuild with no favorites shows the same prompt row.
	 */
	private IDisplayedItem noFavoriteTopicsMessage;
	private IDisplayedItem createNoFavoriteTopicsMessage()
	{
		if (noFavoriteTopicsMessage == null)
		{
			noFavoriteTopicsMessage = new MessageView(getString(R.string.no_topics_prompt), new MessageView.Styler()
			{
				@Override
				public void style(TextView textView, @SuppressWarnings("unused") RelativeLayout item)
				{
					textView.setGravity(Gravity.CENTER);
					textView.setTypeface(null, Typeface.NORMAL);
					textView.setTextColor(textView.getResources().getColor(android.R.color.white));
					textView.setTextSize(20);
				}
			});
		}

		return noFavoriteTopicsMessage;
	}

	/**
	 * Does nothing while the fragment is not visible, e.g. hidden behind search results; a later
	 * call rebuilds the list. Row order is heading, favorites or the empty prompt, hot topics,
	 * then sections.
	 */
	private void updateItems(boolean edit, final boolean animateHide)
	{
		if (this.isVisible())
		{
			if (editing != edit)
			{
				editing = edit;
				getSherlockActivity().invalidateOptionsMenu(); // triggers onPrepareOptionsMenu
			}

			final List<String> favoriteTopics = SharedData.getFavoriteTopics();
			// 40 is only the starting capacity; the list grows as needed.
			final ArrayList<IDisplayedItem> displayedItems = new ArrayList<IDisplayedItem>(40);

			// With no favorites, the heading uses the first-header style and the prompt row
			// follows.
			if (favoriteTopics.size() == 0)
			{
				displayedItems.add(new MessageView(getString(R.string.topiclist_heading), firstHeaderStyle));
				displayedItems.add(createNoFavoriteTopicsMessage());
				makeArrowToSearchButton();
			}
			else
			{
				displayedItems.add(new MessageView(getString(R.string.topiclist_heading), headerStyle));
				for (String topic : favoriteTopics)
				{
					final IDisplayedItem addition;
					if (edit)
					{
						addition = new EditableFiledUnder(topic);
					}
					else
					{
						// Favorites pass false in the third argument, the slot updateRemoteItems
						// fills with isRoundedAndFixedWidth.
						addition = new DisplayedFiledUnder(topic, false, false, 8);
					}

					displayedItems.add(addition);
				}

				// Once a favorite exists, the arrow hint is removed.
				assureArrowIsGone();
			}

			// Hot topics are drawn rounded and fixed width; sections are not.
			updateRemoteItems(hotTopics, edit, displayedItems, R.string.hot_topics, true);
			updateRemoteItems(sections, edit, displayedItems, R.string.sections, false);

			// Old rows slide out over 250 ms; the swap waits 350 ms, so they are gone before the
			// new rows slide in.
			if (animateHide)
			{
				Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
				out.setDuration(250);
				final LayoutAnimationController animationController = new LayoutAnimationController(out);
				getListView().setLayoutAnimation(animationController);
				animationController.start();

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// The rows were built before the delay, so a change made during these
						// 350ms shows only after the next rebuild. A view gone by then gets nothing.
						if (getActivity() == null || getView() == null)
							return;
						adapter.updateItems(displayedItems);
						Animation in = AnimationUtils.loadAnimation(getActivity(),android.R.anim.slide_in_left);
						in.setDuration(250);
						LayoutAnimationController animationController = new LayoutAnimationController(in);
						getListView().setLayoutAnimation(animationController);
						animationController.start();
					}
				}, 350);
			}
			else
			{
				// No animation: the adapter gets the new rows at once.
				adapter.updateItems(displayedItems);
			}
		}
	}

	/**
	 * An empty source adds nothing, not even its header; otherwise one header row precedes its
	 * topics.
	 */
	private void updateRemoteItems(List<String> remoteHotTopics, final boolean edit, ArrayList<IDisplayedItem> displayedItems, int headerStringId, boolean isRoundedAndFixedWidth)
	{
		if (remoteHotTopics.size() > 0)
		{
			MessageView header = new MessageView(getString(headerStringId), headerStyle);
			displayedItems.add(header);

			for (String topic : remoteHotTopics)
			{
				if (edit)
				{
					displayedItems.add(new EditableFiledUnder(topic, true));
				}
				else
				{
					displayedItems.add(new DisplayedFiledUnder(topic, false, isRoundedAndFixedWidth, 8));
				}
			}
		}
	}

	/**
	 * Returns the attached list adapter, which is null after onDestroyView.
	 */
	@Override
	public NewsAdapter getAdapter()
	{
		return (NewsAdapter)this.getListAdapter();
	}

	@Override
	public void setAdapter(NewsAdapter adapter)
	{
		// The adapter is fixed in onCreate, so replacing it is refused with an exception.
		throw new RuntimeException("Operation not supported");
	}

	/**
	 * Pops any earlier results first, so at most one results fragment is on the stack; the
	 * intent's extras become the new fragment's arguments, and it is shown in R.id.realtabcontent
	 * while this fragment is hidden.
	 */
	void showTopicSearchResults(Intent i)
	{
		trytoBackstackTab();

		final Fragment f = Fragment.instantiate(getActivity(), AutoCompleteFragment.class.getName(), i.getExtras());

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.realtabcontent, f);
		transaction.addToBackStack("topics.autocomplete.results");
		transaction.hide(this);
		transaction.commit();

		// Read by showHomeAsUp; the notification tells listeners to show the Up button.
		showingResults = true;
		AppNotifications.raiseRiversipShowHomeAsUpChanged(this, true);
	}

	private ViewGroup root;
	// 303 is the view id of the arrow hint pointing at the search button
	private void makeArrowToSearchButton()
	{
		// The id lookup keeps rebuilds from adding a second arrow; with no view (root null)
		// nothing is added.
		if (root != null && root.findViewById(303) == null)
		{
			final ImageView v = new ImageView(root.getContext());
			v.setImageResource(R.drawable.up_arrow);
			v.setId(303);
			// Moves from 60 px below its place to 10 px below in 400 ms, speeding up as it goes.
			final TranslateAnimation anim = new TranslateAnimation(0,0,60, 10);
			anim.setDuration(400);
			anim.setInterpolator(new AccelerateInterpolator(1f));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
			// Margins are 10 raw pixels, not dp.
			params.rightMargin = params.topMargin = 10;
			root.addView(v, params);
			v.startAnimation(anim);
		}
	}

	/**
	 * Removes the arrow if present; safe to call on every rebuild with favorites.
	 */
	private void assureArrowIsGone()
	{
		if (root != null)
		{
			View arrowUp = root.findViewById(303);

			if (arrowUp != null)
			{
				root.removeView(arrowUp);
			}
		}
	}

	/**
	 * A favorite was toggled: recompute the edit flag, then rebuild with animation in the current
	 * mode.
	 */
	@Override
	public void onNotificationArrived(Object sender, Object obj)
	{
		updatedEditingEnabled();

		if (editing)
		{
			beginEdit();
		}
		else
		{
			loadFavoriteTopics(true);
		}
	}

	private boolean showingResults;
	@Override
	public boolean showHomeAsUp()
	{
		return showingResults;
	}

	/**
	 * Returns true when it closed the search results, and false when there were none, so the
	 * caller can handle back itself; the inclusive pop also removes the named entry.
	 */
	@Override
	public boolean trytoBackstackTab()
	{
		boolean result = true;
		if (showingResults)
		{
			showingResults = false;
			getFragmentManager().popBackStack("topics.autocomplete.results", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			AppNotifications.raiseRiversipShowHomeAsUpChanged(this, false);
		}
		else
		{
			result = false;
		}

		return result;
	}

	/**
	 * Picks each topic row's background shape from its neighbours, so consecutive topics between
	 * headers look like one rounded group.
	 */
	private static class TopicAdapter extends NewsAdapter
	{
		public TopicAdapter(ArrayList<IDisplayedItem> list_DisplayedItems) {
			super(list_DisplayedItems);
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View v = super.getView(position,convertView,parent);

			// view type 4 is a header row; topic rows get rounded shapes around each group
			if (super.getDisplayedItem(position).viewType() != MessageView.viewType)
			{

				// Every non-header row layout must contain a view with id topicBackground.
				View bg = v.findViewById(R.id.topicBackground);

				// For rows [header, A, B, header, C]: A is first (top shape), B is last (bottom
				// shape), and C is single, following a header at the list's end.
				boolean isFirst = position == 0 || super.getDisplayedItem(position - 1).viewType() == MessageView.viewType;
				boolean isLast = position == this.getCount()-1 || super.getDisplayedItem(position + 1).viewType() == MessageView.viewType;
				boolean isSingle = isLast && isFirst;
				int id;

				if (isSingle)
				{
					id = R.drawable.topiclist_item_singleshape;
				}
				else if (isFirst)
				{
					id = R.drawable.topiclist_item_topshape;
				}
				else if (isLast)
				{
					id = R.drawable.topiclist_item_bottomshape;
				}
				else
				{
					id = R.drawable.topiclist_item_normalshape;
				}

				bg.setBackgroundResource(id);
			}
			return v;
		}
	}
}
