/*
 * Runs the app's landing screen: it attaches the navigation drawer to the shared
 * WelbeTia.navigationStrategy, opens other screens from button handlers, and on each resume copies
 * the debug configuration from shared preferences into WelbeTia's static fields. Replaying
 * recorded sequences starts with a directory chooser (request code 0). Its result fills the
 * WelbeTia.cacheFiles queue, which openNextSequence and the SimulatorActivity result (request code
 * 1) then work through one entry at a time. Resume also deletes the stored area archives when
 * their "peak" descriptor does not parse as JSON, and two static flags keep the missing-storage
 * dialog and area migration from repeating within a process. A storage permission grant for
 * request code 3 retries the replay.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;
import com.welbetia.ar.testing.R;

import app.overlay.activity.ConfigConfirmListener;
import app.overlay.activity.FloatSeekBarListener;
import app.overlay.activity.IntSeekBarListener;
import app.overlay.activity.RequestPermissionListener;
import app.overlay.activity.NavigationStrategy;
import app.overlay.activity.SettingsIntentListener;
import app.overlay.activity.SwitchToInternalStorageListener;
import app.overlay2.AppPreferences;
import app.overlay2.AreasPreferences;
import app.overlay2.CompassOverlay;
import app.overlay2.DismissDialogListener;
import app.overlay2.PaintLoadTask;
import app.overlay2.PreviewSize;
import app.overlay2.StorageFiles;
import app.peaks.engine.model.AreaInfo;
import app.peaks.engine.model.PanoramaGenerator;

import areas.util.AreaUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends AppCompatActivity {

  public DrawerLayout drawerLayout;
  public ImageView hamburgerButton;
  public TextView versionDetails;
  /**
   * Holds the "WelbeTiaConfig" preferences and is assigned only in onResume, so
   * onConfigButtonClick depends on onResume having already run.
   */
  public SharedPreferences preferences;
  public Menu navigationMenu;
  /**
   * Static, so it outlives this activity instance for the rest of the process; onResume sets it
   * once the missing-storage dialog has been built, and no code here resets it.
   */
  public static boolean missingSdDialogShown = false;
  /**
   * Static and process-wide; onResume sets it after the first migration check, whatever that check
   * found.
   */
  public static boolean areasMigrated = false;

  /**
   * Returns the path to the sequence's metadata file or null if not found
   */
  public final String findMetadataPath(String selectedDirectory, String sequenceName) {
    // For selectedDirectory "/x/Seq1" and sequenceName "Seq1" this builds
    // "/x/Seq1/Seq1_ImageDetails.json"; only the file's existence is checked, not its contents.
    String metadataPath = selectedDirectory + File.separator + sequenceName + "_ImageDetails.json";

    File metadataFile = new File(metadataPath);
    if (!metadataFile.exists()) {
      return null;
    }
    return metadataPath;
  }

  @Override
  public void attachBaseContext(Context newBase) {
    // Wraps the base context with ViewPump so that its inflation interceptors apply to every view
    // this activity inflates.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  public final String getLastPathSegment(String absolutePath) {
    // String.split treats the separator as a regex and drops trailing empty strings, so
    // "/a/b/Seq1" gives "Seq1", "/a/b/" gives "b", and "/" gives an empty array, which returns "".
    String[] segments = absolutePath.split(File.separator);
    return segments != null && segments.length > 0 ? segments[segments.length - 1] : "";
  }

  /**
   * Plays the queued sequences one at a time. Each call takes the head of WelbeTia.cacheFiles and
   * starts SimulatorActivity with request code 1. onActivityResult calls back here on RESULT_OK,
   * so [A, B, C] plays A, then B, then C, and stops when the queue is empty.
   */
  public final void openNextSequence() {
    if (WelbeTia.cacheFiles != null && !WelbeTia.cacheFiles.isEmpty()) {
      File file = WelbeTia.cacheFiles.get(0);
      // Drops the head by replacing the queue with the rest of it, so each call shortens the list
      // by one; with one entry left, the queue becomes empty.
      WelbeTia.cacheFiles = WelbeTia.cacheFiles.subList(1, WelbeTia.cacheFiles.size());

      String selectedDirectory = file.getAbsolutePath();

      String sequenceName = getLastPathSegment(selectedDirectory);
      String metadataPath = findMetadataPath(selectedDirectory, sequenceName);

      if (metadataPath != null) {
        Intent simulatorIntent = new Intent(this, SimulatorActivity.class);
        simulatorIntent.putExtra("SelectedDirectory", selectedDirectory);
        simulatorIntent.putExtra("SequenceName", sequenceName);
        simulatorIntent.putExtra("MetadataPath", metadataPath);
        // Request code 1 is matched in onActivityResult, which calls this method again when the
        // simulator ends with RESULT_OK.
        startActivityForResult(simulatorIntent, 1);
      } else {
        // An invalid entry ends playback, because no SimulatorActivity result arrives to pull the
        // next entry from the queue.
        Toast.makeText(this, "Not a valid WelbeTia directory", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * On the first run, or while "showTutorial" is still true, this opens the tutorial and keeps the
   * landing screen. Otherwise it starts InitActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes
   * this activity.
   */
  public void launchWelbeTiaInit(View view) {
    SharedPreferences preferences = getApplicationContext()
            .getSharedPreferences(
                    "preference_file_key",
                    Context.MODE_PRIVATE);
    boolean showTutorial = preferences.getBoolean("showTutorial", true);
    if (showTutorial) {
      Intent i = new Intent(this, TutorialActivity.class);
      i.putExtra("turorialFromAbout", false);
      startActivity(i);
    } else {
      view.setActivated(true);
      Intent i = new Intent(this, InitActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 0:
        String.format("Return from DirChooser with result %d", resultCode);
        // Any other result code, such as a cancelled chooser, leaves WelbeTia.cacheFiles as it
        // was.
        if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
          boolean isValidSequence = true;
          String selectedDirectory = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
          File file = new File(selectedDirectory);

          String sequenceName = getLastPathSegment(selectedDirectory);
          String metadataPath = findMetadataPath(selectedDirectory, sequenceName);
          if (metadataPath != null) {
            // a sequence directory has been directly selected
            List<File> directorySelection = new ArrayList<>();
            directorySelection.add(file);
            WelbeTia.cacheFiles = directorySelection;
          } else {
            // otherwise every entry of the selected directory has to be a sequence
            boolean containsSequences = false;
            // A directory whose entries are not all sequences is rejected as a whole. For entries
            // [A valid, B invalid], the loop breaks at B with containsSequences false. An empty
            // directory never enters the loop, so it also stays false.
            File[] contents = file.listFiles();
            if (contents.length != 0) {
              for (File f : contents) {
                String absolutePath = f.getAbsolutePath();
                if (findMetadataPath(absolutePath, getLastPathSegment(absolutePath)) == null) {
                  containsSequences = false;
                  break;
                } else {
                  containsSequences = true;
                }
              }
            }

            if (containsSequences) {
              // listFiles is called a second time, so the playback order is whatever order that
              // call returns; File.listFiles does not sort its results.
              WelbeTia.cacheFiles = Arrays.asList(file.listFiles());
            } else {
              isValidSequence = false;
              // Clearing the queue means a stale list from an earlier selection cannot be replayed
              // after an invalid pick.
              WelbeTia.cacheFiles = null;
            }
          }

          if (isValidSequence) {
            openNextSequence();
          } else {
            Toast.makeText(this, "Not a valid WelbeTia directory", Toast.LENGTH_SHORT).show();
          }
        }
        break;
      case 1:
        String.format("Return from SimulatorActivity with result %d", resultCode);
        // Any result other than RESULT_OK stops playback. The remaining entries stay in
        // WelbeTia.cacheFiles until the next chooser selection overwrites the queue, which each
        // branch of case 0 does.
        if (resultCode == RESULT_OK) {
          openNextSequence();
        }
      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open drawer, and only leaves the activity when the drawer is already
    // closed.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Builds the debug configuration dialog from the current WelbeTia values. Nothing is saved here:
   * ConfigConfirmListener receives the widgets and reads them on confirm.
   */
  public void onConfigButtonClick(View view) {
    final Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.dialog_config_menu);

    final TextView debug_status = dialog.findViewById(R.id.debug_options_status);
    Switch switch_debugOptions = dialog.findViewById(R.id.switch_configOptions);
    // setChecked runs before the listener is attached, so the debug status label keeps its layout
    // text until the user toggles the switch.
    switch_debugOptions.setChecked(true);
    switch_debugOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        debug_status.setTextColor(b ? ContextCompat.getColor(LandingActivity.this, R.color.green)
                : ContextCompat.getColor(LandingActivity.this, R.color.holo_red_light));
        debug_status.setText(b ? R.string.on : R.string.off);
      }
    });

    // allow or not to use the gyroscope
    final TextView gyroscope_status = dialog.findViewById(R.id.gyroscope_status);
    Switch switch_gyroscope = dialog.findViewById(R.id.switch_gyroscope);

    // Here the listener is attached before setChecked, so setting the stored gyroscope state
    // updates the status label whenever that state differs from the layout default.
    switch_gyroscope.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        gyroscope_status.setTextColor(b ? ContextCompat.getColor(LandingActivity.this, R.color.green)
                : ContextCompat.getColor(LandingActivity.this, R.color.holo_red_light));
        gyroscope_status.setText(b ? R.string.on : R.string.off);
      }
    });
    boolean hasGyroscope = WelbeTia.hasGyroscope;
    // Without a gyroscope, the switch is forced off and disabled and the label is set to off
    // directly, so the stored preference cannot be turned on from this dialog.
    if (!hasGyroscope) {
      switch_gyroscope.setEnabled(false);
      switch_gyroscope.setChecked(false);
      gyroscope_status.setText(getString(R.string.off));
      gyroscope_status.setEnabled(false);
    } else {
      switch_gyroscope.setChecked(WelbeTia.isGyroscopeEnabled());
      switch_gyroscope.setEnabled(true);
      gyroscope_status.setEnabled(true);
    }

    // allow or not to use a fake location
    Switch switch_fakeLocation = dialog.findViewById(R.id.switch_fakeLocation);
    boolean isUsingFakeLocation = AppPreferences.isUsingFakeLocation(getApplicationContext());
    switch_fakeLocation.setChecked(isUsingFakeLocation);
    EditText inputLatitude = dialog.findViewById(R.id.latitude);
    EditText inputLongitude = dialog.findViewById(R.id.longitude);
    EditText inputAltitude = dialog.findViewById(R.id.altitude);
    // The latitude, longitude and altitude fields are shown only while fake location is on. They
    // stay enabled in both states, and each one is null-checked because the layout may not contain
    // it.
    if (isUsingFakeLocation) {
      if (inputLatitude != null) {
        inputLatitude.setVisibility(View.VISIBLE);
        inputLatitude.setEnabled(true);
      }
      if (inputLongitude != null) {
        inputLongitude.setVisibility(View.VISIBLE);
        inputLongitude.setEnabled(true);
      }
      if (inputAltitude != null) {
        inputAltitude.setVisibility(View.VISIBLE);
        inputAltitude.setEnabled(true);
      }
      // The fields are prefilled only when a stored fake location exists; otherwise they keep
      // their layout text.
      AreaInfo info = AppPreferences.getFakeLocation(getApplicationContext());
      if (info != null) {
        if (inputLatitude != null) inputLatitude.setText(String.valueOf(info.latitude));
        if (inputLongitude != null) inputLongitude.setText(String.valueOf(info.longitude));
        if (inputAltitude != null) inputAltitude.setText(String.valueOf(info.altitude));
      }
    } else {
      if (inputLatitude != null) {
        inputLatitude.setVisibility(View.GONE);
        inputLatitude.setEnabled(true);
      }
      if (inputLongitude != null) {
        inputLongitude.setVisibility(View.GONE);
        inputLongitude.setEnabled(true);
      }
      if (inputAltitude != null) {
        inputAltitude.setVisibility(View.GONE);
        inputAltitude.setEnabled(true);
      }
    }
    // Mirrors the visibility rule above so that toggling the switch shows or hides the three
    // fields immediately.
    switch_fakeLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
          if (inputLatitude != null) {
            inputLatitude.setVisibility(View.VISIBLE);
            inputLatitude.setEnabled(true);
          }
          if (inputLongitude != null) {
            inputLongitude.setVisibility(View.VISIBLE);
            inputLongitude.setEnabled(true);
          }
          if (inputAltitude != null) {
            inputAltitude.setVisibility(View.VISIBLE);
            inputAltitude.setEnabled(true);
          }
        } else {
          if (inputLatitude != null) {
            inputLatitude.setVisibility(View.GONE);
            inputLatitude.setEnabled(true);
          }
          if (inputLongitude != null) {
            inputLongitude.setVisibility(View.GONE);
            inputLongitude.setEnabled(true);
          }
          if (inputAltitude != null) {
            inputAltitude.setVisibility(View.GONE);
            inputAltitude.setEnabled(true);
          }
        }
      }
    });


    // set seekbar for PeaksProximityThreshold
    final SeekBar seekBarPeaksProximityTH = dialog.findViewById(R.id.peaks_proximity_th_seekbar);
    final TextView text_seekBarPeaksProximityTH = dialog.findViewById(R.id.peaks_proximity_th_seekbar_value);
    // ConfigConfirmListener receives these value TextViews rather than the SeekBars, so the label
    // text written by the seek bar listeners is what it reads on confirm.
    seekBarPeaksProximityTH.setOnSeekBarChangeListener(new FloatSeekBarListener(this, text_seekBarPeaksProximityTH));

    // set seekbar for GM alignments
    final SeekBar seekBarGmAlignment = dialog.findViewById(R.id.gm_alignments_seekbar);
    final TextView text_seekBarGmAlignment = dialog.findViewById(R.id.gm_alignments_seekbar_value);
    seekBarGmAlignment.setOnSeekBarChangeListener(new IntSeekBarListener(this, text_seekBarGmAlignment));

    RadioGroup radioGroupConfig = dialog.findViewById(R.id.config_type_group);
    // AreaUtils.getModeRadioId maps the stored mode index to a radio button id; when no view has
    // that id, no config radio button is checked.
    RadioButton radioButton = dialog.findViewById(AreaUtils.getModeRadioId(WelbeTia.sourceModeIndex));
    if (radioButton != null)
      radioButton.setChecked(true);

    RadioGroup releaseVersionRadioGroup = dialog.findViewById(R.id.menu_config_version_group);
    RadioButton debugRadioButton = dialog.findViewById(R.id.item_debug);
    RadioButton releaseRadioButton = dialog.findViewById(R.id.item_release);
    if (WelbeTia.debugMode)
      debugRadioButton.setChecked(true);
    else
      releaseRadioButton.setChecked(true);

    RadioGroup pixelsPerDegreeGroup = dialog.findViewById(R.id.menu_config_pixels_group);
    RadioButton items_10_Radio = dialog.findViewById(R.id.item_pixels_10);
    RadioButton items_05_Radio = dialog.findViewById(R.id.item_pixels_5);
    // Any stored value other than 10 is shown as the 5 pixels-per-degree option.
    if (WelbeTia.pixelsPerDegree == 10)
      items_10_Radio.setChecked(true);
    else
      items_05_Radio.setChecked(true);

    // The cast truncates to the lower half step, so peaksProximity 1.3 gives progress 2. The explicit
    // setText then shows the stored value itself. It also covers the case where setProgress leaves
    // the progress unchanged and fires no callback.
    seekBarPeaksProximityTH.setProgress((int) (WelbeTia.peaksProximity / 0.5f));
    String value = String.valueOf(WelbeTia.peaksProximity);
    text_seekBarPeaksProximityTH.setText(value);

    // alignmentCandidates is used as the progress unscaled, unlike peaksProximity. The label is
    // again set directly so that it is correct even when no progress callback fires.
    seekBarGmAlignment.setProgress(WelbeTia.alignmentCandidates);
    value = String.valueOf(WelbeTia.alignmentCandidates);
    text_seekBarGmAlignment.setText(value);

    // Reads from the "WelbeTiaConfig" preferences loaded in onResume, and falls back to 162 when
    // "defaultCVThreshold" is absent.
    final int defaultCVThreshold = preferences.getInt("defaultCVThreshold", 162);
    SeekBar newmodelThreshold = dialog.findViewById(R.id.new_model_threshold);
    TextView newmodelThresholdValue = dialog.findViewById(R.id.model_threshold_seekBar_value);
    newmodelThreshold.setProgress(defaultCVThreshold);
    newmodelThresholdValue.setText(String.valueOf(defaultCVThreshold));
    // Only the label is updated while dragging. The SeekBar itself is passed to
    // ConfigConfirmListener, which reads its progress on confirm.
    newmodelThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        newmodelThresholdValue.setText(String.valueOf(i));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    Button button_cancel = dialog.findViewById(R.id.btn_cancel);
    Button button_confirm = dialog.findViewById(R.id.btn_confirm);

    button_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel only dismisses the dialog, so no widget change reaches WelbeTia.
        dialog.dismiss();
      }
    });

    button_confirm.setOnClickListener(new ConfigConfirmListener(this, radioGroupConfig,
            text_seekBarPeaksProximityTH, text_seekBarGmAlignment, releaseVersionRadioGroup,
            pixelsPerDegreeGroup, newmodelThreshold, dialog, switch_gyroscope, switch_fakeLocation,
            inputLatitude, inputLongitude, inputAltitude));

    dialog.show();
    // Once the dialog is shown, the navigation strategy marks the WelbeTia item as both selected
    // and checked.
    NavigationStrategy navigationStrategy = WelbeTia.navigationStrategy;
    navigationStrategy.selectedItemId = R.id.nav_welbetia;
    navigationStrategy.checkedItemId = R.id.nav_welbetia;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Tablets are locked to landscape, and phones to portrait in either orientation following the
    // sensor.
    if (AreaUtils.isTablet(this)) {
      //to enable landscape mode
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    // WelbeTia.displaySize is derived from the screen size on every creation, before the layout is
    // set.
    WelbeTia.displaySize = PreviewSize.from(AreaUtils.getScreenSize(this));

    setContentView(R.layout.activity_landing);

    // Drawer
    drawerLayout = findViewById(R.id.drawer_layout);
    // The same NavigationStrategy object serves as the drawer listener and, below, as the menu
    // item listener, so the two share its selected and checked ids.
    drawerLayout.addDrawerListener(WelbeTia.navigationStrategy);
    versionDetails = findViewById(R.id.version_details);

    // Navigation drawer
    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(WelbeTia.navigationStrategy);
    navigationMenu = navigationView.getMenu();
    // Associate this activity with the navigation strategy
    NavigationStrategy navigationStrategy = WelbeTia.navigationStrategy;
    // The weak reference lets the static strategy reach this activity without keeping it from
    // being garbage collected.
    navigationStrategy.activityReference = new WeakReference<>(this);
    navigationStrategy.selectedItemId = R.id.nav_landing;
    navigationStrategy.checkedItemId = R.id.nav_landing;

    hamburgerButton = findViewById(R.id.hamburger_button);
    // The hamburger button starts hidden and the drawer locked closed; onResume then shows or
    // keeps hiding them based on the "debugOptions" preference.
    hamburgerButton.setVisibility(View.GONE);
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  public void onDownloadMapsButtonClick(View view) {
    Intent intent = new Intent(LandingActivity.this, DownloadActivity.class);
    startActivity(intent);
  }

  public void onGalleryClick(View view) {
    Bundle params = new Bundle();
    // Logs the "gallery_open" analytics event with empty parameters before the gallery opens.
    WelbeTia.analytics.logEvent("gallery_open", params);

    Intent intent = new Intent(this, ImageGalleryActivity.class);
    startActivity(intent);
  }

  public void onHamburgerButtonClicked(View view) {
    drawerLayout.openDrawer(GravityCompat.START);
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    versionDetails.setText("version 2.1.9-beta");
    // Draws a shadow with radius 5 and offset (0, 1) behind the version text.
    versionDetails.setShadowLayer(5, 0, 1,
            ContextCompat.getColor(this, R.color.black_overlay));

    /* The task runs in the background so that it does not block the UI thread. */
    CompassOverlay displayStrategy = WelbeTia.displayStrategy;

    // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
    // instead of queuing behind them on the default serial executor.
    new PaintLoadTask(displayStrategy, this.getApplicationContext())
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void onReplaySeqButtonClicked(View view) {
    // Without WRITE_EXTERNAL_STORAGE, this shows a rationale whose button requests the permission
    // with request code 3, and then returns. The view argument is never read, so
    // onRequestPermissionsResult can call this with null.
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(true);
      builder.setTitle(getString(R.string.rationale_title_storage));
      builder.setMessage(getString(R.string.rationale_storage));
      builder.setPositiveButton(getString(R.string.generic_got_it),
              new RequestPermissionListener(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 3));
      AlertDialog alert = builder.create();
      alert.show();
      return;
    }

    final Intent dirChooserIntent = new Intent(this, DirectoryChooserActivity.class);

    final DirectoryChooserConfig.Builder config = DirectoryChooserConfig.builder();

    // The "Sequences" folder under the base directory is created and prepared before the chooser
    // opens there as its starting directory.
    File sequences = new File(AreasPreferences.getBaseDirectory(), "Sequences");
    AreasPreferences.ensureDir(sequences);
    AreasPreferences.prepareDirectory(sequences);

    dirChooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config
            .initialDirectory(sequences.getAbsolutePath())
            .newDirectoryName("New Folder")
            .allowReadOnlyDirectory(true)
            .allowNewDirectoryNameModification(true)
            .build());
    // Request code 0 is the directory chooser branch of onActivityResult.
    startActivityForResult(dirChooserIntent, 0);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // When request is canceled, the results array are empty
    for (int i = 0; i < grantResults.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        boolean showRationale = ActivityCompat
                .shouldShowRequestPermissionRationale(this, permissions[i]);
        if (!showRationale) {
          // user also CHECKED "never ask again"
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setCancelable(false);
          builder.setTitle(getString(R.string.rationale_title_denial));
          builder.setMessage(getString(R.string.rationale_denial));

          builder.setPositiveButton(getString(R.string.generic_yes),
                  new SettingsIntentListener(this));
          AlertDialog alert = builder.create();
          alert.show();
        }
        return;
      }
    }

    // Only request code 3 is handled: it runs the replay again, and the replay re-checks the
    // permission itself, so a cancelled request with empty results shows the rationale again.
    switch (requestCode) {
      case 3:
        onReplaySeqButtonClicked(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Configuration of GUI
    boolean showDebugOptions = getBaseContext()
            .getSharedPreferences("preference_file_key", MODE_PRIVATE)
            .getBoolean("debugOptions", false);
    // "debugOptions" is read from "preference_file_key" on each resume. When it is off, the button
    // becomes INVISIBLE, which keeps its layout space, rather than GONE as in onCreate.
    if (showDebugOptions) {
      hamburgerButton.setVisibility(View.VISIBLE);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    } else {
      hamburgerButton.setVisibility(View.INVISIBLE);
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // The debug config lives in "WelbeTiaConfig", separate from "preference_file_key". Each
    // default is the field's current value, so a missing key leaves that WelbeTia field unchanged.
    preferences = getSharedPreferences("WelbeTiaConfig", MODE_PRIVATE);
    WelbeTia.sourceModeIndex = preferences.getInt("defaultCVconfig", WelbeTia.sourceModeIndex);
    WelbeTia.peaksProximity = preferences.getFloat("defaultCVpeaksProximity", WelbeTia.peaksProximity);
    WelbeTia.alignmentCandidates = preferences.getInt("defaultCValignments", WelbeTia.alignmentCandidates);
    WelbeTia.debugMode = preferences.getBoolean("defaultCVdebugVersion", WelbeTia.debugMode);
    // One stored value sets both PanoramaGenerator.pixelsPerDegree and WelbeTia.pixelsPerDegree.
    PanoramaGenerator.pixelsPerDegree = WelbeTia.pixelsPerDegree = preferences.getInt("defaultCVpixelsPerDegree", WelbeTia.pixelsPerDegree);

    // Clears every check mark so that no drawer item still appears checked when this screen
    // returns to the front.
    if (navigationMenu != null) {
      for (int i = 0; i < navigationMenu.size(); i++) {
        MenuItem item = navigationMenu.getItem(i);
        item.setChecked(false);
      }
    }

    // Update the navigation strategy's activity reference after an activity recreation
    NavigationStrategy navigationStrategy = WelbeTia.navigationStrategy;
    navigationStrategy.activityReference = new WeakReference<>(this);
    navigationStrategy.selectedItemId = R.id.nav_landing;
    navigationStrategy.checkedItemId = R.id.nav_landing;

    // An unparsable "peak" descriptor marks the stored maps as outdated
    boolean mapsOutdated = false;
    try {
      File temp = StorageFiles.getExternalAreasDirectory(this);
      // A null areas directory is treated as empty, so the scan is skipped.
      File[] peakFiles = temp == null ? new File[0] : temp.listFiles();
      if (peakFiles != null && peakFiles.length != 0) {
        try {
          // The scan stops at the first "peak" entry whose first line is non-empty. That line
          // decides the result: it parses as JSON, so the maps are kept, or it fails to parse, so
          // they are marked outdated. Files with no such entry are skipped, and the scan moves on
          // to the next file.
          filesLoop:
          for (File f : peakFiles) {
            if (f == null) {
              continue;
            }
            InputStream ph = new FileInputStream(f);
            TarArchiveInputStream ais = new TarArchiveInputStream(ph);
            TarArchiveEntry te;
            while ((te = ais.getNextTarEntry()) != null) {
              if (te.getName().equals("peak")) {
                // reading the peak maps descriptor file
                int size = (int) te.getSize();
                byte[] bufferBytes = new byte[size];
                ais.read(bufferBytes, 0, size);
                ph.close();
                InputStream is = new ByteArrayInputStream(bufferBytes);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                if (line != null && !line.isEmpty()) {
                  try {
                    new JSONObject(line);
                    break filesLoop;
                  } catch (JSONException e) {
                    mapsOutdated = true;
                    break filesLoop;
                  }
                }
              }
            }
            ph.close();
          }
        } catch (IOException e) {
          // A read failure leaves mapsOutdated false, so the maps are kept.
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      // Any exception other than an IOException in the loop is reported to Crashlytics.
      // mapsOutdated keeps any value already set before the failure.
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    if (mapsOutdated) {
      // The dialog cannot be cancelled, so the user has to press its button, which starts a fresh
      // LandingActivity.
      AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme);
      builder.setView(R.layout.dialog_with_one_button);
      builder.setCancelable(false);
      final AlertDialog dialog = builder.create();
      if (dialog.getWindow() != null) {
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.25f);
      }
      dialog.show();
      Button dialogButton = dialog.findViewById(R.id.centeredButton);
      if (dialogButton != null) {
        dialogButton.setOnClickListener(new DismissDialogListener(dialog) {
          @Override
          public void onClick(View v) {
            // Runs DismissDialogListener's own click handling first, and only then starts the new
            // landing screen.
            super.onClick(v);
            Intent intent = new Intent(LandingActivity.this, LandingActivity.class);
            startActivity(intent);
          }
        });
      }
      TextView textView = dialog.findViewById(R.id.title);
      if (textView != null) textView.setText(R.string.attention);
      textView = dialog.findViewById(R.id.msg);
      if (textView != null) textView.setText(R.string.msg_outdated_maps_deleted);

      // Deletion runs only when the areas directory is non-empty. It then removes every file in
      // that directory, every ".info" file in the internal files directory, and
      // "areasDescriptor.json", in that order.
      File temp = StorageFiles.getExternalAreasDirectory(this);
      File[] peakFiles = temp == null ? new File[0] : temp.listFiles();
      if (peakFiles != null && peakFiles.length != 0) {
        for (File f : peakFiles) {
          AreasPreferences.deleteFile(f);
        }

        for (File f : getFilesDir().listFiles()) {
          if (FilenameUtils.getExtension(f.getName()).equals("info")) {
            AreasPreferences.deleteFile(f);
          }
        }

        AreasPreferences.deleteFile(new File(getFilesDir(), "areasDescriptor.json"));
      }
    }

    if (!missingSdDialogShown) {
      Context context = getApplicationContext();
      // The dialog is built only when external storage is selected, the external areas directory
      // cannot be resolved, and downloaded areas exist.
      boolean showDialog = !AreasPreferences.isInternalStorageSelected(context)
              && StorageFiles.getExternalAreasDirectory(context) == null
              && AreaUtils.hasDownloadedAreas(context);
      if (showDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme);
        builder.setView(R.layout.dialog_error);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        AreaUtils.setDialogTexts(dialog, R.string.missing_sd_title,
                AreaUtils.hasDownloadedAreas(getApplicationContext())
                        ? R.string.missing_sd_with_areas_description
                        : R.string.missing_sd_description);
        Button dialogButton = dialog.findViewById(R.id.btn_negative);
        if (dialogButton != null) {
          dialogButton.setText(R.string.user_wants_to_insert_sd);
          // The negative button uses DismissDialogListener, and the positive button uses
          // SwitchToInternalStorageListener with this dialog.
          dialogButton.setOnClickListener(new DismissDialogListener(dialog));
        }
        dialogButton = dialog.findViewById(R.id.btn_positive);
        if (dialogButton != null) {
          dialogButton.setText(R.string.change_areas_storage_to_internal);
          dialogButton.setOnClickListener(new SwitchToInternalStorageListener(this, dialog));
        }
        // The flag is set only when the dialog was built, so the check repeats on every resume
        // until that happens.
        missingSdDialogShown = true;
      }
    }


    // Once per process, move the areas found in the other storage location
    if (!areasMigrated) {
      Context context = getApplicationContext();
      boolean useInternal = AreasPreferences.isInternalStorageSelected(context);

      // Migration is attempted only when no downloaded areas are found. It copies from the other
      // storage location, not the selected one: external when internal is selected, internal
      // otherwise.
      if (!AreaUtils.hasDownloadedAreas(context)) {
        File from;
        if (useInternal) {
          from = StorageFiles.getExternalAreasDirectory(context);
        } else {
          from = StorageFiles.getInternalAreasDirectory(context);
        }
        // The source must exist and have a non-empty listing; a null directory or null listing
        // skips migration.
        if (from != null && from.exists()
                && from.listFiles() != null
                && from.listFiles().length != 0)
          AreasPreferences.migrateAreas(from);
      }

      // The flag is set even when nothing was migrated or the hasDownloadedAreas check blocked it, so this
      // block runs at most once per process.
      areasMigrated = true;
    }
  }

  public void onSettingsButtonClick(View view) {
    Intent intent = new Intent(LandingActivity.this, SettingsActivity.class);
    startActivity(intent);
  }

  public void onUploadClick(View v) {
    Bundle params = new Bundle();
    // Logs the "peaks_from_pics_open" analytics event with empty parameters before the upload
    // screen opens.
    WelbeTia.analytics.logEvent("peaks_from_pics_open", params);

    Intent intent = new Intent(this, UploadImageActivity.class);
    startActivity(intent);
  }

  public void onWhatIsNewButtonClick(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme);
    builder.setView(R.layout.dialog_what_is_new);
    builder.setCancelable(true);
    final AlertDialog dialog = builder.create();
    // The dialog's icon is hidden. The negative button dismisses the dialog and then sends
    // feedback, and the positive button only dismisses it.
    AreaUtils.setDialogTexts(dialog, R.string.what_is_new, R.string.what_is_new_content);
    ImageView imageView = dialog.findViewById(R.id.dialog_alert_icon);
    if (imageView != null) {
      imageView.setVisibility(View.GONE);
    }
    Button dialogButton = dialog.findViewById(R.id.btn_negative);
    if (dialogButton != null) {
      dialogButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          dialog.dismiss();
          AreaUtils.sendFeedback(LandingActivity.this);
        }
      });
      dialogButton.setText(R.string.feedback_title);
    }
    dialogButton = dialog.findViewById(R.id.btn_positive);
    if (dialogButton != null) {
      dialogButton.setOnClickListener(new DismissDialogListener(dialog));
      dialogButton.setText(R.string.generic_accept);
    }
  }
}
