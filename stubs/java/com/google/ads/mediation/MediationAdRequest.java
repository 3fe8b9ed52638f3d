// Stand-in for the old AdMob SDK's com.google.ads.mediation.MediationAdRequest, which is not
// served: a plain stand-in, the type a custom event is handed.
package com.google.ads.mediation;

/**
 * This has no members here, unlike the SDK's class.
 */
public class MediationAdRequest {
}
