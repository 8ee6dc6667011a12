package com.Evdalio.Fantaisie.Screen.Lock.Insurance.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockscreenServiceReceiver extends BroadcastReceiver {

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        // hasExtra guards the lookup when the extra is absent, and the match ignores case.
        if (intent.hasExtra("Service") && intent.getStringExtra("Service").equalsIgnoreCase("ServiceStart")) {

            // Repeated broadcasts do not call startService again while an instance is already
            // running.
            if (!isMyServiceRunning(LockscreenServiceStart.class)) {
                context.startService(new Intent(context, LockscreenServiceStart.class));
            }
        }
    }

    /**
     * Check service is running or not
     *
     * @param serviceClass Service name
     * @return true if service is running (MyService is running)
     * <p/>
     * false if service is not running (MyService is not running)
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service so the list is not cut short, and the
        // match is by full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
