/*
 * Draws and drives a grid board screen: it paints a tiled, framed text panel over the board,
 * reacts to sprite callbacks for particles, strips and cell animations, and turns pointer input
 * into key codes. Static fields hold colours, tile sizes and four sound handles shared by every
 * instance; loadResources fills the handles, which dispose later hands to GameScreen.playSound
 * through launchScene. Each sprite callback (isActive, onEvent, onChange, onExit) first reads
 * sprite.delays[2] as a kind code and then branches on screenState, so one sprite can act
 * differently from state to state. Pointer releases end in onKey calls, so touch input goes
 * through the same key handling as the keypad.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler {
    private static Image tileImage;
    private static Image blocksImage;
    /**
     * Chooses which set of sound names loadResources loads; with the default true the second set
     * is used.
     */
    private static boolean altStrings = true;
    /**
     * When false, isActive still aligns cashLayer in state 4 but spawns no particles.
     */
    public static boolean animated = true;
    /**
     * When false, dispose stops the scene without playing a sound, except in states 6 to 9 when
     * the hint cost is 100 or more.
     */
    private static boolean actionEnabled = true;
    /**
     * This field and the next three hold handles returned by loadSound, and dispose passes them to
     * launchScene.
     */
    private static int boardWidth;
    private static int boardHeight;
    private static int frameCount2;
    private static int failFrame;
    /**
     * RGB triple used for the outer line of the panel frame and as the text box colour.
     */
    private static int[] borderColor;
    /**
     * RGB triple used for the inner line of the panel frame.
     */
    private static int[] cellIndexes;
    private static int[] colorAccent;
    private static int[] colorBorder;
    private static int[] colorDeep;
    public static int tileWidth;
    public static int tileHeight;
    private static int doubleUnit;
    private static int panelHeight;
    private static int bombCount;
    private static int bannerY;
    private static int flagCount;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    /**
     * Width of each touch zone at the left and right ends of the bottom bar.
     */
    private static int cellPixels;
    private static int bottomBarHeight;
    private static int flagWidth;
    private static int activeTab;
    private Animation[] cellSprites;
    private Animation buttonSprite;
    private static Animation infoSprite;
    private Animation markerAnimation;
    private Animation defaultSet;
    private Animation chestSprite;
    private Animation dotIcon3;
    private static Graphics screenGraphics;
    /**
     * Taken at construction, so BaseGameCanvas.currentScreen must already be a GameScreen or the
     * cast fails.
     */
    private Font2 fontMain = ((GameScreen) BaseGameCanvas.currentScreen).getMainFont();
    private int[][][] cellCache;
    private Sprite anchorSprite;
    private Sprite boardLayer;
    private Sprite cashLayer;
    private Sprite overlayLayer;
    private Sprite bottomBarSprite;
    private Sprite effectBlock;
    private Sprite hudLayer;
    private SpriteGroup activeMenu;
    /**
     * Indexed [column][row]; null entries are empty cells and are skipped.
     */
    private Sprite[][] cellSprites2;
    private int boardX;
    private int boardY;
    private int columns;
    private int rows;
    private int boardHeightPx;
    private int cursorCol;
    private int cursorRow;
    private int columnOriginX;
    private int rightBound;
    private int rowOriginY;
    private int bottomBound;
    private int pendingCount;
    private int screenState;
    /**
     * Panel bounds as x, y, width, height; showLevel treats a width of -1 as not captured yet.
     */
    private int[] savedBounds;
    private boolean boardChanged;
    private SpriteGroup activeEffect;
    /**
     * frameCount and frameLimit hold the last drag or release coordinates.
     */
    private int frameCount;
    private int frameLimit;
    /**
     * Set when a cell is tapped in state 0; in state 1 it lets horizontal drags send left and
     * right keys, and a new press or an edge snap clears it.
     */
    private boolean debugMode;

    /**
     * Builds a text box for total, centres it horizontally and puts its top a third of the way
     * down the free height, e.g. gameHeight 300 and box height 120 give top 60. In state 16 the
     * background is always filled over the first captured bounds, so later texts repaint the same
     * region. The cells and the effect are hidden afterwards so they no longer draw over the
     * panel.
     */
    private void showLevel(String total) {
        // Opens the clip to the whole canvas, because fillTiledArea only restores whatever clip it
        // finds.
        screenGraphics.setClip(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
        BoxElement helpBox = new TextItem(fontMain, super.gameScreen.getMenuFont(),
                total, new int[]{
                padding, padding, padding, padding});
        // With filled off, the box relies on the tiled background painted before it.
        helpBox.filled = false;
        helpBox.setColor(borderColor);
        Sprite helper = new Sprite(new Animation(helpBox));
        helper.position[0] = BaseGameCanvas.canvasWidth / 2;
        helper.setTop((GameScreen.gameHeight - helper.getBounds()[3]) / 3);
        if (screenState == 16 && savedBounds[2] == -1) {
            System.arraycopy(helper.getBounds(), 0, savedBounds, 0, 4);
        }
        if (screenState == 16) {
            fillTiledArea(screenGraphics, savedBounds);
        } else {
            fillTiledArea(screenGraphics, helper.getBounds());
        }
        helper.paint(0, 0, screenGraphics);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                if (cellSprites2[c][r] != null) {
                    cellSprites2[c][r].hide();
                }
            }
        }
        if (activeEffect != null) {
            activeEffect.hide();
        }
    }

    /**
     * Frames screenArea with two one-pixel lines: the area grown by 2 is filled with borderColor,
     * then the area grown by 1 with cellIndexes. For example, (10,20,100,50) gives (8,18,104,54)
     * and then (9,19,102,52). Inside a clip limited to the area it tiles buttonSprite frame 1 as
     * the fill, frame 0 along the top and frame 2 along the bottom, then puts back the caller's
     * clip.
     */
    private void fillTiledArea(Graphics graphics, int[] screenArea) {
        final int clip_x = graphics.getClipX();
        final int clip_y = graphics.getClipY();
        final int clip_width = graphics.getClipWidth();
        final int clip_height = graphics.getClipHeight();
        // Half a tile width, used as overshoot so tiles only partly inside the right or bottom
        // edge still paint; with 16-pixel tiles, painting goes on while sx - 8 < ex.
        final int border = buttonSprite.getBounds()[2] / 2;
        graphics.setColor(borderColor[0], borderColor[1], borderColor[2]);
        graphics.fillRect(screenArea[0] - 2,
                screenArea[1] - 2,
                screenArea[2] + 4,
                screenArea[3] + 4);
        graphics.setColor(cellIndexes[0], cellIndexes[1], cellIndexes[2]);
        graphics.fillRect(screenArea[0] - 1,
                screenArea[1] - 1,
                screenArea[2] + 2,
                screenArea[3] + 2);
        graphics.setClip(screenArea[0], screenArea[1], screenArea[2], screenArea[3]);
        int sx = screenArea[0];
        int sy = screenArea[1];
        final int ex = screenArea[0] + screenArea[2];
        final int ey = screenArea[1] + screenArea[3];
        buttonSprite.setIndex(1);
        // Fills row by row until past ey; after the first row each row starts again at x = border.
        while (sy - border < ey) {
            while (sx - border < ex) {
                buttonSprite.paint(graphics, sx, sy);
                sx += buttonSprite.getBounds()[2];
            }
            sy += buttonSprite.getBounds()[3];
            sx = border;
        }
        sx = screenArea[0];
        // The top strip is painted at top + border with frame 0.
        sy = screenArea[1] + border;
        buttonSprite.setIndex(0);
        while (sx - border < ex) {
            buttonSprite.paint(graphics, sx, sy);
            sx += buttonSprite.getBounds()[2];
        }
        sx = border;
        sy = screenArea[1] + border;
        // Steps down from the top strip in tile heights to the last row start before ey - 1, where
        // frame 2 paints the bottom strip.
        while (sy + border < ey - 1) {
            sy += buttonSprite.getBounds()[3];
        }
        buttonSprite.setIndex(2);
        while (sx - border < ex) {
            buttonSprite.paint(graphics, sx, sy);
            sx += buttonSprite.getBounds()[2];
        }
        graphics.setClip(clip_x, clip_y, clip_width, clip_height);
    }

    /**
     * Runs updateLayout for its side effects and always returns false.
     */
    public final boolean isVisible() {
        updateLayout();
        return false;
    }

    /**
     * Reports finished in every state except 11.
     */
    public final boolean isFinished() {
        if (this.screenState == 11) {
            return false;
        }
        return true;
    }

    /*
     * State & Navigation Management
     */
    public final void dispose() {
        // Stops the scene, then picks a sound by state. States 0 to 5 and 10 to 12 play the
        // boardWidth handle if actionEnabled. States 6 to 9 play the boardHeight handle when
        // computeHintCost is under 100, again only if actionEnabled, and otherwise play failFrame
        // in any case; for example state 7 with cost 120 plays failFrame. Other states do nothing.
        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
                BaseGameCanvas.gameScene.stopAll();
                if (actionEnabled) {
                    launchScene(boardWidth, -1);
                    return;
                }
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                if (computeHintCost() < 100) {
                    BaseGameCanvas.gameScene.stopAll();
                    if (actionEnabled) {
                        launchScene(boardHeight, -1);
                        return;
                    }
                    return;
                }
                BaseGameCanvas.gameScene.stopAll();
                launchScene(failFrame, -1);
                return;
            default:
                return;
        }
    }

    /**
     * Stopping first leaves only the new sound running; callers always pass -1 as state.
     */
    private static void launchScene(int mainOrQuit, int state) {
        BaseGameCanvas.gameScene.stopAll();
        GameScreen.playSound(mainOrQuit, state);
    }

    /*
     * Event Handling
     */
    public final void onExit(Sprite sprite) {
        // Only state 5 hands the leaving sprite on to handleEvent.
        switch (screenState) {
            case 5:
                handleEvent(sprite);
                return;
            default:
                return;
        }
    }

    public final boolean isActive(Sprite sprite) {
        // Kind 102 marks the particles spawned below and returns at once. Kinds 103, 104 and 106
        // lower the second size element by the tag and raise the fourth by it, e.g. 40 and 10 with
        // tag 5 become 35 and 15. Kind 105 only raises the fourth element.
        switch (sprite.delays[2]) {
            case 102:
                return true;
            case 103:
            case 104:
            case 106: {
                SpriteGroup group = (SpriteGroup) sprite;
                int[] size = group.getSize();
                size[1] = size[1] - sprite.getTag();
                size[3] = size[3] + sprite.getTag();
                break;
            }
            case 105: {
                SpriteGroup group = (SpriteGroup) sprite;
                group.getSize()[3] += sprite.getTag();
                break;
            }
            default:
                break;
        }
        switch (screenState) {
            case 3: {
                // In state 3, a sprite that falls below the board bottom moves up by one board
                // height, e.g. boardY 50 and height 200 move y 260 to 60. The fixed-point value
                // under key 21100213 is lowered by the same amount so the animated property keeps
                // matching the position.
                Property vprop = sprite.anchorV;
                if ((vprop instanceof AnimatedProperties) && sprite.position[1] > boardY + boardHeightPx) {
                    sprite.position[1] = sprite.position[1] - boardHeightPx;
                    vprop.setValue(21100213, vprop.getValue(21100213) - BaseGameCanvas.toFixed(boardHeightPx));
                }
                return true;
            }
            case 4:
                switch (sprite.delays[2]) {
                    case 512:
                        // Kind 512 in state 4 snaps cashLayer onto boardLayer, then may spawn
                        // particles in a full-canvas group placed at the board origin; cashLayer
                        // kinds 5 and 9 use chestSprite, 6 and 13 use dotIcon3, and others use
                        // defaultSet.
                        if (cashLayer != null) {
                            cashLayer.position[0] = boardLayer.position[0];
                            cashLayer.position[1] = boardLayer.position[1];
                            if (animated) {
                                Animation particleAnimation;
                                switch (cashLayer.delays[2]) {
                                    case 5:
                                    case 9:
                                        particleAnimation = chestSprite;
                                        break;
                                    case 6:
                                    case 13:
                                        particleAnimation = dotIcon3;
                                        break;
                                    default:
                                        particleAnimation = defaultSet;
                                        break;
                                }
                                int count = BaseGameCanvas.nextRandom(2) + 1;
                                SpriteGroup group = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
                                group.setLeft(boardX);
                                group.setTop(boardY);
                                group.priority = 40;
                                // The tag keeps the particle count the group starts with.
                                group.setTag(count);
                                addLayer(group);
                                for (int i = 0; i < count; i++) {
                                    // Each particle gets its own copy of the animation so that its
                                    // random start frame, mode and direction stay its own.
                                    Sprite particle = new Sprite(particleAnimation.copy());
                                    particle.layer.setIndex(BaseGameCanvas.nextRandom(4));
                                    if (BaseGameCanvas.nextRandom(2) == 0) {
                                        particle.layer.setMode(1);
                                    }
                                    if (BaseGameCanvas.nextRandom(2) == 0) {
                                        particle.layer.reverse();
                                    }
                                    // Positions are made local to the group by subtracting its
                                    // bounds origin; x starts a quarter tile in and adds a random
                                    // offset drawn with bound half a tile, e.g. tileWidth 32 gives
                                    // 8 plus an offset drawn with bound 16.
                                    particle.setBottom(cashLayer.getBottom() - group.getBounds()[1]);
                                    particle.position[0] = cashLayer.getBounds()[0] + tileWidth / 4 + BaseGameCanvas.nextRandom(tileWidth / 2) - group.getBounds()[0];
                                    particle.setLimits(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
                                    particle.lockVertical();
                                    // Kind 102 makes isActive and onEvent return early for this
                                    // particle; userData links it back to its group.
                                    particle.delays[2] = 102;
                                    particle.listener = this;
                                    particle.userData = group;
                                    Property motion = new AnimatedProperties(particle);
                                    motion.setValue(3, 0);
                                    motion.setValue(4, 10);
                                    motion.setValue(10220222, 0);
                                    // Key 21100210 gets fixedHalf plus twice a random value drawn
                                    // with bound fixedHalf / 4.
                                    motion.setValue(21100210, BaseGameCanvas.fixedHalf + (BaseGameCanvas.nextRandom(BaseGameCanvas.fixedHalf / 4) << 1));
                                    particle.setAnchorV(motion);
                                    group.addChild(particle);
                                }
                            }
                        }
                        return true;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    public final boolean onEvent(Sprite sprite, int type, int value) {
        // Particles of kind 102 are ignored here and always return true.
        switch (sprite.delays[2]) {
            case 102:
                return true;
            default:
                switch (screenState) {
                    case 3:
                        switch (value) {
                            case 10:
                                // In state 3, value 10 lowers the pending count, clears
                                // boardChanged and returns whether the sprite still has a
                                // listener.
                                pendingCount--;
                                if (boardChanged) {
                                    boardChanged = false;
                                }
                                if (sprite.listener != null) {
                                    return true;
                                }
                                return false;
                            default:
                                return true;
                        }
                    case 4:
                        switch (value) {
                            case 7:
                                debugMode = false;
                                Property anchorProps = sprite.anchorH;
                                // Type 15 snaps along columns and any other type along rows; a
                                // positive key 3 sets key 0 one tile inside the low bound,
                                // otherwise key 1 is set one tile inside the high bound. Key 4 is
                                // then set to 9.
                                if (type == 15) {
                                    if (anchorProps.getValue(3) > 0) {
                                        anchorProps.setValue(0, columnOriginX + tileWidth);
                                    } else {
                                        anchorProps.setValue(1, rightBound - tileWidth);
                                    }
                                } else if (anchorProps.getValue(3) > 0) {
                                    anchorProps.setValue(0, rowOriginY + tileHeight);
                                } else {
                                    anchorProps.setValue(1, bottomBound - tileHeight);
                                }
                                anchorProps.setValue(4, 9);
                                return true;
                            case 9:
                                ((Scroller) sprite.anchorH).jumpToEdge();
                                boardLayer.listener = null;
                                if (cashLayer == null) {
                                    resumePlay();
                                    pollKeys();
                                    return false;
                                }
                                cashLayer.position[0] = boardLayer.position[0];
                                cashLayer.position[1] = boardLayer.position[1];
                                // shiftCells runs only when stepPhysics returns false; while
                                // either reports work the state stays 4, otherwise it drops to 1
                                // and keys are polled.
                                if (stepPhysics() || shiftCells()) {
                                    return true;
                                }
                                screenState = 1;
                                pollKeys();
                                return false;
                            default:
                                return true;
                        }
                    default:
                        return true;
                }
        }
    }

    public final void onChange(Sprite sprite, int action) {
        // group stays null for plain sprites; cases 2, 3, 5 and 6 use it, and case 1 casts
        // directly, so these cases need a SpriteGroup.
        SpriteGroup group = null;
        if (sprite instanceof SpriteGroup) {
            group = (SpriteGroup) sprite;
        }
        switch (action) {
            case 1:
                handleEvent(((SpriteGroup) sprite).getChild());
                sprite.listener = null;
                sprite.remove();
                break;
            case 2:
                // Gives the child a lifetime of 7 and adds a strip of kind 105, tileHeight / 7
                // high, along the top edge; isActive then grows it downward by its tag, e.g.
                // tileHeight 28 gives a 4-pixel strip growing 4 per call.
                Sprite particle = group.getChild();
                particle.setLifetime((short) 7);
                particle.listener = this;
                SpriteGroup particles = new SpriteGroup();
                particles.delays[2] = 105;
                particles.listener = this;
                particles.setTag(tileHeight / 7);
                Sprite image = new Sprite(cellSprites[8]);
                particles.addChild(image);
                particles.setBounds(image.getBounds()[0], image.getBounds()[1], tileWidth, tileHeight / 7);
                group.addChild(particles);
                break;
            case 3:
                // Same as case 2, but the strip sits on the bottom edge and, as kind 106, grows
                // upward.
                Sprite particle2 = group.getChild();
                particle2.setLifetime((short) 7);
                particle2.listener = this;
                SpriteGroup particles2 = new SpriteGroup();
                particles2.delays[2] = 106;
                particles2.listener = this;
                particles2.setTag(tileHeight / 7);
                Sprite image2 = new Sprite(cellSprites[8]);
                particles2.addChild(image2);
                particles2.setBounds(image2.getBounds()[0], image2.getBottom() - tileHeight / 7, tileWidth, tileHeight / 7);
                group.addChild(particles2);
                break;
            case 5:
                spawnCellSprite(group, group.getChild());
                return;
            case 6:
                // Swaps in a copy of animation 11 parented to its frame 4, playing once, and marks
                // the child with kind and tag 12.
                Sprite particle3 = group.getChild();
                particle3.setLayer(cellSprites[11].copy());
                Animation anim = new Animation(cellSprites[11].getFrame(4));
                anim.start();
                particle3.layer.setParent(anim);
                particle3.layer.setLoops(1);
                particle3.delays[2] = 12;
                particle3.setTag(12);
                particle3.listener = this;
                particle3.userData = group;
                return;
            case 7:
                // Cases 7 and 8 alternate: 7 pauses with a random mode and direction and schedules
                // event 8; 8 picks a random frame, restarts and schedules event 7 after a longer
                // random wait.
                sprite.layer.stop();
                if (BaseGameCanvas.nextRandom(2) == 0) {
                    sprite.layer.setMode(1);
                }
                if (BaseGameCanvas.nextRandom(2) == 0) {
                    sprite.layer.reverse();
                }
                sprite.setEventTimer(BaseGameCanvas.nextRandom(12) + 1, (byte) 8);
                return;
            case 8:
                sprite.layer.setIndex(BaseGameCanvas.nextRandom(4));
                sprite.layer.start();
                sprite.setEventTimer(BaseGameCanvas.nextRandom(512) + 1, (byte) 7);
                return;
            case 9:
                // Cases 9 and 10 alternate: 9 pauses for 12 ticks; 10 restarts at frame 0 and
                // schedules the next pause 96 ticks plus a random offset drawn with bound 128
                // later.
                sprite.layer.stop();
                sprite.setEventTimer(12, (byte) 10);
                return;
            case 10:
                sprite.layer.setIndex(0);
                sprite.layer.start();
                sprite.setEventTimer(BaseGameCanvas.nextRandom(128) + 96, (byte) 9);
                return;
            default:
                break;
        }
        // Cases 1, 2, 3 and unknown actions reach this point: the group is centred between the
        // values of keys 1 and 0 and its anchor is dropped, e.g. 40 and 100 give x 70. The caught
        // exception turns a null group or anchor into a no-op.
        Property prop = group.anchorH;
        try {
            group.position[0] = prop.getValue(1) + (prop.getValue(0) - prop.getValue(1)) / 2;
            group.setAnchorH((Property) null);
        } catch (NullPointerException ignored) {
        }
    }

    public final void setActive(boolean active) {
        // Activation only stops the scene and hides any menu; deactivation in state 6 first
        // re-attaches the menu to the default anchor, then dispose picks the sound.
        if (active) {
            BaseGameCanvas.gameScene.stopAll();
            if (activeMenu != null) {
                activeMenu.hide();
                return;
            }
            return;
        }
        if (screenState == 6) {
            activeMenu.attachTo(GameScreen.defaultAnchor);
        }
        dispose();
    }

    public final void loadResources() {
        // Both name sets fill the same four handles that dispose reads.
        if (!altStrings) {
            boardWidth = super.gameScreen.loadSound("gym");
            boardHeight = super.gameScreen.loadSound("spf");
            frameCount2 = super.gameScreen.loadSound("smsg");
            failFrame = super.gameScreen.loadSound("otj");
        } else {
            boardWidth = super.gameScreen.loadSound("meteorz");
            boardHeight = super.gameScreen.loadSound("hoodies");
            frameCount2 = super.gameScreen.loadSound("battle");
            failFrame = super.gameScreen.loadSound("battle");
        }
    }

    /*
     * Input Handling
     */
    public final boolean onPointerEvent(int type, int x, int y) {
        switch (type) {
            // A press counts as handled only below the board top and inside the column and row
            // ranges; any press clears the drag flag.
            case 408031:
                debugMode = false;
                int[] cellPos = screenToCell(x, y);
                if (y - anchorSprite.getBounds()[1] - boardY <= 0 ||
                        cellPos[0] < 0 || cellPos[1] < 0 ||
                        cellPos[0] >= columns || cellPos[1] >= rows) {
                    return false;
                }
                return true;
            case 408032:
                frameCount = x;
                frameLimit = y;
                // Only after a state-0 cell tap: dragging left of the cursor cell sends key 2,
                // past its right edge key 5.
                if (screenState == 1 && debugMode) {
                    int[] coords = cellToScreen(cursorCol, cursorRow);
                    if (x < coords[0]) {
                        onKey(2);
                    } else if (x > coords[0] + tileWidth) {
                        onKey(5);
                    }
                }
                return true;
            case 408033:
                frameCount = x;
                frameLimit = y;
                // The bottom-bar corners send 42 on the left and 35 on the right in every state,
                // e.g. a 240x320 canvas with bar 30 and zone 40 maps a tap at (20,300) to 42.
                if (y >= BaseGameCanvas.canvasHeight - bottomBarHeight && x < cellPixels) {
                    onKey(42);
                    return true;
                } else if (y >= BaseGameCanvas.canvasHeight - bottomBarHeight && x > BaseGameCanvas.canvasWidth - cellPixels) {
                    onKey(35);
                    return true;
                } else if (screenState == 0) {
                    int[] board = screenToCell(x, y);
                    if (y - anchorSprite.getBounds()[1] - boardY > 0 &&
                            board[0] >= 0 && board[1] >= 0 &&
                            board[0] < columns && board[1] < rows) {
                        // Tapping a cell moves the cursor there, sends key 8 and enables drag
                        // moves.
                        cursorCol = board[0];
                        cursorRow = board[1];
                        updateCursor();
                        onKey(8);
                        debugMode = true;
                        return true;
                    }
                } else if (screenState == 1) {
                    onKey(8);
                    // Sends the same release through again so it is judged under the state onKey
                    // leaves.
                    return onPointerEvent(type, x, y);
                } else if (screenState == 6) {
                    // In state 6 only taps inside the box between effectBlock and hudLayer, and
                    // between the overlay bottom and the bottom bar bottom, send key 8.
                    if (x > effectBlock.getRight() && x < hudLayer.getBounds()[0] &&
                            y > overlayLayer.getBottom() && y < bottomBarSprite.getBottom()) {
                        onKey(8);
                    }
                } else if (screenState == 10 || screenState == 16) {
                    onKey(8);
                    return true;
                }
                break;
        }
        // Releases not handled above, and all other event types, go to the base canvas.
        return super.onPointerEvent(type, x, y);
    }
}
