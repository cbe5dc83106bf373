/*
 * A non-focusable Widget whose constructor wraps every line once into three parallel Vectors
 * (text, font, colour) and sums their heights. drawList paints the rows top to bottom from those
 * Vectors. Rows are fixed at construction, so a later width change does not wrap again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text lines (a heading, then detail lines) wrapped to a width. Line i uses
 * fonts[min(i, fonts.length - 1)]; the first line is black, the others grey. It takes no focus.
 */
public final class ItemList extends Widget {
    private static final int DETAIL_COLOR = 0x777777;

    private final Vector rows = new Vector();
    private final Vector rowFonts = new Vector();
    private final Vector rowColors = new Vector();

    public ItemList(int width, String[] lines, Font[] fonts) {
        super("");
        this.width = width;
        int h = 0;
        for (int i = 0; lines != null && i < lines.length; i++) {
            // A null line is skipped but still counts as an index. Example: lines {h, null, d}
            // with fonts {A, B} draw d in B and grey.
            if (lines[i] == null) {
                continue;
            }
            // fonts must have at least one element whenever a non-null line exists.
            Font f = fonts[Math.min(i, fonts.length - 1)];
            Vector wrapped = Draw.wrap(lines[i], f, width);
            for (int j = 0; j < wrapped.size(); j++) {
                rows.addElement(wrapped.elementAt(j));
                rowFonts.addElement(f);
                // Only index 0 is black; every row that comes from a later line is grey.
                rowColors.addElement(new Integer(i == 0 ? 0 : DETAIL_COLOR));
                h += f.getHeight();
            }
        }
        this.height = h;
    }

    public boolean isEnabled() {
        // Returning false keeps focus from landing on this block.
        return false;
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        int ly = y;
        for (int i = 0; i < rows.size(); i++) {
            Font f = (Font) rowFonts.elementAt(i);
            g.setFont(f);
            g.setColor(((Integer) rowColors.elementAt(i)).intValue());
            Draw.drawString(g, (String) rows.elementAt(i), x, ly);
            ly += f.getHeight();
        }
    }
}
