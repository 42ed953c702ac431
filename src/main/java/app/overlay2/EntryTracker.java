/*
 * Keeps a set of Entry objects, each with a count and its own Handler, plus a maximum, a delay and
 * a Listener with onFilled.
 */
package app.overlay2;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class EntryTracker {
    public final int maxEntries;
    public final long delayMillis;

    public Set<Entry> entries;

    public Listener listener;


    public EntryTracker(int maxEntries, long delayMillis, Listener listener) {
        this.maxEntries = maxEntries;
        this.delayMillis = delayMillis;
        this.listener = listener;

        entries = new HashSet<>();
    }


    public class Entry {
        public int count;
        public Handler handler;

        public Entry() {
            count = 0;
            // The no-argument Handler binds to the current thread's Looper, so an Entry must be
            // created on a thread that has one.
            handler = new Handler();
        }
    }

    public interface Listener {
        void onFilled();
    }

}
