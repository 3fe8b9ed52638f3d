// Stand-in for the Facebook SDK 3.x's com.facebook.AccessTokenSource, which is not served: a
// plain stand-in, the type AccessToken.createFromExistingAccessToken names (its callers pass null).
package com.facebook;

/**
 * This has no constants, unlike the SDK's enum.
 */
public enum AccessTokenSource {
}
