/*
 * Robolectric test of the Settings screen, where each control writes to the "sync_app" preferences
 * as soon as it changes. The seek bar sets the period text, "update_period" and its own position
 * under "seekbar". The Wi-Fi box sets "wifi_only", the radio buttons set "sync_type", and a popup
 * time picker adds entries to a "times" list that a long click can delete.
 */
package ru.lorveto.onedrive_syncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The times list holds display strings such as "07:30", not numbers.
     */
    static List<String> rows(ListView lw) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lw.getAdapter().getCount(); i++) {
            rows.add((String) lw.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Opens the add popup, sets the picker's hour and minute, and confirms with ok_add.
     */
    static void addTime(Activity settings, int hour, int minute) {
        settings.findViewById(R.id.add_time).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TimePicker) popup.findViewById(R.id.timePicker)).setCurrentHour(hour);
        ((TimePicker) popup.findViewById(R.id.timePicker)).setCurrentMinute(minute);
        popup.findViewById(R.id.ok_add).performClick();
    }

    @Test
    public void settings_store_period_wifi_type_and_times() throws Exception {
        SharedPreferences prefs = Host.app().getSharedPreferences("sync_app", Context.MODE_PRIVATE);
        Activity home = Host.launch();
        home.findViewById(R.id.sync_sets).performClick();
        Activity settings = Host.next(home);
        SeekBar seekBar = settings.findViewById(R.id.seekBar);
        // With nothing stored, the screen opens at a period of "2 hours".
        assertEquals("2 hours", text(settings, R.id.period_text));

        // Progress 10 shows "30 minutes" and stores 30 under "update_period".
        seekBar.setProgress(10);
        assertEquals("30 minutes", text(settings, R.id.period_text));
        assertEquals(30, prefs.getInt("update_period", 0));
        seekBar.setProgress(57);
        assertEquals("2 hours", text(settings, R.id.period_text));
        // Progress 57 shows "2 hours", but the stored period is 146, and the raw position 57 is
        // kept under "seekbar".
        assertEquals(146, prefs.getInt("update_period", 0));
        assertEquals(57, prefs.getInt("seekbar", 0));
        seekBar.setProgress(0);
        home.findViewById(R.id.sync_sets).performClick();
        // After progress 0, a newly opened Settings shows "10 minutes", so the screen restores the
        // period from the stored state.
        assertEquals("10 minutes", text(Host.next(home), R.id.period_text));

        settings.findViewById(R.id.wifi).performClick();
        // Default true, so passing proves the click stored false.
        assertFalse(prefs.getBoolean("wifi_only", true));
        settings.findViewById(R.id.radioButton2).performClick();
        // The second radio button stores 2 and the first stores 1.
        assertEquals(2, prefs.getInt("sync_type", 0));
        settings.findViewById(R.id.radioButton1).performClick();
        assertEquals(1, prefs.getInt("sync_type", 0));

        addTime(settings, 14, 5);
        addTime(settings, 7, 30);
        ListView times = settings.findViewById(R.id.times);
        // Entries are sorted by time whatever order they were added in, and stored as minutes
        // since midnight: 7*60+30 = 450 and 14*60+5 = 845.
        assertEquals(Arrays.asList("07:30", "14:05"), rows(times));
        assertEquals("[450,845]", prefs.getString("times", ""));

        times.getOnItemLongClickListener().onItemLongClick(times, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_delete).performClick();
        assertEquals(Arrays.asList("14:05"), rows(times));
        // Deleting row 0 removes the earliest time from both the list and the stored JSON.
        assertEquals("[845]", prefs.getString("times", ""));
    }
}
