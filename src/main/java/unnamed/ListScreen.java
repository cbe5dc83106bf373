/*
 * Lists items for the current account and keeps them in step with the ContactForm held on screen
 * 2. Every refresh goes through Account.showItems, and getItems reads the shown items back through
 * Account.collectItems. Item changes arrive through onToggle and onItemAction. A popup menu built
 * in the constructor offers close, compose and done. Compose starts a ContactSearch whose results
 * refresh both this list and the form. Exit and back close an open menu when native commands are
 * in use; otherwise they close the display.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Represents the screen that contains all mail
 */
public final class ListScreen extends BaseScreen
        implements ItemListener, CommandListener {

    private static final String closeLabel = AppContext.getString(66);
    private static final String doneLabel = AppContext.getString(64);

    public final Vector getItems() {
        return Account.collectItems(this);
    }

    public final synchronized void loadItems(Vector items) {
        clearWidgets();
        // Clears before rendering so a reload replaces the list rather than extending it, then
        // switches to screen 15. The final argument is true here but false on every later refresh.
        Account.showItems(this, items, (ContactForm)display.getScreen(2), true, true, null, true);
        display.showScreen(15);
    }

    public final void onToggle(int id, boolean add) {
        // Only an addition from id 2 re-renders, using the form's chosen items; removals and other
        // ids change nothing.
        if (add && id == 2) {
            Vector items = ((ContactForm)display.getScreen(2)).getChosen();
            Account.showItems(this, items, (ContactForm)display.getScreen(2), true, true, null, false);
        }
    }

    public final void onItemAction(int id, Widget src) {
        if (id == 1) {
            // An action with id 1 must come from a ContactSearch. Its contacts and query both
            // refresh this list and load the form on screen 2.
            ContactSearch t = (ContactSearch)src;
            Vector found = t.contacts;
            String query = t.query;
            // load the query
            ContactForm f = (ContactForm)display.getScreen(2);
            Account.showItems(this, found, f, true, true, query, false);
            f.load(found, query);
        }
    }

    public final void onMenuSelect(PopupMenu source, MenuItem item) {
        // Ids match the menu items built in the constructor: 402 close, 400 compose, 401 done.
        switch (item.id) {
            case 400:
                new ContactSearch(this).prompt();
                break;
            case 401: {
                ContactForm f = (ContactForm)display.getScreen(2);
                // Done hands the items currently shown in this list to the form on screen 2.
                f.show(1, Account.collectItems(this));
                break;
            }
            case 402:
                display.close(true);
                break;
            default:
                break;
        }
    }

    public ListScreen() {
        super(AppContext.getString(80));

        leftCommand = CommandFactory.create(2);

        Vector items = new Vector();
        items.addElement(new MenuItem(closeLabel, 402));
        items.addElement(new MenuItem(Labels.composeLabel, 400));
        items.addElement(new MenuItem(doneLabel, 401));
        // The menu is sized to the display's area and takes this screen as listener, so selections
        // come back through onMenuSelect.
        addGroupHeader(new PopupMenu(getTitle(), items,
                                     display.getAreaWidth(),
                                     display.getAreaHeight(),
                                     this,
                                     false,
                                     display));

        commandListener = this;
    }
    
    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        if (Labels.exitLabel.equals(label) ||
                Labels.backLabel.equals(label)) {
            // This path only closes the open menu and repaints; the menu's own close item instead
            // calls display.close(true).
            if (hasOpenMenu() &&
                    AppContext.useNativeCommands) {
                closeMenus();
                display.repaint();
            } else {
                display.close(false);
            }
        } else {
            // Commands other than exit and back go to the base class unchanged.
            super.commandAction(c, d);
        }
    }
}
