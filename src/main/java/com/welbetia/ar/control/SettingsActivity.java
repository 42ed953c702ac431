/*
 * Builds a four-row settings list from title and description strings and dispatches taps by row
 * position: feedback, tutorial, about, and a peaks language dialog. The dialog reads
 * "PEAKS_LANGUAGE" from the "preference_file_key" preferences, checks the matching radio button,
 * and saves a new choice through changeLanguage as soon as a button is clicked. Any change to the
 * row order has to be matched in the click switch, because positions are the only link between
 * rows and actions.
 */
package com.welbetia.ar.control;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welbetia.ar.testing.R;

import areas.util.AreaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Each row map is keyed by these two strings. The adapter's from-array lists them in the same
     * order as the view ids, so title fills the title view and description fills the description
     * view.
     */
    public String titleKey = "title";
    public String descriptionKey = "description";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Order matters: entry i is bound to the i-th id in the array passed to SimpleAdapter.
        final String[] categories = {titleKey, descriptionKey};

        ListView listView = findViewById(R.id.settings_list);
        List<Map<String, String>> categoriesList = new ArrayList<>();

        categoriesList.add(buildItem(getString(R.string.feedback_title), getString(R.string.feedback_description)));
        // The tutorial and about rows pass an empty description, so their second text view shows
        // nothing.
        categoriesList.add(buildItem(getString(R.string.tutorial_title), ""));
        categoriesList.add(buildItem(getString(R.string.about_title), ""));
        categoriesList.add(buildItem(getString(R.string.peaks_language), getString(R.string.peaks_language_description)));
        SimpleAdapter settingsAdapter = new SimpleAdapter(this, categoriesList, R.layout.item_settings, categories,
                new int[]{R.id.settings_item_title, R.id.settings_item_description});
        listView.setAdapter(settingsAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Cases follow the order in which rows are added above; any other position does
            // nothing.
            switch (position) {
                case 0:
                    AreaUtils.sendFeedback(SettingsActivity.this);
                    break;
                case 1:
                    openTutorial(SettingsActivity.this);
                    break;
                case 2:
                    openAbout(SettingsActivity.this);
                    break;
                case 3:
                    showLanguageDialog(SettingsActivity.this);
                    break;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final Map<String, String> buildItem(String title, String description) {
        Map<String, String> item = new HashMap<>();
        item.put(titleKey, title);
        item.put(descriptionKey, description);
        return item;
    }


    public static void openAbout(SettingsActivity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    public static void openTutorial(SettingsActivity activity) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        // The extra marks the tutorial as opened from settings; the receiving activity must read
        // it under this exact key.
        intent.putExtra("turorialFromAbout", true);
        activity.startActivity(intent);
    }

    public static void showLanguageDialog(SettingsActivity activity) {

        // The dialog uses the app's theme style rather than a dialog-specific one.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme);
        builder.setView(R.layout.dialog_peaks_language);
        AlertDialog alertDialogue = builder.create();
        // The dialog is shown before its views are looked up, because an AlertDialog's custom view
        // is installed once it is shown. Each lookup below is null-checked, so a missing view just
        // leaves that control unwired.
        AreaUtils.showDialog(alertDialogue);

        // load saved language preference
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("preference_file_key", MODE_PRIVATE);
        // The default matches the value WelbeTia.onCreate seeds on first launch.
        String languageSavedOption = prefs.getString("PEAKS_LANGUAGE", "PEAKS_LANGUAGE_DEFAULT");

        RadioButton localRadioButton = alertDialogue.findViewById(R.id.local);

        if (localRadioButton != null) {
            // When the saved value is one of the three known strings, exactly one button ends up
            // checked; any other value leaves all three unchecked.
            localRadioButton.setChecked(languageSavedOption.equals("PEAKS_LANGUAGE_LOCAL"));
            // A click saves immediately with no confirm step, and the dialog stays open until
            // Close is pressed.
            localRadioButton.setOnClickListener(v -> activity.changeLanguage("PEAKS_LANGUAGE_LOCAL"));
        }

        RadioButton intRadioButton = alertDialogue.findViewById(R.id.international);

        if (intRadioButton != null) {
            intRadioButton.setChecked(languageSavedOption.equals("PEAKS_LANGUAGE_ENGLISH"));
            intRadioButton.setOnClickListener(v -> activity.changeLanguage("PEAKS_LANGUAGE_ENGLISH"));
        }

        RadioButton defaultRadioButton = alertDialogue.findViewById(R.id.official_language);

        if (defaultRadioButton != null) {
            defaultRadioButton.setChecked(languageSavedOption.equals("PEAKS_LANGUAGE_DEFAULT"));
            defaultRadioButton.setOnClickListener(v -> activity.changeLanguage("PEAKS_LANGUAGE_DEFAULT"));
        }

        Button closeButton = alertDialogue.findViewById(R.id.close);

        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                // Dismissing only closes the dialog; any choice was already saved when it was
                // clicked.
                alertDialogue.dismiss();
            });
        }
    }

    // Stores the chosen peaks language
    private void changeLanguage(String language) {
        // Uses the same file and key that WelbeTia seeds. apply() writes asynchronously.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("preference_file_key", MODE_PRIVATE).edit();
        editor.putString("PEAKS_LANGUAGE", language);
        editor.apply();
    }

}
