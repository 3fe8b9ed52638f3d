package com.dravovex.riversip.api;

import java.util.ArrayList;
import java.util.List;

public final class Cluster {

	/** ID of the cluster */
	public long clusterID;
	
	/** RealSummaryObjectized that owns this domain object */
	public RealSummaryObjectized owner;

	/** Normalized relevance of the cluster within its RealSummaryObjectized */
	public double displayRank;
	
	/** Topic-specific prominence of the parent story (or of one of them in case there are multiple) */
	public double prominence;
	
	/** Maximum number of items to be displayed. */
	public int maxItemsCount;
	
	/**
	 * The list of topics the cluster is categorized under. Can be empty,
	 * but never null.
	 */
	private List<FiledUnder> filedUnder;

	/**
	 * Lazily creates the list so callers never need a null check; the returned list is the live
	 * field, so changes to it stick.
	 */
	public List<FiledUnder> getFiledUnder() {
		if (filedUnder == null) {
			filedUnder = new ArrayList<FiledUnder>();
		}
		
		return filedUnder;
	}

	/**
	 * The list of related items included in the cluster. Can be empty,
	 * but never null.
	 */
	private List<RelatedItem> relatedItems;

	/**
	 * Same lazy rule; index 0 is treated as the leading item.
	 */
	public List<RelatedItem> getRelatedItems() {
		if (relatedItems == null) {
			relatedItems = new ArrayList<RelatedItem>();
		}
		
		return relatedItems;
	}
	
	/**
	 * The list of quotes mentioned in the cluster, in relation to the URLs contained therein.
	 * Might be empty, but never null.
	 */
	private List<URLQuote> quotes;

	/**
	 * Same lazy rule as the other lists.
	 */
	public List<URLQuote> getQuotes() {
		if (quotes == null) {
			quotes = new ArrayList<URLQuote>();
		}
		
		return quotes;
	}

}
