/*
 * A menu row widget: its size comes from the font, the optional icon and the submenu arrow unless
 * setWidth fixed it. drawList paints the background by focus and parentOpen, then the icon, the
 * label cut to the room left, and the arrow. label follows Widget's text, so setText and getText
 * stay in step. Separators are built disabled, so isEnabled keeps them out of focus.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a PopupMenu: a label with an optional icon at the left and an arrow when it opens
 * a submenu. A disabled item is grey and takes no focus; separator() makes a thin line item.
 */
public final class MenuItem extends Widget {
    /**
     * The gap at each edge and between icon and label.
     */
    private static final int PAD = 3;
    private static final int FOCUS_FILL = 0x56b0f0;
    private static final int DIMMED_FILL = 0xe6ecf5;

    public int id;
    public String label;
    public Image icon;
    /** Set while a submenu is open over the menu holding this item. */
    public boolean parentOpen;
    public PopupMenu subMenu;
    public boolean disabled;

    private boolean separator;
    private int lineColor;
    /**
     * After setWidth, getPreferredWidth returns that width for every kind of item, separators
     * included.
     */
    private boolean fixedWidth;

    public MenuItem(String label, int id) {
        // A null label becomes "" before Widget stores it; label then takes Widget's stored text.
        super(label == null ? "" : label);
        this.label = this.text;
        this.id = id;
    }

    public MenuItem(String label) {
        this(label, -1);
    }

    /** A line in the given colour between groups of items. */
    public static MenuItem separator(int color) {
        MenuItem item = new MenuItem("");
        item.separator = true;
        item.lineColor = color;
        item.disabled = true;
        return item;
    }

    public void setText(String text) {
        super.setText(text == null ? "" : text);
        label = this.text;
    }

    public String getText() {
        return label;
    }

    public void setWidth(int width) {
        super.setWidth(width);
        fixedWidth = true;
    }

    private int iconSpace() {
        // A 16-pixel icon takes 19 pixels of the row.
        return icon != null ? icon.getWidth() + PAD : 0;
    }

    public int getPreferredWidth() {
        if (fixedWidth) {
            return width;
        }
        if (separator) {
            return 1;
        }
        // A 40-pixel label with a 16-pixel icon and a submenu wants 6 + 19 + 40 + 12 = 77 pixels.
        return 2 * PAD + iconSpace() + font.stringWidth(label) + (subMenu != null ? 2 * PAD + 6 : 0);
    }

    public int getContentHeight() {
        if (separator) {
            // The separator line is drawn at the middle of these 3 pixels.
            return 3;
        }
        int h = font.getHeight();
        if (icon != null) {
            h = Math.max(h, icon.getHeight());
        }
        // The taller of font and icon, plus PAD above and below.
        return h + 2 * PAD;
    }

    public boolean isEnabled() {
        return !disabled && !separator;
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        // A disabled item never paints as focused, even when it is the focused widget.
        boolean isFocused = focused == this && isEnabled();
        g.setColor(isFocused ? FOCUS_FILL : (parentOpen ? DIMMED_FILL : 0xffffff));
        g.fillRect(x, y, w, h);
        if (separator) {
            g.setColor(lineColor);
            g.drawLine(x + PAD, y + h / 2, x + w - PAD, y + h / 2);
            return;
        }
        int left = x + PAD;
        if (icon != null) {
            Draw.drawImage(g, icon, left, y + (h - icon.getHeight()) / 2);
            left += iconSpace();
        }
        int textColor = disabled ? 0x999999 : (isFocused ? 0xffffff : 0);
        // The room left after the icon, the right pad and the arrow space (the same 2 * PAD + 6 as
        // in getPreferredWidth), so the truncated label never runs under the arrow.
        int room = x + w - PAD - left - (subMenu != null ? 2 * PAD + 6 : 0);
        g.setFont(font);
        g.setColor(textColor);
        Draw.drawString(g, Draw.truncate(label, font, room), left, y + (h - font.getHeight()) / 2);
        if (subMenu != null) {
            Draw.drawArrow(g, x + w - PAD - 4, y + h / 2, font.getHeight(), textColor, Canvas.RIGHT);
        }
    }
}
