package unnamed;

/** Makes fonts. */
public interface FontProvider {
    /**
     * A font of size face (1 small, 2 medium, 3 large), plain (not bold), regular (upright),
     * drawn in colour blue (0xRRGGBB), underlined when black is true.
     */
    FontFace createFont(int face, boolean plain, boolean regular, int blue, boolean black);
}
