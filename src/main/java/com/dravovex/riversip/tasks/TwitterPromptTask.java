/*
 * Builds a custom-view prompt that asks the user to sign in to Twitter or Facebook, showing a
 * sample article with two fabricated social quotes. canInvoke allows it only when neither network
 * is signed in and the application can supply a random cluster. setupView copies that cluster into
 * a stand-alone preview cluster, seeds LoaderImageView's cache with bundled avatar images under
 * the quotes' thumbnail URLs, binds a DisplayedArticle to the preview view and disables that view
 * tree. useThisDialogWrapper then wires the three buttons: two of them start a sign-in, and every
 * button dismisses the dialog. The action and cancel ids are the embedded-in-view marker, so
 * performTask does nothing and all handling is done by the buttons.
 */
package com.dravovex.riversip.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dravovex.ViewUtils;
import com.dravovex.riversip.DisplayedArticle;
import com.dravovex.riversip.R;
import com.dravovex.riversip.ShareWithFacebookActivity;
import com.dravovex.riversip.ShareWithTwitterActivity;
import com.dravovex.riversip.api.Cluster;
import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.api.URLQuote;
import com.dravovex.riversip.api.URLQuoteExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;
import com.solnedex.components.LoaderImageView;

import java.io.IOException;
import java.io.InputStream;

final class TwitterPromptTask implements ITaskUsingCustomView {

	/**
	 * Each id must exist in the inflated layout, because useThisDialogWrapper casts and
	 * dereferences every lookup.
	 */
	private final static int[] buttons =
		{
		R.id.sign_in_twitter,
		R.id.sign_in_facebook,
		R.id.no_thanks
	};

	@Override
	public int getId() {
		// Matched against DelayedTask.taskId by TaskManager, so it must differ from every other
		// task's id.
		return 6;
	}

	@Override
	public long delayInterval() {
		return Long.MAX_VALUE;
	}

	@Override
	public long initialInterval() {
		// 1000 * 60 = 60000 ms, added to the launch time for the first due time.
		return 1000 * 60;
	}

	@Override
	public int getTitleId() {
		return R.string.settings_SocialSummaryButton;
	}

	@Override
	public int getActionId() {
		return ITaskUsingCustomView.ACTION_EMBEDDED_IN_VIEW;
	}

	@Override
	public int getCancelId() {
		return ITaskUsingCustomView.ACTION_EMBEDDED_IN_VIEW;
	}

	@Override
	public void performTask(Context context) {
	}

	@Override
	public boolean canInvoke(Context context) {
		// Needs a cluster now; setupView asks for a random cluster again rather than reusing this
		// one.
		return !ShareWithTwitterActivity.isSignedIn(context) && !ShareWithFacebookActivity.isSignedIn(context) && getRandomItem(context) != null;
	}

	@Override
	public void setupView(FrameLayout frame, LayoutInflater layoutInflater) {
		View rootView = layoutInflater.inflate(R.layout.twitter_signin_prompt, frame);
		Cluster randomCluster = getRandomItem(frame.getContext());
		Cluster duplicateCluster = duplicateClusterForPrompt(randomCluster);

		// Quote 0 gets user_2 and quote 1 gets user_1; the preview cluster always holds exactly
		// these two quotes, so both indexes exist.
		setupCachedImages(frame.getContext(), R.drawable.user_2, duplicateCluster.getQuotes().get(0));
		setupCachedImages(frame.getContext(), R.drawable.user_1, duplicateCluster.getQuotes().get(1));

		View articleView = rootView.findViewById(R.id.marvin_is_lame);
		DisplayedArticle article = new DisplayedArticle(duplicateCluster.getRelatedItems().get(0), duplicateCluster);
		article.setProminenceIsVisible(RiversipApplication.prominenceVisibility());
		// The view is bound after the cache is seeded, so loads for the quote thumbnails can find
		// the bundled bytes instead of going to the network.
		article.setDataView(articleView, frame);
		ViewUtils.disableTree(articleView);
	}

	/**
	 * Reads a raw drawable resource into memory and stores it in LoaderImageView's shared cache
	 * under the quote's thumbnail URL; errors are only printed, leaving that image to load
	 * normally.
	 */
	private static void setupCachedImages(Context context, int drawableResource, URLQuote quote) {
		InputStream input = null;
		try {
			try {
				input = context.getResources().openRawResource(drawableResource);

				// available() sizes the buffer from the resource stream; read is called once and
				// its count is not checked.
				byte[] data = new byte[input.available()];
				input.read(data);
				input.close();

				LoaderImageView.setImageDataForURL(data, URLQuoteExtensionMethods.thumbnailUrl(
					quote,
					context.getResources().getDisplayMetrics()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (input != null) {
				try {
					// Runs after the inner close too; a second close of the stream is covered by
					// the IOException catch.
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void useThisDialogWrapper(final TaskDialogWrapper wrapper, FrameLayout frame) {
		// One listener for all three buttons: only the two sign-in ids start a sign-in, and every
		// click, including no_thanks, dismisses the wrapper.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int viewId = v.getId();
				if (viewId == R.id.sign_in_twitter) {
					ShareWithTwitterActivity.signin(v.getContext());
				} else if (viewId == R.id.sign_in_facebook) {
					ShareWithFacebookActivity.signin(v.getContext());
				}

				wrapper.dismiss();
			}
		};

		for (int id : buttons) {
			Button button = (Button) frame.findViewById(id);
			button.setOnClickListener(listener);
		}
	}

	private static Cluster getRandomItem(Context context) {
		RiversipApplication application = RiversipApplication.getApplication(context);
		return application.getRandomCluster();
	}

	/**
	 * Returns null for a null input; otherwise copies identity, owner, prominence and filing data,
	 * forces displayRank to 2 and keeps only the first related item, which must exist.
	 */
	private static Cluster duplicateClusterForPrompt(Cluster randomCluster) {
		Cluster duplicateCluster = null;

		if (randomCluster != null) {
			duplicateCluster = new Cluster();
			duplicateCluster.clusterID = randomCluster.clusterID;
			duplicateCluster.displayRank = 2;
			duplicateCluster.maxItemsCount = randomCluster.maxItemsCount;
			duplicateCluster.owner = randomCluster.owner;
			duplicateCluster.prominence = randomCluster.prominence;

			duplicateCluster.getFiledUnder().addAll(randomCluster.getFiledUnder());
			duplicateCluster.getRelatedItems().add(duplicateItemForPrompt(randomCluster.getRelatedItems().get(0)));

			// Both quotes point at the copied item's uri, so they attach to the article shown in
			// the preview.
			String uri = duplicateCluster.getRelatedItems().get(0).uri;
			URLQuote quote1 = new URLQuote();
			quote1.quotingMessage = "weee!";
			quote1.sourceNetwork = "Twitter";
			quote1.quotingUserDisplayName = "sampleuser";
			quote1.quoteAction = "Tweeted";
			// Timestamps are set shortly before now, 3600 and 120 ms earlier, so the second quote
			// is the more recent.
			quote1.time = System.currentTimeMillis() - 3600;
			quote1.url = uri;
			quote1.quotingUser = "sampleuser";
			duplicateCluster.getQuotes().add(quote1);

			URLQuote quote2 = new URLQuote();
			quote2.quotingMessage = "cool!";
			quote2.sourceNetwork = "Facebook";
			quote2.quotingUserDisplayName = "Jane Example";
			quote2.quoteAction = "Liked";
			quote2.time = System.currentTimeMillis() - 120;
			quote2.url = uri;
			quote2.quotingUser = "jane.example";
			duplicateCluster.getQuotes().add(quote2);
		}

		return duplicateCluster;
	}

	/**
	 * itemID -1 and a null previewText mark the copy as distinct from the real item while keeping
	 * its title, source, date, thumbnail and uri.
	 */
	private static RelatedItem duplicateItemForPrompt(RelatedItem original) {
		RelatedItem item = new RelatedItem();

		item.associatedSource = original.associatedSource;
		item.clusterID = original.clusterID;
		item.itemID = -1;
		item.previewText = null;
		item.publicationDate = original.publicationDate;
		item.thumbnailUrl = original.thumbnailUrl;
		item.title = original.title;
		item.uri = original.uri;

		return item;
	}
}
