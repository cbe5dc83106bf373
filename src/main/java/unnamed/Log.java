/*
 * Writes failures to the console as "[tag] throwable", and keeps a shared table of named start
 * times so elapsed can report how long ago mark was last called for a key. Every access to that
 * table is synchronized on the table itself.
 */
package unnamed;

import java.util.Hashtable;

/** Error log on the console, and named time marks. */
public final class Log {
    private static final Hashtable marks = new Hashtable();

    private Log() {
    }

    /** Logs a failure under tag. */
    public static void error(String tag, Throwable t) {
        System.out.println("[" + tag + "] " + t);
    }

    /** Same as error; the tag is the name of what failed. */
    public static void log(String name, Throwable t) {
        error(name, t);
    }

    /** Sets the time mark key to now. */
    public static void mark(String key) {
        synchronized (marks) {
            // Marking a key again restarts it from the current time.
            marks.put(key, new Long(System.currentTimeMillis()));
        }
    }

    /** Milliseconds since the mark key was set, or -1 when it is not set. */
    public static long elapsed(String key) {
        Long start;
        synchronized (marks) {
            start = (Long) marks.get(key);
        }
        if (start == null) {
            return -1;
        }
        // The lookup runs under the lock, but the subtraction runs after it, so a concurrent mark
        // is seen only by the next call.
        return System.currentTimeMillis() - start.longValue();
    }
}
