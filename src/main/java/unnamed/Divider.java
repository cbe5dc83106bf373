/*
 * A widget that shows one image centred across its width, with padding above and below. A null
 * image gives a width of 0 and a height of only the padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, centred in its width, with padding pixels above and below. It takes no focus.
 */
public final class Divider extends Widget {
    /**
     * Pixels added both above and below the image. It starts at 0.
     */
    public int padding;
    private final Image image;

    public Divider(Image image) {
        super("");
        this.image = image;
        this.width = image != null ? image.getWidth() : 0;
    }

    public int getContentHeight() {
        // Example: a 10-pixel image with padding 3 gives 16.
        return (image != null ? image.getHeight() : 0) + 2 * padding;
    }

    public boolean isEnabled() {
        // Always false, so the widget is never enabled.
        return false;
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        if (image != null) {
            // Example: w=100 and an image 40 wide draw at x+30, padding pixels below the top.
            Draw.drawImage(g, image, x + (w - image.getWidth()) / 2, y + padding);
        }
    }
}
