/*
 * Robolectric tests of the sign-in path started from Home. Before each test a local drive server
 * runs in a temporary folder, and Host.serve points the app's login and API addresses at it. After
 * each test the server is stopped.
 */
package ru.lorveto.onedrive_syncer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import drivestub.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DriveServer server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = Host.serve(tmp.newFolder("drive"), 200);
        prefs = Host.app().getSharedPreferences("sync_app", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sign_in_stores_refresh_token_and_turns_icon_green() throws Exception {
        Activity home = Host.launch();
        Host.signIn(home);

        // Success means a token of the length the server issues reaches "refresh_token", and
        // Home's result handling turns the auth icon to ok.
        assertEquals(36, prefs.getString("refresh_token", "").length());
        assertEquals(R.drawable.ok_icon, HomeTest.icon(home, R.id.auth_image));
    }

    @Test
    public void refused_or_failed_sign_in_returns_no_result() throws Exception {
        Activity home = Host.launch();
        // The first answer has no code, so Auth takes its finish branch. The second has a code the
        // server rejects, so the token request fails and the JSON is empty. Each round reopens
        // Auth from Home and passes its empty result back.
        for (String answer : new String[]{"?error=access_denied", "?code=never-issued"}) {
            home.findViewById(R.id.auth_button).performClick();
            Activity auth = Host.next(home);
            shadowOf(Host.webView(auth)).getWebViewClient().shouldOverrideUrlLoading(Host.webView(auth),
                    "https://login.live.com/oauth20_desktop.srf" + answer);
            Host.idleUntil(auth::isFinishing);

            assertNull(shadowOf(auth).getResultIntent());
            Host.result(auth, home);
        }
        // Neither failure stores a token, so Home keeps the not-ok icon after two attempts.
        assertEquals("", prefs.getString("refresh_token", ""));
        assertEquals(R.drawable.not_ok_icon, HomeTest.icon(home, R.id.auth_image));
    }
}
