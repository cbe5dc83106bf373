/*
 * A font that reports its line height and character and string widths and draws text itself onto
 * an lcdui Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A font that measures and draws text. */
public interface FontFace {
    int getHeight();

    int charWidth(char ch);

    int stringWidth(String text);

    /** Draws text with its top-left corner at x, y. */
    void drawString(Graphics g, String text, int x, int y);
}
