// Stand-in for the Facebook SDK 3.x's com.facebook.SessionState, which is not served: a plain
// stand-in with the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's OPENED_TOKEN_UPDATED is not defined here.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
