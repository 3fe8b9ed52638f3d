package com.dravovex.riversip.api;

/// A quote of a URL posted on a social network
public final class URLQuote {
	/// "Twitter" or "Facebook"
	public String sourceNetwork;

	/**
	 * The unit and epoch of this value are not set here.
	 */
	public long time; 
	/// The original quote
	public String quotingMessage;
	
	/// User identifier and the name displayed in the UI
	public String quotingUser, quotingUserDisplayName;
	/// Any URL actually referenced in the quote
	public String url;
	
	/// Kind of quote action, as a free-form string
	public String quoteAction;
}
