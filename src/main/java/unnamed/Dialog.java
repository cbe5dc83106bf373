/*
 * Shows a modal notice as a screen of its own. The constructor builds the dialog as a BaseScreen:
 * it copies the owner's title, sets its commands and becomes its own listener. Display2.show then
 * makes it current with the owner pushed on the history. When a command is chosen, goBack restores
 * the owner before the caller's listener runs.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * A modal notice over a screen (Display2.show): wrapped text and up to two soft-key commands. A
 * command closes the dialog, so the owner is current again, and then goes to the listener with
 * the same Command object.
 */
public final class Dialog extends BaseScreen implements CommandListener {
    private final BaseScreen owner;
    private final CommandListener listener;

    public Dialog(BaseScreen owner, String text, Command left, Command right,
                  CommandListener listener) {
        // With no owner, the title is empty, so Display2 draws no title bar unless a subtitle
        // exists.
        super(owner != null ? owner.getTitle() : "");
        this.owner = owner;
        this.listener = listener;
        highlightColor = 0xffffff;
        setPadding(6);
        leftCommand = left;
        rightCommand = right;
        commandListener = this;

        Notice notice = new Notice(Util.nullToEmpty(text));
        // The notice width leaves room for the 6-pixel padding on both sides (12 in all) and for
        // the scroll bar.
        notice.setWidth(display.getWidth() - 12 - scrollBar.getLayoutWidth());
        addWidget(notice);
    }

    public void commandAction(Command c, Displayable d) {
        // The owner went on the history when show() pushed it, so goBack returns to it. This runs
        // before the listener, so a listener that shows another screen is not undone by the
        // return.
        display.goBack();
        display.repaint();
        if (listener != null)
            listener.commandAction(c, d);
    }
}
