/*
 * Checks message details, saving the sender, account details and the sender's contact page. The
 * class signs in once, and each test then begins in thread t1 of the inbox. menu(Labels.view)
 * opens the details of the focused message. From there the sender link loads the contact page,
 * whose header rows, avatar, entry order and entry actions are inspected. Back commands are
 * checked to return to the screen the details were opened from.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Message details (screen 8), saving the sender, account details (InfoScreen) and
 * the sender's contact page (screen 13).
 */
public class DetailsTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        ProgramHarness.signIn("alex@example.com", "secret");
    }

    @Before
    public void openTheLastMessageOfATrip() throws Exception {
        // Runs before every test, so each one starts from the same open thread whatever screen the
        // previous test ended on.
        home("inbox");
        openThread("t1");
    }

    /** From the details of the focused message, the sender link opens the contact page. */
    private static void openSendersPage(String link) throws Exception {
        menu(Labels.view);
        select(link);
        // Being a ContentScreen is not enough: the wait also needs more than three widgets, so the
        // page must be filled before the caller inspects it.
        waitFor(() -> screen() instanceof ContentScreen && screen().getWidgetCount() > 3);
    }

    @Test
    public void viewShowsTheFocusedMessageAndBackReturnsToTheThread() throws Exception {
        menu(Labels.view);
        assertTrue(screen() instanceof MessageScreen);
        // The focused message is the thread's last one; its details show the sender, To, Cc and
        // date lines as separate widget texts.
        assertTrue(texts().containsAll(Arrays.asList("Jane Doe <jane@example.com>", "To: Alex Morgan <alex@example.com>",
                "Cc: Bob Brown <bob@example.org>", "Date: Mar 5, 2024 07:55")));
        command(Labels.back);
        assertTrue(screen() instanceof MessageListCanvas);
    }

    @Test
    public void saveSenderItemSavesTheAddress() throws Exception {
        // The menu item's label carries the sender's first name. Saving is handed to the phone as
        // a mailto request, which the harness records.
        menu("Add Jane to contacts");
        waitFor(() -> platformRequests.contains("mailto:jane@example.com"));
    }

    @Test
    public void accountDetailsShowTheSignedInAccountAndGoBackToTheMessage() throws Exception {
        menu(Labels.view);
        // The native command labelled by string 312 opens InfoScreen. Its fields arrive later, so
        // the test waits for the name line.
        command(AppContext.getString(312));
        waitFor(() -> screen() instanceof InfoScreen && texts().contains("Name:\nAlex Morgan"));
        assertTrue(texts().containsAll(Arrays.asList("Email:\nalex@example.com", "ID:\n100245",
                "Notes:\nTest account of the stand-in server.")));
        command(Labels.back);
        assertTrue(screen() instanceof MessageScreen);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contactPageShowsHeaderAvatarAndEntriesInOrder() throws Exception {
        openSendersPage("Jane Doe <jane@example.com>");
        // Reads the private rows of the first ItemList and joins them with spaces: the header's
        // name, title and company lines.
        assertEquals("Jane Doe Product manager Example Corp",
                String.join(" ", (Vector<String>) getField(widgets(ItemList.class).get(0), "rows")));
        Image avatar = (Image) getField(widgets(Divider.class).get(0), "image");
        // The avatar is square, with a side of three default-font line heights.
        assertEquals(3 * FontFactory.getDefault().getHeight(), avatar.getWidth());
        assertEquals(avatar.getWidth(), avatar.getHeight());
        // Entries come as value then type label. Address lines are joined by newlines, the notes
        // label precedes its text, and the string-75 link comes last. Empty texts are filtered out
        // first.
        assertEquals(Arrays.asList("+1 555 0100", "mobile", "+1 555 0199", "home", "jane@example.com", "work",
                "jane.doe@example.net", "home", "jane.doe", "chat", "12 Harbour Street\nLisbon 1100-001\nPortugal", "home",
                "notes", "Met at the spring conference.\nPrefers e-mail to calls.", AppContext.getString(75)),
                texts().stream().filter(t -> !t.isEmpty()).collect(Collectors.toList()));
    }

    @Test
    public void contactPagePhoneDialsAndMailComposes() throws Exception {
        openSendersPage("Jane Doe <jane@example.com>");
        // Selecting a phone entry dials it: the tel: URL has the number's spaces removed.
        select("+1 555 0199");
        waitFor(() -> platformRequests.contains("tel:+15550199"));
        // Selecting an e-mail entry opens the compose form with just that address in its first
        // widget.
        select("jane.doe@example.net");
        assertTrue(screen() instanceof ContactForm);
        assertEquals("jane.doe@example.net", screen().getWidget(0).getText());
    }

    @Test
    public void contactPageEmailLinkComposesToAllTheContactsAddresses() throws Exception {
        openSendersPage("Jane Doe <jane@example.com>");
        // The string-75 link composes to every address on the page, not just the one the page was
        // opened from.
        select(AppContext.getString(75));
        String to = screen().getWidget(0).getText();
        assertTrue(to, screen() instanceof ContactForm && to.contains("jane@example.com") && to.contains("jane.doe@example.net"));
    }

    @Test
    public void contactPageKeepsTheTypesOfABusinessPhoneAndAFax() throws Exception {
        // Opens another message so the page belongs to a different sender, whose phones carry
        // other types.
        openMessage("m1c");
        openSendersPage("Bob Brown <bob@example.org>");
        // Each type label is the text right after its number.
        assertEquals("business", texts().get(texts().indexOf("+1 555 0142") + 1));
        assertEquals("fax", texts().get(texts().indexOf("+1 555 0143") + 1));
    }

    @Test
    public void unknownContactGoesBack() throws Exception {
        menu(Labels.view);
        // Opens screen 13 directly for an id the server does not know. The server log must show
        // the lookup, and the program must fall back to MessageScreen.
        onEventThread(() -> ((ContentScreen) display().getScreen(13)).openPage(new ContactRef("c99", "Nobody", "nobody@example.com")));
        waitFor(() -> serverLog().contains("ct_id=c99") && screen() instanceof MessageScreen);
    }
}
