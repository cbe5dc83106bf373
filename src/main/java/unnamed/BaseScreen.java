/*
 * Builds the common behaviour of every screen on Displayable2: the screen is sized to the
 * display's available area, and it holds a title, chrome colours and an optional pop-up menu. Key
 * input goes through handleAction. The menu key opens the attached menu, and every other key, or
 * any key while a menu is shown, goes to Displayable2.keyPressed with its game action. Chosen menu
 * items reach handleMenuItem, where CommonMenu is asked first and Back is handled second.
 * Subclasses override that method and commandAction to add their own items and commands. keyAction
 * maps raw keys to shortcut numbers, and each screen decides what those numbers do.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the screens Display2 shows. It keeps the title (drawn by Display2 in the title bar,
 * with buildSubtitle below it), the chrome colours, the pop-up menu attached with
 * addGroupHeader(PopupMenu), and the default handling of keys, commands and menu items: the menu
 * key opens the menu, Cancel closes it, Back goes back.
 */
public class BaseScreen extends Displayable2 implements CommandListener, ItemListener {
    /** The Canvas the screen is shown on (the same object as canvas). */
    public Display2 display;
    public String title;
    /** Menu of the items every screen shares (CommonMenu.items()). */
    public PopupMenu sharedMenu;

    /** Title bar gradient: dark (bottom) and light (top) end. */
    public int titleColor = 0x7d9ed6;
    public int titleLightColor = 0xc3d5f2;
    /** Fill of the soft-key strip. */
    public int chromeColor = 0xdcdcdc;
    /** Lines between the title bar, the content and the soft keys. */
    public int lineColor = 0x999999;

    public BaseScreen(String title) {
        // The size is read from the display once, at construction, so the screen keeps the
        // available width and height it had when it was created.
        super(Display2.getInstance(), Display2.getInstance().availableWidth(), Display2.getInstance().availableHeight());
        this.display = Display2.getInstance();
        this.title = title;
    }

    /** Title text; null or "" means no title. */
    public String getTitle() {
        return title;
    }

    /** Second title line (null or "" for none). */
    public String buildSubtitle() {
        return null;
    }

    /** Font of the subtitle line. */
    public Font getFont() {
        return FontFactory.getSmall();
    }

    /** Chrome colours: title bar dark and light end, soft-key strip, lines. */
    public void setColors(int titleDark, int titleLight, int chrome, int line) {
        titleColor = titleDark;
        titleLightColor = titleLight;
        chromeColor = chrome;
        lineColor = line;
    }

    /** Adds the widget on a row of its own. */
    public void addWidget(Widget widget) {
        // Flag 2 is the same value layoutWidgets uses for its spacer rows.
        addWidget(widget, 2);
    }

    public void placeWidget(Widget widget, int flags) {
        addWidget(widget, flags);
    }

    /** Attaches the screen's pop-up menu; its title labels the menu soft key. */
    public void addGroupHeader(PopupMenu menu) {
        setMenuWidget(menu);
    }

    /** Adds an empty row of this size (vertical spacing). */
    public void layoutWidgets(int width, int height) {
        addWidget(new Spacer(width, height), 2);
    }

    public void layoutTo(int width, int height) {
        layoutWidgets(width, height);
    }

    /** Starts the view again at the top, for new content. */
    public void release() {
        // The scroll is reset before invalidate, so the repaint it asks for starts from the top.
        resetScroll();
        invalidate();
    }

    public void setFocus(int index) {
        setFocusIndex(index);
    }

    public void setFocus(Widget widget) {
        // Widgets are matched by identity, not by equals. A widget that is not on this screen
        // leaves the focus where it was.
        for (int i = 0; i < getWidgetCount(); i++) {
            if (getWidget(i) == widget) {
                setFocusIndex(i);
                return;
            }
        }
    }

    public int firstFocusable() {
        return firstFocusableIndex();
    }

    public int lastFocusable() {
        return lastFocusableIndex();
    }

    /** Scrolls so the top of the focused item is at the top of the view. */
    public void scrollToFocus() {
        scrollToEdge(16);
    }

    /** Scrolls the focused item to edge 16 (top) or 32 (bottom). */
    public void resetScroll(int edge) {
        scrollToEdge(edge);
    }

    /** Whether the top of item is inside the view. */
    public boolean isFocusable(LayoutItem item) {
        return isStartVisible(item);
    }

    public boolean hasOpenMenu() {
        // An overlay counts as an open menu even when no pop-up menu is shown.
        return isMenuShown() || overlay != null;
    }

    /**
     * The attached menu and the shared menu may each be absent, so both are checked for null. The
     * overlay is always cleared.
     */
    public void closeMenus() {
        if (menuWidget != null) {
            menuWidget.close();
        }
        if (sharedMenu != null) {
            sharedMenu.close();
        }
        setOverlay(null);
    }

    /** Closes the menus and puts the screen's own commands back. */
    public void refresh() {
        // The menus are closed before the commands are updated, which is what brings the screen's
        // own commands back, as the comment above says.
        closeMenus();
        display.updateCommands();
        invalidate();
    }

    /** Opens the attached menu. */
    public void openMenu() {
        // Without an attached menu the call does nothing. The layout is brought up to date before
        // the menu is marked active.
        if (menuWidget != null) {
            onLayoutChanged();
            menuWidget.active = true;
        }
    }

    public MenuItem createMenuItem(String label, boolean disabled) {
        MenuItem item = new MenuItem(label);
        item.disabled = disabled;
        return item;
    }

    public MenuItem createItem(String label) {
        return createMenuItem(label, false);
    }

    /** The items of a, then those of b; with separator a line goes between them. */
    public Vector mergeItems(PopupMenu a, PopupMenu b, boolean separator) {
        // The result holds MenuItems only. For example, a menu a with 2 items and a menu b with 3
        // items, merged with a separator, gives 6 elements. The separator test counts every widget
        // of b, not only its MenuItems. Without separator, or when a gives no items, the two lists
        // are simply joined.
        Vector items = new Vector();
        addMenuItems(a, items);
        if (separator && items.size() > 0 && b != null && b.getWidgetCount() > 0) {
            items.addElement(MenuItem.separator(0xdddddd));
        }
        addMenuItems(b, items);
        return items;
    }

    /**
     * A null menu adds nothing. Widgets of b or a that are not MenuItems are skipped.
     */
    private static void addMenuItems(PopupMenu menu, Vector items) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.getWidgetCount(); i++) {
            Widget w = menu.getWidget(i);
            if (w instanceof MenuItem) {
                items.addElement(w);
            }
        }
    }

    public static boolean startsWithColon(String s) {
        return Util.startsWithColon(s);
    }

    /** Items every screen knows: the shared menu items, then Back. */
    public void handleMenuItem(PopupMenu menu, MenuItem item) {
        // The shared items are tried first, so Back is reached only when CommonMenu did not take
        // the item. Any other label is ignored here, and subclasses handle it by overriding this
        // method.
        if (CommonMenu.handle(this, item)) {
            return;
        }
        if (Labels.back.equals(item.label)) {
            goBack();
        }
    }

    public void onMenuSelect(PopupMenu source, MenuItem item) {
        handleMenuItem(source, item);
    }

    public void onToggle(int id, boolean add) {
    }

    public void onItemAction(int id, Widget source) {
    }

    /**
     * True when an open menu (or overlay) took the key, so the screen's own shortcuts must not
     * run. The menu key with no menu open is left to handleAction.
     */
    public boolean isHandled(int key) {
        // While a menu is shown, the key is passed on to keyPressed and counted as handled. An
        // overlay with no menu shown takes the key without passing it on.
        if (isMenuShown()) {
            keyPressed(key, gameAction(key));
            return true;
        }
        return overlay != null;
    }

    /**
     * Shortcut of a key: 12 next thread, 13 previous thread, 14 next message, 15 previous message,
     * 16 and 19 open or fold, 17 and 24 back, 20 last, 21 first; 0 for none. The keypad keys are
     * 6, 4, 8, 2, 5, back/clear, 7 and 1; with a QWERTY keyboard also n, p, j, k, o, u, G and g.
     */
    public int keyAction(int key) {
        // A key equal to -9999 never maps to 17, even when backKey or clearKey holds that value.
        if (key != -9999 && (key == AppContext.backKey || key == AppContext.clearKey)) {
            return 17;
        }
        // The keypad is checked before the letters, so digit keys keep their shortcuts on a QWERTY
        // device too. On a device without a QWERTY keyboard, a letter such as 'n' gives 0.
        switch (key) {
            case Canvas.KEY_NUM6:
                return 12;
            case Canvas.KEY_NUM4:
                return 13;
            case Canvas.KEY_NUM8:
                return 14;
            case Canvas.KEY_NUM2:
                return 15;
            case Canvas.KEY_NUM5:
                return 16;
            case Canvas.KEY_NUM7:
                return 20;
            case Canvas.KEY_NUM1:
                return 21;
            default:
                break;
        }
        if (AppContext.qwertyKeyboard) {
            switch (key) {
                case 'n':
                    return 12;
                case 'p':
                    return 13;
                case 'j':
                    return 14;
                case 'k':
                    return 15;
                case 'o':
                    return 19;
                case 'u':
                    return 24;
                case 'G':
                    return 20;
                case 'g':
                    return 21;
                default:
                    break;
            }
        }
        return 0;
    }

    private int gameAction(int key) {
        return AppContext.getInstance().getGameAction(display, key);
    }

    /**
     * Default key handling: the menu key opens the menu; any other key goes to Displayable2 (open
     * menu, soft keys, focused widget, navigation).
     */
    public void handleAction(int key) {
        // The menu key opens the menu only when one is attached and none is shown. When a menu is
        // already shown, the key falls through to keyPressed, which sends it to that menu.
        if (!isMenuShown() && menuWidget != null && (key == AppContext.menuKey || key == AppContext.altMenuKey)) {
            openMenu();
            return;
        }
        keyPressed(key, gameAction(key));
    }

    /** Cancel closes an open menu; Back goes back. */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // Cancel acts only while a menu is shown. With no menu shown it matches neither branch and
        // does nothing.
        if (isMenuShown() && Labels.cancel.equals(label)) {
            closeMenus();
        } else if (Labels.back.equals(label)) {
            goBack();
        }
    }

    /** Leaves the screen for the one under it; false when it stays. */
    public boolean goBack() {
        // Always returns true here, so a subclass must override this method to keep the screen on
        // top.
        display.goBack();
        return true;
    }

    /** Deletes the saved draft record of this name. */
    public void deleteDraft(String key) {
        Drafts.delete(key);
    }

    /**
     * The soft keys are drawn under a clip of their own; the clip is put back afterwards so the
     * menu drawn next is not cut to the soft-key strip.
     */
    public void paintSoftKeys(Graphics g, int left_x, int y, int width, int height, String left_text, String right_text) {
        // The clip is saved before super paints and restored after it, whatever clip super left in
        // place.
        Rect clip = Rect.saveClip(g);
        super.paintSoftKeys(g, left_x, y, width, height, left_text, right_text);
        Rect.restoreClip(g, clip);
    }

    /** An empty widget that only takes room. */
    private static final class Spacer extends Widget {
        /**
         * Takes its size from the arguments and has an empty label, so it only fills space in the
         * layout.
         */
        Spacer(int width, int height) {
            super("");
            this.width = width;
            this.height = height;
        }

        public boolean isEnabled() {
            return false;
        }
    }
}
