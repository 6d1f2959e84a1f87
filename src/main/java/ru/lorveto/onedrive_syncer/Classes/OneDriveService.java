/*
 * Runs a background service that, while alive, registers a minute-tick receiver and an inner
 * receiver that decides whether to sync. Settings come from the private preferences store:
 * sync_type 1 syncs once a period has passed since the stored time, sync_type 2 syncs at scheduled
 * minutes of the day, and SYNC_NOW skips both checks. A sync that goes ahead applies the Wi-Fi
 * rule, stores the current time, then creates one sync object per saved folder. STARTED and
 * STOPPED broadcasts set a static flag that isRunning reports.
 */
package ru.lorveto.onedrive_syncer.Classes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.lorveto.onedrive_syncer.R;
import ru.lorveto.onedrive_syncer.sync;

public class OneDriveService extends Service {
    BroadcastReceiver mReceiver;
    BroadcastReceiver tickReceiver;
    SharedPreferences sPref;
    /**
     * Holds the last parsed schedule between broadcasts, so an empty times preference leaves the
     * previous list in place.
     */
    List<Integer> times = new ArrayList<>();
    public static final String APP_PREFERENCES = "sync_app";
    /**
     * Static so isRunning can read it without an instance; only STARTED and STOPPED broadcasts
     * change it.
     */
    static boolean syncing = false;
    public OneDriveService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIME_UPDATE");
        filter.addAction("STARTED");
        filter.addAction("SYNC_NOW");
        filter.addAction("STOPPED");
        tickReceiver = new OneDriveReciever();
        // TIME_TICK is delivered only to receivers registered at runtime, so this registration
        // drives the per-minute checks; both receivers are unregistered in onDestroy.
        registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        mReceiver = new MyReceiver();
        registerReceiver(mReceiver, filter);
        sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(tickReceiver);
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent  intent) {
            if(intent.getAction().compareTo("TIME_UPDATE") == 0 || intent.getAction().compareTo("SYNC_NOW") == 0) {
                boolean cansync = false;
                // The period is stored in minutes, default 120, and converted to milliseconds:
                // 120*60*1000 = 7,200,000.
                long period = sPref.getInt("update_period",120)*60*1000;
                if(sPref.getInt("sync_type",1) == 1) {
                    // Due once the stored time is at least one period old; with no updated key the
                    // default 0 makes it due at once, but only while started is true.
                    if (sPref.getLong("updated", 0) <= System.currentTimeMillis() - period && sPref.getBoolean("started", false)) {
                        cansync = true;
                    }
                }
                else if(sPref.getInt("sync_type",1) == 2){
                    if(!sPref.getString("times","").equals("")) {
                        Gson gson = new Gson();
                        times = gson.fromJson(sPref.getString("times", ""), new TypeToken<List<Integer>>() {
                        }.getType());
                    }
                    // Scheduled times are stored as minutes since midnight
                    Date dt = new Date();
                    for(int time : times){
                        // Matches only the exact current minute, e.g. 10:30 gives 10*60+30 = 630,
                        // so a scheduled time fires only during that minute.
                        if(dt.getHours()*60 + dt.getMinutes() == time && sPref.getBoolean("started", false)){
                            cansync =true;
                        }
                    }
                }
                if(cansync || intent.getAction().compareTo("SYNC_NOW") == 0){
                    //Check connection
                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // With wifi_only on, the default, nothing happens without Wi-Fi, not even the
                    // timestamp update; SYNC_NOW follows this rule too.
                    if(!mWifi.isConnected() && sPref.getBoolean("wifi_only",true)){
                        return;
                    }
                    // The time is stored before the folder checks, so a missing or empty folder
                    // list still restarts the period.
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putLong("updated", System.currentTimeMillis());
                    ed.commit();
                    Gson gson = new Gson();
                    if(sPref.getString("folders_data","").equals("")) {
                        Toast.makeText(getApplicationContext(),R.string.no_folders,Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder list is parsed from JSON on every run, so changes saved to
                    // folders_data apply on the next sync.
                    ArrayList<SyncFolder> folders = gson.fromJson(sPref.getString("folders_data",""), new TypeToken<List<SyncFolder>>(){}.getType());
                    if(folders.size() == 0) {
                        Toast.makeText(getApplicationContext(),R.string.no_folders,Toast.LENGTH_LONG).show();
                        return;
                    }
                    for(SyncFolder sf: folders){
                        // Each folder gets its own sync instance from its id, path, mode and both
                        // keys; a failure is printed and the loop goes on to the next folder.
                        try {
                            new sync(context, sf.id, sf.path, sf.synctype, sf.local_key, sf.ext_key);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Checked apart from the sync branch; these actions only update the shared static
            // flag.
            if(intent.getAction().compareTo("STARTED") == 0){
                syncing = true;
            }
            if(intent.getAction().compareTo("STOPPED") == 0){
                syncing = false;
            }
        }
    }

    public static boolean isRunning(){
        return syncing;
    }

    /**
     * Broadcasts a CURRENT_ACTION intent that carries the given text in the ACTION extra.
     */
    public void send_message(Context cont, String mes) {
        Intent intent2 = new Intent();
        intent2.setAction("CURRENT_ACTION");
        intent2.putExtra("ACTION", mes);
        intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        cont.sendBroadcast(intent2);
    }
}
