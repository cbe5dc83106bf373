package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the server stand-in and the program, the way a user does: the MIDlet from its JAD in the
 * headless emulator, pointed at the stand-in. Each test class runs in a JVM of its own, so each
 * starts one program.
 */
public final class ProgramHarness {
    private static Process server;
    public static int port;

    /** Starts the stand-in on a free port and the MIDlet; waits until the first screen is shown. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        port = 20000 + (int) (ProcessHandle.current().pid() % 20000);
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/MailServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/server-" + port + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        String jad = new String(Files.readAllBytes(Paths.get("mail.jad")), "UTF-8").replace("8765", String.valueOf(port));
        File jadFile = new File("target/test-" + port + ".jad");
        try (FileOutputStream out = new FileOutputStream(jadFile)) {
            out.write(jad.getBytes("UTF-8"));
        }
        Headless.main(new String[] { "--appclassloader", "system", "unnamed.MailMidlet", "--propertiesjad", jadFile.getPath() });
        waitFor(() -> Display2.getInstance().getCurrent() != null);
    }

    public static Display2 display() {
        return Display2.getInstance();
    }

    /** Presses a key on the canvas, as the phone does (key code, e.g. Canvas.KEY_NUM5 or -5). */
    public static void press(int keyCode) throws Exception {
        Display2 d = display();
        java.lang.reflect.Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(d, keyCode);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
