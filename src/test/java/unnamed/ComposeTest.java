/*
 * Drives the running program through ProgramHarness like a user would: it opens threads and
 * messages, picks menu items, types, sends, then asks the server what arrived. Each test starts
 * from the all-mail list via home. Field 0 of the compose form holds the recipients, field 2 the
 * subject and field 3 the body. lastMessage picks To, subject and body out of a thread answer by
 * fixed offsets from its end.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reply, reply all, forward, drafts and the links in a message. */
public class ComposeTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        ProgramHarness.signIn("alex@example.com", "secret");
    }

    @Before
    public void backToAllMail() throws Exception {
        home("all");
    }

    private static String field(int index) {
        return screen().getWidget(index).getText();
    }

    private static void sendAndWait() throws Exception {
        // Menu string 317 sends; the test waits for the confirmation dialog and dismisses it, so
        // the next step starts from a known screen.
        menu(AppContext.getString(317));
        waitFor(() -> screen() instanceof Dialog && texts().contains("Message sent."));
        command(Util.okLabel);
    }

    /** The last message of a thread as the stand-in keeps it: To, subject, body. */
    private static String[] lastMessage(String threadId) throws Exception {
        List<String> a = ask("th=" + threadId + "&v=c&trc=0");
        int n = a.size();
        // Offsets from the end: To 10 back, subject 7 back, body last.
        return new String[] { a.get(n - 10), a.get(n - 7), a.get(n - 1) };
    }

    /** Moves the cursor of the focused row to its link starting with prefix, and presses select. */
    private static void selectLink(String prefix) throws Exception {
        RichTextList row = (RichTextList) screen().getFocusedWidget();
        Vector<?> links = (Vector<?>) getField(row, "items");
        for (int i = 0; i < links.size(); i++) {
            if (links.elementAt(i).toString().startsWith(prefix)) {
                // Link i sits at cursor 2 × i + 1, e.g. the third link at 5.
                row.cursor = 2 * i + 1;
                press(AppContext.selectKey);
                return;
            }
        }
        fail("no link " + prefix);
    }

    @Test
    public void replyArrivesWithTheSenderTheSubjectAndTheQuote() throws Exception {
        openThread("t1");
        openMessage("m1e");
        menu(Labels.reply);
        assertTrue(screen() instanceof ContactForm);
        assertEquals("jane@example.com", field(0));
        assertEquals("Re: Trip to Lisbon", field(2));
        type("See you in Lisbon");
        sendAndWait();
        String[] sent = lastMessage("t1");
        assertEquals("jane@example.com", sent[0]);
        assertEquals("Re: Trip to Lisbon", sent[1]);
        // The reply body is the typed text, a blank line, then the original quoted with "> ".
        assertTrue(sent[2], sent[2].startsWith("See you in Lisbon\n\n> Itinerary for Lisbon, day by day."));
    }

    @Test
    public void replyAllAddressesEveryoneElseAndIsLeftOutForALoneSender() throws Exception {
        openThread("t5");
        openMessage("m5a");
        menu(Labels.replyAll);
        // Reply all lists the other participants, comma-separated.
        assertEquals("carlos@example.net, bob@example.org", field(0));
        command(Labels.back);
        // Going back leaves a draft; deleting it keeps later tests from seeing the reply-draft
        // item.
        Drafts.delete("draft");
        command(Labels.back);
        openThread("t3");
        press(AppContext.menuKey);
        assertTrue(menuLabels().contains(Labels.reply));
        // A thread with a lone sender offers reply but not reply all.
        assertFalse(menuLabels().contains(Labels.replyAll));
        command(Util.cancelLabel);
    }

    @Test
    public void forwardArrivesAsANewThreadWithTheOriginal() throws Exception {
        openThread("t7");
        menu(Labels.forward);
        assertEquals("Fwd: Welcome to your new mailbox", field(2));
        type("carlos@example.net");
        sendAndWait();
        List<String> all = ask("v=tl&l=sent");
        // In the sent list a thread's id comes just before its subject, which is how the new
        // thread is found.
        String id = all.get(all.indexOf("Fwd: Welcome to your new mailbox") - 1);
        String[] sent = lastMessage(id);
        assertEquals("carlos@example.net", sent[0]);
        assertTrue(sent[2], sent[2].contains("---------- Forwarded message ----------"));
        assertTrue(sent[2], sent[2].contains("Welcome! This mailbox is served by the test stand-in."));
    }

    @Test
    public void keptDraftChangesTheLabelStaysOutOfNewMessagesAndChoosingItAgainDeletesIt() throws Exception {
        openThread("t1");
        menu(Labels.reply);
        type("Half written");
        command(Labels.back);
        assertTrue(screen() instanceof MessageListCanvas);
        command(Labels.back);
        menu(Labels.compose);
        // A kept reply draft does not fill the body of a new message.
        assertEquals("", field(3));
        command(Labels.back);
        openThread("t1");
        press(AppContext.menuKey);
        assertTrue(menuLabels().contains(Labels.replyDraft));
        command(Util.cancelLabel);
        // Choosing the draft item again deletes the draft and stays on the thread view, and the
        // menu shows plain reply once more.
        menu(Labels.replyDraft);
        assertTrue(screen() instanceof MessageListCanvas);
        assertNull(Drafts.load("draft"));
        press(AppContext.menuKey);
        assertTrue(menuLabels().contains(Labels.reply));
        command(Util.cancelLabel);
    }

    @Test
    public void mailtoLinkOpensTheComposeFormToThatAddress() throws Exception {
        openThread("t4");
        selectLink("mailto:");
        assertTrue(screen() instanceof ContactForm);
        assertEquals("help@shop.example.net", field(0));
    }

    @Test
    public void telLinkDialsThroughThePlatform() throws Exception {
        openThread("t1");
        openMessage("m1c");
        selectLink("tel:");
        // Success is the tel: URL reaching the platform request list.
        waitFor(() -> platformRequests.contains("tel:+15550142"));
    }

    @Test
    public void webLinkOpensTheUrlThroughThePlatform() throws Exception {
        openThread("t4");
        selectLink("http:");
        waitFor(() -> platformRequests.stream().anyMatch(u -> u.startsWith("http://track.example.net/20245")));
    }

    @Test
    public void downFromTheEndOfACutBodyReachesTheFetchallLinkAndSelectLoadsIt() throws Exception {
        openThread("t1");
        MessageRow2 row = openMessage("m1e");
        assertTrue(row.message.truncated);
        RichTextList more = (RichTextList) getField(row, "more");
        // 80 presses are enough to walk past the end of the cut body onto the fetch-all link.
        for (int i = 0; i < 80; i++)
            press(display().getKeyCode(Canvas.DOWN));
        assertTrue(more.hasCursor());
        press(AppContext.selectKey);
        // Selecting the link requests the whole message with trc=0; the test waits until the
        // reopened message is no longer truncated.
        waitFor(() -> serverLog().contains("&trc=0") && !openMessage("m1e").message.truncated);
        assertTrue(openMessage("m1e").message.body.contains("before I book the train tickets."));
    }
}
