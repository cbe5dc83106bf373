/*
 * Shows one message: setMessage drops the old widgets and rebuilds grey label rows, a sender link
 * and a Body, all at one width. The screen is its own command and link listener, so the right soft
 * key, the sender link and the body's change notice all come back to methods here.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Message details (screen 8): the headers of one message and its whole text. The sender is a
 * link to the contact page; the right soft key shows the account the message came to
 * (InfoScreen, put in as screen 9).
 */
public final class MessageScreen extends BaseScreen implements CommandListener, ScreenListener {

    /**
     * Matched by identity in commandAction; as rightCommand it is the right soft key.
     */
    private final Command accountCommand = new Command(AppContext.getString(312), Command.SCREEN, 1);
    private Message message;
    /**
     * Kept so onLinkSelect can tell the sender link from any other link by identity.
     */
    private LinkItem senderLink;

    public MessageScreen() {
        super(AppContext.getString(319));
        highlightColor = 0xffffff;
        setPadding(4);
        rowGap = 2;
        wrapAround = true;
        horizontal = true;
        leftCommand = CommandFactory.create(1);
        rightCommand = accountCommand;
        commandListener = this;
    }

    /** Shows the message. */
    public void setMessage(Message m) {
        message = m;
        clearWidgets();
        // Each row gets the display width less 8 px and the scroll bar's layout width: a 240 px
        // display with a 4 px bar gives 228 px.
        int width = display.getWidth() - 8 - scrollBar.getLayoutWidth();

        senderLink = new LinkItem(m.senderName + " <" + m.senderAddress + ">", "mailto:" + m.senderAddress,
                                  FontFactory.getSmall(), 1);
        senderLink.setWidth(width);
        senderLink.setListener(this);
        // A null value prints the label alone, so the sender label sits on its own line with the
        // link under it.
        addRow(AppContext.getString(306), null, width);
        addWidget(senderLink);
        addRow(AppContext.getString(307), m.to, width);
        addRow(AppContext.getString(308), m.cc, width);
        addRow(AppContext.getString(309), m.date, width);
        addRow(AppContext.getString(310), m.subject, width);
        addRow(AppContext.getString(311), m.labels, width);

        addWidget(new Body(this, width, m.body));
        // The label notices built by addRow report isEnabled false, so they are not the widgets
        // meant to take focus here.
        selectIndex(firstFocusableIndex());
        resetScroll();
        invalidate();
    }

    /** A label line, with the value below it; blank values are left out. */
    private void addRow(String label, String value, int width) {
        // Null is not treated as blank: it falls through and shows the label with no value.
        if (value != null && Util.isBlank(value))
            return;
        Notice l = new Notice(value == null ? label : label + " " + value, FontFactory.getSmall(),
                              0x777777);
        l.setWidth(width);
        addWidget(l);
    }

    /** The sender link opens the sender's contact page. */
    public void onLinkSelect(Widget w) {
        // Does nothing until setMessage has set message; screen 13 is cast to ContentScreen
        // without a check.
        if (w == senderLink && message != null)
            ((ContentScreen) display.getScreen(13)).openPage(message.getSenderRef());
    }

    public void commandAction(Command c, Displayable d) {
        if (c == accountCommand)
            RmsCache.getListener().showAccount();
        else
            super.commandAction(c, d);
    }

    /**
     * The "fetchall" link of a cut body: back in the thread view, the message is loaded whole.
     */
    void fetchAll() {
        // Leaves this screen first, then reaches the thread view through screen 6; the instanceof
        // checks skip the expansion when that screen or its focused row has another type.
        display.goBack();
        BaseScreen thread = display.getScreen(6);
        if (thread instanceof MessageListCanvas) {
            Widget row = ((MessageListCanvas) thread).getFocusedWidget();
            if (row instanceof MessageRow2)
                ((MessageRow2) row).setExpanded(true);
        }
        display.repaint();
    }

    /** The message text with its links. */
    static final class Body extends RichTextList {
        private final MessageScreen screen;

        Body(MessageScreen screen, int width, String text) {
            super(screen, width);
            this.screen = screen;
            layoutText(text);
        }

        public int getContentHeight() {
            return getContentWidth() + 8;
        }

        public int getIndent() {
            return 0;
        }

        /**
         * Routes the body's change notice to fetchAll, which leaves this screen.
         */
        public void notifyChanged() {
            screen.fetchAll();
        }
    }
}
