/*
 * Writes timing lines to standard output when debugging is on. isEnabled reads the "Debug"
 * property once and caches the answer; the three log overloads build one line and print it.
 */
package unnamed;

/**
 * Timing log, on when the application property "Debug" is "true". A line reads
 * "tag ms k1=v1 k2=v2".
 */
public final class Debug {
    /**
     * -1 means the property has not been read yet, 0 means off and 1 means on.
     */
    private static int enabled = -1;

    private Debug() {
    }

    public static boolean isEnabled() {
        if (enabled < 0) {
            AppContext app = AppContext.getInstance();
            if (app == null) {
                // The answer is not cached here, so a later call reads the property again once the
                // application context exists.
                return false;
            }
            enabled = app.getBoolAppProperty("Debug", false) ? 1 : 0;
        }
        return enabled == 1;
    }

    /** kv holds keys and values in turn. */
    public static void log(String tag, long ms, String[] kv) {
        StringBuffer line = new StringBuffer(tag);
        line.append(' ').append(ms);
        // The loop takes keys and values two at a time. An odd trailing key has no value and is
        // left out, so {"a","1","b"} prints only " a=1".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            line.append(' ').append(kv[i]).append('=').append(kv[i + 1]);
        }
        System.out.println(line.toString());
    }

    public static void log(String tag, long ms, String k1, int v1) {
        log(tag, ms, new String[] { k1, String.valueOf(v1) });
    }

    public static void log(String tag, long ms, String k1, int v1, String k2, int v2) {
        log(tag, ms, new String[] { k1, String.valueOf(v1), k2, String.valueOf(v2) });
    }
}
