import javax.microedition.lcdui.Graphics;

/**
 * Frame is one drawable element of an Animation, such as a box, an image cell
 * or a text label.
 */
public interface Frame {

    /**
     * Draws the frame at the given offset.
     *
     * @param g Graphics to draw on
     * @param x X offset in pixels
     * @param y Y offset in pixels
     * @return true if the frame was drawn
     */
    public boolean paint(Graphics g, int x, int y);

    /**
     * Retrieves the frame's bounds relative to its anchor.
     *
     * @return {x, y, width, height}, or null if the frame has no bounds
     */
    public int[] getBounds();
}
