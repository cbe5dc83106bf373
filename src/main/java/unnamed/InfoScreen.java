/*
 * Shows one account's details as a scrolling column of label-and-value blocks. The constructor
 * sets the scroll layout and a single soft key. showDetails clears the screen and adds one block
 * per account field, skipping blank fields. A back command returns to screen 8 after the base
 * class has handled the command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Account details screen
 */
public final class InfoScreen extends BaseScreen
        implements CommandListener {
    private static final String title = AppContext.getString(185);

    public InfoScreen() {
        super(title);

        // set scroll properties
        highlightColor = 16777215;
        setPadding(4);
        rowGap = 4;
        wrapAround = true;
        horizontal = true;

        // set soft key items
        leftCommand = CommandFactory.create(1);

        commandListener = this;
    }
    
    private void addInfoRow(String labelText, String dataText) {
        // Null or whitespace-only values add no row, so missing fields leave no empty label
        // behind.
        if (Util.isBlank(dataText)) {
            return;
        }
        
        // The display width less 8 and the scroll bar's left inset; for example, a 240-pixel
        // display with an inset of 6 gives 226.
        int width = display.getWidth() - 8 - scrollBar.getLeftInset();
        // Label and value share one Notice, split by a newline, so they wrap together as one
        // block.
        Notice group = new Notice(labelText + "\n" +
                                              dataText,
                                      0);
        group.color = 7829367;
        group.setWidth(width);
        addGroupHeader(group);
    }

    public final void commandAction(Command c, Displayable d) {
        // pass actions to base class
        super.commandAction(c, d);
        // process the action
        String label = c.getLabel();
        if (Labels.backLabel.equals(label)) {
            display.switchTo(8);
        }
    }

    public final void showDetails(Account a) {
        // Clearing first keeps a second call from appending rows after the previous account's.
        clearWidgets();
        
        addInfoRow(AppContext.getString(182), a.name);
        addInfoRow(AppContext.getString(183), a.email);
        addInfoRow(AppContext.getString(186), a.server);
        addInfoRow(AppContext.getString(180), a.status);
        addInfoRow(AppContext.getString(179), a.type);
        addInfoRow(AppContext.getString(181), a.id);
        addInfoRow(AppContext.getString(184), a.notes);
    }
}
