/*
 * Holds one typed entry of a contact page, with null value and label turned into empty strings. It
 * also provides the helpers that group entries by type, pick the label shown beside each entry,
 * and check whether a value can be dialled. The methods use only the fields and the form or device
 * listener they are given.
 */
package unnamed;

import java.util.Vector;

/**
 * One entry of a contact page: its one-letter type (m, p, f, b numbers; e, i addresses and IM;
 * a postal address; n note; t, d header lines), its value and the server label that preceded it.
 */
public final class ContactEntry {
    public final String type;
    public final String value;
    public final String label;

    /** 0 for the header and note types (u, r, t, d, n), which are not shown in groups; else 2. */
    public final int kind;

    public ContactEntry(String type, String value, String label) {
        this.type = type;
        this.value = Util.nullToEmpty(value);
        this.label = Util.nullToEmpty(label);
        // The five listed types give kind 0, and every other type, including unknown ones, gives
        // kind 2.
        this.kind = ("u".equals(type) || "r".equals(type) || "t".equals(type)
                     || "d".equals(type) || "n".equals(type)) ? 0 : 2;
    }

    /** Entries whose type is one of types, in answer order. */
    public static Vector findGroup(Vector entries, String[] types) {
        Vector group = new Vector();
        // Entries keep their input order. An entry whose type appears twice in types is still
        // added only once, because of the break.
        for (int i = 0; i < entries.size(); i++) {
            ContactEntry entry = (ContactEntry) entries.elementAt(i);
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(entry.type)) {
                    group.addElement(entry);
                    break;
                }
            }
        }
        return group;
    }

    /**
     * The label shown beside the value: the server label, else the form's word for the type.
     */
    public static String labelFor(ContactEntry entry, ContactForm form) {
        // The server label is used when it is not blank. Otherwise the form supplies the word for
        // the type.
        if (!Util.isBlank(entry.label))
            return entry.label;
        return form.getLabel(entry.type);
    }

    /**
     * True when s holds a number that can be dialled (digits with an optional leading +, and
     * spaces, dashes, dots or brackets between them; at least three digits) and the device dials.
     */
    public static boolean isCallable(String s) {
        if (Util.isBlank(s))
            return false;
        int digits = 0;
        String t = s.trim();
        // The value is trimmed first, so '+' is allowed only as the first character left after
        // trimming. For example, "+1 (555) 123" has 7 digits and passes, "12" fails with only 2
        // digits, and "1+2" fails because '+' is not at the start.
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= '0' && c <= '9')
                digits++;
            else if (!(c == '+' && i == 0) && " -.()".indexOf(c) == -1)
                return false;
        }
        // The device is asked whether it can dial only after the format check passes.
        return digits >= 3 && RmsCache.getListener().canDial();
    }
}
