package com.ixtetia.legee7;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the content check alarm set by EltadorApplication.registerPendingIntent: fetches the
 * content file of the channel in the intent and sets the next alarm.
 */
public class EltadorAlarmReceiver extends BroadcastReceiver {
    public static final String EXTRA_CONTENT_TEST = "ContentTest";

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean bTest = intent.getBooleanExtra(EXTRA_CONTENT_TEST, false);
        final EltadorApplication app = (EltadorApplication) context.getApplicationContext();
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.downloadContent(bTest);
                app.registerPendingIntent(bTest);
                pendingResult.finish();
            }
        }).start();
    }
}
