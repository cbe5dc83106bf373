/*
 * Measures and draws text by splitting it into runs: each character for which
 * CredentialStore.glyphFontFor returns a glyph source is measured and drawn by that source, and
 * the characters between those are handled by the wrapped base font. stringWidth and drawString
 * walk the text in the same way, so the drawn advance always equals the measured width. The height
 * always comes from the base font, whatever glyph fonts are registered.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A font for the current locale: the base font, except for the characters a registered bitmap
 * glyph font has (CredentialStore.register), which come from that font's image. descriptor names
 * the font (locale, face and style).
 */
public final class LocaleFont implements FontFace {
    public final FontFace base;
    public final String descriptor;
    /** 1 small, 2 medium, 3 large. */
    public final int size;
    public final int style;

    public LocaleFont(FontFace base, String descriptor, int size, int style) {
        this.base = base;
        this.descriptor = descriptor;
        this.size = size;
        this.style = style;
    }

    public int getHeight() {
        return base.getHeight();
    }

    public int charWidth(char ch) {
        AppContext glyphs = CredentialStore.glyphFontFor(ch);
        return glyphs != null ? glyphs.charAdvance(ch) : base.charWidth(ch);
    }

    /**
     * Sums the base widths of the runs between glyph characters and the glyph advances, so a font
     * with no registered glyphs measures exactly as the base font does.
     */
    public int stringWidth(String text) {
        int width = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            AppContext glyphs = CredentialStore.glyphFontFor(ch);
            if (glyphs != null) {
                // Each glyph character closes the pending base run: for "ab", a glyph character g,
                // then "c", the loop adds base width of "ab" plus the advance of g, and sets start
                // to the index of "c".
                width += base.stringWidth(text.substring(start, i)) + glyphs.charAdvance(ch);
                start = i + 1;
            }
        }
        // Adds the tail after the last glyph character, or the whole text when none was found.
        return width + base.stringWidth(text.substring(start));
    }

    /** Runs of base characters are drawn by the base font, glyph characters one by one. */
    public void drawString(Graphics g, String text, int x, int y) {
        // Each base run is drawn and measured in turn, and x moves by the same amounts stringWidth
        // adds, so the drawn width matches the measured width.
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            AppContext glyphs = CredentialStore.glyphFontFor(ch);
            if (glyphs != null) {
                String run = text.substring(start, i);
                base.drawString(g, run, x, y);
                x += base.stringWidth(run);
                glyphs.drawChar(ch, g, x, y);
                x += glyphs.charAdvance(ch);
                start = i + 1;
            }
        }
        // The tail after the last glyph character, or the whole text, is drawn last at the
        // advanced x.
        base.drawString(g, text.substring(start), x, y);
    }

}
