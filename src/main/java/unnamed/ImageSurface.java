/*
 * Decodes images from application resources by name through lcdui Image.createImage, passing on
 * the IOException when a resource cannot be read.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Loads the images packed with the application, such as the glyph strips of bitmap fonts. */
public final class ImageSurface {

    /** The decoded image resource name (e.g. "/glyphs.png"). */
    public Image loadImage(String name) throws IOException {
        return Image.createImage(name);
    }
}
