/*
 * A TextView that replaces a null typeface with the package's lazily loaded fonts, using the bold
 * font only when the style is exactly BOLD. Any typeface that is not null passes through
 * untouched.
 */
package com.dravovex.riversip.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RiversipTextView extends TextView {

	public RiversipTextView(Context context) {
		super(context);		
	}	
	
	public RiversipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
	public RiversipTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setTypeface(Typeface tf, int style) {
		super.setTypeface(getPackageTypeface(tf, style), style);
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(getPackageTypeface(tf, Typeface.NORMAL));
	}
	
	/**
	 * ITALIC and BOLD_ITALIC fall back to the plain package font; in edit mode null is passed on,
	 * so no asset is loaded.
	 */
	private Typeface getPackageTypeface(Typeface originalTypeface, int style) {
		Typeface tf = originalTypeface;
		
		if (tf == null && !this.isInEditMode()) {
			if (style == Typeface.BOLD) {
				tf = TextViewExtensionMethods.getBoldTypeface(getContext());
			}
			else {
				tf = TextViewExtensionMethods.getTypeface(getContext());
			}
		}
		
		return tf;
	}
}
