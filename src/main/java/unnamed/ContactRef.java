/*
 * An immutable reference to a person for the contact page. Every field is turned into "" rather
 * than null, and isContact tells a saved contact from a bare address.
 */
package unnamed;

/**
 * A reference to a person that the contact page (ContentScreen.openPage) can show: a saved contact
 * (sourceId set, details fetched from the server) or a bare e-mail address (contactId).
 */
public final class ContactRef {

    /** Server contact id, empty when the person is not a saved contact. */
    public final String sourceId;

    /** Name as known. */
    public final String caption;

    /** The e-mail address, shown as the single entry of a page that is not a saved contact. */
    public final String contactId;

    public ContactRef(String sourceId, String caption, String address) {
        this.sourceId = Util.nullToEmpty(sourceId);
        this.caption = Util.nullToEmpty(caption);
        // The address parameter is kept in the field named contactId.
        this.contactId = Util.nullToEmpty(address);
    }

    /** A saved contact has a server id, so its details are fetched. */
    public boolean isContact() {
        return !Util.isBlank(sourceId);
    }
}
