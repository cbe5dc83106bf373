/*
 * Runs a contact search for the ListScreen owner. prompt shows a TextBox filled with the compose
 * form's last query. commandAction restores the main display and, on OK, sends v=cl&q= with the
 * encoded text. onLoaded parses the answer into contacts and calls owner.onItemAction(1, this), so
 * the list can read contacts and query from this object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A contact search started from the contact list (ListScreen): it asks for a text, asks the
 * server for the contacts that match (v=cl&q=), and hands the result to the list as item action
 * 1. contacts holds the contacts found, query the text searched for.
 */
public final class ContactSearch extends Widget implements CommandListener, ResponseListener {

    private final ListScreen owner;
    private TextBox box;

    public Vector contacts = new Vector();
    public String query = "";

    public ContactSearch(ListScreen owner) {
        super("");
        this.owner = owner;
    }

    /** Asks for the search text, starting from the last one the compose form keeps. */
    public void prompt() {
        // The compose form is screen 2. Its lastQuery only supplies the starting text; this class
        // never writes it back.
        ContactForm form = (ContactForm) owner.display.getScreen(2);
        box = EditField.prompt(AppContext.getString(320), form.lastQuery, 100, TextField.ANY, this);
    }

    public void commandAction(Command c, Displayable d) {
        MailMidlet app = RmsCache.getListener();
        // The main display comes back for any command, so cancelling just returns to the list
        // without a request.
        app.getDisplay().setCurrent(app.display);
        if (c.getCommandType() == Command.OK) {
            query = box.getString().trim();
            DataSource.request("v=cl&q=" + CredentialStore.encode(query), this,
                               AppContext.getString(322));
        }
        // The box is dropped either way; the next prompt creates a new one.
        box = null;
    }

    /** The contact list answer: the found contacts go to the list and the compose form. */
    public void onLoaded(DataSource source) {
        if (DataSource.isError(source)) {
            Util.showAlertText(RmsCache.getListener(), Util.defaultTitle, source.getErrorText());
            return;
        }
        contacts = ContactItem.readList(source);
        owner.onItemAction(1, this);
        owner.display.repaint();
    }
}
