/*
 * Runs the mail program end to end for one test class. start() launches the stub mail server as a
 * separate JVM on a port derived from the process id, rewrites the JAD, wipes a per-port home
 * directory and boots the MIDlet headlessly. All input then goes through onEventThread, which
 * waits for the event and for DataSource's pending table to empty, so callers always see a settled
 * screen. Reflection helpers read and write private fields. ask, admin and serverLog talk to the
 * server directly. server, port and platformRequests are static, so one program runs per JVM.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the server stand-in and the program, the way a user does: the MIDlet from its JAD in the
 * headless emulator, pointed at the stand-in, with record stores as files of its own (a fresh
 * target/home-port) and no upgrade notice. Each test class runs in a JVM of its own, so each
 * starts one program. Input goes in as the phone delivers it: keys, native commands, menu items.
 */
public final class ProgramHarness {
    /**
     * Non-null once start() has run; later start() calls return at once and ignore their JAD
     * lines.
     */
    private static Process server;
    public static int port;
    /** URLs the program handed to the phone (MIDlet.platformRequest), in order. */
    public static final List<String> platformRequests = new CopyOnWriteArrayList<>();

    public static void start() throws Exception {
        start("");
    }

    /** As start(), with JAD lines ("Key: value\n") that replace or add to the project's JAD. */
    public static synchronized void start(String jadLines) throws Exception {
        if (server != null) {
            return;
        }
        // Spreads ports over 20000–39999 by process id, e.g. pid 54321 gives 20000 + 14321 =
        // 34321, so test JVMs running side by side are unlikely to collide.
        port = 20000 + (int) (ProcessHandle.current().pid() % 20000);
        // Runs stubs/MailServer.java with the java source launcher. Its output goes to the
        // per-port log that serverLog() reads.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MailServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/server-" + port + ".log")).start();
        // Kills the server when this JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        // Polls until a TCP connection to the port succeeds, i.e. the server is listening.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Set before the MIDlet starts, so no upgrade notice is shown.
        admin("upgrade=none");
        // Every occurrence of 8765 in the project's JAD becomes this port.
        String jad = new String(Files.readAllBytes(Paths.get("mail.jad")), "UTF-8").replace("8765", "" + port);
        // For each given line, removes every line of the project's JAD with the same key, e.g.
        // "SelectKey: 53" drops the old SelectKey line. The given lines are then prepended. With
        // jadLines empty, the only key is the empty string, which matches only lines that begin
        // with a colon.
        for (String line : jadLines.split("\n")) {
            jad = jad.replaceAll("(?m)^" + line.split(":")[0] + ":.*\n", "");
        }
        File jadFile = new File("target/test-" + port + ".jad");
        Files.write(jadFile.toPath(), (jadLines + jad).getBytes("UTF-8"));
        File home = new File("target/home-" + port);
        // Walks the tree deepest-first, so files are deleted before their directories.
        if (home.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(home.toPath())) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        // The file-based record stores live under user.home, so each run starts with empty stores.
        System.setProperty("user.home", home.getAbsolutePath());
        // The emulator reports platformRequest as a message; the URL after "URL: " is recorded in
        // order.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith("MIDlet requests")) {
                platformRequests.add(text.substring(text.indexOf("URL: ") + 5));
            }
        });
        // Record stores go to files, and the system class loader lets the tests see the same
        // classes and statics as the MIDlet.
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "unnamed.MailMidlet",
                "--propertiesjad", jadFile.getPath() });
        // Returns only after the MIDlet exists and its display shows something.
        waitFor(() -> RmsCache.getListener() != null && RmsCache.getListener().display != null
                && RmsCache.getListener().display.getCurrent() != null);
    }

    public static Display2 display() {
        return Display2.getInstance();
    }

    public static BaseScreen screen() {
        return display().getCurrent();
    }

    /** What the phone's display shows: the canvas, an editor or an alert. */
    public static Displayable shown() {
        // The LCDUI Displayable, as opposed to screen(), which is the program's own BaseScreen on
        // Display2.
        return RmsCache.getListener().getDisplay().getCurrent();
    }

    /** Presses a key on the canvas (key code, e.g. Canvas.KEY_NUM5 or -5). */
    public static void press(int keyCode) {
        onEventThread(() -> display().keyPressed(keyCode));
    }

    /** Runs an input event on the emulator's event thread, then waits until its requests are done. */
    public static void onEventThread(Runnable event) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // callSerially queues the event on the emulator's event thread; failures are carried back
        // through the future.
        RmsCache.getListener().getDisplay().callSerially(() -> {
            try {
                event.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(10, TimeUnit.SECONDS);
            // Reads DataSource's private pending table on every poll: empty means no request is
            // still out.
            waitFor(() -> ((Hashtable<?, ?>) getField(DataSource.class, "pending")).isEmpty());
        } catch (ExecutionException e) {
            // Runtime exceptions are rethrown as they are; anything else, an AssertionError
            // included, is wrapped in a new AssertionError.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new AssertionError(e.getCause());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the native command with this label of the phone's editor or of the current screen. */
    public static void command(String label) throws Exception {
        Displayable box = shown();
        // An open editor takes priority: its commands come from the private getCommands and are
        // fed to its private listener.
        if (box instanceof TextBox) {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(box)) {
                if (((Command) c).getLabel().equals(label)) {
                    onEventThread(() -> {
                        try {
                            ((CommandListener) getField(box, "listener")).commandAction((Command) c, box);
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    });
                    return;
                }
            }
        }
        BaseScreen s = screen();
        // Otherwise the two soft keys and the commands made by CommandFactory.create(3) and (7)
        // are searched, in that order.
        for (Command c : new Command[] { s.leftCommand, s.rightCommand, CommandFactory.create(3), CommandFactory.create(7) }) {
            if (c != null && c.getLabel().equals(label)) {
                onEventThread(() -> display().commandAction(c, display()));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + s);
    }

    /** Opens the current screen's menu with the menu key, moves to the item and selects it. */
    public static void menu(String label) {
        // The menu key opens the menu first, so menuLabels() reads a populated popup.
        press(AppContext.menuKey);
        int item = menuLabels().indexOf(label);
        if (item < 0) {
            throw new AssertionError("no menu item " + label + " in " + menuLabels());
        }
        // Moves the selection straight to the item instead of pressing arrow keys, then presses
        // select.
        onEventThread(() -> screen().menuWidget.selectIndex(item));
        press(AppContext.selectKey);
    }

    public static List<String> menuLabels() {
        PopupMenu m = screen().menuWidget;
        return IntStream.range(0, m.getWidgetCount()).mapToObj(i -> ((MenuItem) m.getWidget(i)).label).collect(Collectors.toList());
    }

    /** Types text into the phone's editor, first opened from the focused field: select, text, OK. */
    public static void type(String text) throws Exception {
        // Presses select only when no editor is already open, so the call also works from an open
        // editor.
        if (!(shown() instanceof TextBox)) {
            press(AppContext.selectKey);
        }
        waitFor(() -> shown() instanceof TextBox);
        ((TextBox) shown()).setString(text);
        command(Util.okLabel);
        // Done when the phone shows the canvas again.
        waitFor(() -> shown() == display());
    }

    /** Fills the login form from its first field, chooses Sign in, and OK on a notice. */
    public static void fillForm(String email, String password) throws Exception {
        waitFor(() -> screen() instanceof LoginForm);
        // The second type() edits whichever field holds focus once the first editor closes.
        focus(screen().firstFocusable());
        type(email);
        type(password);
        command(LoginForm.loginLabel);
        // Signing in may bring up a dialog, which OK dismisses.
        if (screen() instanceof Dialog) {
            command(Util.okLabel);
        }
    }

    /** Signs in and waits until the threads of the inbox are there. */
    public static void signIn(String email, String password) throws Exception {
        fillForm(email, password);
        // Waits for both: the login form gone and at least one thread loaded.
        waitFor(() -> !(screen() instanceof LoginForm) && Store.getInstance().threads.size() > 0);
    }

    /** Shows the main screen with the threads of a label, and waits for them. */
    public static void home(String label) throws Exception {
        onEventThread(() -> Store.getInstance().openList(null, label, '\0', true));
        waitFor(() -> screen() instanceof ThreadListScreen && Store.getInstance().threads.size() > 0);
    }

    /** Opens the thread with that id from the list shown, signing in first as the sample account. */
    public static MessageListCanvas openThread(String id) throws Exception {
        // Signs in only when no session token is held.
        if (Util.isBlank(DataSource.authToken())) {
            signIn("alex@example.com", "secret");
        }
        // Focuses every match in turn, so the last one wins. Without a match the focus is left
        // where it was, and select opens that thread.
        for (int i = 0; i < Store.getInstance().threads.size(); i++) {
            if (((MailThread) Store.getInstance().threads.elementAt(i)).id.equals(id)) {
                focus(i);
            }
        }
        press(AppContext.selectKey);
        // Waits until the thread's last message row exists, i.e. the messages have arrived.
        waitFor(() -> screen() instanceof MessageListCanvas && ((MessageListCanvas) screen()).lastMessageRow() != null);
        return (MessageListCanvas) screen();
    }

    /** In the open thread: unfolds a folded run, then focuses and opens the message with that id. */
    public static MessageRow2 openMessage(String id) {
        // Pass 0 focuses each row without a message (a folded run) and presses 5 on it to unfold
        // it. Pass 1 finds the row with the id, presses 5 only if it is collapsed, and returns it.
        // The widget count is reread on every step because unfolding adds rows.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < screen().getWidgetCount(); i++) {
                Widget w = screen().getWidget(i);
                Message m = w instanceof MessageRow2 ? ((MessageRow2) w).message : null;
                if (w instanceof MessageRow2 && (pass == 0 ? m == null : m.messageId.equals(id))) {
                    onEventThread(() -> screen().setFocus(w));
                    if (pass == 0 || ((MessageListCanvas) screen()).isCollapsed(id)) {
                        // '5' is character code 53, the same as Canvas.KEY_NUM5.
                        press('5');
                    }
                    if (pass == 1) {
                        return (MessageRow2) w;
                    }
                }
            }
        }
        throw new AssertionError("no message " + id);
    }

    /** Focuses the first widget of the current screen with this text and presses select. */
    public static void select(String text) {
        // Uses the first widget whose text matches.
        focus(texts().indexOf(text));
        press(AppContext.selectKey);
    }

    /**
     * Focuses the current screen's widget at index, on the event thread as a key would: a paint
     * there gives a screen without focus its first focusable widget.
     */
    public static void focus(int index) {
        onEventThread(() -> screen().setFocus(index));
    }

    /** The texts of the current screen's widgets, in order. */
    public static List<String> texts() {
        return widgets(Widget.class).stream().map(Widget::getText).collect(Collectors.toList());
    }

    /** The current screen's widgets of a kind, in order. */
    public static <T> List<T> widgets(Class<T> kind) {
        BaseScreen s = screen();
        return IntStream.range(0, s.getWidgetCount()).mapToObj(s::getWidget).filter(kind::isInstance).map(kind::cast)
                .collect(Collectors.toList());
    }

    /**
     * Restarts the program in this JVM as the phone does after Exit: destroyApp, the application's
     * statics are dropped, and startApp runs again on what the record stores hold.
     */
    public static void restart() throws Exception {
        // Stops the app, then clears the singletons and saved login fields. Resetting started and
        // timer lets startApp run its whole start-up again from the record stores.
        MailMidlet app = RmsCache.getListener();
        app.destroyApp(true);
        setField(AppContext.class, "prefs", null);
        setField(Store.class, "instance", null);
        setField(Drafts.class, "instance", null);
        setField(LoginForm.class, "email", "");
        setField(LoginForm.class, "password", "");
        setField(app, "started", false);
        setField(app, "timer", null);
        DataSource.clear();
        app.startApp();
    }

    /** Sets a field, private ones too, of target (a Class for a static field). */
    public static void setField(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, which is set with a null instance.
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static Object getField(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    private static Field field(Object target, String name) throws Exception {
        // Walks up the superclasses, so inherited private fields are found; the most-derived
        // declaration wins.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The strings of the stand-in's answer to query, asked with the program's session cookie. */
    public static List<String> ask(String query) throws IOException {
        URLConnection c = new URL("http://127.0.0.1:" + port + "/mail?" + query).openConnection();
        // Sends the program's current token as the SID cookie, so the server answers as it would
        // for the program.
        c.setRequestProperty("Cookie", "SID=" + DataSource.authToken());
        List<String> strings = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(c.getInputStream())) {
            // Reads UTF strings until end of stream. A leading "b" is stripped from any string
            // that has one.
            while (true) {
                String s = in.readUTF();
                strings.add(s.startsWith("b") ? s.substring(1) : s);
            }
        } catch (EOFException end) {
            return strings;
        }
    }

    /** Switches the stand-in, e.g. "upgrade=optional". */
    public static void admin(String query) throws IOException {
        // Opening and closing the stream is enough to send the request; the answer is not read.
        new URL("http://127.0.0.1:" + port + "/admin?" + query).openStream().close();
    }

    /** The stand-in's log: one line per request. */
    public static String serverLog() throws IOException {
        // Reads the whole log file each call, so a check sees every request logged so far.
        return new String(Files.readAllBytes(Paths.get("target/server-" + port + ".log")), "UTF-8");
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    public static void waitFor(Condition c) throws Exception {
        // Polls every 50 ms for up to ten seconds. An exception from the condition propagates at
        // once, and a timeout names the current screen.
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + screen());
            }
            Thread.sleep(50);
        }
    }
}
