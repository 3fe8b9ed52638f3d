// Stand-in for the Facebook SDK 3.x's com.facebook.NonCachingTokenCachingStrategy, which is not
// served: a plain stand-in; a session built with it keeps its token in memory only.
package com.facebook;

/**
 * This extends nothing, unlike the SDK's TokenCachingStrategy subclass.
 */
public class NonCachingTokenCachingStrategy {
}
