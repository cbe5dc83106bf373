/*
 * Holds one thread, either as a list row read by readRow or as a whole thread with its messages
 * read by parse. parse reads a fixed sequence of strings from an AppContext reader and takes list
 * texts, and for a cached copy the flags, from an earlier copy of the same thread. serialize
 * writes the same fields in the same order for the cache, so parse and serialize must change
 * together. request sends read or unread actions and updates local flags only after the send is
 * accepted, and copyState brings a loaded copy's state back to its list row.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A mail thread: the row of a thread list and, once opened, its messages (oldest first).
 */
public final class MailThread {

    /** Server thread id, sent as th= and the key of the thread cache. */
    public String id = "";

    /** The thread subject; the thread view builds the reply subject and rmns= parameter from it. */
    public String subject = "";

    public boolean starred;
    public boolean unread;

    /** Labels, comma-separated. */
    public String labels = "";

    /** List row texts: senders line, snippet of the last message, short date. */
    public String senders = "";
    public String snippet = "";
    public String date = "";

    /** Message count as the list reports it. */
    public int count;

    /**
     * Set only by readRow; parse copies it from an earlier copy of the same thread.
     */
    private String header;
    /**
     * Null when the answer's notice string was blank.
     */
    private String notice;
    /**
     * Filled only by parse, in the order of the answer.
     */
    private final Vector messages = new Vector();

    /** Status-bar text shown before the first load. */
    public String getHeader() {
        // Falls back to the subject when no header came with the list row, or it was blank.
        return Util.isBlank(header) ? subject : header;
    }

    /** Status-bar text of the last answer, or null to keep the current one. */
    public String getNotice() {
        return notice;
    }

    public int messageCount() {
        return messages.size();
    }

    public Message messageAt(int index) {
        return (Message) messages.elementAt(index);
    }

    /**
     * Sends a thread action: "rd" marks every message read, "ur" marks the thread unread. The
     * answer carries "bu=", so the thread view ignores it. The local flags change only when the
     * request was accepted.
     */
    public boolean request(String action, MessageListCanvas listener) {
        // Any other action is sent but changes no local flag; "rd" clears the flag of every loaded
        // message, while "ur" sets only the thread's flag.
        String query = "th=" + id + "&bu=" + action + "&at=" + DataSource.authToken() + "&v=c";
        if (!DataSource.request(query, listener, null))
            return false;
        if ("rd".equals(action)) {
            unread = false;
            for (int i = 0; i < messages.size(); i++)
                messageAt(i).unread = false;
        } else if ("ur".equals(action)) {
            unread = true;
        }
        return true;
    }

    /** The thread part of a thread query: the message to send whole, when one is asked for. */
    public void appendParams(StringBuffer sb, String messageId) {
        if (messageId != null)
            sb.append("&m=").append(messageId);
    }

    /** Cached copy of the last answer for that thread, or null. */
    public static byte[] loadCache(String threadId) {
        return Store.getInstance().loadCache(threadId);
    }

    /** Subject without its leading "Re:", "Fwd:" and "Fw:" markers. */
    public static String formatSubject(String subject) {
        // Repeats the three strips until a pass changes nothing, so markers in any order and
        // number go: a subject starting with "Fwd:Re:" loses "Fwd:" in the first pass, "Re:" in
        // the second, and the third pass ends the loop.
        String s = Util.nullToEmpty(subject).trim();
        String before;
        do {
            before = s;
            s = Util.stripPrefix(s, "Re:");
            s = Util.stripPrefix(s, "Fwd:");
            s = Util.stripPrefix(s, "Fw:");
        } while (!s.equals(before));
        return s;
    }

    /**
     * Reads one thread answer, or its cached copy, through the string reader. A network answer may
     * start with an upgrade section, which goes to UpgradeScreen. The answer holds the whole
     * thread, so it replaces previous; the list texts and, for a cached copy, the read and star
     * state come from previous, which the list keeps fresher than the cache. Ids in expanded that
     * are no longer in the thread are dropped. Any read failure ends as EOFException.
     */
    public static MailThread parse(AppContext r, boolean fromNetwork, MailThread previous,
                                   Hashtable expanded) throws EOFException {
        try {
            // Only network answers carry the upgrade section; cached copies written by serialize
            // have none, so reading it for them would shift every field.
            if (fromNetwork)
                UpgradeScreen.syncState(r);

            MailThread t = new MailThread();
            // Thread fields in fixed order: id, subject, starred, unread, notice, labels, message
            // count; serialize writes the same order.
            t.id = r.nextString();
            t.subject = r.nextString();
            t.starred = AppContext.isTrue(r.nextString());
            t.unread = AppContext.isTrue(r.nextString());
            String text = r.nextString();
            t.notice = Util.isBlank(text) ? null : text;
            t.labels = r.nextString();
            int n = AppContext.toInt(r.nextString());

            // Each message is sixteen strings in the order below, the same order serialize writes.
            for (int i = 0; i < n; i++) {
                Message m = new Message();
                m.messageId = r.nextString();
                m.url = r.nextString();
                m.senderName = r.nextString();
                m.senderAddress = r.nextString();
                m.replyTo = r.nextString();
                m.replyAllTo = r.nextString();
                m.to = r.nextString();
                m.cc = r.nextString();
                m.date = r.nextString();
                m.subject = r.nextString();
                m.starred = AppContext.isTrue(r.nextString());
                m.unread = AppContext.isTrue(r.nextString());
                m.truncated = AppContext.isTrue(r.nextString());
                m.labels = r.nextString();
                m.contactId = r.nextString();
                m.body = r.nextString();
                // An empty name falls back to the address, so the sender shows as its address when
                // the answer has no name.
                if (Util.isBlank(m.senderName))
                    m.senderName = m.senderAddress;
                t.messages.addElement(m);
            }

            t.count = n;
            // The server marks the whole thread read once it has answered, so a network open is a
            // read. The messages keep their flags, which decide what starts expanded.
            if (fromNetwork)
                t.unread = false;
            // Only an earlier copy with the same id gives its list texts; for a network answer the
            // flags stay as just read and set.
            if (previous != null && t.id.equals(previous.id)) {
                t.header = previous.header;
                t.senders = previous.senders;
                t.snippet = previous.snippet;
                t.date = previous.date;
                if (!fromNetwork) {
                    t.unread = previous.unread;
                    t.starred = previous.starred;
                }
            }
            // When no list date came from the earlier copy, the last (newest) message's long date
            // fills it.
            if (n > 0) {
                Message last = t.messageAt(n - 1);
                if (Util.isBlank(t.date))
                    t.date = last.date;
            }

            if (expanded != null) {
                // Ids are gathered first and removed after the enumeration ends, so the table is
                // not changed while it is walked.
                Vector gone = new Vector();
                for (Enumeration e = expanded.keys(); e.hasMoreElements(); ) {
                    Object key = e.nextElement();
                    if (t.find((String) key) == null)
                        gone.addElement(key);
                }
                for (int i = 0; i < gone.size(); i++)
                    expanded.remove(gone.elementAt(i));
            }
            return t;
        } catch (Exception e) {
            // Any failure, such as a short stream or a bad number, reaches the caller as one
            // EOFException.
            throw AppContext.toEOF(e);
        }
    }

    /** The message with that id, or null. */
    public Message find(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            // First match wins; a null id finds nothing, since String.equals(null) is false.
            if (messageAt(i).messageId.equals(messageId))
                return messageAt(i);
        }
        return null;
    }

    /**
     * The thread in the layout of a thread answer without its upgrade section, each string
     * written as writeUTF(addBPrefix(s)), so parse reads it back through a DataInputStream. The
     * current read and star state is written; a read thread has no unread message.
     */
    public byte[] serialize() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Each write mirrors one nextString read in parse, field for field.
            DataOutputStream out = new DataOutputStream(bytes);
            write(out, id);
            write(out, subject);
            write(out, flag(starred));
            write(out, flag(unread));
            write(out, notice);
            write(out, labels);
            write(out, String.valueOf(messages.size()));
            for (int i = 0; i < messages.size(); i++) {
                Message m = messageAt(i);
                write(out, m.messageId);
                write(out, m.url);
                write(out, m.senderName);
                write(out, m.senderAddress);
                write(out, m.replyTo);
                write(out, m.replyAllTo);
                write(out, m.to);
                write(out, m.cc);
                write(out, m.date);
                write(out, m.subject);
                write(out, flag(m.starred));
                // A message's unread flag is written only while the thread is unread, so a cached
                // read thread has no unread message.
                write(out, flag(unread && m.unread));
                write(out, flag(m.truncated));
                write(out, m.labels);
                write(out, m.contactId);
                write(out, m.body);
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // On a write failure there is no cached copy at all, not a partial one.
            return null;
        }
    }

    /** Copies the list state of another copy of this thread (after a load or a star change). */
    public void copyState(MailThread t) {
        starred = t.starred;
        unread = t.unread;
        // Count and date change only when the other copy holds loaded messages; a bare list copy
        // leaves them.
        if (t.messageCount() > 0) {
            count = t.messageCount();
            // t.date is the list's short date (parse keeps it), not a message's long one
            if (!Util.isBlank(t.date))
                date = t.date;
        }
    }

    /**
     * Reads one thread-list row (10 strings): id, subject, senders, snippet, date, unread,
     * starred, message count, labels, header.
     */
    public static MailThread readRow(AppContext r) throws IOException {
        MailThread t = new MailThread();
        t.id = r.nextString();
        t.subject = r.nextString();
        t.senders = r.nextString();
        t.snippet = r.nextString();
        t.date = r.nextString();
        t.unread = AppContext.isTrue(r.nextString());
        t.starred = AppContext.isTrue(r.nextString());
        t.count = Util.parseIntOrZero(r.nextString());
        t.labels = r.nextString();
        t.header = r.nextString();
        return t;
    }

    private static String flag(boolean b) {
        // Flags are stored as "T" or "F", the strings parse hands to AppContext.isTrue when
        // reading back.
        return b ? "T" : "F";
    }

    private static void write(DataOutputStream out, String s) throws IOException {
        // A null field is written as empty, so a null notice comes back blank and parse turns it
        // into null again.
        out.writeUTF(Util.addBPrefix(Util.nullToEmpty(s)));
    }
}
