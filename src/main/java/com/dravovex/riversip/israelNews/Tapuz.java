/*
 * Keeps one process-wide TapuzAdapter built from the application, a fixed referrer and a banner
 * drawable; getAdapter returns null until init has run.
 */
package com.dravovex.riversip.israelNews;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.dravovex.riversip.R;

public class Tapuz {
	
	private static TapuzAdapter adapter;
	public static void init(Application app) {
		
		final String referrer = "http://www.publisher.example/";
		final Drawable branding = app.getResources().getDrawable(R.drawable.riversip_banner);
		adapter = new TapuzAdapter(app, referrer, branding);
	}
	
	static TapuzAdapter getAdapter() {
		return adapter;
	}
}
