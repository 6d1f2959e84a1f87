/*
 * Lets the user set how often to sync, whether to sync on Wi-Fi only, a sync type of 1 or 2, and a
 * list of fixed daily sync times. Each control writes its value to the shared "sync_app"
 * preferences and commits on every change, so there is no separate save step. Times are kept as a
 * sorted list of minutes since midnight, stored as JSON under "times", and shown through
 * update_listview as HH:MM labels in a parallel list. Long-pressing a row removes the entry at
 * that index after a confirm dialog.
 */
package ru.lorveto.onedrive_syncer;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class sync_calendar extends Activity {

    /**
     * Holds this activity for the dialogs and the adapter created inside anonymous listeners,
     * where this would refer to the listener.
     */
    Activity act;
    /**
     * Only indices 0 to 119 are filled in onCreate; the other 30 slots keep Java's default of 0.
     */
    int[] periods = new int[120 + 30];
    /**
     * Minutes since midnight, kept in ascending order; times_string holds the label for each entry
     * at the same index, so a list row position is also an index into times.
     */
    List<Integer> times = new ArrayList<>();
    List<String> times_string = new ArrayList<>();
    ListView lw;

    public static final String APP_PREFERENCES = "sync_app";
    SharedPreferences.Editor ed;
    SharedPreferences sPref;

    @Override
    public void onCreate (Bundle icicle){
        // requestFeature must run before any content view is set, so it comes ahead of both
        // super.onCreate and setContentView.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(icicle);
        setContentView(R.layout.sync_calendar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        act = this;


        sPref = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
        ed = sPref.edit();

        int period = 10;

        // Sync periods in minutes: 2-minute steps first, then 24-minute steps
        for(int i = 0; i < 120; i++){
            periods[i] = period;

            // Worked values: periods[0] is 10, periods[55] is 10 + 2*55 = 120, periods[56] is 122,
            // periods[57] is 146, and periods[119] is 122 + 24*63 = 1634.
            if(i >= 0 && i <= 55) {
                period+=2;
            }

            if(i >= 56) {
                period += 24;
            }
        }

        SeekBar seekbr = (SeekBar) findViewById(R.id.seekBar);

        SeekBar.OnSeekBarChangeListener period_listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                // Below 120 the label is in minutes; from 120 up, integer division truncates to
                // whole hours, so 120, 122 and 146 all read "2 hours" and 1634 reads "27 hours".
                if (periods[progress] < 120) {
                    ((TextView) findViewById(R.id.period_text)).setText(String.valueOf(periods[progress]) + " " + getResources().getText(R.string.minutes));
                } else
                {
                    ((TextView) findViewById(R.id.period_text)).setText(String.valueOf(periods[progress]/60) + " " + getResources().getText(R.string.hours));
                }

                // Both the period in minutes and the raw index are stored; the index is what
                // restores the seekbar position on the next visit.
                ed.putInt("update_period", periods[progress]);
                ed.putInt("seekbar", progress);
                ed.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        // Set before the listener is attached, so no callback fires here; the listener is then
        // called once to fill in the label and the stored period, also when the stored index
        // equals the current progress. The default index 55 is 120 minutes.
        seekbr.setProgress(sPref.getInt("seekbar", 55));
        seekbr.setOnSeekBarChangeListener(period_listener);
        period_listener.onProgressChanged(seekbr, seekbr.getProgress(), false);

        CheckBox wifi = (CheckBox)findViewById(R.id.wifi);
        // Defaults to Wi-Fi only; setChecked runs before the listener is attached, so opening the
        // screen writes nothing.
        wifi.setChecked(sPref.getBoolean("wifi_only", true));

        wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ed.putBoolean("wifi_only", isChecked);
                ed.commit();
            }
        });

        // The default is type 1, and any stored value other than 1 selects the second button; the
        // listeners are attached afterwards, so this restore does not write.
        if(sPref.getInt("sync_type", 1) == 1) {
            ((RadioButton) findViewById(R.id.radioButton1)).setChecked(true);
        }
        else{
            ((RadioButton) findViewById(R.id.radioButton2)).setChecked(true);
        }

        ((RadioButton) findViewById(R.id.radioButton1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the transition to checked writes; unchecking the other button fires its
                // listener with false, which writes nothing, so each switch commits exactly once.
                if(isChecked){
                    ((RadioButton) findViewById(R.id.radioButton2)).setChecked(false);
                    ed.putInt("sync_type", 1);
                    ed.commit();
                }
            }
        });

        ((RadioButton) findViewById(R.id.radioButton2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    ((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
                    ed.putInt("sync_type", 2);
                    ed.commit();
                }
            }
        });

        Button btn_add_time = (Button)findViewById(R.id.add_time);
        btn_add_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog per click; being non-cancelable, it closes only through its ok or
                // cancel button.
                final Dialog popup = new Dialog(act);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(R.layout.time_popup);
                popup.show();
                popup.setCancelable(false);

                Button yes = (Button)popup.findViewById(R.id.ok_add);
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // TimePicker reports the hour as 0 to 23 whatever the display mode, so
                        // 7:30 PM gives 19 * 60 + 30 = 1170.
                        int hour = ((TimePicker)popup.findViewById(R.id.timePicker)).getCurrentHour();
                        int minute = ((TimePicker)popup.findViewById(R.id.timePicker)).getCurrentMinute();

                        int time = hour * 60 + minute;

                        // Duplicates are not filtered, so adding the same time twice lists it
                        // twice.
                        times.add(time);

                        // Values lie in 0 to 1439, so the subtraction cannot overflow and orders
                        // ascending.
                        Collections.sort(times, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        });

                        Gson gson = new Gson();
                        // The whole list is rewritten each time, for example [480,1170] for 08:00
                        // and 19:30.
                        String json = gson.toJson(times);
                        ed.putString("times", json);
                        ed.commit();

                        update_listview();
                        popup.cancel();
                    }
                });

                Button no = (Button)popup.findViewById(R.id.cancel_add);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.cancel();
                    }
                });
            }
        });

        lw = (ListView)findViewById(R.id.times);

        Gson gson = new Gson();

        // With no stored JSON, times stays the empty list from its field initializer.
        if(!sPref.getString("times", "").equals("")) {
            times = gson.fromJson(sPref.getString("times", ""), new TypeToken<List<Integer>>(){}.getType());
        }

        update_listview();

        lw.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Dialog popup = new Dialog(act);
                popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popup.setContentView(R.layout.popup_delete_synctime);
                popup.show();
                popup.setCancelable(false);

                Button yes = (Button)popup.findViewById(R.id.ok_delete);
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is an int, so the index overload of remove is used, not removal
                        // by value.
                        times.remove(position);
                        Collections.sort(times, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        });

                        Gson gson = new Gson();
                        String json = gson.toJson(times);
                        ed.putString("times", json);
                        ed.commit();

                        update_listview();
                        popup.cancel();
                    }
                });

                Button no = (Button)popup.findViewById(R.id.cancel_delete);
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.cancel();
                    }
                });
                // false leaves the long press unconsumed, so the list's default long-press
                // handling still runs.
                return false;
            }
        });

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.blue_pressed));
        }
    }

    /**
     * Rebuilds every label from times and must run after each change, since the adapter only wraps
     * times_string; 1170 becomes "19:30" and 65 becomes "01:05".
     */
    public void update_listview(){
        times_string.clear();

        for (int time : times){
            String val = String.format("%02d", time/60) + ":" + String.format("%02d", time%60);
            times_string.add(val);
        }

        // A new adapter replaces the old one on each call instead of notifying the existing one.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, times_string);
        lw.setAdapter(adapter);
    }
}
