/*
 * Shows downloadable areas in two tabs: every listed area in one, and only areas stored on the
 * device or being downloaded in the other. It also lets the user choose whether areas are kept on
 * internal or SD storage. On each resume it clears the shared static areas list, reloads it off
 * the main thread through LoadAreasTask and registers receivers for download-status and area-move
 * broadcasts; onPause unregisters them. Status changes go through applyStatus, which updates the
 * area, statusMap and downloadedAreaIds, and then through updateAreaInFragments, which inserts,
 * updates or removes the area in each tab's list. Storage changes go through showStorageDialog and
 * applyStorageChange, which either start MoveAreasService or only flip a preference.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.services.DownloadService;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.services.SDStatusBroadCastReceiver;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.overlay.activity.AreaItem;
import app.overlay.activity.DismissAndBackKeyListener;
import app.overlay.activity.DismissKeyListener;
import app.overlay.activity.ExpandSearchRunnable;
import app.overlay.activity.PendingMoveAction;
import app.overlay.activity.RequestPermissionListener;
import app.overlay.activity.StartDownloadListener;
import app.overlay2.AreasPreferences;
import app.overlay2.DismissDialogListener;
import app.overlay2.StorageFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of Areas to download. This activity
 * uses the tab UI metaphor, each tab being a separate list. Bundle argument
 * "FragmentPosition" represents which category this list aims to present.
 */

public class DownloadActivity extends AppCompatActivity
        implements SDStatusBroadCastReceiver.StorageStateListener {

    public static final String className = DownloadActivity.class.getName();
    /**
     * Request code passed to requestPermissions in onResume and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 0;
    /**
     * Static, so it is shared by every instance of this activity. onResume clears it,
     * LoadAreasTask.onProgressUpdate inserts each area at its incrementalID, and StatusReceiver
     * looks areas up by that same incrementalID.
     */
    public static ArrayList<AreaItem> areas = new ArrayList<>();
    public ViewPager viewPager;
    public Context context;
    public BroadcastReceiver statusReceiver;
    public MoveAreasReceiver moveReceiver;
    /**
     * Assigned in onResume to the same map object as DownloadService.areaStatuses, so the puts and
     * removes in applyStatus act on that shared map. Keys are area ids; values are the status
     * strings handled in applyStatus.
     */
    public Map<String, String> statusMap;
    /**
     * Ids of areas stored on the device, read again in each onResume. applyStatus adds an id when
     * a download reaches 100 and removes it on deletion; showMissingSdDialog clears it.
     */
    public List<String> downloadedAreaIds = new ArrayList<>();
    /**
     * Restored from the saved bundle. While it is non-empty, every LoadAreasTask progress update
     * expands the search view again.
     */
    public String searchQuery = null;
    public MenuItem searchMenuItem;
    public SearchView searchView;
    /**
     * Index of the selected tab. It is saved and restored across recreation, and the search item
     * is hidden whenever it is not 0.
     */
    public int currentPosition;
    public MenuItem storageMenuItem;
    public TextView memoryBox;
    /**
     * Stops a second error dialog from being prepared while one is pending; the dialog's OK button
     * resets it.
     */
    public boolean errorDialogShowing = false;
    /**
     * Result of the last LoadAreasTask. It stays false until onPostExecute, so applyStatus and
     * updateAreaInFragments treat the load as failed while loading is still running.
     */
    public boolean loadSucceeded = false;

    /**
     * Static entry point used by MoveAreasReceiver to refresh the free-space text of a given
     * activity.
     */
    public static void refreshMemory(DownloadActivity context) {
        context.updateMemoryBox();
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes an expanded search. Later presses open LandingActivity
        // with NEW_TASK | CLEAR_TOP, which clears activities above an existing LandingActivity in
        // its task. super is not called, so the default back handling does not run.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            Intent intentToLandingPage = new Intent(DownloadActivity.this, LandingActivity.class);
            intentToLandingPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentToLandingPage);
        }
    }

    /**
     * Setup complete activity
     *
     * @param savedInstanceState : contains the current state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the search text and tab, builds the toolbar, pager and tabs, reacts to the
        // launching intent's action, and on Android 13 and later explains the notification
        // permission before requesting it.
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_download);

        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            if (savedInstanceState.containsKey("SEARCH_QUERY")) {
                searchQuery = savedInstanceState.getString("SEARCH_QUERY");
            }
            if (savedInstanceState.containsKey("currentFragment")) {
                currentPosition = savedInstanceState.getInt("currentFragment");
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final SectionsAdapter sectionsAdapter = new SectionsAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.container);
        // With only two pages, a limit of 2 keeps both fragments alive, so findFragmentByTag can
        // reach the hidden tab when areas change.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(sectionsAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching tabs closes the search, so a filter typed on one tab does not carry
                // over to the other. Search is shown only on tab 0, the list of areas available
                // for download.
                currentPosition = position;
                if (searchMenuItem != null) {
                    searchMenuItem.collapseActionView();
                }
                switch (position) {
                    case 0:
                        if (searchMenuItem != null) {
                            searchMenuItem.setVisible(true);
                        }
                        break;
                    case 1:
                        if (searchMenuItem != null) {
                            searchMenuItem.setVisible(false);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final TabLayout tabs = findViewById(R.id.tabs);
        // Tab labels come from SectionsAdapter.getPageTitle.
        tabs.setupWithViewPager(viewPager);

        if (getIntent() != null) {
            if ("serviceInfo".equals(getIntent().getAction())) {
                // The "serviceInfo" action opens the activity on the second tab, the downloaded
                // areas.
                viewPager.setCurrentItem(1);
            }

            if ("DELETE_AREAS_STORAGE_CHANGED_NOTIFICATION".equals(getIntent().getAction())) {
                // When the activity is launched with this action, the notification posted with id
                // 3 is cancelled.
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(3);
                }
            }
        }

        memoryBox = findViewById(R.id.memory_box);

        // POST_NOTIFICATIONS exists from API 33. The dialog cannot be cancelled by touching
        // outside it, and its only button requests the permission through
        // RequestPermissionListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);

            if (result != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);

                String title = getString(R.string.rationale_title_notification);
                builder.setTitle(title);
                String msg = getString(R.string.rationale_notification);
                builder.setMessage(msg);

                String positiveText = getString(R.string.generic_got_it);
                builder.setPositiveButton(positiveText, new RequestPermissionListener(DownloadActivity.this, Manifest.permission.POST_NOTIFICATIONS));

                AlertDialog dialog = builder.create();

                dialog.setOnKeyListener(new DismissKeyListener(DownloadActivity.this, dialog));
                dialog.setOnKeyListener(new DismissAndBackKeyListener(DownloadActivity.this));

                dialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflates the menu, wires search filtering to the current tab, and hides or wires the
        // storage item depending on the device's storage option.
        getMenuInflater().inflate(R.menu.menu_download, menu);

        // Reference to back button and its onClickListener
        MenuItem home = menu.findItem(mbanje.kurt.fabbutton.R.id.home);
        if (home != null) {
            home.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The home item reuses the back-press behaviour: it collapses the search
                    // first, otherwise it goes to the landing page.
                    onBackPressed();
                    return true;
                }
            });
        }

        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Integer.MAX_VALUE lets the expanded search field take the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only closes the field. Filtering has already happened on each text
                // change, and returning false leaves the default SearchView handling in place.
                searchMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter list depending on partial or full string
                DownloadFragment list = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), viewPager.getCurrentItem()));
                if (list != null) {
                    list.filterAreas(newText);
                }
                return true;
            }
        });

        // The menu is built after the pager, so a restored tab 1 needs the search item hidden here
        // as well as in onPageSelected.
        if (currentPosition != 0){
            searchMenuItem.setVisible(false);
        }

        storageMenuItem = menu.findItem(R.id.storageOption);


        // The storage option is read once and captured by the click listener; onMediaStateChanged
        // replaces the listener when media state changes.
        final StorageFiles.StorageOption storageOption = StorageFiles.getStorageOption(getApplicationContext());

        if (StorageFiles.StorageOption.ONLY_INTERNAL.equals(storageOption) || StorageFiles.StorageOption.INTERNAL_OPTION_TO_MOVE_APP.equals(storageOption)) {
            storageMenuItem.setVisible(false);
        } else {
            storageMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    handleStorageOption(DownloadActivity.this, storageMenuItem, storageOption);
                    return false;
                }
            });
        }

        return true;
    }

    /**
     * Offers two choices when SD storage is expected but missing: keep waiting, or switch to
     * internal storage. Switching forgets every downloaded area, marks each one as no longer
     * offline, pushes it to both tabs, and records internal as the selected storage.
     */
    public void showMissingSdDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this, R.style.AppTheme);
        builder.setView(R.layout.dialog_error);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        // The description differs when areas are already downloaded, because switching would drop
        // them.
        if (AreaUtils.hasDownloadedAreas(getApplicationContext())) {
            AreaUtils.setDialogTexts(dialog, R.string.missing_sd_title, R.string.missing_sd_with_areas_description);
        } else {
            AreaUtils.setDialogTexts(dialog, R.string.missing_sd_title, R.string.missing_sd_description);
        }

        final Button negativeButton = dialog.findViewById(R.id.btn_negative);
        if (negativeButton != null) {
            negativeButton.setText(R.string.user_wants_to_insert_sd);
            negativeButton.setOnClickListener(new DismissDialogListener(dialog));
        }

        final Button positiveButton = dialog.findViewById(R.id.btn_positive);
        if (positiveButton != null) {
            positiveButton.setText(R.string.change_areas_storage_to_internal);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With nothing downloaded, only the preference changes. Otherwise the stored
                    // records are cleared first, and the id list is emptied after the loop so the
                    // loop can still match ids.
                    if (!downloadedAreaIds.isEmpty()) {
                        AreaUtils.clearDownloadedAreas(getApplicationContext());

                        for (final AreaItem area : areas) {
                            if (downloadedAreaIds.contains(area.id)) {
                                area.setAvailableOffline(false);

                                // The status is recomputed from the offline flag that was just
                                // set, so the tabs show the area as not offline.
                                if (area.isAvailableOffline()) {
                                    area.status = AreaItem.OfflineStatus.OFFLINE_OK;
                                } else {
                                    area.status = AreaItem.OfflineStatus.NOT_OFFLINE;
                                }
                                updateAreaInFragments(area);
                            }
                        }
                        downloadedAreaIds.clear();
                    }
                    AreasPreferences.setInternalSelected(getApplicationContext(), true);
                    updateMemoryBox();
                    dialog.dismiss();
                }
            });
        }
    }

    public final void updateMemoryBox() {
        // A negative value from getStorageSpace is shown as storage unavailable. Otherwise the
        // number is formatted with the user's locale grouping and followed by the memory_bar
        // string, for example 12345 becomes "12,345 " plus that label in an English locale.
        long availableSpace = StorageFiles.getStorageSpace(getApplicationContext());

        if (availableSpace >= 0) {
            Context appContext = getApplicationContext();
            Locale currLocale;

            // From API 24 the configuration holds a locale list and the first entry is used; older
            // versions expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currLocale = appContext.getResources().getConfiguration().getLocales().get(0);
            } else {
                currLocale = appContext.getResources().getConfiguration().locale;
            }

            NumberFormat nf = NumberFormat.getNumberInstance(currLocale);
            String formattedNumber = nf.format(availableSpace);

            memoryBox.setText(String.format("%s %s", formattedNumber, getResources().getString(R.string.memory_bar)));
        } else {
            memoryBox.setText(R.string.storage_not_available);
        }
    }

    /**
     * Rebuilds the tag FragmentPagerAdapter assigns to its fragments. For example, view id 7 and
     * index 1 give "android:switcher:7:1". It only matches while the pager uses
     * FragmentPagerAdapter.
     */
    public static String makeFragmentTag(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Dispatches on the enum's ordinal, so the cases depend on the declaration order of
     * StorageOption. Ordinals 0 and 1 hide the item, 2 reports a missing SD card, 3 and 4 open the
     * dialog with the internal-storage preference and externalAvailable false, and 5 and 6 use the
     * emulated-internal preference with externalAvailable true.
     */
    public static void handleStorageOption(final DownloadActivity context, MenuItem storageMenuItem, StorageFiles.StorageOption storageOption) {
        switch (storageOption.ordinal()) {
            case 0:
            case 1:
                storageMenuItem.setVisible(false);
                break;
            case 2:
                context.showMissingSdDialog();
                break;
            case 3:
            case 4:
                boolean usersChoiceInternal = AreasPreferences.isInternalStorageSelected(context.getApplicationContext());
                context.showStorageDialog(usersChoiceInternal, null, false);
                break;
            case 5:
            case 6:
                context.showStorageDialog(AreasPreferences.isInternalSelectedEmulated(context.getApplicationContext()), null, true);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the storage choice with the current choice preselected. A non-null intent means a
     * download is waiting for this choice: the buttons then read continue or cancel download, and
     * saving passes the intent on so the download starts. When isStorageChangeAllowed is false,
     * both radio buttons and save are disabled and a warning is shown instead.
     */
    public void showStorageDialog(boolean usersChoiceInternal, final Intent intent, final boolean externalAvailable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this, R.style.AppTheme);
        builder.setView(R.layout.dialog_storage_preferences);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        AreaUtils.showDialog(dialog);

        final RadioButton internalButton = dialog.findViewById(R.id.rb_internal_storage);
        if (internalButton != null) {
            internalButton.setChecked(usersChoiceInternal);
        }

        final RadioButton externalButton = dialog.findViewById(R.id.rb_external_storage);
        if (externalButton != null) {
            externalButton.setChecked(!usersChoiceInternal);
        }

        final Button storagePreferencesSaveButton = dialog.findViewById(R.id.btn_save_areas_storage_preferences);
        final Button storagePreferencesCancelButton = dialog.findViewById(R.id.btn_cancel_areas_storage_preferences);

        if (storagePreferencesCancelButton != null) {
            if (intent != null) {
                storagePreferencesCancelButton.setText(R.string.cancel_download);
            }
            storagePreferencesCancelButton.setOnClickListener(new DismissDialogListener(dialog));
        }

        if (intent != null) {
            TextView mainInfo = dialog.findViewById(R.id.tv_mainInfo);
            if (mainInfo != null) {
                // Before a download, the text depends on whether areas are already stored, because
                // changing storage then also moves them.
                if (downloadedAreaIds.isEmpty()) {
                    mainInfo.setText(R.string.user_select_storage);
                } else {
                    mainInfo.setText(R.string.user_new_storage);
                }
            }
        }

        TextView additionalInfo = dialog.findViewById(R.id.tv_additionalInfo);

        if (isStorageChangeAllowed(externalAvailable)) {
            if (storagePreferencesSaveButton != null) {
                if (intent != null) {
                    storagePreferencesSaveButton.setText(R.string.generic_continue);
                }

                storagePreferencesSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (externalAvailable) {
                            // Both branches pass the same arguments except the last one, which
                            // repeats externalAvailable.
                            applyStorageChange(DownloadActivity.this, dialog, usersChoiceInternal, internalButton, intent, true);
                        } else {
                            applyStorageChange(DownloadActivity.this, dialog, usersChoiceInternal, internalButton, intent, false);
                        }
                    }
                });
            }

            if (additionalInfo != null) {
                additionalInfo.setVisibility(View.GONE);
            }
        } else {
            if (additionalInfo != null) {
                // A change is blocked either by a running download or move, or by an SD card that
                // is not available. If there is no SD storage or the SD card is available, the
                // block must come from a pending operation, so the moving-areas warning is shown.
                if (!AreasPreferences.hasSdStorage(getBaseContext())
                        || AreasPreferences.isSdAvailable(getApplicationContext())) {
                    additionalInfo.setText(R.string.areas_storage_warning_moving_areas);
                } else {
                    additionalInfo.setText(R.string.areas_storage_warning_sd_not_available);
                }
            }

            if (internalButton != null) {
                internalButton.setEnabled(false);
            }

            if (externalButton != null) {
                externalButton.setEnabled(false);
            }

            if (storagePreferencesSaveButton != null) {
                storagePreferencesSaveButton.setEnabled(false);
                // A disabled button keeps its text color, so it is greyed explicitly.
                storagePreferencesSaveButton.setTextColor(ContextCompat.getColor(WelbeTia.appContext, R.color.light_grey));
            }
        }
    }

    public static void applyStorageChange(final DownloadActivity context, final AlertDialog dialog, boolean usersChoiceInternal, final RadioButton internalButton, final Intent intent, boolean externalAvailable) {
        // Dismisses the dialog first; every path below only shows a toast, starts a service or
        // starts the download.
        dialog.dismiss();

        // XOR is true only when the checked button differs from the stored choice. For example, a
        // stored choice of internal (true) with internal unchecked (false) gives true, which means
        // a change.
        boolean internalStorageChanged = internalButton.isChecked() ^ usersChoiceInternal;

        if (internalStorageChanged) {
            // Checked again because a download or move may have started while the dialog was open.
            if (context.isStorageChangeAllowed(externalAvailable)) {
                Context appContext = context.getApplicationContext();

                boolean freeSpaceOk = false;
                try {
                    double currentAppSizeInMB;
                    // The size measured is that of the directory the areas currently live in. The
                    // emulated case always measures the external directory; otherwise the
                    // directory follows the stored selection.
                    if (externalAvailable) {
                        currentAppSizeInMB = AreasPreferences.getSizeInMb(StorageFiles.getExternalAreasDirectory(appContext));
                    } else {
                        if (AreasPreferences.isInternalStorageSelected(appContext)) {
                            currentAppSizeInMB = AreasPreferences.getSizeInMb(StorageFiles.getInternalAreasDirectory(appContext));
                        } else {
                            currentAppSizeInMB = AreasPreferences.getSizeInMb(StorageFiles.getExternalAreasDirectory(appContext));
                        }
                    }

                    // Free bytes are divided by 1,000,000, not 1,048,576, and truncated. Example:
                    // 2,500,000,000 free bytes gives 2500 MB. The move may run only when the
                    // destination has at least the areas' size free.
                    long freeSpaceInMB = StorageFiles.getAlternateDir(appContext).getUsableSpace() / (1000 * 1000);
                    freeSpaceOk = freeSpaceInMB >= currentAppSizeInMB;

                } catch (Exception e) {
                    freeSpaceOk = false;
                }
                if (freeSpaceOk) {
                    boolean setToInternal = internalButton.isChecked();
                    // When areas exist they must be copied, so MoveAreasService does the switch.
                    // Otherwise only the preference is flipped and the memory text refreshed at
                    // once.
                    if (AreaUtils.hasDownloadedAreas(context.getApplicationContext())) {
                        Intent intentMoveService = new Intent(context, MoveAreasService.class);
                        intentMoveService.putExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED", externalAvailable);
                        intentMoveService.putExtra("PLens_MOVE_TO_INTERNAL", setToInternal);
                        if (intent != null) {
                            // Runs when MoveAreasReceiver gets the state with ordinal 1, so the
                            // waiting download starts only after the move completes.
                            context.moveReceiver.pendingCallback = new PendingMoveAction(context, intent);
                        }

                        context.startService(intentMoveService);

                        Toast.makeText(context.getApplicationContext(), R.string.change_areas_storage_moving_areas, Toast.LENGTH_SHORT).show();
                    } else {
                        if (externalAvailable) {
                            AreasPreferences.setInternalSelectedEmulated(context.getApplicationContext(), setToInternal);
                        } else {
                            AreasPreferences.setInternalSelected(context.getApplicationContext(), setToInternal);
                        }
                        context.updateMemoryBox();

                        if (intent != null) {
                            DownloadFragment.startDownloadService(intent, context, true, true);
                        }

                        Toast.makeText(context.getApplicationContext(), R.string.change_areas_storage_settings_changed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context.getApplicationContext(), R.string.change_areas_storage_no_space_in_destination, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Tells the user whether a pending download or move, or the missing SD card,
                // blocked the change.
                if (DownloadService.isDownloading() || MoveAreasService.moveInProgress) {
                    Toast.makeText(context.getApplicationContext(), R.string.change_areas_storage_no_possible_while_pending_operations, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context.getApplicationContext(), R.string.change_areas_storage_no_possible_witout_sd, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (intent != null) {
            // The choice did not change, so the waiting download starts right away with the
            // current storage.
            DownloadFragment.startDownloadService(intent, context, true, true);
        }
    }

    /**
     * A change is refused while a download or area move is running. In the emulated case it also
     * needs getExternalFilesDirs to return at least one directory; otherwise it needs the SD card
     * to be available.
     */
    public final boolean isStorageChangeAllowed(boolean externalAvailable) {
        boolean storageChangeAllowed;

        if (externalAvailable) {
            storageChangeAllowed = !DownloadService.isDownloading() && !MoveAreasService.moveInProgress;

            if (storageChangeAllowed) {
                File[] externalSDs = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
                boolean sd = externalSDs != null && externalSDs.length > 0;
                storageChangeAllowed &= sd;
            }
        } else {
            storageChangeAllowed = !DownloadService.isDownloading() && !MoveAreasService.moveInProgress
                    && AreasPreferences.isSdAvailable(getApplicationContext());
        }
        return storageChangeAllowed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar up arrow behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registrations in onResume, so no broadcast or media callback reaches a
        // paused activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(moveReceiver);
        if (SDStatusBroadCastReceiver.instance == null) {
            SDStatusBroadCastReceiver.instance = new SDStatusBroadCastReceiver();
        }
        SDStatusBroadCastReceiver.listeners.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the WRITE_EXTERNAL_STORAGE request made in onResume below API 33 is handled.
        // Denial, or a result for any other permission, closes the activity, because the
        // free-space text depends on this access.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateMemoryBox();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        // Order matters: the status map and stored ids are read before the load starts, because
        // LoadAreasTask uses both. The receivers are registered after the load starts, and the
        // stored-id check runs last against whatever areas are loaded by then.
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int result = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            updateMemoryBox();
        } else {
            // Below API 33 the free-space text is shown only after storage permission is granted;
            // a missing permission is requested and handled in onRequestPermissionsResult.
            boolean hasReadExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasReadExternalPermission) {
                updateMemoryBox();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_REQUEST_CODE);
            }
        }

        statusMap = DownloadService.areaStatuses;
        downloadedAreaIds = AreaUtils.getDownloadedAreaIds(getApplicationContext());

        // Loading runs off the main thread and lists every area again. Results arrive through
        // onProgressUpdate, and loadSucceeded stays false until onPostExecute.
        areas.clear();
        new LoadAreasTask().execute(downloadedAreaIds);

        // Both receivers listen for the same action. StatusReceiver acts only on intents carrying
        // dataId and dataStatus, and MoveAreasReceiver only on those carrying
        // MOVEMENT_OF_AREAS_BROADCAST_TYPE.
        IntentFilter statusIntentFilter = new IntentFilter("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
        statusReceiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusIntentFilter);

        IntentFilter memoryIntentFilter = new IntentFilter("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
        // A new receiver is made on each resume, so a pendingCallback set on an older receiver is
        // not carried over.
        moveReceiver = new MoveAreasReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(moveReceiver, memoryIntentFilter);

        if (SDStatusBroadCastReceiver.instance == null) {
            SDStatusBroadCastReceiver.instance = new SDStatusBroadCastReceiver();
        }
        // Registers for onMediaStateChanged; removed again in onPause.
        SDStatusBroadCastReceiver.listeners.add(this);

        // Manual check for changes in downloaded areas and downloading areas lists
        List<String> currentAreasThatShouldBePresent = AreaUtils.getDownloadedAreaIds(getBaseContext());
        // containsAll catches added ids and the size test catches removed ones. For example, [a,
        // b] against [a, b, c] fails containsAll, and [a, b, c] against [a, b] passes it but
        // differs in size. Areas not yet published by LoadAreasTask give index -1 and are skipped.
        if (!downloadedAreaIds.containsAll(currentAreasThatShouldBePresent) || downloadedAreaIds.size() != currentAreasThatShouldBePresent.size()) {
            //There are changes on the lists, so make sure the status is updated

            List<AreaItem> itemsToUpdate = new ArrayList<>();

            for (String id : downloadedAreaIds) {
                if (!currentAreasThatShouldBePresent.contains(id)) {
                    int index = findAreaIndex(areas, id);
                    if (index >= 0) {
                        AreaItem area = areas.get(index);
                        applyStatus(area, "deletedStatus", 100);
                        itemsToUpdate.add(area);
                    }
                }
            }

            for (String id : currentAreasThatShouldBePresent) {
                if (!downloadedAreaIds.contains(id)) {
                    int index = findAreaIndex(areas, id);
                    if (index >= 0) {
                        AreaItem area = areas.get(index);
                        applyStatus(area, "startedStatus", 100);
                        itemsToUpdate.add(area);
                    }
                }
            }

            for (AreaItem ai : itemsToUpdate) {
                updateAreaInFragments(ai);
            }
        }

        try {
            // Asks DownloadService to clear its notifications now that the user is looking at the
            // list. A failure to start the service is recorded to Crashlytics instead of crashing
            // the resume.
            Intent serviceIntent = new Intent(this, DownloadService.class);
            serviceIntent.setAction("deleteNotification");
            startService(serviceIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Start service DownloadService.ACTION_DELETE_NOTIFICATIONS on resume");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (searchView != null) {
            // SEARCH_QUERY and currentFragment are read back in onCreate.
            savedInstanceState.putString("SEARCH_QUERY", searchView.getQuery().toString());
        }

        savedInstanceState.putInt("currentFragment", currentPosition);

        savedInstanceState.putSerializable("STATUS_MAP", (Serializable) statusMap);
    }

    /**
     * Applies one status string to an area and keeps statusMap and downloadedAreaIds in step. It
     * returns true only for deletedStatus when the area should leave the list, which
     * StatusReceiver then does. Unknown status strings change nothing and return false.
     */
    public final boolean applyStatus(AreaItem area, String status, int progress) {
        String areaId = area.id;

        boolean removeAreaFromList = false;

        switch (status) {
            case "startedStatus":
                // Started and aborting set progress to -1 and keep the status in statusMap, so a
                // reload reapplies them.
                area.downloading = true;
                area.progressDownload = -1;
                statusMap.put(areaId, status);
                break;
            case "activeStatus":
                // Only progress 100 finishes a download. It records the id, marks the area
                // offline, reads its stored schema version, refreshes free space and drops the
                // status. Any other value, for example 40, stores 40 as progress and keeps the
                // area downloading.
                if (progress == 100) {
                    downloadedAreaIds.add(areaId);
                    area.downloading = false;
                    area.progressDownload = 0;
                    area.setAvailableOffline(true);

                    AreaUtils.getSchemaVersion(area.id, getBaseContext());
                    updateMemoryBox();
                    area.schemaVersion = AreaUtils.getSchemaVersion(areaId, getBaseContext());

                    if (statusMap.containsKey(areaId)) {
                        statusMap.remove(areaId);
                    }
                } else {
                    area.downloading = true;
                    area.progressDownload = progress;
                    area.setAvailableOffline(false);
                    statusMap.put(areaId, status);
                }
                break;
            case "errorDownloadingStatus":
                // Both error statuses and operationCanceled end the download state and drop the
                // status, so a reload shows the area idle.
                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                area.progressDownload = 0;
                area.downloading = false;
                break;
            case "operationCanceled":
                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                area.downloading = false;
                area.progressDownload = 0;
                break;
            case "errorCancelingStatus":
                area.downloading = false;
                area.progressDownload = 0;

                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                break;
            case "abortingStatus":
                area.downloading = true;
                area.progressDownload = -1;
                statusMap.put(areaId, status);
                break;
            case "deletedStatus":
                removeAreaFromList = true;

                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                if (downloadedAreaIds.contains(areaId)) {
                    downloadedAreaIds.remove(areaId);
                }

                // Keep a deleted area listed while the area list loaded and it is not deprecated
                if (!area.isDeprecated() && loadSucceeded) {
                    removeAreaFromList = false;
                }

                area.setAvailableOffline(false);

                area.progressDownload = 0;
                area.downloading = false;
                updateMemoryBox();

                break;
            default:
                break;
        }
        return removeAreaFromList;
    }

    @Override
    public void onMediaStateChanged(String state) {
        final StorageFiles.StorageOption storageOption = StorageFiles.getStorageOption(getApplicationContext());

        if (StorageFiles.StorageOption.ONLY_INTERNAL.equals(storageOption) || StorageFiles.StorageOption.INTERNAL_OPTION_TO_MOVE_APP.equals(storageOption)) {
            if (storageMenuItem != null) {
                storageMenuItem.setVisible(false);
            }
        } else {
            if (storageMenuItem != null) {
                storageMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        handleStorageOption(DownloadActivity.this, storageMenuItem, storageOption);

                        return false;
                    }
                });
            }
        }
        // Only when external storage is selected and the state is a mount or removal action: free
        // space is refreshed, areas recorded as corrupted are marked, and every area is pushed to
        // both tabs.
        if (!AreasPreferences.isInternalStorageSelected(getApplicationContext())
                && (state.equals(Intent.ACTION_MEDIA_MOUNTED) || state.equals(Intent.ACTION_MEDIA_REMOVED) || state.equals(Intent.ACTION_MEDIA_EJECT) || state.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || state.equals(Intent.ACTION_MEDIA_UNMOUNTED))) {
            updateMemoryBox();
            List<String> areasInCorruptedList = AreaUtils.getCorruptedAreaIds(getApplicationContext());
            for (AreaItem area : areas) {
                String id = area.id;
                if (areasInCorruptedList.contains(id)) {
                    area.markCorrupted();
                }

                updateAreaInFragments(area);
            }
        }
    }

    /**
     * Linear search by id; returns -1 when no item matches.
     */
    public final int findAreaIndex(List<AreaItem> list, String areaId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(areaId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Tab 0 holds every area and tab 1 only areas that are offline or downloading. An area already
     * in a tab is updated if it still belongs there and removed otherwise; a missing area is added
     * only if it belongs. Pages not yet created are skipped.
     */
    public final void updateAreaInFragments(AreaItem area) {
        // The bound 2 matches SectionsAdapter.getCount.
        for (int i = 0; i < 2; i++) { // Iterate through the amount of fragments
            FragmentManager fm = getSupportFragmentManager();
            DownloadFragment list = (DownloadFragment) fm.findFragmentByTag(makeFragmentTag(viewPager.getId(), i));

            if (list != null) {
                boolean isInternetAvailable = loadSucceeded;

                int indexOfArea = list.indexOfArea(list.areas, area.id);
                if (indexOfArea >= 0) {

                    if (list.fragmentPosition == 0 || // areas available for download
                            (list.fragmentPosition == 1 && (area.isAvailableOffline() || area.downloading))) // downloaded areas
                    {
                        // Replace the item in place, or move it when its sort position changes.
                        // When the same object is passed back there is no older snapshot to
                        // compare against, because its fields were changed in place, so it always
                        // counts as changed.
                        list.areas.updateItemAt(indexOfArea, area);
                    } else {
                        list.areas.removeItemAt(indexOfArea);
                    }
                } else {
                    if (list.fragmentPosition == 0 || // areas available for download
                            (list.fragmentPosition == 1 && (area.isAvailableOffline() || area.downloading))) // downloaded areas
                    {
                        list.areas.add(area);
                    }
                }

                // The no-connection views are hidden only after a successful load, so a failed
                // load keeps the retry button visible.
                if (isInternetAvailable) {
                    list.noConnectionText.setVisibility(View.GONE);
                    list.retryButton.setVisibility(View.GONE);
                }

                // Adding or updating items can bring back rows the active filter hid, so a
                // non-empty query is applied again.
                if (searchView != null && !searchView.isIconified() && !searchView.getQuery().toString().isEmpty()) {
                    list.filterAreas(searchView.getQuery().toString());
                }
            }
        }
    }

    /**
     * Marker type for MoveAreasReceiver.pendingCallback; the receiver casts it to
     * PendingMoveAction before use.
     */
    public interface PendingAction {
    }

    /**
     * Provides the fragments shown in the tabs
     */
    public class SectionsAdapter extends FragmentPagerAdapter {

        public SectionsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each page receives the launching intent's extras plus FragmentPosition, which the
            // fragment uses to choose its category.
            Fragment frag = new DownloadFragment();
            Bundle args = DownloadActivity.this.getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }

            args.putInt("FragmentPosition", position);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are picked by position; positions past getCount are never requested by the
            // pager.
            switch (position) {
                case 0:
                    return getString(R.string.download_title);
                case 1:
                    return getString(R.string.downloaded_title);
                case 2:
                    return getString(R.string.suggested_title);
            }
            return null;
        }

        @Override
        public int getCount() {
            // The loops over fragments in updateAreaInFragments, onPostExecute, onProgressUpdate
            // and StatusReceiver also stop at 2, so they must change together with this count.
            return 2; // Show two Areas categories to user
        }
    } // End SectionsAdapter

    /**
     * params[0] holds the ids of stored areas. Each area is published as it is built, a final
     * empty publish refreshes both adapters, and the result is false when the area list could not
     * be loaded or an exception occurred.
     */
    public class LoadAreasTask extends AsyncTask<List<String>, AreaItem, Boolean> {
        @Override
        public Boolean doInBackground(List<String>[] params) {
            boolean result = true;

            JSONArray areasList = null;
            try {
                // A null list sends the task to the branch that shows only stored areas.
                areasList = AreaUtils.loadAreasList(getBaseContext());

                if (areasList != null) {

                    // The counter becomes each area's incrementalID and increases only for areas
                    // that parse, so ids stay contiguous. onProgressUpdate inserts at that index,
                    // which requires ids 0, 1, 2 in order: three parsed areas get 0 to 2, and a
                    // stored-only area after them gets 3.
                    int counter = 0;
                    List<String> areasInCorruptedList = AreaUtils.getCorruptedAreaIds(getApplicationContext());
                    for (int i = 0; i < areasList.length(); i++) {
                        AreaItem area = AreaUtils.parseArea((JSONObject) areasList.get(i), counter);
                        if (area != null) {
                            counter++;

                            // For a stored area, the stored schema version and the metadata file's
                            // deprecated flag are read; an unreadable file or bad JSON leaves
                            // deprecated false.
                            if (params[0].contains(area.id)) {
                                area.setAvailableOffline(true);
                                int currentSchemaVersion = AreaUtils.getSchemaVersion(area.id, getBaseContext());
                                area.schemaVersion = currentSchemaVersion;

                                boolean deprecated = false;

                                try {
                                    File infoFile = StorageFiles.getAreaFile(getBaseContext(), area.id);
                                    String jsonStr = null;
                                    try (FileInputStream stream = new FileInputStream(infoFile)) {
                                        jsonStr = IOUtils.toString(stream, "UTF-8");
                                    }
                                    // JSON is parsed only when the text mentions deprecated;
                                    // getBoolean throws a JSONException when the value is not a
                                    // boolean, which the catch absorbs.
                                    if (jsonStr.contains("deprecated")) {
                                        JSONObject metadata = new JSONObject(jsonStr);
                                        deprecated = metadata.getBoolean("deprecated");
                                    }
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                }

                                if (deprecated) {
                                    area.markDeprecated();
                                } else {

                                    // A listed version above the stored one means an update
                                    // exists. For example, listed 5 against stored 4 gives
                                    // OUTDATED, or CORRUPTED_OUTDATED when the area is already
                                    // corrupted.
                                    if (area.version > currentSchemaVersion) {
                                        if (area.isCorrupted()) {
                                            area.status = AreaItem.OfflineStatus.CORRUPTED_OUTDATED;
                                        } else {
                                            area.status = AreaItem.OfflineStatus.OUTDATED;
                                        }
                                    }
                                }
                            }

                            if (areasInCorruptedList.contains(area.id)) {
                                area.markCorrupted();
                            }

                            if (statusMap != null && statusMap.containsKey(area.id)) {
                                String status = statusMap.get(area.id);
                                // Progress -1 makes a saved activeStatus take the in-progress
                                // branch of applyStatus, because only 100 finishes a download.
                                applyStatus(area, status, -1);
                            }
                            publishProgress(area);
                        }
                    }

                    // Stored areas the list no longer contains are loaded from device storage and
                    // marked deprecated. The test is a substring search over the list's JSON text.
                    for (String id : params[0]) {
                        if (!areasList.toString().contains(id)) {
                            AreaItem area = AreaUtils.loadStoredArea(id, counter, getBaseContext());
                            if (area != null) {
                                area.setAvailableOffline(true);

                                if (areasInCorruptedList.contains(area.id)) {
                                    area.markCorrupted();
                                }

                                area.markDeprecated();

                                publishProgress(area);
                                counter++;
                            }
                        }
                    }

                    // An empty publish tells onProgressUpdate to refresh both adapters.
                    publishProgress();
                } else {
                    // false makes onPostExecute show the retry and no-connection views, while
                    // stored areas are still published.
                    result = false;

                    // Without the area list, show only the areas stored on the device
                    int counter = 0;
                    List<String> areasInCorruptedList = AreaUtils.getCorruptedAreaIds(getApplicationContext());
                    for (String id : params[0]) {
                        AreaItem area = AreaUtils.loadStoredArea(id, counter, getBaseContext());
                        if (area != null) {
                            if (areasInCorruptedList.contains(id)) {
                                area.markCorrupted();
                            }
                            area.setAvailableOffline(true);
                            publishProgress(area);
                            counter++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Runs on the main thread after loading. It sets loadSucceeded, hides the loading
            // views on tab 0, and shows retry and no-connection only on tab 0 after a failure.
            loadSucceeded = success;

            for (int i = 0; i < 2; i++) {
                FragmentManager fm = getSupportFragmentManager();
                DownloadFragment list = (DownloadFragment) fm.findFragmentByTag(makeFragmentTag(viewPager.getId(), i));
                if (list != null) {
                    if (list.getArguments().getInt("FragmentPosition") == 0) {
                        if (list.progressFab != null) {
                            list.progressFab.setVisibility(View.GONE);
                        }
                        if (list.downloadingMessage != null) {
                            list.downloadingMessage.setVisibility(View.GONE);
                        }
                    }

                    if (!success && list.getArguments().getInt("FragmentPosition") == 0) {
                        if (list.retryButton != null) {
                            list.retryButton.setVisibility(View.VISIBLE);
                            list.retryButton.setOnClickListener(new StartDownloadListener(list));
                        }
                        if (list.noConnectionText != null) {
                            list.noConnectionText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (list.noConnectionText != null) {
                            list.noConnectionText.setVisibility(View.GONE);
                        }
                        if (list.retryButton != null) {
                            list.retryButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        public void onProgressUpdate(AreaItem[] areaItems) {
            if (areaItems.length > 0) // incremental area to show/update only
            {
                AreaItem area = areaItems[0];

                areas.add(area.incrementalID, area);

                updateAreaInFragments(area);
            } else { // refresh all
                for (int i = 0; i < 2; i++) {
                    DownloadFragment list = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), i));
                    if (list != null) {
                        if (list.adapter != null) {
                            list.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // Runs on every update while a restored query exists. The view is expanded, and
            // ExpandSearchRunnable is posted 100 ms later.
            if (searchQuery != null && !searchQuery.isEmpty() && searchMenuItem != null && searchView != null) {
                searchMenuItem.expandActionView();
                searchView.postDelayed(new ExpandSearchRunnable(DownloadActivity.this), 100);
            }
        }
    }

    public class StatusReceiver extends BroadcastReceiver {
        public StatusReceiver() {
            super();
        }

        /**
         * Handles download status broadcasts: shows an error dialog for failures, then applies the
         * status to the matching area and updates or removes it in the tabs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("dataId")
                    && intent.hasExtra("dataStatus")) {
                int areaId = intent.getIntExtra("dataId", -1);
                String status = intent.getStringExtra("dataStatus");
                // Progress defaults to -1 when absent, which applyStatus treats as in progress for
                // activeStatus.
                int progress = intent.getIntExtra("dataProgress", -1);

                if (status.equals("errorDownloadingStatus") || status.equals("errorCancelingStatus")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this, R.style.AppTheme);
                    builder.setView(R.layout.dialog_with_one_button);
                    builder.setCancelable(true);
                    final AlertDialog dialog = builder.create();

                    int messageId;
                    if (status.equals("errorDownloadingStatus")) {
                        messageId = R.string.download_area_failed;
                    } else {
                        messageId = R.string.cancel_download_failed;
                    }

                    // Only one error dialog is prepared at a time; the OK button clears the flag
                    // so later errors can be shown.
                    if (!errorDialogShowing) {
                        errorDialogShowing = true;

                        AreaUtils.setDialogTexts(dialog, R.string.generic_error, messageId);
                        Button ok = dialog.findViewById(R.id.centeredButton);
                        if (ok != null) {
                            ok.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          errorDialogShowing = false;

                                                          dialog.dismiss();
                                                      }
                                                  }
                            );
                        }
                    }
                }

                // dataId is the area's incrementalID in the current load's list. Unknown ids are
                // ignored.
                AreaItem area = null;
                for (AreaItem item : areas) {
                    if (item.incrementalID == areaId) {
                        area = item;
                        break;
                    }
                }
                if (area != null) {
                    // A true result means the area leaves the shared list and both tabs; the
                    // search filter is applied again afterwards.
                    boolean deleted = applyStatus(area, status, progress);

                    if (!deleted) {
                        updateAreaInFragments(area);
                    } else {
                        areas.remove(area);
                        for (int i = 0; i < 2; i++) {
                            DownloadFragment list = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), i));
                            if (list != null) {
                                int indexOfArea = list.indexOfArea(list.areas, area.id);
                                list.areas.removeItemAt(indexOfArea);
                                if (searchView != null && !searchView.isIconified() && !searchView.getQuery().toString().isEmpty()) {
                                    list.filterAreas(searchView.getQuery().toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    } // End class StatusReceiver

    public class MoveAreasReceiver extends BroadcastReceiver {
        /**
         * Set by applyStorageChange when a download waits for an area move; run and cleared when
         * the move finishes.
         */
        public PendingAction pendingCallback = null;

        public MoveAreasReceiver() {
            super();
        }

        /**
         * Shows move progress in the memory text and, once the move finishes, starts any waiting
         * download and refreshes free space.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if (!intent.hasExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE")) {
                return;
            }

            MoveAreasService.MoveAreasState state = (MoveAreasService.MoveAreasState) intent.getSerializableExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE");

            // Cases follow the declaration order of MoveAreasService.MoveAreasState: 0 shows a
            // changing-storage text, 1 runs the pending download and refreshes, 2 refreshes, and 3
            // shows progress.
            switch (state.ordinal()) {
                case 0:
                    memoryBox.setText(R.string.changing_storage);
                    break;
                case 1:
                    if (pendingCallback != null) {
                        PendingMoveAction pendingMove = (PendingMoveAction) pendingCallback;
                        DownloadFragment.startDownloadService(pendingMove.intent, pendingMove.activity, true, true);

                        pendingCallback = null;
                    }
                    refreshMemory(DownloadActivity.this);
                    // fall through
                case 2:
                    refreshMemory(DownloadActivity.this);
                    break;
                case 3:
                    // Progress defaults to 0; for example, 45 is put into the
                    // changing_storage_with_progress text.
                    int progress = intent.getIntExtra("MOVEMENT_OF_AREAS_PROGRESS", 0);
                    memoryBox.setText(getString(R.string.changing_storage_with_progress, progress));
                    break;
                default:
                    break;
            }
        }
    }
}
