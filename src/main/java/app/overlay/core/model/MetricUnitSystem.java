package app.overlay.core.model;

import java.util.Locale;

/** Altitudes in metres; distances in metres below 1 km, else in kilometres. */
public enum MetricUnitSystem implements UnitSystem {
    INSTANCE;

    @Override
    public String formatAltitude(float metres) {
        return Math.round(metres) + " m";
    }

    @Override
    public String formatDistance(float metres) {
        if (metres < 1000) {
            return Math.round(metres) + " m";
        }
        float km = metres / 1000f;
        return km < 10 ? String.format(Locale.US, "%.1f km", km) : Math.round(km) + " km";
    }
}
