/*
 * Works out from flags the insets a frame takes on each side, draws that frame, and draws a
 * right-edge track with a thumb sized from visible percentages. The last thumb drawn is kept as a
 * Rect, so taps can be tested against getThumbBounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Frame and vertical scroll bar of a Displayable2. flags bit 1 draws a 1 px frame round the area
 * and reserves 1 px on every side; bits 4, 8, 16 and 32 reserve 1 more px on the left, right, top
 * and bottom. The bar itself is drawn at the right edge of the content area while the owner
 * scrolls; layout leaves room for it (getLeftInset).
 */
public class ScrollBar {
    /** Pixels to the left of the bar that still count as a tap on it. */
    public static int scrollMargin = 10;
    /** Height of a separator or arrow strip. */
    public static int lineHeight = 12;

    /**
     * Fixed, so getLeftInset, getBarWidth, getLayoutWidth and getWidth all give 4.
     */
    private static final int BAR_WIDTH = 4;
    private static final int TRACK_COLOR = 0xe6ecf5;
    private static final int THUMB_COLOR = 0x999999;
    private static final int FRAME_COLOR = 0x999999;
    /**
     * Keeps the thumb at least 6 px tall when the content is far taller than the view.
     */
    private static final int MIN_THUMB = 6;

    public final Displayable2 owner;
    public int flags;
    /** Thumb position from the last drawScrollBar; x is 0 until a bar was drawn. */
    private Rect thumb = new Rect();

    public ScrollBar(Displayable2 owner) {
        this.owner = owner;
    }

    /** Sets the frame flags (see the class comment). */
    public void setFrameFlags(int flags) {
        this.flags = flags;
    }

    /** Pixels reserved on side 4 (left), 8 (right), 16 (top) or 32 (bottom). */
    public int getInset(int side) {
        // For flags 9 (frame plus right), side 8 gives 2 and side 4 gives 1; flags 8 alone gives 1
        // and 0.
        int inset = (flags & 1) != 0 ? 1 : 0;
        if ((flags & side) != 0) {
            inset++;
        }
        return inset;
    }

    /** Width of the vertical bar. */
    public int getLeftInset() {
        return BAR_WIDTH;
    }

    public int getBarWidth() {
        return getLeftInset();
    }

    public int getLayoutWidth() {
        return getLeftInset();
    }

    /**
     * Width the indicator takes: the bar width, or the owner's whole width when it has no side bar
     * (SeparatorItem draws full-width arrow strips instead).
     */
    public int getWidth() {
        int bar = getLeftInset();
        return bar != 0 ? bar : owner.bounds.width;
    }

    /** Draws the frame of area when flags bit 1 is set. */
    public void paintBounds(Graphics g, Rect area) {
        if ((flags & 1) != 0) {
            g.setColor(FRAME_COLOR);
            // drawRect covers width + 1 pixels, hence the - 1 to stay inside area.
            g.drawRect(area.x, area.y, area.width - 1, area.height - 1);
        }
    }

    public void drawFrame(Graphics g, Rect area) {
        paintBounds(g, area);
    }

    /**
     * Draws the bar for the visible part startPct..endPct (0..100) of the content. g is
     * translated to the content area's top left corner.
     */
    public void drawScrollBar(Graphics g, int startPct, int endPct) {
        // Content width less the left and right insets: width 240 with flags 1 gives 238 and puts
        // the bar at x 234.
        int areaWidth = owner.bounds.width - getInset(4) - getInset(8);
        int h = owner.getViewportHeight();
        int bar = getLeftInset();
        int x = areaWidth - bar;
        g.setColor(TRACK_COLOR);
        g.fillRect(x, 0, bar, h);
        int top = h * startPct / 100;
        int length = Math.max(MIN_THUMB, h * (endPct - startPct) / 100);
        // A 200 px view from 25 to 30 % gives top 50 and length 10. A 1 % view at 99 % gives
        // length 6 and top 198, which would overflow and is pulled back to 194.
        if (top + length > h) {
            top = Math.max(0, h - length);
        }
        g.setColor(THUMB_COLOR);
        g.fillRect(x, top, bar, length);
        // A new Rect each time, so a caller holding an older getThumbBounds result keeps the old
        // values.
        thumb = new Rect(x, top, bar, length);
    }

    public void drawBarAt(Graphics g, int startPct, int endPct) {
        drawScrollBar(g, startPct, endPct);
    }

    /** The thumb drawn last, in content-area coordinates. */
    public Rect getThumbBounds() {
        return thumb;
    }
}
