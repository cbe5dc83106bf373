/*
 * Turns a size number and three style flags into an MIDP system font, and Face pairs that font
 * with a colour so drawing needs no extra state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Makes fonts from the device's own system fonts. */
public final class NativeFonts implements FontProvider {

    public FontFace createFont(int size, boolean plain, boolean upright, int color,
                               boolean underlined) {
        // Size 3 is large, 2 is medium, and any other value, 0 or 1 included, is small.
        int fontSize = Font.SIZE_SMALL;
        if (size == 3) {
            fontSize = Font.SIZE_LARGE;
        } else if (size == 2) {
            fontSize = Font.SIZE_MEDIUM;
        }
        // The flags are ORed: plain false, upright false and underlined true give bold, italic and
        // underlined.
        int style = (plain ? Font.STYLE_PLAIN : Font.STYLE_BOLD)
                    | (upright ? 0 : Font.STYLE_ITALIC)
                    | (underlined ? Font.STYLE_UNDERLINED : 0);
        return new Face(Font.getFont(Font.FACE_SYSTEM, style, fontSize), color);
    }

    /** A system font with a colour. */
    public static final class Face implements FontFace {
        public final Font font;
        public final int color;

        public Face(Font font, int color) {
            this.font = font;
            this.color = color;
        }

        public int getHeight() {
            return font.getHeight();
        }

        public int charWidth(char ch) {
            return font.charWidth(ch);
        }

        public int stringWidth(String text) {
            return font.stringWidth(text);
        }

        /**
         * Font and colour are set on every call because the Graphics is shared; the top-left
         * anchor makes y the top of the text.
         */
        public void drawString(Graphics g, String text, int x, int y) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
