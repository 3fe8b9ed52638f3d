/*
 * Callback that receives the adapter after its ads have been refreshed.
 */
package com.dravovex.riversip.israelNews;

interface TapuzAdListener {

	void adsRefreshed(TapuzAdapter adapter);
	
}
