import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image centred on its position, optionally clipped to a region of the image.
 */

public final class ImageSprite extends BoxElement {

    private Image image;

    private int offsetX;

    private int offsetY;

    private boolean clipped;

    /**
     * The name argument is ignored.
     */
    public ImageSprite( Image imageToDisplay, byte name ) {
        this(imageToDisplay);
    }

   private ImageSprite (Image imageToDisplay){
        this(0, 0, imageToDisplay, null, null);
   }
    public ImageSprite( int type, int refId, final Image imageToDisplay,final int[] clip, final int[] align ) {
        // Bounds start at the full image size and are narrowed below when a clip is given.
        super(0, 0, imageToDisplay.getWidth(), imageToDisplay.getHeight());
        this.image = imageToDisplay;

        if (clip != null) { //if a clipping region is provided
            this.clipped = true;
            this.setBounds(clip[0], clip[1], clip[2], clip[3]);
            // The clip is {x, y, w, h} in image pixels. This offset places the clip's centre at
            // the sprite position. For example, clip {16, 8, 10, 6} gives offsets -21 and -11.
            this.offsetX = 0 - clip[0] - clip[2]/2;
            this.offsetY = 0 - clip[1] - clip[3]/2;
        } else {
            this.clipped = false;
        }
        // The box is centred on the position: a width of 10 gives x = -5.
        super.bounds[0] = 0 - super.bounds[2]/2;
        super.bounds[1] = 0 - super.bounds[3]/2;
    }

    /**
     * Paints the image on the specified graphics context at the specified location.
     *
     * @param graphics  the graphics context to paint the image on.
     * @param offsetX   the x-coordinate of the location to paint the image at.
     * @param offsetY   the y-coordinate of the location to paint the image at.
     * @return  always true.
     */
    public final boolean paint (final Graphics graphics, final int offsetX, final int offsetY) {
            if (!this.clipped) {
            graphics.drawImage(image, offsetX + super.bounds[0], offsetY + super.bounds[1], Graphics.TOP | Graphics.LEFT);
            } else {
                int savedClipX = graphics.getClipX();
                int savedClipY = graphics.getClipY();
                int savedClipWidth = graphics.getClipWidth();
                int savedClipHeight = graphics.getClipHeight();
                // clipRect intersects the caller's clip, so drawing stays inside both. The clip is
                // restored afterwards so later draws are not cut.
                graphics.clipRect(offsetX + super.bounds[0], offsetY + super.bounds[1], super.bounds[2], super.bounds[3]);
                graphics.drawImage(image, offsetX + this.offsetX, offsetY + this.offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        return true;
    }

    /**
     * Returns the bounding box of the image.
     *
     * @return  an array containing the [x, y] coordinates of the top-left corner and the width and height of the image.
     */
    public final int[] getBounds() {
        return super.getBounds();
    }

}
