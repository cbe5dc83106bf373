package unnamed;

/**
 * Told about menu selections and item events of a screen.
 */
public interface ItemListener {
    /** A menu item was chosen; source is the menu (or open submenu) it belongs to. */
    void onMenuSelect(PopupMenu source, MenuItem item);

    /** An item with this id was added (add true) or removed. */
    void onToggle(int id, boolean add);

    /** The widget source reports action id. */
    void onItemAction(int id, Widget source);
}
