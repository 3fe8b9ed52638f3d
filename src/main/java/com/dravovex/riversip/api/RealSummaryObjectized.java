/*
 * Holds one fetched summary: metadata fields plus an ordered list of clusters and a set of topic
 * URIs, both created empty on first access so callers never get null.
 */
package com.dravovex.riversip.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RealSummaryObjectized {

	/** Metadata */
	public String sourceServer;
	public long cachedUntil;
	public long creationDate;
	public long localCreationTime;
	public int startIdx;
	public int maxResults;
	public int perspective;
	public String originatingTopic;
	public int type;
	
	/** Valid types for the RealSummaryObjectized, assigned to the #type member. */
	public static final int SUMMARY_TYPE_DEFAULT = 0;
	
	public static final int SUMMARY_TYPE_VIDEO = 1;
	
	public static final int SUMMARY_TYPE_NOTIFICATIONS = 2;

	/** Data itself */
	private List<Cluster> clusters;

	/**
	 * Returns the live list, so caller changes are kept; neighbour lookups by index depend on its
	 * order.
	 */
	public List<Cluster> getClusters() {
		if (clusters == null) {
			clusters = new ArrayList<Cluster>();
		}
		
		return clusters;
	}
	
	private Set<String> topicsUris;
	/**
	 * A set, so adding the same topic URI twice keeps a single entry.
	 */
	public Set<String> getTopicsUris() {
		if (topicsUris == null) {
			topicsUris = new HashSet<String>();
		}
		return topicsUris;
	}
}
