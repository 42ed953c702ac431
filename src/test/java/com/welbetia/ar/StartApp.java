/*
 * Starts the area server on port 8765, builds the splash activity and runs the paused main looper
 * 2.5 s so the splash can start its next screen. Then it builds that screen from the recorded
 * intent, lays out its window if needed, draws it into a bitmap and saves it as a PNG. The server
 * is stopped in the finally block, so a failing step still frees the port.
 */
package com.welbetia.ar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.welbetia.ar.control.SplashScreenActivity;

import areas.server.AreasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command: starts the app as Android does (Application, then the launcher activity),
 * waits for the splash, shows the screen it opens and writes that screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = AreasServer.start(8765);
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            // idleFor advances the main looper's clock by 2.5 s and runs every post due by then;
            // if the splash has not started a screen within that time, next is null and the
            // following line throws.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));

            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The intent names the screen only as a class-name string; asSubclass fails here with
            // ClassCastException if that class is not an Activity, before buildActivity is
            // reached.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity shown = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(getMainLooper()).idle();
            System.out.println("Shown: " + shown.getClass().getName());

            View decor = shown.getWindow().getDecorView();
            // A window that was never laid out has width or height 0, and createBitmap rejects a
            // zero size, so the decor view is measured and laid out at the full display size
            // first.
            if (decor.getWidth() == 0 || decor.getHeight() == 0) {
                DisplayMetrics metrics = shown.getResources().getDisplayMetrics();
                decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
                decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target", "screen.png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stopping with no delay closes the listener at once, so port 8765 is free for the
            // next run.
            server.stop(0);
        }
    }
}
