package com.dallarix.klasikdj.populer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the network state from the system's connectivity broadcast (the receiver is declared in
 * the manifest). The device counts as connected until a broadcast says otherwise.
 */
public class ConnectivityCheck extends BroadcastReceiver {
    private static volatile boolean connected = true;

    /** Whether the last connectivity broadcast reported a connection. */
    static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
