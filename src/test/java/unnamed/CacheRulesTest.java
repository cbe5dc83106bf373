/*
 * Checks the cache layer on three caches built after the program's own ones are shut down. It
 * covers priority order, eviction, quota sharing, write retries, health timing, the flash probe,
 * and survival across a restart. Tests share the static caches a, b and memory, so each clears the
 * one it uses first; tier empties memory. session wraps an in-memory Session so that a chosen
 * method returns a forced value, or sleeps before the real call.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of RecordCache, RecordStore2 and FlashProbe, on caches of their own. */
public class CacheRulesTest {
    private static RecordCache a, b, memory;

    /** The program's caches make way for a manager of two flash caches and a memory one. */
    @BeforeClass
    public static void startCachesOfTheirOwn() throws Exception {
        start();
        RecordCache.shutdown();
        startCaches();
    }

    private static void startCaches() {
        a = new RecordCache("ta", 1) {};
        b = new RecordCache("tb", 1) {};
        memory = new RecordCache("tm", 2) {};
        // Caches must exist before start, which takes them into one manager.
        RecordCache.start();
    }

    /** A new entry of size bytes; put (stored) or only linked into its cache. */
    private static CacheEntry entry(RecordCache cache, String key, int priority, int size, boolean put) {
        CacheEntry e = cache.newEntry(key);
        RecordCache.setPriority(e, priority);
        e.listener = new ImageData(new byte[size]);
        if (put) {
            // put may return another entry than e, so its result is what the caller keeps; add
            // only links e, leaving the write to the tier under test.
            return cache.put(e);
        }
        cache.add(e);
        return e;
    }

    private static String keys(RecordCache cache) {
        return Arrays.stream(cache.entries()).map(e -> e.keyName).collect(Collectors.joining(" "));
    }

    /** An in-memory Session whose calls ask hook first; a non-null answer of hook is returned. */
    private static Session session(Function<String, Object> hook) {
        Session real = new AppContext(true, true, true);
        return (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class },
                (proxy, method, args) -> {
                    Object answer = hook.apply(method.getName());
                    // sleep returns null, so a delayed method still runs its real call afterwards.
                    return answer != null ? answer : method.invoke(real, args);
                });
    }

    /** A tier over session with the emptied memory cache as its partition, as the manager sets it up. */
    private static RecordStore2 tier(Session session, long quota) {
        for (CacheEntry e : memory.entries()) {
            memory.remove(e);
        }
        RecordStore2 tier = new RecordStore2(session, quota);
        tier.setPartitions(new Vector<>(Arrays.asList(memory)));
        return tier;
    }

    private static Object sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        return null;
    }

    @Test
    public void higherPriorityComesFirstAndEqualOnesKeepTheirArrivalOrder() {
        a.clear();
        for (String key : new String[] { "x1", "y2", "z3", "w2" }) {
            // The key's digit is its priority: z3 comes first, y2 before w2 by arrival, and x1
            // last.
            entry(a, key, key.charAt(1) - '0', 10, true);
        }
        assertEquals("z3 y2 w2 x1", keys(a));
    }

    @Test
    public void evictUpToTakesTheLowestPriorityFirstAndStopsAboveTheLimit() {
        b.clear();
        for (String key : new String[] { "k3", "k2", "j2", "k1" }) {
            entry(b, key, key.charAt(1) - '0', 100, true);
        }
        RecordCache.flush();
        // Only k1 (priority 1, 100 bytes) goes, since that already frees the 1 byte asked for; its
        // record also leaves storage.
        assertEquals(b.findNode("k1").size, b.evictUpTo(1, 2));
        assertEquals("k3 k2 j2", keys(b));
        assertEquals(0, AppContext.getInstance().getStorage().listStores("tb:k1").length);
        // Even 100000 bytes evict only up to priority 2, so k3 stays.
        b.evictUpTo(100000, 2);
        assertEquals("k3", keys(b));
    }

    @Test
    public void aSmallerQuotaIsSharedOutAcrossThePartitions() {
        a.clear();
        b.clear();
        for (int i = 0; i < 3; i++) {
            entry(a, "a" + i, 1, 500, true);
            entry(b, "b" + i, 1, 500, true);
        }
        RecordCache.flush();
        // Six 500-byte entries, with the quota set 600 below use: one entry goes from each
        // partition, the newest of equal priority, a2 and b2.
        a.backend.setQuota(a.backend.used - 600);
        assertEquals("a0 a1", keys(a));
        assertEquals("b0 b1", keys(b));
        // Restores the quota so later tests are not squeezed.
        a.backend.setQuota(204800);
    }

    @Test
    public void quotaBelow256CountsAs256() {
        RecordStore2 tier = tier(new AppContext(true, true, true), 10);
        for (int i = 0; i < 2; i++) {
            // A quota of 10, and then of 100, both act as 256: 256 bytes fit and 257 do not.
            assertTrue(tier.allocate(256, 1));
            assertFalse(tier.allocate(257, 1));
            tier.setQuota(100);
        }
    }

    @Test
    public void aWriteEvictsOnlyEntriesOfItsOwnPriorityOrLower() {
        RecordStore2 tier = tier(new AppContext(true, true, true), 1000);
        assertTrue(tier.writeEntry(entry(memory, "p2", 2, 400, false)));
        assertTrue(tier.writeEntry(entry(memory, "q2", 2, 400, false)));
        CacheEntry low = entry(memory, "p1", 1, 300, false);
        // p2 and q2 use 800 of 1000. p1's 300 bytes could only evict priority 1 or lower, of which
        // there is none, so the write fails and p1 is invalidated.
        assertFalse(tier.writeEntry(low));
        assertFalse(low.isValid());
        assertTrue(tier.writeEntry(entry(memory, "p3", 3, 300, false)));
        // p3 may evict priority 2, and q2 goes; p1 stays listed, though its write failed.
        assertEquals("p3 p2 p1", keys(memory));
    }

    @Test
    public void fullStoreIsRetriedWithALargerQuota() {
        AtomicInteger writes = new AtomicInteger();
        // Only the first writeStore returns -2, which the tier treats as a full store; the second
        // goes through to the real session.
        RecordStore2 tier = tier(session(m -> m.equals("writeStore") && writes.incrementAndGet() == 1 ? -2 : null), 1000);
        CacheEntry e = entry(memory, "big", 2, 300, false);
        assertTrue(tier.writeEntry(e));
        assertEquals(2, writes.get());
        assertEquals(300, e.size);
    }

    @Test
    public void storeThatStaysFullFailsTheWriteAfterOneRetry() {
        AtomicInteger writes = new AtomicInteger();
        // Every write returns -2, so there are exactly two attempts before the write fails.
        RecordStore2 tier = tier(session(m -> m.equals("writeStore") && writes.incrementAndGet() > 0 ? -2 : null), 1000);
        assertFalse(tier.writeEntry(entry(memory, "big", 2, 300, false)));
        assertEquals(2, writes.get());
    }

    @Test
    public void tenTimedWritesDecideWhetherTheStoreIsHealthy() {
        AtomicBoolean slow = new AtomicBoolean();
        RecordStore2 tier = tier(session(m -> slow.get() && m.equals("writeStore") ? sleep(520) : null), 100000);
        for (int i = 0; i < 10; i++) {
            assertTrue(tier.isHealthy());
            // Writes 5 to 10 each sleep 520 ms; the store stays healthy before every write and is
            // reported unhealthy only after the tenth.
            slow.set(i >= 4);
            assertTrue(tier.writeEntry(entry(memory, "h" + i, 2, 100, false)));
        }
        assertFalse(tier.isHealthy());
    }

    private static int probe(Session session) {
        FlashProbe probe = new FlashProbe(session, 100);
        new Thread(probe).start();
        // The probe runs on its own thread, and awaitState blocks until it has a result.
        return probe.awaitState();
    }

    @Test
    public void probeTellsHealthySlowAndFailedStores() {
        assertEquals(0, probe(new AppContext(true, true, true)));
        // A replaceStore that sleeps 400 ms gives 1, and one that throws gives 2.
        assertEquals(1, probe(session(m -> m.equals("replaceStore") ? sleep(400) : null)));
        assertEquals(2, probe(session(m -> {
            if (m.equals("replaceStore")) {
                throw new IllegalStateException("no flash");
            }
            return null;
        })));
    }

    @Test
    public void entriesAndTheirPropertiesSurviveARestartOfTheCachesAndStrayRecordsGo() {
        Session flash = AppContext.getInstance().getStorage();
        a.clear();
        a.putBytes("keep", new byte[] { 5, 6, 7 }).set("url", "?cm=m1#m1");
        // A record with the cache's "ta:" prefix but no entry counts as stray and is removed when
        // the caches start.
        flash.writeStore(new byte[] { 1 }, "ta:stray");
        RecordCache.shutdown();
        startCaches();
        assertEquals("?cm=m1#m1", a.findNode("keep").get("url", null));
        assertArrayEquals(new byte[] { 5, 6, 7 }, a.getBytes("keep"));
        assertEquals(0, flash.listStores("ta:stray").length);
    }

    @Test
    public void anEntryWhoseRecordIsGoneLeavesTheCache() {
        a.putBytes("gone", new byte[] { 1, 2 });
        RecordCache.flush();
        // With the record gone, getBytes answers null and takes the entry out of the cache as
        // well.
        AppContext.getInstance().getStorage().removeStore("ta:gone");
        assertNull(a.getBytes("gone"));
        assertNull(a.findNode("gone"));
    }
}
