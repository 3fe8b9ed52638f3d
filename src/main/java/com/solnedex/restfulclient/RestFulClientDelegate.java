/*
 * Callback through which RestFulClient reports each failed request attempt.
 */
package com.solnedex.restfulclient;

public interface RestFulClientDelegate {
	
	public void onError(Exception e);
}
