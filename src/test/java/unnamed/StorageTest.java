package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Records, preferences, settings, ticks and the default keys in the running program. */
public class StorageTest {
    private static AppContext context;
    private static Session session;

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
        context = AppContext.getInstance();
        session = context.getStorage();
    }

    @Test
    public void recordsAreWrittenListedReadBackAndDeleted() throws Exception {
        byte[] one = { 1, 2, 3 };
        assertTrue(session.writeStore(one, "t:one") >= 0);
        assertTrue(session.writeStore(new byte[] { 4 }, "t:two") >= 0);
        assertArrayEquals(one, session.readStore("t:one"));
        RecordStore rms = RecordStore.openRecordStore("t:one", false);
        assertArrayEquals(one, rms.getRecord(1));
        rms.closeRecordStore();
        assertEquals(new HashSet<>(Arrays.asList("t:one", "t:two")), new HashSet<>(Arrays.asList(session.listStores("t:"))));
        assertTrue(session.removeStore("t:one"));
        assertNull(session.readStore("t:one"));
        assertArrayEquals(new String[] { "t:two" }, session.listStores("t:"));
    }

    @Test
    public void fullStoreAnswersMinusTwoAndKeepsNoRecord() {
        assertEquals(-2, session.writeStore(new byte[1100000], "t:big"));
        assertEquals(0, session.listStores("t:big").length);
    }

    @Test
    public void preferencesRoundTripThroughTheirPaddedRecord() throws Exception {
        context.putPrefBytes("t.pref", new byte[] { 7, 8 });
        context.savePrefs();
        setField(AppContext.class, "prefs", null);
        assertArrayEquals(new byte[] { 7, 8 }, context.getPrefBytes("t.pref"));
        assertEquals(2000, session.readStore("Preferences").length);
    }

    @Test
    public void settingsRoundTripWithHistoryFlagsAndHttps() throws Exception {
        History.setEntries(new Vector<>(Arrays.asList("lisbon", "report")));
        context.moreFlag = true;
        context.netWorksEnabled = true;
        context.httpsEnabled = true;
        context.saveSettings(true);
        context.moreFlag = context.netWorksEnabled = context.httpsEnabled = false;
        History.setEntries(null);
        setField(AppContext.class, "prefs", null);
        context.loadSettings(true);
        assertTrue(context.moreFlag && context.netWorksEnabled && context.httpsEnabled);
        assertEquals(Arrays.asList("lisbon", "report"), History.getEntries());
        context.httpsEnabled = false;
        context.saveSettings(true);
        assertNull(CredentialStore.lookup("AlwaysHTTPS"));
    }

    @Test
    public void busyIndicatorTicks() throws Exception {
        int before = (Integer) getField(display(), "busyFrame");
        Display2.setLoading(true);
        waitFor(() -> (Integer) getField(display(), "busyFrame") >= before + 2);
        Display2.setLoading(false);
    }

    @Test
    public void defaultKeysLeaveDigitsWithoutGameActionAndSelectOnMinusFive() {
        assertEquals(0, context.getGameAction(display(), Canvas.KEY_NUM2));
        assertFalse(context.isFireKey(display(), Canvas.KEY_NUM5));
        assertTrue(context.isFireKey(display(), -5));
    }

    @Test
    public void flashProbePassedSoTheCacheUsesFlash() {
        assertTrue(RecordCache.isEnabled());
        assertEquals("en", AppContext.getLocale());
    }
}
