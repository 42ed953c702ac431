/*
 * Reads a tar archive bundled as a raw resource, collects the names of its ".txt" entries with the
 * folder prefix and extension cut off, and shows them in a list. Tapping a row opens
 * LicenceActivity and passes that row's name in the "LICENCE" extra. The list is built once in
 * onCreate and kept in the licenses field, so the click handler can map a row position back to its
 * name.
 */
package com.welbetia.ar.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welbetia.ar.testing.R;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.util.ArrayList;
import java.util.List;

public class LicensesActivity extends AppCompatActivity {

    /**
     * Holds the same list the adapter shows, so a row position indexes it directly; it is null
     * until onCreate runs.
     */
    public List<String> licenses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        setTitle(R.string.about_licenses_title);

        ListView listView = findViewById(R.id.licences);

        final List<String> licenses = new ArrayList<>();

        // try-with-resources closes the tar stream, and the raw resource stream it wraps, whether
        // reading succeeds or fails.
        try (TarArchiveInputStream openLicenses = new TarArchiveInputStream(getResources().openRawResource(R.raw.licenses))) {
            TarArchiveEntry entry = openLicenses.getNextTarEntry();

            while (entry != null) {
                // Directory entries and other non-text entries are skipped. For example, a
                // nine-character folder followed by "mit.txt" yields "mit". A ".txt" name shorter
                // than 13 characters makes substring throw, which ends the loop through the catch
                // below.
                if (entry.getName().endsWith(".txt")) {
                    // Strip the 9-character folder prefix and the ".txt" extension
                    licenses.add(entry.getName().substring(9, entry.getName().length() - 4));
                }
                entry = openLicenses.getNextTarEntry();
            }
        } catch (Exception e) {
            // A read failure is only printed; the list keeps whatever names were added before it,
            // possibly none.
            e.printStackTrace();
        }
        this.licenses = licenses;
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, R.layout.item_license, R.id.license_item_title, licenses);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getBaseContext(), LicenceActivity.class);
                intent.putExtra("LICENCE", LicensesActivity.this.licenses.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
