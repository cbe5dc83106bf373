/*
 * Shows one mail thread as a list of message rows under a notice bar, and turns keys, row
 * commands, menu picks and soft-key commands into actions on the focused row. Thread data comes
 * either from cached bytes or from a network response, and both paths go through restoreState.
 * restoreState parses into thread and expandedIds, decides which messages are expanded, and
 * rebuilds the rows. The menus are rebuilt from the focused row when the menu key is pressed, so
 * their labels and enabled states follow the current message and any saved draft. loadThread,
 * toggleStarred and onLoaded share the object's lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class MessageListCanvas extends BaseScreen implements ItemListener, CommandListener, ResponseListener {

    /**
     * Shared non-null value stored in expandedIds; only whether a key is present matters.
     */
    private static final Object PLACEHOLDER = new Object();
    /**
     * Text of the save-contact menu item as last built by buildMessageMenu; empty until a focused
     * message with a sender address has been seen.
     */
    private String  contactLabel    = "";
    /**
     * True until the first restoreState finishes; only that pass applies the starred and unread
     * expansion rules and folds collapsed runs.
     */
    private boolean firstLoad       = true;
    private MailThread thread;
    private Store   store;

    private Notice          statusBar;
    
    private PopupMenu headerList;
    private PopupMenu footerList;
    
    /**
     * Maps a sender name to an Integer color, filled by labelColor; labelCounter counts the
     * distinct names seen so far and picks the next palette slot.
     */
    private Hashtable   labelIds     = new Hashtable();
    private int         labelCounter = 0;
    /**
     * Ids of messages shown expanded; it is also passed to Account.parse, which may fill it.
     */
    private Hashtable   expandedIds  = new Hashtable();

    public MessageListCanvas(MailThread thread, Store store, int color) {
        super("");

        this.thread = thread;
        this.store  = store;

        highlightColor = color;
        highlightColor = 0xffffff;
        wrapAround = true;
        horizontal = true;

        Display2 screen = display;
        int height = screen.availableHeight();
        int width  = screen.availableWidth();

        headerList = new PopupMenu("", buildMainMenu(), width, height, this, true, screen);
        sharedMenu = new PopupMenu("", CommonMenu.items(), width, height, this, true, screen);
        // headerList and sharedMenu must already be assigned here, because buildMessageMenu merges
        // their items into this footer menu; refreshMenus keeps the same order.
        footerList = new PopupMenu(Labels.actions, buildMessageMenu(), width, height, this, screen);
        addGroupHeader(footerList);
        leftCommand = Display2.getCommand(1);
        commandListener = this;

        statusBar = new Notice(this.thread.getHeader(), FontFactory.defaultFont(), false);
        statusBar.maxLines = 4;
        // The notice is narrowed by the scroll bar width so its text is laid out beside the bar.
        statusBar.setWidth(width - scrollBar.getWidth());
        addGroupHeader(statusBar);
    }

    public final void openList(String label, char sort) {
        store.openList(this, label, sort, true);
    }

    public final String getTitle() {
        return AppContext.getString(169);
    }

    public final void refreshMenus() {
        int height = display.availableHeight();
        int width  = display.availableWidth();

        headerList.setItems(buildMainMenu(), width, height);
        sharedMenu.setItems(CommonMenu.items(), width, height);
        footerList.setItems(buildMessageMenu(), width, height);
    }

    /**
     * Returns null when the list is empty or its last widget is not a message row, for example
     * when only the status bar is present.
     */
    public final MessageRow2 lastMessageRow() {
        if (getWidgetCount() > 0) {
            Widget widget = getWidget(getWidgetCount() - 1);
            
            if (widget instanceof MessageRow2)
                return (MessageRow2) widget;
        }
        
        return null;
    }
    
    /**
     * Rebuilds every message as its own row and then restores focus by index. Selecting rows in
     * turn until one has a larger index leaves selected the row with the largest index not above
     * the old one; a folded row at index 3 becomes the single row for message 3.
     */
    public final void unfoldRuns() {        
        Widget widget         = getFocusedWidget();
        int    focusedMessage = -1;
        
        if (widget instanceof MessageRow2) 
            focusedMessage = ((MessageRow2) widget).index;
        
        // With reversed false nothing is folded, and with a null id the rebuild sets no focus
        // itself; the loop below does that.
        rebuildList(null, false);
        if (focusedMessage > -1) {
            for (int i = 0; i < getWidgetCount(); i++) {
                widget = getWidget(i);
                if (widget instanceof MessageRow2) {
                    if (((MessageRow2) widget).index > focusedMessage)
                        break;
                    selectIndex(i);
                }
            }
        }
    }

    public final void showMessageDetails() {
        Widget widget = getFocusedWidget();
        
        if (widget instanceof MessageRow2) {
            Message m = ((MessageRow2) widget).message;
            MessageScreen screen = (MessageScreen) display.getScreen(8);
            
            // A folded row has a null message, so nothing opens for it.
            if (m != null) {
                screen.setMessage(m);
                display.showScreen(8);
            }
        }
    }
  
    /**
     * Returns without effect when no message row is focused, the row is folded, or the sender has
     * no address.
     */
    private void saveSenderContact() {
        Widget widget = getFocusedWidget();

        if (widget == null || !(widget instanceof MessageRow2))
            return;
        
        Message m = ((MessageRow2) widget).message;
        if (m == null)
            return;
        
        String address = m.senderAddress;
        
        if (Util.isEmpty(address))
            return;
        
        Util.saveContact(RmsCache.getListener(), address);
    }

    /**
     * The focused row gets the first chance at the command with its coordinates; only when it
     * returns false does the base screen handle it.
     */
    public final void onCommand(Widget widget, int x, int y) {
        boolean processed = false;
        
        if (widget instanceof MessageRow2) 
            processed = ((MessageRow2) widget).handleCommand(x, y);
        
        if (!processed)
            super.onCommand(widget, x, y);
    }

    public final void handleAction(int action) {
        // Actions not already handled are mapped by keyAction to a code matched below; anything
        // still unprocessed goes to the base class.
        boolean processed = isHandled(action);
        
        if (!processed) {
            int ksa = keyAction(action);
            
            // The menu key only rebuilds the menus here; processed stays false, so the base class
            // still handles the key afterwards.
            if (!isMenuShown() && (action == AppContext.menuKey || action == AppContext.altMenuKey)) {
                refreshMenus();
            }
            else if(action == AppContext.contactKey && AppContext.contactKey != -9999){
                saveSenderContact();
                processed = true;
            }else if (ksa == 20) {
                setFocus(lastFocusable());
                processed = true;
                scrollToFocus();
            } else if (ksa == 21) {
                processed = true;
                setFocus(firstFocusable());
                resetScroll(16);
            } else if (ksa == 14) {
                // Scrolling happens only when moveFocus reports that the focus moved.
                if(moveFocus(Canvas.DOWN))
                    scrollToEdge(16);

                processed = true;
            } else if (ksa == 15) {
                if(moveFocus(Canvas.UP))
                    scrollToEdge(16);

                processed = true;
            } else if (ksa == 13) {
                // When the store has no previous (or, below, next) item to open, the screen goes
                // back instead.
                if (!store.openPrevious())
                    super.display.back();

                processed = true;
            } else if (ksa == 12) {
                if (!store.openNext())
                    super.display.back();

                processed = true;
            } else if (ksa == 16 || ksa == 19) {
                Widget widget = getFocusedWidget();
                if (widget instanceof MessageRow2) {
                    ((MessageRow2) widget).toggle();
                }

                processed = true;
            } else if (ksa == 17 || ksa == 24) {
                super.display.back();
                processed = true;                          
            }
        } 

        // System keys never reach the base class, even when no branch above used them.
        if(AppContext.isSystemKey(action))
            processed = true; 

        if (!processed) {
            super.handleAction(action);
        }
        
    }

    /**
     * expandedIds holds the ids that are shown expanded. Passing true removes the id, so the
     * message collapses; false stores it. PLACEHOLDER is needed because a Hashtable cannot hold
     * null values. A null id throws.
     */
    public final void setCollapsed(String id, boolean collapsed) {	
        if(collapsed){
            expandedIds.remove(id);
        }else{ 
            expandedIds.put(id, PLACEHOLDER);
        }
    }
    
    /**
     * Checks run in a fixed order: the reply, reply-all and forward variants, then label commands,
     * star toggles and back. Items that match nothing fall through to the base screen.
     */
    public final void handleMenuItem(PopupMenu menu, MenuItem item) {
        String cmd = item.label;
        
        if (Labels.reply.equals(cmd)         ||
            Labels.replyDraft.equals(cmd)    ||
            Labels.replyAll.equals(cmd)      ||
            Labels.replyAllDraft.equals(cmd) ||
            Labels.forward.equals(cmd)       ||
            Labels.forwardDraft.equals(cmd)) {
            replyTo(cmd);
            return;
        }
        else if (Store.isLabelCommand(cmd)) {
            openList(cmd, '\0');
            return;
        } else if (Labels.star.equals(cmd) || Labels.unstar.equals(cmd)) {
            toggleStarred();
            return;            
        } else if (Labels.back.equals(cmd)) {            
            goBack();
            return;
        }

        // The save-contact label changes with the sender, so it is matched against contactLabel
        // after the fixed labels. The empty check keeps an empty label from matching.
        if (!Util.isEmpty(cmd) && cmd.equals(contactLabel)) {
            saveSenderContact();
            return;
        }
        else if (Labels.view.equals(cmd)) {
            showMessageDetails();
            return;
        }

        super.handleMenuItem(menu, item);        
    }
 
    /**
     * Builds the footer menu: an optional save-contact item, then reply, reply-all and forward, a
     * separator, and the items merged from headerList and sharedMenu. The reply items are disabled
     * unless a message row is focused. Reply-all is left out entirely when the reply address
     * equals the reply-all address and has no comma, because both would reach the same single
     * recipient.
     */
    private Vector buildMessageMenu() {       
        boolean disableAll = true;

        Vector items    = new Vector();
        Widget widget   = getFocusedWidget();
        
        
        boolean disableReply = false;

        if (widget != null && widget instanceof MessageRow2) {
            Message m = ((MessageRow2) widget).message;

            if (m != null) {
                disableAll = false;

                if (!Util.isEmpty(m.senderAddress) && RmsCache.getListener().canAddContacts()) {
                    String subject = Util.shortName(m.senderName);
                    String saved   = AppContext.getString(2);

                    // The save-contact label is built at runtime and kept in contactLabel, so
                    // handleMenuItem can recognise the item by its text.
                    contactLabel   = Util.replace(saved, subject, "PERSON");
                    MenuItem mi    = new MenuItem(contactLabel);
                    Image dummy = Util.icon(8);

                    if (dummy != null) 
                        mi.icon = dummy;

                    items.addElement(mi);
                }

                String sender     = m.replyTo;
                String recipients = m.replyAllTo;

                if (!Util.isEmpty(sender) && sender.equals(recipients) && sender.indexOf(',') == -1) {
                    disableReply = true;
                }
            }
        }

        // A stored draft whose url matches the focused message turns one label into its draft
        // variant. Stored type 1, 2 or 3 picks reply, reply-all or forward, the same numbering
        // that replyTo uses.
        CacheEntry entry = null;
        
        int draftType    = 0;
        int draftAction  = 0;

        Drafts.getInstance(super.display);
        entry  = Drafts.load("draft");
        
        if (entry != null) {
            String draftMid = entry.get("url", "");      
          
            if (widget instanceof MessageRow2) {
                Message m = ((MessageRow2) widget).message;

                if (m != null && draftMid.equals(m.url)) {
                    draftAction = entry.get("type", 0);
                    draftType   = 1;
                }
            }
        }

        String reply = Labels.reply;
        
        if (draftAction == 1)
            reply = Labels.replyDraft;
        
        items.addElement(createMenuItem(reply, disableAll));

        if (!disableReply) {
            String replyAll = Labels.replyAll;
            
            if (draftAction == 2)
                replyAll = Labels.replyAllDraft;
            
            items.addElement(createMenuItem(replyAll, disableAll));
        }

        String forward = Labels.forward;
        
        if (draftAction == 3)
            forward = Labels.forwardDraft;
        
        items.addElement(createMenuItem(forward, disableAll));

        items.addElement(MenuItem.separator(0xdddddd));
        Vector all = mergeItems(headerList, sharedMenu, false);
        
        for (int i = 0; i < all.size(); i++) {
            String  cmd  = ((MenuItem) all.elementAt(i)).label;
            boolean keep = true;
            
            // When a draft exists for this message, merged items whose label passes
            // startsWithColon are dropped.
            if (draftType != 0 && startsWithColon(cmd))
                keep = false;
            
            if (keep)
                items.addElement(all.elementAt(i));
        }

        return items;
    }

    /**
     * Maps the label to type 1, 2 or 3 for reply, reply-all or forward. If the saved draft has
     * that same type and belongs to this message, the item calls deleteDraft instead of composing.
     * Otherwise a draft is opened with a prefix, recipients and an action code chosen by the
     * label. Returns false when no message row is focused or its message is null.
     */
    public final boolean replyTo(String cmd) {
        int type = 0;
        
        Widget widget = getFocusedWidget();
        
        if (widget != null && widget instanceof MessageRow2) {
            MessageRow2 p = (MessageRow2) widget;

            if (Labels.reply.equals(cmd) || Labels.replyDraft.equals(cmd))
                type = 1;
            else if (Labels.replyAll.equals(cmd) || Labels.replyAllDraft.equals(cmd))
                type = 2;
            else if (Labels.forward.equals(cmd) || Labels.forwardDraft.equals(cmd))
                type = 3;

            MailMidlet  cache   = RmsCache.getListener();
            CacheEntry  entry   = cache.drafts.find("draft");
            int         sent    = (entry != null) ? entry.get("type", 0) : 0;
            String      mid     = entry != null ? entry.get("url", null)     : null;
            boolean     saved   = (sent != 0 && type == sent && mid != null && mid.equals(p.message.url));
                
            if (saved) {
                deleteDraft("draft");
                return true;
            }
            
            MessageRow2 pi = (MessageRow2) widget;
            
            if (pi.message != null) {
                String to       = "";
                String prefix   = "Re:";
                String action   = "qt";
                int  unreadType = 0;

                // Draft-variant labels that reach this point match none of these branches and keep
                // the defaults: "Re:", an empty recipient, "qt" and unread type 0.
                if (Labels.reply.equals(cmd)) {
                    prefix     = "Re:";
                    to         = pi.message.replyTo;
                    action     = "qt";
                    unreadType = 1;
                } else if (Labels.replyAll.equals(cmd)) {
                    prefix     = "Re:";
                    to         = pi.message.replyAllTo;
                    unreadType = 2;
                } else if (Labels.forward.equals(cmd)) {
                    prefix     = "Fwd:";
                    action     = "ft";
                    unreadType = 3;
                }

                int    limit         = 200;
                String threadSubject = Account.formatSubject(thread.subject);
                String subject       = prefix + " " + threadSubject;
                String text          = pi.quoteText(limit);

                // The first argument is a query string carrying the encoded thread subject,
                // message id, thread id, auth token, action code, store view and sort parameters.
                // The quoted body comes from quoteText(200).
                Drafts.getInstance(super.display).compose(Account.createDraft("rmns=" +
                                                        CredentialStore.encode(thread.subject) +
                                                        "&" + "rm=" + pi.message.messageId +
                                                        "&" + "th=" + thread.id +
                                                        "&" + "at=" + DataSource.authToken() +
                                                        "&" + "haot=" + action +
                                                        "&" + "st=" + store.view +
                                                            Store.sortParams(false),
                                                 to, null, null, subject, null, null,
                                                 cmd, unreadType, pi.message, text));
                return true;
            }
        }

        return false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Cancel while a menu is shown is handled here by a refresh and repaint, and is not passed
        // on.
        if (Labels.cancel.equals(command.getLabel()) && isMenuShown()) {
            refresh();
            super.display.repaint();
            return;
        }
        super.commandAction(command, displayable);
    }
    
    /**
     * Leaves the screen only when store.closeView returns true; otherwise it stays and returns
     * false.
     */
    public final boolean goBack() {
        if (store.closeView()) {
            super.display.back();
            return true;
        }
        
        return false;
    }

    /**
     * Any id missing from expandedIds counts as collapsed, so a message starts collapsed unless
     * restoreState or setCollapsed marks it.
     */
    public final boolean isCollapsed(String id) {
        if (expandedIds.get(id) == null)
            return true;
        return false;
    }
    
    public final boolean loadThread(Message m) {        
        return loadThread(m, false);
    }
    
    public final boolean starMessage() {
        return toggleStarred();
    }

    /**
     * Gives each sender name a fixed color for the life of this screen, taking palette entries in
     * turn. With a palette of 4, the first four new names get entries 0 to 3 and the fifth wraps
     * back to entry 0. A null name throws, since Hashtable rejects null keys.
     */
    private int labelColor(String label) {
        Integer inInt  = ((Integer) labelIds.get(label));
        int     result = 0;
        
        if (inInt == null) {
            int index = labelCounter % Conversation.labelColors.length;
            
            result = Conversation.labelColors[index];
            
            labelCounter++;
            
            labelIds.put(label, new Integer(result));
        } else
            result = inInt.intValue();
        
        return result;
    }

    /**
     * Picks the long form when superConv is true, otherwise the short form, each with a variant
     * for a folded range. It then puts start in place of X and end in place of Y; for start "2-4"
     * and end 12 the text shows 2-4 and 12.
     */
    private static String buildCountLabel(boolean superConv, boolean selectingMessages, String start, int end) {
        String s = null;
        
        if (superConv) {
            if (!selectingMessages)
                s = AppContext.getString(94);
            else
                s = AppContext.getString(93);
        } else {
            if (!selectingMessages)
                s = AppContext.getString(96);
            else
                s = AppContext.getString(95);
        }
        
        String replaced = Util.replace(s, start + "", "X");
        return  Util.replace(replaced, end + "", "Y");
    }

    /**
     * Adds a row for the message at index, tagged with position count. The row whose id equals m
     * always takes focus and sets the returned flag. Otherwise, with reversed true and the flag
     * still false, the first expanded row takes focus. The flag is fed back in for the next row,
     * so once it is set later rows claim focus only by matching m.
     */
    private boolean openThreadWith(String m, boolean reversed, int index,  boolean switchedToExpanded, int count) {
        Message name = thread.messageAt(index);
        
        final MessageRow2 pr = new MessageRow2(name, display.getWidth() - scrollBar.getWidth(), this, labelColor(name.senderName), count);
        
        addGroupHeader(pr);     

        if (pr.message.messageId.equals(m)){
            setFocus(pr);
            switchedToExpanded = true;
        }
       
        if (!switchedToExpanded && reversed && !isCollapsed(pr.message.messageId)){
            setFocus(pr);
            return true;
        }  

        return switchedToExpanded;
    }

    /**
     * Replaces all widgets with the status bar followed by the thread's rows, folding only when
     * reversed is true. position counts messages, not rows, so each row carries the index of its
     * first message. For six messages with 1, 2 and 3 collapsed, rows come out at positions 0, 1
     * (a folded row of 3), 4 and 5.
     */
    private void rebuildList(String m, boolean reversed){
        long start = System.currentTimeMillis();
        
        int         count       = thread.messageCount();
        Widget      widget      = null; 
        boolean     switched    = false;
        int         consecutive = 0;       
        int         position    = 0;

        clearWidgets();
        highlightColor = 0xffffff;
        addGroupHeader(statusBar);

        for (int i = 0; i < count; i++) {
            Message name = thread.messageAt(i);
            
            if(reversed){
                // runs of collapsed messages are shown as a single row, the last message never collapses
                if(isCollapsed(name.messageId) && i < count - 1){
                    consecutive++;
                    continue;
                }else if(consecutive > 1){
                    widget = new MessageRow2(consecutive, display.getWidth() - scrollBar.getWidth(), this, position);
                    addGroupHeader(widget);
                    position+=consecutive;
                }else if(consecutive == 1){
                    switched = openThreadWith(m, reversed, i-1 ,  switched, position);
                    position++;
                }
            }
            // Reset after a run is flushed; when reversed is false it stays 0 throughout.
            consecutive = 0;
            switched    = openThreadWith(m, reversed, i, switched, position);
            position++;                
        }

        if (Debug.isEnabled())
          Debug.log("rf", System.currentTimeMillis() - start, new String[] { "ct", String.valueOf(count)});
    }

    /**
     * Returns an empty string when no message row is focused. For a folded row at index 1 covering
     * 3 messages the range reads 2-4. The short wording is used when the long one is wider than
     * the display.
     */
    public final String buildSubtitle() {
        Widget widget    = getFocusedWidget();
        String selStart  = null;
        
        if (widget instanceof MessageRow2)
          selStart = ((MessageRow2)widget).index + 1 + "";
        
        if (selStart != null) {
            // The last message always gets its own row after the status bar, so the last widget's
            // index plus one is the message count.
            int    count = ((MessageRow2) getWidget(getWidgetCount() - 1)).index + 1;
            
            boolean selectingMessages = false;
            
            if (((MessageRow2) widget).message == null) {
                MessageRow2 mp = (MessageRow2) widget;
                int   selEnd = mp.count + mp.index;
                
                selStart = selStart + "-" + selEnd;
                selectingMessages = true;
            } 
            
            String value = buildCountLabel(true, selectingMessages, selStart, count);
            
            if (Draw.stringWidth(getFont(), value) > super.display.getWidth())
                return buildCountLabel(false, selectingMessages, selStart, count);
            
            return value;
        }

        return "";
    }

    /**
     * Refresh, search and compose are disabled when the store reports them unavailable, and star
     * and view are disabled unless a message row is focused. Without a focused message the star
     * label follows the thread's own flag.
     */
    private Vector buildMainMenu() {
        Vector items = new Vector();

        String refresh = Labels.refresh;
        
        items.addElement(createMenuItem(refresh, !store.canRefresh()));
        
        final String back  = Labels.back;
        items.addElement(createItem(back));
        
        Widget widget       = getFocusedWidget();
        boolean disableAll  = true;
        boolean starred     = thread.starred;

        if (widget != null && widget instanceof MessageRow2) {
            Message m = ((MessageRow2) widget).message;
            
            if (m != null) {
                disableAll = false;
                starred    = m.starred;
            }
        }
        
        String starTitle = Labels.star;
        
        if (starred)
            starTitle = Labels.unstar;
        
        items.addElement(createMenuItem(starTitle, disableAll));
        items.addElement(createMenuItem(Labels.view, disableAll));
        
        String filter = Labels.search;
        
        items.addElement(createMenuItem(filter, !store.canSearch()));

        items.addElement(MenuItem.separator(0xdddddd));
        
        String comp = Labels.compose;
        
        items.addElement(createMenuItem(comp, !store.canCompose()));

        return items;
    }
    
    /**
     * Sends a star or unstar request for the focused message; the local flags change only when
     * DataSource.request returns true. The url carries bu=, so onLoaded skips the response.
     * Returns false for a folded row or a refused request.
     */
    private synchronized boolean toggleStarred() {
        Message anchorMessage = null;
        Widget  widget        = getFocusedWidget();
        
        if (widget instanceof MessageRow2)
            anchorMessage = ((MessageRow2) widget).message;
        
        if (anchorMessage != null) {
            boolean starred = anchorMessage.starred;
            final StringBuffer sb = new StringBuffer(100);
            String url = sb.append("m=" + anchorMessage.messageId + '&' +
                                    "bu=" + ((starred) ? "xst" : "st") + '&' +
                                    "th=" + thread.id + '&' +
                                    "at=" + DataSource.authToken() + '&' +
                                    "v=c").toString();
            
            if (DataSource.request(url, this, null)) {
                starred     = !starred;
                boolean star = false;
                
                anchorMessage.starred = starred;
                
                // The thread stays starred while any of its messages, folded or not, is starred.
                for (int i = 0; i < thread.messageCount(); i++) {
                    Message m = thread.messageAt(i);
                    
                    if (m.starred) {
                        star = true;
                        break;
                    }
                }
                
                store.setStarred(thread, star);
                return true;
            }
        }
    
        return false;
    }

    private void persistThread() {
        store.update(thread, true);
    }
    
    /**
     * Handles a network response: parses it through restoreState, logs timings and the cached size
     * when debugging is on, then saves the thread to the store.
     */
    public final synchronized void onLoaded(final DataSource source) {
        if (source.hasParam("bu=")) // Guard is in place to ensure that onLoaded is not run again when page is stared or unstarred
            return;
        
        long perfNotify = System.currentTimeMillis();
        
        restoreState(source);

        final String    id         = thread.id;

        if (Debug.isEnabled()) {
            byte[] cache = Account.loadCache(id);
            
            if (cache == null)
                Debug.log("pc", System.currentTimeMillis() - perfNotify, "nt", 1);
            else
                Debug.log("pc", System.currentTimeMillis() - perfNotify, "sz", cache.length, "nt", 1);
        }

        // A result of -1 from Log.elapsed skips this log entry.
        long orchTime = Log.elapsed("oc");
        
        if (orchTime != -1 && Debug.isEnabled()) {
            byte[] cache = Account.loadCache(id);
            
            if (cache == null)
                Debug.log("oc", orchTime, "nt", 1);
            else
                Debug.log("oc", orchTime, "nt", 1, "sz", cache.length);
        }

        persistThread();
    }
        
    /**
     * Builds the thread view from the cache when possible,
     * otherwise requests the thread from the network.
     */

    public final synchronized boolean loadThread(Message cursor, boolean filter) {
        // The cache is tried only when there is no usable cursor url and no filter; a null or
        // incomplete cursor counts as having no url.
        String  mid = (cursor == null || cursor.isIncomplete()) ? null : cursor.url;
        String  id  = thread.id;
        
        if (mid == null && !filter) {
            long start = System.currentTimeMillis();
            byte[] buf = Account.loadCache(id);

            if (buf != null) {
                if (Debug.isEnabled())
                  Debug.log("rn", System.currentTimeMillis() - start, "sz", buf.length, "nt", 0);

                start = System.currentTimeMillis();
                restoreState(new DataInputStream(new ByteArrayInputStream(buf)));
                if (Debug.isEnabled())
                  Debug.log("pc", System.currentTimeMillis() - start, "ct", buf.length, "nt", 0);

                // An unread thread loaded from cache sends an "rd" request and is saved again.
                if (thread.unread) {
                    thread.request("rd", this);
                    persistThread();
                }
                    
                long orchTime = Log.elapsed("oc");
                
                if (orchTime != -1 && Debug.isEnabled())
                    Debug.log("oc", orchTime, "nt", 0, "sz", buf.length);
                    
                return true;
            }
        }

        StringBuffer sb = new StringBuffer(100);

        sb.append("th=").append(id).append("&v=c");

        // filter needs a non-null cursor, since its messageId is read below.
        if (filter)
            sb.append("&trc=0");

        if (store.query != null)
            sb.append("&s=q&q=").append(CredentialStore.encode(store.query));
        
        Util.appendFlags(store.flag, sb);

        // Appends the cursor url from its second character up to the first '#', so "?k=v#x"
        // appends "&k=v". A url without '#' makes substring throw.
        if (mid != null)
            sb.append('&').append(mid.substring(1, mid.indexOf("#")));

        thread.appendParams(sb, (filter ? cursor.messageId : null));

        // The default content type is used only when there is no cursor; with a cursor, string 258
        // is used.
        String contentType = (cursor == null) ? DataSource.defaultType : AppContext.getString(258);
        return DataSource.request(sb.toString(), this, contentType); 
    }

    /**
     * Accepts either a DataSource response or a DataInputStream over cached bytes, and the
     * instanceof test tells Account.parse which one it has. A premature end of data is remembered
     * and only reported by an alert after the list is rebuilt, so the rows still show from thread.
     */
    public final void restoreState(Object input) {
        boolean eof = false;
        
        try {
        	thread = Account.parse(new AppContext(input), 
                    (input instanceof DataSource),
                    thread,
                    expandedIds);
        } catch (EOFException e) {
          eof = true;
        }

        final String text = thread.getNotice();
        if (text != null) {
          statusBar.setText(text);
          statusBar.setWidth(display.getWidth() - scrollBar.getWidth());
        }

        int count = thread.messageCount();
        
        // On the first load an unread message is expanded and a read starred one collapsed; on
        // every load the last message is expanded. Other messages keep what expandedIds already
        // holds. A read starred message that is last ends up expanded, because the last-message
        // rule runs after the starred one.
        for (int i = 0; i < count; i++) {
            Message name = thread.messageAt(i);
            final String  mid = name.messageId;

            boolean hidden = true;
            
            if(firstLoad && name.starred){
                hidden = !name.unread; /* Unread starred are shown */
                setCollapsed(mid, hidden);                
            }

            if(firstLoad && name.unread){
                hidden = false; /* Unread show */
                setCollapsed(mid, hidden);                
            }

            if(i == count - 1){
                hidden = false; /* Anchor show */
                setCollapsed(mid, hidden);
            }   
        }
        
        // Focus is carried over by message id; a folded row has no message, so the rebuild then
        // gets a null id.
        Message anchor = null;
        Widget  widget = getFocusedWidget();
        
        if (widget instanceof MessageRow2)
            anchor = ((MessageRow2)widget).message;
        
        final String mid   = (anchor != null) ? anchor.messageId : null;

        // Collapsed runs are folded, and the first expanded row focused, only on the first load;
        // later loads give every message its own row.
        rebuildList(mid, firstLoad);

        firstLoad = false;
        
        display.relayout();
        invalidate();
        display.repaint();
        
        if (eof){
            Util.showAlert(RmsCache.getListener(), Util.errorAlert, AppContext.getString(92));
        }
    }
}
