package com.dravovex.riversip.api;

import java.util.ArrayList;
import java.util.List;

public class RelatedItem {

	/** Associated URL summary */
	public String uri;
	
	/** Domain from which the URL is sourced */
	public String associatedSource;
	
	/** Preview text from the HTML file */
	public String previewText;
	
	/** URL to a thumbnail summarizing the content. */
	public String thumbnailUrl;
	
	public long itemID;
	
	/** The ID of the cluster that the item belongs to */
	public long clusterID;
	
	public long durationSeconds;
	
	public long publicationDate;
	
	/** Might be null */
	public String title;
	
	private List<URLQuote> quotes = null;
	
	private ThumbnailInfo info = null;
	
	public List<URLQuote> getQuotes() {
		if (quotes == null) {
			quotes = new ArrayList<URLQuote>();
		}
		
		return quotes;
	}
	
	/**
	 * Built once from thumbnailUrl on first access; later changes to thumbnailUrl are not
	 * reflected.
	 */
	public ThumbnailInfo getThumbnailInfo() {
		if (info == null) {
			info = new ThumbnailInfo(thumbnailUrl);
		}
		
		return info;
	}
	
}
