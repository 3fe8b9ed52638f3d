// Stand-in for the Facebook SDK 3.x's com.facebook.Request, which is not served: a plain stand-in
// whose REST request completes at once without the network, writing what it was asked to the log.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

public class Request {
	public static void executeRestRequestAsync(Session session, String restMethod, Bundle parameters,
			HttpMethod httpMethod) {
		Log.i("Facebook", httpMethod + " " + restMethod + " " + parameters + " completed");
	}
}
