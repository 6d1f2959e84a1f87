/*
 * Robolectric tests of Home's reading of stored state and of its start/stop button. A launch with
 * a token, a pair and "started" in the preferences shows all three status icons as ok and a Stop
 * button. It also shows the last sync time and an ad view at the top, and asks to start
 * OneDriveService. The button refuses to start without pairs and otherwise flips "started", its
 * label and the sync icon both ways.
 */
package ru.lorveto.onedrive_syncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ru.lorveto.onedrive_syncer.Classes.OneDriveService;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Returns the resource id that the ImageView's drawable was created from, so icons can be
     * compared by resource.
     */
    static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void home_shows_stored_state_and_asks_for_service() throws Exception {
        Calendar c = Calendar.getInstance();
        // Seconds are set to zero because the status line shows only day.month.year and
        // hours:minutes.
        c.set(2026, Calendar.MARCH, 5, 14, 30, 0);
        Host.app().getSharedPreferences("sync_app", Context.MODE_PRIVATE).edit()
                .putString("refresh_token", "R1")
                .putString("folders_data", "[{\"id\":\"d1\",\"path\":\"/sdcard/a\",\"synctype\":\"BOTH\"}]")
                .putBoolean("started", true)
                .putLong("updated", c.getTimeInMillis())
                .commit();

        Activity home = Host.launch();

        assertTrue(home instanceof Home);
        assertEquals(R.drawable.ok_icon, icon(home, R.id.auth_image));
        assertEquals(R.drawable.ok_icon, icon(home, R.id.folder_image));
        assertEquals(R.drawable.ok_icon, icon(home, R.id.sync_image));
        assertEquals("Stop", ((Button) home.findViewById(R.id.sync_button)).getText().toString());
        assertEquals("Last sync: 05.03.2026 14:30", ((TextView) home.findViewById(R.id.status)).getText().toString());
        // The ad view is inserted as the first child of the main layout.
        assertTrue(((LinearLayout) home.findViewById(R.id.main_act)).getChildAt(0) instanceof AdView);
        assertEquals(OneDriveService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void start_stop_needs_a_pair_and_switches_both_ways() throws Exception {
        SharedPreferences prefs = Host.app().getSharedPreferences("sync_app", Context.MODE_PRIVATE);
        Activity home = Host.launch();
        Button button = home.findViewById(R.id.sync_button);
        button.performClick();
        // With no "folders_data", the click only shows the no_folders toast.
        assertEquals(home.getString(R.string.no_folders), ShadowToast.getTextOfLatestToast());
        // Default false, so the assertion holds only if the click stored nothing or stored false.
        assertFalse(prefs.getBoolean("started", false));

        prefs.edit().putString("folders_data", "[{\"id\":\"d1\",\"path\":\"/p\",\"synctype\":\"BOTH\"}]").commit();
        button.performClick();
        assertTrue(prefs.getBoolean("started", false));
        assertEquals("Stop", button.getText().toString());
        assertEquals(R.drawable.ok_icon, icon(home, R.id.sync_image));

        button.performClick();
        // Default true, so passing proves the second click stored false rather than removing the
        // key.
        assertFalse(prefs.getBoolean("started", true));
        assertEquals("Start", button.getText().toString());
        assertEquals(R.drawable.not_ok_icon, icon(home, R.id.sync_image));
    }
}
