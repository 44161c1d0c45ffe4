/*
 * Shows a vertical menu of rows, each a sprite over an image taken from a static pool, which
 * refreshItem repaints with the background frame, the frozen icon and the text label. The active
 * row shows a live icon sprite and blinking arrows instead. addItem builds and lays out rows, and
 * onKey, which is accepted only while phase is LIST_IDLE, either moves the selection directly,
 * moves it with an animated Scroller slide, or confirms the row. Sprites call back through the
 * Handler methods: isActive tunes scroll speeds while animations run, onEvent finishes them, and
 * onChange acts on a confirmed row, telling the owning handler either at once or after the whole
 * menu slides off screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsMenu extends SpriteGroup implements Handler {
    /**
     * Row y that the sliding row must reach; isActive and onEvent steer by it.
     */
    private int slideTargetY;
    /**
     * Exit direction that onChange uses when sliding the menu away; updateState sets it to down.
     */
    private int direction;
    private int anchor;
    /**
     * anchor, startPos and speedStep drive the slide-in started by startScroll; targetPos is the
     * exit target set in onChange.
     */
    private int startPos;
    private int targetPos;
    private int speedStep;

    private int offsetY;
    private int leftPad;
    private int spacing;
    private int gap;
    
    private int itemCount;
    private int totalSize;
    private int itemWidth;
    private int itemHeight;
    private int activeIndex;    
    private Bounds bounds;
    private SpriteGroup contentGroup; 
    
    private SpriteGroup highlightGroup;
    private Sprite arrowUp;
    private Sprite arrowDown;
    
    private Sprite arrowLeft;
    private Sprite arrowRight;
    private SpriteGroup arrowGroup;
    
    private int[] backgroundColor;
    private Sprite backgroundSprite;
    private BoxElement backgroundBox;
    
    /**
     * Static pool of row images shared by every menu and reused by row index; addItem allocates a
     * new image only when the pool is shorter than the row count.
     */
    private static Vector sharedImages;
    private Vector textItems;
    private Vector itemSprites;

    private Vector labels;
    private Vector items;
    private int selectedTag;
    /**
     * Scroll speed ceiling, twice GameScreen.unitSize as read when the class loads; a unit size of
     * 16 gives 32.
     */
    private static final int maxSpeed = GameScreen.unitSize << 1;
    private Animation animation;
    private Handler handler;
    private int alignMode;
    private Font2 font;
    private int letterSpacing;
    private int mode;
    /**
     * DRAG_DISPATCH makes a confirmed selectable row slide the whole menu off before the handler
     * is notified; DRAG_DISABLE notifies the handler at once.
     */
    private int dragMode = DRAG_DISABLE;
    private static final int DRAG_DISABLE = 0;
    private static final int DRAG_DISPATCH = 1;
    /**
     * With DATA_ANIMATE_IN set, rows wrap around the active row and up/down moves animate; without
     * it rows keep fixed places and the highlight switches directly.
     */
    private int layoutFlags = DATA_ANIMATE_IN;
    private static final int DATA_ANIMATE_IN = 0x0001;
    
    /**
     * Makes a confirmed selectable row send the menu off downwards before the handler is told.
     */
    public final void updateState() {
        direction = direction_DOWN;
        dragMode = DRAG_DISPATCH;
    }
      
    /**
     * refreshItem reads alignMode again, but the rebuilt Bounds reaches only rows added
     * afterwards, because each TextItem receives the Bounds that was current when addItem ran.
     */
    public final void setAlignment(int i) {
        alignMode = i;
        rebuildLayout();
    }

    public final void setOffsetY(int i) {
        offsetY = i;
        rebuildLayout();
    }

    public final void setLeftPad(int i) {
        leftPad = i;
        rebuildLayout();
    }

    public final void setSpacing(int i) {
        spacing = i;
        rebuildLayout();
    }

    /**
     * Unlike the other setters this rebuilds nothing; the new gap takes effect the next time
     * updateArrows runs.
     */
    public final void setGap(int i) {
        gap = i;
    }

    /**
     * Makes row index the active row and lays the rows out around it.
     */
    public final void setSelected(int index) {
        activeIndex = index;
        // Every row is repainted so the previously active row loses its highlight; index must be a
        // valid row, because updateArrows looks it up.
        for (int i = 0; i < itemCount; i++) {
            refreshItem(i);
        }
        if ((layoutFlags & DATA_ANIMATE_IN) > 0) {
            // Starts the wrapped layout with the active row halfway down the list height.
            layoutItems(totalSize / 2);
        }
        updateArrows();
    }

    private void updateArrows() {
        // The left and right arrows sit gap pixels beside the active row and share its y.
        Sprite item = (Sprite)items.elementAt(activeIndex);
        arrowLeft.setRight(item.getBounds()[0] - gap);
        arrowRight.setLeft(item.getRight() + gap);
        arrowGroup.position[1] = item.position[1];
        // Arrows sit gap pixels outside the content layer's top and bottom edges, taken from
        // getLimits() as left, top, width, height.
        arrowUp.setBottom(contentGroup.getLimits()[1] - (gap));
        arrowDown.setTop(contentGroup.getLimits()[1] + contentGroup.getLimits()[3] + (gap));
    }

    private void updateBackgroundBounds() {
        // Pads the background by a quarter unit on each side: a unit size of 16 gives 4, so the
        // box is 8 wider and 8 taller than the content limits. Nothing happens until
        // setBackgroundColor has created the box.
        int padding = (GameScreen.unitSize / 4);
        if (backgroundBox != null) {
            int[] bounds = contentGroup.getLimits();
            if (bounds != null) {
                backgroundBox.setBounds(bounds[0] - padding, bounds[1] - padding, bounds[2] + (padding << 1), bounds[3] + (padding << 1));
            }
        }
    }

    private final void rebuildLayout() {
        // Bits 4 and 0x20 are always added to the alignment mode.
        bounds = new Bounds(letterSpacing, 0, alignMode | 4 | 0x20, itemWidth);
    }

    public final void setBackgroundColor(int[] rgb) {
        backgroundColor = rgb;
        // Any earlier background sprite is removed first, so passing null clears the background:
        // the box is still built but never added. Its initial size is replaced by the padded
        // content limits once updateBackgroundBounds finds them.
        if (backgroundSprite != null) {
            backgroundSprite.remove();
        }
        backgroundBox = new BoxElement(0 - itemWidth / 2 - leftPad, 0 - leftPad, itemWidth + (leftPad << 1), totalSize + (leftPad << 1));
        backgroundSprite = new Sprite(new Animation(backgroundBox));
        backgroundSprite.priority = 0;
        updateBackgroundBounds();
        if (backgroundColor != null) {
            backgroundBox.setColor(backgroundColor);
            add(backgroundSprite);
        }
    }

    private static boolean initialized = false;
    public static boolean isInitialized() { return initialized; }
    public OptionsMenu(Handler listener, Animation item, Font2 font) {
        initialized = true;
        handler = listener;
        animation = item;
        this.font = font;
        // Every row image takes its width and height from the item animation's bounds.
        itemWidth = item.getBounds()[2];
        itemHeight = item.getBounds()[3];
        gap = 2;
        contentGroup = new SpriteGroup();
        add(contentGroup);
        labels = new Vector();
        itemSprites = new Vector();
        textItems = new Vector();
        items = new Vector();
        if (sharedImages == null) {
            sharedImages = new Vector();
        }
        alignMode = 1;
        // -1 marks letterSpacing and offsetY as unset. With offsetY at -1, refreshItem draws labels
        // at itemHeight + 1.
        letterSpacing = -1;
        offsetY = -1;
        leftPad = 0;
        phase = LIST_IDLE;
        // Arrow animations come from the game screen's arrow set. Up and down blink together in
        // highlightGroup, while left and right stay hidden until a persistent row becomes active.
        arrowLeft = new Sprite(gameScreen.arrowSprites[1]);
        arrowRight = new Sprite(gameScreen.arrowSprites[3]);
        arrowUp = new Sprite(gameScreen.arrowSprites[0]);
        arrowDown = new Sprite(gameScreen.arrowSprites[2]);
        highlightGroup = new SpriteGroup();
        highlightGroup.add(arrowUp);
        highlightGroup.add(arrowDown);
        add(highlightGroup);
        highlightGroup.startBlink(Menu.BLINK_DELAY);
        arrowGroup = new SpriteGroup();
        arrowGroup.add(arrowLeft);
        arrowGroup.add(arrowRight);
        add(arrowGroup);
        arrowGroup.hide();
        rebuildLayout();
    }

    /**
     * Places the active row at offsetY and each following row one pitch lower, where the pitch is
     * itemHeight plus spacing and the index wraps from the last row to the first. A row whose
     * bottom passes totalSize moves up by totalSize, and offsetY moves with it. Example: pitch 20,
     * totalSize 60 and start 30 put the next row at 50; if that row overflows it moves to -10 and
     * the third lands at 10.
     */
    private final void layoutItems(int offsetY) {
        int startIdx = activeIndex;
        for (int i = 0; i < itemCount; i++) {
            Sprite item = (Sprite)items.elementAt(startIdx);
            item.position[1] = offsetY;
            if (item.getBottom() > totalSize) {
                item.position[1] -= totalSize;
                offsetY -= totalSize;
            }
            offsetY += itemHeight + spacing;
            if (++startIdx >= itemCount) {
                startIdx = 0;
            }
        }
        syncItemPositions();
    }
    
    private void syncItemPositions() {
        // Keeps each icon sprite at its row's y; positions in itemSprites match those in items.
        for (int i = 0; i < itemCount; i++) {
            Sprite item = (Sprite)items.elementAt(i);
            ((Sprite)itemSprites.elementAt(i)).position[1] = item.position[1];
        }
    }

    public final void setLayoutFlags(int flags) {
        layoutFlags = flags;
    }

    private static final int LIST_IDLE = 0;
    private static final int ITEM_CONFIRMING = 1;
    private static final int SHIFT_ANIMATING = 2;
    private static final int SLIDING_IN = 3;
    private static final int DIALOG_CLOSING = 4;
    private int phase;
        
    public final void addItem(String text, Animation icon, int bgIndex) {
        addItem(text, icon, bgIndex, false, true);
    }

    public final void addItem(String text, Animation icon, int bgIndex, boolean persistent, boolean selectable) {
        // A missing icon becomes an empty animation; icons stay frozen except on the active row
        // while the menu is idle.
        if (icon == null) {
            icon = new Animation((byte) 0);
        }
        icon.freeze();
        if (itemCount >= sharedImages.size()) {
            sharedImages.addElement(BaseGameCanvas.createBlankImage(itemWidth, itemHeight));
        }

        textItems.addElement(new TextItem(font, bounds, text, null));
        Sprite background = new Sprite(new Animation((Image)sharedImages.elementAt(itemCount)));
        // Flag 512 marks a persistent row, which shows the side arrows when active; flag 32768
        // marks a selectable row, which onChange handles differently. The tag bgIndex is stored in
        // delays[2] and read back by getSelectedTag, setItemText, isActive and onChange.
        background.setFlag(512, persistent);
        background.setFlag(32768, selectable);
        // Before any wrapping layout, rows stack one pitch apart in the order they were added.
        background.setTop(itemCount * (itemHeight + spacing));
        background.delays[2] = (short)bgIndex;
        contentGroup.add(background);
        Sprite iconSprite = new Sprite(icon);
        iconSprite.setLeft(background.getBounds()[0] + leftPad);
        iconSprite.position[1] = background.getBounds()[3] / 2;
        iconSprite.hide();
        contentGroup.add(iconSprite);
        labels.addElement(text);
        itemSprites.addElement(iconSprite);
        items.addElement(background);
        // The new row is painted before the count grows; then the selection returns to the first
        // row and every row is repainted.
        refreshItem(itemCount);
        ++itemCount;
        totalSize += itemHeight + spacing;
        activeIndex = 0;
        if (activeIndex >= itemCount) {
            activeIndex = itemCount - 1;
        }
        for (int i = 0; i < itemCount; i++) {
            refreshItem(i);
        }
        if ((layoutFlags & DATA_ANIMATE_IN) > 0) {
            layoutItems(totalSize / 2);
        }
        // The content limits span itemWidth centred on x 0 and the full list height; drawAt clips
        // to them.
        contentGroup.setLimits(0 - itemWidth / 2, 0, itemWidth, totalSize);
        updateArrows();
        updateBackgroundBounds();
    }
    
    /**
     * Refills the shared pool with count blank images, requesting garbage collection after
     * emptying it so the old images can be freed first. The pool is static, so this affects every
     * menu.
     */
    public final void reserveImages(int count) {
        if (sharedImages != null) {
            sharedImages.removeAllElements();
        } else {
            sharedImages = new Vector();
        }
        System.gc();
        while (sharedImages.size() < count) {
            sharedImages.addElement(BaseGameCanvas.createBlankImage(itemWidth, itemHeight));
        }
    }

    public final void layoutVertically(int itemCount) {
        // Narrows the content limits to a window of itemCount rows centred in the list. Height 20,
        // spacing 4 and 3 rows give a height of 68; with 5 rows added, totalSize is 120, so the
        // window starts at 60 - 34 = 26.
        int totalHeight = itemCount * itemHeight + (itemCount - 1) * spacing;
        int startY = totalSize / 2 - totalHeight / 2;
        contentGroup.setLimits(0 - itemWidth / 2, startY, itemWidth, totalHeight);
        updateArrows();
        updateBackgroundBounds();
    }
    
    private void refreshItem(int idx) {
        // Repaints row idx into its pooled image: background frame 1 for the active row when the
        // animation has frames and frame 0 otherwise, then the icon, then the label.
        Graphics gc = ((Image)sharedImages.elementAt(idx)).getGraphics();
        TextItem label = (TextItem)textItems.elementAt(idx);
        Sprite iconSprite = (Sprite)itemSprites.elementAt(idx);
        Animation icon = iconSprite.layer;
        int textX;
        if (idx == activeIndex && animation.getFrames().length > 0) {
            animation.setIndex(1);
        } else {
            animation.setIndex(0);
        }
        animation.paint(gc, itemWidth / 2, itemHeight / 2);
        // While idle, the active row shows its live icon sprite; every other row, and the active
        // row during an animation, gets the icon's first frame painted into the image instead.
        if (idx == activeIndex && phase == LIST_IDLE) {
            iconSprite.show();
            icon.unfreeze();
        } else {
            iconSprite.hide();
            icon.freeze();
            icon.setIndex(0);
            icon.paint(gc, iconSprite.position[0] + itemWidth / 2, animation.getBounds()[3] / 2);
        }
        
        textX = itemWidth / 2;
        // Text x: mode 0 puts it at leftPad, mode 1 at itemWidth minus leftPad, and mode 2 or any
        // other value at the centre.
        switch (alignMode) {
            case 0:
                textX = leftPad; 
                break;
            case 1:
                textX = itemWidth - leftPad; 
                break;
            case 2:
                textX = itemWidth / 2; 
                break;
            default: break;
        }
        label.paint(gc, textX, itemHeight - offsetY);
    }

    public final void onKey(int keyCode) {
        int action = BaseGameCanvas.instance.getGameAction(keyCode);
        int step = 0;
        // Input is ignored while any slide or confirmation runs.
        if (phase != LIST_IDLE) {
            return;
        }
        switch (action) {
            case Canvas.UP:
                step = -1;
                break;
            case Canvas.DOWN: break;
            case Canvas.RIGHT: return;
            case Canvas.FIRE:
                selectCurrentItem();
                return;
            case Canvas.LEFT: return;
            default:
                return;
        }
        // down => positive step
        if (step == 0) {
            step = 1;
        }
        // Wrapping menus slide to the next row; fixed menus move the highlight at once.
        if ((layoutFlags & DATA_ANIMATE_IN) != 0) {
            animateTransition(step);
        } else {
            changeSelectionDirect(step);
        }
    }

    private void selectCurrentItem() {
        int index = activeIndex;
        // Listeners on all rows are cleared first so no other row reacts; then the confirmed row
        // blinks and only it listens again.
        setListeners(false);
        highlightGroup.hide();
        arrowGroup.hide();
        ((Sprite)itemSprites.elementAt(index)).hide();
        ((Sprite)items.elementAt(index)).startBlink(1);
        ((Sprite)items.elementAt(index)).setEventTimer(24, (byte) 0);
        ((Sprite)items.elementAt(index)).listener = this;
        // phase changes before the repaint, so the row is drawn with its icon baked in while the
        // live sprite is hidden.
        phase = ITEM_CONFIRMING;
        refreshItem(index);
    }

    private void changeSelectionDirect(int step) {
        arrowGroup.hide();
        int previous = activeIndex;
        activeIndex += step;
        // Selection wraps: up from the first row goes to the last, and down from the last goes to
        // the first.
        if (activeIndex < 0) {
            activeIndex = labels.size() - 1;
        } else if (activeIndex >= labels.size()) {
            activeIndex = 0;
        }
        refreshItem(previous);
        resetSelection();
    }

    private void animateTransition(int step) {
        arrowGroup.hide();
        highlightGroup.hide();
        gameScreen.repaintScreen();
        int previous = activeIndex;
        // no item is active while the previous one is redrawn
        activeIndex = -1;
        refreshItem(previous);
        activeIndex = previous + step;
        if (activeIndex < 0) {
            activeIndex = labels.size() - 1;
        } else if (activeIndex >= labels.size()) {
            activeIndex = 0;
        }
        setListeners(false);
        // The newly active row gets a vertical Scroller that carries it one pitch towards the old
        // row's slot, and isActive repositions the other rows around it on each call.
        Sprite item = (Sprite)items.elementAt(activeIndex);
        Scroller scroller = new Scroller(item, 16);
        slideSpeed = 1;
        // The Scroller moves the row opposite to the key direction. slideSpeed is reset to 1
        // so each slide starts slowly.
        scroller.setValue(3, (0 - step) * slideSpeed);
        scroller.setValue(10220222, 0);
        scroller.setValue(4, 9);
        // Value 0 is the stop bound for positive speed and value 1 for negative speed, as onEvent
        // reads them: with a pitch of 24, a down key takes a row at 36 to 12.
        if (step < 0) {
            slideTargetY = item.position[1] + spacing + itemHeight;
            scroller.setValue(0, slideTargetY);
        } else {
            slideTargetY = item.position[1] - spacing - itemHeight;
            scroller.setValue(1, slideTargetY);
        }
        item.setAnchorV(scroller);
        item.listener = this;
        phase = SHIFT_ANIMATING;
    }
    
    public final void setItemText(int index, Animation icon, String text) {
        // Finds the row by tag rather than by position: the first row tagged 8 gets the text and
        // is repainted, and if no row is tagged 8 nothing changes.
        Enumeration iter = items.elements();
        for (int i = 0; iter.hasMoreElements(); i++) {
            Sprite item = (Sprite)iter.nextElement();
            if (item.delays[2] == 8) {
                ((TextItem)textItems.elementAt(i)).setText(text);
                refreshItem(i);
                return;
            }
        }
    }

    private void clearItems() {
        // Removes the row and icon sprites and empties the lists, but keeps the shared image pool
        // for later rows.
        for (Enumeration iter = items.elements(); iter.hasMoreElements();) {
            Sprite item = (Sprite)iter.nextElement();
            item.remove();
        }
        for (Enumeration iter = itemSprites.elements(); iter.hasMoreElements();) {
            ((Sprite)iter.nextElement()).remove();
        }
        labels.removeAllElements();
        itemSprites.removeAllElements();
        textItems.removeAllElements();
        items.removeAllElements();
        arrowGroup.hide();
        highlightGroup.hide();
        itemCount = 0;
        totalSize = 0;
    }

    public final void remove() {
        clearItems();
        super.remove();
    }

    public final void clearAll() {
        clearItems();
        // Also drops the static pool; a constructor or reserveImages must create it again before
        // more rows are added, because addItem reads its size.
        sharedImages = null;
    }

    private int[] savedClip = new int[4];
    public final boolean drawAt(int x, int y, Graphics gc) {
        // After normal drawing, the first row whose top lies above 0 is drawn again totalSize
        // lower, clipped to the content limits, so a row wrapped above the list also shows at its
        // bottom. The clip recorded in BaseGameCanvas.clipRect is restored afterwards.
        boolean result = super.drawAt(x, y, gc);
        for (Enumeration iter = items.elements(); iter.hasMoreElements();) {
            Sprite sprite = (Sprite)iter.nextElement();
            if (sprite.getBounds()[1] < 0) {
                System.arraycopy(BaseGameCanvas.clipRect, 0, savedClip, 0, 4);
                int[] layerBounds = contentGroup.getLimits();
                gc.setClip(
                    layerBounds[0] + x + contentGroup.position[0],
                    layerBounds[1] + y + contentGroup.position[1],
                    layerBounds[2], layerBounds[3]);
                sprite.paint(x, y + totalSize, gc);
                gc.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                return result;
            }
        }
        return result;
    }

    public final int getSelectedTag() {
        return((Sprite)items.elementAt(activeIndex)).delays[2];
    }

    /**
     * Static, so it holds BaseGameCanvas.instance as it was when this class loaded.
     */
    private static GameScreen gameScreen = (GameScreen) BaseGameCanvas.instance;
    
    private final void notifyChange(int data) {
        handler.onChange(this, data);
    }

    private static final int direction_UP = 0;
    private static final int direction_LEFT = 1;
    private static final int direction_DOWN = 2;
    private static final int direction_RIGHT = 3;

    public final void startScroll(int direction, int targetPos) {
        // mode is set to 2, which equals direction_DOWN, so the switch takes that branch: the menu
        // starts at the canvas bottom and moves up by 4 per step.
        mode = 2;
        anchor = targetPos;
        highlightGroup.hide();
        arrowGroup.hide();
        int axis = 0;
        int delta = 0;
        switch (mode) {
            case direction_UP:
                setTop(0);
                axis = 16;
                delta = 4;
                startPos = position[1];
                break;
            case direction_LEFT:
                setRight(0);
                axis = 15;
                delta = 4;
                startPos = position[0];
                break;
            case direction_RIGHT:
                setLeft(BaseGameCanvas.canvasWidth);
                axis = 15;
                delta = -4;
                startPos = position[0];
                break;
            case direction_DOWN:
                setTop(BaseGameCanvas.canvasHeight);
                axis = 16;
                delta = -4;
                // The stop point is moved up by the down arrow's bottom plus spacing.
                anchor -= (arrowDown.getBottom() + spacing);
                startPos = position[1];
                break;
            default: break;
        }
        
        speedStep = 4;
                
        Scroller speedProperty = new Scroller(this, axis);
        speedProperty.setValue(10220222, 0);
        speedProperty.setValue(4, 9);
        speedProperty.setValue(3, delta);
        // Positive speed stops at value 0 and negative speed at value 1, the same convention the
        // row slide uses.
        if (delta > 0) {
            speedProperty.setValue(0, anchor);
        } else {
            speedProperty.setValue(1, anchor);
        }
        setAnchorV(speedProperty);
        listener = this;
        phase = SLIDING_IN;
    }

    private final void accelerate() {
        // Raises the speed by 1 per call up to maxSpeed; applyAcceleration keeps the sign of the
        // Scroller's current speed.
        if (++speedStep > maxSpeed) {
            speedStep = maxSpeed;
        }
        applyAcceleration();
    }

    private final void applyAcceleration() {
        if (anchorV.getValue(3) > 0) {
            anchorV.setValue(3, speedStep);
        } else {
            anchorV.setValue(3, -speedStep);
        }
    }

    public final void onDetach(Sprite sprite) {
    }

    public final void onLayerChange(Sprite sprite) {
    }

    private int slideSpeed;
    public final boolean isActive(Sprite item) {
        int actionId = item.delays[2];
        // Rows tagged 12032 to 12035 return true at once, with no speed change.
        switch (actionId) {
            case 12032:
            case 12033:
            case 12034:
            case 12035:
                return true;
            default: break;
        }
        switch (phase) {
            case SHIFT_ANIMATING:
                // The other rows follow the sliding row. Speed rises while the row is more than
                // half a pitch from the target and falls to a floor of 1 once it is closer, so the
                // slide eases in and out; with a pitch of 24 the switch comes 12 pixels away.
                layoutItems(item.position[1]);
                if (Math.abs(item.position[1] - slideTargetY) > (itemHeight + spacing) / 2) {
                    slideSpeed++;
                } else {
                    slideSpeed--;
                    if (slideSpeed < 1) {
                        slideSpeed = 1;
                    }
                }
                if (item.position[1] < slideTargetY) {
                    item.anchorV.setValue(3, slideSpeed);
                } else {
                    item.anchorV.setValue(3, -slideSpeed);
                }
                break;
            case SLIDING_IN:
                int current;
                switch (mode) {
                    case direction_LEFT:
                    case direction_RIGHT:
                        current = position[0];
                        break;
                    default:
                        current = position[1];
                }
                // Accelerates through the first half of the distance from start to anchor and
                // decelerates to a floor of 4 through the second: start 320 and anchor 100 give a
                // half distance of 110, so slowing begins once the menu is within 110 of 100.
                if (Math.abs(current - anchor) > Math.abs(startPos - anchor) / 2) {
                    accelerate();
                } else {
                    if (--speedStep < 4) {
                        speedStep = 4;
                    }
                    applyAcceleration();
                }
                break;
            case DIALOG_CLOSING:
                // The exit slide only speeds up.
                accelerate();
                break;
            default: break;
        }
        return true;
    }
    
    public final boolean onEvent(Sprite item, int type, int event) {
        switch (phase) {
            case SHIFT_ANIMATING: {
                // The row snaps exactly to the bound it was heading for, the rows are laid out one
                // last time, and the menu returns to idle.
                Property speed = item.anchorV;
                if (speed.getValue(3) > 0) {
                    item.position[1] = speed.getValue(0);
                } else {
                    item.position[1] = speed.getValue(1);
                }
                layoutItems(item.position[1]);
                item.listener = null;
                resetSelection();
                break;
            }
            case SLIDING_IN: {
                resetSelection();
                listener = null;
                break;
            }
            case DIALOG_CLOSING: {
                // Once the exit slide ends, the stored tag goes to the handler and this event
                // returns false.
                item.anchorV.setValue(10220220, 0);
                gameScreen.repaintScreen();
                notifyChange(selectedTag);
                listener = null;
                return false;
            }
            default: break;
        }
        return true;
    }

    private void resetSelection() {
        // Stops every row blinking, shows the up/down arrows, and shows the side arrows only when
        // the active row is persistent. phase becomes idle before the repaint so the active row
        // gets its live icon, and the row listeners are switched back on.
        Enumeration iter = items.elements();
        for (; iter.hasMoreElements(); ((Sprite)iter.nextElement()).startBlink(0));
        Sprite item = (Sprite)items.elementAt(activeIndex);
        highlightGroup.show();
        highlightGroup.startBlink(Menu.BLINK_DELAY);
        if (item.hasFlag(512)) {
            updateArrows();
            arrowGroup.show();
            arrowGroup.startBlink(Menu.BLINK_DELAY);
        }
        phase = LIST_IDLE;
        refreshItem(activeIndex);
        setListeners(true);
    }

    private final void setListeners(boolean enable) {
        for (Enumeration iter = items.elements(); iter.hasMoreElements();) {
            Sprite item = (Sprite)iter.nextElement();
            if (enable) {
                item.listener = this;
            } else {
                item.listener = null;
            }
        }
    }

    public final void onChange(Sprite item, int reason) {
        switch (reason) {
            // Reason 12051 simply returns the menu to idle.
            case 12051: {
                resetSelection();
                break;
            }
            case 0: {
                // A row without the selectable flag notifies the handler at once, and the menu
                // returns to idle.
                if (!item.hasFlag(32768)) {
                    item.listener = null;
                    notifyChange(item.delays[2]);
                    resetSelection();
                    return;
                }
                switch (dragMode) {
                    case DRAG_DISABLE: {
                        // The handler is notified, but the listeners stay off and phase is not
                        // reset here.
                        notifyChange(item.delays[2]);
                        break;
                    }
                    case DRAG_DISPATCH: {
                        // The confirmed tag is kept in selectedTag and the whole menu slides off
                        // in direction; onEvent later reports the tag during DIALOG_CLOSING. Up
                        // moves the menu above 0 by totalSize plus a unit, left and right move the
                        // centred rows a unit past a side, and down stops at the canvas height.
                        int scrollDirection = 0;
                        int delta = 0;
                        item.startBlink(0);
                        selectedTag = item.delays[2];
                        highlightGroup.hide();
                        arrowGroup.hide();
                        switch (direction) {
                            case direction_UP: {
                                targetPos = 0 - totalSize - GameScreen.unitSize;
                                scrollDirection = 16;
                                delta = -4;
                                break;
                            }
                            case direction_LEFT: {
                                targetPos = 0 - itemWidth / 2 - GameScreen.unitSize;
                                scrollDirection = 15;
                                delta = -4;
                                break;
                            }
                            case direction_RIGHT: {
                                targetPos = BaseGameCanvas.canvasWidth + itemWidth / 2 + GameScreen.unitSize;
                                scrollDirection = 15;
                                delta = 4;
                                break;
                            }
                            case direction_DOWN: {
                                targetPos = BaseGameCanvas.canvasHeight;
                                scrollDirection = 16;
                                delta = 4;
                                break;
                            }
                            default: break;
                        }
                        
                        speedStep = 4;
                        Scroller scroller = new Scroller(this, scrollDirection);
                        scroller.setValue(10220222, 0);
                        scroller.setValue(4, 9);
                        scroller.setValue(3, delta);
                        if (delta > 0) {
                            scroller.setValue(0, targetPos);
                        } else {
                            scroller.setValue(1, targetPos);
                        }
                        setAnchorV(scroller);
                        listener = this;
                        phase = DIALOG_CLOSING;
                        break;
                    }
                    default:
                        break;
                }
                // The confirmed row stops listening in every dragMode branch.
                item.listener = null;
                return;
            }
            default: return;
        }
    }
}
