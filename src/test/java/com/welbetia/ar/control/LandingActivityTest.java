/*
 * Covers what LandingActivity does each time it opens and what its start button leads to. Each
 * test sets up files or preferences, opens Landing through TestAreas.startLanding, and checks the
 * files, preferences and dialogs left afterwards: stored areas are kept, tiles with an outdated
 * peak entry are purged with their info files, a missing SD card switches areas to internal
 * storage, and tiles in the storage not selected are moved once. newProcess clears the two static
 * flags that make the SD notice and the move happen only once. The last test walks the tutorial to
 * its end and back through the start button.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welbetia.ar.TestAreas;
import com.welbetia.ar.testing.R;

import app.overlay2.AreasPreferences;
import app.overlay2.StorageFiles;
import areas.util.AreaUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The landing hub: its per-resume housekeeping and the Start AR path through the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Both flags live for one process.
        LandingActivity.missingSdDialogShown = false;
        LandingActivity.areasMigrated = false;
    }

    /**
     * Writes a tar tile with a dem3 entry and a peak entry; each entry's size is set before
     * putArchiveEntry because the tar header records it before the data.
     */
    private static void writeTile(File file, String peak) throws IOException {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(file))) {
            for (String[] entry : new String[][]{{"dem3", "0000"}, {"peak", peak}}) {
                byte[] data = entry[1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry te = new TarArchiveEntry(entry[0]);
                te.setSize(data.length);
                tar.putArchiveEntry(te);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void storedAreasOfTheServerAreKept() throws Exception {
        // The tile list is taken before Landing starts so the loop checks the files that existed
        // before the housekeeping ran.
        TestAreas.store(app, "lakes-west");
        File[] tiles = StorageFiles.getExternalAreasDirectory(app).listFiles();

        TestAreas.startLanding(app);

        // Guards against an empty list, which would let the loop pass without checking anything.
        assertTrue(tiles.length > 0);
        for (File tile : tiles) {
            assertTrue(tile.getName(), tile.exists());
        }
        assertTrue(AreaUtils.hasDownloadedAreas(app));
    }

    @Test
    public void outdatedPeakEntryPurgesTheMaps() throws Exception {
        File tile = new File(StorageFiles.getExternalAreasDirectory(app), "N46E007");
        // A peak entry in this semicolon layout is one Landing treats as outdated, so opening it
        // deletes the tile.
        writeTile(tile, "name;lat;lon;height\nPeak;46.5;7.5;3000\n");
        File info = new File(app.getFilesDir(), "lakes-west.info");
        File descriptor = new File(app.getFilesDir(), "areasDescriptor.json");
        File kept = new File(app.getFilesDir(), "other.txt");
        // The purge removes the area's .info file and areasDescriptor.json but leaves other files
        // in the files directory, here other.txt.
        for (File f : new File[]{info, descriptor, kept}) {
            Files.write(f.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        }

        TestAreas.startLanding(app);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_outdated_maps_deleted), text(dialog, R.id.msg));
        assertFalse(tile.exists());
        assertFalse(info.exists());
        assertFalse(descriptor.exists());
        assertTrue(kept.exists());

        // Closing the notice restarts LandingActivity.
        dialog.findViewById(R.id.centeredButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(LandingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingSdNoticeSwitchesAreasToInternal() throws Exception {
        // The user chose the SD card, an area is stored, and the card is gone.
        AreasPreferences.setInternalSelected(app, false);
        TestAreas.store(app, "lakes-west");

        TestAreas.startLanding(app);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.missing_sd_title), text(dialog, R.id.title));
        Button toInternal = dialog.findViewById(R.id.btn_positive);
        assertEquals(app.getString(R.string.change_areas_storage_to_internal), toInternal.getText().toString());

        toInternal.performClick();

        assertFalse(dialog.isShowing());
        // Switching to internal storage leaves no downloaded areas, since the stored area is not
        // in the internal directory.
        assertTrue(AreasPreferences.isInternalStorageSelected(app));
        assertFalse(AreaUtils.hasDownloadedAreas(app));
        // Shown once a run.
        int shown = ShadowDialog.getShownDialogs().size();
        TestAreas.store(app, "lakes-west");
        AreasPreferences.setInternalSelected(app, false);
        TestAreas.startLanding(app);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void areasInTheStorageNotSelectedAreMovedOnce() throws Exception {
        File internal = StorageFiles.getInternalAreasDirectory(app);
        File external = StorageFiles.getExternalAreasDirectory(app);
        File tile = new File(internal, "N46E007");
        File clash = new File(internal, "N47E007");
        // Tiles are written to internal storage; the external copy of N47E007 holds different
        // bytes so the test can tell which copy survived.
        Files.write(tile.toPath(), new byte[]{1, 2, 3});
        Files.write(clash.toPath(), new byte[]{1});
        Files.write(new File(external, "N47E007").toPath(), new byte[]{2});

        TestAreas.startLanding(app);

        // N46E007 is moved to external storage, the storage selected here.
        assertFalse(tile.exists());
        assertTrue(new File(external, "N46E007").exists());
        // A tile the selected storage already holds can't be moved: both copies stay.
        assertTrue(clash.exists());
        assertEquals(2, Files.readAllBytes(new File(external, "N47E007").toPath())[0]);

        // A tile added after the first move stays put, because areasMigrated is already set.
        File later = new File(internal, "N48E008");
        Files.write(later.toPath(), new byte[]{1});
        TestAreas.startLanding(app);
        assertTrue(later.exists());
    }

    @Test
    public void startArOpensTheTutorialUntilItIsDeclinedThenInit() {
        LandingActivity landing = TestAreas.startLanding(app);
        landing.findViewById(R.id.btn_start).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        // The tutorial is built from the intent Landing started, so any extras Landing adds are
        // present.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        CheckBox dontShow = tutorial.findViewById(R.id.dont_show_again);
        dontShow.performClick();
        assertTrue(dontShow.isChecked());
        Button next = tutorial.findViewById(R.id.tutorial_next);
        // Five clicks move from page 0 to page 5, the last of six, where the button reads finish.
        for (int page = 1; page < 6; page++) {
            next.performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(5, tutorial.viewPager.getCurrentItem());
        assertEquals(tutorial.getString(R.string.finish), next.getText().toString());
        // Finishing with "don't show again" checked starts InitActivity; the next press of start
        // goes straight to InitActivity and finishes Landing.
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(InitActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        landing.findViewById(R.id.btn_start).performClick();
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(landing.isFinishing());
    }
}
