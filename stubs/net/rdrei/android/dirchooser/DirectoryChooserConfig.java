// Stand-in for net.rdrei.android.dirchooser.DirectoryChooserConfig (the served library is built on the old support
// library): the options of the directory chooser, handed to it as a Parcelable Intent extra.
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds the chooser's options and carries them through a Parcel. Only the starting directory and
 * the read-only flag are kept, written and read back as a string then an int, in that order.
 */
public class DirectoryChooserConfig implements Parcelable {

    public final String initialDirectory;
    public final boolean allowReadOnlyDirectory;

    DirectoryChooserConfig(String initialDirectory, boolean allowReadOnlyDirectory) {
        this.initialDirectory = initialDirectory;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String initialDirectory = "";
        private boolean allowReadOnlyDirectory;

        public Builder initialDirectory(String initialDirectory) {
            this.initialDirectory = initialDirectory;
            return this;
        }

        /** Ignored: the stand-in makes no new folders. */
        public Builder newDirectoryName(String newDirectoryName) {
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            this.allowReadOnlyDirectory = allow;
            return this;
        }

        /** Ignored: the stand-in makes no new folders. */
        public Builder allowNewDirectoryNameModification(boolean allow) {
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(initialDirectory, allowReadOnlyDirectory);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(initialDirectory);
        dest.writeInt(allowReadOnlyDirectory ? 1 : 0);
    }

    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            return new DirectoryChooserConfig(in.readString(), in.readInt() != 0);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
