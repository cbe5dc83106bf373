/*
 * Exercises DataSource inside the running program after one class-wide sign-in. request() hands
 * each server answer to its listener, and an identical query is refused while it is still pending.
 * writeCookies and readCookies move the session and lasting cookies through data streams, and an
 * answer that arrives without a session opens the login form instead of calling the listener.
 * Methods run in name order (aRunning…, answerE…, answerK…, cookieJar…, withoutASession…). The
 * cookie test puts its saved jar back, so only the last test is left without a session.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ProgramHarness.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Where DataSource hands an answer by its head, the cookie jar, and running queries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataSourceTest {
    @BeforeClass
    public static void signIn() throws Exception {
        start();
        ProgramHarness.signIn("alex@example.com", "secret");
    }

    /** Sends query and returns what the listener read: error flag, error text, first string. */
    private static String answer(String query) throws Exception {
        // request() returns true when it accepts the query. The future carries what the listener
        // saw, as "flag text string". On an error no string is read, so the result ends in the
        // separating space.
        CompletableFuture<String> read = new CompletableFuture<>();
        assertTrue(DataSource.request(query, source -> read.complete(DataSource.isError(source) + " "
                + source.getErrorText() + " " + (DataSource.isError(source) ? "" : Util.readString(source))), null));
        // Fails with a TimeoutException if no listener call arrives within ten seconds.
        return read.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void answerKGoesToTheListener() throws Exception {
        // The error text is null on success, and string concatenation renders it as "null". The
        // first string of the "v=ac" answer must equal the token already held in the cookie jar.
        assertEquals("false null " + DataSource.authToken(), answer("v=ac"));
    }

    @Test
    public void answerEGoesToTheListenerWithItsText() throws Exception {
        // Expects "true", then a non-empty error text that starts with a non-space, then the
        // trailing space left because no string is read on an error.
        assertTrue(answer("th=nothing&v=c").matches("true \\S.* "));
    }

    @Test
    public void aRunningQueryIsNotSentTwice() throws Exception {
        // Holds the first request inside its listener, so its query stays pending until the latch
        // opens.
        CountDownLatch release = new CountDownLatch(1);
        assertTrue(DataSource.request("v=ac&n=1", source -> {
            try {
                release.await();
            } catch (InterruptedException e) {
            }
        }, null));
        // The same query is refused (false) while the first is still pending.
        assertFalse(DataSource.request("v=ac&n=1", null, null));
        release.countDown();
        // Once the first listener returns, the query becomes free again, and waitFor retries until
        // request() accepts it.
        waitFor(() -> DataSource.request("v=ac&n=1", null, null));
    }

    /**
     * Serialises only the cookie kinds selected by the two flags.
     */
    private static byte[] jar(boolean session, boolean lasting) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataSource.writeCookies(new DataOutputStream(bytes), session, lasting);
        return bytes.toByteArray();
    }

    @Test
    public void cookieJarKeepsSessionAndLastingCookiesApart() throws Exception {
        // Kept so the jar can be restored at the end for the tests that follow.
        byte[] saved = jar(true, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writes the format readCookies expects: a short count, then per cookie its name, its
        // value and a boolean. The assertions below show that true marks a lasting cookie and
        // false a session cookie.
        out.writeShort(2);
        out.writeUTF("SID");
        out.writeUTF("token1");
        out.writeBoolean(false);
        out.writeUTF("pref");
        out.writeUTF("x");
        out.writeBoolean(true);
        DataSource.clear();
        // Reads the jar into a cleared DataSource, so only these two cookies are present.
        DataSource.readCookies(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("token1", DataSource.authToken());
        // Offset 2 skips the short count, so readUTF yields the first cookie's name. A
        // session-only jar must start with SID.
        assertEquals("SID", new DataInputStream(new ByteArrayInputStream(jar(true, false), 2, 99)).readUTF());
        assertEquals("pref", new DataInputStream(new ByteArrayInputStream(jar(false, true), 2, 99)).readUTF());
        // Byte 1 is the low byte of the big-endian count: the lasting-only jar holds exactly one
        // cookie.
        assertEquals(1, jar(false, true)[1]);
        DataSource.clear();
        assertEquals("", DataSource.authToken());
        // Puts back the cookies saved before the test.
        DataSource.readCookies(new DataInputStream(new ByteArrayInputStream(saved)));
    }

    @Test
    public void withoutASessionAnswerLGoesToTheLoginForm() throws Exception {
        // With the jar cleared, the list answer cannot be served under a session.
        DataSource.clear();
        CompletableFuture<Boolean> called = new CompletableFuture<>();
        DataSource.request("v=tl&l=inbox", source -> called.complete(true), null);
        waitFor(() -> screen() instanceof LoginForm && texts().contains("Please sign in."));
        // The listener was never called, because the answer was diverted to the login form.
        assertFalse(called.isDone());
    }
}
