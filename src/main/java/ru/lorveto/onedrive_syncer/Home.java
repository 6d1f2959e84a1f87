/*
 * Drives the main screen: it shows whether a refresh token and a non-empty folder list are stored,
 * and whether syncing is switched on, all read from the private "sync_app" preferences. onCreate
 * starts OneDriveService if it is not already running, wires buttons that open Auth, Folders and
 * sync_calendar with request code 1, and registers StatusReceiver for "CURRENT_ACTION" broadcasts
 * that set the status line. Child screens report back through onActivityResult with a "result"
 * extra that updates the indicators. The sync toggle writes the "started" flag, and "sync now"
 * clears "updated" before sending a "SYNC_NOW" broadcast.
 */
package ru.lorveto.onedrive_syncer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.lorveto.onedrive_syncer.Classes.OneDriveService;
import ru.lorveto.onedrive_syncer.Classes.SyncFolder;

public class Home extends Activity {

    /**
     * Same preference file name as sync_calendar uses, so both screens read and write one shared
     * store.
     */
    public static final String APP_PREFERENCES = "sync_app";
    /**
     * One editor from sPref.edit(), made in onCreate and reused by every click handler; nothing is
     * stored until a handler calls commit.
     */
    SharedPreferences.Editor ed;
    SharedPreferences sPref;

    /**
     * iw1 tracks the auth state and iw2 the folder state; both start as the layout's image and
     * only switch to ok or not-ok in the code below.
     */
    ImageView iw1, iw2;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
     * activity.
     */
    BroadcastReceiver mReceiver;
    Gson gson;

    @Override
    public void onCreate (Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.activity_home);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);

        iw1 = (ImageView)findViewById(R.id.auth_image);
        iw2 = (ImageView)findViewById(R.id.folder_image);

        Button btn = (Button)findViewById(R.id.auth_button);
        ed = sPref.edit();

        // Only "CURRENT_ACTION" is in the filter, so StatusReceiver never sees "SYNC_NOW" or any
        // other action sent from this screen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CURRENT_ACTION");
        mReceiver = new StatusReceiver();
        registerReceiver(mReceiver, intentFilter);

        // The service is started whenever it is absent, whatever the stored "started" flag says;
        // the running-service scan avoids a second start call when it is already up.
        if (!isMyServiceRunning(OneDriveService.class, getApplicationContext())) {
            startService(new Intent(getApplicationContext(), OneDriveService.class));
        }

        // Label and icon mirror the persisted flag, which defaults to false, so a fresh install
        // shows "start" and the not-ok icon.
        if(sPref.getBoolean("started", false)) {
            ((Button)findViewById(R.id.sync_button)).setText(R.string.stop);
            ((ImageView) findViewById(R.id.sync_image)).setImageResource(R.drawable.ok_icon);
        }
        else
        {
            ((ImageView) findViewById(R.id.sync_image)).setImageResource(R.drawable.not_ok_icon);
            ((Button)findViewById(R.id.sync_button)).setText(R.string.start);
        }

        gson = new Gson();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Auth.class);
                // Every child screen uses request code 1, so onActivityResult tells them apart
                // only by the "result" extra, not by the code.
                startActivityForResult(i, 1);
            }
        });

        // An empty or missing token leaves the layout's default image; only a non-empty stored
        // token marks auth as done.
        if(!sPref.getString("refresh_token", "").equals("")) {
            iw1.setImageResource(R.drawable.ok_icon);
        }

        // "folders_data" holds a JSON list of SyncFolder; the icon turns ok only when that list
        // has at least one entry.
        if(!sPref.getString("folders_data", "").equals("")) {
            ArrayList<SyncFolder> folders = gson.fromJson(sPref.getString("folders_data", ""),
                    new TypeToken<List<SyncFolder>>(){}.getType());
            if(folders.size() > 0){
                iw2.setImageResource(R.drawable.ok_icon);
            }
        }

        Button btn_folder = (Button)findViewById(R.id.folder_button);
        btn_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folder selection is refused until a refresh token is stored, since the check
                // runs on every click rather than once at startup.
                if(sPref.getString("refresh_token", "").equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.no_auth, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent i = new Intent(getApplicationContext(), Folders.class);
                    startActivityForResult(i, 1);
                }
            }
        });

        Button btn_sync_sets = (Button)findViewById(R.id.sync_sets);
        btn_sync_sets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), sync_calendar.class);
                startActivityForResult(i, 1);
            }
        });

        Button btn_sync = (Button)findViewById(R.id.sync_button);
        btn_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both a missing "folders_data" string and a stored empty list end in the same
                // no_folders toast, so syncing can only be switched on with one or more folders.
                if(sPref.getString("folders_data", "").equals("")) {
                    Toast.makeText(getApplicationContext(), R.string.no_folders, Toast.LENGTH_LONG).show();
                }
                else {

                    ArrayList<SyncFolder> folders = gson.fromJson(sPref.getString("folders_data", ""),
                            new TypeToken<List<SyncFolder>>(){}.getType());

                    if(folders.size() == 0){
                        Toast.makeText(getApplicationContext(), R.string.no_folders, Toast.LENGTH_LONG).show();
                    }
                    else{
                        // The on branch starts the service and sets the flag; the off branch only
                        // changes the flag, the label, the icon and clears the status text.
                        if(!sPref.getBoolean("started", false)) {
                            startService(new Intent(getApplicationContext(), OneDriveService.class));
                            ((Button)findViewById(R.id.sync_button)).setText(R.string.stop);
                            ((ImageView) findViewById(R.id.sync_image)).setImageResource(R.drawable.ok_icon);
                            ed.putBoolean("started", true);
                        }
                        else if(sPref.getBoolean("started", false)){
                            ((ImageView)findViewById(R.id.sync_image)).setImageResource(R.drawable.not_ok_icon);
                            ((TextView)findViewById(R.id.status)).setText("");
                            ((Button)findViewById(R.id.sync_button)).setText(R.string.start);
                            ed.putBoolean("started", false);
                        }

                        // One synchronous commit covers whichever branch ran, so the flag is on
                        // disk before the click handler returns.
                        ed.commit();
                    }
                }
            }
        });

        Button btn_sync_now = (Button)findViewById(R.id.sync_now);
        btn_sync_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "updated" is zeroed and committed synchronously before the broadcast is sent, so
                // anything reading the preference after receiving "SYNC_NOW" already sees 0.
                ed.putLong("updated", 0);
                ed.commit();
                Intent intent = new Intent();
                intent.setAction("SYNC_NOW");
                // This flag lets the broadcast reach receivers in packages that are in the stopped
                // state.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                getApplicationContext().sendBroadcast(intent);
            }
        });

        // The banner is built in code rather than in the layout and inserted at index 0 of
        // main_act, so it sits above every child view defined there.
        AdView mAdView = new AdView(this);
        mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
        mAdView.setAdSize(AdSize.BANNER);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.main_act);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins here are raw pixels, giving a 200-pixel gap below the banner whatever the screen
        // density.
        params.setMargins(0, 0, 0, 200);
        linearLayout.addView(mAdView, 0, params);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blue_pressed));
        }
    }

    /**
     * Runs on every return to the foreground, including after Auth, Folders or sync_calendar
     * finish, so the last-sync line is refreshed each time.
     */
    public void onResume(){
        super.onResume();

        // While the service runs, StatusReceiver fills the status. Otherwise the status shows the
        // stored last-sync time. HH is the 24-hour field, and 0 shows the epoch start in local
        // time.
        if(!OneDriveService.isRunning()) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String date_string = formatter.format(new Date(sPref.getLong("updated", 0)));
            ((TextView) findViewById(R.id.status)).setText(getResources().getText(R.string.last_sync) + " " + date_string);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; leaving it out would leak the receiver together
        // with the destroyed activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){

        // data is null when a child screen finishes without returning an intent, for example on
        // back; requestCode and resultCode are not consulted at all.
        if(data != null) {
            if (data.getStringExtra("result").equals("auth")) {
                iw1.setImageResource(R.drawable.ok_icon);
            }

            if (data.getStringExtra("result").equals("folders")) {
                iw2.setImageResource(R.drawable.ok_icon);
            }

            // "folders_bad" is the only outcome that turns an indicator back to not-ok.
            if (data.getStringExtra("result").equals("folders_bad")) {
                iw2.setImageResource(R.drawable.not_ok_icon);
            }
        }
    }

    /**
     * Finds a service by comparing fully qualified class names against every running service the
     * ActivityManager reports; Integer.MAX_VALUE asks for the whole list with no cap.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context cont) {
        ActivityManager manager = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.v("test", "service is running");
                return true;
            }
        }
        Log.v("test", "service is not running");
        return false;
    }

    /**
     * An inner class, so onReceive can call the enclosing activity's findViewById; the status line
     * shows the "ACTION" extra of each "CURRENT_ACTION" broadcast.
     */
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 is the same test as equals; the filter registered in onCreate
            // already limits delivery to this action.
            if (intent.getAction().compareTo("CURRENT_ACTION") == 0) {
                ((TextView)findViewById(R.id.status)).setText(intent.getStringExtra("ACTION"));
            }
        }
    }
}
