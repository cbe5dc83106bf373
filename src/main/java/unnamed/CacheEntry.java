/*
 * Keeps the bookkeeping of one cached record. Each entry is linked into a RecordCache ring whose
 * sentinel points to itself, and it carries a size, a version and string properties. serialize and
 * deserialize carry that index data, without the payload, for the cache's saved index. Until the
 * payload is stored it comes from the listener. accept records a finished write, and invalidate
 * records that nothing is stored any more. Every change calls markDirty, which flags the tier's
 * CacheManager so the index is written again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One entry of a RecordCache: a link in the cache's ring, the name of its record
 * ("cacheKey:key"), the stored size (-1 while nothing is stored) and a table of string
 * properties such as "pri" or "url". The payload comes from the listener until it is stored.
 */
public class CacheEntry {
    public CacheEntry prev;
    public CacheEntry next;
    /** The user key. */
    public final String keyName;
    /** The record name, cache key + ":" + user key. */
    public final String name;
    /** Bytes stored, or -1. */
    public int size = -1;
    /** -1 until stored; then the number of rewrites. */
    public int version = -1;
    public EntryListener listener;
    public final RecordCache cache;
    private final Hashtable properties = new Hashtable();

    /** The sentinel of a cache's ring: linked to itself. */
    public CacheEntry(RecordCache cache) {
        // A sentinel has no key or name, and its links point to itself, so an empty ring holds the
        // sentinel only.
        this.cache = cache;
        this.keyName = null;
        this.name = null;
        prev = this;
        next = this;
    }

    public CacheEntry(String key, RecordCache cache) {
        this.cache = cache;
        this.keyName = key;
        // The record name is derived from the user key and the cache by RecordStore2.makeKey, and
        // it never changes afterwards.
        this.name = RecordStore2.makeKey(key, cache);
    }

    public int getInt(String key, int defaultValue) {
        String value = (String) properties.get(key);
        if (value != null) {
            try {
                // A value that is not a number gives the default. For example, "12" gives 12 and
                // "abc" gives defaultValue.
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
            }
        }
        return defaultValue;
    }

    public void setInt(String key, int value) {
        set(key, String.valueOf(value));
    }

    public int get(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public String get(String key, String defaultValue) {
        String value = (String) properties.get(key);
        return value == null ? defaultValue : value;
    }

    /** Sets a string property; null removes it. */
    public void set(String key, String value) {
        // Hashtable does not accept null values, which is why null removes the property instead of
        // storing it. markDirty runs after the lock is released.
        synchronized (this) {
            if (value == null) {
                properties.remove(key);
            } else {
                properties.put(key, value);
            }
        }
        markDirty();
    }

    /** The index data of this entry: size, version and properties, not the payload. */
    public synchronized byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(size);
        out.writeInt(version);
        // The count is read back as an unsigned short, and writeUTF takes strings of at most 65535
        // encoded bytes, so both the count and each string must stay within those limits.
        out.writeShort(properties.size());
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) properties.get(key));
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Reads back what serialize wrote. */
    public synchronized void deserialize(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        size = in.readInt();
        version = in.readInt();
        // Properties read here are added to those already held, which are not cleared first.
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            properties.put(key, in.readUTF());
        }
    }

    /** The cache index must be written again. */
    public void markDirty() {
        RecordStore2 tier = cache.backend;
        // With no tier, or a tier with no queue, nothing is marked.
        if (tier != null && tier.queue != null) {
            tier.queue.dirty = true;
        }
    }

    /** Drops the payload held in memory. */
    public void release() {
        listener = null;
    }

    /** Whether a record is stored for this entry. */
    public boolean isValid() {
        return size != -1;
    }

    /** The payload still held in memory, or null. */
    public byte[] data() {
        EntryListener source = listener;
        return source == null ? null : source.getData();
    }

    /**
     * Takes the size of a finished write. An entry that left its cache meanwhile refuses it.
     * The stored record now holds the payload, so the memory copy is dropped.
     */
    public synchronized boolean accept(int written) {
        // A null next link means the entry is no longer in its cache's ring, so the size of the
        // write is not recorded.
        if (next == null) {
            return false;
        }
        size = written;
        // The first accepted write turns version -1 into 0, and each later one adds 1, so 0
        // becomes 1 and 1 becomes 2.
        version = version < 0 ? 0 : version + 1;
        listener = null;
        markDirty();
        return true;
    }

    /** Nothing is stored for this entry any more. */
    public synchronized void invalidate() {
        // The version and the listener are left as they are, and only the size says that nothing
        // is stored.
        size = -1;
        markDirty();
    }
}
