package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The string table's best fit, locale names, the "b" prefix, the e-mail domain. */
public class TextRulesTest {
    private String locale;

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    @Before
    public void keepTheLocale() {
        locale = AppContext.getLocale();
    }

    @After
    public void putTheLocaleBack() throws Exception {
        setField(AppContext.getInstance(), "resourceLocale", locale);
    }

    /** A string table with one string per locale, "text-" + its name, in the layout of strings.dat. */
    private static byte[] table(String... locales) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(64178);
        out.writeShort(1);
        out.writeShort(locales.length);
        int offset = 0;
        for (String name : locales) {
            out.writeUTF(name);
            out.writeInt(offset);
            offset += 2 + ("text-" + name).length();
        }
        for (String name : locales) {
            out.writeUTF("text-" + name);
        }
        return bytes.toByteArray();
    }

    private static String pick(String preferred, String... locales) throws IOException {
        return AppContext.loadStringTable(preferred, new ByteArrayInputStream(table(locales)))[0];
    }

    @Test
    public void bestFitIsExactThenLanguageThenSameLanguageThenTheFirstEntry() throws IOException {
        assertEquals("text-pt_BR", pick("pt-br", "en", "pt", "pt_BR"));
        assertEquals("pt_BR", AppContext.getLocale());
        assertEquals("text-pt", pick("pt_BR", "en", "pt_PT", "pt"));
        assertEquals("text-pt_PT", pick("pt_BR", "en", "de", "pt_PT", "pt_AO"));
        assertEquals("text-de", pick("fr_FR", "de", "en"));
    }

    @Test
    public void badSignatureIsRefused() throws IOException {
        byte[] bytes = table("en");
        bytes[0] = 0;
        try {
            AppContext.loadStringTable("en", new ByteArrayInputStream(bytes));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("signature"));
        }
    }

    @Test
    public void localeNamesAreNormalized() {
        assertEquals("en_US", AppContext.normalizeLocale("en-us"));
        assertEquals("pt_BR", AppContext.normalizeLocale("pt_BR_x"));
        assertEquals("de", AppContext.normalizeLocale("de_1234"));
        assertEquals("en", AppContext.normalizeLocale("eng"));
        assertEquals("en", AppContext.normalizeLocale(""));
        assertEquals("en", AppContext.normalizeLocale(null));
    }

    @Test
    public void bPrefixIsAddedForWritingAndStrippedOnReading() throws IOException {
        assertEquals("bbob", Util.addBPrefix("bob"));
        assertEquals("Bob", Util.addBPrefix("Bob"));
        for (String s : new String[] { "b", "bb", "bob", "alice", "" }) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(Util.addBPrefix(s));
            assertEquals(s, Util.readString(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        }
    }

    @Test
    public void emailDomainDecidesTheNoticeForOtherAccounts() throws Exception {
        setField(LoginForm.class, "email", "Ann@GMail.com");
        assertTrue(LoginForm.isGmailAddress());
        setField(LoginForm.class, "email", "ann");
        assertTrue(LoginForm.isGmailAddress());
        setField(LoginForm.class, "email", "ann@mail.example.org");
        assertFalse(LoginForm.isGmailAddress());
        assertEquals("mail.example", LoginForm.getEmailNameBase());
        setField(LoginForm.class, "email", "ann@localhost");
        assertEquals("", LoginForm.getEmailNameBase());
    }
}
