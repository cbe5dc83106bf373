/*
 * Static MIDP lcdui helpers with no state of their own. They measure text (measureText, textWidth
 * and stringWidth give the same result), fit text into a width with a "..." ending, and wrap text
 * into lines. They also draw strings and images anchored top-left and draw a check box and arrow
 * triangles. formatLabel builds on truncate, and wrap splits at newlines and hands each paragraph
 * to wrapParagraph, which appends lines to one shared Vector.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static text, image and shape helpers. Text is always drawn with its top left corner at (x, y).
 */
public final class Draw {
    /**
     * Its width is reserved before truncate counts how many characters of the text fit.
     */
    private static final String ELLIPSIS = "...";

    private Draw() {
    }

    public static int measureText(Font font, String s) {
        // A null string measures 0 instead of reaching Font.stringWidth.
        return s == null ? 0 : font.stringWidth(s);
    }

    public static int textWidth(Font font, String s) {
        return measureText(font, s);
    }

    public static int stringWidth(Font font, String s) {
        return measureText(font, s);
    }

    public static int charWidth(Font font, char c) {
        return font.charWidth(c);
    }

    /**
     * The text if it fits maxWidth, else its longest start that fits together with "...". Nothing
     * fits in a width of 0 or less.
     */
    public static String truncate(String s, Font font, int maxWidth) {
        if (s == null || maxWidth <= 0) {
            return "";
        }
        if (font.stringWidth(s) <= maxWidth) {
            return s;
        }
        // Example: maxWidth 50 and an ellipsis 12 px wide leave room 38; characters are then
        // dropped from the end until the start measures 38 or less. When the ellipsis alone fills
        // the width, the result is "".
        int room = maxWidth - font.stringWidth(ELLIPSIS);
        if (room <= 0) {
            return "";
        }
        int end = s.length();
        // Shrinks one character at a time from the full length, measuring each start again. end
        // can reach 0, giving just "...".
        while (end > 0 && font.substringWidth(s, 0, end) > room) {
            end--;
        }
        return s.substring(0, end) + ELLIPSIS;
    }

    /**
     * A label that ends with suffix and fits width: a suffix already at the end is not doubled,
     * and a label too wide is cut before the suffix.
     */
    public static String formatLabel(String label, Font font, int width, String suffix) {
        String text = label == null ? "" : label;
        // Example: label "Name:" with suffix ":" becomes "Name", is cut to width minus the width
        // of ":", and then gets ":" back, so the suffix appears exactly once. When nothing fits,
        // the result is the suffix alone.
        if (suffix != null && text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        String end = suffix == null ? "" : suffix;
        String fitted = truncate(text, font, width - font.stringWidth(end));
        return fitted + end;
    }

    public static void drawString(Graphics g, String s, int x, int y) {
        // A null string draws nothing.
        if (s != null) {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawText(Graphics g, String s, int x, int y) {
        drawString(g, s, x, y);
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A size x size box with a white inside, ticked when checked. */
    public static void drawCheckBox(Graphics g, int x, int y, int size, boolean checked) {
        g.setColor(0xffffff);
        // drawRect covers size + 1 pixels per side, so the grey outline sits one pixel outside the
        // white fill on the right and bottom.
        g.fillRect(x, y, size, size);
        g.setColor(0x777777);
        g.drawRect(x, y, size, size);
        if (checked) {
            g.setColor(0);
            // Example, size 10: midX = x+4 and bottom = y+8. The first pass draws from (x+2, y+5)
            // to (x+4, y+7) and on to (x+8, y+2); the second pass repeats this one pixel lower.
            int midX = x + size * 2 / 5;
            int bottom = y + size - 2;
            // Two strokes, each drawn twice for a 2 px line.
            for (int d = 0; d < 2; d++) {
                g.drawLine(x + 2, y + size / 2 + d, midX, bottom + d - 1);
                g.drawLine(midX, bottom + d - 1, x + size - 2, y + 2 + d);
            }
        }
    }

    /**
     * A filled triangle centred at (cx, cy) in colour color, pointing up (1), down (6), left (2)
     * or right (5), the game-action directions. size is the height of the strip it sits in.
     */
    public static void drawArrow(Graphics g, int cx, int cy, int size, int color, int dir) {
        // Example, size 12: half 4 and depth 3, so UP has its base on cy+3 from cx-4 to cx+4 and
        // its tip at cy-3. The minimums keep tiny sizes visible: size 3 gives half 2 and depth 2.
        // An unknown dir only sets the colour.
        int half = Math.max(2, size / 3);
        int depth = Math.max(1, half / 2 + 1);
        g.setColor(color);
        switch (dir) {
            case Canvas.UP:
                g.fillTriangle(cx - half, cy + depth, cx + half, cy + depth, cx, cy - depth);
                break;
            case Canvas.DOWN:
                g.fillTriangle(cx - half, cy - depth, cx + half, cy - depth, cx, cy + depth);
                break;
            case Canvas.LEFT:
                g.fillTriangle(cx + depth, cy - half, cx + depth, cy + half, cx - depth, cy);
                break;
            case Canvas.RIGHT:
                g.fillTriangle(cx - depth, cy - half, cx - depth, cy + half, cx + depth, cy);
                break;
            default:
                break;
        }
    }

    public static void setRgb(Graphics g, int r, int gr, int b) {
        // Each component must lie in 0..255, or lcdui's setColor throws IllegalArgumentException.
        g.setColor(r, gr, b);
    }

    /** The decoded image, or null when the bytes are not an image. */
    public static Image createImage(byte[] data, int offset, int length) {
        try {
            // Only undecodable data maps to null; an offset or length outside the array still
            // throws.
            return Image.createImage(data, offset, length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Image loadResourceImage(String path) throws IOException {
        // A missing or unreadable resource surfaces as the IOException.
        return Image.createImage(path);
    }

    /**
     * Breaks text into lines no wider than width: at newlines, between words, and inside words
     * that are wider than a line. Always returns at least one line.
     */
    public static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        // A null text wraps as "", which yields one empty line.
        String s = text == null ? "" : text;
        int start = 0;
        do {
            // Example: "a\n\nb" gives the paragraphs "a", "" and "b", so three lines. A trailing
            // newline adds a final empty line.
            int nl = s.indexOf('\n', start);
            String para = nl == -1 ? s.substring(start) : s.substring(start, nl);
            wrapParagraph(para, font, width, lines);
            start = nl == -1 ? -1 : nl + 1;
        } while (start != -1);
        return lines;
    }

    private static void wrapParagraph(String para, Font font, int width, Vector lines) {
        // A paragraph that fits, including an empty one, becomes one line. A width of 0 or less
        // turns off wrapping.
        if (width <= 0 || font.stringWidth(para) <= width) {
            lines.addElement(para);
            return;
        }
        int lineStart = 0;
        int len = para.length();
        while (lineStart < len) {
            // Longest end that fits, preferring the last space before it.
            int end = lineStart + 1;
            // end starts one past lineStart, so every line takes at least one character, even one
            // wider than width, and the loop always advances.
            while (end < len && font.substringWidth(para, lineStart, end + 1 - lineStart) <= width) {
                end++;
            }
            if (end < len) {
                // Example: "hello world" where "hello wo" fits gives end 8. The last space at or
                // before 8 is at 5, so end becomes 6, the line is "hello" after trim, and the next
                // line starts at "world".
                int space = para.lastIndexOf(' ', end);
                if (space > lineStart) {
                    end = space + 1;
                }
            }
            lines.addElement(para.substring(lineStart, end).trim());
            lineStart = end;
            // Spaces after a break are skipped, so no line starts with them.
            while (lineStart < len && para.charAt(lineStart) == ' ') {
                lineStart++;
            }
        }
    }
}
