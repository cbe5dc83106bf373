package unnamed;

import java.io.DataOutput;
import java.io.IOException;

/** Cache access functions. */
public abstract class RecordCache {

    /** List sentinel. */
    private final CacheEntry sentinel = new CacheEntry(this);

    /** Unique cache key. */
    public final String key;

    /** Data type. */
    public final int type;

    /** Limit passed to the cache manager on start. */
    private static int probeTimeout = 300;

    /** Cache manager global instance. */
    private static CacheManager instance;

    /** Current cache entries count. */
    private int count = 0;

    /** Position where the last size scan stopped. */
    private CacheEntry cursor = null;

    /** Low-level backend implementation. */
    public RecordStore2 backend;

    /**
     * Lookup cache by key.
     *
     * @param s Cache key.
     *
     * @return Cache.
     */
    public static RecordCache lookup(String s) {
        return getManager().find(s);
    }

    /**
     * Check if caches are equal.
     *
     * @param o Other cache.
     *
     * @return <em>true</em> if both caches have the same key.
     */
    public final boolean equals(Object o) {
        return o instanceof RecordCache && this.key.equals(((RecordCache) o).key);
    }

    /**
     * Get object hash code.
     *
     * @return Hash code of the cache key.
     */
    public final int hashCode() {
        return key.hashCode();
    }

    /** Flush cache to persistent storage. */
    public final void commit() {
        backend.flush();
    }

    /**
     * Get entry priority.
     *
     * @param entry Cache entry.
     *
     * @return Entry priority, 2 if not set.
     */
    public static int getPriority(CacheEntry entry) {
        // Entries without a "pri" value count as priority 2.
        return entry.getInt("pri", 2);
    }

    /**
     * Set entry priority.
     *
     * @param entry Cache entry.
     * @param n Entry priority.
     */
    public static void setPriority(CacheEntry entry, int n) {
        entry.setInt("pri", n);
    }

    /**
     * Remove entry from linked list without eviction.
     *
     * @param entry Entry to be removed.
     */
    private void unlink(CacheEntry entry) {
        // The entry must be linked. Its links are nulled so that remove can recognise an unlinked
        // entry, and count follows the list length.
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
        entry.next = null;
        entry.prev = null;
        count--;
    }

    /**
     * Remove entry from linked list without eviction.
     *
     * @param entry Entry to be removed.
     *
     * @return <em>true</em> if item was removed.
     */
    public final synchronized boolean remove(CacheEntry entry) {
        // A null or already-unlinked entry returns false, so removing twice does no harm.
        if (entry == null || entry.next == null) {
            return false;
        }

        unlink(entry);
        return true;
    }

    /**
     * For an existing cache entry, get the record size. Otherwise -1
     *
     * @param s Cache entry key.
     *
     * @return Record data size.
     */
    public final int sizeOf(String s) {
        CacheEntry entry = findNode(s);
        return entry == null ? -1 : entry.size;
    }

    /**
     * Insert entry before the given one in linked list and increment item counter.
     *
     * @param next Following entry or <em>null</em> to insert at the end.
     * @param entry Entry to insert.
     */
    public final void insertBefore(CacheEntry next, CacheEntry entry) {
        // A null next means before the sentinel, which is the end of the list.
        if (next == null) {
            next = sentinel;
        }
        CacheEntry prev = next.prev;
        entry.next = next;
        entry.prev = prev;
        prev.next = entry;
        next.prev = entry;
        count++;
    }

    /**
     * Get previous cache entry.
     *
     * @param entry Entry or <em>null</em> for last.
     *
     * @return Previous cache entry or <em>null</em> on first.
     */
    public final CacheEntry previous(CacheEntry entry) {
        if (entry == null) {
            entry = sentinel;
        }
        CacheEntry p = entry.prev;
        // The sentinel is never returned, so walks end with null at either end.
        return p == sentinel ? null : p;
    }

    /**
     * Get next cache entry.
     *
     * @param entry Entry or <em>null</em> for first.
     *
     * @return Next cache entry or <em>null</em> on last.
     */
    public final CacheEntry next(CacheEntry entry) {
        if (entry == null) {
            entry = sentinel;
        }
        CacheEntry p = entry.next;
        return p == sentinel ? null : p;
    }

    /**
     * Evict entry from linked list and backend.
     *
     * @param entry Entry to be removed.
     *
     * @return The given entry.
     */
    public final synchronized CacheEntry evict(CacheEntry entry) {
        // The backend is touched only when the entry was actually in the list.
        if (remove(entry)) {
            backend.remove(entry);
        }
        return entry;
    }

    /**
     * Add item to the cache for said entry.
     *
     * @param entry Cache entry to add.
     *
     * @return The added entry.
     */
    public CacheEntry put(CacheEntry entry) {
        // Any entry with the same name is evicted first, so each key name appears once in the
        // list.
        removeByName(entry.keyName);
        insertSorted(entry);
        backend.add(entry);
        return entry;
    }

    /**
     * Insert entry into the list without storing it in the backend.
     *
     * @param entry Cache entry to add.
     */
    public final void add(CacheEntry entry) {
        // Links the entry only; the backend never learns about it.
        insertSorted(entry);
    }

    /**
     * Get record from cache and return its data.
     *
     * @param s String key.
     *
     * @return Data.
     */
    public final byte[] getBytes(String s) {
        CacheEntry entry = findNode(s);
        return entry == null ? null : readBytes(entry);
    }

    /**
     * Remove record from cache by key.
     *
     * @param s String key.
     *
     * @return Removed entry, or <em>null</em> if missing.
     */
    public final CacheEntry removeByName(String s) {
        CacheEntry entry = findNode(s);
        return evict(entry);
    }

    /**
     * Get new cache entry for storage by this cache.
     *
     * @param s User-defined key.
     *
     * @return New cache entry instance.
     */

    public CacheEntry newEntry(String s) {
        return new CacheEntry(s, this);
    }

    /**
     * Prepare cache storage.
     *
     * @param key Cache key.
     * @param type Data type.
     */
    public RecordCache(String key, int type) {
        CacheManager manager = getManager();

        // Caches must be constructed before start; once started, construction throws.
        if (!manager.started) {
            this.key = key;
            this.type = type;

            manager.register(this);
        } else {
            throw new IllegalStateException("Cache already started");
        }
    }

    /**
     * Check if cache is usable.
     *
     * @return <em>true</em> if type is 2, or type is 1 and cache is enabled.
     */
    public final boolean isUsable() {
        if (instance != null && instance.started) {
            // Once started, type 2 is always usable, type 1 only while enabled, and any other type
            // never.
            return type == 2
                || (type == 1 && isEnabled());
        } else {
            throw new IllegalStateException("Cache not started");
        }
    }

    /**
     * Check if cache is enabled.
     *
     * @return <em>true</em> if ready.
     */
    public static boolean isEnabled() {
        if (instance != null && instance.started) {
            return getManager().enabled;
        } else {
            throw new IllegalStateException("Cache not started");
        }
    }

    /**
     * Start cache and load data.
     */
    public static synchronized void start() {
        if (!getManager().started) {
            // Starts with probeTimeout, which is 300.
            getManager().start(probeTimeout);
        } else {
            throw new IllegalStateException("Cache already started");
        }
    }

    /**
     * Get global cache manager.
     *
     * @return Cache manager.
     */
    public static synchronized CacheManager getManager() {
        if (instance == null) {
            AppContext app = AppContext.getInstance();
            // The "MaxFlashSize" app property defaults to 204800 bytes (200 KiB).
            long limit = app.getIntAppProperty("MaxFlashSize", 204800);

            RecordStore2 db = new RecordStore2(app.getStorage(), limit);
            Serializer serializer = new Serializer(new AppContext(false, false, false), -1);
            instance = new CacheManager(db, serializer);
        }
        return instance;
    }

    /**
     * Clear all entries from cache.
     */
    public final synchronized void clear() {
        CacheEntry[] entries = entries();
        for (int i = 0; i < entries.length; i++) {
            evict(entries[i]);
        }
    }

    /** Flush cache to persistent storage (if any). */
    public static synchronized void flush() {
        if (RecordCache.instance == null) {
            return;
        }
        try {
            // Any failure, including Errors, is swallowed, so flush never throws.
            RecordCache.instance.flushAll();
        } catch (Throwable th) {
        }
    }

    /** Shutdown cache. */
    public static synchronized void shutdown() {
        if (instance != null) {
            // After shutdown, the next getManager call builds a new manager.
            instance.close();
            instance = null;
        }
    }

    /**
     * Get all cache entries at the time of request.
     *
     * @return Cache entries.
     */
    public final synchronized CacheEntry[] entries() {
        // The array is sized from count, which must equal the number of linked entries.
        CacheEntry[] result = new CacheEntry[count];
        int i = 0;
        for (CacheEntry ent = next(null); ent != null; ent = next(ent)) {
            result[i++] = ent;
        }
        return result;
    }

    /**
     * Insert entry keeping the list sorted by descending priority.
     *
     * @param entry Entry to insert.
     */
    public synchronized void insertSorted(CacheEntry entry) {
        int priority = getPriority(entry);
        CacheEntry iter = next(null);
        // Equal priorities are passed too, so a new entry goes after all entries of equal priority
        // (arrival order). For example, inserting a 2 into [3,2,2,1] gives [3,2,2,2,1].
        for (; iter != null && getPriority(iter) >= priority; ) {
            iter = next(iter);
        }
        insertBefore(iter, entry);
    }

    /**
     * Find cache entry by key.
     *
     * @param s User-defined key.
     *
     * @return Cache entry found.
     */
    public final synchronized CacheEntry findNode(String s) {
        CacheEntry entry = next(null);
        for (; entry != null; entry = next(entry)) {
            // Linear scan that returns the first match.
            if (entry.keyName.equals(s)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Find cache entry by key; same as findNode.
     *
     * @param s User-defined key.
     *
     * @return Cache entry found.
     */
    public final CacheEntry find(String s) {
        return findNode(s);
    }

    /**
     * Get entry data from persistent storage.
     *
     * @param entry Cache entry.
     *
     * @return Serialized entry object.
     */
    public final byte[] readBytes(CacheEntry entry) {
        if (entry != null) {
            byte[] data = backend.readBytes(entry);

            // When data is gone and version is not negative, the entry is unlinked, marked dirty
            // and released. It stays out of the backend.
            if (data == null && entry.version >= 0) {
                synchronized (this) {
                    if (remove(entry)) {
                        entry.markDirty();
                        entry.release();
                    }
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Save all cache entries to output stream.
     *
     * @param out Output stream.
     */
    public final synchronized void save(DataOutput out) throws IOException {
        CacheEntry entry = next(null);
        for (; entry != null; entry = next(entry)) {
            synchronized (entry) {
                // Entries with size -1 are not saved. If an entry's serialization fails, that
                // entry is skipped and the loop goes on; a failing stream ends the save.
                if (entry.size != -1) {
                    byte[] data;
                    try {
                        data = entry.serialize();
                    } catch (IOException | RuntimeException ex) {
                        continue;
                    }
                    out.writeUTF(entry.name);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
        }
    }

    /**
     * Count total size of entries with specified priority, scanning from the
     * list end (priority 1) or from the last scan position.
     *
     * @param pri Priority.
     *
     * @return Total size.
     */
    public synchronized long totalSize(int pri) {
        // The list runs by descending priority, so the tail holds priority 1. Priority 1 restarts
        // from the tail; any other priority continues where the previous call stopped. For
        // example, totalSize(1) then totalSize(2) sums each priority run in turn.
        CacheEntry cursor = pri != 1
            ? this.cursor : previous(null);

        int total = 0;
        for (; cursor != null && pri == getPriority(cursor);
             cursor = previous(cursor)) {
            int size = cursor.size;
            if (size != -1) {
                total += size;
            }
        }

        this.cursor = cursor;
        return total;
    }

    /**
     * Evict cache entries up to the specified maximum priority scanning
     * from list end up to bytes to free.
     *
     * @param spaceNeeded Bytes needed to be free.
     * @param maxPri Maximum cache priority to evict.
     *
     * @return Total bytes freed.
     */
    public synchronized long evictUpTo(int spaceNeeded, int maxPri) {
        int freed = 0;
        // Evicts from the tail, which holds the lowest priority. It stops once spaceNeeded is
        // reached or an entry above maxPri appears.
        for (CacheEntry entry = previous(null); freed < spaceNeeded
            && null != entry && maxPri >= getPriority(entry);) {

            // The neighbour is taken before unlink, because unlink nulls the entry's links.
            CacheEntry prev = previous(entry);
            int size = entry.size;

            // Entries with size -1 are skipped and stay linked.
            if (size != -1) {
                unlink(entry);
                // The entry is unlinked either way, but its size counts as freed only when the
                // backend confirms eviction.
                if (backend.evictEntry(entry)) {
                    freed += size;
                }
            }

            entry = prev;
        }
        return freed;
    }

    /**
     * Add cache item with entry listener.
     *
     * @param key Entry key.
     * @param listener Listener.
     *
     * @return Cache entry.
     */
    public final CacheEntry addWithListener(String key, EntryListener listener) {
        CacheEntry entry = RecordStore2.createEntry(key, this);
        // The listener is attached before put, so the queued write finds the bytes.
        entry.listener = listener;
        return put(entry);
    }

    /**
     * Store byte array under the given key.
     *
     * @param s Cache key.
     * @param data Cache entry data.
     *
     * @return Cache entry.
     */
    public final CacheEntry putBytes(String s, byte[] data) {
        // The bytes are held by an ImageData that acts as the entry's listener.
        return addWithListener(s, new ImageData(data));
    }
}
