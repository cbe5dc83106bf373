/*
 * Opens the recipient list from a new message in the inbox: compose from the menu, then the
 * string-316 item, and waits for the list's four rows. The tests check that checked rows land in
 * the compose form and that a search refills the list and leaves its query on the form.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The recipient list (screen 15) reached from the compose form. */
public class RecipientListTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        ProgramHarness.signIn("alex@example.com", "secret");
    }

    @Before
    public void openTheListFromANewMessage() throws Exception {
        home("inbox");
        menu(Labels.compose);
        menu(AppContext.getString(316));
        // Four widgets mark the list as fully loaded.
        waitFor(() -> screen() instanceof ListScreen && screen().getWidgetCount() == 4);
    }

    @Test
    public void checkingTwoAndSendingPutsExactlyThoseTwoIntoTheForm() throws Exception {
        // Selecting toggles a row: row 3 is checked and then unchecked, leaving rows 0 and 2
        // checked.
        for (int row : new int[] { 0, 3, 3, 2 }) {
            focus(row);
            press(AppContext.selectKey);
        }
        // The string-64 item sends the checked contacts back; the form's first field lists both in
        // list order.
        menu(AppContext.getString(64));
        assertTrue(screen() instanceof ContactForm);
        assertEquals("Bob Brown <bob@example.org>, Jane Doe <jane@example.com>", screen().getWidget(0).getText());
    }

    @Test
    public void searchRefillsTheListAndCloseGoesBackToTheForm() throws Exception {
        // On the list, the compose item opens the editor where the query is typed.
        menu(Labels.compose);
        type("bob");
        // The search refills the list with the single matching contact.
        waitFor(() -> widgets(ContactRow.class).size() == 1);
        assertEquals("bob@example.org", widgets(ContactRow.class).get(0).contact.address);
        assertTrue(texts().contains("Contacts matching \"bob\""));
        // Screen 2, the compose form, records the last query.
        assertEquals("bob", ((ContactForm) display().getScreen(2)).lastQuery);
        // The string-66 item closes the list and returns to the form.
        menu(AppContext.getString(66));
        assertTrue(screen() instanceof ContactForm);
    }
}
