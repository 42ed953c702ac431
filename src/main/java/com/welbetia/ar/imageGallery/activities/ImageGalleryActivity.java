/*
 * Shows the saved pictures in a grid where the user can open one full screen, or select several to
 * delete or share from a contextual action bar. onCreate only requests the media or storage
 * permission. onResume reloads the picture paths (on Q and above from a MediaStore query that also
 * yields content URIs at the same indexes), inflates the layout and builds the grid through
 * setupRecyclerView. The adapter calls back into startSelection, openFullScreen and the two
 * loadImage methods, and shares multiSelector with the action mode callback. Deletion runs in an
 * AsyncTask that calls deleteImage for each selected position; a delete the system refuses is
 * repeated in onActivityResult once the user allows it.
 */
package com.welbetia.ar.imageGallery.activities;

import android.Manifest;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.adapters.ImageGalleryAdapter;
import com.welbetia.ar.imageGallery.util.GridSpacingItemDecoration;
import com.welbetia.ar.testing.R;
import app.overlay2.DismissDialogListener;
import app.overlay2.OriginalsFiles;
import com.squareup.picasso.Picasso;

import areas.util.AreaUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Implements both adapter interfaces, so the adapter built in setupRecyclerView sends long
 * presses, taps and thumbnail requests back to this activity.
 */
public class ImageGalleryActivity
    extends AppCompatActivity
    implements ImageGalleryAdapter.ImageActionListener, ImageGalleryAdapter.ThumbnailLoader {

  public Context context;
  public RecyclerView recyclerView;
  /**
   * Picture paths in grid order; an index here is an adapter position and, on Q and above, the
   * same index in imageUris. Each onResume replaces the list.
   */
  public ArrayList<String> images;
  public GridSpacingItemDecoration itemDecoration;
  /**
   * Holds the selected grid positions; the adapter and actionModeCallback read and change the same
   * instance.
   */
  public MultiSelector multiSelector = new MultiSelector();
  /**
   * Set by deleteImage when MediaStore refuses a delete and read by onActivityResult for request
   * 666; it holds one URI, the last refused one.
   */
  public Uri pendingDeleteUri;
  /**
   * Filled only on Q and above, where it must stay index-aligned with images.
   */
  public List<Uri> imageUris;
  public static final String TAG = ImageGalleryActivity.class.getName();

  public ModalMultiSelectorCallback actionModeCallback =
      new ModalMultiSelectorCallback(multiSelector) {
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
          super.onDestroyActionMode(actionMode);

          // Redraws every row so selection highlights go away when the action bar closes.
          recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
          super.onCreateActionMode(actionMode, menu);

          getMenuInflater().inflate(R.menu.gallery_action_menu_multiple_selection, menu);

          return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
          // Both actions need at least one selected picture; with none the user only gets a toast.
          if (!multiSelector.getSelectedPositions().isEmpty()) {

            if (item.getItemId() == R.id.menu_item_delete_pictures) {
              // Dialog
              final AlertDialog.Builder builder =
                  new AlertDialog.Builder(ImageGalleryActivity.this, R.style.AppTheme);
              builder.setView(R.layout.dialog_delete_pictures);
              builder.setCancelable(false);

              final AlertDialog dialog = builder.create();

              // Show message
              if (multiSelector.getSelectedPositions().size() == 1) {
                // One selection uses the fixed message; more uses the plural text formatted with
                // the count.
                AreaUtils.setDialogTexts(dialog, R.string.dialog_attention, R.string.msg_delete_image);
              } else {
                AreaUtils.setDialogTexts(dialog, R.string.dialog_attention,
                    getString(R.string.msg_delete_images, multiSelector.getSelectedPositions().size()));
              }

              final Button negativeButton = dialog.findViewById(R.id.btn_negative);
              if (negativeButton != null) {
                negativeButton.setText(R.string.generic_cancel);
                negativeButton.setOnClickListener(new DismissDialogListener(dialog));
              }
              final Button positiveButton = dialog.findViewById(R.id.btn_positive);
              if (positiveButton != null) {
                positiveButton.setText(R.string.generic_confirm);
                positiveButton
                    .setOnClickListener(
                        new View
                            .OnClickListener() {
                              public void onClick(View v) {
                                // Closes the action bar before the delete starts;
                                // onDestroyActionMode then redraws the grid.
                                actionMode.finish();
                                final List<Integer> selectedPositions = multiSelector.getSelectedPositions();
                                boolean showProgressDialog = false;
                                // More than five selections keeps the dialog open as a progress
                                // view until the task ends; for example six selections show
                                // progress, while five close the dialog at once.
                                if (selectedPositions.size() > 5) {
                                  showProgressDialog = true;
                                }
                                if (showProgressDialog) {
                                  // Dialog for long lists
                                  // Hide unnecessary content
                                  View alertIcon = dialog.findViewById(R.id.dialog_alert_icon);
                                  if (alertIcon != null) {
                                    alertIcon.setVisibility(View.GONE);
                                  }
                                  View btnContainer = dialog.findViewById(R.id.buttons_container);
                                  if (btnContainer != null) {
                                    btnContainer.setVisibility(View.GONE);
                                  }

                                  // Show progress button
                                  FabButton fabButton = dialog.findViewById(R.id.fab_btn);
                                  if (fabButton != null) {
                                    fabButton.setVisibility(View.VISIBLE);
                                    fabButton.setIcon(2131165358, 2131165353);
                                    fabButton.showProgress(true);
                                  }
                                  TextView dialogTitle =
                                      dialog.findViewById(com.google.firebase.R.id.title);
                                  if (dialogTitle != null) {
                                    dialogTitle.setText(R.string.deleting_images_waiting_title);
                                  }
                                  TextView dialogMsg = dialog.findViewById(R.id.msg);
                                  if (dialogMsg != null) {
                                    dialogMsg.setText(R.string.deleting_images_waiting_message);
                                  }
                                } else {
                                  // Close dialog
                                  dialog.dismiss();
                                }

                                // Copied into a final local so the anonymous task can read it.
                                final boolean finalShowProgressDialog = showProgressDialog;
                                new AsyncTask<Integer, Void, Integer>() {
                                  @Override
                                  protected Integer doInBackground(Integer... positions) {

                                    // Walks from the highest index down, so removing a picture
                                    // never shifts the index of one still to visit; for example
                                    // with 2 and 5 selected, removing 5 first leaves 2 in place.
                                    for (int i = images.size(); i >= 0; i--) {
                                      // deleteImage returns false when the delete was refused or
                                      // failed, and that picture stays in the grid.
                                      if (selectedPositions.contains(i) && deleteImage(i)) {
                                        final int position = i;
                                        // Remove the deleted image from the grid
                                        runOnUiThread(() -> {
                                          images.remove(position);
                                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            // imageUris exists only on Q and above and must lose
                                            // the same index as images.
                                            imageUris.remove(position);
                                          }
                                          recyclerView.getAdapter().notifyItemRemoved(position);
                                        });
                                      }
                                    }

                                    if (finalShowProgressDialog) {
                                      // Only the progress dialog is still open here; the short
                                      // path dismissed it before the task started.
                                      dialog.dismiss();
                                    }

                                    return 0;
                                  }
                                }.execute();

                                // Clear selection
                                multiSelector.clearSelections();
                              }
                            });
              }
            }

            // Share collects the selected pictures into one ACTION_SEND_MULTIPLE intent shown
            // through a chooser.
            if (item.getItemId() == R.id.menu_item_share_pictures) {

              // Prepare intent
              ArrayList<Uri> imageUrisToShare = new ArrayList();
              Intent shareIntent = new Intent();

              // Add images
              for (int i = images.size(); i >= 0; i--) {
                // Same high-to-low walk as delete, so the shared list is in reverse grid order.
                if (multiSelector.isSelected(i, 0)) {

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // On Q and above content URIs are shared; below, the file paths are parsed
                    // into URIs.
                    imageUrisToShare.add(imageUris.get(i));

                    // Grant read access to the shared content URI
                    WelbeTia.appContext.grantUriPermission(
                        WelbeTia.appContext.getPackageName(), imageUris.get(i),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                  } else {
                    imageUrisToShare.add(Uri.parse(images.get(i)));
                  }
                }
              }

              // Add images
              shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
              shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUrisToShare);

              // Set mime type
              shareIntent.setType("image/jpg");

              // Let the receiving app read the shared URIs
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Lets the app picked in the chooser read the content URIs.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              }

              startActivity(Intent.createChooser(shareIntent,
                  getString(R.string.share_images)));
            }

          } else {
            Toast
                .makeText(getApplicationContext(), R.string.gallery_no_pictures_selected,
                    Toast.LENGTH_SHORT)
                .show();
          }

          return false;
        }
      };

  @Override
  public void startSelection(ImageGalleryAdapter.ImageViewHolder holder) {
    // Opens the contextual action bar on the first long press, then marks the pressed item as the
    // first selection.
    startSupportActionMode(actionModeCallback);
    multiSelector.setSelected(holder, true);
    // Redraws all rows so every holder shows the selection mode.
    recyclerView.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void openFullScreen(int position) {
    // The full-screen screen gets the whole path list and the tapped index, so it can page through
    // all pictures.
    Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
    Bundle intentData = new Bundle();
    intentData.putStringArrayList("KEY_IMAGES", images);
    intentData.putInt("KEY_POSITION", position);
    intent.putExtras(intentData);
    startActivity(intent);
  }

  public final void setupRecyclerView() {
    final boolean isTablet = AreaUtils.isTablet(this);
    // Four columns on tablets, three otherwise; onConfigurationChanged recomputes this.
    final int numberOfColumns = isTablet ? 4 : 3;

    recyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));

    // Spacing between columns
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    final int spacingDp = 2;
    // Converts 2 dp to pixels with rounding; for example density 2.75 gives 2 * 2.75 + 0.5 = 6.0,
    // so 6 px, and density 1.5 gives 3.5, so 3 px.
    final int scaledMargin = (int) (spacingDp * metrics.density + 0.5f);

    // Kept in a field so onConfigurationChanged can remove it before adding a new one; without
    // that the spacings would stack.
    itemDecoration = new GridSpacingItemDecoration(scaledMargin, numberOfColumns);
    recyclerView.addItemDecoration(itemDecoration);

    // Setup adapter
    ImageGalleryAdapter adapter;
    // From Android Q on the adapter also gets the content URIs
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Q and above the adapter also gets the content URIs to load thumbnails from.
      adapter = new ImageGalleryAdapter(images, imageUris, multiSelector);
    } else {
      adapter = new ImageGalleryAdapter(images, multiSelector);
    }
    adapter.imageActionListener = this;
    adapter.thumbnailLoader = this;
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Removes the old spacing before setupRecyclerView adds one with the new column count.
    recyclerView.removeItemDecoration(itemDecoration);
    setupRecyclerView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Kept for code that needs a Context field.
    context = this;

    // Android 13 and above reads pictures with READ_MEDIA_IMAGES; older versions use the storage
    // permission below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      List<String> permissions = new ArrayList<>();

      // Check for permissions
      if (ContextCompat.checkSelfPermission(this,
              "android.permission.READ_MEDIA_IMAGES") ==
          PackageManager.PERMISSION_GRANTED) {} else {
        permissions.add("android.permission.READ_MEDIA_IMAGES");
      }

      // When the permission is missing, a non-cancelable rationale dialog comes first and its
      // button starts the system request with code 0; pressing Back in the dialog finishes the
      // activity.
      if (!permissions.isEmpty()) {
        // Show a dialog
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.rationale_title_storage));
        builder.setMessage(getString(R.string.rationale_storage));
        builder.setPositiveButton(getString(R.string.generic_got_it),
            (dialogInterface, which) ->
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 0));

        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            finish();
          }
          return false;
        });
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
          }
          return false;
        });
        dialog.show();
      }

    } else {
      // Below Android 13 the request starts without a rationale dialog.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {

        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action bar's home button behaves like the Back key.
      case android.R.id.home:

        // ActionBar's home button
        onBackPressed();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Both branches handle request code 0. A denial, or a result for another permission, ends the
    // activity; a grant does nothing here, since onResume loads the pictures.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      switch (requestCode) {
        case 0:
          if (permissions.length > 0 &&
              permissions[0].equals("android.permission.READ_MEDIA_IMAGES")) {
            // Granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

              // Out
            } else {
              finish();
            }
          } else {
            // Out - Default case
            finish();
          }
          break;
      }
    } else {
      switch (requestCode) {
        case 0:
          if (permissions.length > 0 &&
              permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

              // Out
            } else {
              finish();
            }
          } else {
            // Out - Default case
            finish();
          }
          break;
      }
    }
  }

  @Override
  public void onResume() {
    // Reloads on every resume, so the grid is current after returning from full screen or from the
    // system delete prompt.
    super.onResume();

    // Get images
    images = AreaUtils.getSavedImagePaths(WelbeTia.appContext);

    // Needed only for Q versions
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

      // Create the where clause to get all the images corresponding to a specific album
      final String pathToUse =
          Environment.DIRECTORY_DCIM + File.separator + "WelbeTia" + "/";

      // Create a String array for the columns we want to pull back
      String[] columns =
          {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
              MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
              MediaStore.MediaColumns.DATA};

      // Keeps buckets whose name contains "WelbeTia" and files whose name starts with "PKLNS" plus
      // any one character, since '_' in LIKE matches a single character. Newest pictures come
      // first.
      final String[] selectionArgs = {"%WelbeTia%", "PKLNS_%"};

      // We start the query, the cursor variable that is returned from the query
      // holds the images that we are looking for and the index
      Cursor cursor =
          getContentResolver()
          .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
              MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                  + " LIKE ? AND " + MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? ",
              selectionArgs, MediaStore.Images.Media.DATE_ADDED + " desc");

      // Built in new lists and swapped in only after the cursor is read.
      ArrayList<String> newImages = new ArrayList<String>();
      ArrayList<Uri> newImagesUri = new ArrayList<>();

      // Rows arrive newest first, given the DATE_ADDED descending order.
      while (cursor.moveToNext()) {
        // Columns 0, 1 and 2 follow the order of the columns array: id, display name and bucket
        // name.
        long id = cursor.getLong(0);

        String displayName = cursor.getString(1);
        String bucketName = cursor.getString(2);
        // The DATA column holds the file's absolute path, which the grid and the delete path use.
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

        // Builds the content URI of this row from its id; deleteImage and share use it.
        Uri imageLoc = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

        // Round-trips the path through a file URI and keeps only the path part.
        File file =
            new File(Uri.parse("file://" + path).getPath());

        newImages.add(file.getPath());
        newImagesUri.add(imageLoc);
      }
      cursor.close();

      // Both lists are replaced together, so their indexes match.
      images = newImages;
      imageUris = newImagesUri;
    }

    // The layout and adapter are rebuilt on each resume so the grid uses the lists just loaded.
    setContentView(R.layout.activity_image_gallery);

    recyclerView = findViewById(R.id.rv);
    setupRecyclerView();
  }

  @Override
  public void loadImage(ImageView imageView, String path, final int widthOrHeightPixels) {
    // An empty path clears the view, so a recycled holder does not keep an older picture.
    if (!TextUtils.isEmpty(path)) {
      // Loads a square thumbnail of the given side, center-cropped, with a black placeholder while
      // it loads.
      Picasso.get().load(path)
          .placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.black)))
          .resize(widthOrHeightPixels, widthOrHeightPixels)
          .centerCrop()
          .into(imageView, null);
    } else {
      imageView.setImageDrawable(null);
    }
  }

  @Override
  public void loadImage(ImageView imageView, Uri imageUri, int widthOrHeightPixels) {
    // Content URI version used on Q and above; it has no empty check.
    Picasso.get().load(imageUri)
        .placeholder(new ColorDrawable(ContextCompat.getColor(this, R.color.black)))
        .resize(widthOrHeightPixels, widthOrHeightPixels)
        .centerCrop()
        .into(imageView, null);
  }

  /**
   * Deletes every original file that shares the picture's base name, which is the text between the
   * last '/' and the last '.'. For example, "/DCIM/WelbeTia/PKLNS_12.jpg" gives "PKLNS_12". The
   * path must have a '.' after its last '/', or substring throws.
   */
  public final void deleteImageFile(URI imgUri) {
    // Image name without folder and extension
    String path = imgUri.getPath();
    int nameStart = path.lastIndexOf('/') + 1;
    int nameEnd = path.lastIndexOf('.');

    // Loop through all files and delete them
    for (final File file : OriginalsFiles.getOriginalFiles(path.substring(nameStart, nameEnd))) {
      if (file.exists()) {
        // A failed file delete only shows an error; the MediaStore row below is still removed.
        if (!file.delete()) {
          // The delete task calls this off the UI thread, where no Toast can be made.
          runOnUiThread(() -> Toast
              .makeText(getApplicationContext(), R.string.error_delete_picture,
                  Toast.LENGTH_SHORT)
              .show());
        }

        // Remove from MediaStore
        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?",
            new String[] {file.getPath()});
      }
    }
  }

  /**
   * Called from the background task. On Q and above the MediaStore row is deleted first, and the
   * files are removed only if at least one row went away. If the delete is refused, the URI is
   * kept in pendingDeleteUri and, when the exception is recoverable, the system prompt is launched
   * with request code 666. In that case no files are touched. A path that is not a valid URI is
   * skipped after printing the stack trace. Returns whether the picture was deleted.
   */
  private boolean deleteImage(int position) {
    try {
      // The stored path is parsed as a java.net.URI only to hand its path to deleteImageFile.
      URI imgUri = new URI(images.get(position));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        int deletedRows = 0;
        try {
          // Deletes the row the content URI points at; with no where clause the URI alone picks
          // the row.
          deletedRows = getContentResolver().delete(imageUris.get(position), null, null);
        } catch (SecurityException securityException) {
          // Remember the image that could not be deleted and ask the user for access
          pendingDeleteUri = imageUris.get(position);
          if (securityException instanceof RecoverableSecurityException) {
            IntentSender intentSender = ((RecoverableSecurityException) securityException)
                .getUserAction().getActionIntent().getIntentSender();
            try {
              // The user's answer arrives in onActivityResult with request code 666.
              startIntentSenderForResult(intentSender, 666, null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
              e.printStackTrace();
            }
          }
        }
        if (deletedRows > 0) {
          deleteImageFile(imgUri);
        }
        return deletedRows > 0;
      } else {
        // Below Q the files are deleted directly and the picture always counts as deleted.
        deleteImageFile(imgUri);
        return true;
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Repeats the delete of pendingDeleteUri once the user allowed it (request 666). The grid
   * reloads in onResume.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 666) {
      if (resultCode == RESULT_OK) {
        // Reads the file path before deleting the row, since the row's DATA can't be queried once
        // the row is gone.
        try (Cursor cursor = getContentResolver().query(pendingDeleteUri,
            new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()
              && getContentResolver().delete(pendingDeleteUri, null, null) > 0) {
            // File.toURI gives an absolute file URI whose path deleteImageFile splits into the
            // base name.
            deleteImageFile(new File(cursor.getString(0)).toURI());
            return;
          }
        }
      }
      // Reached when the user declined, the row was not found or MediaStore deleted nothing.
      Toast.makeText(getApplicationContext(), R.string.error_delete_picture, Toast.LENGTH_SHORT).show();
    }
  }
}
