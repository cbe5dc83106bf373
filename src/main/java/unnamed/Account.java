/*
 * Reads the seven strings of an account answer into public fields, in one fixed order. The static
 * methods are the entry points the screens call, and each forwards at once to Drafts,
 * ContactEntry, ContactItem or MailThread. Most add nothing to the call. compose builds a blank
 * draft around one address.
 */
package unnamed;

import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The signed-in account, as the server describes it in a login or account answer (v=lg, v=ac);
 * InfoScreen shows it. Blank fields are left out there.
 *
 * The static methods are the entry points the screens call under this name; each hands over to
 * the class that owns the job.
 */
public final class Account {
    public String name = "";
    public String email = "";
    public String server = "";
    public String status = "";
    public String type = "";
    public String id = "";
    public String notes = "";

    /**
     * Reads the seven account strings that follow the token of a login or account answer: name,
     * e-mail, server, status, type, id, notes.
     */
    public static Account read(DataSource source) {
        // Every field is overwritten below. The order of the reads must match the order of the
        // answer, because one missing or extra read would shift every later field by one.
        Account a = new Account();
        a.name = Util.readString(source);
        a.email = Util.readString(source);
        a.server = Util.readString(source);
        a.status = Util.readString(source);
        a.type = Util.readString(source);
        a.id = Util.readString(source);
        a.notes = Util.readString(source);
        return a;
    }

    /** Opens the compose form with To = address. */
    public static void compose(String address, Display2 display) {
        // The draft has no send query and no original message or quote. Only To is filled, the
        // subject is empty, the command label is Labels.compose and the type is 0.
        // getInstance(display) supplies the Drafts object whose compose opens the form.
        Drafts.getInstance(display).compose(Drafts.createDraft(null, address, null, null, "", null,
                                                               null, Labels.compose, 0, null, null));
    }

    /** Same as compose, for mailto: links in message bodies. */
    public static void composeMail(String address, Display2 display) {
        compose(address, display);
    }

    public static Vector findGroup(Vector entries, String[] types) {
        return ContactEntry.findGroup(entries, types);
    }

    /**
     * The three label methods have different names but make the same call, so an address, a number
     * and any other entry all get their label by the same rule.
     */
    public static String addressLabel(ContactEntry entry, ContactForm form) {
        return ContactEntry.labelFor(entry, form);
    }

    public static String numberLabel(ContactEntry entry, ContactForm form) {
        return ContactEntry.labelFor(entry, form);
    }

    public static String otherLabel(ContactEntry entry, ContactForm form) {
        return ContactEntry.labelFor(entry, form);
    }

    /**
     * Forwards to ContactEntry.isCallable, which also asks the device listener whether it can
     * dial.
     */
    public static boolean isCallable(String s) {
        return ContactEntry.isCallable(s);
    }

    public static Vector collectItems(ListScreen s) {
        return ContactItem.collect(s);
    }

    public static void showItems(ListScreen s, Vector items, ContactForm f, boolean checkBoxes,
                                 boolean expanded, String query, boolean resetFocus) {
        ContactItem.show(s, items, f, checkBoxes, expanded, query, resetFocus);
    }

    /**
     * Default link style of message bodies: link colour, focused fill, focused text colour.
     */
    public static Object getDefaultTheme() {
        // A new array is built on every call, so a caller that changes its copy does not change
        // the theme that other callers get.
        return new int[] { 0x1a5fb4, 0x5691f0, 0xffffff };
    }

    public static byte[] loadCache(String threadId) {
        return MailThread.loadCache(threadId);
    }

    public static MailThread parse(AppContext reader, boolean fromNetwork, MailThread previous,
                                   Hashtable expanded) throws EOFException {
        return MailThread.parse(reader, fromNetwork, previous, expanded);
    }

    public static String formatSubject(String subject) {
        return MailThread.formatSubject(subject);
    }

    public static CacheEntry createDraft(String sendQuery, String to, String cc, String bcc,
                                         String subject, String body, String attachment,
                                         String commandLabel, int type, Message original,
                                         String quote) {
        return Drafts.createDraft(sendQuery, to, cc, bcc, subject, body, attachment, commandLabel,
                                  type, original, quote);
    }
}
