package unnamed;

import java.io.DataInput;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides utility functions
 */
public final class Util {
	public static final String defaultTitle = AppContext.getString(108);
	private static Alert alert = new Alert(defaultTitle, "", null, AlertType.ERROR);
	// define standard labels for buttons
	public static final String okLabel = AppContext.getString(103);
	public static final String cancelLabel = AppContext.getString(104);
	public static final String iconLoadError = AppContext.getString(150);
	private static Image[] iconCache;
	public static final String loginError = AppContext.getString(232);

    static {
		// set properties
		alert.setTimeout(Alert.FOREVER);
		// initialise icon array
		iconCache = new Image[11];
	}

	public static void openLink(MailMidlet source, String url) {
		openUrl(source, url, false);
	}

    /**
     * Red is taken by shift alone, so input is expected to fit in 24 bits; 0x123456 gives 0x12,
     * 0x34, 0x56.
     */
    private static void splitRgb(int color, int[] rgb) {
		rgb[0] = (color >> 16);
		rgb[1] = (color & 0x00ff00) >> 8;
		rgb[2] = (color & 0x000000ff);
	}

	/**
	 * Get the secondary label
	 */
	public static String getSecondaryLabel() {
		return AppContext.getString(56);
	}

	/**
	 * Get primary label
	 */
	public static String getPrimaryLabel() {
		return AppContext.getString(57);
	}

	/**
	 * Start 10, length 100 and width 40 give 40. A width larger than the length gives an offset
	 * before start.
	 */
	public static int centerOffset(int start, int length, int width) {
		return start + ((length - width) / 2);
	}

	public static void showAlertText(MailMidlet source, String title, String msg) {
		showAlertWithListener(source, title, msg, null);
	}

    public static void dismissPanel(MailMidlet d) {
		// hide panel
		d.display.setPanelVisible(false);
	}

	public static int getButtonHeight(Font buttonFont) {
		return (buttonFont.getHeight() + 4) * 2 / 3;
	}

	public static Image loadImage(byte[] data) throws IOException {
		final Image image = Draw.createImage(data, 0, data.length);
		if (image == null) {
			// Failed to load required image
			throw new IOException(iconLoadError);
		}
		return image;
	}

	public static void drawGradient(Graphics g, int startColor, int endColor, int x0, int y0, int width, int height) {
		int[] startRgb = new int[3];
		splitRgb(startColor, startRgb);
		int[] endRgb = new int[3];
		splitRgb(endColor, endRgb);
		int[] newRgb = new int[3];
		// Lines are drawn bottom-up, blending from the end colour towards the start colour with
		// truncating division. The top line is then set to the exact start colour. Height 4 draws
		// three lines at fractions 0, 1/4 and 2/4.
		for (int row = 0; row < height - 1; ++row) {
			// update color components
			for (int colorIndex = 0; colorIndex < 3; ++colorIndex) {
				newRgb[colorIndex] = endRgb[colorIndex] + ((((startRgb[colorIndex] - endRgb[colorIndex]) * row) / height));
			}
			// draw the horizontal line
			Draw.setRgb(g,newRgb[0], newRgb[1], newRgb[2]);
			g.drawLine(x0, y0 + height - row - 1, x0 + width, y0 + height - row - 1);
		}
		// last pixel is same as start color
		g.setColor(startColor);
		g.drawLine(x0, y0, x0 + width, y0);
	}

	/**
	 * Counts first so the result is sized exactly. Null and whitespace-only entries are dropped.
	 */
	public static String[] removeEmpty(String[] strings) {
		int nonNull = 0;
		for (int i = 0; i < strings.length; i++) {
			if (!isBlank(strings[i])) {
				++nonNull;
			}
		}
		String[] newStrings = new String[nonNull];
		int index = 0;
		for (int i = 0; i < strings.length; i++) {
			if (!isBlank(strings[i])) {
				newStrings[index] = strings[i];
				++index;
			}
		}
		return newStrings;
	}

	public static String joinLines(String[] strings) {
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < strings.length; ++i) {
			// add the next string
			joined.append(strings[i]);
			// join to the next string with a comma
			if (i < strings.length - 1) {
				joined.append(",\n");
			}
		}
		return joined.toString();
	}

    /**
     * Only the first occurrence of {{key}} is replaced.
     */
    public static String replacePlaceholder(String template,
                                            String substitute,
                                            String key) {
		String placeholder = "{{" + key + "}}";
		int ind = template.indexOf(placeholder);
		if (ind != -1) {
			return template.substring(0, ind) +
				substitute +
				template.substring(ind + placeholder.length(), template.length());
		} else {
			return template;
		}
	}

	private static String replaceAll(String src, String subString, String replacement) {
		// An empty search string would match at every offset without advancing, so it returns
		// early.
		if (subString.length() == 0) {
			return src;
		}
		StringBuffer result = null;
		int srcOffset = 0;
		final int subStringLength = subString.length();

		// find matches until there are no more left
		int matchInd;
		// Scanning resumes after each match, so replacement text is never searched again. With no
		// match the same source string is returned.
		while ((matchInd = src.indexOf(subString, srcOffset)) != -1) {
			// create a StringBuffer to write results into on the first match
			if (result == null) {
				result = new StringBuffer();
			}
			// copy the preceeding unmatched string
			result.append(src.substring(srcOffset, matchInd));
			srcOffset = matchInd + subStringLength;
			result.append(replacement);
		}

		// finish writing into result StringBuffer if necessary
		if (result != null) {
			result.append(src.substring(srcOffset));
			return result.toString();
		} else {
			// no matches were found so return the source
			return src;
		}
	}

	public static void showException(MailMidlet source, String title,
                                     Throwable exception) {
		// get the exception message
		String errorMessage = exception.toString();
		if (exception.getMessage() == null) {
			errorMessage = errorMessage + ": " + AppContext.getString(105);
		}
		if (title == null) title = defaultTitle;
		// show an alert
		showAlertText(source, title, errorMessage);
	}

	public static void showAlertWithListener(MailMidlet source, String title,
                                          String message,
                                          CommandListener listener) {
		// One shared alert is reused for every message. Running out of memory hides the panel
		// instead, and other failures are dropped so this never throws.
		try {
			alert.setString(message);
			alert.setTitle(title);
            alert.setCommandListener(listener);
            RmsCache.getListener().getDisplay().setCurrent(alert);
		} catch (OutOfMemoryError e) {
			// hide the panel
			dismissPanel(source);
		} catch (Throwable t) {
			// suppress any other failure to show the alert
		}
	}

	public static String extractValue(String entry) {
		final String splitter = "=";
		int splitterIndex = entry.indexOf(splitter);
		if (splitterIndex != -1) {
			String token = entry.substring(splitterIndex + splitter.length());
			// remove the leading "b"
			if (token.startsWith("b")) {
				token = token.substring("b".length());
			}

			// The text after the first "=" loses one leading "b". Then two backslashes become one,
			// backslash-n becomes a newline and carriage returns are dropped. Input without "=" is
			// returned whole and not unescaped.
			return replaceAll(replaceAll(replaceAll(token, "\\\\", "\\"), "\\n", "\n"), "\r", "");
		} else {
			return entry;
		}
	}

    /**
     * A space takes precedence over "@", so "a b@c" gives "a".
     */
    public static String getUsername(String email) {
        // find the delimiter
        int delimiter = email.indexOf(' ');
        if (delimiter > -1) {
            return email.substring(0, delimiter);
        }
        delimiter = email.indexOf('@');
        if (delimiter > -1) {
            // use the bit before the @
            return email.substring(0, delimiter);
        }
        // just return the string
        return email;
    }

    public static String nullToEmpty(String x) {
        return (x != null
                        ? x
                        : "");
    }

	public static String extractHref(String html) {
		final String startSplit = "<a href=\"";
		int startSplitIndex = html.indexOf(startSplit);
		if (startSplitIndex != -1) {
			int valStartIndex = startSplitIndex + startSplit.length();
			int valEndIndex = html.indexOf("\"", valStartIndex);
			if (valEndIndex != -1) {
				return html.substring(valStartIndex, valEndIndex);
			}
		}
		return html;
	}

	public static String extractLinkText(String html) {
		final String startSplit = "<a href=\"";
		int startSplitIndex = html.indexOf(startSplit);
		if (startSplitIndex != -1) {
			final String endSplit = "</a>";
			int endSplitIndex = html.indexOf(endSplit, startSplitIndex);
			if (endSplitIndex != -1) {
				// The text starts after the last ">" before "</a>", which must lie after the
				// anchor start; <a href="x">Go</a> gives "Go".
				int valStartIndex = html.lastIndexOf('>', endSplitIndex) + 1;
				if (valStartIndex > startSplitIndex) {
					return html.substring(valStartIndex, endSplitIndex);
				}
			}
		}
		return html;
	}

	/**
	 * Matching ignores case, and the rest is trimmed only on a match.
	 */
	public static String stripPrefix(String string, String prefix) {
		if (string == null || prefix == null || prefix.length() > string.length()) {
			return string;
		}
		if (string.substring(0, prefix.length()).toLowerCase().equals(prefix.toLowerCase())) {
			return string.substring(prefix.length(), string.length()).trim();
		}
		return string;
	}

	public static String readString(Object source) {
		try {
			String value;
			if (source instanceof RecordReader) {
				value = ((RecordReader) source).readText();
			} else if (source instanceof DataInput) {
				value = ((DataInput) source).readUTF();
			} else {
				throw new IOException("Invalid source object");
			}
			// remove the leading "b"
			if (value != null && value.startsWith("b")) {
				return value.substring("b".length());
			}
			return value;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static void appendFlag(String option, StringBuffer buffer) {
		if (isBlank(option)) {
			return;
		}
		// The str option wins over ssp; unknown options append nothing.
		if (Labels.strOption.equals(option)) {
			buffer.append("&").append("str=1");
			return;
		}
		if (Labels.sspOption.equals(option)) {
			buffer.append("&").append("ssp=1");
		}
	}

	public static boolean equalsNullSafe(String string1, String string2) {
		return (string1 != null ?
			string1.equals(string2) :
			string2 == null); // null equals null
	}

	public static boolean isBlank(String string) {
		return string == null || string.trim().length() == 0;
	}

	public static boolean startsWithColon(String string) {
		if (string != null) {
			return string.startsWith(":");
		}
		return false;
	}

	public static boolean isValidPort(int port) {
		if (0 <= port &&
			port <= 0xffff) {
            return true;
		}
		return false;
	}

	/**
	 * Null or a value without a leading colon gives ""; ":8080" gives "8080".
	 */
	public static String stripColon(String portString) {
		if (startsWithColon(portString)) {
            portString = portString.substring(":".length());
		} else {
			portString = "";
		}
        return portString;
	}

    /**
     * Only values already starting with "b" get another one, so the single "b" stripped when
     * reading restores them; "bob" is stored as "bbob".
     */
    public static String addBPrefix(String string) {
		if (string.startsWith("b")) {
			return "b" + string;
		} else {
			return string;
		}
	}

    /**
     * Null also raises NumberFormatException, so it gives 0 like any unparsable text.
     */
    public static int parseIntOrZero(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

	public static void dial(MailMidlet source,
                                 String phoneNumber) {
		if (isBlank(phoneNumber)) {
			return;
		}
		if (!phoneNumber.startsWith("tel:")) {
			phoneNumber = "tel:" + phoneNumber;
		}
		try {
			if (source.launch(phoneNumber)) {
				// hide the panel
				source.goBack();
			}
		} catch (ConnectionNotFoundException e) {
			// calling isn't supported
			showAlertText(source, defaultTitle, AppContext.getString(236));
		}
	}

	/**
	 * Open a URL in the OS
	 * @param source the account
	 * @param url web URL
	 * @param useAccelerator whether to route the URL through the transcoding proxy
	 */
	public static void openUrl(MailMidlet source, String url, boolean useAccelerator) {
		String u;
		if (useAccelerator) {
			u = "http://www.google.com/gwt/n?u=" + CredentialStore.urlEncode(url);
		} else {
			u = url;
		}

		try {
			// An unsupported platform request takes the same path as a failed launch. The alert
			// names the URL as given, not the proxied one.
			if (!RmsCache.getListener().canPlatformRequest()) {
				throw new ConnectionNotFoundException();
			}
			if (source.launch(u)) {
				// hide the panel
				source.goBack();
			}
		} catch (ConnectionNotFoundException e) {
			// launching browsers isn't supported
			showAlertText(source, defaultTitle, replacePlaceholder(AppContext.getString(234), url, "URL"));
		} catch (SecurityException e) {
			// not permitted to launch the URL
			showAlertText(source, defaultTitle, AppContext.getString(235));
		}
	}

	public static Image getIcon(int iconId) {
		String resource = null;
		switch (iconId) {
            case 0:
                resource = "paperclip";
                break;
            case 1:
                resource = "star";
                break;
            case 2:
                resource = "read";
                break;
            case 3:
                resource = "unread";
                break;
            case 4:
                resource = "read_attachment";
                break;
            case 5:
                resource = "unread_attachment";
                break;
            case 6:
                resource = "login";
                break;
			case 7:
				resource = "update";
				break;
            case 8:
                resource = "call";
                break;
            case 9:
                resource = "gm_sm";
                break;
            case 10:
                resource = "PoweredByGoogle";
                break;
		}
		
		// Slots match icon ids 0 to 10. A failed load leaves the slot null and returns null, so
		// the load is retried on the next call.
		if (iconId >= 0 && iconId < iconCache.length && resource != null) {
			// load the image if necessary
			if (iconCache[iconId] == null) {
				try {
					iconCache[iconId] = (Draw.loadResourceImage("/" + resource + ".png"));
				} catch (IOException e) {
				}
			}
			
			// return the cached image
			return iconCache[iconId];
		}
		
		return null;
	}

	/** Title of error alerts. */
	public static final String errorAlert = defaultTitle;

	public static boolean isEmpty(String string) {
		return isBlank(string);
	}

	/**
	 * Short form of a sender name for menu labels: the first word of a name, or the user part of
	 * a bare address. "Jane Doe" gives "Jane", "jane@example.com" gives "jane".
	 */
	public static String shortName(String name) {
		return getUsername(nullToEmpty(name).trim());
	}

	/**
	 * Replaces every bare key in template (e.g. PERSON, X, URL) by value.
	 */
	public static String replace(String template, String value, String key) {
		if (template == null) {
			return null;
		}
		return replaceAll(template, key, nullToEmpty(value));
	}

	/** Same as replace. */
	public static String substitute(String template, String value, String key) {
		return replace(template, value, key);
	}

	public static Image icon(int iconId) {
		return getIcon(iconId);
	}

	/**
	 * Hands the address to the platform as a mailto: URL (MIDP has no address book of its own);
	 * the phone's handler offers to keep it among its contacts.
	 */
	public static void saveContact(MailMidlet source, String address) {
		if (isBlank(address)) {
			return;
		}
		openLink(source, "mailto:" + address);
	}

	/**
	 * One-line label of a contact value: the text of a link value, trimmed, with line breaks
	 * turned into spaces.
	 */
	public static String toLabel(String value) {
		return normalize(extractLinkText(nullToEmpty(value)));
	}

	/** Trimmed, with every run of whitespace turned into one space; null gives "". */
	public static String normalize(String text) {
		StringBuffer sb = new StringBuffer();
		String s = nullToEmpty(text).trim();
		boolean space = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
				space = true;
			} else {
				if (space) {
					sb.append(' ');
					space = false;
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Dials a number or tel: link. */
	public static void dialNumber(MailMidlet source, String number) {
		dial(source, number);
	}

	/** Decodes image bytes; null for missing or undecodable data. */
	public static Image createImage(byte[] data) {
		if (data == null) {
			return null;
		}
		return Draw.createImage(data, 0, data.length);
	}

	public static void showAlert(MailMidlet source, String title, String msg) {
		showAlertText(source, title, msg);
	}

	public static void showAlertWithListener(MailMidlet source, String title, String msg) {
		showAlertText(source, title, msg);
	}

	public static void appendFlags(String option, StringBuffer buffer) {
		appendFlag(option, buffer);
	}

	// throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable is rethrown unchanged, checked exceptions
		// included. The return type lets callers write "throw rethrow(t)"; it never returns
		// normally.
		throw (T) thrown;
	}
}
