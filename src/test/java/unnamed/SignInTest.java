package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The login form, its checks, the server's refusals and Exit (in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {
    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    @Test
    public void a_passwordFieldHidesItsText() throws Exception {
        EditField password = widgets(EditField.class).get(1);
        assertNotEquals(0, (Integer) getField(password, "constraints") & TextField.PASSWORD);
    }

    @Test
    public void b_eachMistakeShowsItsMessage() throws Exception {
        focus(screen().firstFocusable());
        type("alex@example.com");
        command(LoginForm.loginLabel);
        assertTrue(screen() instanceof Dialog);
        assertTrue(texts().contains(AppContext.getString(165)));
        command(Util.okLabel);
        assertTrue(texts().contains(AppContext.getString(157)));
        assertNull(getField(display(), "busyTask"));
        fillForm("alex morgan@example.com", "secret");
        assertTrue(texts().contains(AppContext.getString(158)));
        fillForm("alex@", "secret");
        assertTrue(texts().contains(AppContext.getString(160)));
        assertFalse(serverLog().contains("v=lg"));
    }

    @Test
    public void c_wrongPasswordShowsTheRefusalOnTheFormAndClearsIt() throws Exception {
        fillForm("alex@example.com", "wrong");
        waitFor(() -> texts().contains("Wrong e-mail address or password."));
        assertTrue(screen() instanceof LoginForm);
        assertEquals("", LoginForm.getPassword());
        assertSame(widgets(EditField.class).get(1), screen().getFocusedWidget());
    }

    @Test
    public void d_secondRefusalAsksForTheCharactersOfThePicture() throws Exception {
        fillForm("alex@example.com", "wrong again");
        waitFor(() -> texts().contains(AppContext.getString(159)));
        assertNotNull(LoginForm.getAuthToken());
        assertEquals(3, widgets(EditField.class).size());
        fillForm("alex@example.com", "secret");
        waitFor(() -> serverLog().contains("&tk="));
    }

    @Test
    public void e_rightPasswordReachesTheMainScreenAndIsStored() throws Exception {
        signIn("sam@example.org", "hunter2");
        assertTrue(screen() instanceof ThreadListScreen);
        assertEquals("u1", ((MailThread) Store.getInstance().threads.elementAt(0)).id);
        assertNotNull(AppContext.getInstance().getSession().load("LoginStore"));
    }

    @Test
    public void f_settingsWithPendingSyncClearTheStoredLogin() {
        AppContext.getInstance().pendingSync = true;
        AppContext.getInstance().saveSettings(true);
        assertNull(AppContext.getInstance().getSession().load("LoginStore"));
    }

    @Test
    public void g_aNetworkFailureShowsTheSignInError() throws Exception {
        ((Process) getField(ProgramHarness.class, "server")).destroyForcibly().waitFor();
        display().showScreen(5);
        fillForm("sam@example.org", "hunter2");
        waitFor(() -> texts().contains(Util.loginError));
    }

    @Test
    public void h_exitEndsTheProgram() throws Exception {
        command(Labels.exit);
        waitFor(() -> {
            try {
                RecordCache.isEnabled();
                return false;
            } catch (IllegalStateException stopped) {
                return true;
            }
        });
    }
}
