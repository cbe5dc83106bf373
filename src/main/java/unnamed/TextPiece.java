/*
 * Plain holder whose public fields are not final, so callers may change them after construction.
 */
package unnamed;

/**
 * One piece of a wrapped text line: its text and its width in pixels.
 */
public final class TextPiece {
    public String text;
    public int width;

    public TextPiece(String text, int width) {
        this.text = text;
        this.width = width;
    }
}
