/*
 * Builds the menu items every screen shares and handles the items that screens pass in. handle
 * returns false for an item it does not know, so BaseScreen can go on to its own handling.
 */
package unnamed;

import java.util.Vector;

/**
 * The menu items every screen shares: one per label of the account (from Store), then Exit. Their
 * handling, and that of the Refresh, Search and Compose items the screens add, is here too.
 */
public final class CommonMenu {

    private CommonMenu() {
    }

    /** Fresh items for a menu that is being rebuilt. */
    public static Vector items() {
        Store store = Store.getInstance();
        Vector items = new Vector();
        Vector labels = store.getLabels();
        // One item per label, in the order Store gives, titled by labelTitle.
        for (int i = 0; i < labels.size(); i++)
            items.addElement(new MenuItem(store.labelTitle((String) labels.elementAt(i))));
        items.addElement(MenuItem.separator(0xdddddd));
        items.addElement(new MenuItem(Labels.exit));
        return items;
    }

    /**
     * Handles a shared item chosen on screen; false when the item is not one of them.
     */
    public static boolean handle(BaseScreen screen, MenuItem item) {
        String label = item.label;
        Store store = Store.getInstance();
        // An item with no label, such as a separator, is never handled here.
        if (label == null)
            return false;
        // Label commands are checked before the fixed labels, so a label command wins over a fixed
        // label with the same text.
        if (Store.isLabelCommand(label)) {
            store.openList(screen, label, '\0', true);
        } else if (label.equals(Labels.refresh)) {
            store.refresh(screen);
        } else if (label.equals(Labels.search)) {
            store.promptSearch();
        } else if (label.equals(Labels.compose)) {
            // Compose starts with an empty To address.
            Account.compose("", screen.display);
        } else if (label.equals(Labels.exit)) {
            RmsCache.getListener().exit();
        } else {
            return false;
        }
        return true;
    }
}
