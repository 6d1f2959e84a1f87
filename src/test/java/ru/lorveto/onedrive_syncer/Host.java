package ru.lorveto.onedrive_syncer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import drivestub.DriveServer;

/**
 * The phone's part under Robolectric, shared by the start class and the tests: opening what the
 * app asks for and running the main looper.
 */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the activity that the manifest's launcher intent names. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return open(launch);
    }

    /** Opens the activity an intent names, as the phone does for startActivity. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the activity that the given one asked for last. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Hands a finished child's result back to the activity that opened it, as the phone does. */
    public static void result(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the stand-in serving dir and points the app's settings at it. */
    public static DriveServer serve(File dir, int pageSize) throws IOException {
        DriveServer server = new DriveServer(dir, pageSize);
        System.setProperty("api_url", server.apiUrl());
        System.setProperty("login_url", server.loginUrl());
        return server;
    }

    /** The sign-in screen's WebView. */
    public static WebView webView(Activity auth) {
        return (WebView) ((FrameLayout) auth.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Signs in from Home as a user does: its button opens the sign-in screen, the page its WebView
     * was sent to is fetched as a browser would, the client gets the address it redirects to, and
     * the screen's result goes back to Home.
     */
    public static void signIn(Activity home) throws Exception {
        home.findViewById(R.id.auth_button).performClick();
        Activity auth = next(home);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView(auth)).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        shadowOf(webView(auth)).getWebViewClient().shouldOverrideUrlLoading(webView(auth), location);
        idleUntil(auth::isFinishing);
        result(auth, home);
    }

    /** Creates the service the app asked to start last, as the phone does. */
    public static Service startService() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
    }

    /** Puts the phone on Wi-Fi or takes it off. */
    public static void wifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
