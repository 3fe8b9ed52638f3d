// Stand-in for the Facebook SDK 3.x's com.facebook.HttpMethod, which is not served: a plain
// stand-in.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
