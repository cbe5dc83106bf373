/*
 * Wraps a fixed byte array as an EntryListener payload; getData returns that same array, null
 * included.
 */
package unnamed;

/** Holds a byte array as the payload of a cache entry. */
public final class ImageData implements EntryListener {
    private final byte[] data;

    public ImageData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
