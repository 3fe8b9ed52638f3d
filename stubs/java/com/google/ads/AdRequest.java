// Stand-in for the old AdMob/DFP SDK's com.google.ads.AdRequest, which is not served: a plain
// stand-in that holds the keywords of a request.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	/** No failure is ever reported by the stand-in ads, so no code is named here. */
	public enum ErrorCode {
	}

	final Set<String> keywords = new HashSet<String>();

	public AdRequest addKeywords(Set<String> keywords) {
		this.keywords.addAll(keywords);
		return this;
	}
}
