/*
 * Breaks text into lines with Draw.wrap at the width chosen by wrapWidth and draws each line
 * aligned within the given box. The wrapped lines are cached and rebuilt only when the text, width
 * or font differ from the last wrap, so drawing and height queries share one wrap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text. The wrap width is, in order: labelWidth when set (a form label), the width given
 * to setWidth, or the text's own width capped by setMaxWidth (the display width less 8 by
 * default). alignment (labelAlign for a form label) is 4 left, 8 right or 1 centred. maxLines caps
 * the lines, the last one ending in "...". A notice whose pending flag was cleared is hidden.
 */
public final class Notice extends Widget {
    public int color;
    public int alignment = 4;
    public int labelWidth;
    public int labelAlign = 4;
    public int maxLines;
    public boolean pending = true;

    private final boolean selectable;
    private int maxWidth;
    /**
     * Set by setWidth and never cleared, so once a width is given the text's own width is no
     * longer used.
     */
    private boolean fixedWidth;

    private Vector lines;
    private String linesText;
    private int linesWidth = -1;
    private Font linesFont;

    public Notice(String text) {
        this(text, FontFactory.getDefault(), 0, false);
    }

    public Notice(String text, Font font) {
        this(text, font, 0, false);
    }

    public Notice(String text, Font font, int color) {
        this(text, font, color, false);
    }

    /** selectable: the notice can take focus. */
    public Notice(String text, Font font, boolean selectable) {
        this(text, font, 0, selectable);
    }

    /** style is a Font.STYLE_* value for the body font. */
    public Notice(String text, int style) {
        this(text, FontFactory.getStyled(style), 0, false);
    }

    private Notice(String text, Font font, int color, boolean selectable) {
        super(text == null ? "" : text);
        this.font = font;
        this.color = color;
        this.selectable = selectable;
        // Read once here; a later change of display width does not move this cap.
        this.maxWidth = Display2.getInstance().getWidth() - 8;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setWidth(int width) {
        super.setWidth(width);
        fixedWidth = true;
    }

    public void setText(String text) {
        super.setText(text == null ? "" : text);
    }

    private int wrapWidth() {
        if (labelWidth > 0) {
            return labelWidth;
        }
        if (fixedWidth) {
            return width;
        }
        // Never below 1, so empty text still wraps at 1 px. A 300 px line on a 240 px display is
        // capped at 232.
        return Math.max(1, Math.min(maxWidth, Draw.measureText(font, widestLine())));
    }

    /**
     * Splits on '\n' and keeps the line of greatest pixel width; on a tie the earlier line stays.
     */
    private String widestLine() {
        String widest = "";
        int start = 0;
        while (start != -1) {
            int nl = text.indexOf('\n', start);
            String line = nl == -1 ? text.substring(start) : text.substring(start, nl);
            if (font.stringWidth(line) > font.stringWidth(widest)) {
                widest = line;
            }
            start = nl == -1 ? -1 : nl + 1;
        }
        return widest;
    }

    /** The wrapped lines, computed again when the text, width or font changed. */
    private Vector getLines() {
        int w = wrapWidth();
        // Text is compared by reference, so a new string with the same content still causes a
        // rewrap.
        if (lines == null || linesText != text || linesWidth != w || linesFont != font) {
            Vector all = Draw.wrap(text, font, w);
            if (maxLines > 0 && all.size() > maxLines) {
                Vector cut = new Vector();
                for (int i = 0; i < maxLines - 1; i++) {
                    cut.addElement(all.elementAt(i));
                }
                String last = (String) all.elementAt(maxLines - 1);
                cut.addElement(Draw.truncate(last + "...", font, w));
                all = cut;
            }
            lines = all;
            linesText = text;
            linesWidth = w;
            linesFont = font;
        }
        return lines;
    }

    public int getPreferredWidth() {
        // A cleared pending flag makes the notice take no space as well as not draw.
        return pending ? wrapWidth() : 0;
    }

    public int getContentHeight() {
        return pending ? getLines().size() * font.getHeight() : 0;
    }

    public int getWidth() {
        return wrapWidth();
    }

    public boolean isEnabled() {
        return selectable;
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        if (!pending) {
            return;
        }
        Vector v = getLines();
        int align = labelWidth > 0 ? labelAlign : alignment;
        g.setFont(font);
        g.setColor(color);
        int lineHeight = font.getHeight();
        for (int i = 0; i < v.size(); i++) {
            String line = (String) v.elementAt(i);
            int lx = x;
            // Right alignment ends the line at x + w; centring uses half the spare room, so w 100
            // and a 40 px line give x + 30. Any other value draws left.
            if (align == 8) {
                lx = x + w - font.stringWidth(line);
            } else if (align == 1) {
                lx = x + (w - font.stringWidth(line)) / 2;
            }
            Draw.drawString(g, line, lx, y + i * lineHeight);
        }
    }
}
