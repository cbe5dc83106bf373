/*
 * A rich-text row built from one string, with no link indent and 8 pixels of space above and below
 * its text. Opening its "fetchall" link expands the message row focused on screen 6, if any.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListActionRow extends RichTextList {

    @Override
    public final int getContentHeight() {
        // getContentWidth gives the bottom edge of the text, so 30 pixels of text yields a height
        // of 46.
        return getContentWidth() + 16;
    }

    @Override
    public final int getIndent() {
        return 0;
    }

    @Override
    public final void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        super.drawList(g, x, y + 8, w, h, focused);
    }

    public ListActionRow(BaseScreen screen, String linkText, int maxWidth) {
        super(screen, maxWidth);
        width = maxWidth;
        layoutText(linkText);
    }

    @Override
    public final void notifyChanged() {
        Display2 display = RmsCache.getListener().screen;
        MessageListCanvas messageListCanvas = (MessageListCanvas) display.getScreen(6);
        MessageRow2 row = (MessageRow2) messageListCanvas.getFocusedWidget();
        if (row != null) {
            row.setExpanded(true);
        }
    }
}
