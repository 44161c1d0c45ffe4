import javax.microedition.lcdui.Graphics;

/**
 * SpriteGroup is a Sprite that holds other sprites. Its children are kept in
 * priority order, lowest first, and are stepped and drawn in that order,
 * relative to the group's position. A child that ends is dropped.
 */
public class SpriteGroup extends Sprite {

    /** The palette a group starts with. */
    public static final int DEFAULT_PALETTE = 0;

    /** Bounds of a group that has nothing to measure. */
    public static int[] emptyBounds = {0, 0, 0, 0};

    /** The palette this group is drawn with. */
    public int paletteKey = DEFAULT_PALETTE;

    /** The first child; the others follow through Sprite.sibling. */
    private Sprite first;

    /** A fixed local box {x, y, w, h}, or null when the children give the bounds. */
    private int[] box;

    /** The background colour {r, g, b}, or null for none. */
    private int[] color;

    /** The bounds returned by getBounds. */
    private final int[] groupBounds = new int[4];

    /**
     * Constructs an empty group whose bounds are the union of its children.
     */
    public SpriteGroup() {
        super();
    }

    /**
     * Constructs an empty group with a fixed box.
     *
     * @param x left of the box, relative to the position
     * @param y top of the box, relative to the position
     * @param w width of the box
     * @param h height of the box
     */
    public SpriteGroup(int x, int y, int w, int h) {
        super();
        setBounds(x, y, w, h);
    }

    /**
     * Sets the group's fixed box.
     */
    public final void setBounds(int x, int y, int w, int h) {
        box = new int[] {x, y, w, h};
    }

    /**
     * @return the fixed box itself, {x, y, w, h} relative to the position
     */
    public final int[] getSize() {
        return box;
    }

    /**
     * @return the limits given to setLimits, {x, y, w, h} as the callers pass them
     */
    public final int[] getLimits() {
        return limits;
    }

    /**
     * Adds a child after every child of the same or a lower priority.
     */
    public final void add(Sprite sprite) {
        sprite.parent = this;
        if (first == null || first.priority > sprite.priority) {
            sprite.sibling = first;
            first = sprite;
            return;
        }
        Sprite s = first;
        while (s.sibling != null && s.sibling.priority <= sprite.priority) {
            s = s.sibling;
        }
        sprite.sibling = s.sibling;
        s.sibling = sprite;
    }

    /**
     * Adds a child on the given layer.
     */
    public final void insert(Sprite sprite, int layer) {
        sprite.priority = layer;
        add(sprite);
    }

    /**
     * Removes a child; a sprite that is not a child is ignored.
     */
    public final void remove(Sprite sprite) {
        if (first == sprite) {
            first = sprite.sibling;
        } else {
            Sprite s = first;
            while (s != null && s.sibling != sprite) {
                s = s.sibling;
            }
            if (s == null) {
                return;
            }
            s.sibling = sprite.sibling;
        }
        sprite.sibling = null;
        sprite.parent = null;
    }

    /**
     * Removes every child.
     */
    public final void clearChildren() {
        while (first != null) {
            remove(first);
        }
    }

    /**
     * @return the first child, or null
     */
    public final Sprite getFirstSprite() {
        return first;
    }

    /**
     * Sorts the children again after their priorities changed.
     */
    public final void refresh() {
        Sprite s = first;
        first = null;
        while (s != null) {
            Sprite next = s.sibling;
            add(s);
            s = next;
        }
    }

    /**
     * Sets the background colour; null draws none.
     */
    public final void setColor(int[] rgb) {
        color = rgb;
    }

    /**
     * @return the background colour, or null
     */
    public final int[] getColor() {
        return color;
    }

    /**
     * Asks the canvas to draw the screen again.
     */
    public final void repaint() {
        BaseGameCanvas.instance.repaintScreen();
    }

    /**
     * Steps the group, then each child, dropping the children that end. A
     * group whose flag 0x400 is clear is frozen: it is drawn but not stepped.
     */
    boolean step(byte tick) {
        if (!hasFlag(0x400)) {
            return true;
        }
        if (!super.step(tick)) {
            return false;
        }
        Sprite s = first;
        while (s != null) {
            Sprite next = s.sibling;
            if (!s.step(tick)) {
                remove(s);
            }
            s = next;
        }
        return true;
    }

    /**
     * Draws the background colour, then each child, dropping the children that
     * end.
     */
    protected boolean drawAt(int x, int y, Graphics g) {
        if (color != null) {
            g.setColor(color[0], color[1], color[2]);
            if (box != null) {
                g.fillRect(x + box[0], y + box[1], box[2], box[3]);
            } else {
                g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            }
        }
        Sprite s = first;
        while (s != null) {
            Sprite next = s.sibling;
            if (!s.paint(x, y, g)) {
                remove(s);
            }
            s = next;
        }
        return true;
    }

    /**
     * @return the fixed box, or the union of the children, moved by the position
     */
    public int[] getBounds() {
        if (box != null) {
            System.arraycopy(box, 0, groupBounds, 0, 4);
        } else if (first == null) {
            System.arraycopy(emptyBounds, 0, groupBounds, 0, 4);
        } else {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (Sprite s = first; s != null; s = s.sibling) {
                int[] b = s.getBounds();
                left = Math.min(left, b[0]);
                top = Math.min(top, b[1]);
                right = Math.max(right, b[0] + b[2]);
                bottom = Math.max(bottom, b[1] + b[3]);
            }
            groupBounds[0] = left;
            groupBounds[1] = top;
            groupBounds[2] = right - left;
            groupBounds[3] = bottom - top;
        }
        groupBounds[0] += position[0];
        groupBounds[1] += position[1];
        return groupBounds;
    }
}
