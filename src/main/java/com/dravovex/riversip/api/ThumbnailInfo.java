/*
 * Reads a thumbnail's original size from its name, which is split on "_" and ".", so
 * "img_640_480.jpg" gives width 640, height 480 and valid true.
 */
package com.dravovex.riversip.api;

import com.solnedex.helpers.Helpers;

public class ThumbnailInfo {
	
	static public final String NO_IMAGE = "None";
	
	private double originalWidth, originalHeight;
	private String url;
	private boolean valid = false;
	
	public ThumbnailInfo(final String imageUrl) {
		// A blank name or "None" in any case leaves url null and valid false.
		if (! Helpers.isNullOrBlank(imageUrl) && ! imageUrl.equalsIgnoreCase(NO_IMAGE)) {
			url = imageUrl;
			// The limit of 4 keeps extra dots in the last field, and a name such as "photo.jpg"
			// yields two fields and stays invalid, though url is still kept.
			String[] fields = imageUrl.split("[_\\.]", 4);
			if ( fields.length == 4) {
				try {
					// If the height parses but the width does not, the height stays set while
					// valid remains false.
					originalHeight = Double.parseDouble(fields[2]);
					originalWidth = Double.parseDouble(fields[1]);
					valid = true;
				} catch (Exception e) {
				}
			}
		}
	}
	
	public boolean isValid() {
		return valid;
	}
	
	
	public String getName() { return url; }
	public double getWidth() { return originalWidth; }
	public double getHeight() { return originalHeight; }
	
}
