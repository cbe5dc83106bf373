/*
 * A static layer over the application Session for byte entries, plus a shared list of glyph fonts
 * and query encoding. lookup, openInput and remove all go through session(), so they act on
 * whatever store AppContext currently returns. register and glyphFontFor share the glyphFonts
 * vector under its own lock, so a font can be added while another thread searches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Static helpers over the level-1 entries of the application's Session, plus the registry of
 * bitmap glyph fonts and URL encoding.
 */
public final class CredentialStore {
    /**
     * Registration order is the search order in glyphFontFor: the earliest font that has a
     * character wins.
     */
    private static final Vector glyphFonts = new Vector();

    private CredentialStore() {
    }

    private static Session session() {
        return AppContext.getInstance().getStore();
    }

    /** The bytes stored under key, or null. */
    public static byte[] lookup(String key) {
        return session().getBytes(key);
    }

    /** A reader over the bytes stored under key, or null when there are none. */
    public static DataInput openInput(String key) {
        byte[] data = lookup(key);
        if (data == null) {
            return null;
        }
        // Each call wraps the stored bytes in a new stream that starts at their beginning.
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Same as openInput. */
    public static DataInput open(String key) {
        return openInput(key);
    }

    /** Removes key; the change is written with the next commit. */
    public static void remove(String key) {
        // Storing null is how an entry is deleted.
        session().storeByteEntry(key, null);
    }

    /** Skips exactly n bytes; EOFException when the data ends first. */
    public static void skipBytes(DataInput in, int n) throws IOException {
        // Loops because skipBytes may skip fewer than n. For example, n = 10 with skips of 6 and
        // then 0: the 0 triggers one readByte, which throws EOFException at the end of the data or
        // counts one byte otherwise, leaving 3.
        while (n > 0) {
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                // skipBytes may stop early without reaching the end; one read tells which.
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** Adds a bitmap glyph font, consulted in order for the characters it draws. */
    public static void register(AppContext glyphFont) {
        synchronized (glyphFonts) {
            glyphFonts.addElement(glyphFont);
        }
    }

    /** The first registered glyph font that has ch, or null. */
    public static AppContext glyphFontFor(char ch) {
        synchronized (glyphFonts) {
            for (int i = 0; i < glyphFonts.size(); i++) {
                AppContext font = (AppContext) glyphFonts.elementAt(i);
                if (font.containsChar(ch)) {
                    return font;
                }
            }
        }
        return null;
    }

    /**
     * Form-encodes a query value: UTF-8, letters, digits and "-_.*" stay, a space becomes "+",
     * every other byte becomes %XX. Null gives "".
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            bytes = s.getBytes();
        }
        StringBuffer out = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns signed bytes into 0 to 255 so that the two hex lookups index
            // correctly. For example, "é" is C3 A9 in UTF-8 and becomes "%C3%A9", and "a b"
            // becomes "a+b".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%');
                out.append("0123456789ABCDEF".charAt(b >> 4));
                out.append("0123456789ABCDEF".charAt(b & 0xf));
            }
        }
        return out.toString();
    }

    /** Same as urlEncode. */
    public static String encode(String s) {
        return urlEncode(s);
    }
}
