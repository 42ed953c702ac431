/*
 * Runs area downloads, updates and deletions as a started Android service, queuing each request on
 * one background handler thread and reporting state through a foreground notification and local
 * broadcasts. onStartCommand turns each intent into a Message: what is the caller's message id,
 * arg1 is the start id, and arg2 is the operation (1 start, 2 cancel, 3 force stop, 4 update).
 * ServiceHandler fetches the area's JSON manifest, downloads each listed patch with retries, and
 * writes the manifest to the area file once the loop completes. areaStatuses, activeCount and
 * activeMessageId are shared between the main thread and the handler thread, and the download
 * loops poll activeMessageId to stop a running job.
 */
package com.welbetia.ar.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.overlay2.StorageFiles;
import app.overlay2.AreasPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadService extends Service {

    /**
     * Maps area id to its latest status string. showStatus and showProgress write it, and a
     * finished job removes its entry. The whole map is sent in notification and broadcast extras.
     */
    public static Map<String, String> areaStatuses = new ConcurrentHashMap();

    public NotificationManager notificationManager;

    public ServiceHandler handler;

    public NotificationCompat.Builder notificationBuilder;

    /**
     * Counts messages sent to the handler. It is incremented for each message sent in
     * onStartCommand and decremented after each handleMessage, and the foreground state is dropped
     * only when it reaches zero.
     */
    public static int activeCount = 0;

    public LocalBroadcastManager localBroadcastManager;

    /**
     * Message id of the job asked to stop, or -1 for none. It is volatile so the handler thread
     * sees the write made on the main thread during a force stop.
     */
    public volatile int activeMessageId = -1;
    public static boolean isDownloading() {
        return activeCount != 0;
    }

    public synchronized void incrementActiveCount() {
        activeCount++;
    }

    public synchronized void decrementActiveCount() {
        activeCount--;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // On Android O and later, a notification must be posted to an existing channel, so the
        // channel is created before any status is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            "Foreground Service Channel",
                            NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "ForegroundServiceChannel");
        } else {
            // Before O the channel id is not used, so null is passed.
            notificationBuilder = new NotificationCompat.Builder(this, (String) null);
        }
        // Starts as an indeterminate bar until showProgress supplies a percentage.
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setSmallIcon(com.welbetia.ar.testing.R.drawable.ic_peak_24px);
        notificationBuilder.setColor(ContextCompat.getColor(WelbeTia.appContext, R.color.accent_orange_500));

        // Get the HandlerThread's Looper and use it for our Handler
        HandlerThread ht = new HandlerThread("ServiceStartArguments",
                5);
        // All requests are handled one at a time on this thread in arrival order, so a new
        // download waits until the previous message finishes.
        ht.start();
        Looper serviceLooper = ht.getLooper();
        handler = new ServiceHandler(this, serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            // Only clears the notification, and only when no message is queued or being handled.
            if ("deleteNotification".equals(action)) {

                if (activeCount == 0) {
                    stopForeground(false);
                    notificationManager.cancel(1);
                }

            } else {

                // arg1 keeps the start id, so stopSelf(startId) in handleMessage stops the service
                // only once the latest start request has been handled.
                Message msg = handler.obtainMessage();
                msg.arg1 = startId;

                if ("actionDownloadForceStop".equals(action)) {

                    int stopId = intent.getIntExtra("dataMessageId", -1);
                    // removeMessages drops queued jobs whose what equals stopId before they run.
                    // The force-stop message itself is still sent so that it reaches stopSelf and
                    // the count decrement.
                    if (handler.hasMessages(stopId)) {
                        handler.removeMessages(stopId);
                        showStatus(intent.getStringExtra("areaID"), intent.getIntExtra("dataMessageId", -1), "operationCanceled", "WelbeTia Download Manager", "Download Canceled");
                    } else {
                        // Only a job not queued takes the slot: a queued job's id there would abort
                        // its area's next download, and would replace the running job's stop.
                        activeMessageId = stopId;
                    }

                    // arg2 3 makes handleMessage skip all job work and do only stopSelf and the
                    // count bookkeeping.
                    msg.what = -1;
                    msg.arg2 = 3;
                    incrementActiveCount();
                    handler.sendMessage(msg);

                } else {

                    msg.setData(intent.getExtras());
                    // what carries the caller's message id, which force stop, removeMessages and
                    // the abort checks compare against.
                    msg.what = intent.getIntExtra("dataMessageId", -1);
                    showStatus(intent.getStringExtra("areaID"), intent.getIntExtra("dataMessageId", -1), "startedStatus", getResources().getString(R.string.download_manager_title), "Loading Map");


                    // An unrecognized action leaves arg2 at 0. handleMessage then runs neither the
                    // download nor the cancel branch, only the final status clean-up.
                    if ("actionDownloadStart".equals(action))
                        msg.arg2 = 1;
                    else if ("actionDownloadCancel".equals(action))
                        msg.arg2 = 2;
                    else if ("actionDownloadUpdateArea".equals(action))
                        msg.arg2 = 4;

                    incrementActiveCount();
                    handler.sendMessage(msg);

                }
            }
        }
        // START_NOT_STICKY means a service killed by the system is not recreated to redeliver lost
        // requests.
        return START_NOT_STICKY;
    }

    public final class ServiceHandler extends Handler {
        public final Context context;
        public ServiceHandler(Context context, Looper looper) {
            super(looper);
            this.context = context;
        }
        @Override
        public void handleMessage(Message msg) {
            // A force-stop message (arg2 3) skips the job and goes straight to stopSelf and the
            // count decrement.
            if (msg.arg2 != 3) {
                // Collects the patch ids written so far, so an abort or failure deletes exactly
                // those files when no other area uses them.
                ArrayList<String> areaFileIDs = new ArrayList<>();

                Bundle data = msg.getData();
                String areaId = data.getString("areaID");
                JSONObject areaJSONInfo = null;
                try {

                    if(msg.arg2 == 1 || msg.arg2 == 4) {
                        // An update first deletes the area's unshared files and its stored
                        // manifest, then downloads the area afresh. A failure while deleting is
                        // only logged, and the download still proceeds.
                        if(msg.arg2 == 4) {
                            //delete map
                            try {
                                deleteArea(DownloadService.this, areaId);
                                File areaInfoList = StorageFiles.getAreaFile(DownloadService.this.getBaseContext(), areaId);
                                AreasPreferences.deleteFile(areaInfoList);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Scaled by 1e6 below into the total that progress percentages are
                        // measured against; a zero value makes downloadFile throw on its first
                        // division.
                        float areaSize = data.getFloat("areaSize");
                        showProgress(areaId, msg.what, 0);
                        areaJSONInfo = AreaUtils.fetchJson(data.getString("areaUrl"));
                        JSONArray patchArray = areaJSONInfo.getJSONArray("patches");
                        int patchLength = patchArray.length();

                        File dir = StorageFiles.getPreferredDir(context);
                        // The directory is prepared only when no area has been downloaded yet.
                        boolean isMainDownloaded = AreaUtils.hasDownloadedAreas(context);
                        if (!isMainDownloaded)
                            AreasPreferences.prepareDirectory(dir);

                        long total = 0;

                        boolean success;
                        boolean aborted = false;
                        // Example: with 3 patches, k runs 0 to 2. If a stop arrives during patch
                        // 2, k reaches 3, but the second condition keeps the loop for one more
                        // pass, which takes the abort branch instead of finishing as complete.
                        for (int k = 0; k < patchLength || activeMessageId == msg.what; k++) {
                            // Checked before each patch and after the last, whose read loop a stop
                            // also ends. On abort, only files that no other stored area lists are
                            // deleted.
                            if (activeMessageId == msg.what) {
                                showStatus(areaId, msg.what, "abortingStatus", getResources().getString(R.string.download_manager_title), getResources().getString(R.string.deleting_area));
                                deleteUnusedFiles(areaId, areaFileIDs, AreaUtils.getAreaFileMap(getBaseContext()));
                                showStatus(areaId, msg.what, "deletedStatus", getResources().getString(R.string.download_manager_title), getResources().getString(R.string.area_deleted));
                                aborted = true;
                                break;
                            }

                            JSONObject patchData = (JSONObject) patchArray.get(k);
                            String fileName = patchData.getString("id");
                            File outputFile = fileInDir(StorageFiles.getPreferredDir(context), fileName);
                            // The id is recorded before the download starts, so a partly written
                            // file is among those deleted on abort or failure.
                            areaFileIDs.add(fileName);
                            String url = patchData.getString("url");
                            URL patchUrl = new URL(url);
                            success = false;
                            int attempt = 0;
                            // Up to three attempts per patch. total is assigned only on success,
                            // so a retry rewrites the file via prepareFile and counts progress
                            // from the same starting total.
                            while (!success && attempt < 3) {
                                try {

                                    AreasPreferences.prepareFile(outputFile);
                                    total = downloadFile(
                                            DownloadService.this,
                                            patchUrl,
                                            outputFile,
                                            msg.what,
                                            total,
                                            (int) (areaSize * 1e6f),
                                            areaId);
                                    success = true;
                                } catch (Exception e) {
                                    attempt++;
                                    // After the third failure the exception leaves the patch loop,
                                    // and the outer catch reports it.
                                    if (attempt >= 3) {
                                        FirebaseCrashlytics.getInstance().log("fail downloading patch " + patchUrl.getPath());
                                        throw e;
                                    }
                                }
                            }
                        }

                        // A failed patch throws past this point and an abort skips it, so the
                        // manifest is written only after every patch was downloaded.
                        if (!aborted) {
                            try (FileWriter file = new FileWriter(StorageFiles.getAreaFile(getBaseContext(), areaId))) {
                                file.write(areaJSONInfo.toString());
                                file.flush();
                            }
                            showProgress(areaId, msg.what, 100);
                        }
                    } else if (msg.arg2 == 2) {
                        // A cancel deletes the area's unshared files, then its stored manifest
                        // file.
                        showStatus(areaId, msg.what, "abortingStatus", getResources().getString(R.string.download_manager_title), getResources().getString(R.string.deleting_area));
                        deleteArea(DownloadService.this, areaId);
                        AreasPreferences.deleteFile(StorageFiles.getAreaFile(DownloadService.this.getBaseContext(), areaId));
                        showStatus(areaId, msg.what, "deletedStatus", getResources().getString(R.string.download_manager_title), getResources().getString(R.string.area_deleted));
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // Only a plain download records the exception, removes its partial unshared
                    // files and reports a download failure. An update or cancel failure is
                    // reported with the cancel-failed status.
                    if(msg.arg2 == 1) {

                        FirebaseCrashlytics.getInstance().recordException(e);
                        deleteUnusedFiles(areaId, areaFileIDs, AreaUtils.getAreaFileMap(getBaseContext()));
                        showStatus(areaId, msg.what, "errorDownloadingStatus", getResources().getString(R.string.download_manager_title), getResources().getString(R.string.download_area_failed));
                    } else
                        showStatus(areaId, msg.what, "errorCancelingStatus", getResources().getString(R.string.download_manager_title), getResources().getString(R.string.cancel_download_failed));

                }

                // Clearing the stop slot lets the next queued job run unhindered. Removing the
                // area drops the finished job from the status map sent to the activity.
                activeMessageId = -1;
                areaStatuses.remove(areaId);

                Intent intent = new Intent(getBaseContext(), DownloadActivity.class);
                intent.setAction("serviceInfo");
                intent.putExtra("areaInfo", (Serializable) areaStatuses);

                PendingIntent pendingIntent = null;

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so the notification opens the activity with the current status map.
                // Android S and later require a mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    pendingIntent = PendingIntent.getActivity(DownloadService.this.getBaseContext(), 0,
                            intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    pendingIntent = PendingIntent.getActivity(DownloadService.this.getBaseContext(), 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder.setContentIntent(pendingIntent);
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
            // Once no message remains, the foreground state is dropped; stopForeground(false)
            // leaves the last notification visible.
            decrementActiveCount();
            if(activeCount == 0) {
                stopForeground(false);
            }
        }



    }

    /**
     * Records the area's status and posts it as the foreground notification; id 1 is shared by
     * every job, so the latest update from any area replaces it. It then broadcasts the status
     * locally with dataProgress -1, marking a status rather than a percentage.
     */
    public synchronized void showStatus(String areaID, int messageID, String status, String title, String message) {
        Intent localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
        areaStatuses.put(areaID, status);

        PendingIntent pendingIntent = null;
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.setAction("serviceInfo");
        intent.putExtra("areaInfo", (Serializable)areaStatuses);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(DownloadService.this, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        else
            pendingIntent = PendingIntent.getActivity(DownloadService.this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        // Deleted and error statuses show a stopped bar; all others, including started and
        // aborting, keep the indeterminate animation.
        if(status.equals("deletedStatus") || status.equals("errorCancelingStatus") || status.equals("errorDownloadingStatus"))
            notificationBuilder.setProgress(0,100,false);
        else
            notificationBuilder.setProgress(0,100,true);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        Notification notification = notificationBuilder.build();

        // startForeground runs on every update, so the service is in the foreground whenever a
        // status or progress is posted.
        startForeground(1,notification);
        notificationManager.notify(1, notification);

        localIntent.putExtra("dataId", messageID);
        localIntent.putExtra("dataProgress", -1);
        localIntent.putExtra("dataStatus", status);
        localIntent.putExtra("STATUS_MAP", (Serializable) areaStatuses);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * A progress of 100 switches to the finished texts and makes the notification dismissible. Any
     * other value shows a determinate bar at that percentage.
     */
    public synchronized void showProgress(String areaId, int messageID, int progress) {
        Intent localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
        areaStatuses.put(areaId, "activeStatus");

        PendingIntent pendingIntent = null;
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.setAction("serviceInfo");
        intent.putExtra("areaInfo", (Serializable)areaStatuses);
        intent.putExtra("progressBarInfo", progress);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        if (progress == 100) {
            notificationBuilder.setContentTitle(getResources().getText(R.string.msg_download_finish_title));
            notificationBuilder.setContentText(getResources().getText(R.string.msg_download_finish));
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);

        } else {
            notificationBuilder.setContentTitle(getResources().getText(R.string.download_manager_title));
            notificationBuilder.setContentText(getResources().getText(R.string.msg_downloading) + " " + progress + "%");
            notificationBuilder.setProgress(100, progress, false);
        }

        Notification notification = notificationBuilder.build();

        startForeground(1, notification);
        notificationManager.notify(1, notification);

        localIntent.putExtra("dataId", messageID);
        localIntent.putExtra("dataStatus", "activeStatus");

        localIntent.putExtra("dataProgress", progress);
        localIntent.putExtra("STATUS_MAP", (Serializable)areaStatuses);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages already due run before the thread ends. The static count is
        // reset because it outlives this instance, and the last notification is reposted while
        // leaving the foreground.
        super.onDestroy();
        // The handler thread ends once the messages already due are handled.
        handler.getLooper().quitSafely();
        activeCount = 0;
        notificationManager.notify(1, notificationBuilder.build());
        stopForeground(false);
    }

    /**
     * Looks up the area's file list in the stored map and removes the files that no other area
     * lists. Any failure, including an area with no list, is only logged.
     */
    public static void deleteArea(DownloadService service, String areaID) {
        try {
            Map<String, List<String>> fileLists = AreaUtils.getAreaFileMap(service.getBaseContext());
            List<String> deleteList = fileLists.get(areaID);

            service.deleteUnusedFiles(areaID, deleteList, fileLists);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The given map is modified: the area is removed first so that its own list does not mark its
     * files as used. A file is kept when any remaining area lists its name, and names not found on
     * disk are skipped.
     */
    public final void deleteUnusedFiles(String areaId, List<String> fileList, Map<String, List<String>> fileMap) {
        boolean isUsed = false;
        fileMap.remove(areaId);

        for (String fileName : fileList) {
            File currFile = StorageFiles.getDataFile(getBaseContext(), fileName);

            if (currFile.exists()) {
                String file = currFile.getName();
                isUsed = false;

                // Keep files that another stored area still references
                for (String otherAreaId : fileMap.keySet()) {
                    if (fileMap.get(otherAreaId).contains(file)) {
                        isUsed = true;
                        break;
                    }
                }

                if (!isUsed)
                    AreasPreferences.deleteFile(currFile);
            }
        }

    }

    /**
     * Rejects names that resolve outside dir. Example: with dir /data/maps, the name "../x"
     * resolves to /data/x, which does not start with "/data/maps/", so it throws. The appended
     * separator stops a sibling such as /data/maps2 from passing the prefix check.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String basePath = dir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!file.getCanonicalPath().startsWith(basePath))
            throw new IOException("Invalid patch file name: " + name);
        return file;
    }

    /**
     * fileSize is the expected size of the whole area, and total is the running count across
     * patches. A zero fileSize makes the division throw ArithmeticException. A non-200 response
     * writes nothing and throws IOException, so the attempt fails as a failed read does.
     */
    public static long downloadFile(DownloadService service, URL url, File outputFile, int messageId, long total, long fileSize, String areaId) throws Exception {

        // Example: total 2,500,000 with fileSize 10,000,000 gives progress 25 before this patch's
        // first byte.
        int progress = (int) ((total * 100) / fileSize);
        long newProgress = 0;
        int count = 0;
        byte[] data = new byte[1024];

        HttpURLConnection connection = null;

        connection = (HttpURLConnection) url.openConnection();

        connection.setRequestProperty("Authorization", WelbeTia.getDeviceLabel());
        connection.setRequestProperty("User-Agent", WelbeTia.getVersionString());
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(20000);

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(outputFile)) {

                // Reading stops early once activeMessageId holds this job's id. The partial file
                // is flushed and the total returned normally, and the caller's abort check then
                // deletes the file.
                while ((count = input.read(data)) != -1 && service.activeMessageId != messageId) {

                    output.write(data, 0, count);

                    total += count;
                    newProgress = (total * 100) / fileSize;
                    // A notification is posted only when the whole percentage rises, and it shows
                    // the previous value. Example: at 25, a read that reaches 26 posts 25 and then
                    // stores 26. Nothing at 100 or above is posted from here.
                    if (newProgress > progress && progress < 100) {
                        service.showProgress(areaId, messageId, progress);
                        progress = (int) newProgress;
                    }
                }

                output.flush();
            }
        }

        // Runs after both OK and error responses, before a non-OK code is turned into an
        // exception.
        connection.disconnect();

        if (responseCode != HttpURLConnection.HTTP_OK)
            throw new IOException("Patch request answered " + responseCode + ": " + url);

        return total;
    }

}
