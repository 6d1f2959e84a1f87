/*
 * Robolectric tests of choosing, saving and deleting folder pairs through Home, Folders and
 * Explorer. Each test gets a local drive server over a temporary tree holding the folders Docs
 * (with Inner/Deep and Other) and Photos and the file a.txt. It also gets external storage holding
 * Music and Sync/A, Sync/B. Explorer first browses the drive and then local storage; each press of
 * its choose button fixes the current folder and moves on. Folders shows the pairs and, on OK,
 * reports them to Home, and the pairs end up as JSON under "folders_data".
 */
package ru.lorveto.onedrive_syncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import drivestub.DriveServer;
import ru.lorveto.onedrive_syncer.Classes.SyncFolder;
import ru.lorveto.onedrive_syncer.Classes.folder;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DriveServer server;
    SharedPreferences prefs;
    File storage;

    @Before
    public void setUp() throws Exception {
        File drive = tmp.newFolder("drive");
        new File(drive, "Docs/Inner/Deep").mkdirs();
        new File(drive, "Docs/Other").mkdirs();
        new File(drive, "Photos").mkdirs();
        new File(drive, "a.txt").createNewFile();
        // Created before any activity launches so that Auth and Explorer read the server's
        // addresses.
        server = Host.serve(drive, 200);
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "Music").mkdirs();
        new File(storage, "Sync/A").mkdirs();
        new File(storage, "Sync/B").mkdirs();
        prefs = Host.app().getSharedPreferences("sync_app", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static List<String> rows(ListView lw) {
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list, so idleUntil can poll before Explorer has filled
        // the list.
        for (int i = 0; lw.getAdapter() != null && i < lw.getAdapter().getCount(); i++) {
            names.add(((folder) lw.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** Clicks the row with that name and waits until the list shows the expected rows. */
    static void open(ListView lw, String name, String... expected) throws InterruptedException {
        // indexOf gives -1 for a missing name; the click still goes through, and the wait then
        // fails on the row check.
        int position = rows(lw).indexOf(name);
        lw.performItemClick(null, position, position);
        // idleUntil gives up after its time limit without failing, so the following assertEquals
        // is what makes a wrong listing fail.
        Host.idleUntil(() -> rows(lw).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(lw));
    }

    /** Signs in from Home and opens Explorer through Folders' add button. */
    Activity[] explorer() throws Exception {
        Activity home = Host.launch();
        Host.signIn(home);
        home.findViewById(R.id.folder_button).performClick();
        Activity folders = Host.next(home);
        folders.findViewById(R.id.add_folder_button).performClick();
        Activity explorer = Host.next(folders);
        ListView lw = explorer.findViewById(R.id.listView);
        // Only folders are listed, so a.txt never appears, and the drive root has no "..." row.
        Host.idleUntil(() -> rows(lw).equals(Arrays.asList("Docs", "Photos")));
        assertEquals(Arrays.asList("Docs", "Photos"), rows(lw));
        return new Activity[]{home, folders, explorer};
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void add_a_pair_from_home() throws Exception {
        Activity[] a = explorer();
        Activity home = a[0], folders = a[1], explorer = a[2];
        ListView lw = explorer.findViewById(R.id.listView);
        // Inside any subfolder the first row is "..." which opens the parent; opening "..." from
        // Docs returns to the root listing with no "..." row.
        open(lw, "Docs", "...", "Inner", "Other");
        open(lw, "Inner", "...", "Deep");
        open(lw, "...", "...", "Inner", "Other");
        open(lw, "Other", "...");
        open(lw, "...", "...", "Inner", "Other");
        open(lw, "...", "Docs", "Photos");
        open(lw, "Docs", "...", "Inner", "Other");
        // The first choose takes the drive folder now shown, Docs, and switches the list to the
        // storage root.
        explorer.findViewById(R.id.explorer_choose).performClick();
        assertEquals(Arrays.asList("Music", "Sync"), rows(lw));
        open(lw, "Sync", "...", "A", "B");
        open(lw, "A", "...");
        open(lw, "...", "...", "A", "B");
        open(lw, "B", "...");
        open(lw, "...", "...", "A", "B");
        open(lw, "...", "Music", "Sync");
        open(lw, "Sync", "...", "A", "B");
        // The second choose takes Sync as the local folder; the third, after the type spinner is
        // set, finishes Explorer with the pair.
        explorer.findViewById(R.id.explorer_choose).performClick();
        ((Spinner) explorer.findViewById(R.id.sync_type)).setSelection(0);
        explorer.findViewById(R.id.explorer_choose).performClick();
        Host.result(explorer, folders);

        ListView fl = folders.findViewById(R.id.folders_listview);
        View row = fl.getAdapter().getView(0, null, fl);
        assertEquals(1, fl.getAdapter().getCount());
        assertEquals("OneDrive: Docs", text(row, R.id.onedrive_name));
        assertEquals("Local: Sync", text(row, R.id.local_name));
        // Spinner position 0 is shown in Folders as "Download only".
        assertEquals("Download only", text(row, R.id.sync_type));

        folders.findViewById(R.id.ok_button).performClick();
        Host.result(folders, home);
        SyncFolder[] saved = new Gson().fromJson(prefs.getString("folders_data", ""), SyncFolder[].class);
        // The saved pair keeps the absolute path of the chosen local folder, not just its display
        // name.
        assertEquals(new File(storage, "Sync").getAbsolutePath(), saved[0].path);
        assertEquals(R.drawable.ok_icon, HomeTest.icon(home, R.id.folder_image));
    }

    @Test
    public void choosing_storage_root_at_once_stores_its_path() throws Exception {
        Activity explorer = explorer()[2];
        // Choosing three times without opening anything picks the drive root, then the storage
        // root, then confirms.
        explorer.findViewById(R.id.explorer_choose).performClick();
        explorer.findViewById(R.id.explorer_choose).performClick();
        explorer.findViewById(R.id.explorer_choose).performClick();

        SyncFolder sf = new Gson().fromJson(shadowOf(explorer).getResultIntent().getStringExtra("folder"), SyncFolder.class);
        assertEquals(storage.getAbsolutePath(), sf.path);
        // A local folder chosen at the storage root gets the display name "root".
        assertEquals("root", sf.name_local);
    }

    @Test
    public void failed_token_refresh_keeps_the_stored_sign_in() throws Exception {
        Activity home = Host.launch();
        Host.signIn(home);
        String token = prefs.getString("refresh_token", "");
        home.findViewById(R.id.folder_button).performClick();
        Activity folders = Host.next(home);
        // Stopped after sign-in, so Explorer's token refresh on opening fails; the test waits for
        // its dialog to close and checks that the stored token survived.
        server.stop();
        folders.findViewById(R.id.add_folder_button).performClick();
        Host.next(folders);
        Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(token, prefs.getString("refresh_token", ""));
    }

    @Test
    public void folder_button_before_sign_in_shows_no_auth() throws Exception {
        Activity home = Host.launch();
        home.findViewById(R.id.folder_button).performClick();

        // With no refresh token, the folder button shows the no_auth toast and starts no activity.
        assertEquals(home.getString(R.string.no_auth), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    static void deleteFirst(ListView fl) {
        // Long-clicking position 0 opens the confirm dialog, and ok_delete carries out the delete.
        fl.getOnItemLongClickListener().onItemLongClick(fl, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_delete).performClick();
    }

    @Test
    public void delete_keeps_the_last_pair_while_started_and_ok_reports_the_list() throws Exception {
        // Two pairs are formatted from one template whose onedrive names become D1 and D2, so the
        // remaining entry can be told apart after a delete.
        String pair = "{\"id\":\"d\",\"path\":\"/p\",\"synctype\":\"BOTH\",\"name_onedrive\":\"D%d\",\"name_local\":\"L\"}";
        prefs.edit().putString("refresh_token", "R").putBoolean("started", true)
                .putString("folders_data", "[" + String.format(pair, 1) + "," + String.format(pair, 2) + "]").commit();
        Activity home = Host.launch();
        home.findViewById(R.id.folder_button).performClick();
        Activity folders = Host.next(home);
        ListView fl = folders.findViewById(R.id.folders_listview);
        assertEquals(2, fl.getAdapter().getCount());

        deleteFirst(fl);
        assertEquals(1, fl.getAdapter().getCount());
        // After the first delete only D2 is left, and the change is written back to "folders_data"
        // at once.
        assertTrue(prefs.getString("folders_data", "").matches("\\[\\{[^}]*D2.*\\}\\]"));
        deleteFirst(fl);
        // While "started" is true, the last pair cannot be deleted: a cant_delete toast shows and
        // the list stays at one.
        assertEquals(home.getString(R.string.cant_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(1, fl.getAdapter().getCount());
        prefs.edit().remove("started").commit();
        deleteFirst(fl);
        assertEquals(0, fl.getAdapter().getCount());
        // With "started" cleared, the last delete goes through and an empty JSON array is stored.
        assertEquals("[]", prefs.getString("folders_data", ""));

        folders.findViewById(R.id.ok_button).performClick();
        // OK on an empty list reports "folders_bad", which Home turns into the not-ok folder icon.
        assertEquals("folders_bad", shadowOf(folders).getResultIntent().getStringExtra("result"));
        Host.result(folders, home);
        assertEquals(R.drawable.not_ok_icon, HomeTest.icon(home, R.id.folder_image));
    }
}
