/*
 * Robolectric tests that drive the area download screen from the landing screen, against the
 * catalogue TestAreas serves. Each test opens the screen, waits for the catalogue, and acts
 * through row buttons, dialog buttons and toolbar menu items. It then checks the stored descriptor
 * and patch files, the shared DownloadActivity.areas list and what each tab lists. Robolectric
 * only records started services, so runServices passes each recorded intent to a controller that
 * runs DownloadService or MoveAreasService. setUp resets the static state those classes share, and
 * tearDown destroys every opened screen and the download service. Network failures come from
 * swapping the default ProxySelector, and each test that does so restores it in a finally block.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;
import com.welbetia.ar.TestAreas;
import com.welbetia.ar.services.DownloadService;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.services.SDStatusBroadCastReceiver;
import com.welbetia.ar.testing.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.overlay.activity.AreaItem;
import app.overlay2.AreasPreferences;
import app.overlay2.StorageFiles;
import areas.util.AreaUtils;

/** The areas screen as Landing opens it, against the area server of stubs/ and the real services. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private Application app;
    /**
     * Created lazily by downloads() and reused by every download start in a test, so the service
     * keeps its handler and notification manager across commands; it stays null when a test starts
     * no download service.
     */
    private ServiceController<DownloadService> downloads;
    /**
     * Raised before each startCommand, so the first start gets id 1 and no two starts in a test
     * share an id.
     */
    private int startId;
    /**
     * Holds every controller open() builds, landing screens included, so tearDown can take each
     * one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Runs first because open() waits for the catalogue to load from the area server.
        TestAreas.serve();
        app = RuntimeEnvironment.getApplication();
        // Process-wide statics start fresh, as in a new process.
        DownloadActivity.areas.clear();
        DownloadService.areaStatuses.clear();
        DownloadService.activeCount = 0;
        MoveAreasService.moveInProgress = false;
        SDStatusBroadCastReceiver.instance = null;
        SDStatusBroadCastReceiver.listeners.clear();
        // Granted so no permission dialog comes up on opening and hides the dialogs the tests
        // click; notificationPermissionIsAskedForOnThisScreen denies it again to get the request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Paused screens leave the process-wide broadcast manager, as they do on a device. */
    @After
    public void tearDown() {
        // Screens are taken down in the order they were opened, each through pause, stop and
        // destroy.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (downloads != null) {
            downloads.destroy();
        }
    }

    @Test
    public void catalogueListsTheServedAreasAndTheFreeSpace() throws Exception {
        DownloadActivity activity = open();

        // Tab 0 is the catalogue, listed in the order the server sends; tab 1 holds downloaded
        // areas, and none are stored yet.
        assertEquals(List.of("Lakes West", "Central Range", "East Valleys"), names(tab(activity, 0)));
        assertEquals(0, tab(activity, 1).areas.size());
        assertEquals(View.GONE, tab(activity, 0).retryButton.getVisibility());
        // The memory box text ends with the free-space label, so the free-space figure comes
        // before it.
        assertTrue(activity.memoryBox.getText().toString().endsWith(activity.getString(R.string.memory_bar)));

        // The search view is only usable while its menu item is expanded.
        activity.searchMenuItem.expandActionView();
        activity.searchView.setQuery("cen", false);
        idle();
        // The query narrows the adapter's rows only; fragment.areas, which names() reads, keeps
        // the full list.
        assertEquals(1, tab(activity, 0).adapter.getItemCount());
        assertEquals("central-range", tab(activity, 0).adapter.areas.get(0).id);
    }

    @Test
    public void clearingASearchShowsAllRowsAndDescriptionsMatch() throws Exception {
        DownloadActivity activity = open();
        activity.searchMenuItem.expandActionView();
        activity.searchView.setQuery("cen", false);
        idle();
        // An empty query must bring back all three rows, not keep the last filter.
        activity.searchView.setQuery("", false);
        idle();
        assertEquals(3, tab(activity, 0).adapter.getItemCount());

        // Every served description starts "Synthetic test"; no name or metadata word does.
        activity.searchView.setQuery("synthetic t", false);
        idle();
        assertEquals(3, tab(activity, 0).adapter.getItemCount());
    }

    @Test
    public void aResumeListsEachAreaOnce() throws Exception {
        open();
        // The last controller is the download screen; resuming it loads the catalogue a second
        // time into the same static list.
        screens.get(screens.size() - 1).pause().resume();
        CountDownLatch loaded = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this latch counts down,
        // any load queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        idle();
        // Three areas served, so any more entries would mean the second load appended duplicates.
        assertEquals(3, DownloadActivity.areas.size());
    }

    @Test
    public void downloadStoresPatchesAndDescriptorAndListsTheArea() throws Exception {
        DownloadActivity activity = open();

        download(activity, "lakes-west");
        // Offline alone is not enough; the downloading flag must also clear before the files are
        // read.
        TestAreas.waitFor(() -> area("lakes-west").isAvailableOffline() && !area("lakes-west").downloading, 40);

        JSONObject descriptor = new JSONObject(new String(Files.readAllBytes(
                StorageFiles.getAreaFile(app, "lakes-west").toPath()), StandardCharsets.UTF_8));
        // The descriptor records the area's two patches, and each patch's data file has content.
        assertEquals(2, descriptor.getJSONArray("patches").length());
        assertTrue(StorageFiles.getDataFile(app, "N46E007").length() > 0);
        assertTrue(StorageFiles.getDataFile(app, "N45E007").length() > 0);
        assertEquals(List.of("Lakes West"), names(tab(activity, 1)));
    }

    @Test
    public void aPatchAnsweredWithAServerErrorFailsTheDownload() throws Exception {
        DownloadActivity activity = open();
        // Port 0 lets the system pick a free loopback port.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        ProxySelector proxies = ProxySelector.getDefault();
        // The patches' requests reach a server that answers 503; the descriptor still comes from the area server.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only request paths under /patches/ go to the failing server; NO_PROXY sends the
                // rest straight to the area server.
                return List.of(uri.getPath().startsWith("/patches/") ? new Proxy(Proxy.Type.HTTP, failing.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            download(activity, "east-valleys");
            // Waits for either outcome so the wait ends even if the download succeeds, and the
            // assertions below tell the two apart.
            TestAreas.waitFor(() -> activity.errorDialogShowing || area("east-valleys").isAvailableOffline(), 40);
        } finally {
            // Restored in finally so a timeout cannot leave the failing proxy in place for later
            // code.
            ProxySelector.setDefault(proxies);
            failing.stop(0);
        }

        assertTrue(activity.errorDialogShowing);
        // A failed patch leaves no descriptor, so the area does not count as stored.
        assertFalse(StorageFiles.getAreaFile(app, "east-valleys").exists());
    }

    @Test
    public void theDownloadNotificationOpensTheScreenWithTheLatestProgress() {
        // get() on a created but never started service is enough to call its status methods
        // directly.
        DownloadService service = downloads().get();
        service.showStatus("east-valleys", 2, "startedStatus", "", "");
        service.showProgress("east-valleys", 2, 40);

        // Notification id 1 is the one these calls post; its tap intent carries the last progress
        // value, 40, not an earlier one.
        PendingIntent tap = shadowOf(service.notificationManager).getNotification(1).contentIntent;
        assertEquals(40, shadowOf(tap).getSavedIntent().getIntExtra("progressBarInfo", -1));
    }

    @Test
    public void stoppingARunningDownloadKeepsNothing() throws Exception {
        DownloadActivity activity = open();
        File patch = StorageFiles.getDataFile(app, "N46E009");
        // The service works on its handler's looper, which the test can pause and resume.
        Looper worker = downloads().get().handler.getLooper();

        // While paused, the download command is queued but not run, so the row can be found in its
        // downloading state first.
        shadowOf(worker).pause();
        download(activity, "east-valleys");
        View button = row(tab(activity, 0), "east-valleys").primaryButton;
        shadowOf(worker).unPause();
        // Stopped while the service writes the area's only patch.
        for (int i = 0; i < 5000 && patch.length() == 0; i++) {
            Thread.sleep(1);
        }
        // The same primary button that started the download stops it while it runs.
        button.performClick();
        // Delivers the stop intent the click started.
        runServices();
        TestAreas.waitFor(() -> !area("east-valleys").downloading, 40);

        assertFalse(area("east-valleys").isAvailableOffline());
        assertFalse(StorageFiles.getAreaFile(app, "east-valleys").exists());
        // Even a partly written patch is deleted.
        assertFalse(patch.exists());
    }

    @Test
    public void aDownloadStoppedWhileQueuedCanBeStartedAgain() throws Exception {
        DownloadActivity activity = open();
        Looper worker = downloads().get().handler.getLooper();

        shadowOf(worker).pause();
        download(activity, "east-valleys");
        // The downloading flag is set while the worker is still paused, so the stop below hits a
        // queued download.
        TestAreas.waitFor(() -> area("east-valleys").downloading, 40);
        row(tab(activity, 0), "east-valleys").primaryButton.performClick();
        runServices();
        // The queued download runs only now, after the stop has been delivered.
        shadowOf(worker).unPause();
        TestAreas.waitFor(() -> !area("east-valleys").downloading, 40);
        assertFalse(area("east-valleys").isAvailableOffline());

        // The second attempt must succeed, so the stop left nothing that blocks a new download.
        download(activity, "east-valleys");
        TestAreas.waitFor(() -> area("east-valleys").isAvailableOffline() && !area("east-valleys").downloading, 40);
        assertTrue(StorageFiles.getDataFile(app, "N46E009").exists());
    }

    @Test
    public void deletingOneOfTwoAreasKeepsTheSharedPatch() throws Exception {
        // Both areas use patch N46E007; lakes-west also has N45E007 and central-range has N46E008.
        TestAreas.store(app, "lakes-west");
        TestAreas.store(app, "central-range");
        DownloadActivity activity = open();

        // The primary button of a stored area deletes it once the dialog is confirmed.
        row(tab(activity, 0), "lakes-west").primaryButton.performClick();
        click(R.id.btn_positive);
        runServices();
        TestAreas.waitFor(() -> !area("lakes-west").isAvailableOffline() && !area("lakes-west").downloading, 40);

        assertFalse(StorageFiles.getAreaFile(app, "lakes-west").exists());
        // Only the patch no other stored area uses is removed; N46E007 stays for central-range.
        assertFalse(StorageFiles.getDataFile(app, "N45E007").exists());
        assertTrue(StorageFiles.getDataFile(app, "N46E007").exists());
        assertTrue(StorageFiles.getDataFile(app, "N46E008").exists());
        assertEquals(List.of("Central Range"), names(tab(activity, 1)));
    }

    @Test
    public void repairUpdatesAnOutdatedArea() throws Exception {
        TestAreas.store(app, "east-valleys");
        File info = StorageFiles.getAreaFile(app, "east-valleys");
        JSONObject old = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        // Version 0 in the descriptor makes the stored area count as outdated.
        Files.write(info.toPath(), old.put("version", 0).toString().getBytes(StandardCharsets.UTF_8));
        DownloadActivity activity = open();
        assertTrue(area("east-valleys").isOutdated());

        row(tab(activity, 1), "east-valleys").secondaryButton.performClick();
        // The repair asks for two confirmations in turn.
        click(R.id.btn_positive);
        click(R.id.btn_positive);
        runServices();
        TestAreas.waitFor(() -> area("east-valleys").isAvailableOffline() && !area("east-valleys").downloading, 40);

        assertEquals(AreaItem.OfflineStatus.OFFLINE_OK, area("east-valleys").status);
        // After the repair the area reports schema version 1.
        assertEquals(1, area("east-valleys").schemaVersion);
        assertTrue(StorageFiles.getDataFile(app, "N46E009").exists());
    }

    @Test
    public void repairClearsACorruptedAndRemovesADeprecatedArea() throws Exception {
        TestAreas.store(app, "lakes-west");
        // Removing one patch of a stored area makes it corrupted.
        StorageFiles.getDataFile(app, "N45E007").delete();
        deprecate("east-valleys");
        DownloadActivity activity = open();
        assertTrue(area("lakes-west").isCorrupted());
        assertTrue(area("east-valleys").isDeprecated());

        row(tab(activity, 1), "lakes-west").corruptedButton.performClick();
        click(R.id.btn_positive);
        runServices();
        TestAreas.waitFor(() -> !area("lakes-west").isAvailableOffline() && !area("lakes-west").downloading, 40);
        assertFalse(StorageFiles.getAreaFile(app, "lakes-west").exists());
        // Clearing a corrupted area removes its remaining patch too.
        assertFalse(StorageFiles.getDataFile(app, "N46E007").exists());

        row(tab(activity, 1), "east-valleys").secondaryButton.performClick();
        click(R.id.btn_positive);
        runServices();
        // A deprecated area, once removed, also drops from the catalogue tab.
        TestAreas.waitFor(() -> !names(tab(activity, 0)).contains("East Valleys"), 40);
        assertFalse(StorageFiles.getAreaFile(app, "east-valleys").exists());
        assertFalse(StorageFiles.getDataFile(app, "N46E009").exists());
    }

    @Test
    public void aStatusAfterARemovalReachesItsArea() throws Exception {
        deprecate("lakes-west");
        DownloadActivity activity = open();
        // The removal shrinks DownloadActivity.areas before central-range's download starts.
        row(tab(activity, 1), "lakes-west").secondaryButton.performClick();
        click(R.id.btn_positive);
        runServices();
        TestAreas.waitFor(() -> !names(tab(activity, 0)).contains("Lakes West"), 40);

        download(activity, "central-range");
        TestAreas.waitFor(() -> area("central-range").isAvailableOffline() && !area("central-range").downloading, 40);
        // The later download's status reaches central-range, so it alone ends up in tab 1.
        assertEquals(List.of("Central Range"), names(tab(activity, 1)));
    }

    @Test
    public void aMoveLandsTheFilesInTheOtherStorage() throws Exception {
        // Makes the app report the SD-card storage option, so choosing internal storage starts a
        // move.
        appOnSdCard();
        TestAreas.store(app, "east-valleys");
        File from = StorageFiles.getDataFile(app, "N46E009");
        DownloadActivity activity = open();

        chooseInternalStorage(activity);
        runServices();
        // Waits until the preference has switched and the move flag has cleared.
        TestAreas.waitFor(() -> AreasPreferences.isInternalSelectedEmulated(app) && !MoveAreasService.moveInProgress, 40);

        File to = new File(StorageFiles.getInternalAreasDirectory(app), "N46E009");
        assertTrue(to.exists());
        assertFalse(from.exists());
        // After the move, data files resolve to the internal directory.
        assertEquals(to, StorageFiles.getDataFile(app, "N46E009"));
        // No area counts as corrupted, so every patch arrived.
        assertTrue(AreaUtils.getCorruptedAreaIds(app).isEmpty());
    }

    @Test
    public void aMovePostsItsResultOnAChannelThatIsShown() throws Exception {
        appOnSdCard();
        TestAreas.store(app, "east-valleys");
        chooseInternalStorage(open());
        runServices();
        TestAreas.waitFor(() -> AreasPreferences.isInternalSelectedEmulated(app) && !MoveAreasService.moveInProgress, 40);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification id 3 is the move's result.
        String channel = shadowOf(notifications).getNotification(3).getChannelId();
        // A channel at IMPORTANCE_NONE shows nothing, so the result must post on a channel above
        // it.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel(channel).getImportance());
    }

    @Test
    public void aDownloadWaitingForAMoveShowsTheMoveThenAsksAboutWifiOnTheScreen() throws Exception {
        // Areas left in the storage not chosen: a download first offers to move them.
        TestAreas.store(app, "east-valleys");
        // The preference points at the storage the area is not in.
        AreasPreferences.setInternalSelectedEmulated(app, true);
        DownloadActivity activity = open();
        List<String> shown = new ArrayList<>();
        // Collects every text the memory box shows, since the move's progress texts are replaced
        // before the test can read them.
        activity.memoryBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });

        // The download first opens the storage choice rather than the Wi-Fi question.
        row(tab(activity, 0), "lakes-west").primaryButton.performClick();
        idle();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_external_storage)).setChecked(true);
        click(R.id.btn_save_areas_storage_preferences);
        runServices();
        TestAreas.waitFor(() -> !AreasPreferences.isInternalSelectedEmulated(app) && !MoveAreasService.moveInProgress, 40);
        idle();

        assertTrue(shown.contains(activity.getString(R.string.changing_storage)));
        // The progress text must reach 100 while the move is shown.
        assertTrue(shown.contains(activity.getString(R.string.changing_storage_with_progress, 100)));
        // The no-Wi-Fi question: without the screen's window token a device throws BadTokenException.
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
    }

    @Test
    public void tooLittleFreeSpaceStopsTheMove() throws Exception {
        appOnSdCard();
        TestAreas.store(app, "east-valleys");
        File internal = StorageFiles.getInternalAreasDirectory(app);
        try (RandomAccessFile filler = new RandomAccessFile(new File(StorageFiles.getExternalAreasDirectory(app), "filler"), "rw")) {
            // The filler is sized 1,000,000,000 bytes past internal free space, so the areas to
            // move cannot fit there.
            filler.setLength(internal.getUsableSpace() + 1_000_000_000L);
        }
        DownloadActivity activity = open();

        // No runServices: the move is refused before any service starts.
        chooseInternalStorage(activity);

        assertEquals(activity.getString(R.string.change_areas_storage_no_space_in_destination), ShadowToast.getTextOfLatestToast());
        assertTrue(StorageFiles.getDataFile(app, "N46E009").exists());
        // The preference stays on external storage after the refusal.
        assertFalse(AreasPreferences.isInternalSelectedEmulated(app));
    }

    @Test
    public void aServerErrorOffersRetry() throws Exception {
        ProxySelector proxies = ProxySelector.getDefault();
        // Every request goes to a port with no listener, so the catalogue load fails.
        ProxySelector.setDefault(new DeadProxy());
        DownloadActivity activity;
        try {
            // open(false) waits for the retry button instead of a successful load.
            activity = open(false);
            DownloadFragment all = tab(activity, 0);
            assertEquals(View.VISIBLE, all.retryButton.getVisibility());
            assertEquals(View.VISIBLE, all.noConnectionText.getVisibility());
            assertEquals(0, all.areas.size());
        } finally {
            ProxySelector.setDefault(proxies);
        }

        // The proxy is restored by now, so the retry reaches the server.
        tab(activity, 0).retryButton.performClick();
        TestAreas.waitFor(() -> activity.loadSucceeded, 40);
        assertEquals(3, tab(activity, 0).areas.size());
        assertEquals(View.GONE, tab(activity, 0).retryButton.getVisibility());
    }

    @Test
    public void aFailedDownloadAfterARetryKeepsTheStoredAreaListed() throws Exception {
        TestAreas.store(app, "east-valleys");
        ProxySelector proxies = ProxySelector.getDefault();
        // The first load fails, then the retry after restoring the proxy succeeds.
        ProxySelector.setDefault(new DeadProxy());
        try {
            DownloadActivity activity = open(false);
            ProxySelector.setDefault(proxies);
            tab(activity, 0).retryButton.performClick();
            TestAreas.waitFor(() -> activity.loadSucceeded, 40);
            // The stored area is listed once the retry has loaded.
            assertEquals(List.of("East Valleys"), names(tab(activity, 1)));

            // The proxy fails again, so the download of another area fails.
            ProxySelector.setDefault(new DeadProxy());
            download(activity, "lakes-west");
            TestAreas.waitFor(() -> activity.errorDialogShowing, 40);
            // The failure must not drop the already stored area from tab 1.
            assertEquals(List.of("East Valleys"), names(tab(activity, 1)));
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    @Test
    public void aMissingSdCardOffersSwitchingToInternal() throws Exception {
        // The user once chose the SD card; Robolectric's storage has none.
        AreasPreferences.setInternalSelected(app, false);
        TestAreas.store(app, "east-valleys");
        DownloadActivity activity = open();
        // The area starts intact on the card the test treats as present.
        assertFalse(area("east-valleys").isCorrupted());

        // The card goes: its files can't be reached.
        StorageFiles.getDataFile(app, "N46E009").delete();
        // Robolectric registers the manifest's receiver without its data scheme: the intent carries none.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED));
        idle();
        // The broadcast makes the screen recheck its stored areas and mark the one with a missing
        // file as corrupted.
        assertTrue(area("east-valleys").isCorrupted());

        menu(activity, R.id.storageOption);
        Dialog notice = ShadowDialog.getLatestDialog();
        // With the card gone and areas stored, the storage menu shows the missing-card notice
        // instead of the storage choice.
        assertEquals(activity.getString(R.string.missing_sd_with_areas_description),
                ((TextView) notice.findViewById(R.id.msg)).getText().toString());
        click(R.id.btn_positive);

        // Confirming switches to internal storage and drops the area the card held.
        assertTrue(AreasPreferences.isInternalStorageSelected(app));
        assertFalse(area("east-valleys").isAvailableOffline());
        assertFalse(StorageFiles.getAreaFile(app, "east-valleys").exists());
    }

    @Test
    public void notificationPermissionIsAskedForOnThisScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DownloadActivity activity = open();

        // Denying the permission makes the screen show its own explanation dialog on opening.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    // The screen as Landing opens it, once the catalogue has loaded.

    private DownloadActivity open() throws Exception {
        // Most tests need the catalogue loaded before they act.
        return open(true);
    }

    private DownloadActivity open(boolean loads) throws Exception {
        // setup() runs create, start and resume, so the landing screen is shown like on a device.
        ActivityController<LandingActivity> landingScreen = Robolectric.buildActivity(LandingActivity.class).setup();
        screens.add(landingScreen);
        LandingActivity landing = landingScreen.get();
        // Passing null works as the click only starts the download screen.
        landing.onDownloadMapsButtonClick(null);
        // The intent the landing screen started is used to build the download screen, so it gets
        // the same extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        // A device lays the screen out before the catalogue task reports; Robolectric idles between
        // resume and visible, so the task waits until the screen is shown.
        CountDownLatch shown = new CountDownLatch(1);
        // This blocking task holds the serial executor, so the catalogue task queued during setup
        // can only run after the countDown below.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                shown.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag the catch cleared.
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        // Frees the catalogue task only after setup has made the screen visible.
        shown.countDown();
        screens.add(screen);
        DownloadActivity activity = screen.get();
        // With loads false, open() waits for the failure state, the retry button shown, instead of
        // a successful load.
        TestAreas.waitFor(() -> loads ? activity.loadSucceeded : tab(activity, 0).retryButton.getVisibility() == View.VISIBLE, 40);
        // Runs any service the screen started while opening.
        runServices();
        return activity;
    }

    /** The row's download action, confirmed (Robolectric's network is not Wi-Fi), handed to the service. */
    private void download(DownloadActivity activity, String areaId) {
        row(tab(activity, 0), areaId).primaryButton.performClick();
        click(R.id.btn_positive);
        runServices();
    }

    /**
     * Leaves the started move service queued; callers run it with runServices when the move should
     * happen.
     */
    private void chooseInternalStorage(DownloadActivity activity) {
        menu(activity, R.id.storageOption);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_internal_storage)).setChecked(true);
        click(R.id.btn_save_areas_storage_preferences);
    }

    private void deprecate(String areaId) throws Exception {
        TestAreas.store(app, areaId);
        File info = StorageFiles.getAreaFile(app, areaId);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        // Marks the stored descriptor as deprecated, so the screen lists the area as deprecated on
        // opening.
        Files.write(info.toPath(), json.put("deprecated", true).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void appOnSdCard() {
        // The application info is shared with the app under test, so setting this flag changes its
        // reported storage option.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        // Fails early if the flag did not yield the SD-card option the move tests rely on.
        assertEquals(StorageFiles.StorageOption.MOVE_AREAS_TO_PHONE_APP_IN_SD, StorageFiles.getStorageOption(app));
    }

    private static void menu(DownloadActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the menu action as a tap on the toolbar item would; idling afterwards lets the
        // dialog it opens be shown.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void click(int buttonId) {
        // Idles first so a dialog queued by the last action is shown before it is looked up.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails here with a clear message if no dialog appeared.
        assertNotNull(dialog);
        dialog.findViewById(buttonId).performClick();
        idle();
    }

    /** Hands the services the app started to Robolectric's controllers, which run them for real. */
    private void runServices() {
        Intent intent;
        // Drains the recorded start queue, including services that a service run in this loop
        // starts itself.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MoveAreasService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each move intent gets a fresh IntentService controller; create precedes
                // startCommand as on a device.
                Robolectric.buildIntentService(MoveAreasService.class, intent).create().startCommand(0, ++startId);
            } else {
                // Every download intent goes to the one shared service, so queued, running and
                // stopped downloads meet in the same instance.
                downloads().withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private ServiceController<DownloadService> downloads() {
        if (downloads == null) {
            // create() runs once; later calls return the same controller.
            downloads = Robolectric.buildService(DownloadService.class).create();
        }
        return downloads;
    }

    private static AreaItem area(String id) {
        // Searches the static list the screen and service share, not a fragment's copy.
        for (AreaItem area : DownloadActivity.areas) {
            if (area.id.equals(id)) {
                return area;
            }
        }
        // A missing area fails the test by name rather than with a null pointer.
        throw new AssertionError("no area " + id);
    }

    private static DownloadFragment tab(DownloadActivity activity, int position) {
        return (DownloadFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DownloadActivity.makeFragmentTag(activity.viewPager.getId(), position));
    }

    private static List<String> names(DownloadFragment fragment) {
        List<String> names = new ArrayList<>();
        // Reads fragment.areas, not the adapter, so search filters do not change the result.
        for (int i = 0; i < fragment.areas.size(); i++) {
            names.add(fragment.areas.get(i).name);
        }
        return names;
    }

    private static DownloadFragment.DownloadAdapter.AreaViewHolder row(DownloadFragment fragment, String id) {
        // Idles first so rows added by the last change are laid out.
        idle();
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            DownloadFragment.DownloadAdapter.AreaViewHolder holder =
                    (DownloadFragment.DownloadAdapter.AreaViewHolder) fragment.recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.area.id.equals(id)) {
                return holder;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private static void idle() {
        // Moves the main looper's clock on 20 ms, running every task due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A proxy on a closed port: the area server can't be reached. */
    private static final class DeadProxy extends ProxySelector {
        private final int port;

        DeadProxy() throws IOException {
            // Port 0 takes a free port; closing the socket at the end of the try leaves that port
            // with no listener.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Every URI goes to that port, so each connection is refused.
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }
}
