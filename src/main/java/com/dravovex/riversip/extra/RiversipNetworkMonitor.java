/*
 * Listens for connectivity broadcasts, records whether any connection exists, and passes that
 * state to the application. It then queries the active network again to see whether it is Wi-Fi.
 * Both states live in static fields that the getters read.
 */
package com.dravovex.riversip.extra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tracks connectivity broadcasts and forwards the changes to the application.
 */
public class RiversipNetworkMonitor extends BroadcastReceiver {
    
    /**
     * This is false until checkConnectivityNow runs, which happens first in boot.
     */
    private static boolean isWifiConnected;
    private static boolean isConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        RiversipApplication app = (RiversipApplication) context.getApplicationContext();
        
        // If the extra is absent, the default false makes isConnected true.
        isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        app.connectivityChanged(isConnected);
        
        // The Wi-Fi state is recomputed after the application has been told of the change.
        checkConnectivityNow(context);
    }
    
    static void checkConnectivityNow(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Detect if Wi-Fi is connected
        NetworkInfo activeNetwork = conManager.getActiveNetworkInfo();
        
        isWifiConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
    
    public static boolean isWifiConnected() {
        return isWifiConnected;
    }
    
    /**
     * The state from the last connectivity broadcast; false until one has arrived.
     */
    public static boolean isConnected() {
        return isConnected;
    }
}
