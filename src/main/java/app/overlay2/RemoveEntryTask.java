/*
 * Runnable that, when run, removes one Entry from its tracker's set, matching by object identity.
 */
package app.overlay2;

public class RemoveEntryTask implements Runnable {
    public final EntryTracker.Entry entry;
    public final EntryTracker tracker;

    public RemoveEntryTask(EntryTracker tracker, EntryTracker.Entry entry) {
        this.tracker = tracker;
        this.entry = entry;
    }

    @Override
    public void run(){
        tracker.entries.remove(entry);
    }
}
