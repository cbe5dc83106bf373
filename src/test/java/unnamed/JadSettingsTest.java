/*
 * Starts the program with JAD lines that map digit keys 2, 4, 8 and 6 to the arrows, make 5 the
 * select key, drop the password mask and set the download locale. Each test reads the effect back
 * through AppContext or a widget's private field. The contact-key test also signs in, through
 * openThread, to check that the key saves the focused sender.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JAD settings change the program: keys (the defaults are checked in
 * StorageTest), clear-text passwords and the download locale.
 */
public class JadSettingsTest {
    @BeforeClass
    public static void startWithKeySettings() throws Exception {
        start("AltArrowKeys: 50,52,56,54\nSelectKey: 53\nUseClearTextForPasswordFields: true\nDownloadLocale: pt_BR\n");
    }

    @Test
    public void passwordFieldShowsItsTextWhenTheJadSaysSo() throws Exception {
        // The second EditField of the first screen shown is the password field.
        EditField password = widgets(EditField.class).get(1);
        // The PASSWORD bit of its constraints must be clear.
        assertEquals(0, (Integer) getField(password, "constraints") & TextField.PASSWORD);
    }

    @Test
    public void downloadLocaleWinsOverAnEnglishOrSameLanguagePhone() throws Exception {
        // Each pair is phone locale and expected result. An English or Portuguese phone gets pt_BR
        // from the JAD, while a German phone keeps its own de_DE, with the dash turned into an
        // underscore.
        for (String[] phoneAndChosen : new String[][] { { "en", "pt_BR" }, { "pt", "pt_BR" }, { "de-DE", "de_DE" } }) {
            System.setProperty("microedition.locale", phoneAndChosen[0]);
            // charset is set back to null each round, so each detectLocale call begins with it
            // unset.
            setField(AppContext.getInstance(), "charset", null);
            assertEquals(phoneAndChosen[1], AppContext.detectLocale());
        }
    }

    @Test
    public void altArrowKeysTurnDigitKeysIntoArrows() {
        AppContext keys = AppContext.getInstance();
        assertEquals(Canvas.UP, keys.getGameAction(display(), Canvas.KEY_NUM2));
        assertEquals(Canvas.LEFT, keys.getGameAction(display(), Canvas.KEY_NUM4));
        assertEquals(Canvas.DOWN, keys.getGameAction(display(), Canvas.KEY_NUM8));
        assertEquals(Canvas.RIGHT, keys.getGameAction(display(), Canvas.KEY_NUM6));
    }

    @Test
    public void selectKeySettingMakesFiveSelect() {
        assertTrue(AppContext.getInstance().isFireKey(display(), Canvas.KEY_NUM5));
        // Key 5 counts as fire, yet it maps to no game action (0).
        assertEquals(0, AppContext.getInstance().getGameAction(display(), Canvas.KEY_NUM5));
    }

    @Test
    public void contactKeyOfTheJadSavesTheFocusedSender() throws Exception {
        // Not set by the lines above, so the pound key comes from the project's JAD or the
        // program's own setting.
        assertEquals(Canvas.KEY_POUND, AppContext.contactKey);
        openThread("t1");
        press(Canvas.KEY_POUND);
        waitFor(() -> platformRequests.contains("mailto:jane@example.com"));
    }
}
