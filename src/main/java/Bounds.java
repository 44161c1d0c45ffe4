/**
 * Bounds is a text style: the letter and line spacing, the alignment flags and
 * the width at which Font2 wraps the text. Font2 caches its layout by style, so
 * a style is not changed once made.
 */
public final class Bounds {

    /** Extra pixels between two letters. */
    public final int letterSpacing;

    /** Extra pixels between two lines. */
    public final int lineSpacing;

    /** Alignment flags: bits 0-1 horizontal, 2-3 vertical, 4-5 the line anchor. */
    private final int flags;

    /** Width at which text wraps; Integer.MAX_VALUE for no wrap. */
    public final int wrapWidth;

    /**
     * Constructs a text style.
     *
     * @param letterSpacing extra pixels between letters
     * @param lineSpacing extra pixels between lines
     * @param flags alignment flags
     * @param wrapWidth wrap width in pixels
     */
    public Bounds(int letterSpacing, int lineSpacing, int flags, int wrapWidth) {
        this.letterSpacing = letterSpacing;
        this.lineSpacing = lineSpacing;
        this.flags = flags;
        this.wrapWidth = wrapWidth;
    }

    /** @return 0 left, 1 right, 2 centre */
    public int horizontalAlign() {
        return flags & 3;
    }

    /** @return 0 top, 4 bottom, 8 middle */
    public int verticalAlign() {
        return flags & 12;
    }

    /** @return the line anchor: 0, 16, 32 or 48 */
    public int anchor() {
        return flags & 48;
    }
}
