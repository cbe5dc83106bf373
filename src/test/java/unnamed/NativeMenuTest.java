/*
 * With UseNativeMenus set, the program installs its menu as phone commands in Display2's private
 * installed vector. The test fires the native refresh command on the thread list. It then waits
 * until loading is over and refresh and search are installed again, and checks that the server
 * received the list query.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** With native menus the phone's commands follow the thread list's menu. */
public class NativeMenuTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start("UseNativeMenus: true\n");
        ProgramHarness.signIn("alex@example.com", "secret");
    }

    /** The commands on the phone's display, by label. */
    private static Map<String, Command> installed() throws Exception {
        // Keyed by label; if two commands share a label, the later one in the vector wins.
        Map<String, Command> commands = new HashMap<>();
        for (Object c : (Vector<?>) getField(display(), "installed")) {
            commands.put(((Command) c).getLabel(), (Command) c);
        }
        return commands;
    }

    @Test
    public void refreshAndSearchAreBackAmongThePhoneCommandsWhenTheListAnswerIsShown() throws Exception {
        home("inbox");
        waitFor(() -> installed().containsKey(Labels.refresh));
        Command refresh = installed().get(Labels.refresh);
        // Fires the command as the phone would, with the display itself as the source.
        onEventThread(() -> display().commandAction(refresh, display()));
        // Both commands must be back after the reload, not merely before it.
        waitFor(() -> !Store.getInstance().isLoading() && installed().containsKey(Labels.refresh)
                && installed().containsKey(Labels.search));
        assertTrue(serverLog().contains("v=tl&l=inbox"));
    }
}
