/*
 * Changes only two hooks of RecordStore2: the quota follows the free heap, and release empties the
 * stores.
 */
package unnamed;

/**
 * The in-memory cache tier, over AppContext's in-memory Session. It has no fixed size: its quota
 * grows with the free heap, so a quota of -1 at construction only sets the 256-byte floor.
 */
public final class Serializer extends RecordStore2 {

    public Serializer(Session target, long quota) {
        super(target, quota);
    }

    /** Allows the bytes in use plus a quarter of the free heap, never less than before. */
    public long reserveSpace(long currentQuota, int expected,
      boolean emergency) {
        // expected and emergency are ignored: used 1000 with 40000 bytes free gives 11000, kept
        // only if it is above the current quota.
        long room = used + Runtime.getRuntime().freeMemory() / 4;
        return Math.max(currentQuota, room);
    }

    /** Drops every record the in-memory tier holds; they do not outlive the run. */
    public void release() {
        for (int i = 0; partitions != null && i < partitions.length; i ++) {
            // The names share the partition key plus ':' prefix that makeKey gives.
            String[] names = backend.listStores(partitions[i].key + ":");
            for (int j = 0; j < names.length; j ++) backend.removeStore(names[j]);
        }
        // used drops to 0 even if a removal failed.
        used = 0;
    }
}
