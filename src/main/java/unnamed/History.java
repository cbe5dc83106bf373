/*
 * Keeps one shared Vector of strings in a static field, guarded by the class lock. encode and
 * decode convert single entries to and from their stored form (null as ""). refresh tidies the
 * list in place of the old one. getEntries hands out the Vector itself.
 */
package unnamed;

import java.util.Vector;

/**
 * The list of recent entries (strings, newest first) saved with the settings. Each entry is kept
 * short enough for the settings record.
 */
public final class History {
    /** Entries kept at most. */
    private static final int MAX_ENTRIES = 10;
    /** Characters kept of one entry; well inside the writeUTF limit. */
    private static final int MAX_LENGTH = 200;

    /**
     * Null means no entries; refresh turns an empty result into null as well.
     */
    private static Vector entries;

    private History() {
    }

    /** The stored form of an entry: cut to MAX_LENGTH characters, null as "". */
    public static String encode(String entry) {
        if (entry == null) {
            return "";
        }
        // Example: a 250-character entry is stored as its first 200 characters.
        return entry.length() > MAX_LENGTH ? entry.substring(0, MAX_LENGTH) : entry;
    }

    /** The entry back from its stored form; "" stands for no entry (null). */
    public static String decode(String stored) {
        return stored == null || stored.length() == 0 ? null : stored;
    }

    /** The entries, or null when there are none. */
    public static synchronized Vector getEntries() {
        return entries;
    }

    /** Replaces the entries; null clears them. */
    public static synchronized void setEntries(Vector newEntries) {
        entries = newEntries;
    }

    /** Drops empty and repeated entries and keeps the newest MAX_ENTRIES. */
    public static synchronized void refresh() {
        if (entries == null) {
            return;
        }
        Vector tidy = new Vector();
        // Order is kept and the first occurrence wins. Example: ["a", "", "a", "b"] becomes ["a",
        // "b"]. Entries of only spaces are dropped, but kept entries are not trimmed.
        for (int i = 0; i < entries.size() && tidy.size() < MAX_ENTRIES; i++) {
            String entry = (String) entries.elementAt(i);
            if (entry != null && entry.trim().length() > 0 && !tidy.contains(entry)) {
                tidy.addElement(entry);
            }
        }
        entries = tidy.isEmpty() ? null : tidy;
    }
}
