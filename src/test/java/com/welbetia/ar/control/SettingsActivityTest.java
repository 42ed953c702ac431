/*
 * Robolectric tests that reach Settings through Landing's settings button and follow each screen
 * it opens, checking stored preferences, toasts and Landing's drawer. Each test starts from a
 * freshly built Landing. Every click that starts an activity is followed by next(), which takes
 * the queued intent from the application shadow and builds that activity from it. List rows are
 * clicked by position with tap(). Results are checked in the "preference_file_key" preferences
 * file, which the screens under test are expected to write.
 */
package com.welbetia.ar.control;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welbetia.ar.testing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Settings and what it opens: peaks language, About, the licences and the debug unlock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Shared application context, used here only for reading preferences and string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The test reads its expected keys, such as PEAKS_LANGUAGE and debugOptions, from this file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);

    /** Starts the activity the last click asked for, with the intent it built. */
    private static <T extends Activity> T next(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so successive calls see
        // successive starts; if nothing was started the intent is null and the next line fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails early when the click opened a different screen than the one the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted during setup so lists and views are filled before the test taps them.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static LandingActivity landing() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)).setup().get();
        shadowOf(getMainLooper()).idle();
        return landing;
    }

    private static SettingsActivity settings() {
        // The click handler ignores its View argument here, so null is enough to trigger it.
        landing().onSettingsButtonClick(null);
        return next(SettingsActivity.class);
    }

    private static void tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // getChildAt counts laid-out children, so position must be a row that is currently shown.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void peaksLanguageDialogStoresTheChoice() {
        // Row 3 of the settings list is the peaks language entry, which opens a dialog rather than
        // an activity.
        tap(settings(), R.id.settings_list, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RadioButton official = dialog.findViewById(R.id.official_language);
        // With nothing stored yet, the official-language option starts out checked.
        assertTrue(official.isChecked());

        dialog.findViewById(R.id.international).performClick();
        // The choice is saved as soon as it is clicked, before the dialog is closed.
        assertEquals("PEAKS_LANGUAGE_ENGLISH", prefs.getString("PEAKS_LANGUAGE", null));
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void licencesListOpensTheLicenceText() {
        // Row 2 of Settings opens About, and row 2 of About opens the licences list.
        tap(settings(), R.id.settings_list, 2);
        tap(next(AboutActivity.class), R.id.about_list, 2);
        LicensesActivity licenses = next(LicensesActivity.class);
        // The list is expected to hold nine entries, and the chosen entry is then found by name
        // rather than by a fixed row.
        assertEquals(9, licenses.licenses.size());
        int position = licenses.licenses.indexOf("Apache Commons IO");
        assertTrue(position >= 0);

        tap(licenses, R.id.licences, position);
        LicenceActivity licence = next(LicenceActivity.class);

        assertEquals("Apache Commons IO", licence.getTitle().toString());
        String text = ((TextView) licence.findViewById(R.id.licence_content)).getText().toString();
        // The text is passed as the failure message, so a mismatch prints the whole licence.
        assertTrue(text, text.startsWith("Apache Commons IO\nCopyright 2002-2024 The Apache Software Foundation"));
        assertTrue(text, text.trim().endsWith("(https://www.apache.org/)."));
    }

    @Test
    public void tenQuickTapsOnTheVersionUnlockTheDebugDrawer() {
        tap(settings(), R.id.settings_list, 2);
        AboutActivity about = next(AboutActivity.class);

        // Nine taps stay one short of the ten needed to unlock.
        for (int i = 0; i < 9; i++) {
            tap(about, R.id.about_list, 0);
        }
        assertFalse(prefs.getBoolean("debugOptions", false));
        // Taps older than the window no longer count.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Advancing the clock 3000 ms drops the first nine taps, so this second batch counts only
        // 9, not 18.
        for (int i = 0; i < 9; i++) {
            tap(about, R.id.about_list, 0);
        }
        assertFalse(prefs.getBoolean("debugOptions", false));
        // No toast may appear before the unlock.
        assertNull(ShadowToast.getLatestToast());

        // This tenth tap inside the window completes the count: 9 + 1 = 10.
        tap(about, R.id.about_list, 0);
        assertTrue(prefs.getBoolean("debugOptions", false));
        assertEquals(app.getString(R.string.debugOptionsActivated), ShadowToast.getTextOfLatestToast());

        // A new Landing reads the flag at creation, so it shows the hamburger button and leaves
        // the start drawer unlocked.
        LandingActivity landing = landing();
        assertEquals(View.VISIBLE, landing.hamburgerButton.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, landing.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }
}
