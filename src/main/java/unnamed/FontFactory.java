/*
 * Holds three shared lcdui fonts in static fields, starting as the normal set. apply replaces all
 * three, so code that kept an old Font reference goes on using the earlier size. getDefault,
 * getDefaultFont and defaultFont return the same body font, and getSmall and getSmallFont the same
 * small font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The fonts of the UI. apply(true) picks the normal set (medium body, small text), apply(false)
 * the large one (large body, medium text); the choice is the saved font preference.
 */
public final class FontFactory {
    /**
     * These start values equal apply(true).
     */
    private static Font body = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font title = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    private FontFactory() {
    }

    public static void apply(boolean normal) {
        int bodySize = normal ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        int smallSize = normal ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        body = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, bodySize);
        small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, smallSize);
        // Titles are the bold form of whatever size body uses.
        title = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, bodySize);
    }

    /** Body text font. */
    public static Font getDefault() {
        return body;
    }

    public static Font getDefaultFont() {
        return body;
    }

    public static Font defaultFont() {
        return body;
    }

    /** Small text font. */
    public static Font getSmall() {
        return small;
    }

    public static Font getSmallFont() {
        return small;
    }

    /** Bold font of screen titles. */
    public static Font getTitleFont() {
        return title;
    }

    /** The body font in another style (Font.STYLE_*). */
    public static Font getStyled(int style) {
        // Example: after apply(false), getStyled(Font.STYLE_ITALIC) gives a large proportional
        // italic font.
        return Font.getFont(body.getFace(), style, body.getSize());
    }
}
