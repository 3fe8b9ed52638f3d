package com.dravovex.riversip.api;

public final class FiledUnder {

	/** Name of the topic */
	public String _1;
	
	/**
	 * Unnamed second value of the pair.
	 */
	public int _2;

}
