/*
 * Runs the compose screen. edit rebuilds the four EditFields from a CacheEntry draft. The popup
 * menu either builds a send query from the field texts or requests the contact list (v=cl), and
 * onLoaded hands that list's answer to screen 15. That screen later calls show, which merges the
 * checked ContactItems into To or Cc and brings this form back. A successful send deletes the
 * stored draft, resets the form to an empty draft and returns with the server's notice. Back saves
 * the draft only when there is text worth keeping. The draft and the field references are shared
 * state that edit replaces as a whole.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Compose form (screen 2): To, Cc, Subject and the message text, plus the quote of the answered
 * message. Send posts it to the server; "Add recipients" opens the contact list (ListScreen,
 * screen 15), whose checked contacts come back into To. Leaving the form with text in it keeps
 * the draft.
 */
public final class ContactForm extends BaseScreen implements CommandListener, ResponseListener {

    /**
     * The labels are read once, when the class loads. handleMenuItem tells the items apart by
     * comparing their label text with these two strings, checking the send label first.
     */
    private static final String sendLabel = AppContext.getString(317);
    private static final String addLabel = AppContext.getString(316);

    /** Words for the contact entry types. */
    private static final String types = "mpfbeiantd";

    private final PopupMenu menu;
    private EditField toField;
    private EditField ccField;
    private EditField subjectField;
    private EditField bodyField;

    /** The draft being edited: its properties hold the send query, url, type and quote. */
    private CacheEntry draft;

    /** Contacts chosen in the contact list. */
    private Vector chosen = new Vector();

    /** The last contact search (ContactSearch) and what it found. */
    public String lastQuery = "";
    public Vector contacts = new Vector();

    /**
     * The order matters. The menu is attached before any fields exist, and edit then loads an
     * empty draft, so every field reference is set before a command or menu item can reach send or
     * commandAction.
     */
    public ContactForm() {
        super(AppContext.getString(321));
        highlightColor = 0xffffff;
        setPadding(4);
        rowGap = 4;
        leftCommand = CommandFactory.create(1);
        commandListener = this;

        Vector items = new Vector();
        items.addElement(new MenuItem(sendLabel));
        items.addElement(new MenuItem(addLabel));
        menu = new PopupMenu(Labels.actions, items, display.availableWidth(),
                             display.availableHeight(), this, display);
        addGroupHeader(menu);
        // Starting from an empty draft makes toField, ccField, subjectField and bodyField
        // non-null, which send and commandAction depend on.
        edit(Drafts.createDraft(null, "", null, null, "", null, null, null, 0, null, null));
    }

    /** Fills the form from a draft. */
    public void edit(CacheEntry draft) {
        this.draft = draft;
        // Every edit forgets the previous selection, so the contact list opened from a new draft
        // starts with nothing checked (ContactItem.show reads getChosen).
        chosen = new Vector();
        String title = draft.get("title", "");
        // A draft with a blank title falls back to the default compose title.
        super.title = Util.isBlank(title) ? AppContext.getString(321) : title;

        // The widgets are rebuilt from scratch, so the fields of an earlier edit are dropped and
        // new instances take their place.
        clearWidgets();
        // The width subtracts 8 pixels and the scroll bar's width; for example, a 240-pixel
        // display with a 6-pixel scroll bar gives fields 226 pixels wide.
        int width = display.getWidth() - 8 - scrollBar.getLayoutWidth();
        boolean healthy = RmsCache.getListener().isHealthy();
        toField = field(TextField.EMAILADDR, width, AppContext.getString(313), draft.get("to", ""), healthy);
        ccField = field(TextField.EMAILADDR, width, AppContext.getString(328), draft.get("cc", ""), healthy);
        subjectField = field(TextField.ANY, width, AppContext.getString(314), draft.get("subject", ""), healthy);
        bodyField = field(TextField.ANY, width, AppContext.getString(315), Drafts.getBody(draft), healthy);

        String quote = draft.get("quote", "");
        // The quote is shown below the fields only when it has text. send adds it to the message
        // body separately, and only for types 1 and 2.
        if (!Util.isBlank(quote)) {
            Notice quoteNotice = new Notice("> " + quote, FontFactory.getSmall(), 0x777777);
            quoteNotice.setWidth(width);
            addWidget(quoteNotice);
        }
        // Focus goes to index 0 (To) for a message without recipients. Otherwise it goes to index
        // 3, the fourth widget added above, which is the body field, so a reply with a filled-in
        // To starts in the message text.
        selectIndex(Util.isBlank(toField.getText()) ? 0 : 3);
        invalidate();
    }

    /**
     * Builds one edit field, registers this form as its listener, lays it out after its text is
     * set, and appends it to the form.
     */
    private EditField field(int constraints, int width, String title, String text,
                            boolean healthy) {
        EditField f = new EditField(constraints, width, title, display, healthy);
        f.setListener(true, this);
        f.setText(text);
        f.layout();
        addWidget(f, 2);
        return f;
    }

    /**
     * Starts a message to a contact of the contact page: To holds all of its addresses.
     */
    public void open(String name, Vector addressLabels) {
        // Joins every non-blank address into one To string and passes a new draft to
        // Drafts.compose instead of filling this form. For example, name "Sales" with addresses
        // "a@x" and " b@y " gives "Sales <a@x>, Sales <b@y>"; a blank name gives "a@x, b@y".
        String to = "";
        for (int i = 0; i < addressLabels.size(); i++) {
            String address = ((String) addressLabels.elementAt(i)).trim();
            if (address.length() > 0)
                to += (to.length() > 0 ? ", " : "")
                    + (Util.isBlank(name) ? address : name + " <" + address + ">");
        }
        Drafts.getInstance(display).compose(Drafts.createDraft(null, to, null, null, "", null,
                                                               null, null, 0, null, null));
    }

    /** Word for a contact entry type, e.g. "mobile" for "m"; "" for an unknown type. */
    public String getLabel(String type) {
        // The position of the single letter in types selects the string: position i gives
        // AppContext string 330 + i, so the third letter maps to 332. A null, empty, multi-letter
        // or unlisted type gives "".
        int i = (type == null || type.length() != 1) ? -1 : types.indexOf(type.charAt(0));
        return (i == -1) ? "" : AppContext.getString(330 + i);
    }

    /** Contacts already chosen on this form. */
    public Vector getChosen() {
        // Returns the live vector, not a copy; show and edit replace it rather than changing its
        // contents.
        return chosen;
    }

    /** Takes the result of a contact search: what was typed and what it found. */
    public void load(Vector items, String query) {
        // A null result is stored as an empty vector, so readers of contacts never see null.
        contacts = (items != null) ? items : new Vector();
        lastQuery = Util.nullToEmpty(query);
    }

    /**
     * Puts the chosen contacts into a field (1 = To, 2 = Cc) and shows the form again. Addresses
     * typed into the field by hand are kept.
     */
    public void show(int field, Vector items) {
        // Any field number other than 2 targets To.
        EditField target = (field == 2) ? ccField : toField;
        String text = target.getText();
        StringBuffer sb = new StringBuffer(Util.nullToEmpty(text).trim());
        for (int i = 0; i < items.size(); i++) {
            ContactItem item = (ContactItem) items.elementAt(i);
            String address = item.address;
            // Duplicates are caught with a substring test on the text built so far, so an address
            // already typed by hand or added earlier in this loop is skipped. For example, the
            // text "a@x" and an item with address "a@x" adds nothing.
            if (Util.isBlank(address) || sb.toString().indexOf(address) != -1)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(item.toRecipient());
        }
        // chosen is replaced with every item passed in, including those skipped as duplicates, so
        // the contact list checks them again next time.
        chosen = items;
        target.setText(sb.toString());
        target.layout();
        invalidate();
        // Returns to screen 2, which is this form (ContactSearch casts that screen to
        // ContactForm).
        display.showScreen(2);
    }

    public void handleMenuItem(PopupMenu source, MenuItem item) {
        // The contact list request carries "v=cl" with no search text, so its answer takes the
        // list branch in onLoaded.
        if (sendLabel.equals(item.label))
            send();
        else if (addLabel.equals(item.label))
            DataSource.request("v=cl", this, AppContext.getString(322));
        else
            super.handleMenuItem(source, item);
    }

    /** Posts the message, after the draft's reply or forward parameters. */
    private void send() {
        // The draft's stored query comes first, so reply or forward parameters come before v=sd;
        // for example, prefix "th=17a" gives "th=17a&v=sd&at=…&to=…". Each field value is
        // form-encoded by CredentialStore.encode.
        String token = DataSource.authToken();
        StringBuffer q = new StringBuffer();
        String prefix = draft.get("query", "");
        if (!Util.isBlank(prefix))
            q.append(prefix).append('&');
        String body = bodyField.getText();
        int type = draft.get("type", 0);
        String quote = draft.get("quote", "");
        // Only types 1 and 2 get the quote appended, after a blank line and a "> " marker; other
        // types send the body as typed.
        if ((type == 1 || type == 2) && !Util.isBlank(quote))
            body = body + "\n\n> " + quote;
        // The v=sd parameter also makes DataSource send this request as a POST.
        q.append("v=sd&at=").append(Util.nullToEmpty(token));
        q.append("&to=").append(CredentialStore.encode(toField.getText()));
        q.append("&cc=").append(CredentialStore.encode(ccField.getText()));
        q.append("&su=").append(CredentialStore.encode(subjectField.getText()));
        q.append("&bd=").append(CredentialStore.encode(body));
        DataSource.request(q.toString(), this, AppContext.getString(318));
    }

    /**
     * Answers of the contact list request (to the contact list screen) and of the send request:
     * thread id, message id and the server's notice.
     */
    public synchronized void onLoaded(DataSource source) {
        // An error or failure leaves the form and the draft untouched, so the message can be sent
        // again.
        if (DataSource.isError(source)) {
            Util.showAlertText(RmsCache.getListener(), Util.defaultTitle, source.getErrorText());
            return;
        }
        // One listener serves two requests. hasParam on the original query separates the contact
        // list answer from the send answer.
        if (source.hasParam("v=cl")) {
            ListScreen list = (ListScreen) display.getScreen(15);
            list.loadItems(ContactItem.readList(source));
            return;
        }
        // A send answer holds three strings: the thread id, a message id that is read and
        // discarded to reach the notice, and the notice text.
        String threadId = Util.readString(source);
        Util.readString(source);
        String notice = Util.readString(source);

        // After a successful send the stored draft is deleted and the form reset to an empty draft
        // before leaving, so the next visit starts empty.
        Drafts.delete("draft");
        edit(Drafts.createDraft(null, "", null, null, "", null, null, null, 0, null, null));
        Store.getInstance().sent(threadId);
        display.goBack();
        // The notice dialog is built over screen 0.
        Display2.show(new Dialog(display.getScreen(0), notice, null, CommandFactory.create(4), null));
        display.repaint();
    }

    /** Back keeps what was typed as the draft, then leaves the form. */
    public void commandAction(Command c, Displayable d) {
        // The Back command is matched by identity, so CommandFactory.create(1) must return the
        // same instance that the constructor set as leftCommand.
        if (c == CommandFactory.create(1)) {
            // Only To, Subject or the body count as text worth saving; Cc alone is not saved. The
            // entry Drafts.save returns replaces draft.
            if (!Util.isBlank(toField.getText()) || !Util.isBlank(subjectField.getText())
                || !Util.isBlank(bodyField.getText())) {
                draft = Drafts.save(draft, toField.getText(), ccField.getText(),
                                    subjectField.getText(), bodyField.getText());
            }
            display.goBack();
            display.repaint();
        } else {
            super.commandAction(c, d);
        }
    }
}
