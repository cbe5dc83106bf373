/*
 * Renders Store's threads as rows and turns a row's selection into Store.openThread. Store drives
 * it back through reload whenever the list or loading state changes. It also hands Store the
 * thread-list answers, since Store.load makes this screen the request's listener. The popup menu's
 * items are rebuilt on each reload, so their disabled state follows canRefresh, canSearch and
 * canCompose. The exit command is handled here; other commands and taps go to BaseScreen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main screen (screen 0): the threads of the current label from Store, one row each. Selecting a
 * row opens the thread view.
 */
public final class ThreadListScreen extends BaseScreen implements CommandListener, ResponseListener {

    private final PopupMenu menu;
    private Notice emptyNotice;

    public ThreadListScreen() {
        // The empty title is never shown as such, since getTitle asks the store.
        super("");
        highlightColor = 0xffffff;
        wrapAround = true;
        leftCommand = CommandFactory.create(5);
        commandListener = this;

        // Built before reload runs, because reload calls menu.resetItems and would otherwise meet
        // a null menu.
        menu = new PopupMenu(Labels.actions, buildMenu(), display.availableWidth(),
                             display.availableHeight(), this, display);
        addGroupHeader(menu);
        reload();
    }

    public String getTitle() {
        return Store.getInstance().getTitle();
    }

    private Vector buildMenu() {
        Store store = Store.getInstance();
        Vector items = new Vector();
        // Each item gets the negated can-check, so refresh and search are off while a list is
        // loading.
        items.addElement(createMenuItem(Labels.refresh, !store.canRefresh()));
        items.addElement(createMenuItem(Labels.search, !store.canSearch()));
        items.addElement(createMenuItem(Labels.compose, !store.canCompose()));
        items.addElement(MenuItem.separator(0xdddddd));
        Vector shared = CommonMenu.items();
        for (int i = 0; i < shared.size(); i++)
            items.addElement(shared.elementAt(i));
        return items;
    }

    /** Rebuilds the rows from the store, keeping the focus on the same thread when it is there. */
    public synchronized void reload() {
        Store store = Store.getInstance();
        Widget focused = getFocusedWidget();
        // The focus is remembered by thread id, because clearWidgets discards the old rows and
        // their indexes may shift.
        String focusedId = (focused instanceof Row) ? ((Row) focused).thread.id : null;

        clearWidgets();
        // Rows fill the display minus the scroll bar, so text never runs under it.
        int width = display.getWidth() - scrollBar.getLayoutWidth();
        Vector threads = store.threads;
        int focus = -1;
        for (int i = 0; i < threads.size(); i++) {
            MailThread t = (MailThread) threads.elementAt(i);
            addGroupHeader(new Row(t, i, width));
            // E.g. a thread focused at old index 2 that now comes first is refocused at 0; with
            // duplicate ids the last match wins.
            if (t.id.equals(focusedId))
                focus = i;
        }
        if (threads.size() == 0) {
            // Picks the same text id that Store.load passes with its request while loading, and a
            // different one once the list is known to be empty.
            emptyNotice = new Notice(AppContext.getString(store.isLoading() ? 322 : 323),
                                     FontFactory.getSmall());
            emptyNotice.setWidth(width - 8);
            addWidget(emptyNotice);
        }
        if (focus >= 0)
            selectIndex(focus);
        menu.resetItems(buildMenu(), display.availableWidth(), display.availableHeight());
        invalidate();
    }

    /** A tap on a row opens its thread. */
    public void onCommand(Widget widget, int x, int y) {
        if (widget instanceof Row)
            Store.getInstance().openThread(((Row) widget).index);
        else
            super.onCommand(widget, x, y);
    }

    /** Thread-list answers arrive here. */
    public void onLoaded(DataSource source) {
        Store.getInstance().readList(source);
    }

    public void commandAction(Command c, Displayable d) {
        if (Labels.exit.equals(c.getLabel()))
            RmsCache.getListener().exit();
        else
            super.commandAction(c, d);
    }

    /**
     * One thread: senders and date on the first line (bold while unread, with a star when
     * starred), the subject and the snippet below.
     */
    static final class Row extends Widget {
        final MailThread thread;
        final int index;

        Row(MailThread thread, int index, int width) {
            super(thread.subject);
            this.thread = thread;
            this.index = index;
            this.width = width;
            Font small = FontFactory.getSmall();
            // First line in lineFont, two small lines, and 6 px of padding; e.g. 16 + 2 × 12 + 6 =
            // 46. The height is fixed when the row is built, so a change of unread shows only
            // after the next reload.
            this.height = lineFont().getHeight() + 2 * small.getHeight() + 6;
        }

        private Font lineFont() {
            return thread.unread ? FontFactory.getTitleFont() : FontFactory.getDefaultFont();
        }

        public boolean handleKey(int keyCode, int gameAction) {
            // FIRE and the program's select key both open the thread; other keys are left to the
            // screen.
            if (gameAction == Canvas.FIRE || keyCode == AppContext.selectKey) {
                Store.getInstance().openThread(index);
                return true;
            }
            return false;
        }

        public void drawRow(Graphics g, int x, int y, int w, int h, Widget focused) {
            boolean hasFocus = focused == this;
            g.setColor(hasFocus ? 0x56b0f0 : 0xffffff);
            g.fillRect(x, y, w, h);

            Font font = lineFont();
            Font small = FontFactory.getSmall();
            int left = x + 4;
            int right = x + w - 4;

            Image star = thread.starred ? Util.getIcon(1) : null;
            if (star != null) {
                g.drawImage(star, right - star.getWidth(), y + 3, Graphics.TOP | Graphics.LEFT);
                // The star takes its width plus 2 px from the right, and the date is right-aligned
                // before it.
                right -= star.getWidth() + 2;
            }
            g.setFont(small);
            g.setColor(hasFocus ? 0xffffff : 0x777777);
            String date = Util.nullToEmpty(thread.date);
            int dateWidth = small.stringWidth(date);
            g.drawString(date, right - dateWidth, y + 3, Graphics.TOP | Graphics.LEFT);

            g.setFont(font);
            g.setColor(hasFocus ? 0xffffff : 0);
            String who = thread.senders;
            // The count is added only when above 1 and senders contain no '('; e.g. senders "a, b"
            // with count 3 become "a, b (3)".
            if (thread.count > 1 && who.indexOf('(') == -1)
                who = who + " (" + thread.count + ")";
            // The sender text gets the room left of the date, minus a 4 px gap.
            g.drawString(Draw.truncate(who, font, right - dateWidth - 4 - left), left, y + 3,
                         Graphics.TOP | Graphics.LEFT);

            int line = y + 3 + font.getHeight();
            g.setFont(small);
            // Subject and snippet sit below the date, so they get the full width less 4 px on each
            // side.
            g.drawString(Draw.truncate(thread.subject, small, w - 8), left, line,
                         Graphics.TOP | Graphics.LEFT);
            g.setColor(hasFocus ? 0xffffff : 0x777777);
            g.drawString(Draw.truncate(thread.snippet, small, w - 8), left,
                         line + small.getHeight(), Graphics.TOP | Graphics.LEFT);

            g.setColor(0xdddddd);
            // The separator sits on the row's last pixel line, inside its height.
            g.drawLine(x, y + h - 1, x + w, y + h - 1);
        }
    }
}
