package com.welbetia.ar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.overlay.activity.LocationTracker;
import app.overlay2.StorageFiles;
import areas.server.AreasServer;

/**
 * Test fixture: the area server of stubs/ at the app's address, areas stored where the app keeps them, and the
 * screens started as the app starts them.
 */
public final class TestAreas {

    private static boolean serving;

    private TestAreas() {
    }

    /** Starts the area server once per JVM; a server already listening there serves the same data. */
    public static synchronized void serve() throws IOException {
        if (serving) {
            return;
        }
        try {
            AreasServer.start(8765);
        } catch (BindException alreadyServing) {
            // Another run on this machine serves the same terrain.
        }
        serving = true;
    }

    /** Stores an area's descriptor and patches from the server, as a finished download leaves them. */
    public static void store(Context context, String areaId) throws Exception {
        serve();
        String base = context.getString(R.string.areas_server_url);
        byte[] descriptor = get(base + "/areas/" + areaId);
        write(StorageFiles.getAreaFile(context, areaId), descriptor);
        JSONArray patches = new JSONObject(new String(descriptor, StandardCharsets.UTF_8)).getJSONArray("patches");
        for (int i = 0; i < patches.length(); i++) {
            JSONObject patch = patches.getJSONObject(i);
            write(StorageFiles.getDataFile(context, patch.getString("id")), get(patch.getString("url")));
        }
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Landing as the splash opens it. */
    public static LandingActivity startLanding(Context app) {
        Intent intent = new Intent(app, LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return landing;
    }

    /** MainActivity as InitActivity.onLocationReady starts it with a fix at lat, lon, once its camera surface is up. */
    public static MainActivity startCamera(Context app, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(600);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Intent intent = new Intent(app, MainActivity.class);
        WelbeTia.lastLocation = fix;
        intent.putExtra("welbetia.com.ar.LOCATION", new LocationTracker(fix));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android parcels the extras on the way: the activity gets a copy of the tracker.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(activity.cameraPreview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, WelbeTia.previewSize.width, WelbeTia.previewSize.height);
        return activity;
    }

    /** Runs the main looper 100 ms at a time while the app's background threads work, until done or timeout. */
    public static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
