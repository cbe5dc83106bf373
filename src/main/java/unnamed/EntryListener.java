package unnamed;

/** Supplies the payload bytes of a cache entry until the cache has stored them. */
public interface EntryListener {
    /** The bytes to store, or null when there are none. */
    byte[] getData();
}
