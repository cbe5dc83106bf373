/*
 * Draws one contact in the recipient list and keeps its check state. The height follows from the
 * fonts and the expanded flag. drawRow paints the background, an optional check box, the name, the
 * address when expanded, a call icon and a divider line. handleKey flips checked on FIRE, and
 * ContactItem.collect reads that flag later.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents one row of a list
 */
public final class ContactRow extends Widget {
    /**
     * Both fonts are the same default font; they supply the line heights for computeHeight and the
     * widths for truncation.
     */
    private static final Font subFont = FontFactory.getDefaultFont();
    private static final Font titleFont = FontFactory.getDefaultFont();

    public final ContactItem contact;
    private boolean expanded;

    public boolean showCheckBox;
    /**
     * Set by ContactItem.show for contacts already chosen, and flipped by handleKey.
     */
    public boolean checked = false;

    /**
     * Row height is the title line plus 4 pixels of padding and 1 for the bottom divider, plus one
     * subtitle line when expanded. For example, 12-pixel fonts give 17 collapsed and 29 expanded.
     */
    private static int computeHeight(boolean expanded) {
        int h = titleFont.getHeight() + 4 + 1;
        if (expanded) {
            h += subFont.getHeight();
        }
        return h;
    }

    public ContactRow(ContactItem contact, int rowType) {
        super("");
        this.contact = contact;
        kind = rowType;
        expanded = false;
        // New rows start collapsed, so they have the short height until setExpanded(true).
        height = computeHeight(expanded);
    }

    public final void setExpanded(boolean expanded) {
        // The height is recomputed only when the flag actually changes.
        if (this.expanded != expanded) {
            this.expanded = expanded;
            height = computeHeight(expanded);
        }
    }

    public final boolean handleKey(int key, int gameAction) {
        // FIRE toggles the check box; every other event is left for the caller.
        if (gameAction == Canvas.FIRE) {
            checked = !checked;
            return true;
        }
        return false;
    }

    public final void drawRow(Graphics g, int x, int y, int w, int h, Widget focused) {
        int top = y + 2;

        g.setColor((focused == this) ? 5673456 : 16777215);
        g.fillRect(x, y, w, h);

        // The check box is sized from the expanded height even on collapsed rows, so every row
        // shares one column width. A height of 29 gives a 9-pixel box and a 6-pixel inset.
        int avatarSize = computeHeight(true) / 3;
        int avatarInset = (avatarSize * 2) / 3;
        int left = x + avatarInset;

        if (showCheckBox) {
            // The box is centred vertically: gap is half the space left over, so a 17-pixel row
            // with a 9-pixel box gives a gap of 4.
            int gap = (h - avatarSize) / 2;
            Draw.drawCheckBox(g, left, y + gap, avatarSize, checked);

            if (focused == this) {
                g.setColor(14017789);
                g.drawRect(left, y + gap, avatarSize, avatarSize);
            }
            // The text starts after the box and one more inset; with a 9-pixel box and a 6-pixel
            // inset, left ends 21 pixels from x.
            left += avatarSize + avatarInset;
        }

        g.setColor((focused == this) ? 16777215 : 0);
        int maxWidth = w - (left - x);

        g.setFont(titleFont);
        // Space for the icon is reserved whenever the call icon image exists, even for contacts
        // without a phone, so names are truncated to the same width on every row.
        Image callIcon = Util.getIcon(8);
        if (callIcon != null) {
            maxWidth = maxWidth - callIcon.getWidth() - 4;
        }
        // Reserving icon space can push the width of a narrow row below zero, so it is clamped
        // before truncating.
        if (maxWidth < 0) {
            maxWidth = 0;
        }

        String heading = Draw.truncate(contact.name, titleFont, maxWidth);
        Draw.drawString(g, heading, left, top);

        int subTop = top + titleFont.getHeight();
        if (expanded) {
            String body;
            g.setFont(subFont);
            body = Draw.truncate(contact.address, subFont, maxWidth);
            Draw.drawString(g, body, left, subTop);
            subFont.getHeight();
        }

        // The icon is drawn only for a non-null phone that Account.isCallable accepts, 2 pixels
        // from the right edge and centred vertically.
        if (callIcon != null && contact.phone != null && Account.isCallable(contact.phone)) {
            Draw.drawImage(g, callIcon, x + w - callIcon.getWidth() - 2, y + (h - callIcon.getHeight()) / 2);
        }

        // The divider takes the row's last pixel line, which is the 1 pixel counted in
        // computeHeight.
        g.setColor(13421772);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
    }
}
