/*
 * Moves every area file listed by AreaUtils.getAreaFileMap into the directory from
 * StorageFiles.getAlternateDir. Progress is reported both in a foreground notification and as
 * local broadcasts, each typed by MoveAreasState. Two boolean intent extras describe the storage
 * pair and the direction. After the loop, these extras and the error flag decide which directory
 * AreasPreferences records, and on success which storage is marked as selected. moveInProgress and
 * notificationBuilder are static; onDestroy reuses the builder to post the final notification
 * again.
 */
package com.welbetia.ar.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.overlay2.AreasPreferences;
import app.overlay2.StorageFiles;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MoveAreasService extends IntentService {

    /**
     * Set while onHandleIntent runs; cleared at its end and again in onDestroy.
     */
    public static boolean moveInProgress = false;
    /**
     * Rebuilt on each run; onDestroy posts from it, so it depends on onHandleIntent having run
     * first.
     */
    public static NotificationCompat.Builder notificationBuilder;

    public enum MoveAreasState {
        STARTED, FINISHED, FAILED, PROGRESS
    }

    /**
     * Assigned at the start of onHandleIntent and used again by onDestroy.
     */
    public NotificationManager notificationManager;

    public MoveAreasService() {
        // Used to name the worker thread, important only for debugging.
        super("com.welbetia.ar.utils.MoveAreasService");
    }

    /**
     * Posts the builder's final state under id 3, the id the handler cancels at the start of a
     * run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        moveInProgress = false;
        // Update notification here
        notificationManager.notify(3, notificationBuilder.build());
    }

    @Override
    public void onHandleIntent(Intent intent) {

        // INITIALIZE NOTIFICATION
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Delete any old notifications with the same ID
        notificationManager.cancel(3);
        // Create the local broadcaster
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Each broadcast gets a new Intent: receivers read it later, on the main thread.
        Intent localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
        // STARTED goes out before any notification setup, so receivers hear of the run at once.
        localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MoveAreasState.STARTED);
        localBroadcastManager.sendBroadcast(localIntent);

        // Notification channels exist from API 26; the channel id here must match the one given to
        // the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.welbetia.ar";
            NotificationChannel channel = new NotificationChannel(channelId,
                    "My SDMigration Service",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(ContextCompat.getColor(WelbeTia.appContext, R.color.accent_orange_500));
            NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            getApplicationContext();

            service.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the channel registered above; earlier versions have no channels, so null is
            // passed.
            notificationBuilder = new NotificationCompat.Builder(this, "com.welbetia.ar");
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, (String) null);
        }

        // The progress bar stays indeterminate until the first file is processed.
        notificationBuilder.setProgress(0, 0, true); // Start with indeterminate
        notificationBuilder.setSmallIcon(R.drawable.arrow_right_orange_500_24);
        notificationBuilder.setColor(ContextCompat.getColor(WelbeTia.appContext, R.color.accent_orange_500));

        // Clear flag that prevent to remove notification immediately when tapped.
        notificationBuilder.setAutoCancel(false);
        // Configure an explicit intent to jump to activity when pressed the notification.
        Intent contentIntent = new Intent(this, DownloadActivity.class);
        contentIntent.setAction("DELETE_AREAS_STORAGE_CHANGED_NOTIFICATION");
        PendingIntent pendingContentIntent;
        // From API 31 a pending intent must declare its mutability, so FLAG_IMMUTABLE is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(pendingContentIntent);
        // Notification title and text when running in foreground
        notificationBuilder.setContentTitle(getString(R.string.change_areas_storage_notification_title));
        notificationBuilder.setContentText(getString(R.string.change_areas_storage_notification_content_in_progress, 0));

        notificationBuilder = notificationBuilder;
        // Progress updates also post under id 2, so they replace this foreground notification in
        // place.
        startForeground(2, notificationBuilder.build());

        moveInProgress = true;

        String fileName;
        File dest, fileArea;
        int totalParts, total;

        // Check direction of move
        boolean moveFromExternalEmulated = (intent.hasExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED") ? intent.getBooleanExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED", false) : false) ;
        // Each extra is false when absent, so an intent without extras counts as a move to
        // external storage on the non-emulated pair.
        boolean moveToInternal = (intent.hasExtra("PLens_MOVE_TO_INTERNAL") ? intent.getBooleanExtra("PLens_MOVE_TO_INTERNAL", false) : false) ;


        // Maps each area id to the names of its files.
        Map<String, List<String>> areas = AreaUtils.getAreaFileMap(getApplicationContext());
        boolean error = false;

        // COPY AREAS
        // Destination
        if(moveFromExternalEmulated){
            dest = StorageFiles.getAlternateDir(getApplicationContext());
        }
        else{
            dest = StorageFiles.getAlternateDir(getApplicationContext());
        }

        // Start data cursor for updating notification progress
        total = 0;
        // Every listed file is counted, including files missing on disk, so progress still reaches
        // 100 when the loop ends.
        for (String areaId : areas.keySet()) {
            total += areas.get(areaId).size();
        }
        totalParts = total;
        // Points the areas directory at the destination while files move; the final value is
        // chosen after the loop.
        AreasPreferences.setAreasDir(dest);
        // Iterate areas
        for (String areaId : areas.keySet()) {
            for (String file : areas.get(areaId)) {
                fileName = file;

                fileArea = StorageFiles.getDataFile(getBaseContext(), fileName);
                // A missing area file is not counted as a failure
                if (fileArea.exists()) {
                    boolean fileMoved = false;
                    // Allows up to 4 outer × 4 inner = 16 attempts per file. The inner loop
                    // retries only after an IOException, and the outer loop also requires the file
                    // to exist at the destination.
                    NUMBER_RETRIES:
                    for (int retries = 0; retries <= 3; retries++) {
                        boolean folderMoved = false;
                        NUMBER_FOLDER_RETRIES:
                        for (int folderRetries = 0; folderRetries <= 3; folderRetries++) {
                            try {
                                // Creates the destination if needed. If a file of that name is
                                // already there, the move throws, and that counts as a failed
                                // attempt.
                                FileUtils.moveFileToDirectory(fileArea, dest, true);
                                folderMoved = true;
                                break NUMBER_FOLDER_RETRIES;
                            } catch (IOException ioException) {
                                // Try again
                            }
                        }

                        if (folderMoved && new File(dest, fileName).exists()) {
                            fileMoved = true;
                            break NUMBER_RETRIES;
                        }
                    }
                    if(!fileMoved){ // At least one file could not be moved
                        error = true;
                    }
                }

                // Update parts progress
                int partsLeft = --total;
                int progress = (totalParts - partsLeft) * 100 / totalParts;

                // Update notification with the progress
                notificationBuilder.setProgress(100, progress, false);
                notificationBuilder.setContentText(getString(R.string.change_areas_storage_notification_content_in_progress,progress));
                // Posting under id 2 updates the foreground notification.
                notificationManager.notify(2, notificationBuilder.build());

                // Update broadcast with the progress
                localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
                // Receivers read the percentage from MOVEMENT_OF_AREAS_PROGRESS.
                localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MoveAreasState.PROGRESS);
                localIntent.putExtra("MOVEMENT_OF_AREAS_PROGRESS", progress);
                localBroadcastManager.sendBroadcast(localIntent);

            }

        }

        Context context = getBaseContext();
        // On success the directory follows moveToInternal; on failure it goes back to the other
        // side. The emulated pair uses getFilesDir and getExternalFilesDir, and the other pair
        // uses the AreasPreferences internal and external dirs.
        if (moveFromExternalEmulated) {
            if (!error) {
                // Not error moving (backward and foreward) -> Normal ending
                if (moveToInternal) {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(context.getFilesDir()));
                } else {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(context.getExternalFilesDir(null)));
                }
            } else {
                // Error moving (backward and foreward) -> Come back
                if (moveToInternal) {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(context.getExternalFilesDir(null)));
                } else {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(context.getFilesDir()));
                }
            }
        } else {
            if (!error) {
                // Not error moving (backward and foreward) -> Normal ending
                if (moveToInternal) {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(AreasPreferences.getInternalDir(context)));
                } else {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(AreasPreferences.getExternalDir(context)));
                }
            } else {
                // Error moving (backward and foreward) -> Come back
                if (moveToInternal) {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(AreasPreferences.getExternalDir(context)));
                } else {
                    AreasPreferences.setAreasDir(StorageFiles.getDemDir(AreasPreferences.getInternalDir(context)));
                }
            }
        }

        // Cleared before the final notification and broadcast are sent.
        moveInProgress = false;

        int msgStringTitle, msgStringContent;
        // The selected storage is recorded only when every file that existed was moved.
        if (!error) {
            if (moveFromExternalEmulated) {
                AreasPreferences.setInternalSelectedEmulated(getApplicationContext(), moveToInternal);
            } else {
                AreasPreferences.setInternalSelected(getApplicationContext(), moveToInternal);
            }
            msgStringTitle = R.string.change_areas_storage_notification_title_finished;
            msgStringContent = R.string.change_areas_storage_notification_content_finished;
            localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
            localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MoveAreasState.FINISHED);
            localBroadcastManager.sendBroadcast(localIntent);


        } else {
            msgStringTitle = R.string.change_areas_storage_notification_title_failed;
            msgStringContent = R.string.change_areas_storage_notification_content_failed;
            localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
            localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MoveAreasState.FAILED);
            localBroadcastManager.sendBroadcast(localIntent);
        }
        notificationBuilder.setContentTitle(getString(msgStringTitle));
        notificationBuilder.setContentText(getString(msgStringContent));
        // Progress (0, 0, false) removes the bar, and setOngoing(false) lets the user dismiss the
        // notification.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setOngoing(false);

        // The final text is posted under both ids 2 and 3; stopForeground(false) leaves the
        // service in the background but keeps notification 2 shown.
        notificationManager.notify(2, notificationBuilder.build());


        // Post notification of finished download
        notificationManager.notify(3, notificationBuilder.build());

        // Remove the area notification
        stopForeground(false);

    }

}
