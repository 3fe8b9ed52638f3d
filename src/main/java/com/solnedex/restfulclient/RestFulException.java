/*
 * Checked exception the GET methods throw, wrapping the failure left by the final attempt.
 */
package com.solnedex.restfulclient;

public class RestFulException extends Exception{

	private static final long serialVersionUID = -7654049005962306066L;

	public RestFulException() {
		super();
	}

	public RestFulException(String detailMessage) {
		super(detailMessage);
	}

	public RestFulException(Throwable throwable) {
		super(throwable);
	}

	public RestFulException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
