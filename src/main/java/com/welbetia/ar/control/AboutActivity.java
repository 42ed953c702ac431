/*
 * Shows an about screen as a four-row list built from title and description maps through a
 * SimpleAdapter, and acts on row taps. The first row counts taps toward turning on debug options,
 * the second opens the privacy policy in an external viewer, the third starts LicensesActivity and
 * the fourth does nothing when tapped. Tap counting is done inline against the EntryTracker built
 * in onCreate. Its listener stores the debug flag and shows a toast once an entry reaches the tap
 * limit.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welbetia.ar.testing.R;

import app.overlay2.AppPreferences;
import app.overlay2.EntryTracker;
import app.overlay2.RemoveEntryTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends AppCompatActivity {

    /**
     * These keys are written by createItem and read through the adapter's keys array, so each must
     * stay paired with its view id in onCreate.
     */
    public String titleKey = "title";
    public String descriptionKey = "description";
    public EntryTracker tapCounter;

    /**
     * Both values are passed to the EntryTracker constructor in onCreate; the tap handler then
     * compares counts with tracker.maxEntries and delays each RemoveEntryTask by
     * tracker.delayMillis.
     */
    public final Integer maxTaps = 10;
    public final Long tapWindowMillis = 3_000L;

    public static void openPrivacyPolicy(AboutActivity aboutActivity) {
        // startActivity is called only when resolveActivity finds a handler, because starting an
        // implicit intent that nothing can handle throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.app-vendor.example/policy.html"));

        // Verify that the intent will resolve to an activity
        if (intent.resolveActivity(aboutActivity.getPackageManager()) != null) {
            aboutActivity.startActivity(intent);
        } else {
            // Notify the user that no activity exists for this method
            Context context = aboutActivity.getApplicationContext();
            // Without a handler the user gets a short toast from the application context instead
            // of a crash.
            CharSequence text = context.getString(R.string.no_app_to_open_url);
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }

    public static void openLicenses(AboutActivity aboutActivity) {
        // An explicit intent to LicensesActivity inside this app, so no resolve check is needed.
        Intent licensesIntent = new Intent(aboutActivity.getApplicationContext(), LicensesActivity.class);
        aboutActivity.startActivity(licensesIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Repeated taps on the version entry enable the debug options
        this.tapCounter = new EntryTracker(this.maxTaps, this.tapWindowMillis, new EntryTracker.Listener() {
            @Override
            public void onFilled() {
                // Called by the tap handler when an entry reaches the limit; the handler clears
                // the tracker's entries right after this returns.
                AppPreferences.setDebugOptions(getApplicationContext(), true);
                Toast.makeText(getApplicationContext(), getString(R.string.debugOptionsActivated),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Map items from data
        final String[] keys = new String[]{this.titleKey, this.descriptionKey};
        // ids pairs with keys by position: titleKey fills about_item_title and descriptionKey
        // fills about_item_description in each item_about row.
        final int[] ids = new int[]{R.id.about_item_title, R.id.about_item_description};
        final ListView listView = this.findViewById(R.id.about_list);
        // Create mapping items
        final ArrayList<Map<String, String>> list = new ArrayList<>();
        // Populate data
        list.add(createItem(getString(R.string.about_app_version), "2.1.9-beta"));
        // The order of these add calls fixes the positions 0 to 3 that the click switch below
        // relies on.
        list.add(createItem(getString(R.string.about_policy_title), getString(R.string.last_update_privacy_policy)));
        list.add(createItem(getString(R.string.about_licenses_title), getString(R.string.about_licenses_description)));
        list.add(createItem(getString(R.string.about_peaks), getString(R.string.about_peaks_description)));

        // Generate ListView Adapter
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.item_about, keys, ids);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                switch (position) {
                    case 0:
                        // Once the stored debugOptions flag is true, further taps on the version
                        // row are ignored.
                        SharedPreferences settings = getApplicationContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
                        boolean advancedOptions = settings.getBoolean("debugOptions", false);
                        if (advancedOptions) {
                            return;
                        }
                        EntryTracker tracker = tapCounter;
                        // Count this tap for every pending entry; once one reaches the limit, notify and start over
                        for (EntryTracker.Entry entry : tracker.entries) {
                            // Every live entry gains one per tap, so an entry's count is the
                            // number of taps since it was created. For example, ten taps in quick
                            // succession bring the first entry from 1 to 10 and fire onFilled.
                            // Returning right after the clear means the loop never continues over
                            // the list it just emptied.
                            if (++entry.count >= tracker.maxEntries) {
                                EntryTracker.Listener listener = tracker.listener;
                                if (listener != null) {
                                    listener.onFilled();
                                }
                                tracker.entries.clear();
                                return;
                            }
                        }
                        // No entry filled, so a fresh entry starts at 1 for this tap, and a
                        // RemoveEntryTask for it is posted on the entry's handler after
                        // delayMillis.
                        EntryTracker.Entry newEntry = tracker.new Entry();
                        newEntry.count++;
                        newEntry.handler.postDelayed(new RemoveEntryTask(tracker, newEntry), tracker.delayMillis);
                        tracker.entries.add(newEntry);
                        break;
                    case 1:
                        openPrivacyPolicy(AboutActivity.this);
                        break;
                    case 2:
                        openLicenses(AboutActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns a new map per row, keyed so that SimpleAdapter finds the title and description
     * through the keys array.
     */
    public final Map<String, String> createItem(String title, String description) {
        Map<String, String> item = new HashMap<>();
        item.put(titleKey, title);
        item.put(descriptionKey, description);
        return item;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow closes the screen the same way as the back button; every other
        // item goes to the superclass.
        if (id == android.R.id.home) {
            // Pop out to finish the activity
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
