/*
 * Shows a progress overlay with a text prompt on top of an activity's content and removes it again
 * on dismiss. attachNew picks the TapuzProgressBar subclass when isTapuz and userAppliedBidi both
 * hold. That subclass runs the bidi helper on the prompt after every text change.
 */
package com.dravovex.riversip.components;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravovex.ViewUtils;
import com.dravovex.riversip.R;
import com.dravovex.riversip.extra.RiversipApplication;

public class RiversipProgressBar {
	
	private View root;
	/**
	 * Package-private so the subclass can reorder the text right after setting it.
	 */
	TextView prompt;
	
	public RiversipProgressBar(View v) {
		this.prompt = (TextView) v.findViewById(R.id.prmopt);
		this.root = v;
	}
	
	static public RiversipProgressBar attachNew(Activity activity) {
		FrameLayout frameLayoutRoot = (FrameLayout) activity.getWindow().findViewById(android.R.id.content);
		LayoutInflater inflater = LayoutInflater.from(activity);
		
		// Inflating with a root attaches the layout to the content frame and returns that frame,
		// so the bar itself has to be looked up inside it.
		View inflated = inflater.inflate(R.layout.riversip_progress_bar, frameLayoutRoot);
		inflated = inflated.findViewById(R.id.riversip_progress_bar);
		
		if (RiversipApplication.isTapuz() && TextViewExtensionMethods.userAppliedBidi) {
			return new TapuzProgressBar(inflated);
		}
		else {
			return new RiversipProgressBar(inflated);
		}
	}
	
	public Handler getHandler() {
		// Comes from the prompt view, so it is null while that view is not attached to a window.
		return this.prompt.getHandler();
	}
	
	public void setPrompt(CharSequence text) {
		this.prompt.setText(text);
	}
	
	public void setPrompt(int resourceId) {
		this.prompt.setText(resourceId);
	}

	public void dismiss() {
		ViewUtils.removeFromParent(this.root);
	}
	
	private static class TapuzProgressBar extends RiversipProgressBar {

		public TapuzProgressBar(View v) {
			super(v);
		}
		
		@Override
		public void setPrompt(CharSequence text) {
			prompt.setText(text);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(prompt);
		}
		
		@Override
		public void setPrompt(int resourceId) {
			prompt.setText(resourceId);
			TextViewExtensionMethods.logicalToVisualIfYouNeed(prompt);
		}
	}
}
