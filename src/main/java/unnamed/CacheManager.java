/*
 * Keeps the registered caches, splits them between a flash tier and a memory tier in start, and
 * runs their writes and deletes on one worker thread. Entries call enqueue, and the worker takes
 * the jobs in order and runs each against the entry's own tier outside the lock. The flash tier is
 * given up once it reports itself unhealthy. The tiers' entries set dirty, through queue, whenever
 * an index changes. flushAll waits for the queue to drain and then saves each flash cache's index.
 * close flushes, stops the worker after the last job and releases both tiers. register must be
 * called before start, which reads the saved indexes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the registered caches and their two tiers: the flash tier (record stores) for caches of
 * type 1 and the memory tier for caches of type 2. A worker thread runs the queued writes and
 * deletes. Each flash cache's index (RecordCache.save) is kept in the record "#" + cache key.
 */
public final class CacheManager implements Runnable {
    /** Set once start has run; no cache may be created after that. */
    public boolean started;
    /** Whether the flash tier may be used (the test write was fast enough). */
    public boolean enabled;
    /** Whether an index must be written again. */
    public boolean dirty;

    private final RecordStore2 db;
    private final RecordStore2 memory;
    private final Vector caches = new Vector();
    private final Vector jobs = new Vector();
    private final Vector writes = new Vector();
    private Thread worker;
    private boolean busy;
    private boolean stopping;

    public CacheManager(RecordStore2 db, RecordStore2 memory) {
        this.db = db;
        this.memory = memory;
        // Both tiers point back to this manager. That link is how CacheEntry.markDirty sets dirty.
        db.queue = this;
        memory.queue = this;
    }

    /** The registered cache with this key, or null. */
    public synchronized RecordCache find(String key) {
        for (int i = 0; i < caches.size(); i++) {
            RecordCache cache = (RecordCache) caches.elementAt(i);
            if (cache.key.equals(key)) {
                return cache;
            }
        }
        return null;
    }

    public synchronized void register(RecordCache cache) {
        if (!caches.contains(cache)) {
            caches.addElement(cache);
        }
    }

    /**
     * Starts the caches: times a test write within limit milliseconds, gives each cache its tier,
     * reads the flash indexes when flash is usable and starts the worker.
     */
    public void start(int limit) {
        // The test write runs on its own thread, and awaitState waits for its outcome. Only the
        // state 0 counts as working flash.
        FlashProbe probe = new FlashProbe(db.backend, limit);
        new Thread(probe).start();
        boolean flashWorks = probe.awaitState() == 0;

        Vector flash = new Vector();
        Vector ram = new Vector();
        synchronized (this) {
            for (int i = 0; i < caches.size(); i++) {
                RecordCache cache = (RecordCache) caches.elementAt(i);
                // Any type other than 2 goes to the flash tier, not only type 1.
                if (cache.type == 2) {
                    ram.addElement(cache);
                } else {
                    flash.addElement(cache);
                }
            }
        }
        // The partitions are assigned even when flash failed, but the saved indexes are read only
        // when it works.
        db.setPartitions(flash);
        memory.setPartitions(ram);
        if (flashWorks) {
            for (int i = 0; i < flash.size(); i++) {
                loadIndex((RecordCache) flash.elementAt(i));
            }
        }
        synchronized (this) {
            enabled = flashWorks;
            dirty = false;
            stopping = false;
            worker = new Thread(this);
            worker.start();
            started = true;
        }
    }

    /** Queues a write (true) or a delete (false) of the entry's record. */
    public synchronized void enqueue(CacheEntry entry, boolean write) {
        // jobs and writes are parallel vectors. They are always added to and removed from together
        // under the lock, so index i of writes belongs to index i of jobs.
        jobs.addElement(entry);
        writes.addElement(write ? Boolean.TRUE : Boolean.FALSE);
        notifyAll();
    }

    public void run() {
        while (true) {
            CacheEntry entry;
            boolean write;
            synchronized (this) {
                while (jobs.isEmpty() && !stopping) {
                    // busy is cleared, and waiters are woken, each time the queue is found empty,
                    // so flushAll can see that the work is done.
                    busy = false;
                    notifyAll();
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
                // After stopping is set, the jobs still queued are run first, and the thread
                // returns only once the queue is empty.
                if (jobs.isEmpty()) {
                    busy = false;
                    notifyAll();
                    return;
                }
                entry = (CacheEntry) jobs.elementAt(0);
                write = ((Boolean) writes.elementAt(0)).booleanValue();
                jobs.removeElementAt(0);
                writes.removeElementAt(0);
                busy = true;
            }
            // The job runs outside the lock, so enqueue and flushAll are not held up by a slow
            // write.
            RecordStore2 tier = entry.cache.backend;
            try {
                if (write) {
                    tier.writeEntry(entry);
                } else {
                    tier.deleteEntry(entry);
                }
            } catch (RuntimeException ex) {
                // A failed job leaves the entry invalid, with size -1, and dirty, so the next
                // index save records that nothing is stored.
                entry.invalidate();
                Log.error("CACHE", ex);
            }
            // Flash that has turned slow is no longer used.
            if (tier == db && !db.isHealthy()) {
                enabled = false;
            }
        }
    }

    /** Waits for the queued jobs, then writes the flash indexes that changed. */
    public void flushAll() {
        synchronized (this) {
            // Waits in steps of at most one second and gives up once the worker is no longer
            // alive. An interrupt ends the wait, but the save still goes ahead.
            while (worker != null && worker.isAlive() && (busy || !jobs.isEmpty())) {
                try {
                    wait(1000);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            if (!dirty) {
                return;
            }
            // dirty is cleared before the indexes are written, so a change made during the writes
            // sets it again for the next flush.
            dirty = false;
        }
        RecordCache[] flash = db.partitions;
        // A cache whose index cannot be built is logged and skipped, and the other caches are
        // still written.
        for (int i = 0; flash != null && i < flash.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                flash[i].save(new DataOutputStream(bytes));
            } catch (IOException ex) {
                Log.error("CACHE", ex);
                continue;
            }
            db.backend.writeStore(bytes.toByteArray(), "#" + flash[i].key);
        }
    }

    /** Saves, stops the worker and lets the tiers release what they hold. */
    public void close() {
        // The flush comes first, so queued jobs finish and the indexes are saved before the worker
        // is told to stop.
        flushAll();
        Thread running;
        synchronized (this) {
            stopping = true;
            running = worker;
            notifyAll();
        }
        if (running != null) {
            try {
                // Waits until the worker has run the jobs left in the queue and returned.
                running.join();
            } catch (InterruptedException ex) {
            }
        }
        db.release();
        memory.release();
    }

    /**
     * Links the entries of a flash cache's saved index, counts their size as used, and removes
     * records of that cache the index does not know.
     */
    private void loadIndex(RecordCache cache) {
        Hashtable known = new Hashtable();
        byte[] index = db.backend.readStore("#" + cache.key);
        if (index != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(index));
            try {
                // The index is a sequence of records, each made of a UTF name, an int length and
                // that many bytes of serialized entry data.
                while (in.available() > 0) {
                    String name = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    CacheEntry entry = cache.newEntry(RecordStore2.stripPrefix(name));
                    entry.deserialize(data);
                    // Entries whose saved size is negative hold no record and are not linked, so
                    // their records count as unknown below.
                    if (entry.size >= 0) {
                        cache.add(entry);
                        db.addUsed(entry.size);
                        known.put(entry.name, entry);
                    }
                }
            } catch (IOException ex) {
                // With a truncated index, the entries read before the error are kept and the sweep
                // below still runs.
                Log.error("CACHE", ex);
            }
        }
        String[] stored = db.backend.listStores(cache.key + ":");
        for (int i = 0; i < stored.length; i++) {
            // Any record with this cache's prefix whose name is not in the index is removed, so
            // records the index lost track of do not take up space.
            if (!known.containsKey(stored[i])) {
                db.backend.removeStore(stored[i]);
            }
        }
    }
}
