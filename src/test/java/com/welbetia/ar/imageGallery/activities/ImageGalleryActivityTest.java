/*
 * These Robolectric tests, with native graphics, save two real photos through
 * SaveController.SaveTask into a fake MediaStore provider. They then drive the screens as a user
 * would: Landing's gallery button, the grid, and the full-screen viewer. setUp registers
 * MediaStoreImages under the MediaStore authority, so the app's resolver calls reach it. It then
 * saves the older photo and, at least one second later, the newer one. Each helper captures the
 * intent an activity starts and builds the next activity from it, so extras pass along as on a
 * device. The notOwned flag on the provider must be set before the gallery opens.
 */
package com.welbetia.ar.imageGallery.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.welbetia.ar.control.EditorActivity;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.testing.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.overlay2.AreasPreferences;
import app.overlay2.OriginalsFiles;
import app.peaks.ui.common.controller.SaveController;

/** The gallery grid and the full-screen viewer, opened from Landing, over photos the app saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGalleryActivityTest {

    /**
     * older and newer hold the paths that save() returns. name() turns a path into the image name
     * without ".jpg", and dcim() gives its copy in the secondary directory.
     */
    Application app;
    MediaStoreImages store;
    String older, newer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any activity starts, so the gallery's media reads run
        // as if the user had allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The returned instance is kept so that a test can set notOwned on the provider the app
        // actually talks to.
        store = Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        // Robolectric creates the manifest's providers on first use only: Picasso's gives it its context.
        ShadowContentResolver.getProvider(Uri.parse("content://" + app.getPackageName() + ".com.squareup.picasso"));
        // The native OpenCV library has to be loaded before save() creates its Mat objects.
        OpenCVLoader.initDebug();
        older = save();
        // Names and MediaStore dates are in whole seconds.
        Thread.sleep(1050 - System.currentTimeMillis() % 1000);
        newer = save();
    }

    @Test
    public void gridShowsStoredPhotosNewestFirst() {
        ImageGalleryActivity gallery = open();

        // The grid lists the newest photo first, so newer is at index 0 and older at index 1.
        assertEquals(Arrays.asList(dcim(newer), dcim(older)), gallery.images);
        assertEquals(2, gallery.recyclerView.getChildCount());
    }

    @Test
    public void deleteAfterConfirmingLeavesTheOtherPhoto() throws Exception {
        ImageGalleryActivity gallery = open();
        // Cell 1 is the older photo, given the newest-first order.
        confirmDelete(gallery, 1);
        // The delete finishes off the main thread. This polls up to 100 times at 50 ms each, about
        // 5 s, and idles the main looper every round so that posted results reach the list.
        for (int i = 0; i < 100 && gallery.images.size() > 1; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(Arrays.asList(dcim(newer)), gallery.images);
        assertEquals(1, gallery.recyclerView.getAdapter().getItemCount());
        // listFiles(File::isFile) skips folders. Only newer's file remains in the primary
        // directory and only its copy in the secondary one, so the provider's delete removed
        // older's file as well.
        assertEquals(Arrays.asList(new File(newer)), Arrays.asList(AreasPreferences.getPrimaryDir().listFiles(File::isFile)));
        assertEquals(Arrays.asList(new File(dcim(newer))), Arrays.asList(AreasPreferences.getSecondaryDir().listFiles()));
        // Older's originals must be gone, while newer's JSON is left untouched.
        for (File original : OriginalsFiles.getOriginalFiles(name(older))) assertFalse(original.exists());
        assertTrue(new File(OriginalsFiles.getJsonPath(name(newer))).exists());
    }

    @Test
    public void refusedDeleteKeepsThePhotoListed() throws Exception {
        // Set before opening, so that any delete of an item URI throws
        // RecoverableSecurityException.
        store.notOwned = true;
        ImageGalleryActivity gallery = open();
        confirmDelete(gallery, 1);
        FutureTask<Void> deleted = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs tasks one at a time in order. Once this empty task completes, every
        // task queued before it on that executor has run.
        AsyncTask.SERIAL_EXECUTOR.execute(deleted);
        deleted.get(5, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList(dcim(newer), dcim(older)), gallery.images);
        assertEquals(2, gallery.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void viewerOpensWithNoPhotoSaved() {
        // The collection URI is not an item URI, so the provider deletes every row and its file
        // even if notOwned were set.
        app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        // As the camera screen opens it after a picture: no extras.
        FullScreenImageGalleryActivity viewer =
                Robolectric.buildActivity(FullScreenImageGalleryActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        assertTrue(viewer.imagePaths.isEmpty());
        // With no photo, the viewer shows no menu item.
        assertFalse(shadowOf(viewer).getOptionsMenu().hasVisibleItems());
    }

    @Test
    public void viewerSwipesToTheSecondPhoto() {
        // The viewer is opened on cell 0, the newer photo, so a swipe forward reaches the older
        // one.
        FullScreenImageGalleryActivity viewer = view(open(), 0);
        viewer.viewPager.beginFakeDrag();
        // Dragging left by 60% of the width moves more than half a page, so the pager settles on
        // the next item.
        viewer.viewPager.fakeDragBy(-viewer.viewPager.getWidth() * 0.6f);
        viewer.viewPager.endFakeDrag();
        shadowOf(getMainLooper()).idle();

        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals(1, viewer.position);
        String shown = name(older);
        // The subtitle joins characters 15 to 16 and 17 to 18 of the image name with a colon. For
        // example, if those four characters are 1432, the subtitle is 14:32.
        assertEquals(shown.substring(15, 17) + ":" + shown.substring(17, 19),
                viewer.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void editOnlyForPhotoWithOriginals() {
        // Removing older's JPG original leaves it without a full set of originals, so its viewer
        // must hide Edit.
        new File(OriginalsFiles.getJpgPath(name(older))).delete();
        ImageGalleryActivity gallery = open();

        Menu menu = shadowOf(view(gallery, 1)).getOptionsMenu();
        assertFalse(menu.findItem(R.id.menu_item_edit).isVisible());

        FullScreenImageGalleryActivity viewer = view(gallery, 0);
        menu = shadowOf(viewer).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_item_edit).isVisible());
        // Triggering the edit item must start EditorActivity for the newer photo, named in the
        // imageName extra.
        menu.performIdentifierAction(R.id.menu_item_edit, 0);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(name(newer), editor.getStringExtra("imageName"));
    }

    /** Landing's gallery button, then the screen it starts. */
    ImageGalleryActivity open() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The started intent is captured and fed to buildActivity, so the gallery runs with
        // whatever extras Landing put in it.
        landing.onGalleryClick(null);
        Intent next = shadowOf(app).getNextStartedActivity();
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, next).setup().get();
        // Idling runs the work the gallery posted while setting up, so the grid's children exist
        // on return.
        shadowOf(getMainLooper()).idle();
        return gallery;
    }

    /** A long press on the grid's cell, then delete and confirm. */
    static void confirmDelete(ImageGalleryActivity gallery, int cell) {
        // The long press puts the grid into selection. Idling lets its action items be laid out
        // before they are searched for.
        gallery.recyclerView.getChildAt(cell).performLongClick();
        shadowOf(getMainLooper()).idle();
        // The delete item is found as a view in the window's hierarchy and clicked there, as a tap
        // would do.
        menuItemView(gallery.getWindow().getDecorView(), R.id.menu_item_delete_pictures).performClick();
        // The confirmation is the most recent dialog, and its positive button confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    /** A tap on the grid's cell, then the viewer it starts. */
    FullScreenImageGalleryActivity view(ImageGalleryActivity gallery, int cell) {
        gallery.recyclerView.getChildAt(cell).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        FullScreenImageGalleryActivity viewer =
                Robolectric.buildActivity(FullScreenImageGalleryActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        return viewer;
    }

    /** Saves a photo as the upload screen's save does; returns the path it gives. */
    static String save() {
        // The labelled image is 60 by 80 pixels with 3 channels, and the original has 4 channels,
        // with different fill colours.
        Mat labelled = new Mat(60, 80, CvType.CV_8UC3, new Scalar(40, 120, 200));
        Mat original = new Mat(60, 80, CvType.CV_8UC4, new Scalar(200, 120, 40, 255));
        // doInBackground runs directly on the test thread, and its return value is the saved
        // photo's path.
        return new SaveController.SaveTask(null, labelled, original, new JSONObject()).doInBackground();
    }

    static String name(String path) {
        // replace strips every ".jpg" in the name, not only a final one.
        return new File(path).getName().replace(".jpg", "");
    }

    static String dcim(String path) {
        // This is the same file name under AreasPreferences' secondary directory.
        return new File(AreasPreferences.getSecondaryDir(), new File(path).getName()).getPath();
    }

    /**
     * This is a depth-first search that returns the first ActionMenuItemView carrying the given
     * item id, or null when none matches.
     */
    static View menuItemView(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = menuItemView(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The device's MediaStore images table as the gallery reads it. Robolectric's FakeMediaProvider
     * names the bucket after the top folder (DCIM) and adds a random suffix to each file name, so
     * the gallery's query (bucket like %WelbeTia%) finds no photo there. Here a row's file is
     * RELATIVE_PATH/DISPLAY_NAME under the external storage, its bucket that file's folder, its date
     * the insert's second, and deleting a row deletes its file, as on a device; with notOwned (photos
     * saved before a reinstall) deleting one asks the user first. The streams are served
     * through Robolectric's stream suppliers: a provider's ParcelFileDescriptor cannot be closed on
     * this JVM without --add-opens java.base/java.io.
     */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * The table is in memory, since create(null) has no file, so each test starts with an
         * empty table.
         */
        SQLiteDatabase db;
        boolean notOwned;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT,"
                    + " bucket_display_name TEXT, _data TEXT, mime_type TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy is made so that the columns added below do not change the caller's values.
            ContentValues row = new ContentValues(values);
            String data = values.getAsString(MediaStore.MediaColumns.DATA);
            // A DATA value given by the caller wins. Otherwise the file is the public directory
            // named by RELATIVE_PATH, plus DISPLAY_NAME. For example, Pictures/App with a.jpg
            // gives <external>/Pictures/App/a.jpg, in bucket App.
            File file = data != null ? new File(data) : new File(Environment.getExternalStoragePublicDirectory(
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            row.put(MediaStore.MediaColumns.DATA, file.getPath());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            // This stores seconds, like the MediaStore column, so two inserts within one second
            // get the same date.
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            Uri item = ContentUris.withAppendedId(uri, db.insert("images", null, row));
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // With these suppliers, openOutputStream and openInputStream on the row's URI write
            // and read the real file. Its folder is created on the first write.
            resolver.registerOutputStreamSupplier(item, () -> {
                file.getParentFile().mkdirs();
                return open(() -> new FileOutputStream(file));
            });
            resolver.registerInputStreamSupplier(item, () -> open(() -> new FileInputStream(file)));
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // An item URI is matched by its id alone, with the caller's selection and sort
            // ignored. A collection URI uses the caller's selection, arguments and sort order.
            return isItem(uri) ? db.query("images", projection, "_id=" + ContentUris.parseId(uri), null, null, null, null)
                    : db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only single-item deletes are refused; bulk deletes through the collection URI still
            // go ahead.
            if (isItem(uri) && notOwned) {
                PendingIntent ask = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                throw new RecoverableSecurityException(new SecurityException(), "not the owner",
                        new RemoteAction(Icon.createWithResource(getContext(), android.R.drawable.ic_delete), "Allow", "Allow", ask));
            }
            if (isItem(uri)) {
                // An item URI narrows the delete to its own id and drops any selection the caller
                // passed.
                selection = "_id=" + ContentUris.parseId(uri);
                args = null;
            }
            // Files are removed before the rows, because the rows hold their paths.
            try (Cursor rows = db.query("images", new String[]{"_data"}, selection, args, null, null, null)) {
                while (rows.moveToNext()) new File(rows.getString(0)).delete();
            }
            return db.delete("images", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /**
         * Checked exceptions from opening a stream are wrapped in IllegalStateException, since the
         * stream suppliers cannot throw them.
         */
        static <T> T open(Callable<T> stream) {
            try {
                return stream.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static boolean isItem(Uri uri) {
            // An item URI ends in a number, such as .../images/media/12. EXTERNAL_CONTENT_URI ends
            // in media, so it does not match.
            return uri.getLastPathSegment().matches("\\d+");
        }
    }
}
