/*
 * Keeps a table of screens and a history stack under one lock. Every show, switch, back and close
 * path makes a screen current through setCurrent. Each paint measures the title bar from the
 * current screen, fills the content area and soft-key strip, and lets the screen paint in shifted
 * coordinates. It then draws the busy panel over that while a TickTask exists. Input events go to
 * the current screen and end in updateCommands, which compares the wanted native commands with the
 * installed ones under a separate lock.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one Canvas of the application. It shows one screen at a time, chosen by index, and keeps
 * the screens that were left in a history for Back. It draws the title bar (the screen's title
 * and subtitle), then the screen below it through paintAt; the screen draws its own soft keys
 * unless the phone's commands are used. While busy, a panel at the bottom of the screen shows the
 * status text and animated dots. Keys, taps and native commands go to the current screen.
 *
 * Screen table, created when first asked for: 0 ThreadListScreen, 2 ContactForm, 5 LoginForm,
 * 8 MessageScreen, 11 UpgradeScreen (built anew on every show, as it reads its state when built),
 * 13 ContentScreen, 15 ListScreen. Other indices (6, 9) are put in with putScreen.
 */
public final class Display2 extends Canvas implements CommandListener, Tickable {
    private static Display2 instance;

    /**
     * Padding of the title bar, reused as the inner padding of the busy panel.
     */
    private static final int TITLE_PAD = 2;
    /**
     * BUSY_DOT is the side of each square dot and BUSY_GAP the space between dots, both in pixels.
     */
    private static final int BUSY_DOT = 4;
    private static final int BUSY_GAP = 3;

    /**
     * Guards the screen table, the history, the dialog field and swaps of busyTask.
     */
    private final Object lock = new Object();
    /**
     * Guards installed and itemCommands while updateCommands replaces them.
     */
    private final Object commandLock = new Object();
    /**
     * Indices 0 to 15. Any other index throws ArrayIndexOutOfBoundsException in getScreen and
     * putScreen.
     */
    private final BaseScreen[] screens = new BaseScreen[16];
    /** Screens left for the current one, the latest last. */
    private final Vector history = new Vector();
    /**
     * Volatile because paint and the input handlers read it without taking the lock.
     */
    private volatile BaseScreen current;
    /** The dialog shown by show(), while it is current. */
    private Dialog dialog;
    /**
     * Set by setRefresh and cleared by the next paint, which then invalidates the screen once.
     */
    private volatile boolean refreshAll;

    private volatile TickTask busyTask;
    /**
     * Grows by one each tick. Its value mod 3 chooses which of the three dots is dark.
     */
    private int busyFrame;
    private volatile String status;

    /** Native commands now on the canvas. */
    private Vector installed = new Vector();
    /** Native command that opens a menu, by its label. */
    private final Hashtable menuCommands = new Hashtable();
    /** With native menus: native command -> menu item, and menu item -> its command. */
    private Hashtable itemCommands = new Hashtable();
    private final Hashtable commandsOfItems = new Hashtable();

    private Display2() {
        setCommandListener(this);
        // Full-screen mode is used when the screens draw their own soft keys, and left off when
        // native commands are used.
        setFullScreenMode(!AppContext.useNativeCommands);
    }

    /** The one Display2, created on the first call. */
    public static synchronized Display2 getInstance() {
        if (instance == null) {
            instance = new Display2();
        }
        return instance;
    }

    /** The lcdui Display of the application. */
    public Display getDisplay() {
        // makeVisible checks that the listener exists before it calls this.
        return RmsCache.getListener().getDisplay();
    }

    /** The command table (same as CommandFactory.create). */
    public static Command getCommand(int index) {
        return CommandFactory.create(index);
    }

    /** Shows or hides the busy indicator. */
    public static void setLoading(boolean on) {
        getInstance().setPanelVisible(on);
    }

    /** Shows a dialog over the current screen; it goes back to that screen when closed. */
    public static void show(Dialog d) {
        Display2 display = getInstance();
        synchronized (display.lock) {
            // The dialog is recorded before setCurrent, so setCurrent keeps the field and never
            // pushes the dialog on the history.
            display.dialog = d;
        }
        display.setCurrent(d, true);
    }

    /** Progress text of the running request, shown on the busy panel; null for none. */
    public static void setStatus(String text) {
        Display2 display = getInstance();
        display.status = text;
        display.repaint();
    }

    /** The busy panel: the status text and animated dots at the bottom of the screen. */
    public void setPanelVisible(boolean visible) {
        // The task is made and stopped outside the lock: scheduling takes the application's lock.
        boolean start = false;
        TickTask stop = null;
        synchronized (lock) {
            // Only the decision is made here. The task itself is built after the lock is released.
            if (visible && busyTask == null) {
                start = true;
            } else if (!visible && busyTask != null) {
                stop = busyTask;
                busyTask = null;
            }
        }
        if (start) {
            TickTask task = new TickTask(this, current);
            synchronized (lock) {
                // Another thread may have started a task in the meantime. That task wins, and the
                // one just built is cancelled below.
                if (busyTask == null) {
                    busyTask = task;
                } else {
                    stop = task;
                }
            }
        }
        if (stop != null) {
            stop.cancel();
        }
        // Repaints in every case, so the panel shows or disappears at once.
        repaint();
    }

    /** Next frame of the busy indicator. */
    public void tick() {
        busyFrame++;
        repaint();
    }

    public BaseScreen getCurrent() {
        return current;
    }

    // ---- sizes

    private static boolean hasText(String s) {
        return s != null && s.length() > 0;
    }

    /** The subtitle, or null while the screen cannot tell it (its rows are being rebuilt). */
    private static String subtitleOf(BaseScreen s) {
        try {
            // An exception counts as no subtitle, so the title bar shrinks instead of failing the
            // paint.
            return s.buildSubtitle();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Height of the title bar over s: none without title and subtitle. */
    private int titleHeight(BaseScreen s) {
        Font titleFont = FontFactory.getTitleFont();
        if (s == null) {
            return titleFont.getHeight() + 2 * TITLE_PAD;
        }
        boolean title = hasText(s.getTitle());
        boolean subtitle = hasText(subtitleOf(s));
        if (!title && !subtitle) {
            return 0;
        }
        int h = 2 * TITLE_PAD;
        if (title) {
            h += titleFont.getHeight();
        }
        if (subtitle) {
            h += s.getFont().getHeight();
        }
        return h;
    }

    /** Width of a screen's content area. */
    public int availableWidth() {
        return getWidth();
    }

    /** Height of a screen's content area: below the title bar, above the soft keys. */
    public int availableHeight() {
        // Measured against the current screen, which may not be the screen that asks.
        return getHeight() - titleHeight(current) - Displayable2.getSoftKeyHeight();
    }

    public int getAreaWidth() {
        return availableWidth();
    }

    public int getAreaHeight() {
        return availableHeight();
    }

    // ---- the screen table and the history

    private BaseScreen createScreen(int index) {
        switch (index) {
            case 0:
                return new ThreadListScreen();
            case 2:
                return new ContactForm();
            case 5:
                return new LoginForm();
            case 8:
                return new MessageScreen();
            case 11:
                return new UpgradeScreen();
            case 13:
                return new ContentScreen();
            case 15:
                return new ListScreen();
            default:
                return null;
        }
    }

    /** The screen at index, created first if needed; null for an index nobody put in. */
    public BaseScreen getScreen(int index) {
        // The screen is built outside the lock. If another thread stored one first, that one is
        // kept and returned, and the new one is dropped.
        BaseScreen s;
        synchronized (lock) {
            s = screens[index];
        }
        if (s == null) {
            s = createScreen(index);
            synchronized (lock) {
                if (screens[index] == null) {
                    screens[index] = s;
                } else {
                    s = screens[index];
                }
            }
        }
        return s;
    }

    public BaseScreen getView(int index) {
        return getScreen(index);
    }

    /** Puts a screen in the table (a new one replaces the old). */
    public void putScreen(int index, BaseScreen screen) {
        // Only the table changes. A replaced screen that is current or on the history stays there.
        synchronized (lock) {
            screens[index] = screen;
        }
    }

    private BaseScreen screenToShow(int index) {
        // Index 11 is always built again and replaces the old entry, so the screen shows its state
        // as it is now.
        if (index == 11) {
            BaseScreen s = createScreen(11);
            putScreen(11, s);
            return s;
        }
        return getScreen(index);
    }

    /** Shows the screen at index; the current one goes on the history. */
    public void showScreen(int index) {
        setCurrent(screenToShow(index), true);
    }

    public void showView(int index) {
        showScreen(index);
    }

    public void setCurrentIndex(int index) {
        showScreen(index);
    }

    /** Shows the screen at index in place of the current one, which is not kept for Back. */
    public void switchTo(int index) {
        setCurrent(screenToShow(index), false);
    }

    /**
     * Makes s current. A screen already on the history is gone back to (the screens above it are
     * dropped); otherwise, with push, the current screen goes on the history (never a dialog).
     */
    private void setCurrent(BaseScreen s, boolean push) {
        // A null screen, such as one from an index never put in, changes nothing.
        if (s == null) {
            return;
        }
        BaseScreen left;
        synchronized (lock) {
            left = current;
            // Showing the screen that is already current leaves the history alone, but the screen
            // is still invalidated and repainted below.
            if (s != current) {
                int at = history.indexOf(s);
                if (at >= 0) {
                    // Going back to a screen on the history drops it and all screens above it.
                    // Example: with history [A, B, C], showing B leaves [A] with B current, and
                    // the old current is not pushed.
                    history.setSize(at);
                } else if (push && current != null && current != dialog) {
                    history.addElement(current);
                }
                current = s;
                // Any screen other than the dialog clears the dialog field, so a dialog is never
                // remembered after it is left.
                if (s != dialog) {
                    dialog = null;
                }
            }
        }
        if (left != null && left != s) {
            // Menus are closed outside the lock on the screen that was left.
            left.closeMenus();
        }
        // Every change of screen lays the new screen out again, since the title height may differ.
        s.invalidate();
        updateCommands();
        makeVisible();
        repaint();
    }

    /** Brings the canvas on the phone's display, unless an alert is up. */
    private void makeVisible() {
        if (RmsCache.getListener() == null) {
            return;
        }
        Display d = getDisplay();
        Displayable shown = d.getCurrent();
        // An Alert on the phone's display is left in place, and the canvas does not replace it.
        if (shown != this && !(shown instanceof Alert)) {
            d.setCurrent(this);
        }
    }

    /**
     * Back to the last screen on the history. With an empty history it goes to screen 0, and
     * from screen 0 it quits the application.
     */
    public void goBack() {
        BaseScreen target = null;
        boolean quit = false;
        synchronized (lock) {
            if (!history.isEmpty()) {
                target = (BaseScreen) history.lastElement();
                history.removeElementAt(history.size() - 1);
            } else if (current != null && current == screens[0]) {
                quit = true;
            }
        }
        if (quit) {
            RmsCache.getListener().exit();
            return;
        }
        if (target == null) {
            target = getScreen(0);
        }
        // No push, so the screen being left does not go back on the history, and repeated Back
        // never loops.
        setCurrent(target, false);
    }

    public void back() {
        goBack();
    }

    /** Leaves the login form for the screen under it. */
    public void pop() {
        goBack();
    }

    /**
     * Leaves the current screen. With discard it is also dropped from the table, so it is built
     * anew the next time.
     */
    public void close(boolean discard) {
        if (discard) {
            synchronized (lock) {
                // Every slot holding the current screen is cleared, so getScreen builds a new one
                // for that index next time.
                for (int i = 0; i < screens.length; i++) {
                    if (screens[i] == current) {
                        screens[i] = null;
                    }
                }
            }
        }
        goBack();
    }

    /** Drops a dialog that is up and closes the current screen's menus. */
    public void reset() {
        boolean dropDialog;
        synchronized (lock) {
            // The dialog is dropped through goBack only when it is the current screen. Otherwise
            // the field is just cleared.
            dropDialog = dialog != null && dialog == current;
            dialog = null;
        }
        if (dropDialog) {
            goBack();
        }
        // Read again after goBack, so the menus closed are those of the screen now current.
        BaseScreen s = current;
        if (s != null) {
            s.closeMenus();
        }
        updateCommands();
        repaint();
    }

    /** With true, the current screen is laid out again on the next paint. */
    public void setRefresh(boolean refresh) {
        refreshAll = refresh;
        if (refresh) {
            repaint();
        }
    }

    /** The title bar and the screen are measured again (the subtitle may have changed). */
    public void relayout() {
        BaseScreen s = current;
        if (s != null) {
            s.invalidate();
        }
        repaint();
    }

    // ---- painting

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        BaseScreen s = current;
        g.setClip(0, 0, w, h);
        if (s == null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            return;
        }
        // The flag is consumed here, so a setRefresh(true) causes one relayout.
        if (refreshAll) {
            refreshAll = false;
            s.invalidate();
        }
        int th = titleHeight(s);
        int sk = Displayable2.getSoftKeyHeight();
        // Content height. Example: h=320, th=20, sk=24 gives ah=276. Content runs from y=20 to 296
        // and the soft-key strip from 296 to 320.
        int ah = h - th - sk;
        if (th > 0) {
            paintTitle(g, s, w, th);
        }
        g.translate(0, th);
        // This clip takes in the soft-key strip so that the fills below can reach it.
        g.setClip(0, 0, w, ah + sk);
        g.setColor(s.highlightColor);
        g.fillRect(0, 0, w, ah);
        if (sk > 0) {
            g.setColor(s.chromeColor);
            g.fillRect(0, ah, w, sk);
            g.setColor(s.lineColor);
            g.drawLine(0, ah, w, ah);
        }
        // The screen is clipped to the content area and paints at (0,0) in coordinates that start
        // below the title bar.
        g.setClip(0, 0, w, ah);
        s.paintAt(g, 0, 0, w, ah);
        // The translation and clip are undone before the panel is drawn in canvas coordinates.
        g.translate(0, -th);
        g.setClip(0, 0, w, h);
        if (busyTask != null) {
            // The panel's bottom edge sits at th+ah, just above the soft-key strip, so it covers
            // the bottom of the content.
            paintBusy(g, w, th + ah);
        }
    }

    private int busyWidth() {
        // Three dots, two gaps and the padding: 3*4+2*3+2*2 = 22 pixels.
        return 3 * BUSY_DOT + 2 * BUSY_GAP + 2 * TITLE_PAD;
    }

    private void paintTitle(Graphics g, BaseScreen s, int w, int th) {
        Util.drawGradient(g, s.titleLightColor, s.titleColor, 0, 0, w, th);
        g.setColor(s.lineColor);
        g.drawLine(0, th - 1, w, th - 1);
        // The text is truncated to the width inside the side padding.
        int room = w - 2 * TITLE_PAD;
        int y = TITLE_PAD;
        String title = s.getTitle();
        if (hasText(title)) {
            Font f = FontFactory.getTitleFont();
            g.setFont(f);
            g.setColor(0);
            Draw.drawString(g, Draw.truncate(title, f, room), TITLE_PAD, y);
            y += f.getHeight();
        }
        String subtitle = subtitleOf(s);
        if (hasText(subtitle)) {
            Font f = s.getFont();
            g.setFont(f);
            g.setColor(0x333333);
            Draw.drawString(g, Draw.truncate(subtitle, f, room), TITLE_PAD, y);
        }
    }

    /** The busy panel, its bottom edge at y bottom. */
    private void paintBusy(Graphics g, int w, int bottom) {
        Font f = FontFactory.getSmall();
        // Panel height is the small font height plus 4.
        int ph = f.getHeight() + 2 * TITLE_PAD;
        int top = bottom - ph;
        g.setColor(0xf2f2f2);
        g.fillRect(0, top, w, ph);
        g.setColor(0x999999);
        g.drawLine(0, top, w, top);
        String text = status;
        if (hasText(text)) {
            g.setFont(f);
            g.setColor(0);
            // The text stops short of the dots and their padding, so it never overlaps them.
            Draw.drawString(g, Draw.truncate(text, f, w - busyWidth() - 2 * TITLE_PAD), TITLE_PAD, top + TITLE_PAD);
        }
        // Example with w=240: x0=220, and the dots are at 220, 227 and 234, each 4 wide, so the
        // last ends at 238.
        int x0 = w - busyWidth() + TITLE_PAD;
        // The dots are centred vertically in the panel.
        int y0 = top + (ph - BUSY_DOT) / 2;
        for (int i = 0; i < 3; i++) {
            g.setColor(i == busyFrame % 3 ? 0x333333 : 0xbbbbbb);
            g.fillRect(x0 + i * (BUSY_DOT + BUSY_GAP), y0, BUSY_DOT, BUSY_DOT);
        }
    }

    // ---- input

    /** After every event: the native commands follow the screen and its menu, then a repaint. */
    private void afterEvent() {
        updateCommands();
        repaint();
    }

    protected void keyPressed(int keyCode) {
        BaseScreen s = current;
        if (s == null) {
            return;
        }
        // The raw key code goes to the screen. Its game action is not worked out here.
        s.handleAction(keyCode);
        afterEvent();
    }

    /** Held arrow keys repeat. */
    protected void keyRepeated(int keyCode) {
        int action = AppContext.getInstance().getGameAction(this, keyCode);
        // Only the four arrow actions repeat. Other held keys give a single press.
        if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            keyPressed(keyCode);
        }
    }

    /**
     * A tap on the soft-key strip presses the soft key drawn there; a tap below the title bar goes
     * to the open menu, or else to the screen, in content coordinates.
     */
    protected void pointerPressed(int x, int y) {
        BaseScreen s = current;
        if (s == null) {
            return;
        }
        int th = titleHeight(s);
        int sk = Displayable2.getSoftKeyHeight();
        int ah = getHeight() - th - sk;
        // The strip is the last sk pixels of the canvas height.
        if (sk > 0 && y >= th + ah) {
            // With reversed soft keys the left command's label is drawn on the right.
            boolean leftKey = (x < getWidth() / 2) != AppContext.reverseSoftKeys;
            s.handleAction(leftKey ? AppContext.leftSoftKey : AppContext.rightSoftKey);
        } else if (y >= th) {
            if (s.isMenuShown()) {
                // The menu is given content coordinates, the same as the screen.
                s.menuWidget.handlePointer(x, y - th);
            } else {
                s.handlePointer(x, y - th);
            }
        }
        afterEvent();
    }

    protected void pointerReleased(int x, int y) {
        BaseScreen s = current;
        if (s == null) {
            return;
        }
        // The release goes to the screen even from the title bar, where y becomes negative.
        s.onPointerReleased(x, y - titleHeight(s));
        repaint();
    }

    /**
     * Native commands: the menu command opens the screen's menu (as the menu key does), Select
     * picks the focused menu item, a native menu item goes to the screen as a menu selection, and
     * every other command goes to the screen's command listener.
     */
    public void commandAction(Command c, Displayable d) {
        BaseScreen s = current;
        if (s == null) {
            return;
        }
        // Native menu items are looked up first, through the map built by the last updateCommands.
        MenuItem item = (MenuItem) itemCommands.get(c);
        if (item != null) {
            s.onMenuSelect(s.menuWidget, item);
        } else if (menuCommands.contains(c)) {
            s.handleAction(AppContext.menuKey);
            // The menu key may toggle the menu or do nothing. openMenu makes sure the command
            // always leaves the menu open.
            if (!s.isMenuShown()) {
                s.openMenu();
            }
        } else if (c == CommandFactory.create(7) && s.isMenuShown()) {
            s.menuWidget.handleKey(AppContext.selectKey, FIRE);
        } else if (s.commandListener != null) {
            // The listener receives this canvas as the Displayable, not the screen.
            s.commandListener.commandAction(c, this);
        } else {
            s.commandAction(c, this);
        }
        afterEvent();
    }

    private Command menuCommand(String title) {
        // Menus with no title get the Labels.actions label.
        String label = hasText(title) ? title : Labels.actions;
        // Commands are cached by label, so the same object comes back each time and updateCommands
        // finds it already installed.
        Command c = (Command) menuCommands.get(label);
        if (c == null) {
            c = new Command(label, Command.SCREEN, 3);
            menuCommands.put(label, c);
        }
        return c;
    }

    private Command itemCommand(MenuItem item, int priority) {
        Command c = (Command) commandsOfItems.get(item);
        // A new command is made only when the item's label has changed. Otherwise the command and
        // the priority it was created with are kept.
        if (c == null || !c.getLabel().equals(item.label)) {
            c = new Command(item.label, Command.SCREEN, priority);
            commandsOfItems.put(item, c);
        }
        return c;
    }

    /**
     * With native commands, puts the commands of the current screen on the canvas: Cancel and
     * Select while its menu is open, otherwise its left and right commands and its menu (as one
     * command, or item by item with native menus).
     */
    public void updateCommands() {
        BaseScreen s = current;
        Vector want = new Vector();
        Hashtable items = new Hashtable();
        // Without native commands want stays empty, so every installed command is removed below.
        if (s != null && AppContext.useNativeCommands) {
            if (s.isMenuShown()) {
                want.addElement(CommandFactory.create(3));
                want.addElement(CommandFactory.create(7));
            } else {
                if (s.leftCommand != null) {
                    want.addElement(s.leftCommand);
                }
                if (s.rightCommand != null) {
                    want.addElement(s.rightCommand);
                }
                PopupMenu menu = s.menuWidget;
                if (menu != null && AppContext.useNativeMenus) {
                    for (int i = 0; i < menu.getWidgetCount(); i++) {
                        Widget w = menu.getWidget(i);
                        if (w instanceof MenuItem && w.isEnabled()) {
                            // Priorities start at 2 and follow the item's position among the
                            // menu's widgets. Disabled items and widgets that are not MenuItems
                            // are skipped.
                            Command c = itemCommand((MenuItem) w, i + 2);
                            want.addElement(c);
                            items.put(c, w);
                        }
                    }
                } else if (menu != null) {
                    want.addElement(menuCommand(menu.title));
                }
            }
        }
        synchronized (commandLock) {
            // Stale commands are removed first. Commands both wanted and installed are left as
            // they are, so the phone's menu is not rebuilt on every event.
            for (int i = 0; i < installed.size(); i++) {
                Command c = (Command) installed.elementAt(i);
                if (!want.contains(c)) {
                    removeCommand(c);
                }
            }
            for (int i = 0; i < want.size(); i++) {
                Command c = (Command) want.elementAt(i);
                if (!installed.contains(c)) {
                    addCommand(c);
                }
            }
            // Both tables are replaced together under commandLock, so commandAction sees item
            // commands that match the installed ones.
            installed = want;
            itemCommands = items;
        }
    }

    protected void showNotify() {
        // The mode is set again each time the canvas is shown, since AppContext.useNativeCommands
        // is read anew.
        setFullScreenMode(!AppContext.useNativeCommands);
        updateCommands();
    }

    protected void sizeChanged(int w, int h) {
        relayout();
    }
}
