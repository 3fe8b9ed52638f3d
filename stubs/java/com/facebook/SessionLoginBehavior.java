// Stand-in for the Facebook SDK 3.x's com.facebook.SessionLoginBehavior, which is not served: a
// plain stand-in (the stand-in session has no Facebook app to sign in through, so every login is
// without it).
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * The SDK's SSO_WITH_FALLBACK and SSO_ONLY are not defined here.
	 */
	SUPPRESS_SSO
}
