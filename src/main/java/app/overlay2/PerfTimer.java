/*
 * Takes a System.nanoTime reading when constructed, kept in a local variable.
 */
package app.overlay2;

public class PerfTimer {

    public PerfTimer(String name) {
        long start = System.nanoTime();
    }

}
