/*
 * Immutable value built once and only read afterwards; the four-argument constructor passes -1,
 * the exact value isLink tests against.
 */
package unnamed;

/**
 * One laid-out line of a RichTextList: its position, height and text, and the index of the link
 * it belongs to (-1 for plain text).
 */
public final class TextLine {
    public final int x;
    public final int y;
    public final int height;
    public final String text;
    public final int index;

    /** Line of link text. */
    public TextLine(int x, int y, int height, String text, int linkIndex) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.text = text;
        this.index = linkIndex;
    }

    /** Plain text line. */
    public TextLine(int x, int y, int height, String text) {
        this(x, y, height, text, -1);
    }

    public boolean isLink() {
        return index != -1;
    }
}
