/*
 * Static getters and setters for app settings, all kept in one private SharedPreferences file
 * named by PREFERENCE_FILE_KEY. Every method reopens that file from the given Context, so callers
 * need no setup and hold no instance. Writes go through apply(), which updates the in-memory
 * values at once and saves to disk in the background, so a read right after a write in the same
 * process sees the new value. Reads supply their own defaults when a key was never written. The
 * fake location is kept as a JSON string that setFakeLocation writes and getFakeLocation parses
 * back.
 */
package app.overlay2;

import android.content.Context;
import android.content.SharedPreferences;

import app.peaks.engine.model.AreaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * Name of the preference file every method here opens; changing it makes all earlier stored
     * values unreachable.
     */
    private static final String PREFERENCE_FILE_KEY = "preference_file_key";

    private static final String DEBUG_OPTIONS = "debugOptions";

    /**
     * Key for the label size; its stored value can only be one of the two constants below, because
     * setLabelSize drops anything else.
     */
    public final static String PEAKS_LABEL_SIZE = "PEAKS_LABEL_SIZE";
    public final static String PEAKS_LS_NORMAL = "PEAKS_LS_NORMAL";
    public final static String PEAKS_LS_BIG = "PEAKS_LS_BIG";

    /**
     * Read by isMetricsOption, which treats a missing value as false.
     */
    private static final String METRICS_EEUU_OPTION = "metricsEEUUOption";
    /**
     * Public so other code can refer to the key; isPeaksDistanceOverAltitude treats a missing
     * value as true.
     */
    public static final String PEAKS_DISTANCE_OVER_ALT = "peaksDistanceOverAltitude";

    //appearance preferences
    public static final String PEAKS_LANGUAGE = "PEAKS_LANGUAGE";

    private static final String USING_FAKE_LOCATION = "USING_FAKE_LOCATION";
    /**
     * Holds the JSON string with lat, long and alt keys built by setFakeLocation.
     */
    private static final String FAKE_LOCATION = "FAKE_LOCATION";

    private static final String STORAGE_MESSAGE_SHOW_BEFORE = "com.welbetia.ar.storageMessageShowBefore";

    /**
     * Sets the flag to true; nothing in this class sets it back to false.
     */
    public static void setStorageMessageShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(STORAGE_MESSAGE_SHOW_BEFORE, true);
        editor.apply();
    }

    public static void setDebugOptions(Context context, boolean enabled) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(DEBUG_OPTIONS, enabled);
        editor.apply();
    }

    public static boolean isMetricsOption(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return pref.getBoolean(METRICS_EEUU_OPTION, false);
    }

    public static boolean isPeaksDistanceOverAltitude(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return pref.getBoolean(PEAKS_DISTANCE_OVER_ALT, true);
    }

    public static String getLabelSize(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // An unset size reads as PEAKS_LS_NORMAL.
        return pref.getString(PEAKS_LABEL_SIZE, PEAKS_LS_NORMAL);
    }

    public static void setLabelSize(Context context, String labelSize) {
        // Only the two known sizes are saved; any other string, or null, leaves the stored size
        // unchanged with no error, so "PEAKS_LS_HUGE" is ignored.
        if (AppPreferences.PEAKS_LS_NORMAL.equals(labelSize) || AppPreferences.PEAKS_LS_BIG.equals(labelSize)) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PEAKS_LABEL_SIZE, labelSize);
            editor.apply();
        }
    }

    public static String getLanguage(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // With no stored language the literal "PEAKS_LANGUAGE_DEFAULT" comes back, so callers
        // compare against that string rather than against null.
        return pref.getString(PEAKS_LANGUAGE, "PEAKS_LANGUAGE_DEFAULT");
    }

    /**
     * Stores the language string as given, with no check of its value.
     */
    public static void setLanguage(final Context context, String language) {
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PEAKS_LANGUAGE, language);
            editor.apply();
    }

    public static boolean isUsingFakeLocation(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return pref.getBoolean(USING_FAKE_LOCATION, false);
    }

    public static AreaInfo getFakeLocation(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // Returns null unless the key exists, holds a non-empty string, and that string parses as
        // JSON with all three numeric keys.
        if (pref.contains(FAKE_LOCATION)) {
            String fakeLocation = pref.getString(FAKE_LOCATION, "");
            if (!fakeLocation.isEmpty()) {
                try {
                    JSONObject fakeLocationJson = new JSONObject(fakeLocation);
                    // Values are read as doubles and narrowed to float, then passed in alt, long,
                    // lat order, which differs from the lat, long, alt order setFakeLocation
                    // takes.
                    return new AreaInfo(
                            (float) fakeLocationJson.getDouble("alt"),
                            (float) fakeLocationJson.getDouble("long"),
                            (float) fakeLocationJson.getDouble("lat"));
                } catch (JSONException e) {
                    // A malformed string or a missing key is printed, and the method falls through
                    // to return null.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void setUsingFakeLocation(Context context, boolean using) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(USING_FAKE_LOCATION, using);
        editor.apply();
    }

    /**
     * Stores the JSON object that getFakeLocation reads.
     */
    public static void setFakeLocation(Context context, float latitude, float longitude, float altitude) {
        try {
            JSONObject fakeLocationJson = new JSONObject();
            // org.json rejects NaN or infinite numbers with a JSONException, so such a coordinate
            // stores nothing.
            fakeLocationJson.put("lat", latitude);
            fakeLocationJson.put("long", longitude);
            fakeLocationJson.put("alt", altitude);
            SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(FAKE_LOCATION, fakeLocationJson.toString());
            editor.apply();
        } catch (JSONException e) {
            // On that failure any previously stored fake location stays in place.
            e.printStackTrace();
        }
    }
}
