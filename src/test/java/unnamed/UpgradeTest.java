package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The optional upgrade notice, the forced upgrade and the block (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpgradeTest {
    private static final String URL = "http://127.0.0.1:8765/download/mail.jad";

    @BeforeClass
    public static void signInWhileTheServerOffersAnUpgrade() throws Exception {
        start();
        admin("upgrade=optional");
        signIn("alex@example.com", "secret");
    }

    /** Shows the inbox again and waits until the server's answer has been read. */
    private static void refresh() throws Exception {
        String before = serverLog();
        onEventThread(() -> Store.getInstance().openList(null, "inbox", '\0', true));
        waitFor(() -> serverLog().length() > before.length() && !Store.getInstance().isLoading());
    }

    @Test
    public void a_optionalNoticeShowsOnceWithItsTextAndLink() throws Exception {
        waitFor(() -> screen() instanceof UpgradeScreen);
        assertEquals(AppContext.getString(283), screen().getTitle());
        assertTrue(texts().contains(URL));
        assertTrue(texts().contains("Version 1.1.0 is out.\nIt opens long conversations faster and fixes sign-in on slow networks."));
        command(Labels.MENU);
        assertTrue(screen() instanceof ThreadListScreen);
        refresh();
        assertTrue(screen() instanceof ThreadListScreen);
    }

    @Test
    public void b_forcedUpgradeOpensTheUrlAndClearsTheNoticeRecord() throws Exception {
        assertNotNull(AppContext.getInstance().getStorage().load("OptionalUpgradeInfo"));
        admin("upgrade=forced");
        onEventThread(() -> Store.getInstance().openList(null, "inbox", '\0', true));
        waitFor(() -> screen() instanceof UpgradeScreen);
        assertEquals(AppContext.getString(284), screen().getTitle());
        command(Labels.UPGRADE);
        waitFor(() -> platformRequests.contains(URL));
        assertNull(AppContext.getInstance().getStorage().load("OptionalUpgradeInfo"));
    }

    @Test
    public void c_blockShowsItsTextAndNothingLeavesIt() throws Exception {
        admin("upgrade=block");
        refresh();
        waitFor(() -> screen() instanceof UpgradeScreen);
        assertEquals(AppContext.getString(282), screen().getTitle());
        assertTrue(texts().contains("This version no longer works with the server.\nPlease install the new one."));
        assertNull(screen().leftCommand);
        command(Util.okLabel);
        press(AppContext.clearKey);
        press(AppContext.leftSoftKey);
        assertTrue(screen() instanceof UpgradeScreen);
    }
}
