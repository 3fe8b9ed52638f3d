/*
 * Holds the settings RestFulClient reads: server base address, connect and read timeouts, retry
 * count, user agent, extra headers, and the trust flag that picks its https socket factory.
 */
package com.solnedex.restfulclient;

import java.util.Map;

public class RestFulClientParameters {
	
	private int connectionTimeout, connectionSocketTimeout;
	private int retryAttempts;
	private String serverAddress, userAgent;
	private Map<String, String> headers;
	private boolean trusAll;
	
	public static final int NO_PORT = -1;
	
	/**
	 * Timeouts are in milliseconds. retryAttempts caps requestCore's loop, so zero or less sends
	 * nothing. The headers map is stored by reference.
	 */
	public RestFulClientParameters(String serverAddress, int connectionTimeout, int connectionSocketTimeout, int retryAttempts, String userAgent, Map<String, String> headers, boolean trustAll){
		
		this.serverAddress = serverAddress;
		this.connectionTimeout = connectionTimeout;
		this.connectionSocketTimeout = connectionSocketTimeout;
		this.userAgent = userAgent;
		this.headers = headers;
		this.trusAll = trustAll;
		this.retryAttempts = retryAttempts;
	}
	
	public RestFulClientParameters(String serverAddress, int connectionTimeout, int connectionSocketTimeout, int retryAttempts, String userAgent){
		// Defaults to no extra headers and trustAll false, which selects the stock SSL socket
		// factory.
		this(serverAddress, connectionTimeout, connectionSocketTimeout, retryAttempts, userAgent, null, false);
	}
	
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	public int getConnectionSocketTimeout() {
		return connectionSocketTimeout;
	}
	
	public int getRetryAttempts() {
		return retryAttempts;
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	public boolean trustAll(){
		return this.trusAll;
	}

}
