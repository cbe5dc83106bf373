/*
 * A Widget sized by measure: the width follows the text until setWidth fixes it, and the height is
 * the number of lines from getLines times the font height, plus padding. drawList uses the same
 * getLines, so the drawn lines match the measured height. The access key in handleKey and any
 * onLinkSelect call both go to the listener, always with this link as the source.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A link: its text is underlined in the link colour, and drawn on the focus colour when focused.
 * Style bit 1 underlines, bit 2 lets the text wrap over several lines (otherwise it is cut to
 * the width). The select key or a tap tells the listener. url is the target; address is the url
 * without a "mailto:" prefix.
 */
public final class LinkItem extends Widget implements ScreenListener {
    private static final int PAD = 1;
    private static final int LINK_COLOR = 0x0000cc;
    private static final int FOCUS_FILL = 0x56b0f0;
    private static final int FOCUS_TEXT = 0xffffff;

    /**
     * url and address are set together by setUrl.
     */
    public String url;
    public String address;
    public final int style;
    public final char accessKey;

    private ScreenListener listener;
    /**
     * False until setWidth. While false, the width follows the text and nothing is cut or wrapped.
     */
    private boolean fixedWidth;
    private int linkColor = LINK_COLOR;
    private int focusFill = FOCUS_FILL;
    private int focusText = FOCUS_TEXT;

    public LinkItem(String label, String url, Font font, int style) {
        this(label, url, font, style, null, '\0');
    }

    public LinkItem(String label, Font font, int style) {
        // The label also serves as the url.
        this(label, label, font, style, null, '\0');
    }

    /**
     * theme, when an int[] {linkColor, focusFill, focusText}, replaces the default colours;
     * accessKey is a key that may activate the link ('\0' for none).
     */
    public LinkItem(String label, Font font, int style, Object theme, char accessKey) {
        this(label, label, font, style, theme, accessKey);
    }

    private LinkItem(String label, String url, Font font, int style, Object theme, char accessKey) {
        super(label == null ? "" : label);
        this.font = font;
        this.style = style;
        this.accessKey = accessKey;
        setUrl(url);
        // A shorter array replaces only the first colours. Example: {0xff0000} gives red links
        // with the default focus colours. A theme of any other type is ignored.
        if (theme instanceof int[]) {
            int[] colors = (int[]) theme;
            if (colors.length > 0) linkColor = colors[0];
            if (colors.length > 1) focusFill = colors[1];
            if (colors.length > 2) focusText = colors[2];
        }
        measure();
    }

    private void setUrl(String url) {
        this.url = url;
        // Example: "mailto:" followed by x gives address x. A url without the prefix is copied as
        // it is, null included.
        this.address = url != null && url.startsWith("mailto:") ? url.substring("mailto:".length()) : url;
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    /** Pixels a link adds to a text line: the focus box above and below plus the underline. */
    public int getLinkHeight() {
        // With PAD 1 this is 3 pixels.
        return 2 * PAD + 1;
    }

    public void setText(String text) {
        super.setText(text == null ? "" : text);
        measure();
    }

    public void setWidth(int width) {
        super.setWidth(width);
        // After this the width no longer grows with the text.
        fixedWidth = true;
        measure();
    }

    private boolean wraps() {
        // Style bit 2 has no effect until setWidth is called.
        return (style & 2) != 0 && fixedWidth;
    }

    private Vector getLines() {
        if (wraps()) {
            return Draw.wrap(text, font, width - 2 * PAD);
        }
        Vector v = new Vector();
        v.addElement(fixedWidth ? Draw.truncate(text, font, width - 2 * PAD) : text);
        return v;
    }

    private void measure() {
        if (!fixedWidth) {
            // Example: text 40 px wide gives width 42. Two wrapped lines of a 14 px font give
            // height 30.
            width = font.stringWidth(text) + 2 * PAD;
        }
        height = getLines().size() * font.getHeight() + 2 * PAD;
    }

    public boolean handleKey(int keyCode, int gameAction) {
        // The access key is compared with the raw key code. Fire and select are not handled here,
        // so false passes them on.
        if (accessKey != '\0' && keyCode == accessKey) {
            onLinkSelect(this);
            return true;
        }
        return false;
    }

    /**
     * The source argument is ignored; the listener is always told about this link.
     */
    public void onLinkSelect(Widget source) {
        if (listener != null) {
            listener.onLinkSelect(this);
        }
    }

    public void drawList(Graphics g, int x, int y, int w, int h, Widget focused) {
        boolean isFocused = focused == this;
        // The focus fill is no wider than the link's own width.
        int boxWidth = Math.min(w, width);
        if (isFocused) {
            g.setColor(focusFill);
            g.fillRect(x, y, boxWidth, h);
        }
        g.setFont(font);
        g.setColor(isFocused ? focusText : linkColor);
        Vector lines = getLines();
        int lineHeight = font.getHeight();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int ly = y + PAD + i * lineHeight;
            Draw.drawString(g, line, x + PAD, ly);
            // The underline is left out while focused and drawn on the line's bottom pixel row, as
            // long as that line's text.
            if ((style & 1) != 0 && !isFocused) {
                int underline = ly + lineHeight - 1;
                g.drawLine(x + PAD, underline, x + PAD + font.stringWidth(line) - 1, underline);
            }
        }
    }
}
