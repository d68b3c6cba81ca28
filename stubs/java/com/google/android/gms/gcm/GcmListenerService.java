/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (play-services-gcm is not served
 * here): a service that hands each push intent it receives to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            String from = extras.getString("from");
            extras.remove("from");
            onMessageReceived(from, extras);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
        Log.i("GcmListenerService", "Message from " + from + ": " + data);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
