// Stand-in for the old AdMob/DFP SDK's com.google.ads.Ad, which is not served: a plain stand-in,
// the type the AdListener calls name.
package com.google.ads;

public interface Ad {
}
