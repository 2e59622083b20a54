/*
 * Receives the connectivity-change broadcast and asks HttpDnsService to update its cache each time
 * it arrives. start keeps the application context and registers this receiver with it; stop
 * unregisters through that same context.
 */
package com.netease.httpdns.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.httpdns.HttpDnsService;

/**
 * Hears the connectivity broadcast and lets HttpDnsService update its cache for the new network.
 */
public class NetworkMonitor extends BroadcastReceiver {

    private Context context;

    public void start(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        if (context != null) {
            context.unregisterReceiver(this);
            // Clearing the context makes a second stop do nothing instead of unregistering a
            // receiver that is no longer registered.
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HttpDnsService.getInstance().updateCached();
    }
}
