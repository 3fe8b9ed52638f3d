/*
 * A list row that slides from an old message to a new one the first time it is shown, and
 * afterwards shows only the new message. setDataView builds a TextSwitcher with two styled text
 * views, or reuses the one passed in, and schedules the switch 300 ms later. Presses do nothing
 * and the row is never enabled.
 */
package com.dravovex.riversip;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.dravovex.riversip.components.RiversipTextView;

final class TransitionMessageView implements IDisplayedItem {
	/**
	 * Applied to each of the two text views when the switcher is built; a null styler leaves their
	 * defaults.
	 */
	public interface Styler {
		void style(TextView textView);
	}

	private final String prevMessage;
	private final String newMessage;
	private final Styler styler;

	public TransitionMessageView(String prevMessage, String newMessage, Styler styler) {
		super();
		this.prevMessage = prevMessage;
		this.newMessage = newMessage;
		this.styler = styler;
	}

	@Override
	public void InvokeItemPressed( IListItemContext context )
	{

	}

	@Override
	public void InvokeItemLongPressed(IListItemContext context)
	{

	}

	@Override
	public int viewType()
	{
		return 16;
	}

	/**
	 * Per item: a later bind of the same instance shows the new message directly, while a new
	 * TransitionMessageView animates again.
	 */
	private boolean didAnimate;
	@Override
	public View setDataView(View convertView, ViewGroup parent) {
		TextSwitcher switcher;
		if (convertView == null) {
			Context context = parent.getContext();
			switcher = new TextSwitcher(context);
			// Two children, because TextSwitcher alternates between two text views when switching.
			makeTextView(switcher);
			makeTextView(switcher);
			switcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
			switcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
			convertView = switcher;
		}
		else {
			// A reused view is cast to TextSwitcher, so only views built here may be passed back.
			switcher = (TextSwitcher)convertView;
		}

		// The view is tagged with the item it shows, so a delayed switch skips a view reused since.
		switcher.setTag(this);
		// the first time it is shown, switch from the previous message to the new one
		if (didAnimate) {
			switcher.setCurrentText(newMessage);
		}
		else {
			didAnimate = true;
			switcher.setCurrentText(prevMessage);
			final TextSwitcher handle = switcher;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (handle.getTag() == TransitionMessageView.this)
						handle.setText(newMessage);
				}
			}, 300);
		}

		return convertView;
	}

	private void makeTextView(TextSwitcher textSwitcher) {
		TextView textView = new RiversipTextView(textSwitcher.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		// Padding is in raw pixels, not dp.
		textView.setPadding(10,5,10,0);
		if (styler != null) {
			styler.style(textView);
		}
		textSwitcher.addView(textView, params);
	}

	@Override
	public boolean isEnabled() {
		// Disabled, so the row cannot be selected or clicked.
		return false;
	}
}
