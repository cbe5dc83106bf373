package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Folding and subtitle rules of the thread view, and the cached thread's layout. */
public class ThreadRulesTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    /**
     * A thread "tx" in the cached layout of a thread answer; each message is "id flags" with r read,
     * u unread, s starred. Senders and bodies start with "b", so the "b" prefix is in play.
     */
    private static byte[] thread(String... messages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : new String[] { "tx", "Plans", "F", "F", "", "inbox", String.valueOf(messages.length) }) {
            out.writeUTF(Util.addBPrefix(s));
        }
        for (String m : messages) {
            String id = m.split(" ")[0], flags = m.split(" ")[1];
            for (String s : new String[] { id, "?cm=" + id + "#" + id, "bob", "bob@example.com", "bob@example.com",
                    "bob@example.com", "Alex <alex@example.com>", "", "Mar 1", "Plans", flags.contains("s") ? "T" : "F",
                    flags.contains("u") ? "T" : "F", "F", "inbox", "", "body of " + id }) {
                out.writeUTF(Util.addBPrefix(s));
            }
        }
        return bytes.toByteArray();
    }

    private static MessageListCanvas view(byte[] cached) {
        MessageListCanvas view = new MessageListCanvas(new MailThread(), Store.getInstance(), 0xffffff);
        view.restoreState(new DataInputStream(new ByteArrayInputStream(cached)));
        return view;
    }

    /** The rows: "(n)" for a folded run of n, the id of a message, with "*" when it is open. */
    private static String rows(MessageListCanvas view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < view.getWidgetCount(); i++) {
            MessageRow2 row = (MessageRow2) view.getWidget(i);
            String id = row.message == null ? null : row.message.messageId;
            sb.append(sb.length() > 0 ? " " : "").append(id == null ? "(" + row.count + ")" : id + (view.isCollapsed(id) ? "" : "*"));
        }
        return sb.toString();
    }

    @Test
    public void readRunsFoldUnreadOpensAndTheLastIsAlwaysOpen() throws IOException {
        MessageListCanvas view = view(thread("m1 r", "m2 r", "m3 u", "m4 r", "m5 rs", "m6 r"));
        assertEquals("(2) m3* (2) m6*", rows(view));
        assertEquals("m3", ((MessageRow2) view.getFocusedWidget()).message.messageId);
        assertEquals("Message 3 of 6", view.buildSubtitle());
        view.setFocus(3);
        assertEquals("Messages 4-5 of 6", view.buildSubtitle());
    }

    @Test
    public void aLoneReadMessageKeepsARowAndUnreadStarredOpens() throws IOException {
        MessageListCanvas view = view(thread("m1 us", "m2 r", "m3 r"));
        assertEquals("m1* m2 m3*", rows(view));
        assertEquals("Message 1 of 3", view.buildSubtitle());
    }

    @Test
    public void aCutAnswerKeepsTheRowsAndShowsAlert92() throws Exception {
        MessageListCanvas view = view(thread("m1 u", "m2 r"));
        byte[] cut = thread("m1 u", "m2 r", "m3 u");
        view.restoreState(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(cut, cut.length - 4))));
        assertEquals("m1* m2*", rows(view));
        waitFor(() -> shown() instanceof Alert);
        assertEquals(AppContext.getString(92), ((Alert) shown()).getString());
    }

    @Test
    public void replySubjectDropsEarlierMarkers() {
        assertEquals("Plans", MailThread.formatSubject(" Re: FWD: fw: re:Plans"));
        assertEquals("Reply about plans", MailThread.formatSubject("Reply about plans"));
    }

    @Test
    public void cachedThreadReadsBackAsItWasWithoutUnreadMessages() throws IOException {
        MailThread t = MailThread.parse(new AppContext(new DataInputStream(new ByteArrayInputStream(thread("m1 r", "m2 us")))), false, null, null);
        Store.getInstance().update(t, true);
        byte[] cached = MailThread.loadCache("tx");
        assertArrayEquals(t.serialize(), cached);
        MailThread back = MailThread.parse(new AppContext(new DataInputStream(new ByteArrayInputStream(cached))), false, null, null);
        assertEquals(2, back.messageCount());
        assertEquals("bob", back.messageAt(1).senderName);
        assertEquals("body of m2", back.messageAt(1).body);
        assertEquals("?cm=m2#m2", back.messageAt(1).url);
        assertTrue(back.messageAt(1).starred);
        assertFalse(back.messageAt(1).unread);
    }
}
