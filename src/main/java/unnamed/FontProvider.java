package unnamed;

/** Makes fonts. */
public interface FontProvider {
    /**
     * A font of size (1 small, 2 medium, 3 large), plain (not bold), upright (not italic),
     * drawn in colour (0xRRGGBB), underlined when underlined is true.
     */
    FontFace createFont(int size, boolean plain, boolean upright, int color, boolean underlined);
}
