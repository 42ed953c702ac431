package com.welbetia.ar;

import android.content.Context;

import com.welbetia.ar.testing.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.overlay2.StorageFiles;
import areas.server.AreasServer;

/** Test fixture: the area server of stubs/ at the app's address, and areas stored where the app keeps them. */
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
}
