package com.dallarix.klasikdj.populer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: replaced by the cache work (issue 3)
public class ConnectivityCheck extends BroadcastReceiver {
    static boolean isConnected() { return true; }
    @Override public void onReceive(Context context, Intent intent) { }
}
