/*
 * Starts BirthdayChecker whenever the receiver gets a broadcast, so its daily schedule is set up
 * again.
 */
package com.app.mybirthdayreminder.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BirthdayChecker.class));
    }
}
