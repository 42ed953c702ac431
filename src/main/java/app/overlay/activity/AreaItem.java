/*
 * Holds one downloadable area's identity, size, download progress and offline state, and is
 * Serializable. All offline detail lives in the single status field; the is-methods test it and
 * the mark-methods combine it, so corruption can coexist with deprecation or outdatedness through
 * the combined constants. getAction turns the downloading flag and offline availability into the
 * action a tap should start. equals and hashCode compare identity, size, progress and offline
 * availability, but not the exact status, metadata, version or schemaVersion.
 */
package app.overlay.activity;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.welbetia.ar.testing.R;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class AreaItem implements Serializable {
    public String description;
    public final String id;
    public final String name;
    public float size;
    public boolean downloading;
    public int progressDownload;
    public final int incrementalID;
    public final String url;
    public List<String> metadata;
    /**
     * Starts as NOT_OFFLINE; every other value counts as available offline.
     */
    public OfflineStatus status;
    public int version;
    /**
     * Always 1 after construction, since the constructor takes no parameter for it.
     */
    public int schemaVersion;

    public AreaItem(String id, String name, float size, int incrementalID, String url, String description, List<String> metadata, int version) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.incrementalID = incrementalID;
        this.url = url;
        this.description = description;
        this.metadata = metadata;
        status = OfflineStatus.NOT_OFFLINE;
        this.version = version;
        schemaVersion = 1;
    }

    /**
     * Status changes only when availability flips: a DEPRECATED area set available keeps
     * DEPRECATED, while any offline status set unavailable drops to NOT_OFFLINE and loses its
     * detail.
     */
    public void setAvailableOffline(boolean availableOffline) {
        // If the new availability status is different from the current
        if (availableOffline != isAvailableOffline())
            // ...update the status accordingly
            status = availableOffline ? OfflineStatus.OFFLINE_OK : OfflineStatus.NOT_OFFLINE;
    }

    /**
     * Any status other than NOT_OFFLINE counts, including corrupted, deprecated and outdated ones.
     */
    public boolean isAvailableOffline() {
        return (status != OfflineStatus.NOT_OFFLINE);
    }

    /**
     * Returns if the area is corrupted
     *
     * @return True if the area is corrupted, alone or also deprecated or outdated, false otherwise
     */
    public boolean isCorrupted() {
        return (status.equals(OfflineStatus.CORRUPTED) || status.equals(OfflineStatus.CORRUPTED_DEPRECATED) || status.equals(OfflineStatus.CORRUPTED_OUTDATED));

    }

    /**
     * Returns if the area is deprecated
     *
     * @return True if the area is deprecated or corrupted and deprecated, false otherwise
     */
    public boolean isDeprecated() {
        return (status.equals(OfflineStatus.DEPRECATED) || status.equals(OfflineStatus.CORRUPTED_DEPRECATED));

    }

    /**
     * True for OUTDATED and CORRUPTED_OUTDATED.
     */
    public boolean isOutdated() {
        return (status.equals(OfflineStatus.OUTDATED) || status.equals(OfflineStatus.CORRUPTED_OUTDATED));
    }

    /**
     * A corrupted area becomes CORRUPTED_DEPRECATED, so CORRUPTED_OUTDATED loses its outdated
     * flag; anything else becomes DEPRECATED, which turns NOT_OFFLINE into an offline status.
     */
    public void markDeprecated() {
        if (isCorrupted()) {
            status = OfflineStatus.CORRUPTED_DEPRECATED;
        } else {
            status = OfflineStatus.DEPRECATED;
        }
    }

    /**
     * Deprecation is checked before outdatedness: DEPRECATED gives CORRUPTED_DEPRECATED, OUTDATED
     * gives CORRUPTED_OUTDATED, and OFFLINE_OK or NOT_OFFLINE give CORRUPTED, which also makes the
     * area count as offline.
     */
    public void markCorrupted() {
        if (isDeprecated()) {
            status = OfflineStatus.CORRUPTED_DEPRECATED;
        } else if (isOutdated()) {
            status = OfflineStatus.CORRUPTED_OUTDATED;
        } else {
            status = OfflineStatus.CORRUPTED;
        }
    }

    @Override
    public String toString() {
        // Shows availability as a boolean rather than the full status, and leaves out
        // schemaVersion.
        return "Area{" +
                "incrementalID=" + incrementalID +
                ", description='" + description + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", availableOffline=" + isAvailableOffline() +
                ", downloading=" + downloading +
                ", progressDownload=" + progressDownload +
                ", url='" + url + '\'' +
                ", metadata=" + metadata +
                ", version=" + version +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance is never equal to an AreaItem.
        if (o == null || AreaItem.class != o.getClass()) return false;

        AreaItem area = (AreaItem) o;

        if (incrementalID != area.incrementalID) return false;
        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        if (Float.compare(area.size, size) != 0) return false;
        // Only availability is compared, so DEPRECATED and OFFLINE_OK items with otherwise equal
        // fields are equal.
        if (isAvailableOffline() != area.isAvailableOffline()) return false;
        if (downloading != area.downloading) return false;
        if (progressDownload != area.progressDownload) return false;
        if (description != null ? !description.equals(area.description) : area.description != null)
            return false;
        if (id != null ? !id.equals(area.id) : area.id != null) return false;
        if (name != null ? !name.equals(area.name) : area.name != null) return false;
        return url != null ? url.equals(area.url) : area.url == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping equal items at equal hash codes.
        return Objects.hash(incrementalID, size, isAvailableOffline(), downloading, progressDownload, description, id, name, url);
    }

    /**
     * A running download takes priority: while downloading is true the action is CANCEL_OPERATION,
     * whatever the offline status.
     */
    public AreaAction getAction() {
        // Pressing this area will start the download
        if (!downloading) {
            if (!isAvailableOffline()) {
                return AreaAction.DOWNLOAD;
            } else {
                // Pressing this area will ask for deletion
                return AreaAction.DELETE;
            }
        }
        else
            // Pressing this area will cancel the download
            return AreaAction.CANCEL_OPERATION;
    }

    public enum AreaAction {
        DELETE,
        DOWNLOAD,
        CANCEL_OPERATION
    }

    /**
     * Each constant pairs a yes or no title with a description and a drawable id; only NOT_OFFLINE
     * uses generic_no, matching isAvailableOffline. CORRUPTED_DEPRECATED shares its drawable value
     * with DEPRECATED, and CORRUPTED_OUTDATED with OUTDATED.
     */
    public enum OfflineStatus {
        NOT_OFFLINE(R.string.generic_no, R.string.area_not_available_offline,
                2131165365),
        OFFLINE_OK(R.string.generic_yes, R.string.status_ok,
                2131165357),
        DEPRECATED(R.string.generic_yes, R.string.deprecated,
                2131165359),
        OUTDATED(R.string.generic_yes, R.string.outdated,
                2131165390),
        CORRUPTED(R.string.generic_yes, R.string.corrupted,
                2131165356),
        CORRUPTED_DEPRECATED(R.string.generic_yes, R.string.corrupted_deprecated,
                2131165359),
        CORRUPTED_OUTDATED(R.string.generic_yes, R.string.corrupted_outdated,
                2131165390);

        @StringRes
        public int titleRes;
        @StringRes
        public int descriptionRes;
        @DrawableRes
        public int iconRes;

        OfflineStatus(@StringRes int titleRes, @StringRes int descriptionRes, @DrawableRes int iconRes) {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.iconRes = iconRes;
        }
    }
}
