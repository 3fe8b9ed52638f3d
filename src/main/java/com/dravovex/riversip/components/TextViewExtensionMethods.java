/*
 * Static helpers for fonts and right-to-left text on TextViews. Two typefaces are loaded from
 * assets on first use and cached for the whole process. Below HONEYCOMB (userAppliedBidi), text is
 * reordered with java.text.Bidi and each laid-out line's directions are forced right-to-left
 * through reflection. From HONEYCOMB up to ICE_CREAM_SANDWICH (userReveresedGravity), left and
 * right gravity are swapped and text that starts with an English letter gets a nearly invisible
 * prefix. As initialised, at most one of the two flags is true.
 */
package com.dravovex.riversip.components;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dravovex.Action;
import com.dravovex.ViewUtils;
import com.dravovex.riversip.extra.RiversipApplication;

import java.lang.reflect.Field;
import java.text.Bidi;

public final class TextViewExtensionMethods {

	private static Typeface typeface;
	private static Typeface boldTypeface;

	/**
	 * Read only when a typeface is first loaded; changing a name after it is cached has no effect.
	 */
	public static String plainTypefaceName = "Roboto-Regular.ttf";
	public static String boldTypefaceName = "Roboto-Bold.ttf";
	public static boolean userReveresedGravity = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	public static boolean userAppliedBidi = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

	//////////////////////////////////////////////////////////////////////////
	//                                                                      //
	//							BIDI SUPPORT								//
	//                                                                      //
	//////////////////////////////////////////////////////////////////////////

	private static Layout.Directions DIRS_ALL_RIGHT_TO_LEFT;
	/**
	 * Taken from the class of the first layout passed in and reused for later layouts.
	 */
	private static Field mLineDirectionsFroyoField;
	/**
	 * If finding DIRS_ALL_RIGHT_TO_LEFT fails once, later calls skip the reflection entirely; if
	 * it was found, every call tries again.
	 */
	private static boolean triedFroyoFix = false;	
	
	
	public static Typeface getTypeface(Context context) {
		// The first caller's context supplies the assets; once the typeface is cached, later
		// contexts are ignored.
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), plainTypefaceName);
		}
			
		return typeface;
	}
	
	public static Typeface getBoldTypeface(Context context) {
		if (boldTypeface == null) {
			boldTypeface = Typeface.createFromAsset(context.getAssets(), boldTypefaceName);
		}
		
		return boldTypeface;
	}
	
	
	/**
	 * Apply the default Riversip's TextView typeface
	 * @param textView that is to apply the typeface onto.
	 */	
	public static void applyPackageFont(TextView textView) {
		textView.setTypeface(getTypeface(textView.getContext()));
	}
	
	/**
	 * Apply the package font on the given text view and set it to bold
	 * @param textView that is to apply the typeface onto.
	 */
	public static void applyBoldPackageFont(TextView textView) {		
		textView.setTypeface(getBoldTypeface(textView.getContext()), Typeface.BOLD);
	}
	
	public static void iWantToChangeAlignmentForHebrewTextOnTextView(TextView textView, int alignFlag) {
		iWantToChangeAlignmentForHebrewTextOnTextView(textView, alignFlag, 0);
	}
	
	public static void iWantToChangeAlignmentForHebrewTextOnTextView(TextView textView, int alignFlag, int optionalImplicitAlignmentFlag) {
		// reverse only swaps a flag that is exactly LEFT or RIGHT, so the extra flag is ORed in
		// afterwards; passing LEFT|CENTER_VERTICAL as alignFlag would skip the swap.
		int gravityToUse = userReveresedGravity ? reverse(alignFlag) : alignFlag;		
		textView.setGravity(gravityToUse | optionalImplicitAlignmentFlag);
	}
	
	private static int reverse(int gravity) {
		switch (gravity) {
			case Gravity.LEFT: gravity = Gravity.RIGHT; break;
			case Gravity.RIGHT: gravity = Gravity.LEFT; break;
		}
		
		return gravity;
	}
	
	//////////////////////////////////////////////////////////////////////////
	//                                                                      //
	//							BIDI HANDLING METHODS						//
	//                                                                      //
	//////////////////////////////////////////////////////////////////////////
	
	
	public static String  logicalToVisualIfYouNeed(String text) {
		if (userAppliedBidi) {

			// With the default right-to-left direction, only runs with an even level
			// (left-to-right) are reversed in place, and getRunLimit is exclusive, hence the minus
			// one. Example: runs [0,3) at level 2 and [3,6) at level 1 reverse chars 0..2 only. A
			// single run leaves the text unchanged.
			Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
			int runCount = bidi.getRunCount();

			if (runCount != 1) {
				char[] charArray = text.toCharArray();

				for (int i = 0; i < runCount; i++)
				{
					int start = bidi.getRunStart(i);
					int end = bidi.getRunLimit(i) - 1;

					if (bidi.getRunLevel(i) % 2 == 0) {
						reverse(charArray, start, end);
					}
				}

				text = new String(charArray);						
			}
		}

		return text;
	}


	public static void logicalToVisualIfYouNeed(TextView textView) {
		if (userAppliedBidi) {			
			textView.setText(logicalToVisualIfYouNeed(textView.getText().toString()));
			
			// The layout is null until the view has been laid out, so this polls every 100 ms for
			// at most 11 checks and gives up silently if no layout appears.
			Layout textLayout = textView.getLayout();
			if (textLayout == null) {				
				final Handler handler = new Handler();
				final TextView tv = textView; 				
				handler.postDelayed(new Runnable() {
					int attempts = 0;
					
					@Override
					public void run() {					
						Layout layout = tv.getLayout();
						
						if (layout == null) {
							if (attempts < 10) {
								++attempts;
								handler.postDelayed(this, 100);								
							}
						}
						else {
							hackStupidAndroid(tv);
						}
					}
				}, 100);
			}
			else {
				hackStupidAndroid(textView);
			}							
		}
		else if (userReveresedGravity) {
			CharSequence text = textView.getText();
			
			//the view might have been changed between
			//the two calls, thus we check it's not empty.
			if (text.length() > 0 && isEnglish(text.charAt(0))) {			
				// The prefix is the first character isHebrew accepts, plus a space; spans over
				// indexes 0..2 make both characters transparent and 1 pixel high, so they take
				// almost no visible space.
				SpannableString newText = new SpannableString("\u05D0 " + text);
				newText.setSpan(new ForegroundColorSpan(0x00000000), 0, 2, 0);
				newText.setSpan(new AbsoluteSizeSpan(1), 0, 2, 0);
				
				textView.setText(newText, TextView.BufferType.SPANNABLE);
			}
		}
		
	}
	
	/**
	 * Does nothing unless bidi is applied and the view already has a layout.
	 */
	public static void assureBidiIsFixed(TextView textView) {
		if (userAppliedBidi && textView.getLayout() != null) {
			hackStupidAndroid(textView);
		}
	}
	
	private static void hackStupidAndroid(TextView textView) {
		Layout textLayout = textView.getLayout();
		
		if (hackStupidFroyoAndroid(textLayout)) {
			//bidi is fixed.
		}
	}
	
	/**
	 * Reads the static all-right-to-left Directions and the layout's per-line Directions array
	 * through reflection, then sets every line to the former. Any exception, such as a field
	 * missing on this platform, is swallowed and the result is false.
	 */
	private static boolean hackStupidFroyoAndroid(Layout textLayout) {
		boolean bidiWorks = false;
		
		if (!triedFroyoFix || DIRS_ALL_RIGHT_TO_LEFT != null) {	
			triedFroyoFix = true;		
			
			Class<? extends Layout> layoutClass = textLayout.getClass();
			
			try {
				if (DIRS_ALL_RIGHT_TO_LEFT == null) {
					Field dirsField = Layout.class.getDeclaredField("DIRS_ALL_RIGHT_TO_LEFT");
					dirsField.setAccessible(true);
					DIRS_ALL_RIGHT_TO_LEFT = (Layout.Directions) dirsField.get(null);
				}
				
				if (mLineDirectionsFroyoField == null) {
					mLineDirectionsFroyoField = layoutClass.getDeclaredField("mLineDirections");
					mLineDirectionsFroyoField.setAccessible(true);
				}		
				
				Layout.Directions[] DIR = (Layout.Directions[]) mLineDirectionsFroyoField.get(textLayout);
				for (int x = 0, l = textLayout.getLineCount(); x < l; ++x)
					DIR[x] = DIRS_ALL_RIGHT_TO_LEFT;
				
				bidiWorks = true;
			}
			catch (Exception e) {				
			}
		}
		
		return bidiWorks;
	}
	
	

	/**
	 * end is inclusive; pairs are swapped from both ends inward, and a middle character stays in
	 * place.
	 */
	private static void reverse(char[] charArray, int start, int end) {
		char temp;

		while (start < end)
		{         
			temp = charArray[start];
			charArray[start] = charArray[end];
			charArray[end] = temp;
			start++;
			end--;
		}
	}	
	
	
	public static boolean isHebrew(char curChar) {
		boolean isHebrew = curChar >= '\u05D0' && curChar <= '\u05EA';

		return isHebrew;
	}
	
	public static boolean isEnglish(char curChar) {
		return (curChar >= 'a' && curChar <= 'z') || (curChar >= 'A' && curChar <= 'Z');
	}

	
	/**
	 * The first Hebrew or English letter decides: for "123 abc" the digits are skipped and 'a'
	 * selects englishAlignment. Text with neither kind of letter also gets englishAlignment, and
	 * when gravity is not reversed, hebrewAlignment is always used.
	 */
	public static void iWantToChangeAlignmentForHebrewTextOnTextViewIfContainsHebrew(TextView textView, int hebrewAlignment, int englishAlignment) {
		if (userReveresedGravity) {
			CharSequence text = textView.getText();

			int textSize = text.length();
			for (int curCharIndex = 0; curCharIndex < textSize; ++curCharIndex) {
				char curChar = text.charAt(curCharIndex);

				if (isHebrew(curChar)) {
					iWantToChangeAlignmentForHebrewTextOnTextView(textView, hebrewAlignment);
					return;
				}
				else if (isEnglish(curChar)) {
					textView.setGravity(englishAlignment);
					return;
				}
			}
			
			textView.setGravity(englishAlignment);
		}
		else {
			textView.setGravity(hebrewAlignment);
		}
	}
	
	/**
	 * Runs only when isTapuz holds. Every 50 ms, for up to 11 tries, it right-aligns the TextViews
	 * in the dialog's list and the message view and reorders the message text, stopping once any
	 * of them is found. The Handler uses the calling thread's looper, so call this from a thread
	 * that has one, such as the UI thread.
	 */
	public static void doYourMagicOnDialog(final AlertDialog dialog) {
		if (RiversipApplication.isTapuz()) {		
			
			final Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         int count = 0;
		         boolean retry;
		    	 
		    	 public void run() { 
		    		 retry = true;
		    		 ViewUtils.foreachChild(dialog.getListView(), new Action<View>() {
						@Override
						public void act(View view) {
							if (view instanceof TextView) {
								iWantToChangeAlignmentForHebrewTextOnTextView((TextView) view, Gravity.RIGHT, Gravity.CENTER_VERTICAL);
								retry = false;
							}
						}
		    		 });
		    		 
		    		 View message = dialog.findViewById(android.R.id.message);		    		 
		    		 if (message != null && message instanceof TextView) {		    			 
		    			 TextView text = (TextView) message;
		    			 TextViewExtensionMethods.iWantToChangeAlignmentForHebrewTextOnTextView(text, Gravity.RIGHT, Gravity.CENTER_VERTICAL);			    			 
		    			 logicalToVisualIfYouNeed(text);		    			
		    			 retry = false;
		    		 }
		    		 
		    		 if (retry && count < 10) {
		    		 	count++;
		    		 	handler.postDelayed(this, 50);
		    		 }		    		 
		    	 } 
			}, 50);
		}
	}
}
