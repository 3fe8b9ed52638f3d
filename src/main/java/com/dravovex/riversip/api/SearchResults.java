/*
 * Holds a search response: the query, a result count, and a result list that is created on first
 * read.
 */
package com.dravovex.riversip.api;

import java.util.ArrayList;
import java.util.List;

public class SearchResults {


	public String userQuery;
	/**
	 * Set independently of the list, so nothing here keeps it equal to getResults().size().
	 */
	public int resultsCount;

	private List<RelatedItem> results;
	
	/**Always returns non-null list*/
	public List<RelatedItem> getResults() {
		if (results == null) {
			results = new ArrayList<RelatedItem>();
		}
		return results;
	}




}
