/*
 * Queues tip requests in a static list and shows at most one at a time as an overlay inflated into
 * the activity's decor view. Tips that are disabled or already recorded in SharedData.seenTips are
 * skipped. A shown tip places a speech-bubble background either in the centre or next to an
 * optional highlighted view, whose snapshot is drawn over the overlay. Tapping the overlay or
 * pressing back dismisses it, which clears currentController and pulls the next queued tip. The
 * static state is shared by every activity, and setSuppressTips pauses the queue without dropping
 * it.
 */
package com.dravovex.riversip;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravovex.riversip.extra.SharedData;

import java.util.ArrayList;
import java.util.List;

public class TipsViewController {

	/**
	 * The ordinal of each constant is what goes into SharedData.seenTips, so reordering or
	 * inserting constants changes which tips count as already seen. A new constant also needs a
	 * case in each of the three switches below, or those switches throw.
	 */
	public static enum RiversipTip {
		RiversipTipPerspectives,
		RiversipTipRanks,
		RiversipTipSocialSummary,
		RiversipTipSocialThumbnails,
		RiversipTipMoreCoverage,
		RiversipTipTopicBars,
		RiversipTipTopicTab,
		RiversipTipMyNewsTab,
		RiversipTipLongTapHome,
		RiversipTipShareVideos,
	}

	private final TipInvocation tipInvocation;
	private final RiversipTip currentTip;
	
	private View tipsView;

	/**
	 * FIFO queue shared across activities; processNextTip takes entries from index 0.
	 */
	private static List<TipInvocation> pendingTips = new ArrayList<TipInvocation>();
	/**
	 * Non-null while an overlay is on screen; this blocks processNextTip from showing a second
	 * tip.
	 */
	private static TipsViewController currentController = null;
	private static boolean suppressTips = false;
	
	private static class TipInvocation {
		public RiversipTip tip;
		public Activity parent;
		public View highlight;
		/**
		 * Point relative to the highlight's top-left corner; showNextTip shifts it in place into
		 * overlay coordinates, so the caller's Point object is changed. It must be non-null
		 * whenever highlight is non-null.
		 */
		public Point bubbleGoesOutFrom;
	}
	
	private TipsViewController(ViewGroup decor, TipInvocation invocation) {
		super();
		tipInvocation = invocation;
		Context context = decor.getContext();
		currentTip = invocation.tip;
		// Passing decor as the inflate root attaches the layout to the decor view; the returned
		// root is then searched for the overlay itself.
		tipsView = LayoutInflater.from(context).inflate(R.layout.tips_screen, decor)
				.findViewById(R.id.tips_screen);
		tipsView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				} else {
					return false;
				}
			}
		});
		tipsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Focus is needed for the key listener to receive the back key.
		tipsView.requestFocus();
		showNextTip();
	}
	
	/**
	 * Fills in the title and body, then positions the bubble. By default the bubble's left edge
	 * sits outPointOffset left of the anchor point, and its top sits at the anchor. For example,
	 * at density 2 a default bubble has an offset of 320 px, so an anchor at x=200 gives max(20,
	 * -120) = 20 for the left margin.
	 */
	private void showNextTip() {
		float density = tipsView.getResources().getDisplayMetrics().density;
		int tipTitleID = getTipTitleID();
		int tipBodyID = getTipBodyID();
		TipBubbleInfo tipBubbleInfo = getTipBubbleInfo(density);
		TextView tipText = (TextView)tipsView.findViewById(R.id.tip_text);
		View wrapper = tipsView.findViewById(R.id.tip_wrapper);
		TextView tipTitle = (TextView)tipsView.findViewById(R.id.tip_title);
		ImageView tipsHighlight = (ImageView)tipsView.findViewById(R.id.tips_highlight);
		// Top padding keeps the text below the bubble's tail area; it is moved to the bottom when
		// the bubble is flipped vertically.
		wrapper.setPadding(0, tipBubbleInfo.outTextOffset, 0, 0);
		tipTitle.setText(tipTitleID);
		tipText.setText(tipBodyID);
		View highlight = tipInvocation.highlight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int tenDp = (int)(10f * density);
		params.setMargins(tenDp, tenDp, tenDp, tenDp);
		Matrix bgMatrix = new Matrix();
		if (highlight != null) {
			int highlightLocation[] = new int[2];
			int tipsViewLocation[] = new int[2];
			highlight.getLocationInWindow(highlightLocation);
			tipsView.getLocationInWindow(tipsViewLocation);
			// Highlight position relative to the overlay rather than to the window.
			int x = highlightLocation[0] - tipsViewLocation[0];
			int y = highlightLocation[1] - tipsViewLocation[1];
			Point bubbleGoesOutFrom = tipInvocation.bubbleGoesOutFrom;
			bubbleGoesOutFrom.offset(x, y);
			params.leftMargin = Math.max(tenDp, bubbleGoesOutFrom.x - tipBubbleInfo.outPointOffset);
			params.topMargin = Math.max(0, bubbleGoesOutFrom.y);
			View decor = (View)tipsView.getParent();
			int tipsViewWidth = decor.getWidth();
			int tipsViewHeight = decor.getHeight();
			// AT_MOST specs limit the measured bubble to the space right of its left margin (less
			// 10dp) and below its top margin.
			int maxWidth = View.MeasureSpec.makeMeasureSpec(
					Math.max(0, tipsViewWidth - tenDp - params.leftMargin),
					View.MeasureSpec.AT_MOST);
			int maxHeight = View.MeasureSpec.makeMeasureSpec(
					Math.max(0, tipsViewHeight - params.topMargin),
					View.MeasureSpec.AT_MOST);
			wrapper.measure(maxWidth, maxHeight);
			int wrapperWidth = wrapper.getMeasuredWidth();
			int wrapperHeight = wrapper.getMeasuredHeight();
			// A bubble squeezed under 100 px wide is instead anchored to the parent's right edge,
			// and its background is mirrored horizontally so the tail points the other way.
			if (wrapperWidth < 100) {
				params.leftMargin = tenDp;
				params.rightMargin = Math.max(tenDp, tipsViewWidth - bubbleGoesOutFrom.x -
														tipBubbleInfo.outPointOffset +
														highlight.getWidth());
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				bgMatrix.setScale(-1, 1);
			}
			// When too little height is left below the anchor, the bubble is anchored to the
			// bottom, so it sits above the anchor. postScale composes this flip with any
			// horizontal flip already set.
			if (wrapperHeight < 100) {
				params.topMargin = tenDp;
				params.bottomMargin = Math.max(0, tipsViewHeight - bubbleGoesOutFrom.y +
														   highlight.getHeight());
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				wrapper.setPadding(0, tenDp, 0, tipBubbleInfo.outTextOffset);
				bgMatrix.postScale(1, -1);
			}
			// The snapshot is drawn over the overlay in the highlight's own place.
			// loadBitmapFromView returns null for a zero-sized view.
			tipsHighlight.setImageBitmap(loadBitmapFromView(highlight));
			tipsHighlight.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams highlightParams =
					new RelativeLayout.LayoutParams(
						highlight.getWidth() +
						tipsHighlight.getPaddingLeft() +
						tipsHighlight.getPaddingRight(),
						highlight.getHeight() +
						tipsHighlight.getPaddingTop() +
						tipsHighlight.getPaddingBottom());
			// Subtracting the padding lines the snapshot's content up with the real view.
			highlightParams.leftMargin = x - tipsHighlight.getPaddingLeft();
			highlightParams.topMargin = y - tipsHighlight.getPaddingTop();
			int rightRemainder = tipsViewWidth - (highlightParams.leftMargin + highlightParams.width);
			// If the snapshot runs past the right edge, the overhang is recorded as a negative
			// right margin.
			if (rightRemainder < 0) {
				highlightParams.rightMargin = rightRemainder;
			}
			tipsHighlight.setLayoutParams(highlightParams);
		} else {
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			tipsHighlight.setVisibility(View.GONE);
		}
		// Built last because both flips must be decided before the matrix is applied.
		wrapper.setBackgroundDrawable(
			applyTransform(tipBubbleInfo, tipsView.getResources(), bgMatrix));
		wrapper.setLayoutParams(params);
	}

	/**
	 * Draws the shadow image into a bitmap 6dp larger in each dimension, with a blurred black
	 * shadow layer offset 6dp. The bubble image is then drawn on top at the origin. Both images
	 * are transformed by the same matrix, so the shadow follows any flip.
	 */
	private static Drawable applyTransform(TipBubbleInfo bubbleInfo, Resources resources, Matrix bgMatrix) {
		int sixDp = (int)(6.0 * resources.getDisplayMetrics().density);
		Bitmap temp = BitmapFactory.decodeResource(resources, bubbleInfo.shadowID);
		temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), bgMatrix, false);
		Bitmap scaled = Bitmap.createBitmap(temp.getWidth() + sixDp,
				temp.getHeight() + sixDp, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setShadowLayer(12.0f, sixDp, sixDp, Color.argb(204, 0, 0, 0));
		Canvas canvas = new Canvas(scaled);
		canvas.drawBitmap(temp, 0f, 0f, paint);
		temp = BitmapFactory.decodeResource(resources, bubbleInfo.resourceID);
		temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), bgMatrix, false);
		canvas.drawBitmap(temp, 0f, 0f, null);
		return new BitmapDrawable(resources, scaled);
	}
	
	/**
	 * Returns null when either dimension is zero. A TextView is captured through its parent; any
	 * other view is drawn straight into a new bitmap.
	 */
	private static Bitmap loadBitmapFromView(View v) {
		Bitmap bitmap = null;
		int width = v.getWidth();
		int height = v.getHeight();
		if (width > 0 && height > 0) {
			if (v instanceof TextView) {
				bitmap = loadBitmapFromTextView((TextView)v);
			} else {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
				v.draw(c);
			}
		}
		return bitmap;
	}

	/**
	 * A TextView is captured by drawing its parent and cropping the text's bounds, kept inside the
	 * parent.
	 */
	private static Bitmap loadBitmapFromTextView(TextView tv) {
		ViewGroup parent = (ViewGroup)tv.getParent();
		Bitmap fullView = loadBitmapFromView(parent);
		// The crop is clamped to the parent bitmap. For example, with a parent 300 wide and a
		// TextView at left 250 that is 80 wide, the crop is 50 wide.
		Bitmap result = Bitmap.createBitmap(fullView,
				Math.max(0, tv.getLeft()),
				Math.max(0, tv.getTop()),
				Math.min(tv.getWidth(), fullView.getWidth() - Math.max(0, tv.getLeft())),
				Math.min(tv.getHeight(), fullView.getHeight() - Math.max(0, tv.getTop())));
		return result;
	}
	
	/**
	 * Idempotent because tipsView is set to null; only the first call hands over to the next
	 * queued tip.
	 */
	private void dismiss() {
		if (tipsView != null) {
			ViewGroup parent = (ViewGroup)tipsView.getParent();
			if (parent != null) {
				parent.removeView(tipsView);
			}
			tipsView = null;
			controllerWasDismissed();
		}
	}
	
	private boolean isShowing() {
		return tipsView != null;
	}

	/**
	 * The default branch is unreachable while every constant has a case.
	 */
	private int getTipBodyID() {
		int bodyId = 0;
		switch (currentTip) {
		case RiversipTipPerspectives: bodyId = R.string.tip_perspective_body;       break;
		case RiversipTipRanks:        bodyId = R.string.tip_ranks_body;             break;
		case RiversipTipSocialSummary:      bodyId = R.string.tip_social_summary_body;    break;
		case RiversipTipSocialThumbnails:   bodyId = R.string.tip_social_thumbnails_body; break;
		case RiversipTipMoreCoverage: bodyId = R.string.tip_more_coverage_body;     break;
		case RiversipTipTopicBars:    bodyId = R.string.tip_topic_bars_body;        break;
		case RiversipTipTopicTab:     bodyId = R.string.tip_topic_tab_body;         break;
		case RiversipTipMyNewsTab:    bodyId = R.string.tip_my_news_tab_body;       break;
		case RiversipTipLongTapHome:  bodyId = R.string.tip_quick_home_body;        break;
		case RiversipTipShareVideos:  bodyId = R.string.tip_sharing_videos_body;    break;
		default: throw new RuntimeException("shouldn't get here");
		}
		return bodyId;
	}

	private int getTipTitleID() {
		int titleId = 0;
		switch (currentTip) {
		case RiversipTipPerspectives: titleId = R.string.tip_perspective_title;       break;
		case RiversipTipRanks:        titleId = R.string.tip_ranks_title;             break;
		case RiversipTipSocialSummary:      titleId = R.string.tip_social_summary_title;    break;
		case RiversipTipSocialThumbnails:   titleId = R.string.tip_social_thumbnails_title; break;
		case RiversipTipMoreCoverage: titleId = R.string.tip_more_coverage_title;     break;
		case RiversipTipTopicBars:    titleId = R.string.tip_topic_bars_title;        break;
		case RiversipTipTopicTab:     titleId = R.string.tip_topic_tab_title;         break;
		case RiversipTipMyNewsTab:    titleId = R.string.tip_my_news_tab_title;       break;
		case RiversipTipLongTapHome:  titleId = R.string.tip_quick_home_title;        break;
		case RiversipTipShareVideos:  titleId = R.string.tip_sharing_videos_title;    break;
		default: throw new RuntimeException("shouldn't get here");
		}
		return titleId;
	}
	
	/**
	 * Offsets are set in dp and converted to pixels by getTipBubbleInfo.
	 */
	private static class TipBubbleInfo {
		int outPointOffset;
		int outTextOffset;
		int resourceID;
		int shadowID;
	}

	/**
	 * Maps each tip to one of three bubble styles. The compound assignments truncate the float
	 * product back to int; for example, -5 at density 1.5 gives -7.
	 */
	private TipBubbleInfo getTipBubbleInfo(float density) {
		TipBubbleInfo result = new TipBubbleInfo();
		switch (currentTip) {
		case RiversipTipPerspectives:
		case RiversipTipTopicBars:
		case RiversipTipShareVideos:
			result.outPointOffset = 160;
			result.outTextOffset = 70;
			result.resourceID = R.drawable.tips_bubble_default;
			result.shadowID = R.drawable.tips_bubble_default_shadow;
			break;
		case RiversipTipRanks:
		case RiversipTipSocialThumbnails:
		case RiversipTipLongTapHome:
			result.outPointOffset = 0;
			result.outTextOffset = 70;
			result.resourceID = R.drawable.tips_bubble_pointy;
			result.shadowID = R.drawable.tips_bubble_pointy_shadow;
			break;
		case RiversipTipSocialSummary:
		case RiversipTipMoreCoverage:
		case RiversipTipTopicTab:
		case RiversipTipMyNewsTab:
			result.outPointOffset = -5;
			result.outTextOffset = 20;
			result.resourceID = R.drawable.tips_bubble_round;
			result.shadowID = R.drawable.tips_bubble_round_shadow;
			break;
		default: throw new RuntimeException("shouldn't get here");
		}
		result.outPointOffset *= density;
		result.outTextOffset *= density;
		return result;
	}

	public static void notifyTip(RiversipTip tip, Activity parent) {
		notifyTip(tip, parent, null, null);
	}
	
	/**
	 * A null highlight makes the bubble centred with no snapshot.
	 */
	public static void notifyTip(RiversipTip tip, Activity parent, View andHiglight, Point bubbleGoesOutFrom) {
		notifyTip(tip, parent, andHiglight, bubbleGoesOutFrom, 0l);
	}

	/**
	 * The invocation is queued first. If a delay is requested but the window has no decor view
	 * yet, nothing is posted, and the tip waits until the next notify, dismissal or un-suppress
	 * calls processNextTip.
	 */
	public static void notifyTip(RiversipTip tip, Activity parent, View andHiglight, Point bubbleGoesOutFrom, long afterDelay) {
		TipInvocation invocation = new TipInvocation();
		invocation.tip = tip;
		invocation.parent = parent;
		invocation.highlight = andHiglight;
		invocation.bubbleGoesOutFrom = bubbleGoesOutFrom;
		pendingTips.add(invocation);
		if (afterDelay > 0l) {
			if (parent.getWindow() != null &&
				parent.getWindow().peekDecorView() != null) {
				parent.getWindow().peekDecorView().postDelayed(new Runnable() {
					public void run() {
						processNextTip();
					}
				}, afterDelay);
			}
		} else {
			processNextTip();
		}
	}
	
	/**
	 * Runs only when no tip is showing, the queue is non-empty and tips are not suppressed. The
	 * head entry is removed before any checks. If the user has tips turned off, the whole queue is
	 * cleared. A tip that has already been seen is skipped by recursing to the next entry. If
	 * showTipCore returns false, the entry is not marked seen and is not requeued, and no further
	 * entry is tried in this call.
	 */
	private static void processNextTip() {
		if (currentController == null &&
			pendingTips.size() > 0 &&
			!suppressTips) {
			TipInvocation invocation = pendingTips.remove(0);
			if (SharedData.userEnablesTips) {
				if (!SharedData.seenTips.contains(invocation.tip.ordinal())) {
					if (showTipCore(invocation)) {
						SharedData.seenTips.add(invocation.tip.ordinal());
						SharedData.Commit(invocation.parent);
					}
				} else {
					processNextTip();
				}
			} else {
				pendingTips.clear();
			}
		}
	}

	/**
	 * Shows a tip only when there is no highlight or the highlight is shown and attached to a
	 * window, and the activity has a window whose decor view is a ViewGroup. It returns true only
	 * if the new controller kept its overlay.
	 */
	private static boolean showTipCore(TipInvocation invocation) {
		boolean shown = false;
		if ((invocation.highlight == null || (invocation.highlight.isShown() && invocation.highlight.getWindowToken() != null)) &&
			invocation.parent.getWindow() != null) {
			View candidate = invocation.parent.getWindow().getDecorView();
			if (candidate != null &&
				candidate instanceof ViewGroup) {
				TipsViewController controller = new TipsViewController((ViewGroup)candidate, invocation);
				if (controller.isShowing()) {
					currentController = controller;
					shown = true;
				}
			}
		}
		return shown;
	}
	
	/**
	 * Called from dismiss; clearing the controller first lets processNextTip show the next entry.
	 */
	private static void controllerWasDismissed() {
		currentController = null;
		processNextTip();
	}

	/**
	 * Turning suppression on leaves any visible tip in place. Turning it off immediately tries to
	 * show the next queued tip.
	 */
	public static void setSuppressTips(boolean newValue) {
		if (suppressTips != newValue) {
			suppressTips = newValue;
			if (!suppressTips) {
				processNextTip();
			}
		}
	}

}
