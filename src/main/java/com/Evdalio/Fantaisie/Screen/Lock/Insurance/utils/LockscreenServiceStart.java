package com.Evdalio.Fantaisie.Screen.Lock.Insurance.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The lock-screen service that LockscreenServiceReceiver starts. It is started, not bound, and
 * stays running until it is stopped.
 */
public class LockscreenServiceStart extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
