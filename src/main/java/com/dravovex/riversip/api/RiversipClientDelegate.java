package com.dravovex.riversip.api;

public interface RiversipClientDelegate {
	
	/**
	 * The request was not successful so an report is available.
	 * @param social true when a social request has failed, false otherwise
	 * @param reported exception reported by the network client
	 */
	public void onError(boolean social, Exception reported);
}
