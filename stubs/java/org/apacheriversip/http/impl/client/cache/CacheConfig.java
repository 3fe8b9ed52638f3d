// Stand-in for the app maker's renamed copy of Apache's httpclient-cache settings
// (org.apacheriversip.http.impl.client.cache.CacheConfig), which is not served: a working
// replacement, Apache httpclient-cache 4.1's CacheConfig (it runs beside httpclient 4.0.3) plus
// the copy's overrideMaxAge, the seconds every answer counts as fresh whatever its headers say.
package org.apacheriversip.http.impl.client.cache;

public class CacheConfig extends org.apache.http.impl.client.cache.CacheConfig {
	private int overrideMaxAge;

	/** The cache belongs to one app, not to a proxy, so answers to signed requests are kept too. */
	public CacheConfig() {
		setSharedCache(false);
	}

	public void setOverrideMaxAge(int seconds) {
		overrideMaxAge = seconds;
	}

	int getOverrideMaxAge() {
		return overrideMaxAge;
	}
}
