/*
 * Mutable position and size with value equality, also used to save a Graphics clip and put it back
 * after drawing that narrows it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle: position and size. Two rectangles are equal when all four values are.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect copy() {
        return new Rect(x, y, width, height);
    }

    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    public int hashCode() {
        // Combines the four fields with multiplier 31, so equal rectangles hash alike; overflow
        // just wraps.
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    /** The current clip of g. */
    public static Rect saveClip(Graphics g) {
        // Clip values are in g's current translated coordinates, so restoreClip must run under the
        // same translation.
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Sets the clip of g back to r (as saved by saveClip). */
    public static void restoreClip(Graphics g, Rect r) {
        g.setClip(r.x, r.y, r.width, r.height);
    }
}
