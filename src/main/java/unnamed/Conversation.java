/*
 * Holds one contact page as a flat list of ContactEntry values in answer order. Each header line
 * is the first entry of its type, or "" when there is none.
 */
package unnamed;

import java.util.Vector;

/**
 * Data of one contact page ("conversation page"): the contact id and name, the avatar and the
 * entries in answer order.
 */
public final class Conversation {

    /** Sender name colours of the thread view, handed out in first-seen order. */
    public static final int[] labelColors = {
        0x1a5fb4, 0xc01c28, 0x26a269, 0xa347ba, 0xc64600, 0x1c71d8, 0x865e3c, 0x5e5c64
    };

    public String contactId;
    public String reference;
    public int sizeLimit;
    public byte[] data;
    public final Vector entries = new Vector();

    public void addEntry(ContactEntry entry) {
        entries.addElement(entry);
    }

    /** The contact name, else the first e-mail address. */
    public String getName() {
        // A set reference is the display name. Otherwise the first "e" entry goes through
        // Util.toLabel, and with no such entry toLabel gets "".
        if (!Util.isBlank(reference))
            return reference;
        return Util.toLabel(first("e"));
    }

    /** Second header line: the first title entry. */
    public String getSubtitle() {
        return first("t");
    }

    /** Third header line: the first details (company) entry. */
    public String getDetails() {
        return first("d");
    }

    /**
     * Appends every entry of the type to out in answer order, after whatever out already holds.
     */
    public void collect(String type, Vector out) {
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry entry = (ContactEntry) entries.elementAt(i);
            if (type.equals(entry.type))
                out.addElement(entry);
        }
    }

    public boolean hasEntries(String type) {
        // type is the receiver of equals here, so it must not be null; an entry whose type is null
        // simply does not match.
        return firstEntry(type) != null;
    }

    private ContactEntry firstEntry(String type) {
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry entry = (ContactEntry) entries.elementAt(i);
            if (type.equals(entry.type))
                return entry;
        }
        return null;
    }

    /**
     * Only the first match counts; later entries of the same type are ignored.
     */
    private String first(String type) {
        ContactEntry entry = firstEntry(type);
        return entry == null ? "" : entry.value;
    }
}
