package ru.lorveto.onedrive_syncer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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
        shadowOf(parent).receiveResult(shadowOf(parent).peekNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
