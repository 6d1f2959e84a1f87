package ru.lorveto.onedrive_syncer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import drivestub.DriveServer;

/**
 * The start: serves the folder given as -Ddrive=DIR (or a new empty one) through the drive and
 * sign-in stand-in, opens the app as the launcher does, creates the service it asks for, prints the
 * screen's texts and writes a screenshot to target/home.png. Run it with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String dir = System.getProperty("drive");
        File drive = dir != null ? new File(dir) : Files.createTempDirectory("drive").toFile();
        DriveServer server = Host.serve(drive, 200);
        System.out.println("Drive stand-in serving " + drive + " at " + server.apiUrl());
        Activity home = Host.launch();
        System.out.println("Service started: " + Host.startService().getClass().getName());
        print(home.getWindow().getDecorView());

        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }

    private static void print(View v) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
