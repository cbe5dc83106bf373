/*
 * Holds one contact parsed from a contact list answer, with static helpers that move contacts
 * between that answer, the ListScreen rows and the compose form. readList builds items from the
 * stream. show turns them into ContactRows and pre-checks those matching the form's chosen
 * contacts through sameAs. collect gathers the checked ones back, in the form ContactForm.show
 * takes.
 */
package unnamed;

import java.util.Vector;

/**
 * Data behind a ContactRow of the recipient list (ListScreen): one contact from a contact list
 * answer (v=cl).
 */
public final class ContactItem {

    /** Server contact id. */
    public final String id;

    /** Title line: the name. */
    public final String name;

    /** Second line, shown when the row is expanded: the e-mail address. */
    public final String address;

    /** Phone number, or null; a callable number gets the call icon. */
    public final String phone;

    /** Note line, may be empty. */
    public final String note;

    public ContactItem(String id, String name, String address, String phone, String note) {
        this.id = Util.nullToEmpty(id);
        // A blank name falls back to the address, so the title line has text whenever there is an
        // address; toRecipient then sees the name equal to the address and gives the bare address.
        this.name = Util.isBlank(name) ? Util.nullToEmpty(address) : name;
        this.address = Util.nullToEmpty(address);
        // A blank phone becomes null, which ContactRow checks before it draws the call icon.
        this.phone = Util.isBlank(phone) ? null : phone;
        this.note = Util.nullToEmpty(note);
    }

    /** Recipient text for a To field: "Name <address>", or the address alone. */
    public String toRecipient() {
        if (Util.isBlank(address))
            return "";
        if (Util.isBlank(name) || name.equals(address))
            return address;
        return name + " <" + address + ">";
    }

    /** Same contact: the same id, or the same address when ids are missing. */
    public boolean sameAs(ContactItem other) {
        if (other == null)
            return false;
        // Ids decide first. When this id is blank or the ids differ, the addresses decide,
        // ignoring case. Two items with blank ids and blank addresses never match.
        if (!Util.isBlank(id) && id.equals(other.id))
            return true;
        return !Util.isBlank(address) && address.equalsIgnoreCase(other.address);
    }

    /**
     * Reads a contact list answer (v=cl) after its head: N, then N x (id, name, e-mail, phone,
     * note).
     */
    public static Vector readList(DataSource source) {
        Vector items = new Vector();
        // A count that does not parse reads as zero, which gives an empty list. Each contact takes
        // exactly five strings, so the reader stays aligned only when all five are present.
        int count = Util.parseIntOrZero(Util.readString(source));
        for (int i = 0; i < count; i++) {
            String id = Util.readString(source);
            String name = Util.readString(source);
            String address = Util.readString(source);
            String phone = Util.readString(source);
            String note = Util.readString(source);
            items.addElement(new ContactItem(id, name, address, phone, note));
        }
        return items;
    }

    /** The items behind the rows of s whose check box is set, in row order. */
    public static Vector collect(ListScreen s) {
        Vector items = new Vector();
        for (int i = 0; i < s.getWidgetCount(); i++) {
            Widget w = s.getWidget(i);
            // The instanceof test skips widgets that are not contact rows, such as the query
            // heading.
            if (w instanceof ContactRow && ((ContactRow) w).checked)
                items.addElement(((ContactRow) w).contact);
        }
        return items;
    }

    /**
     * Fills s with one row per item. With checkBoxes the rows show check boxes; rows whose contact
     * is among the form's chosen contacts start checked. With expanded the rows show their second
     * line. A query adds a heading line above the rows. resetFocus puts the focus on the first row,
     * otherwise the focus stays at its index.
     */
    public static void show(ListScreen s, Vector items, ContactForm f, boolean checkBoxes,
                            boolean expanded, String query, boolean resetFocus) {
        // The old focus index is read before the widgets are cleared, so it can be restored
        // afterwards.
        int focus = s.focusIndex;
        Vector chosen = (f != null) ? f.getChosen() : null;

        s.clearWidgets();
        // The heading appears only for a non-blank query and is built from string 327 and the
        // query through Util.replace.
        if (!Util.isBlank(query)) {
            Notice heading = new Notice(Util.replace(AppContext.getString(327), query, "X"),
                                        FontFactory.getSmall());
            heading.setWidth(s.getLayoutWidth());
            s.addWidget(heading);
        }
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                ContactItem item = (ContactItem) items.elementAt(i);
                // Every row is created with kind 0.
                ContactRow row = new ContactRow(item, 0);
                row.showCheckBox = checkBoxes;
                row.setExpanded(expanded);
                // Each item is compared with every chosen contact and stops at the first match, so
                // one matching entry is enough to check the row.
                if (chosen != null) {
                    for (int j = 0; j < chosen.size(); j++) {
                        if (item.sameAs((ContactItem) chosen.elementAt(j))) {
                            row.checked = true;
                            break;
                        }
                    }
                }
                s.addWidget(row);
            }
        }
        // Focus falls back to the first focusable widget when asked to, or when the saved index no
        // longer fits; for example, a saved index 5 on a list of 3 widgets moves to the first
        // focusable one.
        if (resetFocus || focus < 0 || focus >= s.getWidgetCount())
            s.selectIndex(s.firstFocusableIndex());
        else
            s.selectIndex(focus);
        s.invalidate();
    }
}
