package unnamed;

/**
 * One piece of a wrapped text line: storeName is the piece's text and state its width in pixels.
 */
public final class TextPiece {
    public String storeName;
    public int state;

    public TextPiece(String name, int code) {
        this.storeName = name;
        this.state = code;
        return;
    }
}
