package com.dravovex.riversip.components;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A RiversipTextView that patches its layout's line directions before each draw, since the layout
 * is rebuilt whenever the text or size changes.
 */
public class BidiSafeTextView extends RiversipTextView {

	public BidiSafeTextView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Runs before super.onDraw so that the text is drawn from the patched layout.
		TextViewExtensionMethods.assureBidiIsFixed(this);
		super.onDraw(canvas);
	}
}
