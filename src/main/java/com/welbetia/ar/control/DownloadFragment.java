/*
 * Lists areas in a RecyclerView backed by a SortedList of AreaItem, and turns row and dialog
 * clicks into Intents for DownloadService with the actions "actionDownloadStart",
 * "actionDownloadUpdateArea", "actionDownloadCancel" or "actionDownloadForceStop". DownloadAdapter
 * binds each row through updateItemState, which also refreshes the details dialog when that dialog
 * shows the same area. Clicks go through primaryButtonClicked, showAreaDetails,
 * confirmOutdatedDownload or showCorruptedAreaDialog. A new download passes checkAndStartDownload
 * (network, then a storage choice made in the host activity) and then startDownloadService (free
 * space, then a Wi-Fi warning) before startService is called. SortedAreaCallback relays changes in
 * the fragment's list to the adapter, and the "FragmentPosition" argument picks the sort order and
 * decides whether search and the progress FAB are active.
 */
package com.welbetia.ar.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.welbetia.ar.services.DownloadService;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import app.overlay.activity.AreaDownloadClickListener;
import app.overlay.activity.AreaItem;
import app.overlay.core.activity.AreaItemClickListener;
import app.overlay.activity.DownloadDialogDismissListener;
import app.overlay2.AppPreferences;
import app.overlay2.AreasPreferences;
import app.overlay2.DismissDialogListener;
import app.overlay2.StorageFiles;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Fragment that shows the list of areas in a RecyclerView and
 * handles their download, update and delete actions.
 */

public class DownloadFragment extends Fragment {
    /**
     * Hidden in onCreateView and again on every resume; nothing in this class makes it visible.
     */
    public TextView noConnectionText;
    public RecyclerView recyclerView;
    /**
     * Null until onCreateView runs, which is why setMenuVisibility checks it before notifying.
     */
    public DownloadAdapter adapter;
    /**
     * Built by showAreaDetails and replaced on each call; updateItemState refreshes it and the
     * listeners set in updateDownloadButton dismiss it.
     */
    public Dialog detailsDialog;
    /**
     * Read from the "FragmentPosition" argument; 0 enables search in filterAreas and 1 switches
     * SortedAreaCallback to its progress-aware order.
     */
    public int fragmentPosition;
    public TextView downloadingMessage;
    public Button retryButton;
    public FabButton progressFab;
    /**
     * The full list of areas; the adapter's own list may point to a filtered copy instead (see
     * getFilter).
     */
    public SortedList<AreaItem> areas;
    /**
     * Id of the area currently shown in detailsDialog, so that updateItemState refreshes the
     * dialog only for that area.
     */
    public String selectedAreaId;


    /**
     * The delete confirmation, built on the first showDeleteDialog call and reused after that.
     */
    public AlertDialog dialog;
    public DownloadFragment() {
    }

    /**
     * The host activity must be a DownloadActivity, because of the cast. The flag chooses which
     * stored storage preference is passed as the current selection, and it is also passed on as
     * showStorageDialog's last argument.
     */
    public final void startDownloadWithStorage(final Intent intent, boolean externalAvailable) {
        if (externalAvailable) {
            ((DownloadActivity)getActivity()).showStorageDialog(AreasPreferences.isInternalSelectedEmulated(getContext()), intent, true);
        } else {
            ((DownloadActivity)getActivity()).showStorageDialog(AreasPreferences.isInternalStorageSelected(getContext()), intent, false);
        }
    }

    /**
     * Requires arguments that contain "FragmentPosition"; Bundle.getInt returns 0 when the key is
     * missing, which selects the searchable, id-ordered mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_download, container, false);
        noConnectionText = view.findViewById(R.id.noConnectionMessage);
        noConnectionText = view.findViewById(R.id.noConnectionMessage);
        progressFab = view.findViewById(R.id.fab_btn_progress);
        downloadingMessage = view.findViewById(R.id.downloading_areas_list_msg_tw);
        noConnectionText.setVisibility(TextView.GONE);
        fragmentPosition = getArguments().getInt("FragmentPosition");

        retryButton = view.findViewById(R.id.retry);
        retryButton.setVisibility(View.GONE);

        // The callback reads the adapter field, so nothing may be added to areas until the adapter
        // is assigned below.
        areas = new SortedList<>(AreaItem.class, new SortedAreaCallback());

        recyclerView = view.findViewById(R.id.list_downloadable);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // The adapter gets the same SortedList instance as the field areas, and SortedAreaCallback
        // relies on that identity to send fine-grained notifications.
        adapter = new DownloadAdapter(areas);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Try to retrieve the previous state in the list (in case it was recreated)
        if (savedInstanceState != null && savedInstanceState.containsKey("keyRecyclerState")) {
            Parcelable savedState = savedInstanceState.getParcelable("keyRecyclerState");
            if (null != savedState) {
                recyclerView.getLayoutManager().onRestoreInstanceState(savedState);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are set in onCreateView, so these checks cover a resume without a created
        // view.
        if(retryButton != null){
            retryButton.setVisibility(Button.GONE);
        }
        if(noConnectionText != null){
            noConnectionText.setVisibility(TextView.GONE);
        }
        // Reads the argument again into a local, which shadows the field of the same name.
        int fragmentPosition = getArguments().getInt("FragmentPosition");
        if (fragmentPosition == 0) {
            if (progressFab != null) {
                progressFab.setVisibility(View.VISIBLE);
                progressFab.setIcon(2131165365, 2131165353);
                progressFab.showProgress(true);
            }
            if (downloadingMessage != null) {
                downloadingMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the recycler view state in the event the activity/fragment is destroyed, and we wish to restore the position
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        // The key must match the one read back in onCreateView.
        outState.putParcelable("keyRecyclerState", listState);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // Refreshes every row when the fragment's menu becomes visible; this can run before
        // onCreateView, so adapter may still be null.
        if (visible && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletion is requested from the service with the cancel action. The intent is changed in
     * place before anything else, so the caller's intent carries that action afterwards.
     */
    public final void showDeleteDialog(final Intent intent) {
        intent.setAction("actionDownloadCancel");
        // The negative button is wired only when the dialog is first built, and later calls reuse
        // the same dialog.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme);
            builder.setView(R.layout.dialog_error);
            builder.setCancelable(false);
            dialog = builder.create();
            setDialogContent(dialog, R.string.dialog_attention, R.string.msg_delete_map);
            Button negativeButton = dialog.findViewById(R.id.btn_negative);
            if (negativeButton != null) {
                negativeButton.setText(R.string.generic_cancel);
                negativeButton.setOnClickListener(new DismissDialogListener(dialog));
            }
        }
        // Rebound on every call so that the cached dialog starts the intent from the latest call,
        // not the one it was built with.
        Button positiveButton = dialog.findViewById(R.id.btn_positive);
        if (positiveButton != null) {
            positiveButton.setText(R.string.generic_confirm);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startService(intent);
                    dialog.dismiss();
                }
            });
        }
        // Texts and icon are set again on every call, including on a reused dialog.
        setDialogContent(dialog, R.string.dialog_attention, R.string.msg_delete_map);
    }

    /**
     * Checks run in a fixed order: no network shows a toast and stops; otherwise a pending storage
     * choice or alternative storage areas send the user to the storage dialog, but only while the
     * "storageMessageShowBefore" flag in "preference_file_key" is still false; in every other case
     * the download starts directly.
     */
    public final void checkAndStartDownload(final Intent intent) {
        if (!AreaUtils.isNetworkAvailable(getContext())) {    // verify if the network is available
            Toast.makeText(getContext(), R.string.error_no_network, Toast.LENGTH_LONG).show();
            return;
        }

        // Example: a pending choice with the flag false calls startDownloadWithStorage(intent,
        // false); with the flag true and no alternative areas, the download starts directly.
        if(AreasPreferences.hasPendingStorageChoice(getActivity()) && !getActivity().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("com.welbetia.ar.storageMessageShowBefore", false)) {
            startDownloadWithStorage(intent, false);
        } else if(AreasPreferences.hasAlternativeStorageAreas(getContext()) && !getActivity().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("com.welbetia.ar.storageMessageShowBefore", false)){
            startDownloadWithStorage(intent, true);
        } else {
            // isNew is true here, so the intent gets the start action; false means this path never
            // marks the storage message as shown.
            startDownloadService(intent, getActivity(), false, true);
        }
    }

    /**
     * corrupted picks the corrupted-area texts when true and the deprecated-area texts when
     * false. Missing external storage overrides both.
     */
    public final void showAreaStatusDialog(final Intent intent, boolean corrupted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme);
        builder.setView(R.layout.dialog_areas);
        builder.setCancelable(false);
        // A new dialog is built on each call; the intent and this dialog are captured by the
        // listeners below.
        final AlertDialog dialog = builder.create();

        int title;
        int description;
        // Default action for corrupted or deprecated areas: it sends the intent with the cancel
        // action, the same action used for deletion.
        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.setAction("actionDownloadCancel");
                getActivity().startService(intent);
                dialog.dismiss();
            }
        };

        int positiveButtonText;

        // Read before the corrupted flag, so missing external storage replaces both the texts and
        // the listener.
        if(StorageFiles.StorageOption.EXTERNAL_STORAGE_MISSING.equals(StorageFiles.getStorageOption(WelbeTia.appContext))) {
            title = R.string.area_corrupted_SD_dialog_title;
            description = R.string.area_corrupted_SD_dialog_description;
            positiveButtonText = R.string.btn_change_areas_storage_settings;
            // Replaces the cancel listener, so in this case the area is left alone and the
            // activity shows its missing-storage dialog.
            positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DownloadActivity)getActivity()).showMissingSdDialog();
                    dialog.dismiss();
                }
            };
        } else {
            if (corrupted) {
                title = R.string.area_corrupted_dialog_title;
                description = R.string.area_corrupted_dialog_description;
                positiveButtonText = R.string.btn_clear_corrupted_area;
            } else {
                title = R.string.area_deprecated_dialog_title;
                description = R.string.area_deprecated_dialog_description;
                positiveButtonText = R.string.confirm_label;
            }
        }
        // Applied once the title and description are chosen; because the description is never the
        // no-Wi-Fi question, setDialogContent gives this dialog its general icon.
        setDialogContent(dialog, title, description);
        Button negativeButton = dialog.findViewById(R.id.btn_negative);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new DismissDialogListener(dialog));
            negativeButton.setText(R.string.generic_cancel);
        }
        Button positiveButton = dialog.findViewById(R.id.btn_positive);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(positiveListener);
            positiveButton.setText(positiveButtonText);
        }
    }

    /**
     * Static, so it needs only a Context; the storage flag and isNew come from the caller. An
     * intent without "areaSize" reads as 0, which passes the space check whenever the reported
     * space is not negative.
     */
    public static void startDownloadService(final Intent downloadIntent, final Context context, boolean shouldStorageMessageShowBefore, boolean isNew) {
        float areaSize = downloadIntent.getFloatExtra("areaSize", 0);
        // Example: reported space 100 and areaSize 150 shows the no-memory toast and returns
        // before any action is set; both numbers must use the same unit.
        if (StorageFiles.getStorageSpace(context) < areaSize) {
            Toast.makeText(context, R.string.error_no_memory_for_map, Toast.LENGTH_LONG).show();
            return;
        }
        if (isNew) {
            downloadIntent.setAction("actionDownloadStart");
        } else {
            downloadIntent.setAction("actionDownloadUpdateArea");
        }
        // Off Wi-Fi the service starts only from the confirm button. On Wi-Fi it starts at once,
        // and in both cases the storage message is marked as shown only when the service actually
        // starts.
        if (!AreaUtils.isConnectedWifi(context)) {   // show a dialog to warn about no WIFI
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme);
            builder.setView(R.layout.dialog_error);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            setDialogContent(dialog, R.string.msg_no_wifi, R.string.msg_no_wifi_question);
            Button negativeButton = dialog.findViewById(R.id.btn_negative);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new DismissDialogListener(dialog));
                negativeButton.setText(R.string.cancel_label);
            }
            Button positiveButton = dialog.findViewById(R.id.btn_positive);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if(shouldStorageMessageShowBefore) {
                            AppPreferences.setStorageMessageShown(context);
                        }
                        // start the downloading service
                        context.startService(downloadIntent);
                    }
                });
                positiveButton.setText(R.string.confirm_label);
            }
        } else {
            // start the downloading service
            if(shouldStorageMessageShowBefore) {
                AppPreferences.setStorageMessageShown(context);
            }
            context.startService(downloadIntent);
        }
    }


    /**
     * Search applies only at fragment position 0. Filter runs performFiltering off the main thread
     * and publishResults on it, so the rows change after this call returns.
     */
    public void filterAreas(String search) {
        if (fragmentPosition == 0) {
            adapter.getFilter().filter(search);
        }
    }

    /**
     * The view's tag must be the AreaViewHolder set in onCreateViewHolder. The dialog is shown
     * before its views are looked up, since an AlertDialog's content views exist only after it is
     * shown.
     */
    public static void showAreaDetails(DownloadFragment fragment, View view) {
        final AreaItem area = ((DownloadAdapter.AreaViewHolder)view.getTag()).area;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.AppTheme);
        builder.setView(R.layout.dialog_area_details);
        builder.setCancelable(true);
        // Each call builds a new dialog and stores it on the fragment so that updateItemState can
        // refresh it later.
        fragment.detailsDialog = builder.create();
        Window window = fragment.detailsDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.25f);
        }
        fragment.detailsDialog.show();

        TextView title = fragment.detailsDialog.findViewById(R.id.area_details_dialog_title);
        title.setText(area.name);

        TextView size = fragment.detailsDialog.findViewById(R.id.area_details_dialog_size);
        size.setText(fragment.getString(R.string.param_size, area.size));

        if (area.isCorrupted() || !area.isAvailableOffline()) {
        }

        TextView state = fragment.detailsDialog.findViewById(R.id.area_details_dialog_state);
        state.setText(area.status.titleRes);

        LinearLayout area_version_layout = fragment.detailsDialog.findViewById(R.id.area_details_dialog_version_layout);

        // The schema version row appears only for areas that are available offline.
        if(area.isAvailableOffline()) {
            area_version_layout.setVisibility(LinearLayout.VISIBLE);
            TextView versionText = fragment.detailsDialog.findViewById(R.id.area_details_dialog_version);
            if (versionText != null) {
                versionText.setText(String.format("%d", area.schemaVersion));
            }
        } else {
            area_version_layout.setVisibility(LinearLayout.GONE);
        }

        LinearLayout area_state_layout = fragment.detailsDialog.findViewById(R.id.area_details_dialog_area_state_layout);
        // The state description is hidden only when the area is offline and its status is
        // OFFLINE_OK; every other case shows the status's description text.
        if (area.isAvailableOffline() && area.status.equals(AreaItem.OfflineStatus.OFFLINE_OK)) {
            area_state_layout.setVisibility(LinearLayout.GONE);
        } else {
            area_state_layout.setVisibility(LinearLayout.VISIBLE);
            TextView area_state = fragment.detailsDialog.findViewById(R.id.area_details_dialog_area_state);
            if (area_state != null) {
                area_state.setText(area.status.descriptionRes);
            }
        }


        // description must be non-null; when it is empty its whole layout is hidden.
        if (area.description.isEmpty()){
            fragment.detailsDialog.findViewById(R.id.area_details_dialog_description_layout).setVisibility(LinearLayout.GONE);
        } else {
            TextView description = fragment.detailsDialog.findViewById(R.id.area_details_dialog_description);
            description.setText(area.description);
        }

        fragment.detailsDialog.findViewById(R.id.close).setOnClickListener(new DismissDialogListener(fragment.detailsDialog));

        Button downloadButton = fragment.detailsDialog.findViewById(R.id.download);
        if (downloadButton != null) {
            fragment.updateDownloadButton(area, downloadButton);
        }
        // Recorded last, after the dialog is filled, so that updateItemState refreshes this dialog
        // when this area changes.
        fragment.selectedAreaId = area.id;
    }

    /**
     * The intent is built once and captured by the listeners. Both listeners dismiss detailsDialog
     * before acting, so they are attached only while that dialog exists.
     */
    public final void updateDownloadButton(AreaItem area, Button button) {
        if (button == null) {
            return;
        }
        AreaItem.AreaAction action = area.getAction();
        final Intent intent = createDownloadIntent(area);
        // Ordinals of AreaItem.AreaAction: 0 delete, 1 download, 2 stop
        switch (action.ordinal()) {
            case 0:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.delete);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsDialog.dismiss();
                        showDeleteDialog(intent);
                    }
                });
                break;
            case 1:
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.download);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detailsDialog.dismiss();
                        checkAndStartDownload(intent);
                    }
                });
                break;
            case 2:
                // A running download has no action in the dialog; stopping is offered only by the
                // row's primary button.
                button.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * An explicit intent for DownloadService with no action; callers set start, update, cancel or
     * force-stop. startDownloadService reads "areaSize" back as a float.
     */
    public final Intent createDownloadIntent(AreaItem area) {
        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.putExtra("areaID", area.id);
        intent.putExtra("areaSize", area.size);
        intent.putExtra("dataMessageId", area.incrementalID);
        intent.putExtra("areaUrl", area.url);
        return intent;
    }

    /**
     * Outdated areas get a continue/cancel confirmation. Any other area reaching this path gets
     * the status dialog with corrupted false.
     */
    public static void confirmOutdatedDownload(DownloadFragment fragment, AreaItem areaItem) {
        if (areaItem.isOutdated()) {
            // The intent has no action yet; AreaDownloadClickListener receives it together with
            // the fragment and the dialog.
            final Intent intent = fragment.createDownloadIntent(areaItem);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.AppTheme);
            builder.setView(R.layout.dialog_areas);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            setDialogContent(dialog, R.string.area_outdated_dialog_title, R.string.area_outdated_dialog_content);
            Button negativeButton = dialog.findViewById(R.id.btn_negative);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new DismissDialogListener(dialog));
                negativeButton.setText(R.string.generic_cancel);
            }
            Button positiveButton = dialog.findViewById(R.id.btn_positive);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new AreaDownloadClickListener(fragment, dialog, intent));
                positiveButton.setText(R.string.generic_continue);
            }
        } else {
            Intent intent = fragment.createDownloadIntent(areaItem);
            fragment.showAreaStatusDialog(intent, false);
        }
    }

    /**
     * Same dialog as the deprecated path, but with the corrupted texts unless external storage is
     * missing.
     */
    public static void showCorruptedAreaDialog(DownloadFragment fragment, AreaItem areaItem) {
        final Intent intent = fragment.createDownloadIntent(areaItem);
        fragment.showAreaStatusDialog(intent, true);
    }

    /**
     * Orders the fragment's list and forwards its changes to the adapter; positions are the full
     * list's, so an adapter showing a search result rebinds all its rows instead. At fragment
     * position 1, two downloading items sort by higher
     * progress first and then by incrementalID. Two offline items sort by incrementalID. A
     * downloading item goes before an offline one. Every other pair returns 1. At any other
     * position only incrementalID ascending is used.
     */
    public class SortedAreaCallback extends SortedList.Callback {

        @Override
        public int compare(Object obj1, Object obj2) {
            AreaItem item1 = (AreaItem) obj1;
            AreaItem item2 = (AreaItem) obj2;
            // fragmentPosition is read on each comparison; changing it after items are added does
            // not reorder existing items.
            if (fragmentPosition == 1) {
                if (item1.downloading && item2.downloading) {
                    if (item1.progressDownload == item2.progressDownload) {
                        return ((Integer) item1.incrementalID).compareTo(((Integer) item2.incrementalID));
                    } else {
                        // Negated so that higher progress sorts first: progress 80 against 30
                        // gives compareTo 1, negated to -1, so the 80% item comes first.
                        return (-1) * ((Integer) item1.progressDownload).compareTo(((Integer) item2.progressDownload));
                    }
                } else if (item1.isAvailableOffline() && item2.isAvailableOffline()) {
                    return ((Integer) item1.incrementalID).compareTo(((Integer) item2.incrementalID));
                } else if (item1.downloading && item2.isAvailableOffline()) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return ((Integer) item1.incrementalID).compareTo(((Integer) item2.incrementalID));
            }
        }

        @Override
        public void onChanged(int position, int count) {
            // When a search result is showing, adapter.areas is another list and these positions
            // do not match its rows, so every row is rebound instead.
            if (adapter.areas != areas) adapter.notifyDataSetChanged();
            else adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            if (adapter.areas != areas) adapter.notifyDataSetChanged();
            else adapter.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            if (adapter.areas != areas) adapter.notifyDataSetChanged();
            else adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            if (adapter.areas != areas) adapter.notifyDataSetChanged();
            else adapter.notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * SortedList calls this to decide whether an updated item needs onChanged; AreaItem.equals
         * decides it.
         */
        @Override
        public boolean areContentsTheSame (Object obj1, Object obj2) {
            AreaItem item1 = (AreaItem) obj1;
            AreaItem item2 = (AreaItem) obj2;
            return item1.equals(item2);
        }

        /**
         * Identity comparison, so only the same AreaItem instance counts as the same item when
         * SortedList looks for an existing entry.
         */
        @Override
        public boolean areItemsTheSame (Object obj1, Object obj2) {
            return (obj1 == obj2);

        }
    }

    /**
     * Orders search results by incrementalID only. Its change callbacks do nothing, because
     * results are built off the main thread into a list no adapter shows yet, and publishResults
     * refreshes all rows.
     */
    public class AreaIdCallback extends SortedList.Callback {

        @Override
        public int compare(Object obj1, Object obj2) {
            AreaItem item1 = (AreaItem) obj1;
            AreaItem item2 = (AreaItem) obj2;
            return ((Integer) item1.incrementalID).compareTo(((Integer) item2.incrementalID));
        }

        @Override
        public void onChanged(int position, int count) {
        }

        @Override
        public void onRemoved(int position, int count) {
        }

        @Override
        public void onInserted(int position, int count) {
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
        }

        @Override
        public boolean areContentsTheSame (Object obj1, Object obj2) {
            AreaItem item1 = (AreaItem) obj1;
            AreaItem item2 = (AreaItem) obj2;
            return item1.equals(item2);
        }

        @Override
        public boolean areItemsTheSame (Object obj1, Object obj2){
            return (obj1 == obj2);
        }

    }


    /**
     * A linear scan by id, because the list is sorted by incrementalID or progress, not by id.
     * Returns -1 when no item matches, including a null areaID; every item's id must be non-null.
     */
    public final int indexOfArea(SortedList<AreaItem> areas, String areaID) {
        for (int i = 0; i < areas.size(); i++) {
            if (areas.get(i).id.equals(areaID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Filterable: the filter swaps the adapter's list, and SortedAreaCallback compares that list
     * with the fragment's to choose its notifications.
     */
    public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
        /**
         * Starts as the fragment's list; publishResults replaces it with a search result or, for
         * an empty search, with the fragment's list again.
         */
        public SortedList<AreaItem> areas;
        /**
         * The last inflated row; AreaViewHolder's field initializer reads it to set clickTarget.
         */
        public View itemView;
        public Filter filter;
        public AreaViewHolder holder;

        public DownloadAdapter(SortedList<AreaItem> areas) {
            this.areas = areas;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Must be assigned before the holder is constructed, because the holder's clickTarget
            // initializer copies this field.
            itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_downloadable,parent, false);
            holder = new AreaViewHolder(itemView);
            // The tag lets showAreaDetails recover the holder from the clicked view.
            itemView.setTag(holder);
            return holder;

        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so every search goes through the same Filter.
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    public FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        SortedList<AreaItem> filteredResults = new SortedList<>(AreaItem.class, new AreaIdCallback());
                        // constraint must be non-null. An empty search publishes the fragment's full list.
                        String search = constraint.toString().toLowerCase();
                        if (!search.isEmpty()) {
                            // Search always runs over the fragment's full list of areas
                            for (int i = 0; i < DownloadFragment.this.areas.size(); i++) {
                                AreaItem area = DownloadFragment.this.areas.get(i);
                                // Case-insensitive prefix match on name, then description, then
                                // each metadata word. Example: "riv" matches the name "River Park"
                                // but not "Park River" unless a metadata word starts with "riv".
                                // metadata must be non-null.
                                if (area.name.toLowerCase().startsWith(search) || area.description.toLowerCase().startsWith(search)) {
                                    filteredResults.add(area);
                                } else {
                                    boolean areaAdded = false;
                                    for (String word : area.metadata) {
                                        if (word.toLowerCase().startsWith(search)) {
                                            areaAdded = true;
                                            break;
                                        }
                                    }
                                    if (areaAdded) {
                                        filteredResults.add(area);
                                    }
                                }
                            }
                        } else {
                            // Publishing the fragment's own list restores the identity that
                            // SortedAreaCallback checks, so fine-grained notifications resume
                            // after the search is cleared.
                            filteredResults = DownloadFragment.this.areas;
                        }
                        results.values = filteredResults;
                        results.count = filteredResults.size();
                        return results;
                    }

                    @Override
                    public void publishResults(CharSequence constraint, FilterResults results) {
                        // Here areas resolves to the adapter's field, not the fragment's, because
                        // the adapter's field shadows it.
                        areas = (SortedList<AreaItem>)results.values;
                        DownloadAdapter.this.notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            AreaViewHolder holder = (AreaViewHolder)genericHolder;
            // The position indexes whichever list the adapter currently holds, full or filtered.
            AreaItem item = areas.get(position);
            holder.nameText.setText(item.name);
            holder.sizeText.setText(getString(R.string.param_size, item.size));
            updateItemState(DownloadFragment.this, holder, item);
            // Stored so that the button listeners created in the holder act on the item bound
            // last.
            holder.area = item;
            // A new listener is attached on every bind; it receives the holder and so sees its
            // current area.
            holder.clickTarget.setOnClickListener(new AreaItemClickListener(holder));

        }

        @Override
        public int getItemCount() {
            return areas.size();
        }

        /**
         * One row's views. The three button listeners are set once in the constructor and read
         * area only when clicked, so they follow rebinding.
         */
        public class AreaViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public TextView sizeText;
            public TextView progressText;
            public ProgressBar progressBar;
            public ImageButton primaryButton;
            public ImageButton secondaryButton;
            public ImageButton corruptedButton;
            /**
             * Field initializers run after super(itemView), and onCreateViewHolder sets the
             * adapter's itemView just before construction, so this is the same row view.
             */
            public View clickTarget = DownloadAdapter.this.itemView;
            public AreaItem area;

            public AreaViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                sizeText = itemView.findViewById(R.id.tv_size);
                progressBar = itemView.findViewById(R.id.download_progress);
                primaryButton = itemView.findViewById(R.id.btn_primary);
                secondaryButton = itemView.findViewById(R.id.btn_secondary);
                corruptedButton = itemView.findViewById(R.id.btn_corrupted);
                progressText = itemView.findViewById(R.id.download_progress_text);

                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (DownloadFragment.this).primaryButtonClicked(AreaViewHolder.this, (ImageButton) v);
                    }
                });
                corruptedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadFragment.showCorruptedAreaDialog(DownloadFragment.this, area);
                    }
                });
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadFragment.confirmOutdatedDownload(DownloadFragment.this, area);
                    }
                });
            }

            /**
             * Gives code that holds only the holder a way to reach the enclosing fragment.
             */
            public final DownloadFragment outerFragment() {
                return DownloadFragment.this;
            }
        }
    }

    /**
     * The selected state works as a guard: a selected button ignores the click. It is set before
     * the action and cleared after it, and because each action only starts a service or shows a
     * dialog, it is set only for the span of this call.
     */
    private void primaryButtonClicked(final DownloadAdapter.AreaViewHolder holder, ImageButton button) {
        if (button.isSelected()) {
            return;
        }
        final AreaItem area = holder.area;

        // Checked first: while areas are being moved, no action starts and a toast is shown.
        if (MoveAreasService.moveInProgress) {
            Toast.makeText(getActivity(), R.string.no_possible_while_moving_areas, Toast.LENGTH_SHORT).show();
        } else if (StorageFiles.getStorageOption(WelbeTia.appContext).equals(StorageFiles.StorageOption.EXTERNAL_STORAGE_MISSING)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme);
            builder.setView(R.layout.dialog_error);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();

            setDialogContent(dialog, R.string.no_possible_execute_action_withoutSD_title, R.string.no_possible_execute_action_withoutSD_description);

            Button negativeButton = dialog.findViewById(R.id.btn_negative);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new DismissDialogListener(dialog));
                negativeButton.setText(R.string.generic_cancel);
            }
            Button positiveButton = dialog.findViewById(R.id.btn_positive);
            if (positiveButton != null) {
                positiveButton.setOnClickListener(new DownloadDialogDismissListener(this, dialog));
                positiveButton.setText(R.string.btn_change_areas_storage_settings);
            }

        } else {
            button.setSelected(true);
            final Intent intent = createDownloadIntent(area);
            // Ordinals of AreaItem.AreaAction: 0 delete, 1 download, 2 stop
            switch (area.getAction().ordinal()) {
                case 2:
                    // Stopping is sent straight to the service with no confirmation.
                    intent.setAction("actionDownloadForceStop");
                    getActivity().startService(intent);
                    break;
                case 1:
                    checkAndStartDownload(intent);
                    break;
                case 0:
                    showDeleteDialog(intent);
                    break;
            }
            button.setSelected(false);
        }
    }

    /**
     * Draws the line_divider drawable under each visible child, across the list's width minus its
     * left and right padding.
     */
    public class DividerDecoration extends RecyclerView.ItemDecoration {
        public Drawable divider;

        public DividerDecoration(Context context) {
            // From API 21 the overload that takes a theme is used; null means no theme is applied.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.divider = context.getResources().getDrawable(R.drawable.line_divider, null);
            }
            else {
                this.divider = context.getResources().getDrawable(R.drawable.line_divider);
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int paddingLeft = parent.getPaddingLeft();
            int paddingRight = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams recyclerParams =
                        (RecyclerView.LayoutParams)child.getLayoutParams();

                // Example: a child with bottom 120, bottom margin 0 and a drawable 2 pixels high
                // gets a divider from 120 to 122.
                int top = child.getBottom() + recyclerParams.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(paddingLeft, top, paddingRight, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Sets the title and description through AreaUtils, then picks the icon: one drawable when the
     * description is the no-Wi-Fi question and another for every other dialog.
     */
    public static void setDialogContent (AlertDialog dialog, int title, int description){
        AreaUtils.setDialogTexts(dialog, title, description);
        ImageView imageView = dialog.findViewById(R.id.dialog_alert_icon);
        if(description == R.string.msg_no_wifi_question){
            if(imageView != null){
                imageView.setImageResource(2131165385);
            }
        }else{
            if(imageView != null){
                imageView.setImageResource(2131165362);
            }
        }
    }

    /**
     * Static and given the fragment, which supplies strings, detailsDialog and selectedAreaId.
     * Called on each bind, so it must set every view state it uses, both on and off, to undo the
     * state left from a reused row.
     */
    public static void updateItemState(DownloadFragment fragment, DownloadAdapter.AreaViewHolder holder, AreaItem areaItem) {
        // The progress bar's parent must be a LinearLayout; the bar and its text are shown or
        // hidden as a group through it.
        LinearLayout layout = (LinearLayout)holder.progressBar.getParent();
        // A downloading item gets a fixed icon; otherwise the icon comes from the NOT_OFFLINE or
        // OFFLINE_OK status, based only on offline availability.
        holder.primaryButton.setImageResource(areaItem.downloading ? 2131165352
                : (!areaItem.isAvailableOffline() ? AreaItem.OfflineStatus.NOT_OFFLINE.iconRes : AreaItem.OfflineStatus.OFFLINE_OK.iconRes));
        // The secondary button appears for deprecated or outdated areas and shows the area's
        // status icon; its click runs confirmOutdatedDownload.
        if (areaItem.isDeprecated() || areaItem.isOutdated()) {
            holder.secondaryButton.setImageResource(areaItem.status.iconRes);
            holder.secondaryButton.setVisibility(View.VISIBLE);
        } else {
            holder.secondaryButton.setVisibility(View.GONE);
        }
        if (areaItem.isCorrupted()) {
            holder.corruptedButton.setImageResource(2131165356);
            holder.corruptedButton.setVisibility(View.VISIBLE);
        } else {
            holder.corruptedButton.setVisibility(View.GONE);
        }
        // A progress of -1 makes the bar indeterminate, and the text clamps negative values to 0.
        // Example: -1 gives a spinning bar with the text for 0%.
        int progress = areaItem.progressDownload;
        if (areaItem.downloading) {
            // downloading is already true in this branch, so this reduces to not offline; a
            // downloading item that is already offline shows the canceling text instead.
            boolean showText = (areaItem.downloading && !areaItem.isAvailableOffline());
            holder.progressBar.setIndeterminate(progress == -1);
            holder.progressBar.setProgress(progress);
            if (layout.getVisibility() != View.VISIBLE) {
                layout.setVisibility(View.VISIBLE);
            }
            if (showText) {
                holder.progressText.setText(fragment.getString(R.string.status_downloading, (progress < 0) ? 0 : progress));
            } else {
                holder.progressText.setText(R.string.status_canceling);
            }
        } else {
            if (layout.getVisibility() != View.GONE) {
                layout.setVisibility(View.GONE);
            }

            // The open details dialog is refreshed only while the item is not downloading, and
            // only when it shows this area's id; the steps below repeat those in showAreaDetails.
            if (fragment.detailsDialog != null && fragment.detailsDialog.isShowing() && fragment.selectedAreaId != null && fragment.selectedAreaId.equals(areaItem.id)){
                Button downloadButton = fragment.detailsDialog.findViewById(R.id.download);
                if (downloadButton != null) {
                    fragment.updateDownloadButton(areaItem, downloadButton);
                }

                TextView state = fragment.detailsDialog.findViewById(R.id.area_details_dialog_state);
                if (state != null) {
                    state.setText(areaItem.status.titleRes);
                }

                LinearLayout area_version_layout = fragment.detailsDialog.findViewById(R.id.area_details_dialog_version_layout);

                if(areaItem.isAvailableOffline()) {
                    area_version_layout.setVisibility(LinearLayout.VISIBLE);
                    TextView versionText = fragment.detailsDialog.findViewById(R.id.area_details_dialog_version);
                    if (versionText != null) {
                        versionText.setText(String.format("%d", areaItem.schemaVersion));
                    }
                } else {
                    area_version_layout.setVisibility(LinearLayout.GONE);
                }

                LinearLayout area_state_layout = fragment.detailsDialog.findViewById(R.id.area_details_dialog_area_state_layout);
                if (areaItem.isAvailableOffline() && areaItem.status.equals(AreaItem.OfflineStatus.OFFLINE_OK)) {
                    area_state_layout.setVisibility(LinearLayout.GONE);
                } else {
                    area_state_layout.setVisibility(LinearLayout.VISIBLE);
                    TextView area_state = fragment.detailsDialog.findViewById(R.id.area_details_dialog_area_state);
                    if (area_state != null) {
                        area_state.setText(areaItem.status.descriptionRes);
                    }
                }
            }
        }
    }

}
