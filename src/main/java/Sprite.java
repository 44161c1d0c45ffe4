import javax.microedition.lcdui.Graphics;

/**
 * A visible game element.
 */
public class Sprite {

    /**
     * The bounds of the sprite's bounding area.
     */
    private int[] clipBounds;

    /**
     * Motion limits for the sprite.
     */
    int[] limits;

    /**
     * Private tag attached to this sprite.
     */
    private int[] tag;

    /**
     * Tag reference to objects related to this sprite.
     */
    public Object userData;

    /**
     * Defaults to the largest int until a caller assigns a priority.
     */
    public int priority = Integer.MAX_VALUE;

    /**
     * State information for this sprite. The state vector stores the following data (in order):<br><ol>
     *    <li>h_mode - horizontal motion mode</li>
     *    <li>v_mode - vertical motion mode</li>
     *    <li>timer - blink counter</li>
     *    <li>blink_delay - blink rate in number of pulses</li>
     *    <li>unused</li>
     *    <li>tick - number of the last step</li>
     *    <li>event timer value passed to the listener</li></ol>
     */
    private byte[] state;

    /**
     * Delay values for various counters owned by this Sprite.
     */
    public short[] delays;

    /**
     * Sprite's parent.
     */
    public Sprite parent;

    /**
     * Next sprite in the parent's list of children.
     */
    public Sprite sibling;

    /**
     * The Animation used by this sprite for rendering on the screen.
     */
    public Animation layer;

    /**
     * Bounds returned when the animation supplies its own bounds.
     */
    private int[] absBounds;

    /**
     * Bounds computed from the animation's region.
     */
    private int[] worldBounds;

    /**
     * Sprite position.
     */
    public final int[] position;

    /**
     * Position at the start of the last step.
     */
    private int[] savedPosition;

    /**
     * Position at the last bounds computation.
     */
    private int[] computedPosition;

    /**
     * Property used to control the horizontal position of this sprite.
     */
    public Property anchorH;

    /**
     * Property used to control the vertical position of this sprite.
     */
    public Property anchorV;

    /**
     * Handler notified of this sprite's events.
     */
    public Handler listener;

    /**
     * The flags that control various Sprite properties.
     */
    short flags;

    /**
     * FLAG_ACTIVE gates paint and step; FLAG_VISIBLE only gates drawing and blinking.
     */
    private static final int
        /**
         * Active sprite flag.
         */
        FLAG_ACTIVE = 0x0040,

        /**
         * Visible sprite flag.
         */
        FLAG_VISIBLE = 0x0001;
    
    /**
     * Constructs a sprite with out a specific location or animation frames.
     */
    public Sprite() {
        this(0, 0, Animation.empty);
    }
    
    /**
     * Constructs a sprite with out a specific location, but with a defined animation frame set
     *
     * @param frames the animation frames for this sprite
     */
    public Sprite(Animation frames) {
        this(0, 0, frames);
    }
    
    /**
     * Constructs a sprite with a defined location and animation frames.
     */
    public Sprite(int x, int y, Animation frames) {
        this.state = new byte[7];
        this.delays = new short[3];
        this.clipBounds = new int[] {0, 0, 0, 0};
        this.absBounds = new int[] {0, 0, 0, 0};
        this.worldBounds = new int[4];
        this.position = new int[] {0, 0};
        this.savedPosition = new int[2];
        this.computedPosition = new int[2];
        // The initial flags include FLAG_ACTIVE (0x0040) and FLAG_VISIBLE (0x0001), so new sprites
        // are active and shown.
        this.flags = 0x1541;

        this.position[0] = x;
        this.position[1] = y;
        this.savedPosition[0] = x;
        this.savedPosition[1] = y;
        this.layer = frames;
        this.anchorV = null;
        this.anchorH = null;
        // The region is synced at construction, so getLayerBounds reads a current region from the
        // start.
        this.layer.syncRegion();
    }

    /**
     * Sets the sprite's tag value.
     */
    public final void setTag(int value) {
        // The tag array is created on first use, so reading the tag before it is set returns 0.
        if (tag == null) {
            tag = new int[3];
        }
        tag[0] = value;
    }

    /**
     * Retrieves the sprite's tag value.
     */
    public final int getTag() {
        if (tag == null) {
            tag = new int[3];
        }
        return tag[0];
    }

    /**
     * Sets the sprite's animation frames.
     */
    public final void setLayer(Animation frames) {
        layer = frames;

        // Each layer change tells the listener through onLayerChange, including changes made by step when
        // an animation ends.
        if (listener != null) {
            listener.onLayerChange(this);
        }
    }

    /**
     * Sets a property flag.
     *
     * @param flag the address of a flag
     * @param ison flag is set to this state
     */
    public final void setFlag(int flag, boolean ison) {
        if (ison) {
            flags = (short) (flags | flag);
        } else {
            flags = (short) (flags & (~flag));
        }
    }

    /**
     * Checks if a certain flag was set.
     */
    public final boolean hasFlag(int flag) {
        // A negative short holds bit 0x8000; a test with that flag would report false, because the
        // result is compared with greater than zero.
        if ((flags & flag) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the sprite.
     *
     * @param x X-coordinate at which to draw
     * @param y Y-coordinate at which to draw
     * @param g Graphics object used for rendering
     */
    public final boolean paint(int x, int y, Graphics g) {
        if (!hasFlag(FLAG_ACTIVE)) {
            return false;
        }

        // Handle blinking.
        if (state[3] > 0) {
            // With blink_delay 6 the visible flag flips on every sixth paint, so the sprite is
            // shown for 6 paints and hidden for 6.
            state[2]++;
            // kept below the delay, so the byte counter never wraps
            state[2] %= state[3];
            if (state[2] % state[3] == 0) {
                if (hasFlag(FLAG_VISIBLE)) {
                    flags = (short) (flags & (~FLAG_VISIBLE));
                } else {
                    flags = (short) (flags | FLAG_VISIBLE);
                }
            }
        }

        boolean success = true;
        if (hasFlag(FLAG_VISIBLE)) {
            success = drawAt(position[0] + x, position[1] + y, g);
        }
        // A failed draw detaches the sprite. When the sprite is hidden nothing is drawn and this
        // branch never runs.
        if (!success) {
            detach(listener);
        }

        return success;
    }

    protected boolean drawAt(int x, int y, Graphics g) {
        if (!layer.paint(g, x, y)) {
            return deactivate();
        }
        return true;
    }

    /**
     * Updates the sprite's state.
     */
    boolean step(byte tick) {
        // The tick is stored before the active check, so inactive sprites also record the last
        // tick.
        state[5] = tick;
        if (!hasFlag(FLAG_ACTIVE)) {
            return false;
        }

        int[] bounds = getLayerBounds();
        // The position is saved before anchors and motion modes change it, so it holds the
        // position at the start of this step.
        savedPosition[0] = position[0];
        savedPosition[1] = position[1];

        // Update counter 0
        if (delays[0] > 0) {
            delays[0]--;
            // Counter 0 is a lifetime: a sprite with lifetime 3 deactivates on its third step. A
            // value of 0 disables it.
            if (delays[0] <= 0) {
                return deactivate();
            }
        }

        // Update counter 1
        if (listener != null && delays[1] > 0) {
            delays[1]--;
            // Counter 1 fires onChange once, with the mode stored by setEventTimer, when it
            // reaches zero.
            if (delays[1] <= 0) {
                listener.onChange(this, state[6]);
            }
        }

        // Update the anchors.
        if (anchorH != null) {
            anchorH.move();
        }
        if (anchorV != null) {
            anchorV.move();
        }

        if (listener != null) {
            listener.isActive(this);
        }

        // Determine whether or not the sprite is allowed to continue stepping.
        if (!canStep()) {
            return deactivate();
        }

        // Progress the animation.
        if (!layer.frozen) {
            if (!layer.advance(tick)) {
                Animation next;
                // When an animation ends it continues with its parent animation. A self-parent is
                // reset first so it loops. No parent deactivates the sprite.
                if ((next = layer.parent) == null) {
                    return deactivate();
                } else {
                    if (next == layer) {
                        layer.reset();
                    }
                    setLayer(next);
                }
            }
        }

        // Do a horizontal step: 7 wraps around, 9 clamps, 19 deactivates outside the limits.
        switch (state[0]) {
            // Modes 7, 9 and 19 read limits; setLimits or lockHorizontal must have created them or
            // this throws.
            case 7:
                // Mode 7 wraps by the limit span. With limits 0..100 a sprite at x=-5 moves to 95.
                // The saved position shifts by the same amount so the step's motion is unchanged.
                if (position[0] < limits[0]) {
                    position[0] = position[0] + (limits[2] - limits[0]);
                    savedPosition[0] += (limits[2] - limits[0]);
                } else if (position[0] > limits[2]) {
                    position[0] = position[0] - (limits[2] - limits[0]);
                    savedPosition[0] -= (limits[2] - limits[0]);
                }
                break;

            case 9:
                if (position[0] < limits[0]) {
                    position[0] = limits[0];
                } else if (position[0] > limits[2]) {
                    position[0] = limits[2];
                }
                break;

            case 19:
                if (position[0] < limits[0] || position[0] > limits[2]) {
                    return deactivate();
                }
                break;
        }

        // Do a vertical step.
        switch (state[1]) {
            case 7:
                if (position[1] < limits[1]) {
                    position[1] = position[1] + (limits[3] - limits[1]);
                    savedPosition[1] += (limits[3] - limits[1]);
                } else if (position[1] > limits[3]) {
                    position[1] = position[1] - (limits[3] - limits[1]);
                    savedPosition[1] -= (limits[3] - limits[1]);
                }
                break;

            case 9:
                if (position[1] < limits[1]) {
                    position[1] = limits[1];
                } else if (position[1] > limits[3]) {
                    position[1] = limits[3];
                }
                break;

            case 19:
                if (position[1] < limits[1] || position[1] > limits[3]) {
                    return deactivate();
                }
                break;
        }

        return true;
    }

    private boolean deactivate() {
        detach(listener);
        return false;
    }

    /**
     * Checks if the sprite can advance its state. This method is called just
     * before a sprite and/or its sub-frames are updated to determine if the
     * sprite can be advanced to its next state.
     *
     * @return true if the sprite can advance its state; false otherwise
     */
    public boolean canStep() {
        return true;
    }
    
    /**
     * Sets the horizontal place anchor.
     */
    public final void setAnchorH(Property anchor) {
        // Anchors must already be attached, otherwise a NullPointerException is thrown.
        if (anchor != null && !anchor.isAttached()) {
            throw new NullPointerException();
        }

        // Any previous anchor is detached before it is replaced, so two anchors never drive the
        // same axis.
        if (anchorH != null) {
            anchorH.detach();
        }

        anchorH = anchor;

        if (anchorH != null) {
            anchorH.move();
        }
    }

    /**
     * Sets the vertical place anchor.
     */
    public final void setAnchorV(Property anchor) {
        if (anchor != null && !anchor.isAttached()) {
            throw new NullPointerException();
        }

        if (anchorV != null) {
            anchorV.detach();
        }

        anchorV = anchor;

        if (anchorV != null) {
            anchorV.move();
        }
    }

    /**
     * Sets the sprites' leftmost edge.
     */
    public final void setLeft(int x) {
        int[] bounds = getBounds();
        int dx = bounds[0] - position[0];
        position[0] = x - dx;
    }

    /**
     * Sets the sprites' rightmost edge.
     */
    public final void setRight(int x) {
        int[] bounds = getBounds();
        // dx is the distance from position to the right edge, so the right edge lands on x.
        int dx = bounds[0] + bounds[2] - position[0];
        position[0] = x - dx;
    }

    /**
     * Sets the sprites' top edge.
     */
    public final void setTop(int y) {
        int[] bounds = getBounds();
        int dy = bounds[1] - position[1];
        position[1] = y - dy;
    }

    /**
     * Sets the sprites' bottom edge.
     */
    public final void setBottom(int y) {
        int[] bounds = getBounds();
        int dy = bounds[1] + bounds[3] - position[1];
        position[1] = y - dy;
    }

    /**
     * Sets the limits used by the horizontal and vertical motion modes.
     *
     * @param left left limit
     * @param top  top limit
     * @param right right limit
     * @param bottom bottom limit
     */
    public final void setLimits(int left, int top, int right, int bottom) {
        if (limits == null) {
            limits = new int[4];
        }

        limits[0] = left;
        limits[1] = top;
        limits[2] = right;
        limits[3] = bottom;
    }
    
    public final void computeBounds() {
        int minX = position[0];
        int maxX = position[0];
        if (anchorH != null) {
            minX = anchorH.getValue(1);
            maxX = anchorH.getValue(0);
        }
        int minY = position[1];
        int maxY = position[1];
        if (anchorV != null) {
            minY = anchorV.getValue(1);
            maxY = anchorV.getValue(0);
        }

        // l, t, r and b are the distances from the position to each edge. They widen the anchor
        // range to cover the whole sprite.
        int l = (position[0] - getBounds()[0]);
        int t = (position[1] - getBounds()[1]);
        int r = (getRight() - position[0]);
        int b = (getBottom() - position[1]);
        clipBounds[0] = minX - l;
        clipBounds[1] = minY - t;
        clipBounds[2] = maxX + r - clipBounds[0];
        clipBounds[3] = maxY + b - clipBounds[1];
        // Axes without an anchor fall back to the sprite's own bounds.
        if (anchorH == null) {
            clipBounds[0] = getBounds()[0];
            clipBounds[2] = getBounds()[2];
        }
        if (anchorV == null) {
            clipBounds[1] = getBounds()[1];
            clipBounds[3] = getBounds()[3];
        }
        computedPosition[0] = position[0];
        computedPosition[1] = position[1];
    }
    
    /**
     * Retrieves the sprites current animation frames.
     */
    public final Animation getLayer() {
        return layer;
    }

    /**
     * The listener is cleared before onDetach is called, so any step it triggers sees no listener;
     * the parameter keeps the old handler.
     */
    void detach(Handler listener) {
        this.listener = null;
        if (anchorH != null) {
            anchorH.detach();
            anchorH = null;
        }
        if (anchorV != null) {
            anchorV.detach();
            anchorV = null;
        }

        flags = (short) (flags & (~FLAG_ACTIVE));
        
        if (listener != null) {
            listener.onDetach(this);
        }
    }
    
    /**
     * Retrieves sprite's bounds.
     */
    public int[] getBounds() {
        // A null from the animation means it has no bounds of its own, so the region is used
        // instead.
        int[] bounds = layer.getBounds();
        if (bounds == null) {
            return getLayerBounds();
        }

        // Callers share the returned array, and the next call overwrites it.
        absBounds[0] = bounds[0] + position[0];
        absBounds[1] = bounds[1] + position[1];
        absBounds[2] = bounds[2];
        absBounds[3] = bounds[3];

        return absBounds;
    }
    
    /**
     * Retrieves the sprite's leftmost edge.
     */
    public final int getX() {
        return getBounds()[0];
    }
    
    /**
     * Retrieves the sprite's rightmost edge.
     */
    public final int getRight() {
        return getBounds()[0] + getBounds()[2];
    }

    /**
     * Retrieves the sprites bottom edge.
     */
    public final int getBottom() {
        return getBounds()[1] + getBounds()[3];
    }

    /**
     * Makes the sprite deactivate when it leaves its horizontal limits.
     */
    public final void lockHorizontal() {
        if (limits == null) {
            limits = new int[4];
        }
        state[0] = 19;
    }

    /**
     * Makes the sprite deactivate when it leaves its vertical limits.
     */
    public final void lockVertical() {
        if (limits == null) {
            limits = new int[4];
        }
        state[1] = 19;
    }

    private int[] getLayerBounds() {
        int[] bounds = layer.region;
        worldBounds[0] = bounds[0] + position[0];
        worldBounds[1] = bounds[1] + position[1];
        worldBounds[2] = bounds[2];
        worldBounds[3] = bounds[3];
        return worldBounds;
    }

    public final void show() {
        flags = (short) (flags | FLAG_VISIBLE);
        state[3] = 0;
        flags = (short) (flags | 0x1000);
    }

    public final void startBlink(int delay) {
        state[2] = 0;
        state[3] = (byte) delay;
        flags = (short) (flags | FLAG_VISIBLE);
    }

    public final void hide() {
        flags = (short) (flags & (~FLAG_VISIBLE));
        state[3] = 0;
        flags = (short) (flags & (~0x1000));
    }

    public void remove() {
        detach(listener);
        // Flag 0x400 is set on top of detaching; it is kept through later activation changes.
        flags |= 0x400;
    }

    /**
     * @param counter value for counter 2
     */
    public final void setCounter(short counter) {
        delays[2] = counter;
    }

    public void onKey(int keycode) {
    }

    public final void setLifetime(short lifetime) {
        // A lifetime of 0 becomes 1, so the sprite deactivates on its next step rather than living
        // forever.
        if (lifetime == 0) {
            delays[0] = 1;
        } else {
            delays[0] = lifetime;
        }
    }

    /**
     * @param delay steps until the listener's onChange is called
     * @param mode value passed to onChange
     */
    public final void setEventTimer(int delay, byte mode) {
        delays[1] = (short) delay;
        state[6] = mode;
    }
    
}
