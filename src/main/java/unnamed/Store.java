/*
 * Holds the list state that the mail screens share: which label or search is shown, its threads,
 * the account's labels with unread counts, and a record cache of whole threads keyed by thread id.
 * load requests a list with the main screen as listener, and the answer comes back through its
 * onLoaded into readList. readList swaps in new threads and labels, then calls refreshScreen so
 * screen 0 rebuilds its rows. Thread views open by index into threads, report changes back through
 * update, and step to neighbours with openPrevious and openNext. Search text typed in a TextBox
 * returns through commandAction.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The thread list of the current label (or search), the labels of the account, and the thread
 * cache. The main screen (ThreadListScreen, screen 0) shows it; the thread view
 * (MessageListCanvas, screen 6) walks it.
 */
public final class Store implements CommandListener {

    /**
     * The single store, made by init; static helpers such as sortParams and isLabelCommand read
     * it.
     */
    private static Store instance;

    /** The system labels, shown before the custom ones until the server has sent its list. */
    private static final String[] systemLabels = { "inbox", "starred", "sent", "all" };

    /** Current list view: the label name, or "search". Sent back with a reply or forward. */
    public String view = "inbox";

    /** Search text of the current list, or null. */
    public String query;

    /** Search option label (Labels.strOption, Labels.sspOption), or null. */
    public String flag;

    /** Sort of the list, '\0' for the server's default. */
    public char sort;

    /** Threads of the list, newest first. */
    public Vector threads = new Vector();

    /** Label names of the account and their unread counts (Integer). */
    private Vector labelNames = new Vector();
    /**
     * Keyed by label name and read by labelTitle, so when counts change the menu texts change and
     * labelTitles must be rebuilt with them.
     */
    private Hashtable unreadCounts = new Hashtable();

    /** Menu text of a label item -> label name. */
    private Hashtable labelTitles = new Hashtable();

    /** Index in threads of the thread open in the thread view, -1 when none. */
    private int current = -1;

    /**
     * Holds what the last request returned, until readList clears it; it gates refresh and search
     * and picks the main screen's empty-list text.
     */
    private boolean loading;
    /**
     * putCache, loadCache and dropCache swallow RuntimeException, so a failing cache only means
     * loading from the network.
     */
    private RecordCache threadCache;
    /**
     * Kept so commandAction can tell the prompt's answer apart; cleared when its OK is handled.
     */
    private TextBox searchBox;

    private Store() {
        // The menu has the system labels before any answer; with no counts known yet, buildTitles
        // maps their plain titles.
        for (int i = 0; i < systemLabels.length; i++)
            labelNames.addElement(systemLabels[i]);
        buildTitles();
    }

    /**
     * Builds the store and its thread cache. Must run before RecordCache.start, which refuses new
     * caches.
     */
    public static synchronized void init() {
        // Synchronized like getInstance, so concurrent first calls build one store and one cache.
        if (instance == null) {
            instance = new Store();
            instance.threadCache = new RecordCache("th", 1) {};
        }
    }

    public static synchronized Store getInstance() {
        if (instance == null)
            init();
        return instance;
    }

    /** Cached thread answer for that id, or null. */
    public byte[] loadCache(String threadId) {
        try {
            // A failing lookup reads as a miss, and the caller then loads the thread from the
            // network.
            return threadCache.getBytes(threadId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void putCache(MailThread t) {
        byte[] bytes = t.serialize();
        // a list row whose load was cut has no messages: nothing to cache
        if (bytes == null || t.messageCount() == 0)
            return;
        try {
            CacheEntry entry = threadCache.putBytes(t.id, bytes);
            // The message count lets a later list answer tell whether new mail made the copy stale.
            entry.setInt("n", t.messageCount());
        } catch (RuntimeException e) {
            // a full or unusable cache only costs the next open a network load
        }
    }

    private void dropCache(String threadId) {
        try {
            // Removing an id with no entry, or a cache failure, is ignored; dropping only forces
            // the next open to the network.
            threadCache.removeByName(threadId);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Shows the list of a label. label is a label name or the text of a label menu item. The view
     * the call came from is left for the main screen when show is set.
     */
    public void openList(BaseScreen from, String label, char sort, boolean show) {
        // E.g. label "work" with 2 unread has the title "work (2)", which maps back to "work"; a
        // text that is not a title, such as a bare name, is used as it stands.
        String name = (String) labelTitles.get(label);
        view = (name != null) ? name : label;
        this.sort = sort;
        // A label list ends any search and forgets the open thread. The old threads are cleared at
        // once, so the screen shows the empty-list text rather than the previous rows.
        query = null;
        flag = null;
        current = -1;
        threads = new Vector();
        if (show)
            Display2.getInstance().showScreen(0);
        load();
    }

    /** Requests the current list from the server. */
    public boolean load() {
        // E.g. view "inbox", sort 'd' and no search give "v=tl&l=" + encode("inbox") + "&so=d"; a
        // search adds its text and option through sortParams.
        String q = "v=tl&l=" + CredentialStore.encode(view) + sortParams(true);
        loading = DataSource.request(q, (ThreadListScreen) Display2.getInstance().getScreen(0),
                                     AppContext.getString(322));
        // Redraws now so the rows and the menu's disabled items follow the new loading state.
        refreshScreen();
        return loading;
    }

    /**
     * Reads a thread-list answer: [upgrade section], label, L x (label, unread count), N x row.
     * Cached copies whose message count no longer matches are dropped, so new mail comes from the
     * network.
     */
    public synchronized void readList(DataSource source) {
        // Cleared first, so even an error answer re-enables refresh and search.
        loading = false;
        if (DataSource.isError(source)) {
            Util.showAlertText(RmsCache.getListener(), Util.defaultTitle, source.getErrorText());
            refreshScreen();
            return;
        }
        try {
            AppContext r = new AppContext(source);
            UpgradeScreen.syncState(r);
            // The answer names its own view, which replaces the requested one.
            view = r.nextString();
            int labels = AppContext.toInt(r.nextString());
            Vector names = new Vector();
            Hashtable counts = new Hashtable();
            for (int i = 0; i < labels; i++) {
                String name = r.nextString();
                names.addElement(name);
                // An unreadable count becomes 0, which labelTitle shows as no count.
                counts.put(name, new Integer(Util.parseIntOrZero(r.nextString())));
            }
            int n = AppContext.toInt(r.nextString());
            Vector list = new Vector();
            for (int i = 0; i < n; i++) {
                MailThread t = MailThread.readRow(r);
                // putCache stored the message count under "n". When the row's count differs, e.g.
                // 3 cached and 4 now, the copy is dropped so the next open goes to the network.
                CacheEntry cached = threadCache.findNode(t.id);
                if (cached != null && cached.getInt("n", -1) != t.count)
                    dropCache(t.id);
                list.addElement(t);
            }
            // An answer with no label section keeps the labels and counts already known.
            if (labels > 0) {
                labelNames = names;
                unreadCounts = counts;
                buildTitles();
            }
            // Threads and labels are swapped in only after the whole answer has been read, so a
            // parse failure keeps the previous lists. Indexes change with the new list, so the
            // open-thread index is reset.
            threads = list;
            current = -1;
        } catch (Exception e) {
            Util.showAlertText(RmsCache.getListener(), Util.defaultTitle, AppContext.getString(92));
        }
        // Runs after both success and parse failure, so the screen leaves its loading state either
        // way.
        refreshScreen();
    }

    private void buildTitles() {
        Hashtable titles = new Hashtable();
        for (int i = 0; i < labelNames.size(); i++) {
            String name = (String) labelNames.elementAt(i);
            // Keys are whole menu texts including counts, so of two labels with the same text only
            // the later one stays.
            titles.put(labelTitle(name), name);
        }
        labelTitles = titles;
    }

    /** Label names in menu order. */
    public Vector getLabels() {
        return labelNames;
    }

    /** Menu text of a label: its localised name for system labels, and the unread count. */
    public String labelTitle(String name) {
        String title = name;
        // System label i takes string 300 + i: "inbox" 300, "starred" 301, "sent" 302, "all" 303.
        for (int i = 0; i < systemLabels.length; i++) {
            if (systemLabels[i].equals(name))
                title = AppContext.getString(300 + i);
        }
        if ("search".equals(name))
            title = Labels.search;
        Integer unread = (Integer) unreadCounts.get(name);
        // A count of 0, or no count at all, leaves the plain name.
        if (unread != null && unread.intValue() > 0)
            title = title + " (" + unread.intValue() + ")";
        return title;
    }

    /** Title of the current list. */
    public String getTitle() {
        String title = labelTitle(view);
        if (query != null)
            title = title + ": " + query;
        return title;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Opens the thread at index in the thread view, as a new screen 6. */
    public void openThread(int index) {
        openThread(index, false);
    }

    private void openThread(int index, boolean replace) {
        // An out-of-range index, e.g. after the list shrank, does nothing.
        if (index < 0 || index >= threads.size())
            return;
        current = index;
        Log.mark("oc");
        MailThread t = (MailThread) threads.elementAt(index);
        Display2 display = Display2.getInstance();
        // The list row itself goes to the canvas, so until readList replaces the list, update
        // finds the same object and skips copyState.
        MessageListCanvas canvas = new MessageListCanvas(t, this, 0xffffff);
        display.putScreen(6, canvas);
        // openPrevious and openNext pass replace, so the neighbour goes through switchTo instead
        // of showScreen.
        if (replace)
            display.switchTo(6);
        else
            display.showScreen(6);
        // Loading starts only after the canvas is registered as screen 6 and shown.
        canvas.loadThread(null);
    }

    /** Opens the thread before the open one; false when there is none. */
    public boolean openPrevious() {
        // current <= 0 covers both no open thread (-1) and the first thread.
        if (current <= 0)
            return false;
        openThread(current - 1, true);
        return true;
    }

    /** Opens the thread after the open one; false when there is none. */
    public boolean openNext() {
        // E.g. with 5 threads and current 4, 4 + 1 >= 5, so there is no next thread.
        if (current < 0 || current + 1 >= threads.size())
            return false;
        openThread(current + 1, true);
        return true;
    }

    /** Called before the thread view is left: the list shows the thread's new state. */
    public boolean closeView() {
        // With no open thread, refresh reloads the list even when called from the thread view.
        current = -1;
        refreshScreen();
        return true;
    }

    public boolean canRefresh() {
        return !loading;
    }

    public boolean canSearch() {
        return !loading;
    }

    public boolean canCompose() {
        return !Util.isBlank(LoginForm.getEmail());
    }

    /** Sets the thread's star; the list and the cache follow. */
    public void setStarred(MailThread t, boolean starred) {
        t.starred = starred;
        update(t, true);
    }

    /** Puts the thread's state into the list, and with save into the thread cache. */
    public void update(MailThread t, boolean save) {
        MailThread row = find(t.id);
        // After readList the view holds another object with the same id, so its state is copied
        // onto the new row. A thread no longer in the list is only cached.
        if (row != null && row != t)
            row.copyState(t);
        if (save)
            putCache(t);
        refreshScreen();
    }

    private MailThread find(String threadId) {
        for (int i = 0; i < threads.size(); i++) {
            MailThread t = (MailThread) threads.elementAt(i);
            if (t.id.equals(threadId))
                return t;
        }
        return null;
    }

    /**
     * Sort and search parameters of the current list: the sort, and with withQuery the search
     * text and option. Empty or starting with '&'.
     */
    public static String sortParams(boolean withQuery) {
        Store s = getInstance();
        StringBuffer sb = new StringBuffer();
        if (s.sort != '\0')
            sb.append("&so=").append(s.sort);
        // E.g. sort '\0' and query "trip" give "&s=q&q=trip" followed by whatever appendFlag adds
        // for flag.
        if (withQuery && s.query != null) {
            sb.append("&s=q&q=").append(CredentialStore.encode(s.query));
            Util.appendFlag(s.flag, sb);
        }
        return sb.toString();
    }

    /** True when a menu label names a label of the account. */
    public static boolean isLabelCommand(String cmd) {
        // Matches against the current titles, counts included, so a text made before the counts
        // changed may no longer match.
        return cmd != null && getInstance().labelTitles.get(cmd) != null;
    }

    /**
     * Reloads what the screen shows: the open thread bypassing its cache, or the list.
     */
    public void refresh(BaseScreen screen) {
        // The index is checked because the list may have been replaced since the thread opened;
        // dropping its cache first makes loadThread fetch from the network.
        if (screen instanceof MessageListCanvas && current >= 0 && current < threads.size()) {
            dropCache(((MailThread) threads.elementAt(current)).id);
            ((MessageListCanvas) screen).loadThread(null);
        } else {
            load();
        }
    }

    /**
     * After a send: the thread got a message, so its cached copy is stale, and the list is read
     * again.
     */
    public void sent(String threadId) {
        // A blank id, as after a new message, has no cached copy to drop.
        if (!Util.isBlank(threadId))
            dropCache(threadId);
        load();
    }

    /** Asks for a search text; OK shows the matching threads of every label. */
    public void promptSearch() {
        searchBox = EditField.prompt(Labels.search, query == null ? "" : query, 200, TextField.ANY, this);
    }

    public void commandAction(Command c, Displayable d) {
        MailMidlet app = RmsCache.getListener();
        // Every command, OK or not, first returns the display to the program's own screen.
        app.getDisplay().setCurrent(app.display);
        if (d == searchBox && c.getCommandType() == Command.OK) {
            String text = searchBox.getString().trim();
            searchBox = null;
            // Blank text leaves the current list untouched.
            if (text.length() == 0)
                return;
            view = "search";
            query = text;
            flag = Labels.sspOption;
            current = -1;
            // Cleared before load, as in openList, so the previous rows are not shown under the
            // search title.
            threads = new Vector();
            Display2.getInstance().showScreen(0);
            load();
        }
    }

    private void refreshScreen() {
        Display2 display = Display2.getInstance();
        BaseScreen list = display.getScreen(0);
        // Only a ThreadListScreen in slot 0 is rebuilt; commands and painting are updated either
        // way.
        if (list instanceof ThreadListScreen)
            ((ThreadListScreen) list).reload();
        display.updateCommands();
        display.repaint();
    }
}
