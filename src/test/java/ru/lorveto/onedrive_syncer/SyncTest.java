/*
 * Robolectric tests of the sync service against a local drive server. Each test serves a temporary
 * "Remote" folder, makes a "Local" folder in external storage, signs in from Home, creates the
 * service and reports Wi-Fi as connected. A single pair of the two folders is then stored under
 * "folders_data". A sync is started by a SYNC_NOW broadcast, the Home button or a clock tick.
 * Progress messages come back as CURRENT_ACTION broadcasts, and the test waits for the complete or
 * error text before checking the files on both sides.
 */
package ru.lorveto.onedrive_syncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import drivestub.DriveServer;
import ru.lorveto.onedrive_syncer.Classes.OneDriveService;
import ru.lorveto.onedrive_syncer.Classes.SyncFolder;
import ru.lorveto.onedrive_syncer.Classes.sync_type;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DriveServer server;
    SharedPreferences prefs;
    Activity home;
    File remote, local;

    /** Serves a drive, signs in from Home, creates the service and puts the phone on Wi-Fi. */
    void start(int pageSize) throws Exception {
        File drive = tmp.newFolder("drive");
        remote = new File(drive, "Remote");
        remote.mkdirs();
        local = new File(Environment.getExternalStorageDirectory(), "Local");
        local.mkdirs();
        // pageSize limits how many children the server lists per page of a folder listing.
        server = Host.serve(drive, pageSize);
        prefs = Host.app().getSharedPreferences("sync_app", Context.MODE_PRIVATE);
        home = Host.launch();
        Host.signIn(home);
        Host.startService();
        Host.wifi(true);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Stores one pair of the remote and local folders, as Folders' OK does. */
    void pair(sync_type type) {
        // server.id gives the drive item id of the remote folder for the pair.
        SyncFolder sf = new SyncFolder(local.getAbsolutePath(), server.id(remote), type);
        sf.local_key = "localkey";
        sf.ext_key = "extkey";
        // Each call replaces the stored list with a single pair, so later calls in one test switch
        // the sync type.
        prefs.edit().putString("folders_data", new Gson().toJson(Collections.singletonList(sf))).commit();
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Collects the progress messages from now on. */
    static List<String> listen() {
        List<String> seen = new ArrayList<>();
        // Registered before the trigger runs, so no early message is missed.
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getStringExtra("ACTION"));
            }
        }, new IntentFilter("CURRENT_ACTION"));
        return seen;
    }

    /** Waits until the sync completes or fails, and asserts that it completed. */
    static List<String> await(List<String> seen) throws Exception {
        String complete = Host.app().getString(R.string.complete), error = Host.app().getString(R.string.error);
        // Waiting stops on either outcome, and the assertion message lists every message seen, so
        // a failed sync shows its messages.
        Host.idleUntil(() -> seen.contains(complete) || seen.contains(error));
        assertTrue(seen.toString(), seen.contains(complete));
        return seen;
    }

    static List<String> sync(Runnable trigger) throws Exception {
        List<String> seen = listen();
        trigger.run();
        return await(seen);
    }

    static List<String> syncNow() throws Exception {
        return sync(() -> Host.app().sendBroadcast(new Intent("SYNC_NOW")));
    }

    @Test
    public void sync_now_from_home_two_way_with_deletion() throws Exception {
        start(200);
        write(new File(remote, "r1.txt"), "r1");
        write(new File(remote, "rdir/r2.txt"), "r2");
        write(new File(local, "l1.txt"), "l1");
        write(new File(local, "ldir/l2.txt"), "l2");
        pair(sync_type.BOTH_DELETE);
        TextView status = home.findViewById(R.id.status);
        // BOTH_DELETE first copies each side's files to the other, subfolders included.
        List<String> seen = sync(() -> home.findViewById(R.id.sync_now).performClick());

        assertEquals("Sync complete", status.getText().toString());
        assertTrue(seen.contains("Downloading r1.txt 100%"));
        assertTrue(seen.contains("Uploading l2.txt 100%"));
        // The service reports itself not running once the sync completes.
        assertFalse(OneDriveService.isRunning());
        assertTrue(prefs.getLong("updated", 0) > 0);
        assertEquals("r1", read(new File(local, "r1.txt")));
        assertEquals("r2", read(new File(local, "rdir/r2.txt")));
        assertEquals("l1", read(new File(remote, "l1.txt")));
        assertEquals("l2", read(new File(remote, "ldir/l2.txt")));

        // Both changed files are dated a minute ahead, so each is newer than its copy on the other
        // side.
        long later = System.currentTimeMillis() + 60000;
        write(new File(remote, "r1.txt"), "r1 changed");
        new File(remote, "r1.txt").setLastModified(later);
        write(new File(local, "l1.txt"), "l1 changed");
        new File(local, "l1.txt").setLastModified(later);
        assertTrue(new File(remote, "rdir/r2.txt").delete());
        assertTrue(new File(local, "ldir/l2.txt").delete());
        sync(() -> home.findViewById(R.id.sync_now).performClick());

        assertEquals("r1 changed", read(new File(remote, "r1.txt")));
        assertEquals("r1 changed", read(new File(local, "r1.txt")));
        assertEquals("l1 changed", read(new File(remote, "l1.txt")));
        // A file deleted on one side is removed from the other. The local ldir/l2.txt also stays
        // gone rather than being downloaded back.
        assertFalse(new File(local, "rdir/r2.txt").exists());
        assertFalse(new File(remote, "ldir/l2.txt").exists());
        assertFalse(new File(local, "ldir/l2.txt").exists());
    }

    @Test
    public void one_way_types_move_files_one_way_and_two_way_deletes_nothing() throws Exception {
        start(200);
        write(new File(remote, "r.txt"), "r");
        write(new File(local, "l.txt"), "l");

        // DOWNLOAD copies the remote file down and sends nothing up.
        pair(sync_type.DOWNLOAD);
        syncNow();
        assertTrue(new File(local, "r.txt").exists());
        assertFalse(new File(remote, "l.txt").exists());

        assertTrue(new File(local, "r.txt").delete());
        // UPLOAD sends l.txt up and does not restore the r.txt just deleted locally.
        pair(sync_type.UPLOAD);
        syncNow();
        assertTrue(new File(remote, "l.txt").exists());
        assertFalse(new File(local, "r.txt").exists());

        pair(sync_type.BOTH);
        syncNow();
        // The delete succeeding proves BOTH had downloaded r.txt. The next sync neither brings it
        // back nor deletes the remote copy.
        assertTrue(new File(local, "r.txt").delete());
        syncNow();
        assertFalse(new File(local, "r.txt").exists());
        assertTrue(new File(remote, "r.txt").exists());
    }

    /** Sends TIME_TICK as the clock does; returns whether a sync ran. */
    boolean tick() throws Exception {
        // A change of "updated" after one idle of the main looper is taken as a sign that a sync
        // started; only then does it wait for completion.
        long before = prefs.getLong("updated", 0);
        List<String> seen = listen();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        if (prefs.getLong("updated", 0) == before) {
            return false;
        }
        await(seen);
        return true;
    }

    @Test
    public void service_syncs_on_the_clock_only_when_started_and_due_and_allowed() throws Exception {
        start(200);
        pair(sync_type.BOTH);
        // With a period of 10 minutes: 5 minutes since the last sync is not due, and 11 minutes
        // is.
        prefs.edit().putInt("update_period", 10).putLong("updated", 0).commit();
        assertFalse("not started", tick());

        prefs.edit().putBoolean("started", true).putLong("updated", System.currentTimeMillis() - 5 * 60000).commit();
        assertFalse("not due", tick());

        prefs.edit().putLong("updated", System.currentTimeMillis() - 11 * 60000).commit();
        Host.wifi(false);
        assertFalse("off Wi-Fi", tick());
        home.findViewById(R.id.sync_now).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sync now off Wi-Fi runs nothing, and "updated" is expected to read 0 afterwards rather
        // than a new sync time.
        assertEquals("sync now off Wi-Fi", 0, prefs.getLong("updated", -1));

        Host.wifi(true);
        prefs.edit().putLong("updated", System.currentTimeMillis() - 11 * 60000).commit();
        assertTrue("periodic and due", tick());

        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // sync_type 2 syncs at listed minutes of the day. Now + 30, wrapped by 1440 minutes a day,
        // never matches the current tick.
        prefs.edit().putInt("sync_type", 2).putString("times", "[" + (minute + 30) % 1440 + "]").commit();
        assertFalse("no listed minute", tick());
        // The next minute is listed too, so a tick that falls just after a minute boundary still
        // matches.
        prefs.edit().putString("times", "[" + minute + "," + (minute + 1) % 1440 + "]").commit();
        assertTrue("listed minute", tick());
    }

    @Test
    public void boot_starts_the_service() throws Exception {
        // BOOT_COMPLETED alone asks for the service, with no activity launched.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(OneDriveService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void large_file_goes_up_through_an_upload_session() throws Exception {
        start(200);
        File big = new File(local, "big.bin");
        // setLength makes a large file without writing it all. Bytes at the start, in the middle
        // and at the last position let the comparison catch misplaced fragments.
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(185610240L + 1000);
            raf.write(1);
            raf.seek(100000000L);
            raf.write(2);
            raf.seek(185610240L + 999);
            raf.write(3);
        }
        pair(sync_type.UPLOAD);
        List<String> seen = syncNow();

        // One message a 10 MiB fragment, where a plain upload sends one a KiB.
        assertTrue(seen.toString(), seen.contains("Uploading big.bin 5%") && seen.size() < 30);
        // Files.mismatch returns -1 only when the two files are byte-for-byte equal.
        assertEquals(-1, Files.mismatch(big.toPath(), new File(remote, "big.bin").toPath()));
    }

    @Test
    public void folder_listed_over_three_pages_syncs_whole() throws Exception {
        // A page size of 2 splits the seven children of Remote over several listing pages, so a
        // sync that read one page would miss files.
        start(2);
        for (int i = 0; i < 6; i++) {
            write(new File(remote, "f" + i + ".txt"), "f" + i);
        }
        write(new File(remote, "sub/s.txt"), "s");
        pair(sync_type.DOWNLOAD);
        syncNow();

        for (int i = 0; i < 6; i++) {
            assertEquals("f" + i, read(new File(local, "f" + i + ".txt")));
        }
        // The subfolder's file arrives too, so paging also holds for nested folders.
        assertEquals("s", read(new File(local, "sub/s.txt")));
    }
}
