package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RmsCache implements Session {
    private AppContext recordStore;
    public String storeName;
    public String tag;
    public Session backend;
    public String suffix;
    private static Account listener;
    private boolean ready;
    private int fastHits;
    private long[] costs;
    private long quota;
    public CacheManager queue;
    public RecordCache[] partitions;
    public long delay;
    public int state;

    private void growQuota(int required, boolean emergency) {
        long next = reserveSpace(quota, required, emergency);
        // Quotas below 256 are rejected, matching the floor that setQuota applies.
        if (next < 256) throw new IllegalStateException("quota too small");
        quota = next;
    }

    public final void enqueue(CacheEntry entry) {
        queue.enqueue(entry, true);
        return;
    }

    public final boolean tryLoad(CacheEntry entry) {
        return entry.isValid() && restoreEntry(entry);
    }

    public final void prefetch(CacheEntry entry) {
        if (entry.isValid()) queue.enqueue(entry, false);
        return;
    }

    public void flush() {
        return;
    }

    // Asks each partition to evict its proportional share of the missing space.
    public final synchronized boolean allocate(long required, int passes) {
        // Free space is quota minus the running total in delay, so missing is how far this request
        // overshoots it; zero or less needs no eviction.
        long missing = required - (quota - delay);
        if (missing <= 0) return true;
        long totalCost = 0;
        int iterations = 1;
        // Each pass asks the partitions for a deeper eviction level until the offered total covers
        // the shortfall or passes run out. If nothing is offered, this returns false before the
        // division below, so totalCost is never zero there.
        while (iterations <= passes && totalCost < missing) {
            for (int i = 0; i < partitions.length; i ++) {
                costs[i] = partitions[i].totalSize(
                  iterations);
                totalCost += costs[i];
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
            if (share > 0) freedTotal += partitions[i]
              .evictUpTo(share, iterations);
        }
        if (freedTotal >= missing) return true;
        return false;
    }

    public final boolean restoreEntry(CacheEntry entry) {
        int advisory = entry.size();
        if (advisory < 0) return false;

        try {
            backend.removeStore(entry.name);
            // This undoes the size that writeEntry added to delay.
            addElapsed(-advisory);
            return true;
        } catch (OutOfMemoryError error) {
            return false;
        }
    }

    public boolean writeEntry(CacheEntry entry) {
        boolean success = false;
        byte[] bytes = entry.data();
        if (bytes == null) return success;

        growQuota(bytes.length, false);
        int priority = RecordCache.getPriority(entry);
        // The quota is raised first, then space is evicted. A write that fails with -2 (store
        // full) raises the quota in emergency mode and retries. Any other failure ends the loop.
        while (allocate(bytes.length, priority)){
            long before = System.currentTimeMillis();
            int written = backend.writeStore(bytes, entry.name);
            if (written >= 0) {
                long elapsed = System.currentTimeMillis() - before;
                // Only writes of up to 1000 bytes are timed. Each one counts as a fast hit, or is
                // added to state as a slow write.
                if (bytes.length <= 1000) {
                    if (elapsed <= 500) fastHits += 1;
                    else state += 1;
                }
                if (!(backend instanceof AppContext)
                  && Debug.isEnabled())
                    Debug.log("rw", elapsed,
                      "sz", bytes.length, "tt", 0);
                // When the entry refuses the written size, the store is deleted and delay is left
                // unchanged.
                if (entry.accept(written)) {
                    addElapsed(written);
                    success = true;
                } else {
                    backend.removeStore(entry.name);
                }
                break;
            }
            if (written != -2) break;
            growQuota(bytes.length, true);
        }
        if (!success) entry.invalidate();
        return success;
    }

    public byte[] loadBytes(String name) {
        return recordStore.fetchBytes(name);
    }

    public final byte[] loadEntry(CacheEntry entry) {
        byte[] bytes = entry.data();
        if (bytes != null) return bytes;
        long before = System.currentTimeMillis();
        bytes = backend.readStore(entry.name);
        if (bytes != null && Debug.isEnabled())
          Debug.log("rr", System.currentTimeMillis()
            - before, "sz", bytes.length);
        return bytes;
    }

    public boolean putBytes(String name, byte[] data) {
        return recordStore.saveBytes(name, data);
    }

    public void closeStore() {recordStore.shutdown();
    }

    public void release() {
        return;
    }

    public final long addElapsed(long value) {
        return delay += value;
    }

    // Waits until a caller is ready, then times a test write.
    public void probe() {
        synchronized (this) {
            try {
                while (!ready) wait();
                // This uses the state set by the four-argument constructor, where quota -1 means
                // no deadline yet. Here quota becomes the deadline for the test write, now plus
                // delay.
                quota = System.currentTimeMillis() + delay;
            } catch (InterruptedException error) {
                state = 2;
                return;
            } finally {
                // This also runs on interrupt, so awaitState wakes and sees state 2 with quota
                // still -1.
                notifyAll();
            }
        }
        boolean working = false;
        try {
            long before = System.currentTimeMillis();
            byte[] testData = new byte[1000];
            backend.replaceStore(testData, ":test");
            if (Debug.isEnabled()) Debug.log("rw",
              System.currentTimeMillis() - before,
              "sz", testData.length, "tt", 1);
            working = true;
        } catch (Throwable error) {
            // Pass.
        }
        synchronized (this) {
            // A result is stored only while still pending, so an outcome already set by awaitState
            // is kept.
            if (state == -1) {
                state = (working ? 0 : 2);
                notifyAll();
            }
        }
        // The test store is removed whether or not the write succeeded.
        backend.removeStore(":test");
    }

    public final boolean isHealthy() {
        // After at least 10 timed writes, the cache is unhealthy once slow writes reach the fast
        // count. For example, 5 fast and 5 slow is unhealthy.
        if (state + fastHits >= 10
          && fastHits <= state) return false;
        return true;
    }

    public synchronized int awaitState() {
        if (state == -1) try {
            ready = true;
            notifyAll();
            while (quota < 0 && state == -1) wait();
            // The probe failed before setting a deadline, so its state is returned as it is.
            if (quota < 0) return state;
            long pause;
            while ((pause = quota
              - System.currentTimeMillis()) > 0
              && state == -1) wait(pause);
            // If the deadline passes while the state is still pending, the state becomes 1. Waking
            // more than delay/2 after the deadline forces state 2.
            if (-pause < delay / 2) {
                if (state == -1) state = 1;
            } else state = 2;
        } catch (InterruptedException error) {
            state = 2;
        }
        return state;
    }

    private synchronized void deleteStore(String name)
      throws QuotaException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException error) {
            // Pass.
        } catch (RecordStoreException error) {
            wrapError(error);
        }
    }

    private static void wrapError(RecordStoreException original)
      throws QuotaException {
        String message = original.getMessage();
        int code = 0;
        // Store full maps to -2, which writeEntry retries. Every other store error maps to -1.
        if (original instanceof RecordStoreFullException)
          code = -2;
        else code = -1;
        throw new QuotaException(message, code);
    }

    public static String stripPrefix(String name) {
        int token = name.indexOf(':');
        // With no colon, indexOf gives -1 and the whole name is returned. "a:b:c" gives "b:c".
        return name.substring(token + 1);
    }

    public boolean removeStore(String name) {
        try {
            deleteStore(name);
        } catch (QuotaException error) {
            Log.log(name, error);
            return false;
        }
        return true;
    }

    public int sizeOfStore(String name) {
        boolean purge = true;
        int bytes = -1;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                if (store.getNumRecords() > 0)
                  bytes = store.getSize();
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException error) {
            purge = false;
        } catch (RecordStoreException error) {
            bytes = -1;
            Log.log(name, error);
        }
        // A store that is empty or unreadable is deleted. A store that was not found is left
        // alone, since there is nothing to delete.
        if (bytes == -1 && purge) removeStore(name);
        return bytes;
    }

    public static Account getListener() {
        return exchangeListener(null);
    }

    public static void setListener(Account account) {
        exchangeListener(account);
        return;
    }

    private static synchronized Account exchangeListener(
      Account replacement) {
        // Passing null only reads the listener, so once set it can be replaced but never cleared.
        if (replacement != null) listener = replacement;
        return listener;
    }

    public long reserveSpace(long currentQuota, int expected,
      boolean emergency) {
        return 0L;
    }

    public synchronized String[] listStores(String prefix) {
        Vector matches = new Vector();
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i ++) {
                if (names[i].startsWith(prefix))
                  matches.addElement(names[i]);
            }
        }
        String[] result = new String[matches.size()];
        matches.copyInto(result);
        return result;
    }

    public static String makeKey(String key,
      RecordCache cache) {
        StringBuffer buffer = new StringBuffer();
        // A null cache gives ":key", so stripPrefix still recovers the key.
        buffer.append(cache == null ? "" : cache.key);
        buffer.append(':').append(key);
        return buffer.toString();
    }

    public synchronized byte[] readStore(String name) {
        boolean purge = true;
        byte[] store = null;
        try {
            RecordStore handle = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is read, the single record that replaceStore writes into a freshly
                // created store.
                if (handle.getNumRecords() > 0)
                  store = handle.getRecord(1);
            } finally {
                handle.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException error) {
            purge = false;
        } catch (RecordStoreException error) {
            store = null;
            Log.log(name, error);
        }
        if (store == null && purge) removeStore(name);
        return store;
    }

    public synchronized int replaceStore(byte[] data,
      String name) throws QuotaException {
        int result = -1;
        if (data == null) data = new byte[0];
        // The store is deleted before it is recreated, so it always holds exactly one record.
        deleteStore(name);
        RecordStore store;
        try {
            store = RecordStore
              .openRecordStore(name, true);
        } catch (RecordStoreException error) {
            wrapError(error);
            return result;
        }
        try {
            try {
                store.addRecord(data, 0, data.length);
                // The result is the size of the whole store, not data.length.
                result = store.getSize();
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException error) {
            wrapError(error);
        } finally {
            // If the write fails, any partly created store is removed.
            if (result < 0) removeStore(name);
        }
        return result;
    }

    public final void setQuota(long value) {
        quota = (value < 256 ? 256 : value);
        // Evicts at once if usage already exceeds the new quota.
        allocate(0, 3);
        return;
    }

    public int writeStore(byte[] data, String name) {
        try {
            return replaceStore(data, name);
        } catch (QuotaException error) {
            int code = error.code;
            Log.log(name, error);
            return code;
        }
    }


    public RmsCache() {
        this(false);
    }

    public RmsCache(boolean dummy) {
        recordStore = new AppContext(this);
        return;
    }

    public RmsCache(Session target, long minLatency) {
        backend = target;
        quota = Math.max(minLatency, 256);
        return;
    }

    public RmsCache(Session target, long minLatency,
      boolean dummy) {
        quota = -1;
        state = -1;
        backend = target;
        delay = minLatency;
        return;
    }

    public RmsCache(String name, int code) {
        this.storeName = name;
        this.state = code;
        return;
    }

    public RmsCache(String name, String tags,
      String key) {
        this.storeName = name;
        this.tag = tags;
        this.suffix = key;
        state = (("u".equals(name)
          || "r".equals(name) || "t".equals(name)
          || "d".equals(name) || "n".equals(name))
          ? 0 : 2);
        return;
    }

    public void setPartitions(Vector partitions) {
        this.partitions = new RecordCache[
          partitions.size()];
        partitions.copyInto(this.partitions);
        // Each partition is pointed back at this cache. costs must match the partition count
        // before allocate runs.
        for (int i = 0; i < this.partitions.length; i ++)
          this.partitions[i].backend = this;
        costs = new long[this.partitions.length];
        return;
    }
}
