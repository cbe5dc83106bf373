/*
 * Keeps byte data on the device in two ways: small named entries go through an AppContext
 * preference table, and larger blobs each live in their own RMS record store as its single record.
 * Reads and size queries remove a store that exists but yields no usable data. Write failures
 * become QuotaException codes, which writeStore turns into negative return values. A static
 * listener slot is shared by all instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The record-store Session: level-2 records are RMS record stores holding one record each, and
 * level-1 entries go through the shared "Preferences" table of an AppContext. The static
 * listener is the running application.
 */
public class RmsCache implements Session {
    /**
     * Created in the constructor with this instance passed in, so it is set before any other
     * method runs.
     */
    private AppContext prefs;
    private static MailMidlet listener;

    public byte[] getBytes(String name) {
        return prefs.getPrefBytes(name);
    }

    public boolean storeByteEntry(String name, byte[] data) {
        return prefs.putPrefBytes(name, data);
    }

    public void commit() {prefs.savePrefs();
    }

    public byte[] load(String name) {
        return getBytes(name);
    }

    public byte[] lookup(String name) {
        return getBytes(name);
    }

    public boolean store(String name, byte[] data) {
        return storeByteEntry(name, data);
    }

    /**
     * Unlike store, this commits the table even when storing reported false; note the argument
     * order is data, then name.
     */
    public boolean save(byte[] data, String name) {
        boolean stored = storeByteEntry(name, data);
        commit();
        return stored;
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

    /**
     * Always throws: the code is -2 when the store is full and -1 for any other record store
     * failure, so callers can tell a full device from other errors.
     */
    private static void wrapError(RecordStoreException original)
      throws QuotaException {
        String message = original.getMessage();
        int code = 0;
        if (original instanceof RecordStoreFullException)
          code = -2;
        else code = -1;
        throw new QuotaException(message, code);
    }

    /**
     * A missing store counts as removed, so false means deletion failed for some other reason.
     */
    public boolean removeStore(String name) {
        try {
            deleteStore(name);
        } catch (QuotaException error) {
            Log.log(name, error);
            return false;
        }
        return true;
    }

    /**
     * Gives the whole store's size in bytes, which includes RMS overhead, not just the record's
     * length.
     */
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
        // An existing store with no records, or one that failed to read, is deleted; a missing
        // store is skipped because purge is false. Example: an empty existing store returns -1 and
        // is removed.
        if (bytes == -1 && purge) removeStore(name);
        return bytes;
    }

    public static MailMidlet getListener() {
        return exchangeListener(null);
    }

    public static void setListener(MailMidlet account) {
        exchangeListener(account);
    }

    /**
     * A null argument only reads; any non-null argument replaces the listener, so
     * setListener(null) leaves the current listener in place.
     */
    private static synchronized MailMidlet exchangeListener(
      MailMidlet replacement) {
        if (replacement != null) listener = replacement;
        return listener;
    }

    public synchronized String[] listStores(String prefix) {
        Vector matches = new Vector();
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i ++) {
                // Case-sensitive prefix match; an empty prefix matches every store.
                if (names[i].startsWith(prefix))
                  matches.addElement(names[i]);
            }
        }
        String[] result = new String[matches.size()];
        matches.copyInto(result);
        return result;
    }

    public synchronized byte[] readStore(String name) {
        boolean purge = true;
        byte[] store = null;
        try {
            RecordStore handle = RecordStore.openRecordStore(name, false);
            try {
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
        // Null data is written as an empty record, so the store still exists afterwards.
        if (data == null) data = new byte[0];
        // Deleting first guarantees the new store holds only this record, so readStore finds it at
        // id 1.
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
                result = store.getSize();
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException error) {
            wrapError(error);
        } finally {
            // If adding the record failed, result is still -1 and the half-made store is removed
            // while the QuotaException propagates.
            if (result < 0) removeStore(name);
        }
        return result;
    }

    public int writeStore(byte[] data, String name) {
        try {
            return replaceStore(data, name);
        } catch (QuotaException error) {
            // The caller gets either a store size or a negative code: -2 for a full store, -1
            // otherwise.
            int code = error.code;
            Log.log(name, error);
            return code;
        }
    }


    public RmsCache() {
        this(false);
    }

    /**
     * The flag is not used; both constructors build the same preference table.
     */
    public RmsCache(boolean dummy) {
        prefs = new AppContext(this);
    }

}
