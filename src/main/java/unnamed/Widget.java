/*
 * Provides default sizing, text, font and event hooks for layout items. Drawing runs down a chain:
 * paint unpacks the Rect into drawRow, which by default calls drawList, so a subclass overrides
 * whichever level suits it (ThreadListScreen.Row overrides drawRow). onActivate forwards by
 * default to onLinkSelect, which is empty. getHeight and getPreferredHeight both go through
 * getContentHeight, so overriding that one method changes both.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item a Displayable2 lays out. focusable is really "shown": a widget with it false
 * gets no room and is not drawn. isEnabled tells whether it can take focus and taps.
 */
public abstract class Widget {
    public boolean focusable = true;
    public int width;
    public int height;
    /** Row type tag, free for subclasses. */
    public int kind;
    public Font font;
    public String text;

    public Widget(String text) {
        this.text = text;
        // Every widget starts with the default font, which getFont returns unless font is
        // reassigned.
        this.font = FontFactory.getDefault();
    }

    /** Draws the widget in r; focused is the screen's focused widget. */
    public void paint(Graphics g, Rect r, Widget focused) {
        drawRow(g, r.x, r.y, r.width, r.height, focused);
    }

    public void drawRow(Graphics g, int x, int y, int w, int h, Widget focused) {
        drawList(g, x, y, w, h, focused);
    }

    /** The drawing hook most widgets override. */
    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
    }

    /** width, or the whole display width for a widget that never set one. */
    public int getPreferredWidth() {
        // E.g. a width of 0, or a negative one, gives the full display width.
        return width > 0 ? width : Display2.getInstance().getWidth();
    }

    public int getPreferredHeight() {
        return getContentHeight();
    }

    public int getContentHeight() {
        return height;
    }

    /** True when the key was used. */
    public boolean handleKey(int keyCode, int gameAction) {
        // The default uses no key, so the caller handles it.
        return false;
    }

    /** The select key (or a tap) reached this widget and handleKey did not use it. */
    public void onActivate(Widget source) {
        onLinkSelect(source);
    }

    /** Link widgets report themselves here; plain widgets ignore it. */
    public void onLinkSelect(Widget source) {
    }

    /** Called when the widget gets the focus. */
    public void onFocus() {
    }

    public boolean isEnabled() {
        return true;
    }

    public Font getFont() {
        return font;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return getContentHeight();
    }
}
