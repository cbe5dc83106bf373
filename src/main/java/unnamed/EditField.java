/*
 * A Widget that holds one line of text and edits it in two ways: handleKey types or deletes
 * characters directly, and openEditor shows a native TextBox through prompt. The TextBox then
 * calls back into commandAction, which takes its text on OK. Either way the display returns to the
 * Display2 and repaints, and with setListener's advance the focus moves down on the owning screen.
 * drawList paints the box, masks password text and keeps the end of a long text visible.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A one-line text input. The select key or a tap opens the phone's own editor (an lcdui TextBox
 * titled with the field title); OK there takes the text, Cancel keeps the old one, and both come
 * back to the screen. Without predictive the editor is asked for NON_PREDICTIVE input. Printable
 * keys type into the field directly and the clear key deletes the last character. constraints
 * are TextField constraints; with the PASSWORD bit the text is shown as '*'.
 */
public final class EditField extends Widget implements CommandListener {
    /**
     * Pixels between the border and the text, used both for the height in layout and for the text
     * position in drawList.
     */
    private static final int PAD = 3;
    /**
     * Caps both typed input and the maximum size of the native editor.
     */
    private static final int MAX_SIZE = 256;

    private final String title;
    private final Display2 display;
    private final boolean predictive;
    /**
     * Read each time the editor opens, so setFlags changes apply on the next openEditor.
     */
    private int constraints;
    private boolean advance;
    private BaseScreen owner;
    /**
     * Non-null only while the native editor is up; commandAction ignores OK when it is null.
     */
    private TextBox editor;

    public EditField(int constraints, int width, String title, Display2 display, boolean predictive) {
        super("");
        this.constraints = constraints;
        // Width is fixed by the caller; layout computes only the height.
        this.width = width;
        this.title = title;
        this.display = display;
        this.predictive = predictive;
        layout();
    }

    public int getFieldWidth() {
        return width;
    }

    public void setText(String text) {
        super.setText(text == null ? "" : text);
    }

    /**
     * owner is the screen the field sits on. With advance, the focus moves on to the next field
     * of owner when editing in the native editor ends with OK.
     */
    public void setListener(boolean advance, BaseScreen owner) {
        this.advance = advance;
        this.owner = owner;
    }

    /** Measures the field again (after a text or font change). */
    public void layout() {
        // Example: a 16 px font gives a field 22 px high.
        height = font.getHeight() + 2 * PAD;
    }

    /** Sets the constraint bits of mask, or clears them when clear is true. */
    public void setFlags(int mask, boolean clear) {
        if (clear) {
            constraints &= ~mask;
        } else {
            constraints |= mask;
        }
    }

    private boolean isPassword() {
        return (constraints & TextField.PASSWORD) != 0;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        if (gameAction == Canvas.FIRE || keyCode == AppContext.selectKey) {
            return openEditor();
        }
        // Key code 8 (backspace) deletes too. With the text empty, false is returned and the key
        // stays unhandled.
        if (keyCode == AppContext.clearKey || keyCode == 8) {
            if (text.length() > 0) {
                setText(text.substring(0, text.length() - 1));
                return true;
            }
            return false;
        }
        // Characters the key code stands for, but not the arrows or soft keys (negative codes).
        if (keyCode >= 32 && keyCode < 0xffff && gameAction == 0) {
            // At MAX_SIZE the character is dropped but the key still counts as handled.
            if (text.length() < MAX_SIZE) {
                setText(text + (char) keyCode);
            }
            return true;
        }
        return false;
    }

    private boolean openEditor() {
        // Example: with predictive false, PASSWORD becomes PASSWORD | NON_PREDICTIVE for this
        // editor only; the stored constraints keep no NON_PREDICTIVE bit.
        int c = predictive ? constraints : constraints | TextField.NON_PREDICTIVE;
        try {
            editor = prompt(title, text, MAX_SIZE, c, this);
        } catch (IllegalArgumentException e) {
            // The old text breaks the constraints; edit from empty.
            editor = prompt(title, "", MAX_SIZE, c, this);
        }
        return true;
    }

    /** Shows a native text box with OK and Cancel (commands 4 and 3) that answer listener. */
    static TextBox prompt(String title, String text, int size, int constraints, CommandListener listener) {
        // The lcdui TextBox constructor checks text against size and constraints, which is what
        // openEditor's retry relies on.
        TextBox box = new TextBox(title, text, size, constraints);
        box.addCommand(CommandFactory.create(4));
        box.addCommand(CommandFactory.create(3));
        box.setCommandListener(listener);
        RmsCache.getListener().getDisplay().setCurrent(box);
        return box;
    }

    /** The native editor's OK or Cancel. */
    public void commandAction(Command c, Displayable d) {
        // Only OK takes the text; Cancel or any other command leaves the field as it was.
        if (c == CommandFactory.create(4) && editor != null) {
            setText(editor.getString());
            if (advance && owner != null && owner.moveFocus(Canvas.DOWN)) {
                owner.scrollIntoView(32);
            }
        }
        // Both OK and Cancel end the session and bring the field's own display back.
        editor = null;
        display.getDisplay().setCurrent(display);
        display.repaint();
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        boolean isFocused = focused == this;
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        // Focus shows as a 2 px blue border, otherwise a 1 px grey one.
        g.setColor(isFocused ? 0x56b0f0 : 0x999999);
        g.drawRect(x, y, w - 1, h - 1);
        if (isFocused) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        String shown = text;
        if (isPassword()) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        // The end of a long text stays in view.
        int room = w - 2 * PAD;
        // Example: if room is 50 px and the text is wider, leading characters are dropped one by
        // one until the rest fits, so the last typed characters stay visible.
        int start = 0;
        while (start < shown.length() && font.substringWidth(shown, start, shown.length() - start) > room) {
            start++;
        }
        g.setFont(font);
        g.setColor(0);
        Draw.drawString(g, shown.substring(start), x + PAD, y + PAD);
    }
}
