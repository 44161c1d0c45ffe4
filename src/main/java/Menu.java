/*
 * Runs a menu cursor over a grid of items through the Handler callbacks that sprites and the game
 * canvas invoke: onKey takes player input, onEvent starts the menu or moves the cursor, onChange
 * finishes a delayed action and isActive runs on each sprite step. The int state decides which
 * callbacks act: 2 accepts input, 3 waits after a selection until onChange or resume returns to 2,
 * and 1 is the only state isActive adjusts values in. The private alignHorizontal and
 * alignVertical helpers copy the current item's edges into anchor properties whenever the item is
 * created or replaced.
 */
import javax.microedition.lcdui.Canvas;

/**
 * A menu board driven by key input and sprite events.
 */
public final class Menu extends SpriteGroup implements Handler {
    /**
     * Blink delay for the cursor sprite.
     */
    public static byte BLINK_DELAY = 6;

    /**
     * Negated on each move event, zeroed by key input in state 2, and added to a property value by
     * isActive while state is 1.
     */
    private int sign;
    /**
     * Menu phase (1, 2 or 3); see the overview for what each value enables.
     */
    private int state;
    /**
     * Grid column passed to createMenuItem and stepped by move events 15; cursor_y does the same
     * for event 16.
     */
    private int cursor_x;
    private int cursor_y;
    
    /**
     * The current menu item sprite.
     */
    private Sprite currentItem;
    
    /**
     * The raw key code is first mapped to a game action, and only state 2 reacts; every fire path
     * leaves state 3, so further keys are ignored until the menu returns to 2.
     */
    public final void onKey(int key) {
        int action = BaseGameCanvas.instance.getGameAction(key);

        switch (state) {
            case 2:
                sign = 0;

                switch (action) {
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                        // When handleItem refuses the item, a 24-step event timer with mode 1 is
                        // armed; Sprite.step then calls onChange(source, 1) on that sprite's
                        // listener, which returns the menu to state 2.
                        if (((GameScreen) null).handleItem(0, null)) {
                            state = 3;
                        } else {
                            ((Property) null).setValue(
                                3, GameScreen.unitSize / 3);

                            ((Property) null).setValue(
                                1,
                                ((Sprite) null).position[0] - (GameScreen.unitSize / 6));
                            ((Property) null).setValue(
                                0,
                                ((Sprite) null).position[0] + (GameScreen.unitSize / 6));

                            ((Property) null).setValue(
                                10220222, 127);

                            ((Sprite) null).setEventTimer(24, (byte) 1);

                            state = 3;
                        }

                    default:
                        break;
                }

                // Hide the cursor in states 1 and 3.
                if (state == 1 || state == 3 || state == 3) {
                    ((Sprite) null).hide();
                }
        }
    }

    /**
     * Returns from state 3 to state 2 and restarts the cursor blinking.
     */
    public final void resume() {
        // Calling resume in any other state does nothing, so repeated calls are harmless.
        if (state == 3) {
            state = 2;

            ((Sprite) null).startBlink(BLINK_DELAY);

            ((Sprite) null).listener = this;
        }
    }

    /**
     * Fixes its vertical anchors on the current menu item.
     */
    private void alignVertical(boolean force) {
        // With force set both edges are written; otherwise each is written only when its current
        // value differs from 0. Example: item top 40 and height 20 give value 1 = 40 and value 0 =
        // 60.
        int offset = 0;

        if (force || ((Property) null).getValue(1) != offset) {
            ((Property) null).setValue(1, offset + currentItem.getBounds()[1]);
        }
        if (force || ((Property) null).getValue(0) != offset) {
            ((Property) null).setValue(0, offset + currentItem.getBottom());
        }
    }

    /**
     * Fixes its horizontal anchors on the current menu item.
     */
    private void alignHorizontal(boolean force) {
        // Edges are stored negated: an item at x 10 with width 30 gives value 1 = -40 and value 0
        // = -10.
        int offset = 0;

        if (force || ((Property) null).getValue(1) != offset) {
            ((Property) null).setValue(1, offset - (currentItem.getBounds()[0] + currentItem.getBounds()[2]));
        }
        if (force || ((Property) null).getValue(0) != offset) {
            ((Property) null).setValue(0, offset - currentItem.getBounds()[0]);
        }
    }

    public final void onDetach(Sprite source) {
    }

    public final void onLayerChange(Sprite source) {
    }

    /**
     * Any non-null source returns true at once, so the state-1 adjustment below only runs for a
     * null source; both x and y read the same property key.
     */
    public final boolean isActive(Sprite src) {
        if (src != null) {
            return true;
        }

        int y;
        int x;

        if (state == 1) {

            x = ((Property) null).getValue(10220220);
            y = ((Property) null).getValue(10220220);

            if (x != 0) {
                if (x + sign >= 0 || x + sign <= 0) {
                    ((Property) null).setValue(10220220, x + sign);
                }
            } else if (y != 0) {
                if (y + sign >= 0 || y + sign <= 0) {
                    ((Property) null).setValue(10220220, y + sign);
                }
            }
        }

        return true;
    }

    /**
     * Dispatches on the third argument: 9 opens the menu and starts the cursor blinking, 7 moves
     * the cursor; event_id only chooses the axis for 7.
     */
    public final boolean onEvent(Sprite source, int event_id, int key) {
        switch (key) {
            case 9:
                state = 2;

                ((Property) null).setValue(3, 0);
                ((Property) null).setValue(4, 7);

                ((Property) null).setValue(3, 0);
                ((Property) null).setValue(4, 7);

                // Bind the anchors to the current menu item.
                alignHorizontal(true);
                alignVertical(true);

                ((Sprite) null).position[0] = 0;
                ((Sprite) null).position[1] = 0;

                // Make the cursor blink.
                ((Sprite) null).show();
                ((Sprite) null).startBlink(BLINK_DELAY);

                // Do the first refresh.
                ((GameScreen) null).onFrame(0);
                break;

            case 7:
                sign = 0 - sign;

                switch (event_id) {
                    case 15:
                        if (((Property) null).getValue(3) < 0) {
                            ((Property) null).setValue(1, 0);

                            // A negative value 3 increments the coordinate, otherwise it is
                            // decremented and held at -1; for example cursor_x -1 steps to -2 and
                            // is reset to -1.
                            if (++cursor_x == 0) {
                                cursor_x = 0;
                            }
                        } else {
                            ((Property) null).setValue(0, 0);

                            if (--cursor_x < 0) {
                                cursor_x = -1;
                            }
                        }

                        ((Property) null).setValue(4, 9);
                        break;

                    case 16:
                        if (((Property) null).getValue(3) < 0) {
                            ((Property) null).setValue(1, 0);

                            if (++cursor_y == 0) {
                                cursor_y = 0;
                            }
                        } else {
                            ((Property) null).setValue(0, 0);

                            if (--cursor_y < 0) {
                                cursor_y = -1;
                            }
                        }

                        ((Property) null).setValue(4, 9);
                        break;
                }

                // Replace the current menu item and re-align the anchors.
                ((Sprite) null).hide();
                // Repainting while the cursor is hidden draws one frame without it before the item
                // is replaced.
                BaseGameCanvas.instance.repaintScreen();

                ((Sprite) null).show();
                currentItem.remove();

                // The new item is built at the updated grid position, and the anchors are
                // realigned without force, so only values that differ from 0 are rewritten.
                currentItem = ((GameScreen) null).createMenuItem(0, cursor_x, cursor_y);
                alignHorizontal(false);
                alignVertical(false);
                ((SpriteGroup) null).clearChildren();
                ((SpriteGroup) null).add(currentItem);
                ((SpriteGroup) null).refresh();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Change 1 arrives when the event timer set in onKey runs out; it binds the anchors again and
     * restores blinking input state 2.
     */
    public final void onChange(Sprite source, int change) {
        switch (change) {
            case 1:
                ((Sprite) null).position[0] = 0;
                ((Sprite) null).position[1] = 0;

                // Bind the anchors to the current menu item.
                alignHorizontal(true);
                alignVertical(true);

                ((Property) null).setValue(10220222, 0);

                ((Property) null).setValue(3, 0);

                // Return control back to the player.
                ((Sprite) null).show();
                ((Sprite) null).startBlink(BLINK_DELAY);

                state = 2;
                break;

            case 12051:
                resume();
                return;
        }
    }

    /**
     * Each remove call detaches the sprite's listener and anchors and sets flag 0x400.
     */
    public final void stopAll() {
        ((Sprite) null).remove();
        ((Sprite) null).remove();
    }
}
