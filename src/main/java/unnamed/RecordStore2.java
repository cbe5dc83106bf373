/*
 * Keeps a byte count for level-2 records written through a Session: writeEntry adds each stored
 * size to used and deleteEntry takes it back, while quota caps the total. Before a write,
 * writeEntry raises the quota through the overridable reserveSpace and loops on allocate, which
 * adds up what each partition offers to evict and asks each one for its share. setPartitions must
 * run first, because costs and partitions stay null until then. Write timings feed isHealthy.
 */
package unnamed;

import java.util.Vector;

/**
 * A cache tier over the level-2 records of a Session, with a byte quota. Writes and deletes are
 * queued to the CacheManager's worker; when space runs short, entries of the same or lower
 * priority are evicted from the partitions (the caches this tier holds) in proportion to size.
 */
public class RecordStore2 {
    public Session backend;
    private int fastHits;
    /**
     * Per-partition eviction offers, summed over the passes of one allocate call; sized by
     * setPartitions.
     */
    private long[] costs;
    /**
     * Kept at 256 or more by the constructor, setQuota and growQuota.
     */
    private long quota;
    public CacheManager queue;
    public RecordCache[] partitions;
    /**
     * Running total changed only through addUsed; after setQuota lowers the quota it can exceed it
     * until allocate evicts.
     */
    public long used;
    public int slowWrites;

    private void growQuota(int required, boolean emergency) {
        long next = reserveSpace(quota, required, emergency);
        // Quotas below 256 are rejected, matching the floor that setQuota applies.
        if (next < 256) throw new IllegalStateException("quota too small");
        quota = next;
    }

    /**
     * Nothing is stored here; the entry goes to the CacheManager queue flagged true, where remove
     * uses false.
     */
    public final void add(CacheEntry entry) {
        queue.enqueue(entry, true);
    }

    /**
     * Unlike remove, this deletes at once; an invalid entry gives false without touching the
     * store.
     */
    public final boolean evictEntry(CacheEntry entry) {
        return entry.isValid() && deleteEntry(entry);
    }

    public final void remove(CacheEntry entry) {
        if (entry.isValid()) queue.enqueue(entry, false);
    }

    public void flush() {
    }

    // Asks each partition to evict its proportional share of the missing space.
    public final synchronized boolean allocate(long required, int passes) {
        // Free space is quota minus the running total in used, so missing is how far this request
        // overshoots it; zero or less needs no eviction.
        long missing = required - (quota - used);
        if (missing <= 0) return true;
        long totalCost = 0;
        int iterations = 1;
        // costs accumulates over the passes, so it is zeroed first; values left from the last call
        // would skew the shares.
        for (int i = 0; i < costs.length; i ++) costs[i] = 0;
        // Each pass asks the partitions for a deeper eviction level until the offered total covers
        // the shortfall or passes run out. If nothing is offered, this returns false before the
        // division below, so totalCost is never zero there.
        while (iterations <= passes && totalCost < missing) {
            for (int i = 0; i < partitions.length; i ++) {
                // The level is the pass number. With passes 3, missing 10 and offers of 0 at level
                // 1 and 12 at level 2, the loop stops after level 2 with iterations at 3.
                long cost = partitions[i].totalSize(
                  iterations);
                costs[i] += cost;
                totalCost += cost;
            }
            iterations += 1;
        }
        if (totalCost < missing) return false;
        long freedTotal = 0;
        for (int i = 0; i < partitions.length; i ++) {
            // Ceiling share of the shortfall in proportion to cost. With missing 10 and costs {1,
            // 2}, the shares are 4 and 7, so rounding up covers the full 10.
            int share = (int) ((missing * costs[i]
              + (totalCost - 1)) / totalCost);
            // iterations - 1 is the deepest level reached; a partition that offered nothing gets
            // share 0 and is skipped.
            if (share > 0) freedTotal += partitions[i]
              .evictUpTo(share, iterations - 1);
        }
        // Success depends on what evictUpTo reports as freed, not on what was offered; a shortfall
        // gives false, which ends writeEntry's loop before any write.
        if (freedTotal >= missing) return true;
        return false;
    }

    public final boolean deleteEntry(CacheEntry entry) {
        int size = entry.size;
        // A negative size is refused before the store is touched, leaving used as it was.
        if (size < 0) return false;

        try {
            if (!backend.removeStore(entry.name)) return false;
            // This undoes the size that writeEntry added to used.
            addUsed(-size);
            return true;
        } catch (OutOfMemoryError error) {
            return false;
        }
    }

    public boolean writeEntry(CacheEntry entry) {
        boolean success = false;
        boolean retried = false;
        byte[] bytes = entry.data();
        // No data returns false at once, and unlike the failures below, the entry is not
        // invalidated.
        if (bytes == null) return success;

        growQuota(bytes.length, false);
        // The entry's priority becomes allocate's pass count, so it limits how deep eviction may
        // go.
        int priority = RecordCache.getPriority(entry);
        // The quota is raised first, then space is evicted. A write that fails with -2 (store
        // full) raises the quota in emergency mode and retries once. Any other failure ends the loop.
        while (allocate(bytes.length, priority)){
            long before = System.currentTimeMillis();
            int written = backend.writeStore(bytes, entry.name);
            if (written >= 0) {
                long elapsed = System.currentTimeMillis() - before;
                // Only writes of up to 1000 bytes are timed. Each one counts as a fast hit, or is
                // added to slowWrites as a slow write.
                if (bytes.length <= 1000) {
                    if (elapsed <= 500) fastHits += 1;
                    else slowWrites += 1;
                }
                // Timings are logged only when Debug is on and the backend is not the in-memory
                // AppContext.
                if (!(backend instanceof AppContext)
                  && Debug.isEnabled())
                    Debug.log("rw", elapsed,
                      "sz", bytes.length, "tt", 0);
                // When the entry refuses the written size, the store is deleted and used is left
                // unchanged.
                if (entry.accept(written)) {
                    addUsed(written);
                    success = true;
                } else {
                    backend.removeStore(entry.name);
                }
                break;
            }
            // One retry: a store still full after it would not free space by a larger quota.
            if (written != -2 || retried) break;
            retried = true;
            growQuota(bytes.length, true);
        }
        // An invalidated entry is later skipped by evictEntry and remove, which both check
        // isValid.
        if (!success) entry.invalidate();
        return success;
    }

    public final byte[] readBytes(CacheEntry entry) {
        byte[] bytes = entry.data();
        // Data the entry still holds is returned without reading the store or logging.
        if (bytes != null) return bytes;
        long before = System.currentTimeMillis();
        bytes = backend.readStore(entry.name);
        if (bytes != null && Debug.isEnabled())
          Debug.log("rr", System.currentTimeMillis()
            - before, "sz", bytes.length);
        return bytes;
    }

    public void release() {
    }

    public final long addUsed(long value) {
        return used += value;
    }

    public final boolean isHealthy() {
        // After at least 10 timed writes, the cache is unhealthy once slow writes reach the fast
        // count. For example, 5 fast and 5 slow is unhealthy.
        if (slowWrites + fastHits >= 10
          && fastHits <= slowWrites) return false;
        return true;
    }

    public static String stripPrefix(String name) {
        int colon = name.indexOf(':');
        // With no colon, indexOf gives -1 and the whole name is returned. "a:b:c" gives "b:c".
        return name.substring(colon + 1);
    }

    public long reserveSpace(long currentQuota, int expected,
      boolean emergency) {
        // A normal write raises the quota to hold at least the entry. When the store reports full,
        // the quota grows by the entry's size for the retry.
        return emergency ? currentQuota + expected : Math.max(currentQuota, expected);
    }

    public static String makeKey(String key,
      RecordCache cache) {
        // For cache key "m" and key "42" the result is "m:42", the prefix form that
        // Serializer.release lists by.
        StringBuffer buffer = new StringBuffer();
        // A null cache gives ":key", so stripPrefix still recovers the key.
        buffer.append(cache == null ? "" : cache.key);
        buffer.append(':').append(key);
        return buffer.toString();
    }

    public final void setQuota(long value) {
        quota = (value < 256 ? 256 : value);
        // Evicts at once if usage already exceeds the new quota.
        allocate(0, 3);
    }

    public RecordStore2(Session target, long quota) {
        backend = target;
        this.quota = Math.max(quota, 256);
    }

    /** A new entry for key in cache, not stored yet. */
    public static CacheEntry createEntry(String key, RecordCache cache) {
        return cache.newEntry(key);
    }

    /**
     * The vector is copied into an array, so later changes to the vector are not seen here.
     */
    public void setPartitions(Vector partitions) {
        this.partitions = new RecordCache[
          partitions.size()];
        partitions.copyInto(this.partitions);
        // Each partition is pointed back at this cache. costs must match the partition count
        // before allocate runs.
        for (int i = 0; i < this.partitions.length; i ++)
          this.partitions[i].backend = this;
        costs = new long[this.partitions.length];
    }
}
