/*
 * Each instance is one request. request registers the query in pending and starts a thread. Its
 * run opens the connection, reads the head string and dispatches it, then always releases the
 * connection and unregisters the query in finally. Listeners read the rest of the answer through
 * readText, readString, readBytes and readNext while run is still on the stack, so all reading
 * must finish inside onLoaded. The static cookie jar and lasting set are shared by every request
 * under the cookies lock; pending and showing are guarded by the pending lock.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * One request to the mail server and the reader of its answer. request sends the query on a
 * thread of its own, through AppContext's connection role, to the base address in the
 * application property "ServerUrl". The answer starts with a head string: "K" goes to the
 * listener, "E" marks an error (its text is kept) and goes to the listener too, "L" goes to the
 * login form and "U" (forced upgrade) to the upgrade screen. An optional-upgrade or block section
 * ("O" / "B") right after "K" goes to UpgradeScreen.syncState first.
 * The statics keep the cookie jar; the session cookie's value is the auth token.
 */
public final class DataSource implements RecordReader, Runnable {
    /** Status text of a thread request made without a cursor. */
    public static String defaultType = AppContext.getString(257);

    /** The cookie whose value is the session's auth token. */
    private static final String SESSION_COOKIE = "SID";
    /** Longer queries are sent as a POST body. */
    private static final int MAX_GET = 512;

    /** Cookie name to value. */
    private static final Hashtable cookies = new Hashtable();
    /** Names of the cookies the server gave an expiry, so they outlive the session. */
    private static final Hashtable lasting = new Hashtable();
    /** Queries in flight. */
    private static final Hashtable pending = new Hashtable();
    /** Requests in flight that show a status text. */
    private static int showing;

    private final String query;
    private final ResponseListener listener;
    private final String status;
    /**
     * Set by open and cleared by close. close is synchronized, so the close in dispatch or fail
     * and the one in release run one after the other.
     */
    private AppContext connection;
    private DataInputStream input;
    private boolean error;
    private String message;
    /**
     * One string that readText returns before reading the stream again; routeUpgrade fills it.
     */
    private String pushback;

    private DataSource(String query, ResponseListener listener, String status) {
        this.query = query;
        this.listener = listener;
        this.status = status;
    }

    /**
     * Sends query (e.g. "th=17a&v=c") and hands the answer to listener on a new thread; status,
     * when not null, is shown while the request runs. False when no server is configured or the
     * same query is still running.
     */
    public static boolean request(String query, ResponseListener listener, String status) {
        AppContext app = AppContext.getInstance();
        if (query == null || app == null || app.getAppProperty("ServerUrl") == null) {
            return false;
        }
        synchronized (pending) {
            // A query is refused while the same text is still in flight, so two quick identical
            // v=cl requests start only one. The key is the whole query, so queries that differ in
            // any parameter both run.
            if (pending.containsKey(query)) {
                return false;
            }
            pending.put(query, query);
        }
        // Each request gets its own thread, and the listener is called on that thread.
        new Thread(new DataSource(query, listener, status)).start();
        return true;
    }

    public void run() {
        // showing counts the requests that show a status text, so the loading indicator goes off
        // only when the last of them ends. For example, two overlapping requests raise it to 2,
        // and only the second to finish brings it to 0.
        if (status != null) {
            synchronized (pending) {
                showing++;
            }
            Display2.setStatus(status);
            Display2.setLoading(true);
        }
        try {
            String head = null;
            try {
                open();
                head = readText();
            } catch (Throwable t) {
                // A failure while connecting or reading the head is reported through fail, and
                // head stays null, so nothing is dispatched.
                fail(t);
            }
            if (head != null) {
                dispatch(head);
            }
        } catch (Throwable t) {
            // Anything thrown by dispatch or a listener is only logged here, and the finally block
            // still runs.
            Log.error("NET", t);
        } finally {
            // The release comes after the listener has returned, and it closes the stream and
            // connection the listener read from.
            release(this);
            boolean last;
            synchronized (pending) {
                pending.remove(query);
                // Only requests that raised the counter lower it.
                last = status != null && --showing == 0;
            }
            if (last) {
                Display2.setLoading(false);
                Display2.setStatus(null);
            }
        }
    }

    /** Connects, sends the cookies (and the body of a POST) and opens the answer. */
    private void open() throws IOException {
        AppContext app = AppContext.getInstance();
        String base = app.getAppProperty("ServerUrl");
        // Any stored AlwaysHTTPS entry, whatever its bytes, switches an http: base address to
        // https:; only the scheme changes.
        if (CredentialStore.lookup("AlwaysHTTPS") != null && base.startsWith("http:")) {
            base = "https:" + base.substring("http:".length());
        }
        // Sign-in and send always use POST, and so does any query longer than 512 characters. A
        // GET appends the query straight to the base address, so ServerUrl must end where a query
        // can follow.
        boolean post = hasParam("v=lg") || hasParam("v=sd") || query.length() > MAX_GET;
        connection = app.openConnection(post ? base : base + query, post);
        String cookie = cookieHeader();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (post) {
            // The body uses the default encoding. Values encoded by CredentialStore.encode are
            // ASCII, so their bytes are the same in any encoding.
            byte[] body = query.getBytes();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            DataOutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
        }
        int code = connection.getResponseCode();
        // Cookies are taken before the status check, so an answer that is not 200 can still set or
        // clear them.
        takeCookies();
        if (code != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        input = connection.openInputStream();
        app.markNetWorks(false);
    }

    private void dispatch(String head) throws IOException {
        // Only a "K" answer gets the upgrade check before the listener runs.
        if ("K".equals(head)) {
            routeUpgrade();
            if (listener != null) {
                listener.onLoaded(this);
            }
        } else if ("E".equals(head)) {
            // An "E" answer is closed right after its text is read, so the listener can use
            // getErrorText but not the stream.
            error = true;
            message = Util.readString(this);
            close();
            // For sign-in the message goes to the login form, and the listener is not called.
            if (hasParam("v=lg")) {
                LoginForm.showMessage(message);
            } else if (listener != null) {
                listener.onLoaded(this);
            }
        } else if ("L".equals(head)) {
            ((LoginForm) Display2.getInstance().getScreen(5)).loadState(this);
        } else if ("U".equals(head)) {
            UpgradeScreen.loadFrom(this);
        } else {
            // An unknown head is handled like a network failure, so the listener still receives an
            // error source.
            fail(new IOException("Unknown answer " + head));
        }
    }

    /**
     * Lets syncState take an "O" or "B" section at the start of the answer. It peeks one string
     * ahead through its reader, and that string is put back for the listener.
     */
    private void routeUpgrade() {
        // The AppContext wrapper reads from this source. Whatever string it peeked at after the
        // section is stored in pushback through Util.addBPrefix, so the next readText returns it
        // and the listener's reading resumes there.
        AppContext reader = new AppContext(this);
        try {
            UpgradeScreen.syncState(reader);
        } catch (Exception ex) {
            // an empty answer has no section
        }
        if (reader.hasString()) {
            try {
                pushback = Util.addBPrefix(reader.peekString());
            } catch (EOFException ex) {
            }
        }
    }

    /** The request failed before an answer: the login form or the listener is told. */
    private void fail(Throwable t) {
        error = true;
        // Falls back to the throwable's toString when it has no message.
        message = t.getMessage() != null ? t.getMessage() : t.toString();
        Log.error("NET", t);
        close();
        if (hasParam("v=lg")) {
            // A failed sign-in shows the fixed Util.loginError text, not the exception message.
            LoginForm.showMessage(Util.loginError);
        } else if (listener != null) {
            listener.onLoaded(this);
        }
    }

    private synchronized void close() {
        if (input != null) {
            AppContext.closeQuietly(input);
            input = null;
        }
        if (connection != null) {
            try {
                connection.closeConnection();
            } catch (IOException ex) {
            }
            connection = null;
        }
    }

    public String readText() throws IOException {
        // A pushed-back string is returned once and then cleared.
        String text = pushback;
        if (text != null) {
            pushback = null;
            return text;
        }
        DataInputStream in = input;
        // Reading after close, which includes after an "E" answer or a failure, throws
        // EOFException.
        if (in == null) {
            throw new EOFException();
        }
        return in.readUTF();
    }

    /** The next string, without its "b" escape. */
    public String readString() {
        return Util.readString(this);
    }

    /** Exactly n raw bytes. */
    public byte[] readBytes(int n) {
        byte[] data = new byte[n];
        try {
            stream().readFully(data);
        } catch (IOException ex) {
            // I/O errors become unchecked exceptions; if the listener lets one escape, run logs
            // it.
            throw new RuntimeException("readBytes: " + ex);
        }
        return data;
    }

    /** The next block: a 4-byte length, then that many bytes. */
    public byte[] readNext() {
        try {
            DataInputStream in = stream();
            // The length is a big-endian int read with readInt; for example, the bytes 00 00 00 03
            // followed by three bytes give an array of 3.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (IOException ex) {
            throw new RuntimeException("readNext: " + ex);
        }
    }

    private DataInputStream stream() throws IOException {
        DataInputStream in = input;
        if (in == null) {
            throw new EOFException();
        }
        return in;
    }

    /** Whether the request's query has the parameter s, e.g. "bu=". */
    public boolean hasParam(String s) {
        // The leading & makes a match count only at the start of a parameter, so "v=cl" matches
        // both "v=cl&q=a" and "a=1&v=cl" but not "xv=cl".
        return ("&" + query).indexOf("&" + s) != -1;
    }

    /** True for a failed request or an error answer. */
    public static boolean isError(DataSource source) {
        // A null source counts as an error.
        return source == null || source.error;
    }

    /** The text of an "E" answer or of the failure, null for a good answer. */
    public String getErrorText() {
        return message;
    }

    /** Closes the answer and the connection. */
    public static void release(DataSource source) {
        if (source != null) {
            source.close();
        }
    }

    /** The session token for the "at" parameter, "" before sign-in. */
    public static String authToken() {
        synchronized (cookies) {
            String token = (String) cookies.get(SESSION_COOKIE);
            return token == null ? "" : token;
        }
    }

    /** The "Cookie" request header, or null with an empty jar. */
    private static String cookieHeader() {
        synchronized (cookies) {
            if (cookies.isEmpty()) {
                return null;
            }
            StringBuffer header = new StringBuffer();
            Enumeration names = cookies.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (header.length() != 0) {
                    header.append("; ");
                }
                // Hashtable order is unspecified, so the order of cookies in the header can differ
                // between requests.
                header.append(name).append('=').append(cookies.get(name));
            }
            return header.toString();
        }
    }

    /**
     * Takes the "Set-Cookie" headers of the answer: "name=value; attributes". An empty value or
     * "Max-Age=0" removes the cookie; "Expires" or "Max-Age" marks it as lasting.
     */
    private void takeCookies() throws IOException {
        // Headers are walked by index until both the key and the value are null, which marks the
        // end of the indexed headers.
        for (int i = 0; ; i++) {
            String key = connection.getHeaderFieldKey(i);
            String value = connection.getHeaderField(i);
            if (key == null && value == null) {
                break;
            }
            // Header names are compared without regard to case.
            if (key == null || value == null || !key.toLowerCase().equals("set-cookie")) {
                continue;
            }
            int equals = value.indexOf('=');
            // A value without "=", or one that starts with "=", has no name and is ignored.
            if (equals <= 0) {
                continue;
            }
            int end = value.indexOf(';');
            if (end == -1) {
                end = value.length();
            }
            String name = value.substring(0, equals).trim();
            // For example, "SID=abc; Path=/" gives the name SID, the content abc and the
            // attributes "; path=/".
            String content = equals < end ? value.substring(equals + 1, end).trim() : "";
            String attributes = value.substring(end).toLowerCase();
            synchronized (cookies) {
                // Max-Age=0 is found as a substring of the lowercased attributes.
                if (content.length() == 0 || attributes.indexOf("max-age=0") != -1) {
                    cookies.remove(name);
                    lasting.remove(name);
                } else {
                    cookies.put(name, content);
                    // A cookie set again without an expiry loses its lasting mark.
                    if (attributes.indexOf("expires=") != -1
                        || attributes.indexOf("max-age=") != -1) {
                        lasting.put(name, name);
                    } else {
                        lasting.remove(name);
                    }
                }
            }
        }
    }

    /** Adds the cookies writeCookies wrote. */
    public static void readCookies(DataInput in) throws IOException {
        // The count is read as an unsigned short, matching writeShort in writeCookies. Cookies
        // read here overwrite any in the jar with the same name.
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            String value = in.readUTF();
            boolean last = in.readBoolean();
            synchronized (cookies) {
                cookies.put(name, value);
                if (last) {
                    lasting.put(name, name);
                } else {
                    lasting.remove(name);
                }
            }
        }
    }

    /**
     * Writes the session cookies (those without an expiry) when session is set and the lasting
     * ones when lasting is set: a count, then name, value and the lasting flag of each.
     */
    public static void writeCookies(DataOutput out, boolean session, boolean lastingToo)
        throws IOException {
        synchronized (cookies) {
            Hashtable chosen = new Hashtable();
            Enumeration names = cookies.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Each cookie is chosen by its group: lasting ones when lastingToo is set, the
                // others when session is set. For example, session true and lastingToo false
                // writes the SID cookie only if it had no expiry.
                if (lasting.containsKey(name) ? lastingToo : session) {
                    chosen.put(name, cookies.get(name));
                }
            }
            // Copying the choice first fixes the count, which has to be written before the
            // entries.
            out.writeShort(chosen.size());
            names = chosen.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                out.writeUTF(name);
                out.writeUTF((String) chosen.get(name));
                out.writeBoolean(lasting.containsKey(name));
            }
        }
    }

    /** Forgets every cookie, and with them the auth token. */
    public static void clear() {
        synchronized (cookies) {
            cookies.clear();
            lasting.clear();
        }
    }
}
