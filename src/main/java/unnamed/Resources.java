/*
 * Static helpers for loading files packed with the application; the private constructor keeps the
 * class from being instantiated.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Access to the resources packed with the application. */
public final class Resources {
    private Resources() {
    }

    /**
     * Loads and decodes the image resource name; throws when it is missing or the device cannot
     * decode it.
     */
    public static Object load(String name) throws Exception {
        // The Image comes back typed as Object, so callers cast it.
        return Image.createImage(name);
    }

    /** The resource name next to class c, or null when it is missing. */
    public static InputStream getStream(Class c, String name) {
        return c.getResourceAsStream(name);
    }
}
