package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A stored login, a setting and a cached thread survive a restart. */
public class RestartTest {
    private static String logBefore;
    private static BaseScreen shownAfterRestart;

    @BeforeClass
    public static void signInOpenAThreadAndRestart() throws Exception {
        start();
        openThread("t1");
        command(Labels.back);
        AppContext.getInstance().moreFlag = true;
        AppContext.getInstance().saveSettings(true);
        display().showScreen(5);
        logBefore = serverLog();
        restart();
        waitFor(() -> serverLog().length() > logBefore.length() && Store.getInstance().threads.size() > 0);
        shownAfterRestart = screen();
    }

    private static String logSinceRestart() throws Exception {
        return serverLog().substring(logBefore.length());
    }

    @Test
    public void storedLoginSkipsTheForm() throws Exception {
        assertTrue(shownAfterRestart instanceof ThreadListScreen);
        assertEquals("alex@example.com", LoginForm.getEmail());
        assertFalse(logSinceRestart().contains("v=lg"));
        assertTrue(logSinceRestart().contains("v=tl&l=inbox -> K"));
    }

    @Test
    public void settingSurvives() {
        assertTrue(AppContext.getInstance().moreFlag);
    }

    @Test
    public void cachedThreadOpensWithoutTheNetwork() throws Exception {
        MessageListCanvas view = openThread("t1");
        assertEquals("m1e", view.lastMessageRow().message.messageId);
        assertFalse(logSinceRestart().contains("th=t1&v=c"));
    }
}
