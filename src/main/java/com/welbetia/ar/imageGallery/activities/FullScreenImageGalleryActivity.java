/*
 * Shows a swipeable full-screen gallery of the app's saved images and lets the user share or
 * delete an image, or open it in the editor. onCreate builds the image list: on Android Q and
 * later it comes from a MediaStore query that fills matching lists of file paths and content URIs,
 * and on older versions from the intent extras or AreaUtils. setupViewPager then hands the list to
 * an ImagePagerAdapter, which calls back into loadImage for each page. The field position holds
 * the current page; pageChangeListener writes it, and the menu, the delete flow, the action bar
 * title and onActivityResult all read it. On Q a delete may need the user's consent, and it then
 * resumes in onActivityResult.
 */
package com.welbetia.ar.imageGallery.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welbetia.ar.control.EditorActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import common.shared.core.gallery.adapters.ImagePagerAdapter;
import app.overlay2.DismissDialogListener;
import app.overlay2.OriginalsFiles;

import areas.util.AreaUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Activity to display images from local storage / gallery
 */

public class FullScreenImageGalleryActivity extends AppCompatActivity implements ImagePagerAdapter.ImageLoadCallback {

    /**
     * Static, so every instance of this activity shares the shown or hidden state and it outlives
     * a recreated activity; hideShowBar reads it to choose which way to toggle, and the system UI
     * listener in onCreate updates it when the bars change by other means.
     */
    public static boolean barHidden = false;

    /**
     * Set from the "fromUploadImage" intent extra; when true the edit item is hidden and a
     * successful delete closes the activity.
     */
    public boolean fromUploadImage;
    /**
     * Index of the page on screen, into imagePaths and, on Q and later, imageUris; it starts from
     * the "KEY_POSITION" extra and pageChangeListener then keeps it current.
     */
    public int position = 0;
    /**
     * Delete confirmation dialog, built on the first delete click and reused on later clicks.
     */
    public AlertDialog dialog;

    /*
     * ViewPager
     */

    public ViewPager viewPager;

    /*
     * List of all image URIs
     */

    public List<String> imagePaths;
    /**
     * On Q and later, content URIs that match imagePaths index by index; on older versions it
     * stays null and only the paths are used.
     */
    public List<Uri> imageUris;

    /**
     * The image list is settled before setupViewPager runs at the end, since the adapter, the
     * title and the menu all index into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_gallery);
        viewPager = findViewById(R.id.imageViewPager);

        /*
         * Action Bar Setup
         */

        ActionBar actionBar = getSupportActionBar();
        // updateWindowStyle is applied here only when an action bar exists; onConfigurationChanged
        // applies it again later.
        if (actionBar != null) {

            /*
             * Show Up Action
             */

            actionBar.setDisplayHomeAsUpEnabled(true);
            updateWindowStyle();
        }

        /*
         * Listen to System UI visibility changes
         */

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            // Only the two exact values below change barHidden; any other combination of flags
            // leaves it as it was.
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                /*
                 * Bars are visible now
                 */

                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    barHidden = false;
                }

                /*
                 * Bars are hidden now
                 */

                if (visibility == (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) {
                    barHidden = true;
                }
            }
        });

        /*
         * Get Extras from Intent
         */

        final Intent intent = getIntent();
        // Extras are optional; without them position stays 0 and, below Q, the list falls back to
        // AreaUtils.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                /*
                 * Get List of images URIs
                 */

                if (extras.containsKey("KEY_IMAGES")) {
                    // Below Q this list is used as given; on Q and later it is replaced by the
                    // MediaStore query below.
                    imagePaths = extras.getStringArrayList("KEY_IMAGES");
                }

                /*
                 * Get position
                 */

                if (extras.containsKey("KEY_POSITION")) {
                    // Not checked against the list size here; onCreateOptionsMenu guards against a
                    // position past the end.
                    position = extras.getInt("KEY_POSITION", 0);
                }

                if (extras.containsKey("fromUploadImage")) {
                    fromUploadImage =  extras.getBoolean("fromUploadImage", false);
                }
            }
        }

        // On Q and later the list is rebuilt from MediaStore, so each path and its content URI
        // come from the same row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            imagePaths = AreaUtils.getSavedImagePaths(this);


            String path = Environment.DIRECTORY_DCIM + File.separator + "WelbeTia/";

            String projection[] = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
            };

            // Matches images whose bucket name contains WelbeTia and whose display name starts
            // with PKLNS plus at least one more character, because in LIKE the underscore matches
            // any single character and % matches any run.
            String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE ? AND " +
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? ";

            String[] selectionArgs = {
                    "%WelbeTia%",
                    "PKLNS_%",
            };

            // Rows are sorted by DATE_ADDED descending, so the newest images come first.
            Cursor imagePathCursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

            ArrayList<String> imagePathsL = new ArrayList<String>();
            List<Uri> imageUrisL = new ArrayList<>();
            // Each row's ID becomes a content URI and its DATA column a file path; a row goes into
            // both lists or neither, which keeps the two lists aligned by index.
            while (imagePathCursor.moveToNext()) {

                long id = imagePathCursor.getLong(0);
                String displayName = imagePathCursor.getString(1);
                String bucketName = imagePathCursor.getString(2);

                // DATA is looked up by column name, while ID, display name and bucket are read by
                // their projection index 0 to 2.
                String data = imagePathCursor.getString(imagePathCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                File f = new File(Uri.parse("file://" + data).getPath());
                f.getPath();
                f.exists();
                f.canRead();


                // Rows whose file is no longer on storage are skipped, so only existing images are
                // listed.
                if (f.exists()) {
                    imagePathsL.add(f.getPath());
                    imageUrisL.add(contentUri);
                }
            }
            imagePathCursor.close();

            // Replaces any list that came from the extras.
            imagePaths = imagePathsL;
            imageUris = imageUrisL;

        } else {
            /*
             * Only if images list is null
             */
            if (imagePaths == null) {
                imagePaths = AreaUtils.getSavedImagePaths(this);
            }
        }

        setupViewPager();
    }

    /**
     * Reapplies the portrait or landscape window style when the configuration changes without the
     * activity being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateWindowStyle();
    }

    /**
     * Detaches the page listener that setupViewPager attached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    /**
     * Create the ViewPager and setup the related Callback
     */
    public final void setupViewPager() {
        // On Q and later the adapter receives both aligned lists so pages can load through content
        // URIs; older versions pass only the paths.
        ImagePagerAdapter imagePagerAdapter;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imagePagerAdapter = new ImagePagerAdapter(imagePaths, imageUris);
        } else {
            imagePagerAdapter = new ImagePagerAdapter(imagePaths);
        }

        // With the callback set, the adapter fills each page by calling one of the loadImage
        // methods.
        imagePagerAdapter.callback = this;
        viewPager.setAdapter(imagePagerAdapter);
        // Page changes keep position, the options menu and the title in step with the page shown.
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(position);
        // The title is set directly because setCurrentItem may not report onPageSelected for the
        // page already shown.
        updateActionBarTitle(position);
    }

    /*
     * Inflate the menu from XML and set up the item actions
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // No image at position (for example an empty list): nothing to share, delete or edit, so
        // no menu is shown.
        if (position >= imagePaths.size()) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_gallery, menu);

        // Share sends the current image through ACTION_SEND and a chooser; on Q and later the
        // stream is its content URI, and below Q it is the stored path parsed as a Uri.
        MenuItem item = menu.findItem(R.id.menu_item_share);
        if (item != null) {
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        WelbeTia.appContext.grantUriPermission(WelbeTia.appContext.getPackageName(),
                                imageUris.get(position), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpg");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(position));
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePaths.get(position)));
                    }
                    // Lets the app picked in the chooser read the shared URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(Intent.createChooser(intent, "Share Image"));
                    // Returning false leaves the click unconsumed, so onOptionsItemSelected still
                    // receives it and passes it to the superclass.
                    return false;
                }
            });
        }

        // The delete listener reads position when the user confirms, not when the menu is built.
        item = menu.findItem(R.id.menu_item_delete);
        if (item != null) {
            item.setOnMenuItemClickListener(new DeleteItemClickListener());
        }

        // The edit item is shown only for images opened outside the upload flow whose first two
        // original files both exist.
        item = menu.findItem(R.id.menu_item_edit);
        if (!fromUploadImage) {
            if (item != null) {

                boolean maskFlag = false;
                boolean mapFlag = false;

                // pos is read when the menu is built; pageChangeListener calls
                // invalidateOptionsMenu on each page change, so this check runs again for the new
                // image.
                int pos = position;

                /*
                 * check if original files exist for selected image
                 */

                try {
                    // The image's file name without folder or extension is the key for looking up
                    // its original files; a path that is not a valid URI lands in the catch, which
                    // leaves the item hidden.
                    List<File> fileList = OriginalsFiles.getOriginalFiles(fileNameFromUri(new URI(imagePaths.get(pos))));
                    maskFlag = fileList.get(0).exists();
                    mapFlag = maskFlag && fileList.get(1).exists();
                    // Example: if the first file exists but the second does not, mapFlag is false,
                    // so maskFlag is reset to false and the item is hidden.
                    if (!(maskFlag && mapFlag)) {
                        // no files, not edit option shown
                        maskFlag = false;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                if (!maskFlag) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                    // The click reads position again, which equals pos because the menu is rebuilt
                    // whenever the page changes.
                    item.setOnMenuItemClickListener(menuItem -> {

                        try {
                            String imageName = fileNameFromUri(new URI(imagePaths.get(position)));

                            // Logs an analytics event with an empty Bundle before the editor
                            // opens.
                            WelbeTia.analytics.logEvent("peaks_from_pics_edit", new android.os.Bundle());

                            // The editor receives only the bare image name, the same key used
                            // above for OriginalsFiles.
                            Intent intent = new Intent (FullScreenImageGalleryActivity.this, EditorActivity.class);
                            intent.putExtra("imageName", imageName);
                            startActivity(intent);

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }

                        return false;
                    });
                }
            }
        } else {
            // Images opened from an upload never offer editing.
            item.setVisible(false);
        }

        // Returning true displays the inflated menu.
        return true;
    }

    /*
     * Listener to global click on menu items
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's Up button behaves like Back.
            case android.R.id.home:

                /*
                 * Navigate up on Home click
                 */

                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Load an image into the given view.
     *
     * @param view                the target ImageView
     * @param path                this represent the address of the image to load
     */
    @Override
    public void loadImage(ImageView view, String path, int widthPixels, LinearLayout layout) {
        // These layout flags let the page content extend behind the status bar and keep a stable
        // layout while the bars show or hide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        /*
         * check if this string Text is useful for start the image loading
         */

        if (!TextUtils.isEmpty(path)) {

            /*
             * create the request
             */

            RequestCreator imageRequest = Picasso.get().load(path);

            /*
             * set a black drawable on the request
             */

            imageRequest.placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));

            // A target height of 0 makes Picasso scale to the given width and keep the aspect
            // ratio.
            imageRequest.resize(widthPixels, 0);

            /*
             * load into the target view
             */

            imageRequest.into(view, null);
        } else {

            /*
             * When no image is available reset de ImageView
             */

            view.setImageDrawable(null);
        }
    }

    /**
     * Works like the path version but loads from a content URI, the form used on Q and later;
     * there is no empty check, so the URI goes to Picasso as is.
     */
    @Override
    public void loadImage(ImageView view, Uri uri, int widthPixels, LinearLayout layout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        /*
         * create the request
         */

        RequestCreator imageRequest = Picasso.get().load(uri);

        /*
         * set a black drawable on the request
         */

        imageRequest.placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));

        // Same width-only resize as the path version, keeping the aspect ratio.
        imageRequest.resize(widthPixels, 0);

        /*
         * load into the target view
         */

        imageRequest.into(view, null);
    }

    /*
     * File name of the image without folder and extension
     */

    public final String fileNameFromUri(URI uri) {

        // Example: "/storage/x/PKLNS_abc.jpg" puts start just after the last '/' and end at the
        // '.', giving "PKLNS_abc". The path needs a '.' after its last '/'; otherwise end is -1 or
        // less than start and substring throws.
        String path = uri.getPath();
        int start = path.lastIndexOf('/') + 1;
        int end = path.lastIndexOf('.');

        return uri.getPath().substring(start, end);
    }

    /*
     * Asks for confirmation and deletes the selected image with its original files
     */

    public class DeleteItemClickListener implements MenuItem.OnMenuItemClickListener {
        /**
         * Builds the confirmation dialog once and stores it in the activity's dialog field; later
         * clicks only set its texts again, and the buttons keep the handlers wired on the first
         * click.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            /*
             * Initialize dialog
             */

            if (dialog == null) {

                /*
                 * Create confirm dialog
                 */

                AlertDialog.Builder builder = new AlertDialog.Builder(FullScreenImageGalleryActivity.this, R.style.AppTheme);

                /*
                 * Set dialog layout
                 */

                builder.setView(R.layout.dialog_error);

                /*
                 * Dialog is not cancelable
                 */

                builder.setCancelable(false);
                // The buttons are looked up on the created dialog and get their handlers only if
                // they are found.
                dialog = builder.create();
                /*
                 * Show dialog
                 */


                AreaUtils.setDialogTexts(dialog, R.string.dialog_attention, R.string.msg_delete_image);

                /*
                 * Set CANCEL button action
                 */

                Button buttonNegative = dialog.findViewById(R.id.btn_negative);
                if (buttonNegative != null) {

                    /*
                     * Change button text
                     */

                    buttonNegative.setText(R.string.generic_cancel);
                    buttonNegative.setOnClickListener(new DismissDialogListener(dialog));
                }

                /*
                 * Set OK action
                 */

                Button buttonPositive = dialog.findViewById(R.id.btn_positive);
                if (buttonPositive != null) {

                    /*
                     * Change button text
                     */

                    buttonPositive.setText(R.string.generic_confirm);
                    // Confirm deletes the image at the current position along with its original
                    // files, then either refreshes the gallery or closes it.
                    buttonPositive.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View v) {
                                                              dialog.dismiss();

                                                              try {
                                                                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                                                                      // rowsDeleted stays 0 if the delete throws, which
                                                                      // leads to the error toast below.
                                                                      int rowsDeleted = 0;
                                                                      try {
                                                                          // Deletes the MediaStore row through its content
                                                                          // URI; on Q and later this throws
                                                                          // RecoverableSecurityException when the item needs
                                                                          // the user's consent.
                                                                          rowsDeleted = getContentResolver().delete(imageUris.get(position), null ,null);
                                                                      } catch (SecurityException e) {
                                                                          // A SecurityException of any other kind is swallowed
                                                                          // here and reported by the toast, since rowsDeleted
                                                                          // is still 0.
                                                                          if (e instanceof RecoverableSecurityException) {
                                                                              RecoverableSecurityException exception =
                                                                                      (RecoverableSecurityException) e;

                                                                              IntentSender sender =
                                                                                      exception.getUserAction().getActionIntent().getIntentSender();

                                                                              try {
                                                                                  // Opens the system consent screen; request code 666
                                                                                  // must match DELET_REQUEST_CODE in onActivityResult,
                                                                                  // which repeats the delete once the user agrees.
                                                                                  outerActivity().startIntentSenderForResult(sender, 666,
                                                                                          null, 0,
                                                                                          0, 0,
                                                                                          null);
                                                                                  // The delete is pending: onActivityResult
                                                                                  // reports its outcome.
                                                                                  return;
                                                                              } catch (IntentSender.SendIntentException ex) {
                                                                                  ex.printStackTrace();
                                                                              }
                                                                          }
                                                                      }

                                                                      // Original files are removed only after the
                                                                      // MediaStore row is gone; a failed file delete shows
                                                                      // the toast, but the loop carries on.
                                                                      if (rowsDeleted > 0) {
                                                                          List<File> fileList = OriginalsFiles.getOriginalFiles(fileNameFromUri(new URI(imagePaths.get(position))));

                                                                          /*
                                                                           * delete the original files of the image
                                                                           */

                                                                          for (File file : fileList) {
                                                                              if (file.exists()) {
                                                                                  // Delete the file
                                                                                  if (!file.delete())
                                                                                      Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();

                                                                                  // Also removes any MediaStore row whose DATA column
                                                                                  // equals the original file's path.
                                                                                  getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                                                                              }
                                                                          }

                                                                          // Both lists drop the same index, so paths and URIs
                                                                          // stay aligned for the remaining pages.
                                                                          imagePaths.remove(position);
                                                                          imageUris.remove(position);

                                                                          /*
                                                                           * close when the image came from an upload
                                                                           */
                                                                          if (fromUploadImage) {
                                                                              // finish only schedules the close; the steps after
                                                                              // this branch still run.
                                                                              finish();
                                                                          }
                                                                      } else {
                                                                          // Nothing was deleted, so both lists stay unchanged.
                                                                          Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();
                                                                      }
                                                                  } else {
                                                                      // Below Q there is no content URI, so the original
                                                                      // files are deleted straight from storage and only
                                                                      // imagePaths shrinks.
                                                                      List<File> fileList = OriginalsFiles.getOriginalFiles(fileNameFromUri(new URI(imagePaths.get(position))));

                                                                      /*
                                                                       * delete the original files of the image
                                                                       */

                                                                      for (File file : fileList) {
                                                                          if (file.exists()) {
                                                                              // Delete the file
                                                                              if (!file.delete())
                                                                                  Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();

                                                                              getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                                                                          }
                                                                      }

                                                                      imagePaths.remove(position);

                                                                      /*
                                                                       * close when the image came from an upload
                                                                       */
                                                                      if (fromUploadImage) {
                                                                          finish();
                                                                      }
                                                                  }

                                                                  /*
                                                                   * update Actionbar Tittle and activity position
                                                                   */

                                                                  position = position < imagePaths.size() ? position : 0;

                                                                  // position has just been reset to 0 if it pointed
                                                                  // past the end; for example, with three images and
                                                                  // position 2 deleted, the size becomes 2 and
                                                                  // position becomes 0.
                                                                  viewPager.getAdapter().notifyDataSetChanged();

                                                                  /*
                                                                   * close if list is empty
                                                                   */

                                                                  if (imagePaths.isEmpty()) {
                                                                      // An empty list closes the gallery; otherwise
                                                                      // setupViewPager builds a fresh adapter over the
                                                                      // shorter lists and shows the page at position.
                                                                      finish();
                                                                  } else {
                                                                      setupViewPager();
                                                                  }
                                                              } catch (URISyntaxException e) {
                                                                  e.printStackTrace();
                                                              }
                                                          }
                                                      }

                    );
                }

            } else {
                // The dialog already exists, so only its texts are set again.
                AreaUtils.setDialogTexts(dialog, R.string.dialog_attention, R.string.msg_delete_image);
            }

            // Returning false leaves the click unconsumed, as the share item does.
            return false;
        }

        /**
         * Gives the nested click handler the enclosing activity, needed for
         * startIntentSenderForResult.
         */
        final FullScreenImageGalleryActivity outerActivity() {
            return FullScreenImageGalleryActivity.this;
        }
    }

    /**
     * Keeps position, the options menu and the action bar title in step with the page the user
     * lands on.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The parameter shadows the field, so the field is written through the outer instance.
            FullScreenImageGalleryActivity.this.position = position;

            if (viewPager != null) {
                viewPager.setCurrentItem(position);

                // Rebuilding the menu runs onCreateOptionsMenu again, which checks the new image
                // for original files.
                invalidateOptionsMenu();
                updateActionBarTitle(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Parse the JPEG file name (the String associated to an image URI) and extract the "real" date of the image.
     *
     * @param path image path
     */
    public final String formatPhotoDate(final String path) {
        // skip the file name prefix
        String sub = path.substring(path.lastIndexOf('/') + 1 + 6);

        // Example with a name of the form PKLNS_YYYYMMDD_hhmmss.jpg: the substring above skips six
        // characters and leaves "YYYYMMDD_hhmmss.jpg"; its last '.' is at index 15, so cutting at
        // 15 - 7 = 8 keeps "YYYYMMDD".
        String s = sub.substring(0, sub.lastIndexOf('.') - 7);

        // The eight digits become "YYYY-MM-DD", the "yyyy-MM-dd" pattern that updateActionBarTitle
        // parses; names shorter than this layout make substring throw, and the caller catches
        // that.
        s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);

        return s;
    }

    /*
     * Update actionbar title and subtitle
     */

    @SuppressLint("DefaultLocale")
    public final void updateActionBarTitle(int position) {
        // With only one image this sets no title, so the action bar keeps its current one.
        if (viewPager != null && imagePaths != null && imagePaths.size() > 1) {

            String title = null;
            // size comes from the adapter and is used only by the fallback "n/size" title.
            int size = viewPager.getAdapter().getCount();
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                String subtitle = null;

                try {
                    /*
                     * Extract date and create human fiendly text
                     */

                    String uri = imagePaths.get(position);

                    // The title is the date taken from the file name, parsed and then shown in the
                    // device's long date format.
                    String sub = formatPhotoDate(uri);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = formatter.parse(sub);
                    java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());

                    title = df.format(date);

                    /*
                     * extract time and format text
                     */

                    int start = uri.lastIndexOf('/') + 1;
                    int end = uri.lastIndexOf('.');

                    // For PKLNS_YYYYMMDD_hhmmss.jpg the end is at start + 21, so start + 15 to end
                    // - 4 gives "hh" and start + 17 to end - 2 gives "mm"; the subtitle reads
                    // "hh:mm" and the seconds are dropped.
                    subtitle = uri.substring(start + 15, end - 4) + ":" + uri.substring(start + 17, end - 2);

                } catch (Exception e) {
                    // Any parse or index failure falls back to a counter, for example "3/5" for
                    // position 2 of five pages.
                    title = String.format("%d/%d", position + 1, size);
                }

                actionBar.setTitle(title);
                // The subtitle is set only when the file name parsed; on the fallback path the
                // action bar's subtitle is not touched.
                if (subtitle != null) {
                    actionBar.setSubtitle(subtitle);
                }
            }
        }
    }

    /**
     * Update the Window Style.
     * Sprecifically:
     * <ul>
     * <li>Toggle ActionBar background color</li>
     * <li>Toggle System Bars transparency</li>
     * </ul>
     */
    public final void updateWindowStyle() {
        // Portrait gets opaque system bars and the primary brown action bar; landscape gets
        // translucent system bars and a grey overlay action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ActionBar actionBar = getSupportActionBar();
            Window window = getWindow();
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

                /*
                 * Portrait: opaque system bars and primary ActionBar color
                 */

                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(WelbeTia.appContext, R.color.primary_brown_500)));
                }
            } else {
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(WelbeTia.appContext, R.color.grey_overlay_custom)));
                }
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /*
     * On image clicked hide or shw system bars
     */

    public void hideShowBar(View view) {
        // Toggles the bars according to the static barHidden flag: on KitKat and later through
        // system UI flags, on older versions by showing or hiding the action bar.
        if (barHidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decor = getWindow().getDecorView();
                // Only layout flags remain, so the bars reappear while the content keeps its
                // full-screen layout and does not shift.
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }

            // barHidden changes at once rather than waiting for the visibility listener.
            barHidden = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decor = getWindow().getDecorView();
                // With IMMERSIVE the bars stay hidden while the user interacts with the page,
                // until an edge swipe reveals them.
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }

            barHidden = true;
        }
    }

    /**
     * Handles the result of the consent screen that the delete handler starts with request code
     * 666.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final int DELET_REQUEST_CODE = 666;
        switch (requestCode) {
            case DELET_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // With consent given, the delete of the image at position is attempted
                        // again.
                        int rowsDeleted = getContentResolver().delete(imageUris.get(position), null ,null);
                        // The steps from here follow the Q branch of the confirm handler, except
                        // that fromUploadImage does not close the activity.
                        if (rowsDeleted > 0) {
                            List<File> fileList = OriginalsFiles.getOriginalFiles(fileNameFromUri(new URI(imagePaths.get(position))));

                            /*
                             * delete the original files of the image
                             */

                            for (File file : fileList) {
                                if (file.exists()) {
                                    // Delete the file
                                    if (!file.delete())
                                        Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();

                                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
                                }
                            }

                            imagePaths.remove(position);
                            imageUris.remove(position);
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();
                        }

                        /*
                         * update Actionbar Tittle and activity position
                         */

                        position = position < imagePaths.size() ? position : 0;

                        // As in the delete handler, a position past the end was reset to 0 before
                        // the pager is refreshed.
                        viewPager.getAdapter().notifyDataSetChanged();

                        /*
                         * close if list is empty
                         */

                        if (imagePaths.isEmpty()) {
                            finish();
                        } else {
                            setupViewPager();
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else {
                    // If consent was refused or the screen was cancelled, nothing is deleted and
                    // the error toast shows.
                    Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
