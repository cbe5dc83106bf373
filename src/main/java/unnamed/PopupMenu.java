package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu overlay
 */
public final class PopupMenu extends Displayable2 {

    /** 
     * Selected item index */
    public int selectedIndex;

    private ItemListener listener;
    private boolean compact = false;
    private PopupMenu parentMenu = null;
    private int focusHeight = 12;

    private int areaHeight;
    private int areaWidth;
    public String title;

    private MenuItem getSelectedItem() {
        return (MenuItem)getFocusedWidget();
    }
    
    /**
     * Coordinates arrive in screen space. The menu sits against the right edge, or the left edge
     * when soft keys are reversed, so a tap outside that column or above the menu top closes it.
     * Compact menus test against their own layout box, and no outside check is made while a
     * submenu is open.
     */
    public final void handlePointer(int x, int y) {
        // close menu when clicked outside its bounds
        int minVal = 0;
        if (!AppContext.reverseSoftKeys) minVal = areaWidth - getLayoutWidth();
        int maxVal = areaWidth;
        if (AppContext.reverseSoftKeys) maxVal = getLayoutWidth();
        if (!compact) {
            if (!(parentMenu != null)) {
                if (x < minVal || x > maxVal || y < areaHeight - getLayoutHeight()) {
                    close();
                    return;
                }
            }
        } else if (x < 0 || x > getLayoutWidth() ||
                   y < 0 || y >= getLayoutHeight()) {
            close();
            return;
        }
        
        // shift point
        if (!compact) {
            // Undoes the offset used when painting so the tap is in layout coordinates, using the
            // open submenu's size when there is one.
            int w = (parentMenu == null
                         ? getLayoutWidth()
                         : parentMenu.getLayoutWidth());
            int h = (parentMenu == null
                         ? getLayoutHeight()
                         : parentMenu.getLayoutHeight());
            if (!AppContext.reverseSoftKeys) x += w - areaWidth;
            y += h - areaHeight;
        }
        
        if (parentMenu == null) {
            // pass selection up to super class
            if (y >= focusHeight / 4) {
                // Moves the tap up by a quarter of the selector height, skipped near the top so y
                // never goes negative.
                y -= focusHeight / 4;
            }
            // The base class moves focus to the tapped item, then a synthetic select key fires it
            // exactly as a key press would.
            super.handlePointer(x, y);
            int key = AppContext.selectKey;
            // fire the selection
            handleKey(key,
                      AppContext.getInstance().getKeyType(canvas, key));
        } else {
            // pass coordinates on to the open submenu
            parentMenu.handlePointer(x + 5, y);
            // close submenu
            close();
        }
    }

    /**
     * Menu x is the area width minus the menu width; an area 240 wide gives 205 and x 35. Compact
     * menus sit 5 pixels further left. An open submenu is painted afterwards so it lies on top, no
     * higher than 5 pixels from the top.
     */
    private void paintItems(Graphics g, int y) {
        boolean hasParentMenu = (parentMenu != null);
        
        // pass this state onto the menu items
        for (int i = 0; i < getWidgetCount(); ++i) {
            Widget widget = getWidget(i);
            if (widget instanceof MenuItem) {
                ((MenuItem)widget).parentOpen = hasParentMenu;
            }
        }
        
        // compute left xpos of menu
        int x = areaWidth - getMenuWidth();
        if (compact) x -= 5;
        
        // adjust for soft key settings
        if (AppContext.reverseSoftKeys) {
            // push xpos to the left edge
            x = 0;
            if (compact) x = 5;
        }
        
        this.bounds = new Rect(0, 0, getLayoutWidth(), getLayoutHeight());
        g.translate(x, y);
        super.paint(g);
        g.translate(-x, -y);

        if (null != parentMenu) {
            int subY = areaHeight - parentMenu.getLayoutHeight() - 5;
            if (subY < 0) {
                subY = 5;
            }
            if (-1 == selectedIndex) {
                parentMenu.getLayoutWidth();
            }
            parentMenu.paintItems(g, subY);
        }    
    }

    /**
     * Items are first added with fit enabled only to measure the layout. The width is then
     * replaced by a fixed fraction of the area width and each MenuItem is re-added at that width.
     * Widgets that are not MenuItems are measured but not kept.
     */
    private void init(String title,
                      Vector menuItems,
                      int width,
                      int height,
                      ItemListener listener,
                      boolean compact) {
        this.title = title;
        this.areaHeight = height;
        this.areaWidth = width;
        this.listener = listener;
        this.compact = compact;
        
        active = false;
        scrollBar = new SeparatorItem(this);
        super.setFrameFlags(9);
        
        // set the properties to calculate layout
        highlightColor = 16777215;
        cyclic = true;
        
        // layout the menu items
        clearWidgets();
        this.bounds = new Rect(0, 0, areaWidth, areaHeight);
        this.contentHeight = 0;
        this.contentWidth = 0;
        setFit(true, true);
        
        // add the items once to measure the layout size
        for (int i = 0; i < menuItems.size(); i++) {
            addGroupHeader((Widget) menuItems.elementAt(i));
        }
        
        bounds = computeLayout();
        bounds.width = getMenuWidth();
        setFit(false, false);
        
        // add the menu items
        clearWidgets();
        for (int i = 0; i < menuItems.size(); i++) {
            Widget widget = (Widget)menuItems.elementAt(i);
            if (widget instanceof MenuItem) {
                // set the final menu width
                widget.setWidth(bounds.width);
                addGroupHeader(widget);
            }
        }

        // cache the height of the menu selector
        Widget widget;
        // focusHeight keeps its default of 12 when no focusable item with a font exists.
        int firstIndex = firstFocusableIndex();
        if (firstIndex != -1 && 0 <= firstIndex && firstIndex < widgets.size() &&
                null != (widget = getWidget(firstIndex)) && null != widget.getFont()) {
            // cache the selector height
            focusHeight = widget.getFont().getHeight();
        }
    }

    /**
     * The whole menu is rebuilt because a new label can change the measured layout.
     */
    public final void setItemText(Widget item, String text) {
        // transfer the menu items
        Vector newItems = new Vector();
        for (int i = 0; i < widgets.size(); ++i) {
            Widget nextItem = getWidget(i);
            if ( item == nextItem ) {
                nextItem.setText(text);
            }
            newItems.addElement(nextItem);
        }
        // update the items
        init(title,
             newItems,
             areaWidth,
             areaHeight,
             listener, compact);
    }

    public PopupMenu(String title, Vector menuItems, int width, int height,
                     ItemListener listener, boolean compact, Canvas canvas) {
        super(canvas, width, height);

        // compact menus are 10 pixels shorter
        if (compact) {
            // The base class keeps the full height; only the layout height passed to init is 10
            // pixels smaller.
            height -= 10;
        }
        
        init(title, menuItems, width, height, listener, compact);
    }

    /**
     * The menu closes after every selection, even when nothing is reported.
     */
    private void dispatchSelection(PopupMenu source, MenuItem selected) {
        if (listener != null && selected != null && source != null) {
            listener.onMenuSelect(source, selected);
        }
        close();
    }
    
    /** Same as resetItems; screens rebuild their menus through this name. */
    public final void setItems(Vector menuItems, int width, int height) {
        resetItems(menuItems, width, height);
    }

    public final void resetItems(Vector menuItems, int width, int height) {
        super.setup(canvas, width, height);
        init(title, menuItems, width, height, listener, compact);
    }

    public final void paint(Graphics g) {
        if (selectedIndex != 1) {
            getLayoutWidth();
        }

        // align the menu with the bottom edge
        paintItems(g,
                   areaHeight - getLayoutHeight());
    }
    
    /**
     * Six sevenths of the area width, or five sevenths when
     * compact.
     */
    private int getMenuWidth() {
        if (!compact) {
            return areaWidth * 6 / 7;
        }
        return areaWidth * 5 / 7;
    }
    
    private void closeSubMenu() {
        parentMenu.active = false;
        parentMenu.selectIndex(-1);
        parentMenu.resetScroll();
        parentMenu = null;
    }

    public PopupMenu(String title, Vector menuItems, int width, int height,
                     ItemListener listener, Canvas canvas) {
        this(title, menuItems, width, height, listener,
             false,
             canvas);
    }

    /**
     * Any open submenu is reset before this menu, so neither stays active with a stale focus.
     */
    public final void close() {
        if (null != parentMenu) {
            closeSubMenu();
        }
        this.active = false;
        this.selectIndex(-1);
        resetScroll();
    }

    /**
     * The left soft key or game action LEFT backs out one level: an open submenu closes first,
     * otherwise the whole menu closes.
     */
    public final boolean handleKey(int key, int gameAction) {
        // check left soft key
        if (key == AppContext.leftSoftKey ||
                // check left key
                gameAction == Canvas.LEFT) {
            // close submenu
            if (null != parentMenu) {
                closeSubMenu();
            } else {
                // close the menu
                this.close();
            }
            return true;
        }

        // check selection keys
        if (AppContext.getInstance().isFireKey(canvas, key) ||
                // check right soft key and right key
                key == AppContext.rightSoftKey || gameAction == Canvas.RIGHT) {
            // While a submenu is open, a select key reports the submenu's focused item with the
            // submenu as the source.
            if (null != parentMenu && gameAction != Canvas.RIGHT) {
                // keep selected item
                dispatchSelection(parentMenu, parentMenu.getSelectedItem());
                return true;
            }

            // Focusing an item replaces parentMenu with that item's submenu, which may be null.
            // Game action RIGHT only opens a submenu and never selects.
            int index = focusIndex;
            // gracefully handle menu item selection
            if (0 <= index && index < widgets.size()) {
                Widget selected = getWidget(index);
                if (selected instanceof MenuItem) {
                    // push menu if necessary
                    parentMenu = ((MenuItem) selected).subMenu;
                }

                if (null == parentMenu && gameAction != Canvas.RIGHT) {
                    // select the menu item
                    dispatchSelection(this, getSelectedItem());
                    return true;
                }

                if (null != parentMenu && gameAction != Canvas.RIGHT) {
                    parentMenu.selectIndex(-1);
                    parentMenu.resetScroll();
                    return true;
                }
            }
            
            // leave the menu open
            return true;
        }

        // dispatch along keypress to a submenu
        if (gameAction != Canvas.LEFT) {
            // Remaining keys go to the open submenu, if any, so navigation moves within it.
            return (null == parentMenu
                        ? super.keyPressed(key, gameAction)
                        : parentMenu.keyPressed(key, gameAction));
        }
        
        return true;
    }
}
