/*
 * Starts the sync service after boot and, on each minute tick, starts it again if it is not among
 * running services, then broadcasts TIME_UPDATE so the service's inner receiver can decide whether
 * a sync is due.
 */
package ru.lorveto.onedrive_syncer.Classes;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OneDriveReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
            context.startService(new Intent(context, OneDriveService.class));
        }
        else if(intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0){
            if(!isMyServiceRunning(OneDriveService.class, context)) {
                context.startService(new Intent(context, OneDriveService.class));
            }
            // FLAG_INCLUDE_STOPPED_PACKAGES lets this broadcast reach packages that are in the
            // stopped state.
            Intent intent2 = new Intent();
            intent2.setAction("TIME_UPDATE");
            intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent2);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the limit on how many running services are listed, and
        // matching uses the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.v("test", "service is running");
                return true;
            }
        }
        Log.v("test", "service is not running");
        return false;
    }
}
