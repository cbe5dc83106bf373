/*
 * Plain data of one message, filled field by field by MailThread.parse and written back by
 * MailThread.serialize; every string starts empty. isIncomplete decides whether standing at the
 * message needs a full load, and getSenderRef packs the sender for the contact page.
 */
package unnamed;

/**
 * One message of a thread, as read by MailThread.parse from a thread answer (or its cached copy).
 */
public final class Message {

    /** Server message id, sent as m= and rm=, and the key of the expanded-state table. */
    public String messageId = "";

    /**
     * Link of this message: "?cm=<mid>#<mid>". The text between the first character and '#' is
     * appended to a thread query that stands at this message.
     */
    public String url = "";

    /** Display name of the sender, never null. */
    public String senderName = "";

    /** The sender's e-mail address; "save contact" stores it. */
    public String senderAddress = "";

    /** Reply "To": the sender's address, or the To list of a message the user sent. */
    public String replyTo = "";

    /** Reply-all "To": sender, To and Cc less the user's own address, comma-separated. */
    public String replyAllTo = "";

    /** To line as shown ("Jane Doe <jane@example.com>, ..."). */
    public String to = "";

    /** Cc line as shown, may be empty. */
    public String cc = "";

    /** Long date text. */
    public String date = "";

    /** Subject of this message. */
    public String subject = "";

    /** Labels, comma-separated. */
    public String labels = "";

    /** The sender's contact id on the server, empty when the sender is not a saved contact. */
    public String contactId = "";

    /** Body: plain text with \n breaks and <a href="..."> links. */
    public String body = "";

    public boolean starred;
    public boolean unread;

    /** The body was cut by the server; the full text comes with a filtered load. */
    public boolean truncated;

    /**
     * An incomplete message is one whose body was cut or whose link is missing; a thread load
     * standing at it then counts as a load without cursor.
     */
    public boolean isIncomplete() {
        // A null url, or one with no '#' after its first character, counts as a missing link:
        // "?cm=5#5" has '#' at 5 and is complete unless truncated, while "#5" has it at 0 and is
        // incomplete.
        return truncated || url == null || url.indexOf('#') < 1;
    }

    /**
     * Contact reference of the sender, for the contact page (ContentScreen.openPage).
     */
    public ContactRef getSenderRef() {
        // A new reference built from the current fields on each call.
        return new ContactRef(contactId, senderName, senderAddress);
    }
}
