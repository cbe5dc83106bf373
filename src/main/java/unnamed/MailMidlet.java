/*
 * Runs the MIDlet lifecycle: the first startApp does the one-time setup in a fixed order (context,
 * cache listener, settings, stored login, caches, Canvas) and then chooses between a login screen,
 * a password sign-in or a plain store load; later calls only bring the Canvas back. pauseApp and
 * destroyApp flush the record cache and settings, and destroyApp also stops the shared timer and
 * the cache manager. signIn and showAccount send requests with this object as listener, and
 * onLoaded receives both kinds of answer, keeping the Account and moving to the inbox or
 * refreshing the details screen. The remaining methods answer screens' questions about platform
 * requests.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application: it starts the context, the caches and the screens, signs in, and holds what
 * the screens ask the application for (the display, the platform requests, the account).
 */
public final class MailMidlet extends MIDlet implements ResponseListener {

    /** The one Canvas that shows the screens. */
    public Display2 display;

    /** The same Canvas, under the name some screens use. */
    public Display2 screen;

    /**
     * Set when the application came through a distribution channel (JAD "DistributionChannel"):
     * it then quits after launching an upgrade URL even when the platform does not ask for it, so
     * the channel can replace it.
     */
    public boolean distributionChannel;

    /** The drafts cache. */
    public Drafts drafts;

    /** The signed-in account, once the server has described it; null before. */
    public Account account;

    /**
     * Created on first use by timer() and cancelled in destroyApp.
     */
    private Timer timer;
    /**
     * startApp runs again after every pause, so this flag keeps the setup to the first call.
     */
    private boolean started;
    private InfoScreen info;

    protected void startApp() {
        if (started) {
            getDisplay().setCurrent(display);
            return;
        }
        started = true;

        // The context must exist before loadSettings below reaches it through
        // AppContext.getInstance.
        AppContext.create(this);
        RmsCache.setListener(this);
        // Any non-blank value of the JAD property sets the flag; a missing or blank value leaves
        // it false.
        distributionChannel = !Util.isBlank(getAppProperty("DistributionChannel"));

        try {
            AppContext.getInstance().loadSettings(true);
        } catch (Exception e) {
            // no or unreadable settings: the defaults stay
        }
        try {
            LoginForm.loadCredentials(true);
        } catch (Throwable t) {
            // no stored login: the form asks for it
        }

        // Every cache must exist before the cache manager starts.
        Store.init();
        drafts = Drafts.init();
        RecordCache.start();

        display = Display2.getInstance();
        screen = display;
        getDisplay().setCurrent(display);

        // Screen 0 is shown first; with no stored e-mail, screen 5 replaces it at once.
        display.showScreen(0);
        // Three cases: no e-mail shows screen 5, an e-mail with a password signs in, an e-mail
        // without a password loads the store with no sign-in request.
        if (Util.isBlank(LoginForm.getEmail())) {
            display.showScreen(5);
        } else if (!Util.isBlank(LoginForm.getPassword())) {
            // an older record keeps the password instead of the session cookie
            signIn();
        } else {
            Store.getInstance().load();
        }
    }

    protected void pauseApp() {
        flush();
    }

    protected void destroyApp(boolean unconditional) {
        // The flush runs before the timer and the cache manager stop, so pending writes are saved
        // while both still run.
        flush();
        if (timer != null)
            timer.cancel();
        RecordCache.shutdown();
    }

    /**
     * Shared by pause and destroy; the null check skips the settings when no context exists.
     */
    private void flush() {
        RecordCache.flush();
        AppContext context = AppContext.getInstance();
        if (context != null) {
            // the settings loadSettings read at the start go back, committed with the preferences
            context.saveSettings(true);
        }
    }

    /** Quits: saves what is pending, then ends the MIDlet. */
    public void exit() {
        // destroyApp(true) saves and stops everything first; notifyDestroyed then tells the
        // platform the MIDlet is finished, and MIDP does not call destroyApp again for it.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Same as exit. */
    public void release() {
        exit();
    }

    /**
     * Leaves the application after a platform request that, as MIDP says, is served only once the
     * MIDlet has quit.
     */
    public void goBack() {
        exit();
    }

    /** One timer shared by every periodic task. */
    public synchronized Timer timer() {
        if (timer == null)
            timer = new Timer();
        return timer;
    }

    /** True while the flash store takes writes at a normal speed. */
    public boolean isHealthy() {
        try {
            // An IllegalStateException from the cache counts as unhealthy, not as a failure.
            return RecordCache.isEnabled();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Platform requests (browser, dialer) exist from MIDP 2.0 on. */
    public boolean canOpenUrl() {
        String profiles = System.getProperty("microedition.profiles");
        // A missing property counts as capable; otherwise only a list naming MIDP-1 without MIDP-2
        // gives false, so "MIDP-1.0" is false, "MIDP-2.0" is true and "MIDP-1.0 MIDP-2.0" is true.
        return profiles == null || profiles.indexOf("MIDP-1") == -1 || profiles.indexOf("MIDP-2") != -1;
    }

    public boolean canPlatformRequest() {
        return canOpenUrl();
    }

    public boolean canOpenBrowser() {
        return canOpenUrl();
    }

    public boolean canDial() {
        return canOpenUrl();
    }

    /** Saving a sender as a contact is a platform request too (Util.saveContact). */
    public boolean canAddContacts() {
        return canPlatformRequest();
    }

    /**
     * Hands url to the platform. True means the MIDlet must quit before the request is served.
     */
    public boolean openUrl(String url) throws ConnectionNotFoundException {
        // MIDlet.platformRequest returns true when the platform serves the request only after the
        // MIDlet exits; the caller decides whether to quit, for example through goBack.
        return platformRequest(url);
    }

    public boolean launch(String url) throws ConnectionNotFoundException {
        return openUrl(url);
    }

    /** Full application name and version. */
    public String getVersion() {
        // nullToEmpty keeps a missing property from showing as the text "null".
        return Util.nullToEmpty(getAppProperty("MIDlet-Name")) + " "
            + Util.nullToEmpty(getAppProperty("MIDlet-Version"));
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Sends the login form's e-mail and password, and after a challenge its token and answer.
     * A refusal comes back to the login form (LoginForm.loadState); success to onLoaded.
     */
    public void signIn() {
        // Every value goes through CredentialStore.encode; the token and the server address are
        // sent only together, and only while an auth token is set.
        StringBuffer q = new StringBuffer("v=lg");
        q.append("&em=").append(CredentialStore.encode(LoginForm.getEmail()));
        q.append("&pw=").append(CredentialStore.encode(LoginForm.getPassword()));
        if (LoginForm.getAuthToken() != null) {
            q.append("&tk=").append(CredentialStore.encode(LoginForm.getAuthToken()));
            q.append("&ca=").append(CredentialStore.encode(LoginForm.getServerAddress()));
        }
        // A false result means the request was not sent, so no answer will reach onLoaded and the
        // login form shows Util.loginError at once.
        if (!DataSource.request(q.toString(), this, AppContext.getString(324)))
            LoginForm.showMessage(Util.loginError);
    }

    /** Shows the account details screen, and asks the server for fresh details. */
    public void showAccount() {
        // One details screen is created and reused; the last known account shows at once, and the
        // answer of the request below refreshes it in onLoaded.
        if (info == null)
            info = new InfoScreen();
        if (account != null)
            info.showDetails(account);
        display.putScreen(9, info);
        display.showScreen(9);
        DataSource.request("v=ac", this, null);
    }

    /**
     * Answers of the login and account requests.
     */
    public synchronized void onLoaded(DataSource source) {
        // A login answer is checked before the general error case, so a refused login goes to the
        // login form rather than to an alert.
        if (source.hasParam("v=lg")) {
            if (DataSource.isError(source)) {
                LoginForm.showMessage(source.getErrorText());
                return;
            }
            // The first string of the answer is read and dropped before Account.read takes the
            // account fields.
            Util.readString(source);
            account = Account.read(source);
            // Clearing the token ends the challenge, so the next signIn sends no tk= or ca=; the
            // credentials are saved before the inbox opens.
            LoginForm.setAuthToken(null);
            LoginForm.saveCredentials(true);
            Store.getInstance().openList(null, "inbox", '\0', true);
        } else if (DataSource.isError(source)) {
            Util.showAlertText(this, Util.defaultTitle, source.getErrorText());
        } else if (source.hasParam("v=ac")) {
            Util.readString(source);
            account = Account.read(source);
            // When the details screen was never opened, only account is updated and showAccount
            // shows it later.
            if (info != null) {
                info.showDetails(account);
                display.repaint();
            }
        }
    }
}
