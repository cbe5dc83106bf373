package unnamed;

/**
 * A byte store with two levels. Level 1 holds small buffered entries under a key: writes stay
 * pending until commit. Level 2 holds whole records, one per name, written at once.
 * RmsCache keeps both in the record store; AppContext's three-boolean role keeps them in memory.
 */
public interface Session {
    /** Level 1: the bytes stored under key, or null. */
    byte[] getBytes(String key);

    /** Level 1: buffers data under key; null data removes the key. */
    boolean storeByteEntry(String key, byte[] data);

    /** Level 1: persists every pending level-1 change. */
    void commit();

    /** Level 1: same as getBytes. */
    byte[] load(String key);

    /** Level 1: same as getBytes, used where only presence matters. */
    byte[] lookup(String key);

    /** Level 1: same as storeByteEntry. */
    boolean store(String key, byte[] data);

    /** Level 1: stores data under key and commits at once. */
    boolean save(byte[] data, String key);

    /** Level 2: the record called name, or null if absent, empty or unreadable. */
    byte[] readStore(String name);

    /** Level 2: writes a record; returns its size, -2 when the store is full, -1 on other errors. */
    int writeStore(byte[] data, String name);

    /** Level 2: as writeStore, but failures are thrown. */
    int replaceStore(byte[] data, String name) throws QuotaException;

    /** Level 2: removes a record; false when it could not be removed. */
    boolean removeStore(String name);

    /** Level 2: names of the records starting with prefix ("" lists all). */
    String[] listStores(String prefix);

    /** Level 2: the size of a record, or -1 if absent or empty. */
    int sizeOfStore(String name);
}
