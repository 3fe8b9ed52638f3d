/*
 * Static helpers for Android views and simple arithmetic. One hides a TextView when its text is
 * blank, one copies an array into a HashSet, and two convert between milliseconds and whole
 * minutes through one shared factor.
 */
package com.solnedex.helpers;

import android.view.View;
import android.widget.TextView;

import java.util.HashSet;

public final class Helpers {
	
	public static final int MilliesInSeconds = 1000;
	public static final int SecondsInMinute = 60;
	public static final int MinutesInHour = 60;
	
	
	/**
	 * Works out to 60000 milliseconds per minute, and both conversions below use it.
	 */
	private static final int MinutesToMilliesFactor = Helpers.MilliesInSeconds * Helpers.SecondsInMinute;	
	
	public static boolean isNullOrBlank(String s)
	{
	    // Whitespace-only text counts as blank, because trim empties it before the comparison.
	    return s == null || s.trim().equals("");
	}
	
	public static void setTextOnClusterPart(TextView view, String text, boolean checkIfEmpty)
	{
		// With checkIfEmpty false, null or blank text is still set and the view stays visible.
		if(checkIfEmpty && Helpers.isNullOrBlank(text)){
			view.setVisibility(View.GONE);
		}
		else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}
	
	public static final <T> HashSet<T> TransformArrayToHashSet(T[] collection){
		// The set is sized to the array length; duplicates collapse, so it can end up smaller, and
		// a null array throws.
		HashSet<T> hash = new HashSet<T>(collection.length);		
		for (T item : collection)
			hash.add(item);	
		return hash;
	}
	
	public static long milliesecondsToMinutes(long millies){
		// Integer division truncates, so 119999 ms gives 1 minute.
		return millies / MinutesToMilliesFactor;
	}
	
	public static long minutesToMillieseconds(long minutes){
		return minutes * MinutesToMilliesFactor;
	}
	
}
