import javax.microedition.lcdui.Graphics;

/**
 * BoxElement is a simple Frame that draws a filled or outlined rectangle.
 * It is used as a background for TextItem.
 */
public class BoxElement   implements Frame {

    /** Rectangle bounds: [x, y, width, height] */
    int [] bounds;
    /** RGB color used to draw the box */
    protected int[] color=BaseGameCanvas.colorBlack;
    /** When true, draws a filled rectangle; when false, draws an outlined rectangle. */
    public boolean filled=true;
    /** Whether this BoxElement has bounds set. */
    boolean boundsSet;

    /**
     * Constructs a BoxElement with explicit rectangle position and size.
     *
     * @param x left coordinate
     * @param y top coordinate
     * @param w width
     * @param h height
     */
    public BoxElement(int x, int y, int w, int h){
        // Bounds start as the given rectangle and are marked set so paint draws them.
        bounds=  BaseGameCanvas.makeRect(x, y, w,h);
        boundsSet=true;
    }

    /**
     * Default constructor creates a BoxElement with zero bounds that are marked as not set.
     */
    public BoxElement() {
        this(0,0,0,0);
        // Runs after the delegated constructor, so a default box keeps zero bounds but is not
        // drawn until setBounds or a subclass sets the flag.
        boundsSet=false;  // WARNING Overriding above constructor
    }

    /**
     * Paints this box at the supplied offset if bounds and color are set.
     *
     * @param g Graphics to draw on
     * @param ofx X offset in pixels
     * @param ofy Y offset in pixels
     * @return always true
     */
    public boolean paint(Graphics g, int ofx,int ofy){
        // Nothing is drawn without set bounds or with a null color; setColor(null) is the way to
        // hide the box.
        if(boundsSet && color!=null){
            // The color array must hold at least three components, read as red, green, blue.
            g.setColor(color[0], color[1], color[2]);
            if(filled) {
                g.fillRect(bounds[0]+ofx, bounds[1]+ofy, bounds[2], bounds[3]);
            } else {
                g.drawRect(bounds[0]+ofx, bounds[1]+ofy, bounds[2], bounds[3]);
            }
            return true;
        }
        return true;
    }

    /**
     * Sets the element bounds to the provided rectangle.
     *
     * @param x left coordinate
     * @param y top coordinate
     * @param w width
     * @param h height
     */
  public final void setBounds(int x, int y,int w, int h){
      // The existing array is written in place, so anyone holding the array from getBounds sees
      // the change.
      bounds[0]=x;
      bounds[1]=y;
      bounds[2]=w;
      bounds[3]=h;
      boundsSet=true;
    }

    /**
     * Returns the current bounds array for this element.
     *
     * @return int array of size 4 representing x, y, width, height
     */
    public int[] getBounds(){
        if(bounds!=null)
        return  bounds;
        else
            return SpriteGroup.emptyBounds;
    }

    /**
     * Sets the color used to draw the box (RGB).
     *
     * @param c int array containing RGB color components
     */
    public final void setColor(int []c){
        // The array is kept by reference; later changes to it change the drawn color.
        color=c;
    }
}
