/*
 * Builds the list rows for the social quotes (likes, shares, comments, tweets) about an article,
 * and opens a list screen of them. Each QuoteCell pairs one URLQuote with the RelatedItem it
 * points at. It hands row drawing to one of two strategies, chosen once at construction from
 * RiversipApplication.isTapuz(). The static pushQuotesViewIntoView overloads turn a quote list
 * into cells and fold every "Liked" quote into one likes view at the top. They then push a
 * ListItemsActivity; the cluster overload also installs a menu handler that can switch to the
 * more-coverage screen. Pressing a row logs a Flurry event and opens the article.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravovex.Action;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.URLQuote;
import com.dravovex.riversip.api.URLQuoteExtensionMethods;
import com.dravovex.riversip.components.RiversipImageView;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.flurry.android.FlurryAgent;
import com.solnedex.helpers.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuoteCell implements IDisplayedItem {

	private URLQuote quote;
	private RelatedItem item;
	/**
	 * Left null by the RelatedItem constructor, and then passed as null to
	 * ViewArticleActivity.pushArticleView on press.
	 */
	private Cluster partOfCluster;
	
	/**
	 * Fixed per cell at construction, so later rebinds of the same cell always use the same
	 * layout.
	 */
	private final MyProductStrategy productStrategy;
	
	public QuoteCell(URLQuote quote, Cluster partOfCluster){
		this.quote = quote;
		this.partOfCluster = partOfCluster;
		
		// The loop leaves item on the first related item whose uri equals the quote url. If none
		// match, item ends on the last related item; if the cluster has none, item stays null.
		for (RelatedItem curItem : partOfCluster.getRelatedItems()) {
			item = curItem;
			if(item.uri.equals(quote.url)) 
				break;
		}
		
		productStrategy = getProductStrategy();
	}
	
	private MyProductStrategy getProductStrategy() {
		return RiversipApplication.isTapuz() ? new TapuzProductStrategy() : new GeneralProductStrategy();
	}

	public QuoteCell(URLQuote quote, RelatedItem item) {
		this.quote = quote;
		this.item = item;
		
		productStrategy = getProductStrategy();
	}

	@Override
	public void InvokeItemPressed(IListItemContext source) {
		invokeItemPressedCore(source.getActivity());
	}
	
	/**
	 * Shared by the row press and by the likes view press; the logged "Source" value is the
	 * article's associatedSource.
	 */
	private void invokeItemPressedCore(Context source) {
		FlurryAgent.logEvent("Item opened from quotes view", Collections.singletonMap("Source", item.associatedSource));
		ViewArticleActivity.pushArticleView(source, item, partOfCluster);
	}

	@Override
	public void InvokeItemLongPressed(IListItemContext source) {
		//do nothing
	}

	@Override
	public View setDataView(View convertedView, ViewGroup vg) {
		return productStrategy.setDataView(convertedView, vg);
	}
	
	
	private static final String likedAction = "Liked";
	private static final String sharedAction = "Shared";
	private static final String commentedAction = "Commented";
	private static final String tweetedAction = "Tweeted";
	
	/**
	 * The four known action strings map to localized resources. Any other action falls back to an
	 * unlocalized English pattern, e.g. action "Reposted" with user U gives "Reposted by U".
	 */
	private static String getNameAndAction(URLQuote quote, Context context) {
		String quotingAction = quote.quoteAction;
		String quotingUser = quote.quotingUserDisplayName;
		return (likedAction.equals(quotingAction)) ? context.getString(R.string.liked_by_s, quotingUser) :
				(sharedAction.equals(quotingAction) ? context.getString(R.string.shared_by_s, quotingUser) :
				(commentedAction.equals(quotingAction) ? context.getString(R.string.commented_by_s, quotingUser) : 
				(tweetedAction.equals(quotingAction) ? context.getString(R.string.tweeted_by_s, quotingUser) : 
					String.format("%s by %s", quotingAction, quotingUser))));
	}
	
	/**
	 * Only "Facebook" gets its own icon; "Twitter" and every other network value get the Twitter
	 * icon.
	 */
	private static int getNetworkIcon(URLQuote quote) {
		String network = quote.sourceNetwork;
		return (network.equals("Twitter"))? R.drawable.twitter_icon_small :
			((network.equals("Facebook")) ? R.drawable.facebook_icon_small : R.drawable.twitter_icon_small);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int viewType() {
		// Every QuoteCell reports this same value, whichever of the two layouts its strategy
		// inflates.
		return 8;
	}
	
	/**
	 * Same as the four-argument overload with no item to drop.
	 */
	public static void pushQuotesViewIntoView(Context source, List<URLQuote> quotes, Cluster cluster) {
		pushQuotesViewIntoView(source, quotes, cluster, null);		
	}
	
	/**
	 * Each cell resolves its own RelatedItem from the cluster. The delegate adds the quotes menu
	 * and its switch to more coverage, and carries optionalItemToDrop there.
	 */
	public static void pushQuotesViewIntoView(Context source, List<URLQuote> quotes, Cluster cluster, 
			RelatedItem optionalItemToDrop) {
		ArrayList<QuoteCell> items = new ArrayList<QuoteCell>();
		
		for(URLQuote curQuote : quotes) {
			QuoteCell cell = new QuoteCell(curQuote, cluster);
			items.add(cell);
		}
				
		NewsAdapter adapter = new NewsAdapter(makeStandardQuotesView(items, source));
		SwitchToMoreCoverageHandler delegate = new SwitchToMoreCoverageHandler(
				cluster, optionalItemToDrop );
		ListItemsActivity.pushListItemsActivity(source, adapter, source.getString(R.string.my_sources),
				delegate);
	}

	private static ArrayList<IDisplayedItem> makeStandardQuotesView(
			ArrayList<QuoteCell> items, Context source) {
		// The size is only an initial capacity; the list grows if more rows are added.
		ArrayList<IDisplayedItem> result = new ArrayList<IDisplayedItem>(items.size() + 5);
		// Added first, but pushed down to index 2 once a like is found.
		result.add(new DisplayedTopic(source.getString(R.string.conversation), false, false, null));
		
		ArrayList<URLQuote> likes = null;
		for (QuoteCell cell : items) {
			// Example: quotes [Shared A, Liked B, Liked C, Tweeted D]. A is appended after the
			// conversation header. B inserts the likes header at 0 and the likes view at 1, and C
			// joins B in the likes list. D is appended, giving [likes header, likes view(B,C),
			// conversation header, A, D].
			if(likedAction.equals(cell.quote.quoteAction)) {
				if(likes == null) {
					// Copied to a final local so the anonymous Action can use it; pressing the
					// likes view opens the article of the first liked quote.
					final QuoteCell firstCell = cell;
					likes = new ArrayList<URLQuote>();
 					result.add(0, new DisplayedTopic(source.getString(R.string.likes), false, false, null));
					result.add(1, new DisplayedLikesView(likes, new Action<View>() {
						
						@Override
						public void act(View parameter) {
							firstCell.invokeItemPressedCore(parameter.getContext());
						}
					}));
				}
				// Liked quotes never become rows of their own; they go only into the list given to
				// the likes view.
				likes.add(cell.quote);
			} else {
				result.add(cell);
			}
		}
		// Called only after every header, the likes view and all remaining cells are already in
		// result.
		MoreCoverageController.adCell(result, 6);
		MoreCoverageController.adCell(result, 16);
		MoreCoverageController.adCell(result, 24);
		return result;
	}
	
	/**
	 * Cells take the article directly, and no delegate is passed, so this screen gets no
	 * switch-to-more-coverage menu.
	 */
	public static void pushQuotesViewIntoView(Context source, List<URLQuote> quotes, RelatedItem article) {
		ArrayList<QuoteCell> items = new ArrayList<QuoteCell>();
		
		for(URLQuote curQuote : quotes) {
			QuoteCell cell = new QuoteCell(curQuote, article);
			items.add(cell);
		}
				
		NewsAdapter adapter = new NewsAdapter(makeStandardQuotesView(items, source));
		ListItemsActivity.pushListItemsActivity(source, adapter, source.getString(R.string.my_sources));
	}

	private interface MyProductStrategy{
		public View setDataView(View convertedView, ViewGroup vg);
	}
	
	/**
	 * Inner, not static, so it reads the enclosing cell's quote and item.
	 */
	private class TapuzProductStrategy implements MyProductStrategy {

		@Override
		public View setDataView(View view, ViewGroup vg) {
			// A recycled view is reused as is, so it must come from the same layout for the
			// findViewById lookups below.
			if (view == null) {
				view = LayoutInflater.from(vg.getContext()).inflate(R.layout.israel_news_quote_cell, vg, false);
			}		
		
			ImageView networkIcon = (ImageView)view.findViewById(R.id.network_icon);
			TextView quoteDetails = (TextView)view.findViewById(R.id.quote_pack);
			TextView itemTitle = (TextView)view.findViewById(R.id.itemview_Title);
			TextView date = (TextView)view.findViewById(R.id.itemview_date);
			TextView time = (TextView)view.findViewById(R.id.itemview_time);
			
			RiversipImageView itemImage = (RiversipImageView)view.findViewById(R.id.itemview_Image);
			String url = URLQuoteExtensionMethods.thumbnailUrl(quote, vg.getResources().getDisplayMetrics());
			// Both branches set visibility because a recycled view may still carry the previous
			// row's state.
			if (url == null) {
				itemImage.setVisibility(View.GONE);
			}
			else {
				itemImage.setVisibility(View.VISIBLE);
				itemImage.setImageDrawable(url);				
			}
			networkIcon.setBackgroundResource(getNetworkIcon(quote));
			
			String headline = String.format("\u202b%1$s | %2$s", item.associatedSource, getNameAndAction(quote, vg.getContext()));
			Helpers.setTextOnClusterPart(quoteDetails,headline,false);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(quoteDetails);
			
			// A non-blank quote message wins; an empty or whitespace-only message falls back to
			// the article title.
			if(quote.quotingMessage != null && quote.quotingMessage.trim().length() > 0)
				Helpers.setTextOnClusterPart(itemTitle,quote.quotingMessage,false);
			else
				Helpers.setTextOnClusterPart(itemTitle,item.title,false);
			// TextView.setTextSize(float) uses scaled pixels, so 20 follows the user's font scale.
			itemTitle.setTextSize(20);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(itemTitle);
			TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(itemTitle, Gravity.RIGHT);
			
			// Date and time go into their own two views here, unlike the general layout, which
			// puts a time frame into the headline.
			DisplayedSearchResults.setILDateAndTime(quote.time, date, time);
			return view;		
		}	
	}
	
	private class GeneralProductStrategy implements MyProductStrategy {	
		@Override
		public View setDataView(View view, ViewGroup vg) {
			if(view == null) {
				view = LayoutInflater.from(vg.getContext()).inflate(R.layout.quote_cell, vg, false);
			}		
		
			ImageView networkIcon = (ImageView)view.findViewById(R.id.network_icon);
			TextView quoteDetails = (TextView)view.findViewById(R.id.quote_pack);
			TextView itemTitle = (TextView)view.findViewById(R.id.itemview_Title);
			
			RiversipImageView itemImage = (RiversipImageView)view.findViewById(R.id.itemview_Image);
			String url = URLQuoteExtensionMethods.thumbnailUrl(quote, vg.getResources().getDisplayMetrics());
			if (url == null)
				itemImage.setVisibility(View.GONE);
			else {
				itemImage.setVisibility(View.VISIBLE);
				itemImage.setImageDrawable(url);
			}
			networkIcon.setBackgroundResource(getNetworkIcon(quote));
			
			// Headline reads "time frame | source | name and action", with no right-to-left mark.
			String headline = String.format("%1$s | %2$s | %3$s", DisplayedArticle.calculateTimeFrame(
					quote.time, vg.getContext()), item.associatedSource, getNameAndAction(quote, vg.getContext()));
			Helpers.setTextOnClusterPart(quoteDetails,headline,false);
			
			if(quote.quotingMessage != null && quote.quotingMessage.trim().length() > 0)
				Helpers.setTextOnClusterPart(itemTitle,quote.quotingMessage,false);
			else
				Helpers.setTextOnClusterPart(itemTitle,item.title,false);
			itemTitle.setTextSize(20);
			
			return view;		
		}	
	
	}
	
	/**
	 * Static, so it holds only the cluster and item it is given and no reference to any cell.
	 */
	private static class SwitchToMoreCoverageHandler implements ListItemsActivity.ListItemsActivityDelegate
	{		
		private final Cluster cluster;
		private final RelatedItem optionalItemToDrop;
		
		public SwitchToMoreCoverageHandler(Cluster partOfCluster, RelatedItem optionalItemToDrop)
		{
			cluster = partOfCluster;
			this.optionalItemToDrop = optionalItemToDrop;
		}
		
		@Override
		public boolean longPressEnabled() {
			return false; 
		}

		@Override
		public void onCreate(ListItemsActivity sender, Bundle savedInstanceState) {
			//Do nothing
		}

		@Override
		public void onResume(ListItemsActivity sender) {
			//Do nothing
		}

		@Override
		public boolean onOptionsItemSelectedOverride(ListItemsActivity sender, MenuItem item) {
			int id = item.getItemId();			
			// Opening more coverage ends this screen, so the new screen replaces the quotes list
			// instead of stacking on it.
			if(id == R.id.switch_to_more_coverage) {
				FlurryAgent.logEvent("More Coverage opened from Quotes view");
				MoreCoverageController.pushMoreCoverageIntoView(sender, cluster, optionalItemToDrop);
				// Set right after the new activity is started, so the custom animation applies to
				// this switch.
				sender.overridePendingTransition(R.anim.shrink_to_middle, R.anim.grow_from_middle);
				sender.finish();
				return true;				
			}
			// False lets the activity fall back to its other menu handling.
			return false;
		}
		
		@Override
		public boolean onCreateOptionsMenu(ListItemsActivity sender, Menu menu)
		{
			sender.getSupportMenuInflater().inflate(R.menu.menu_quotes_view, menu);
			return true;
		}
	}

}
