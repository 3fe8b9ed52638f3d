// Stand-in for the Facebook SDK 3.x's com.facebook.FacebookException, which is not served: a
// plain stand-in, the error type a dialog's OnCompleteListener is handed.
package com.facebook;

/**
 * There is only a no-argument constructor, unlike the SDK's.
 */
public class FacebookException extends RuntimeException {
}
