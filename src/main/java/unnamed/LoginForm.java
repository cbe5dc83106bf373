/*
 * Collects an email address and password, keeps them in static fields that other code reads
 * through the getters, and validates them before asking the listener to sign in. The login command
 * may first show a one-time PIN dialog for non-Gmail domains, and that dialog's OK command then
 * calls submitLogin directly. Saved logins live in the session record "LoginStore" and are read
 * back as a UTF email followed by cookie data when a "CookieCredential" record exists, or by a UTF
 * password otherwise. buildForm rebuilds the whole form from the static values and clears the
 * saved login each time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends BaseScreen implements CommandListener {
	private static final String emailLabel = AppContext.getString(155);
	private static final String passwordLabel = AppContext.getString(164);
	public static final String loginLabel = AppContext.getString(256);
	/**
	 * Static so the values outlive any one form instance; readFields copies them from the fields.
	 */
	private static String email = "";
	private static String password = "";
	private static String serverAddress = "";
	/**
	 * Null until loadState reads tag "C" or setAuthToken is called; while it is set, buildForm
	 * adds the server field and shows its message in colour 0 instead of red.
	 */
	private static String authToken = null;
	private EditField emailField;
	private EditField passwordField;
	private EditField serverField;
	private Divider noticeItem;
	private Notice errorNotice;
	private Image statusItem;

	public static String getPassword() {
		return password;
	}
	
	public static String getServerAddress() {
		return serverAddress;
	}
	
	public static String getAuthToken() {
		return authToken;
	}
	
	public static String getEmail() {
		return email;
	}
	
	public LoginForm() {
		super(null);
		highlightColor = 0xddf8cc;
		setColors(0xa2cd87, 0xcfe9be, 0xf2faed, 0x9dc783);
		commandListener = this;
		rightCommand = Display2.getCommand(6);
		leftCommand = Display2.getCommand(5);
		rowGap = 4;
		setPadding(5);
		// The new fields are filled from the static email and password, so a later form shows the
		// values typed earlier.
		createFields();
	}
	
	/**
	 * Storing null under "LoginStore" and committing drops the saved login; buildForm does this on
	 * every rebuild.
	 */
	public static void clearStoredLogin() {
		Session session = AppContext.getInstance().getSession();
		session.store("LoginStore", null);
		session.commit();
	}
	
	/**
	 * Any widget command is replayed as a select-key press with game action FIRE, so it follows the
	 * same path as the hardware key.
	 */
	public final void onCommand(Widget widget, int x, int y) {
		keyPressed(AppContext.selectKey, Canvas.FIRE);
	}
	
	/**
	 * Turns off loading, resets the display and rebuilds the form kept as screen 5 around the
	 * message; passing true blanks the static password first.
	 */
	public static void showMessage(String message) {
		Display2 display = RmsCache.getListener().screen;
		Display2.setLoading(false);
		display.reset();
		display.setRefresh(true);
		((LoginForm) display.getScreen(5)).buildForm(message, true);
	}
	
	public static void setAuthToken(String newAuthToken) {
		authToken = newAuthToken;
	}
	
	/**
	 * isCommCap picks the source: the session record when false, CredentialStore when true. With
	 * no stored data the static fields keep their values. Any failure leaves through rethrow as an
	 * undeclared exception.
	 */
	public static void loadCredentials(boolean isCommCap) {
		try {
			DataInput data = null;
			if (!isCommCap) {
				byte[] storedData = AppContext.getInstance().getSession().load("LoginStore");
				if (storedData != null) {
					data = new DataInputStream(new ByteArrayInputStream(storedData));
				}
			} else {
				data = CredentialStore.open("LoginStore");
			}
			if (data != null) {
				email = data.readUTF();
				if (AppContext.getInstance().getSession().lookup("CookieCredential") != null) {
					DataSource.readCookies(data);
				} else {
					password = data.readUTF();
				}
			}
		} catch (Throwable error) {
			throw LoginForm.<RuntimeException>rethrow(error);
		}
	}
	
	/**
	 * Writes the email followed by cookie data, never the password, then sets the
	 * "CookieCredential" marker so loadCredentials reads cookies back. The session is committed
	 * only when makePermanent is true, and any exception is swallowed.
	 */
	public static void saveCredentials(boolean makePermanent) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			data.writeUTF(email);
			DataSource.writeCookies(data, true, true);
			Session session = AppContext.getInstance().getSession();
			session.store("LoginStore", bytes.toByteArray());
			bytes.close();
			data.close();
			session.store("CookieCredential", new byte[]{1});
			if (makePermanent) {
				session.commit();
			}
		} catch (Exception ignored) {
		}
	}

	public final void commandAction(Command cmd, Displayable d) {
		String cmdLabel = cmd.getLabel();
		if (loginLabel.equals(cmdLabel)) {
			readFields();
			boolean exitEarly;
			// The PIN notice is shown once, and only for accounts outside Gmail.
			if (!isGmailAddress()) {
				Session session = AppContext.getInstance().getSession();
				if (session.lookup("PinPref") == null) {
					session.store("PinPref", new byte[] {1});
					session.commit();
					String message = AppContext.getString(165);
					Command ok = Display2.getCommand(4);
					// The dialog reports to this form, so its OK command (command 4) reaches the
					// last branch below and calls submitLogin without repeating this check.
					Display2.show(new Dialog(this, message, null, ok, this));
					if (AppContext.useNativeCommands) {
						display.repaint();
					}
					// The PinPref record committed above keeps the notice from appearing again on
					// later logins.
					exitEarly = true;
				} else {
					exitEarly = false;
				}
			} else {
				exitEarly = false;
			}
			if (!exitEarly) {
				submitLogin();
			}
		} else {
			String exitLabel = Labels.exit;
			if (exitLabel.equals(cmdLabel)) {
				RmsCache.getListener().exit();
			} else if (cmd == Display2.getCommand(4)) {
				submitLogin();
			}
		}
	}
	
	/**
	 * The checks run in order: both fields filled (string 157), no space in the email (158), a
	 * non-blank domain after '@' (160). Only when all pass is the form popped and the login sent. readFields runs
	 * first so the static email matches the field.
	 */
	private void submitLogin() {
		readFields();
		boolean missingData = Util.isBlank(emailField.getText()) || Util.isBlank(passwordField.getText());
		if (!missingData) {
			if (email.indexOf(" ") == -1) {
				String domain = getEmailDomain();
				if (Util.isBlank(domain)) {
					String msg = AppContext.getString(160);
					buildForm(msg, false);
				} else {
					// The form is reset and popped off the display before the listener's signIn is
					// called.
					display.reset();
					display.pop();
					RmsCache.getListener().signIn();
				}
			} else {
				String msg = AppContext.getString(158);
				buildForm(msg, false);
			}
		} else {
			String msg = AppContext.getString(157);
			buildForm(msg, false);
		}
	}
	
	private void readFields() {
		email = emailField.getText();
		password = passwordField.getText();
		if (serverField != null) {
			serverAddress = serverField.getText();
		}
	}
	
	public static boolean isGmailAddress() {
		// A blank domain counts as Gmail, so an address without '@' never triggers the PIN notice.
		String domain = getEmailDomain();
		return Util.isBlank(domain) || domain.toLowerCase().equals("gmail.com") || domain.toLowerCase().equals("googlemail.com");
	}
	
	/**
	 * Keeps the domain up to its last dot: "mail.example.org" gives "mail.example", and a domain
	 * without a dot gives "".
	 */
	public static String getEmailNameBase() {
		String domain = getEmailDomain();
		int dotPos = domain.lastIndexOf('.');
		return dotPos != -1 ? domain.substring(0, dotPos) : "";
	}
	
	public static String getEmailDomain() {
		int atPos = email.indexOf("@");
		String domain = "";
		if (atPos != -1) {
			domain = email.substring(atPos + 1);
		}
		return domain.toLowerCase();
	}
	
	public final boolean keyPressed(int keyCode, int gameAction) {
		AppContext ctx = AppContext.getInstance();
		boolean isFireKey = ctx.isFireKey(display, keyCode);
		// A fire key pressed on a text field dismisses a pending error notice before the usual
		// handling.
		if (isFireKey && !isMenuShown() && errorNotice != null && errorNotice.pending) {
			Widget focused = getFocusedWidget();
			if (focused != null && focused instanceof EditField) {
				errorNotice.pending = false;
				invalidate();
			}
		}
		return super.keyPressed(keyCode, gameAction);
	}
	
	/**
	 * The state starts with a tag string and a message. Tag "C" also carries an auth token and
	 * image bytes for the status image; tags "B" and "C" pass true to buildForm, which blanks the
	 * password, and any other tag keeps it.
	 */
	public final void loadState(DataSource data) {
		boolean hasPassword = false;
		String tag = Util.readString(data);
		String message = Util.readString(data);
		if (tag.equals("C")) {
			authToken = Util.readString(data);
			statusItem = Util.createImage(data.readNext());
			hasPassword = true;
		} else if (tag.equals("B")) {
			hasPassword = true;
		}
		buildForm(message, hasPassword);
	}
	
	/**
	 * isWarning only decides whether the static password is cleared; the widgets are then rebuilt
	 * from the static values.
	 */
	private void buildForm(String message, boolean isWarning) {
		if (isWarning) {
			password = "";
		}
		clearStoredLogin();
		DataSource.clear();
		createFields();
		if (!Util.isBlank(message)) {
			errorNotice = new Notice(message);
			errorNotice.setColor(authToken == null ? 0x00ff0000 : 0);
			errorNotice.setMaxWidth(getLayoutWidth() - 10);
			addGroupHeader(errorNotice);
		}
		// With an auth token the form gains the status image, a server field as wide as the email
		// field, and a red notice with string 159.
		if (authToken != null) {
			addWidget(new Divider(statusItem), 32);
			serverField = new EditField(TextField.EMAILADDR, emailField.getFieldWidth(), AppContext.getString(163), display, RmsCache.getListener().isHealthy());
			serverField.setListener(true, this);
			addWidget(serverField, 32);
			Notice infoMessage = new Notice(AppContext.getString(159));
			infoMessage.setColor(0x00ff0000);
			infoMessage.setMaxWidth(getLayoutWidth() - 10);
			addGroupHeader(infoMessage);
		}
		// A remembered email puts the focus straight on the password field.
		EditField requiredField = Util.isBlank(emailField.getText()) ? emailField : passwordField;
		setFocus(requiredField);
		display.setCurrentIndex(5);
		invalidate();
		display.repaint();
	}
	
	private void createFields() {
		Divider topLogo = null;
		clearWidgets();
		Image emailLogo = Util.getIcon(6);
		if (emailLogo != null) {
			topLogo = new Divider(emailLogo);
			addWidget(topLogo, 32);
		}
		int max = display.getWidth() - 10 - scrollBar.getBarWidth();
		Font font = FontFactory.getDefaultFont();
		int labelWidth = Math.min(Math.max(Draw.textWidth(font, emailLabel), Draw.textWidth(font, passwordLabel)), max);
		// Labels wider than 40% of the screen go above their fields instead of beside them.
		boolean useFixedWidth = labelWidth > width * 4 / 10;
		// Example: display width 240 and a 4-pixel bar give max 226. With a screen width of 240
		// the limit is 96, so a 60-pixel label sits right-aligned beside a 162-pixel field with
		// spacing 4, while a 120-pixel label goes above a 226-pixel field with spacing 2.
		int fieldWidth = max - (useFixedWidth ? 0 : labelWidth + 4);
		int vPadding = useFixedWidth ? 2 : 4;
		int labelAlign = useFixedWidth ? Graphics.LEFT : Graphics.RIGHT;
		Notice topPadding = new Notice(Draw.formatLabel(emailLabel, font, labelWidth + 1, ":"), font);
		topPadding.labelWidth = labelWidth;
		topPadding.labelAlign = labelAlign;
		addGroupHeader(topPadding);
		// The field's title is the label without its last character.
		emailField = new EditField(TextField.EMAILADDR, fieldWidth, emailLabel.substring(0, emailLabel.length() - 1), display, RmsCache.getListener().isHealthy());
		emailField.setListener(true, this);
		emailField.setText(email);
		emailField.layout();
		addWidget(emailField, vPadding);
		Notice emailNotice = new Notice(Draw.formatLabel(passwordLabel, font, labelWidth + 1, ":"), font);
		emailNotice.labelWidth = labelWidth;
		emailNotice.labelAlign = labelAlign;
		addGroupHeader(emailNotice);
		// Built with the email-address constraint like the email field; setFlags below sets its
		// PASSWORD flag.
		passwordField = new EditField(TextField.EMAILADDR, fieldWidth, passwordLabel.substring(0, passwordLabel.length() - 1), display, RmsCache.getListener().isHealthy());
		passwordField.setListener(true, this);
		EditField clearTextField = passwordField;
		RmsCache.getListener();
		// The PASSWORD flag follows the app setting "UseClearTextForPasswordFields", which defaults
		// to false.
		clearTextField.setFlags(TextField.PASSWORD, AppContext.getAppBoolean("UseClearTextForPasswordFields", false));
		passwordField.setText(password);
		passwordField.layout();
		addWidget(passwordField, vPadding);
		int topPadding2 = topLogo == null ? 0 : topLogo.getHeight() / 2;
		layoutTo(display.getWidth(), topPadding2);
		Image logo = Util.getIcon(10);
		if (logo != null) {
			noticeItem = new Divider(logo);
			addGroupHeader(noticeItem);
		}
		// Laid out again so the optional icon-10 divider, added after the first pass, is placed as
		// well.
		layoutTo(display.getWidth(), topPadding2);
	}

	// Throws a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// loadCredentials calls it with RuntimeException as T, so no throws clause is needed
		// there; the unchecked cast lets the original Throwable pass through unchanged, and the
		// return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
