/*
 * Shows a welcome overlay on top of the given panels and keeps tips suppressed while it is up.
 * Either the get-started button or the back key removes the overlay and re-enables tips. A product
 * strategy chosen from RiversipApplication.isTapuz() then adjusts the inflated screen. Only the
 * Tapuz variant does any work: it aligns and converts the start text, and redoes this when display
 * properties change.
 */
package com.dravovex.riversip;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravovex.ViewUtils;
import com.dravovex.riversip.components.TextViewExtensionMethods;
import com.dravovex.riversip.extra.RiversipApplication;

class HelpViewController {
	public HelpViewController(ViewGroup panels) {
		TipsViewController.setSuppressTips(true);
		// Inflating with a root attaches the layout to panels and returns panels itself, so
		// findViewById is needed to reach the welcome root.
		final View welcomeScreen = LayoutInflater.from(panels.getContext()).inflate(R.layout.welcome_screen, panels).findViewById(R.id.welcome_screen_root);
		Button got = (Button) welcomeScreen.findViewById(R.id.get_started);
		got.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.removeFromParent(welcomeScreen);
				TipsViewController.setSuppressTips(false);
			}
		});
		makeBackButtonAbort((ViewGroup) welcomeScreen);
		if (RiversipApplication.isTapuz()) {
			productStrategy = new TapuzProductStrategy();
		}
		else {
			productStrategy = new TechProductStrategy();
		}
		productStrategy.welcomeScreenInflated(welcomeScreen);
	}

	private MyProductStrategy productStrategy;

	/**
	 * Makes the overlay root take focus while blocking its children from taking it, so key events
	 * reach this listener; back removes the overlay and is consumed, other keys pass through.
	 */
	private void makeBackButtonAbort(final ViewGroup panels) {
		panels.setFocusableInTouchMode(true);
		panels.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consume = keyCode == KeyEvent.KEYCODE_BACK;
				if (consume) {
					ViewUtils.removeFromParent(v);
					TipsViewController.setSuppressTips(false);
				}
				return consume;
			}
		});
		panels.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		panels.requestFocus();
	}

	private interface MyProductStrategy {
		void welcomeScreenInflated(View welcomeScreen);
	}

	private class TechProductStrategy implements MyProductStrategy{
		@Override
		public void welcomeScreenInflated(View welcomeScreen) {

		}
	}
	private class TapuzProductStrategy implements MyProductStrategy, INotificationListener{

		private View welcomeScreen;

		@Override
		public void welcomeScreenInflated(View welcomeScreen) {
			this.welcomeScreen = welcomeScreen;
			AppNotifications.registerDisplayPropertiesChanged(this);
			welcomeScreenInflatedCore();
		}

		private void welcomeScreenInflatedCore() {
			final TextView startText = (TextView)this.welcomeScreen.findViewById(R.id.start_text);
			TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(startText, Gravity.RIGHT);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(startText);
		}

		@Override
		public void onNotificationArrived(Object sender, Object userInfo) {
			// Reloads the original string resource before reapplying alignment and conversion, so
			// each pass starts from the resource text.
			final TextView startText = (TextView)this.welcomeScreen.findViewById(R.id.start_text);
			startText.setText(R.string.welcome_text);
			welcomeScreenInflatedCore();
		}
	}
}
