/*
 * Formats metre values as whole feet for altitudes, and as miles for distances with one decimal
 * below 10 miles.
 */
package app.overlay.core.model;

import java.util.Locale;

/** Altitudes in feet; distances in miles. */
public enum ImperialUnitSystem implements UnitSystem {
    INSTANCE;

    public static final float FEET_PER_METRE = 3.2808f;
    public static final float METRES_PER_MILE = 1609.344f;

    @Override
    public String formatAltitude(float metres) {
        return Math.round(metres * FEET_PER_METRE) + " ft";
    }

    @Override
    public String formatDistance(float metres) {
        float miles = metres / METRES_PER_MILE;
        // Example: 5000 m is 3.107 mi, giving "3.1 mi", and 20000 m is 12.43 mi, giving "12 mi".
        // Locale.US keeps the decimal point a dot.
        return miles < 10 ? String.format(Locale.US, "%.1f mi", miles) : Math.round(miles) + " mi";
    }
}
