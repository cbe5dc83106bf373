/*
 * A thread-view row that shows either one message or a run of folded messages. The open or folded
 * state is not kept in the row: it is asked of the owning MessageListCanvas by message id, so
 * height, drawing, keys and taps all follow the view's table, and toggle or setExpanded change
 * that table and make the view invalidate. A message body is split at its first "fetchall" link:
 * the text before it goes to the RichTextList layout, and the link with what follows goes to a
 * ListActionRow drawn below. drawList records the row's y, so a later tap can tell the header from
 * the body.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One row of the thread view (MessageListCanvas): a message, or a run of folded messages.
 *
 * A message row shows the sender in its colour, the date and a star. Collapsed, it shows the
 * start of the text on one more line; expanded, the To line and the whole body with its links.
 * A run row stands for count folded messages; opening it shows each of them on its own row.
 */
public final class MessageRow2 extends RichTextList {

    /** The message, or null on a run row. */
    public final Message message;

    /** Position of the row's first message in the thread, from 0. */
    public final int index;

    /** Number of messages the row stands for. */
    public final int count;

    private final MessageListCanvas view;
    /**
     * Sender-name colour; a run row uses a fixed grey.
     */
    private final int color;
    /**
     * Computed once in the constructor and reused by every collapsed draw.
     */
    private final String preview;

    /** Content y of the row at the last draw, for taps. */
    private int top;

    /** The "fetchall" link of a cut body, in a row of its own under the body; null otherwise. */
    private ListActionRow more;

    public MessageRow2(Message m, int width, MessageListCanvas owner, int color, int index) {
        super(owner, width);
        this.message = m;
        this.view = owner;
        this.color = color;
        this.index = index;
        this.count = 1;
        // With no "fetchall" link, cut is -1, the whole body is laid out and more stays null.
        int cut = Util.nullToEmpty(m.body).indexOf("<a href=\"fetchall\"");
        layoutText(cut == -1 ? m.body : m.body.substring(0, cut));
        if (cut != -1)
            more = new ListActionRow(owner, m.body.substring(cut), width);
        // getPreview(200) runs after the layout, and its result is kept for the collapsed line and
        // for quoting.
        this.preview = getPreview(200);
    }

    public MessageRow2(int runCount, int width, MessageListCanvas owner, int index) {
        super(owner, width);
        this.message = null;
        this.view = owner;
        this.color = 0x777777;
        this.index = index;
        this.count = runCount;
        this.preview = Util.replace(AppContext.getString(304), String.valueOf(runCount), "X");
    }

    private boolean isExpanded() {
        // A message row is open unless the view reports its id collapsed; a run row is never open.
        return message != null && !view.isCollapsed(message.messageId);
    }

    private static Font nameFont(boolean bold) {
        return bold ? FontFactory.getTitleFont() : FontFactory.getDefaultFont();
    }

    private int headerHeight() {
        // Sized with the regular name font, even when an unread sender is drawn in the bold one.
        return nameFont(false).getHeight() + 4;
    }

    /**
     * Three sizes: a run row is one small line plus 10, a folded row adds one small line under the
     * header, and an open row adds the To line, the body space and the fetchall row.
     */
    public int getContentHeight() {
        Font small = FontFactory.getSmall();
        if (message == null)
            return small.getHeight() + 10;
        if (!isExpanded())
            return headerHeight() + small.getHeight() + 4;
        return headerHeight() + small.getHeight() + 2 + getContentWidth() + 6
               + (more != null ? more.getContentHeight() : 0);
    }

    public int getIndent() {
        return 0;
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        // Kept for handleCommand, which compares tap y against it.
        top = y;
        boolean hasFocus = focused == this;
        Font small = FontFactory.getSmall();
        g.setColor(hasFocus ? 0xe6ecf5 : 0xffffff);
        g.fillRect(x, y, w, h);

        if (message == null) {
            g.setFont(small);
            g.setColor(0x777777);
            g.drawString(preview, x + (w - small.stringWidth(preview)) / 2, y + 5,
                         Graphics.TOP | Graphics.LEFT);
        } else {
            // An unread message shows its sender in the title font.
            Font name = nameFont(message.unread);
            // The right edge moves left past the star, then the date; the sender gets what is
            // left, less 10 pixels.
            int right = x + w - 4;
            Image star = message.starred ? Util.getIcon(1) : null;
            if (star != null) {
                g.drawImage(star, right - star.getWidth(), y + 2, Graphics.TOP | Graphics.LEFT);
                right -= star.getWidth() + 2;
            }
            g.setFont(small);
            g.setColor(0x777777);
            int dateWidth = small.stringWidth(message.date);
            g.drawString(message.date, right - dateWidth, y + 2, Graphics.TOP | Graphics.LEFT);

            g.setFont(name);
            g.setColor(color);
            g.drawString(Draw.truncate(message.senderName, name, right - dateWidth - 10 - x),
                         x + 6, y + 2, Graphics.TOP | Graphics.LEFT);

            int line = y + headerHeight();
            g.setFont(small);
            g.setColor(0x777777);
            if (!isExpanded()) {
                g.drawString(Draw.truncate(preview, small, w - 12), x + 6, line,
                             Graphics.TOP | Graphics.LEFT);
            } else {
                // A blank To field gives an empty line; otherwise the To list follows string 307.
                String to = Util.isBlank(message.to) ? "" : AppContext.getString(307) + " " + message.to;
                g.drawString(Draw.truncate(to, small, w - 12), x + 6, line,
                             Graphics.TOP | Graphics.LEFT);
                // The body starts under the To line, at the same offset getContentHeight counts.
                super.drawList(g, x, line + small.getHeight() + 2, w, h, focused);
                if (more != null)
                    more.drawList(g, x, line + small.getHeight() + 2 + getContentWidth(), w, h,
                                  hasFocus ? more : null);
            }
        }
        g.setColor(0xdddddd);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
    }

    /**
     * A folded row lets the screen move on; an open one steps through its links first, then
     * through the "fetchall" row, which keeps the keys while its link has the cursor.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        // Folded and run rows pass every key on to the screen.
        if (!isExpanded())
            return false;
        // While the fetchall link holds the cursor, it takes keys before the body's links.
        if (more != null && more.hasCursor() && more.handleKey(keyCode, gameAction)) {
            if (more.hasCursor() || gameAction != Canvas.DOWN)
                return true;
            // Down past the link at the end of the row keeps it and moves on to the next row.
            more.cursor = 1;
            return false;
        }
        // When a body link takes the key, the fetchall row's cursor goes back to 0 so it leaves
        // the link.
        if (super.handleKey(keyCode, gameAction)) {
            if (more != null)
                more.cursor = 0;
            return true;
        }
        // Once the body has nothing more to move to, the key goes to the fetchall row.
        return more != null && more.handleKey(keyCode, gameAction);
    }

    /** The select key on the row, when no link took it. */
    public void onActivate(Widget source) {
        toggle();
    }

    /**
     * A tap: on a link of an open body the link opens; on the header the row opens or folds.
     * Returns false for the rest of the body, so the screen only selects the row.
     */
    public boolean handleCommand(int x, int y) {
        // A run row opens at a tap anywhere.
        if (message == null) {
            toggle();
            return true;
        }
        int bodyTop = top + headerHeight();
        if (y < bodyTop) {
            toggle();
            return true;
        }
        // The body's links are tested before the fetchall row; a miss on both returns false.
        if (isExpanded())
            return hitTest(x, y) || (more != null && more.hitTest(x, y));
        return false;
    }

    /** Opens or folds a message row; a run row shows its messages. */
    public void toggle() {
        // A run row asks the view to unfold its runs; a message row flips its id in the view's
        // table, and the view is invalidated because the row's height changes.
        if (message == null) {
            view.unfoldRuns();
        } else {
            String id = message.messageId;
            view.setCollapsed(id, !view.isCollapsed(id));
            view.invalidate();
        }
        // Repaints through the MIDlet that MailMidlet.startApp set as RmsCache's listener.
        RmsCache.getListener().display.repaint();
    }

    /**
     * Shows the whole message: the row opens, and a cut message is loaded in full.
     */
    public void setExpanded(boolean expanded) {
        if (message == null) {
            if (expanded)
                view.unfoldRuns();
            return;
        }
        view.setCollapsed(message.messageId, !expanded);
        view.invalidate();
        // Only opening an incomplete message loads the thread standing at it in full; folding
        // never loads.
        if (expanded && message.isIncomplete())
            view.loadThread(message, true);
        RmsCache.getListener().display.repaint();
    }

    /** A "fetchall" link in the body. */
    public void notifyChanged() {
        // Goes through setExpanded(true), so the message also loads in full when isIncomplete
        // holds.
        setExpanded(true);
    }

    /** The start of the body as plain text, for quoting: at least limit characters. */
    public String quoteText(int limit) {
        // A run row has no text to quote and gives "".
        return message == null ? "" : getPreview(limit);
    }
}
