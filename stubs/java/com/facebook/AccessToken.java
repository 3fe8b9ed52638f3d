// Stand-in for the Facebook SDK 3.x's com.facebook.AccessToken, which is not served: a plain
// stand-in that holds the token string a session is opened with.
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {
	final String token;

	AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		// Only the token string is kept, unlike the SDK.
		return new AccessToken(accessToken);
	}
}
