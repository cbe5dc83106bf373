/*
 * AppContext plays several roles, and the constructor used picks which fields a given object
 * relies on. create(midlet) builds the shared instance: it reads key codes and flags from the
 * application properties and wires up the store, image surface, fallback fonts and a secondary
 * context. Other constructors make a bitmap font cut from one character-strip image, an in-memory
 * byte store, a lookahead string reader over a source, or an HTTP connection wrapper whose opening
 * is throttled and can be routed through a gateway. Static state is shared by every object:
 * instance, the key codes, the preference table and the connection throttle. Constructors and
 * static methods that read instance need create to have run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.SecurityInfo;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppContext implements FontProvider, Session {
    /** Key codes, configurable through the application properties;
     * -9999 means the key is not set. */
    public static int backKey = -9999;
    public static int leftSoftKey = -9999;
    public static int middleSoftKey = -9999;
    public static int rightSoftKey = -9999;
    public static int menuKey = -9999;
    public static int selectKey = -9999;
    public static int talkKey = -9999;
    public static int clearKey = -9999;
    public static int upKey = -9999;
    public static int downKey = -9999;
    public static int leftKey = -9999;
    public static int rightKey = -9999;
    /** A second key that opens the menu ("AltMenuKey"). */
    public static int altMenuKey = -9999;
    /** The key that saves the focused sender as a contact ("ContactKey"). */
    public static int contactKey = -9999;

    /**
     * Set only when AltArrowKeys parses to exactly four numbers; getGameAction tests
     * upKey..rightKey only while this is true.
     */
    public static boolean altArrowKeysEnabled;
    public static boolean useNativeCommands;
    public static boolean reverseSoftKeys;
    public static boolean qwertyKeyboard;
    public static boolean useNativeMenus;

    /**
     * Serializes connection opening so that every thread honours the same nextConnectTime wait.
     */
    private static final Object connectLock = new Object();

    /**
     * Compared by exact match against the upper-cased protocol name in isTlsSupported.
     */
    private static final String[] secureProtocols = { "TLS", "SSL" };

    /**
     * Set once by the MIDlet-bound constructor and read by the static helpers, the locale code and
     * the store-sharing constructors.
     */
    private static AppContext instance;

    public ImageSurface images;
    private Image charTable;
    /**
     * The object Util.readString pulls strings from in the reader role; nothing is read until
     * hasString, peekString or nextString asks.
     */
    private Object source;
    private MIDlet midlet;
    public FontProvider fallback;
    /**
     * Sticky: once a read fails, every later readNext rethrows this same exception until
     * setCharset clears it.
     */
    private EOFException readError;
    private String resourceLocale;
    public Session store;
    public AppContext secondary;
    private String[] strings;
    /**
     * Has several uses. In the font role it holds the characters of charTable, left to right. In
     * the reader role it holds the buffered next string, null when nothing is buffered. On the
     * shared instance, detectLocale caches the detected locale here.
     */
    private String charset;
    private HttpConnection connection;
    public DataOutput logOutput;
    /**
     * Backs readStore, writeStore, removeStore and listStores; it exists only on objects built
     * with the three-boolean constructor.
     */
    private Hashtable memoryStore;
    // 1 = direct connection, 2 = through the WAP gateway
    private static int connectMode = 1;
    /** The WAP gateway, host or host:port ("GatewayHost"). */
    private static String gatewayHost = "10.0.0.172";
    /**
     * Time in milliseconds before which a new connection waits; it moves forward only after a slow
     * open.
     */
    private static long nextConnectTime;
    /**
     * Null until loadPrefs runs, so the first preference access reads the "Preferences" record.
     */
    private static Hashtable prefs;
    private static final Object prefsLock = new Object();
    /**
     * Set by putPrefBytes and cleared on load and save, so savePrefs writes only after a change.
     */
    private static boolean prefsDirty;
    /**
     * Together with resourceAvailable, caches the hasTestResource probe for the whole run, across
     * every object.
     */
    private static boolean resourceChecked;
    private static boolean resourceAvailable;
    /**
     * Backs getBytes and storeByteEntry, the Session byte-entry methods in the in-memory store
     * role.
     */
    private Hashtable byteCache;
    /**
     * Written first in the settings record; when saveSettings stores it as true, the stored login
     * is cleared.
     */
    public boolean pendingSync;
    public boolean netWorksEnabled;
    public boolean moreFlag;
    public boolean httpsEnabled;
    public boolean fontSetting;
    public boolean englishLocale;

    private AppContext(MIDlet midlet) {
        // Chains to the empty constructor rather than AppContext(), because that one reads
        // instance.store, which is not set yet.
        this(false, false);
        this.midlet = midlet;

        instance = this;

        store = new RmsCache();
        images = new ImageSurface();
        fallback = new AppContext(new NativeFonts());
        // Must come after store is assigned: AppContext() copies instance.store and checks it for
        // the "NetWorks" entry.
        secondary = new AppContext();

        // The MIDlet passed to create must be a MailMidlet, or this cast throws
        // ClassCastException.
        RmsCache.setListener((MailMidlet) this.midlet);

        // Special default key handling
        leftSoftKey = -6;
        rightSoftKey = -7;

        boolean j2me = "j2me".equals(System.getProperty("microedition.platform"));
        String distroChannel = getAppProperty("DistributionChannel");

        // Each getIntAppProperty call keeps the current value when the property is missing or not
        // a number, so unset keys stay -9999.
        backKey = getIntAppProperty("BackKey", backKey);
        leftSoftKey = getIntAppProperty("LeftSoftKey", leftSoftKey);
        middleSoftKey = getIntAppProperty("MiddleSoftKey", middleSoftKey);
        rightSoftKey = getIntAppProperty("RightSoftKey", rightSoftKey);
        reverseSoftKeys = getBoolAppProperty("ReverseSoftkeys", false);
        boolean chinaDistro = getBoolAppProperty("DistributionInChina", false);
        // Builds for China connect through the operator's WAP gateway.
        if (chinaDistro) {
            connectMode = 2;
        }
        String gateway = getAppProperty("GatewayHost");
        if (gateway != null && gateway.length() != 0) {
            gatewayHost = gateway;
        }
        qwertyKeyboard = getBoolAppProperty("QwertyKeyboard", false);

        // The swap runs after the properties are read, so it also reverses configured codes: with
        // the defaults, left becomes -7 and right becomes -6.
        if (reverseSoftKeys) {
            int tempKey = leftSoftKey;
            leftSoftKey = rightSoftKey;
            rightSoftKey = tempKey;
        }

        menuKey = getIntAppProperty("MenuKey", menuKey);
        selectKey = getIntAppProperty("SelectKey", selectKey);
        talkKey = getIntAppProperty("TalkKey", talkKey);
        clearKey = getIntAppProperty("ClearKey", clearKey);
        altMenuKey = getIntAppProperty("AltMenuKey", altMenuKey);
        contactKey = getIntAppProperty("ContactKey", contactKey);

        useNativeCommands = getBoolAppProperty("UseNativeCommands", true);
        useNativeMenus = getBoolAppProperty("UseNativeMenus", false);

        int[] altNumberKeys =
          parseIntList(12, getAppProperty("AltNumberKeys"));
        
        // Yields values in the order up, left, down, right. For example "50,52,56,54" gives upKey
        // 50, leftKey 52, downKey 56 and rightKey 54. Any other count gives null and leaves the
        // arrows unset.
        int[] altArrowKeys =
          parseIntList(4, getAppProperty("AltArrowKeys"));

        if (altArrowKeys != null) {
            altArrowKeysEnabled = true;
            upKey = altArrowKeys[0];
            leftKey = altArrowKeys[1];
            downKey = altArrowKeys[2];
            rightKey = altArrowKeys[3];
        }

        // Native menus require native commands
        if (useNativeMenus && !useNativeCommands) {
            useNativeCommands = true;
        }

    }

    public AppContext(FontProvider fallback) {
        // Wraps another FontProvider; createFont on this object delegates the glyph font to it.
        this.fallback = fallback;
    }

    private AppContext(String imageName,
                       Image charTable,
                       String charset) {
        // The image named by imageName is loaded on first use through loadCharTable, unless a
        // table is given here.
        this.charTable = charTable;
        this.resourceLocale = imageName;
        this.charset = charset;
        CredentialStore.register(this);
    }

    public AppContext(String imageName, String charset) {
        // With no table, the first charAdvance, charHeight or drawChar call loads the image from
        // the shared instance's images.
        this(imageName, null, charset);
    }

    public AppContext(Object source) {
        // Builds a reader over source; the first string is fetched lazily by hasString, peekString
        // or nextString.
        this.source = source;
    }

    public AppContext(Session store) {
        this.store = store;
    }

    public AppContext() {
        this(false);
    }

    public AppContext(boolean appContext) {
        // Shares the shared instance's store; netWorksEnabled reflects whether markNetWorks has
        // ever stored its marker there.
        store = instance.store;
        netWorksEnabled = store.getBytes("NetWorks") != null;
    }

    public AppContext(boolean d1, boolean d2) {
    }

    public AppContext(boolean d1, boolean d2, boolean d3) {
        // An in-memory Session: byte entries and store records live only in these two tables and
        // are lost with the object.
        byteCache = new Hashtable();
        memoryStore = new Hashtable();
    }

    public AppContext(boolean d1, boolean d2, boolean d3, boolean d4) {
        // getLocale below may load /strings.dat, so this constructor throws RuntimeException when
        // that resource is missing.
        englishLocale = true;
        fontSetting = true;
        moreFlag = true;

        String locale = getLocale();
        if (!"en".equals(locale)) {
            englishLocale = false;
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static String getString(int index) {
        // Called for its side effect: the first call loads the string table for the detected
        // locale. An index outside the table throws ArrayIndexOutOfBoundsException.
        getLocale();
        return instance.strings[index];
    }

    /** Same as getString. */
    public static String getText(int index) {
        return getString(index);
    }

    public Session getStore() {
        return store;
    }

    /** Same as getStore. */
    public Session getSession() {
        return store;
    }

    /** Same as getStore. */
    public Session getStorage() {
        return store;
    }

    public AppContext getSecondary() {
        return secondary;
    }

    public ImageSurface getImages() {
        return images;
    }

    public FontProvider getFallback() {
        return fallback;
    }

    public boolean isNetWorksEnabled() {
        return netWorksEnabled;
    }

    public boolean hasDataSource() {
        // True only in the reader role when source is a DataSource.
        return source instanceof DataSource;
    }

    public boolean isHttps() {
        // False when no connection has been opened.
        return connection instanceof HttpsConnection;
    }

    public boolean hasString() {
        // Reads at most one string ahead. An end-of-data EOFException is swallowed, and the answer
        // is whether a string is now buffered.
        if (charset != null) {
            return true;
        }

        try {
            readNext();
        } catch (EOFException ex) {
            // pass
        }

        if (charset != null) {
            return true;
        } else {
            return false;
        }
    }

    public String peekString() throws EOFException {
        // Does not consume the string. When nothing can be read, it throws the stored readError,
        // so repeated calls keep failing the same way.
        if ((charset == null) && (readNext() == null)) {
            throw readError;
        }
        return charset;
    }

    private String readNext() throws EOFException {
        // Fail fast after an earlier error, without touching source again.
        if (readError != null) {
            throw readError;
        }
        try {
            charset = Util.readString(source);
        } catch (Exception ex) {
            // Any exception, not just EOF, ends the data and is kept for later calls.
            readError = toEOF(ex);
            charset = null;
        }
        return charset;
    }

    /** Any failure to read the next string counts as the end of the data. */
    static EOFException toEOF(Exception ex) {
        // For example, an IOException with message "x" becomes an EOFException whose message is
        // "java.io.IOException: x".
        if (ex instanceof EOFException) {
            return (EOFException) ex;
        }
        return new EOFException(ex.toString());
    }

    public int getResponseCode() throws IOException {
        // This and the other connection methods down to setRequestProperty delegate to connection.
        // It is set only on objects built through openConnection or the URL constructor; on any
        // other object it is null and these calls throw.
        return connection.getResponseCode();
    }

    public void closeConnection() throws IOException {
        connection.close();
    }
    
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public DataOutputStream openOutputStream() throws IOException {
        return connection.openDataOutputStream();
    }

    public DataInputStream openInputStream() throws IOException {
        return connection.openDataInputStream();
    }

    public String getHeaderField(int index) throws IOException {
        return connection.getHeaderField(index);
    }

    public String getHeaderFieldKey(int index) throws IOException {
        return connection.getHeaderFieldKey(index);
    }

    public String getHeaderField(String name) throws IOException {
        return connection.getHeaderField(name);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        connection.setRequestProperty(key, value);
    }

    /** Retrieves the protocol name used for the connection, iff
     * it is an HTTPS connection and the handset is not a Nokia.
     * @return the protocol name if this is an HTTPS connection, else null
     */
    public String getTlsProtocol() {
        if (isNotNokia()){
            try {
                if (connection instanceof HttpsConnection) {
                    SecurityInfo sec = 
                        ((HttpsConnection) connection).getSecurityInfo();
                    if (sec != null) {
                        return sec.getProtocolName();
                    }
                }
            } catch (IOException ex) {
            }
        }
        return null;
    }

    private static boolean isNotNokia(){
        // The match is a case-insensitive substring test on the platform property. A missing
        // property counts as not matching.
        String phoneModel = System.getProperty("microedition.platform");
        if (phoneModel != null && phoneModel.toLowerCase().indexOf("nokia") != -1) {
            return false;
        } else {
            return true;
        }
    }

    /** Checks if this is a TLS (Transport-Layer Security) connection,
     * ie. connecting with HTTPS (not just regular HTTP).
     * On Nokia handsets only the connection type is checked.
     * @return true iff.
     * there is an HTTPS connection and it uses SSL or TLS
     */
    public boolean isTlsSupported() {
        if (!isNotNokia()) {
            return isHttps();
        }
        String tlsVersion = getTlsProtocol();
        if (tlsVersion != null) {
            // Upper-cased so that "tls" matches too. The comparison is exact, so a name such as
            // "TLSv1" does not count.
            tlsVersion = tlsVersion.toUpperCase();
            for (int lcv = 0; lcv < secureProtocols.length; ++lcv) {
                if (secureProtocols[lcv].equals(tlsVersion)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks once whether the "/test.jpg" resource can be loaded. */
    public boolean hasTestResource() {
        // The outcome is cached in static fields, so /test.jpg is loaded at most once per run,
        // whichever object asks.
        if (!resourceChecked) {
            try {
                Resources.load("/test.jpg");
                resourceAvailable = true;
            } catch (Exception ex) {
                resourceAvailable = false;
            }
            resourceChecked = true;
        }
        return resourceAvailable;
    }
    
    /** Maps a key code to a game action, honouring the configured
     * alternative arrow keys and the select key. */
    public int getGameAction(Object canvas, int keyCode) {
        // Check order matters. Configured arrow keys win even over a soft key or digit code. Soft
        // keys and '0'..'9' map to 0 before selectKey is tested. canvas must be a Canvas, and a
        // code it rejects maps to 0.
        if (AppContext.altArrowKeysEnabled) {
            if (keyCode == upKey) return Canvas.UP;
            if (keyCode == downKey) return Canvas.DOWN;
            if (keyCode == leftKey) return Canvas.LEFT;
            if (keyCode == rightKey) return Canvas.RIGHT;
        }
        // Soft keys and digit keys have no game action
        if (keyCode == AppContext.leftSoftKey ||
            keyCode == AppContext.rightSoftKey ||
            isDigitKey(keyCode)) {
            return 0;
        }
        if (keyCode == AppContext.selectKey) {
            return Canvas.FIRE;
        }
        try {
            return ((Canvas) canvas).getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Same as getGameAction: the key type a key code is handled as. */
    public int getKeyType(Object canvas, int keyCode) {
        return getGameAction(canvas, keyCode);
    }

    /**
     * The call key belongs to the phone: screens mark it handled and do nothing with it.
     */
    public static boolean isSystemKey(int keyCode) {
        // Without the -9999 check, an unset talkKey would make the code -9999 count as a system
        // key.
        return keyCode != -9999 && keyCode == talkKey;
    }

    public synchronized boolean markNetWorks(boolean direct) {
        // Returns false when the flag is already set and the call is not direct. Otherwise it sets
        // the flag and stores a one-byte marker, which later AppContext(boolean) objects detect.
        if (netWorksEnabled && !direct) {
            return false;
        }
        netWorksEnabled = true;
        store.storeByteEntry("NetWorks", new byte[] { 0 });
        return true;
    }

    public boolean isFireKey(Object canvas, int keyCode) {
        // Tested first so the select key counts as fire even when it shares a code with a soft
        // key, a digit or a configured arrow, which getGameAction maps elsewhere.
        if (keyCode == selectKey) {
            return true;
        }
        if (getGameAction(canvas, keyCode) != Canvas.FIRE) {
            return false;
        }
        return true;
    }

    public static boolean isBlank(String item) {
        // True for null and for the empty string.
        if (item != null) {
            if (item.length() != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isTrue(String flag) {
        // Exact and case-sensitive: "T" is true, but "t" and "true" are false.
        return "T".equals(flag);
    }

    public static boolean isLetterKey(int key) {
        // Rejects negative codes such as soft keys, and codes above the char range before the
        // cast. Without that check, 65601 would wrap to 'A' and count as a letter.
        if (key <= 0) {
          return false;
        }
        if (key > 0xffff) {
          return false;
        }
        char theChar = (char) key;
        return (Character.isLowerCase(theChar)
                || Character.isUpperCase(theChar));
    }

    public static boolean isDigitKey(int key) {
        int digit = -1;
        // Only ASCII '0'..'9', codes 48 to 57, count as digits.
        if ((key >= '0') && (key <= '9')) {
            digit = key - '0';
        }
        return digit != -1;
    }

    public static boolean isAlphanumeric(int key) {
        return isLetterKey(key) || isDigitKey(key);
    }

    public static void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    public static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    public static int toInt(String value) throws IOException {
        // NumberFormatException becomes IOException, so a bad number fails through the caller's
        // I/O error path.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static long toLong(String value) throws IOException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int charAdvance(char ch) {
        // Glyphs are fixed width: the table width divided by the character count. An 80-pixel
        // strip of 10 characters gives 8. Returns -1 for a character that is not in the strip.
        Image charTable = loadCharTable();
        if (containsChar(ch)) {
            return charTable.getWidth()
                   / charset.length();
        } else {
            return -1;
        }
    }

    public int charHeight(char ch) {
        // Every glyph is as tall as the whole strip image.
        Image charTable = loadCharTable();
        if (containsChar(ch)) {
            return charTable.getHeight();
        } else {
            return -1;
        }
    }

    /**
     * Loads lazily from the shared instance's images. A failure surfaces as an unchecked
     * RuntimeException, and charTable stays null, so the next call tries again.
     */
    private Image loadCharTable() {
        if ((charTable == null) && (resourceLocale != null)) {
            try {
                charTable = instance.images.loadImage(resourceLocale);
            } catch (IOException ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return charTable;
    }

    public boolean containsChar(char ch) {
        // charset must already be set, as it is in the font role; otherwise this throws.
        return charset.indexOf(ch) >= 0;
    }

    /** Draws a single character cut out of the character table image. */
    public boolean drawChar(char ch, Graphics target, int x, int y) {
        // The whole strip is drawn shifted left by index times width, clipped to one glyph cell.
        // For 'c' at index 2 with width 8, the image goes to x-16 and the clip covers x to x+8. A
        // one-character strip is drawn unclipped.
        int width = charAdvance(ch);
        int height = charHeight(ch);
        int index = charset.indexOf(ch);
        int offset = index * width;
        if (index >= 0) {
            Image table = loadCharTable();
            if (charset.length() != 1) {
                int clipX = target.getClipX();
                int clipY = target.getClipY();
                int clipWidth = target.getClipWidth();
                int clipHeight = target.getClipHeight();
                // clipRect intersects with the current clip, which is why the saved clip is
                // restored right after drawing.
                target.clipRect(x, y, width, height);
                target.drawImage(table, x - offset, y, Graphics.TOP | Graphics.LEFT);
                target.setClip(clipX, clipY, clipWidth, clipHeight);
                return true;
            }
            target.drawImage(table, x, y, Graphics.TOP | Graphics.LEFT);
            return true;
        }
        return false;
    }

    public int sizeOfStore(String identifier) {
        // Returns -1 when the record is absent, so an empty record (0) can be told apart.
        byte[] data = readStore(identifier);
        if (data == null) {
            return -1;
        } else {
            return data.length;
        }
    }

    public long getLength() {
        return connection.getLength();
    }

    public byte[] readStore(String identifier) {
        return (byte[]) memoryStore.get(identifier);
    }

    public int replaceStore(byte[] data, String identifier) {
        return writeStore(data, identifier);
    }

    public byte[] getBytes(String identifier) {
        return (byte[]) byteCache.get(identifier);
    }

    /**
     * A null value deletes the key. The result is true in every case.
     */
    public boolean storeByteEntry(String identifier, byte[] data) {
        if (data != null) {
            byteCache.put(identifier, data);
        } else {
            byteCache.remove(identifier);
        }
        return true;
    }

    /**
     * Nothing to flush for the in-memory tables.
     */
    public void commit() {
    }

    public byte[] load(String identifier) {
        return getBytes(identifier);
    }

    public byte[] lookup(String identifier) {
        return getBytes(identifier);
    }

    public boolean store(String identifier, byte[] data) {
        return storeByteEntry(identifier, data);
    }

    /**
     * Stores the entry, then calls commit, which on this class does nothing.
     */
    public boolean save(byte[] data, String identifier) {
        boolean stored = storeByteEntry(identifier, data);
        commit();
        return stored;
    }

    public synchronized int writeStore(byte[] data,
                                           String identifier) {
        // Hashtable rejects null, so null data throws NullPointerException. The return value is
        // the stored byte count.
        memoryStore.put(identifier, data);
        return data.length;
    }

    public synchronized boolean removeStore(String identifier) {
        if (memoryStore.containsKey(identifier)) {
            memoryStore.remove(identifier);
            return true;
        }
        return false;
    }

    public synchronized String[] listStores(String prefix) {
        // Hashtable enumeration order is unspecified, so the returned names come in no fixed
        // order. An empty prefix returns every name.
        Vector keys = new Vector();
        Enumeration keyEnumeration = memoryStore.keys();
        while (keyEnumeration.hasMoreElements()) {
            String key = (String) keyEnumeration.nextElement();
            if (key.startsWith(prefix)) {
                keys.addElement(key);
            }
        }
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    public boolean putPrefBytes(String key,
                                byte[] bytes) {
        // The table is loaded first so the rest of the stored entries are kept. A null value
        // removes the key. The result is false whatever happens.
        synchronized (prefsLock) {
            loadPrefs();
            prefsDirty = true;
            if (bytes != null) {
                prefs.put(key, bytes);
            } else {
                prefs.remove(key);
            }
        }
        return false;
    }

    public byte[] getPrefBytes(String identifier) {
        synchronized (prefsLock) {
            loadPrefs();
            return (byte[]) prefs.get(identifier);
        }
    }

    /** Load stored preferences from flash. */
    private void loadPrefs() {
        // Record layout: an unsigned short count, then for each entry a UTF key, an unsigned short
        // length and that many bytes. A read error keeps the entries read so far. A missing record
        // is reserved as 2000 zero bytes, and on a later load those read back as a count of zero.
        synchronized(prefsLock) {
            if (prefs == null) {
                byte[] prefsData = store.readStore("Preferences");
                if (prefsData != null) {
                    DataInput prefDataStream =
                      new DataInputStream(
                        new ByteArrayInputStream(prefsData));
                    Hashtable loadedPrefs = new Hashtable();
                    try {
                        int numPrefs = prefDataStream.readUnsignedShort();
                        for (int lcv = 0; lcv < numPrefs; ++lcv) {
                            String key = prefDataStream.readUTF();
                            byte[] values =
                              new byte[prefDataStream.readUnsignedShort()];
                            prefDataStream.readFully(values);
                            loadedPrefs.put(key, values);
                        }
                    } catch (IOException ex) {
                        Log.error("FLASH", ex);
                    }
                    prefs = loadedPrefs;
                } else {
                    // reserve space for the preferences record
                    store.writeStore(new byte[2000], "Preferences");
                    prefs = new Hashtable();
                }
                prefsDirty = false;
            }
        }
    }

    /** Save stored preferences to flash. */
    public void savePrefs() {
        // Writes the layout loadPrefs reads, with null values stored as empty arrays. Output of
        // 2000 bytes or less is zero-padded to exactly 2000, so the record keeps a fixed size.
        // Longer output is written as it is.
        synchronized (prefsLock) {
            if (!prefsDirty) {
                return;
            }
            try {
                ByteArrayOutputStream byteStream
                  = new ByteArrayOutputStream();
                DataOutput prefsStream
                  = new DataOutputStream(byteStream);
                
                prefsStream.writeShort(prefs.size());
                Enumeration k = prefs.keys();
                while (k.hasMoreElements()) {
                    String key = (String) k.nextElement();
                    byte[] values = (byte[]) prefs.get(key);
                    if (values == null) {
                        values = new byte[0];
                    }
                    prefsStream.writeUTF(key);
                    prefsStream.writeShort(values.length);
                    prefsStream.write(values);
                }
                byte[] prefsData = byteStream.toByteArray();

                // if we have space, pad out to 2000 bytes
                if (prefsData.length <= 2000) {
                    byte[] paddedData = new byte[2000];
                    System.arraycopy(prefsData,0,paddedData,0,prefsData.length);
                    prefsData = paddedData;
                }

                store.writeStore(prefsData, "Preferences");
            } catch (IOException ex) {
                Log.error("FLASH", ex);
            }
            prefsDirty = false;
        }
    }

    /**
     * hasString runs first, so a pending string may be read from source before being overridden.
     * Clearing readError lets later readNext calls read again.
     */
    public void setCharset(String charset) {
        hasString();
        this.charset = charset;
        this.readError = null;
    }

    public AppContext openConnection(String urlString,
                                  boolean postFlag) throws IOException {
        return new AppContext(urlString, postFlag, connectMode, null);
    }

    public AppContext(String urlString, boolean postFlag,
                      int connectMode, ImageSurface surface)
      throws IOException {
        this(urlString, postFlag, connectMode);
    }

    private AppContext(String urlString, boolean postFlag,
                       int connectMode) throws IOException {
        // The lock covers only the wait and the open; setting the request method happens outside
        // it.
        synchronized(connectLock) {
            long now;
            // Loops because sleep can wake early or be interrupted. An interrupt simply leads to
            // another wait.
            while ((now = System.currentTimeMillis()) < nextConnectTime) {
                try {
                    Thread.sleep(nextConnectTime - now);
                } catch (InterruptedException ex) {
                }
            }
            long initialTime = System.currentTimeMillis();
            if (connectMode == 2) {
                // connect through the gateway, passing the real host in X-Online-Host
                int protocolIndex = urlString.indexOf("//");
                int hostIndex = protocolIndex + 2;
                int pathIndex = urlString.indexOf("/", hostIndex);
                String hostPortString = urlString.substring(protocolIndex + 2,
                                                            pathIndex);
                connection = (HttpConnection) Connector.open(
                               urlString.substring(0, hostIndex) + gatewayHost
                               + (gatewayHost.indexOf(":") == -1 ? ":" + 80 : "")
                               + urlString.substring(pathIndex),
                               Connector.READ_WRITE, true);
                if (hostPortString.indexOf(":") == -1) {
                    hostPortString += ":" + 80;
                }
                connection.setRequestProperty("X-Online-Host", hostPortString);
            } else {
                connection = (HttpConnection) Connector.open(urlString,
                                                 Connector.READ_WRITE, true);
            }
            long finalTime = System.currentTimeMillis();
            // An open slower than 250 ms makes the next one wait until 4 seconds after this one
            // finished.
            if (finalTime - initialTime > 250) {
                nextConnectTime = System.currentTimeMillis() + 4000;
            }
        }
        connection.setRequestMethod(postFlag
                               ? HttpConnection.POST : HttpConnection.GET);
    }

    public static String normalizeLocale(String original) {
        // Splits on '-' or '_', keeps a two-letter language in lower case plus a two-letter region
        // in upper case, and drops the rest. "en-us" gives "en_US", "pt_BR_x" gives "pt_BR" and
        // "zh-Hant-TW" gives "zh". A null input or a language code that is not two letters gives
        // "en".
        if (original != null) {
            original = original.replace('-', '_');
            int originalLength = original.length();
            int segments = 0;
            int startPos = 0;
            for (int nextPos = original.indexOf('_', startPos);
                 nextPos != -1 && nextPos < originalLength;
                 nextPos = original.indexOf('_', startPos)) {
                startPos = nextPos + 1;
                ++segments;
            }
            startPos = 0;
            String[] localeSegments = new String[segments+1];
            for (int segmentIndex = 0;
                 segmentIndex < segments;
                 ++segmentIndex) {
                int nextPos = original.indexOf('_', startPos);
                localeSegments[segmentIndex]
                  = original.substring(startPos, nextPos);
                startPos = nextPos + 1;
            }
            localeSegments[segments]
              = original.substring(startPos);
            if (localeSegments[0].length() == 2) {
                original = localeSegments[0].toLowerCase();
                if ((localeSegments.length >= 2) &&
                    (localeSegments[1].length() == 2)) {
                    original += ("_" + localeSegments[1].toUpperCase());
                }
            } else {
                original = "en";
            }
        } else {
            original = "en";
        }

        return original;
    }

    public static synchronized void loadStrings(String preferLocale) {
        // A missing resource is fatal, and a malformed one becomes a RuntimeException as well; the
        // stream is closed either way. loadStringTable also sets resourceLocale as a side effect.
        InputStream input = Resources.getStream("".getClass(),
                                     "/strings.dat");
        if (input == null) {
            // No localized strings available
            throw new RuntimeException("Missing /strings.dat");
        } else {
            try {
                instance.strings = loadStringTable(preferLocale, input);
            } catch (IOException ex) {
                throw new RuntimeException("/strings.dat: "
                                           + ex.getMessage());
            } finally {
                closeQuietly(input);
            }
        }
    }

    public static synchronized String getLocale() {
        // resourceLocale stays null until a string table is loaded, so it also marks whether
        // getString can work yet.
        if (instance.resourceLocale == null) {
            loadStrings(detectLocale());
        }

        return instance.resourceLocale;
    }

    /**
     * Load string resources from stream for the locale that best
     * matches the given one.
     *
     * @param prefLocale user-set locale
     * @exception IOException if the string table is malformed or empty.
     */
    public static synchronized String[] loadStringTable(String prefLocale, InputStream stream) throws IOException {
        // Header: an unsigned short signature, the string count and the locale count. Each locale
        // entry is a UTF name and an int offset, scored 4 for an exact match, 3 when the preferred
        // locale starts with it, 2 when it shares the two-letter language, and 1 for the first
        // entry. Ties keep the earlier entry. With "fr_ca" and entries "en", "fr", "fr_fr", the
        // scores are 1, 3, 2, so "fr" wins.
        prefLocale = normalizeLocale(prefLocale).toLowerCase();
        // Safe to cut two characters, because normalizeLocale always returns at least two.
        String secLocale = prefLocale.substring(0, 2);
        DataInput data = new DataInputStream(stream);

        int signature = data.readUnsignedShort();
        if (signature != 64178) {
            throw new IOException("Bum string resources signature");
        }

        int numStrings = data.readUnsignedShort();
        int entries = data.readUnsignedShort();
        if (entries < 1 || numStrings < 1) {
            throw new IOException("Bum string resources");
        }
        int i;
        int bestVal = -1;
        String bestLocale = null;
        int tableOffset = 0;
        for (i = 0; i < entries; ++i) {
            String thisLocale = data.readUTF();
            String thisLocaleLC = thisLocale.toLowerCase();
            int thisOffset = data.readInt();
            int thisVal = 0;

            if (prefLocale.equals(thisLocaleLC)) {
                thisVal = 4;
            } else if (prefLocale.startsWith(thisLocaleLC)) {
                thisVal = 3;
            } else if (thisLocaleLC.startsWith(secLocale)) {
                thisVal = 2;
            } else if (i == 0) {
                thisVal = 1;
            }

            if (thisVal > bestVal) {
                bestVal = thisVal;
                bestLocale = thisLocale;
                tableOffset = thisOffset;
            }
        }
        if (bestVal == -1) {
          throw new IOException("Empty string resources");
        }
        instance.resourceLocale = bestLocale;
        CredentialStore.skipBytes(data, tableOffset);

        String[] strings = new String[numStrings];
        for (i = 0; i < numStrings; ++i) {
            strings[i] = data.readUTF();
        }
        return strings;
    }

    /**
     * @return current user's locale - or best guess anyway
     */
    public static synchronized String detectLocale() {
        String prefLocale, appLocale;
        // Computed once and cached in the shared instance's charset. A device locale of "en"
        // defers to DownloadLocale. A bare device language defers to a DownloadLocale with that
        // language, so "de" with "de_AT" gives "de_AT". Otherwise the device locale wins. A
        // missing DownloadLocale normalizes to "en".
        if (instance.charset == null) {
            prefLocale = normalizeLocale(System.getProperty(
                                           "microedition.locale"));
            appLocale = normalizeLocale(instance.getAppProperty(
                                           "DownloadLocale"));
            if ("en".equals(prefLocale)) {
                instance.charset = appLocale;
            } else if ((prefLocale.length() == 2)
                       && appLocale.startsWith(prefLocale)) {
                instance.charset = appLocale;
            } else {
                instance.charset = prefLocale;
            }
        }
        return instance.charset;
    }

    public final FontFace createFont(int size, boolean plain,
                                   boolean upright, int color,
                                   boolean underlined) {
        // Only sizes 2 and 3 are kept; any other size maps to 1.
        int fontSize = 1;
        if (size == 3) {
            fontSize = 3;
        } else if (size == 2) {
            fontSize = 2;
        }

        FontFace font = fallback.createFont(size, plain,
                                               upright, color, underlined);
        // color and underlined go only to the fallback, so fonts that differ only in them get the
        // same descriptor.
        String localDescriptor = (getLocale() + "_"
                                  + size + "_"
                                  + plain + "_"
                                  + upright
                                  + font.getClass());
        return new LocaleFont(font, localDescriptor,
                                          fontSize,
                                          1);
    }

    private static int[] parseIntList(int count, String list) {
        // Succeeds only with exactly count comma-separated integers. With count 3, "1,2,3" gives
        // {1,2,3}, "1,2" gives null, and "1,2,3,4" overflows the array and gives null. A
        // non-number is logged and also ends in null.
        if (list != null && list.length() != 0) {
            try {
                int start = 0;
                int found = 0;
                int[] values = new int[count];
                while (true) {
                    int comma = list.indexOf(",", start);
                    if (comma == -1) {
                        break;
                    }
                    values[found] = Integer.parseInt(list.substring(start, comma));
                    found++;
                    start = comma + 1;
                }
                values[found] = Integer.parseInt(list.substring(start));
                if (found + 1 != count) {
                    return null;
                }
                return values;
            } catch (NumberFormatException ex) {
                Log.error("CONFIG", ex);
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.error("CONFIG", ex);
                return null;
            }
        }
        return null;
    }

    /** Reads a preference ("SettingsStore") vector */
    public void loadSettings(boolean fromFlash) throws IOException {
        // Reads what saveSettings writes: three booleans, the history count, that many encoded UTF
        // entries, then an int telling how many trailing booleans follow. Reading from flash goes
        // through CredentialStore; otherwise the bytes come from the shared store. A missing
        // record passes null history to History.
        DataInput prefStream = null;
        Vector prefVector = new Vector();
        int prefsSize = 0;
        if (!fromFlash) {
            byte[] prefsData = instance.store.getBytes("SettingsStore");
            if (prefsData != null) {
                prefStream = new DataInputStream(
                                  new ByteArrayInputStream(prefsData));
            }
        } else {
            prefStream = CredentialStore.openInput("SettingsStore");
        }
        if (prefStream != null) {
            pendingSync = prefStream.readBoolean();
            fontSetting = prefStream.readBoolean();
            englishLocale = prefStream.readBoolean();
            int historyLength = prefStream.readInt();

            int i = 0;
            while (i < historyLength) {
                ++i;
                prefVector.addElement(
                   History.decode(prefStream.readUTF()));
            }
            try {
                // A record that ends before this int counts as having no trailing fields, so
                // moreFlag and netWorksEnabled keep their current values.
                prefsSize = prefStream.readInt();
            } catch (Exception ex) {
                prefsSize = 0;
            }
            if (prefsSize >= 2) {
                moreFlag = prefStream.readBoolean();
                netWorksEnabled = prefStream.readBoolean();
            }
        } else {
            prefVector = null;
        }
        
        httpsEnabled =
            (CredentialStore.lookup("AlwaysHTTPS") != null);

        FontFactory.apply(fontSetting);
        History.setEntries(prefVector);
        History.refresh();
    }

    /**
     * Returns the previous output so the caller can restore it; null turns off logging in
     * nextString.
     */
    public DataOutput swapLogOutput(DataOutput newLogOutput) {
        DataOutput old = logOutput;
        logOutput = newLogOutput;
        return old;
    }

    public void persistState() throws IOException {
        // Consumes one string, writing it to logOutput when one is set.
        nextString();
    }

    public static AppContext create(MIDlet midlet) {
        return new AppContext(midlet);
    }

    public String getAppProperty(String appProperty) {
        // Only the MIDlet-bound instance has a midlet; on any other object this throws.
        return midlet.getAppProperty(appProperty);
    }

    public static boolean getAppBoolean(String appProperty,
                                        boolean defaultValue) {
        return instance.getBoolAppProperty(appProperty, defaultValue);
    }

    public boolean getBoolAppProperty(String propertyName,
                                      boolean defaultValue) {
        String value = getAppProperty(propertyName);
        if (value != null) {
            if ("true".equals(value)) {
                return true;
            } else if ("false".equals(value)) {
                return false;
            }
        }
        return defaultValue;
    }

    public int getIntAppProperty(String propertyName,
                                 int defaultValue) {
        String value = getAppProperty(propertyName);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return defaultValue;
    }

    public void saveSettings(boolean commit) {
        // Writes the layout loadSettings reads. The trailing count 2 announces the two extra
        // booleans. AlwaysHTTPS gets one byte when enabled and null otherwise. The store commits
        // only when asked. Any failure is logged and not thrown.
        try {
            Vector history = null;
            ByteArrayOutputStream prefsStream =
              new ByteArrayOutputStream();
            DataOutputStream prefDataStream =
              new DataOutputStream(prefsStream);
            prefDataStream.writeBoolean(pendingSync);
            prefDataStream.writeBoolean(fontSetting);
            prefDataStream.writeBoolean(englishLocale);
            history = History.getEntries();
            prefDataStream.writeInt((history == null) ? 0 : history.size());
            if (history != null) {
                for (int i = 0; i < history.size(); ++i) {
                    prefDataStream.writeUTF(
                      History.encode((String) history.elementAt(i)));
                }
            }
            prefDataStream.writeInt(2);
            prefDataStream.writeBoolean(moreFlag);
            prefDataStream.writeBoolean(netWorksEnabled);

            Session currentStore = instance.store;
            currentStore.storeByteEntry("SettingsStore", prefsStream.toByteArray());
            byte[] httpsFlag = null;
            if (httpsEnabled) {
                httpsFlag = new byte[] { 1 };
            }
            currentStore.storeByteEntry("AlwaysHTTPS", httpsFlag);
            if (commit) {
                currentStore.commit();
            }


            prefsStream.close();
            prefDataStream.close();

            if (pendingSync) {
                // Runs only after the settings have been stored.
                LoginForm.clearStoredLogin();
            }
        } catch (Exception ex) {
            Log.error("CONFIG", ex);
        }
    }
    
    public String nextString() throws IOException {
        // Returns the buffered string and then reads ahead. A failed read-ahead is stored rather
        // than thrown, so the last string still comes back and the next call throws EOFException.
        String returnValue = peekString();
        if (logOutput != null) {
            String lang = Util.addBPrefix(returnValue);
            logOutput.writeUTF(lang);
        }
        readNext();
        return returnValue;
    }
}
