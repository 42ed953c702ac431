/*
 * Shows one licence's text in a TextView by looking up its entry in the bundled tar resource
 * R.raw.licenses, using the name from the "LICENCE" intent extra. The same name becomes the screen
 * title, and the home button acts as back.
 */
package com.welbetia.ar.control;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.welbetia.ar.testing.R;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class LicenceActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_licence);

    String licence = getIntent().getStringExtra("LICENCE");
    setTitle(licence);

    TextView content = findViewById(R.id.licence_content);
    String licence_text = null;
    try (InputStream license = getResources().openRawResource(R.raw.licenses)) {
      TarArchiveInputStream arcIS = new TarArchiveInputStream(license);
      TarArchiveEntry archiveEntry;
      while ((archiveEntry = arcIS.getNextTarEntry()) != null) {
        // Entries are matched by path, so LICENCE "Apache" needs "licenses/Apache.txt". A
        // truncated entry or no match leaves the text null, which shows as empty; an IOException
        // shows the fallback string.
        if (archiveEntry.getName().equals("licenses/" + licence + ".txt")) {
          int length = (int) archiveEntry.getSize();
          byte[] raw_licence = new byte[length];
          // IOUtils.readFully returns the number of bytes read, so a count below the entry size
          // means the entry was truncated.
          if (IOUtils.readFully(arcIS, raw_licence) == length) {
            // The bytes are decoded with the platform default charset.
            licence_text = new String(raw_licence);
          } else {
            licence_text = null;
          }
          license.close();
          break;
        }
      }
    } catch (IOException e) {
      licence_text = getString(R.string.licence_not_recovered);
    }

    content.setText(licence_text);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Treats the action bar's home button as a back press and reports the item as handled.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
