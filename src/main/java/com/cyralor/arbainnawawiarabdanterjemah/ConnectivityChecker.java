package com.cyralor.arbainnawawiarabdanterjemah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE (AndroidManifest.xml) and keeps what the last one said;
 * a network is taken to be there until a broadcast says otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    } // void onReceive(final Context context, final Intent intent)
} // class ConnectivityChecker extends BroadcastReceiver
