/*
 * Plain mutable settings that the RiversipClient constructor reads once for its hosts, paths and
 * locale.
 */
package com.dravovex.riversip.api;

public class RiversipClientConfig {

	public String staticContentHost;
	public String contentHost;
	public String socialHost;
	public String subsystem;
	public String configDir;
	public String previewLocale;
	
}
