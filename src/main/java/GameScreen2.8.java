/*
 * Builds the effects drawn over the game board (bursts of tiles, stars and arrows) and the two
 * text captions at the foot of the screen. Each effect is a Sprite added as a child, either of
 * this canvas or of a SpriteGroup, with Property objects (AnimatedProperties, MoveEffect,
 * Scroller, ValueOscillator) attached as its horizontal or vertical anchor to move it over time.
 * Sprites whose listener is this screen are handled in handleEvent by their tag. That method acts
 * on the SpriteGroup kept in the sprite's userData, then writes the tag into the group's
 * delays[2], so the next event for that group branches on the previous one. The static sizes
 * (tileWidth, tileHeight, cellPixels, bottomBarHeight, boardLimit, iconWidth) and screenGraphics
 * are shared by all instances and must hold real values before any layout or caption method runs;
 * createPanels must run before updateCaption.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler
{
    private static Image tileImage;
    /**
     * When false, layoutSingleButton adds nothing and handleEvent only records the event tag, so
     * no follow-up effects are spawned.
     */
    public static boolean animations = true;
    private static  int frameCount2;
    private static int[] cellIndexes;
    private static int[] colorAccent, colorBorder;
    private static int[] colorDeep, colorMid, colorDim;
    public static int tileWidth, tileHeight;
    private static int lineHeight, panelHeight, buttonHeight, bannerY, marginOffset;
    private static int flagCount, cellPixels, bottomBarHeight;
    public static int boardLeft;
    private static int borderSize, iconWidth, boardLimit, tileSize, boardTop, difficulty;
    /**
     * Indexed directly in handleEvent (5 and 7), so it must hold at least eight entries before
     * tags 6 or 8 arrive.
     */
    private Animation[] cellSprites;
    private Animation[] buttons;
    private Animation bannerSprite;
    private Animation starIcon;
    private Animation arrowSprite;
    private Animation downArrowFrame;
    /**
     * Indexed by a group's delays[2] minus one in drawPartnerMarks, so it needs at least four
     * frames for the values 1 to 4.
     */
    private static Animation[] explosionFrames;
    private static Animation explosionSprite;
    private SpriteGroup leftPanel, rightPanel;
    private TextItem infoPanel;
    private TextItem rightCaption;
    private static Graphics screenGraphics;
    /**
     * Both caption TextItems built in createPanels share this font and this Bounds object.
     */
    private Font2 captionFont = fontMain;
    private Bounds captionStyle = new Bounds(-1,3,34,128);
    /**
     * Incremented once for each arrow sprite spawned in handleEvent and decremented, never below
     * zero, on every handled event.
     */
    private int animTicks;
    /**
     * Used as an x coordinate: the right caption is placed relative to it in createPanels.
     */
    private int bestScore;
    /**
     * Bottom edge for both caption sprites, adjusted per scale in createPanels.
     */
    private int panelTop;

    /**
     * Spawns nine tiles from newRandomTileB in a 3x3 block with a spacing of one sixth of a tile
     * (e.g. tileWidth 30 gives 5 px). Each tile lives 12 ticks and is pushed outward from the
     * centre. Rows get vertical values of -scale/3 or -scale/6 (top), 0 (middle) and +scale/6 or
     * +scale/3 (bottom); the centre column gets the larger amount and no horizontal effect. The
     * side columns get -scale/6 (left) or +scale/6 (right) through a MoveEffect.
     */
    private final void layoutDirectionPad(int centerX, int centerY) {
        Property prop;
        Sprite s;

        s = new Sprite(centerX, centerY - (tileHeight / 6), newRandomTileB());
        this.addChild(s);
        // Limits leave half a tile of room beyond each canvas edge, so a tile can drift partly
        // off-screen before being stopped.
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        // The short lifetime separates this burst from layoutGridThree, whose tiles get no
        // lifetime.
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        // The vertical value is negative for the top row and doubled for the centre column:
        // -scale/3 here against -scale/6 for the top corners.
        prop.setValue(10220220,0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 3*Util.fixedOne));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);

        s = new Sprite(centerX - (tileWidth / 6), centerY - (tileHeight / 6), newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        // Only off-centre columns get a horizontal MoveEffect; its sign matches the column
        // (negative left, positive right).
        MoveEffect moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 6), centerY - (tileHeight / 6), newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX - (tileWidth / 6), centerY, newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX + (tileWidth / 6), centerY, newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);


        // The middle tile has a vertical value of 0 and no horizontal effect, so only the second
        // and third AnimatedProperties values affect it.
        s = new Sprite(centerX, centerY, newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);


        s = new Sprite(centerX - (tileWidth / 6), centerY + (tileHeight / 6), newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne*6));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne*6));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 6), centerY + (tileHeight / 6), newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne * 6));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne * 6));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX, centerY + (tileHeight / 6), newRandomTileB());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne * 3));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);

    }


    /**
     * Same 3x3 burst as layoutDirectionPad, but with tiles from newRandomTileA, a spacing of one
     * third of a tile (tileWidth 30 gives 10 px) and no lifetime set. The outward values per row
     * and column are the same. handleEvent calls it after clearing a group whose previous tag was
     * 5 or 9.
     */
    private final void layoutGridThree(int centerX, int centerY) {
        Property prop;
        Sprite s;

        s = new Sprite(centerX, centerY - (tileHeight / 3), newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 3*Util.fixedOne));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);

        s = new Sprite(centerX - (tileWidth / 3), centerY - (tileHeight / 3), newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        MoveEffect moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 3), centerY - (tileHeight / 3), newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX - (tileWidth / 3), centerY, newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX + (tileWidth / 3), centerY, newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), 6*Util.fixedOne));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX, centerY, newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);


        s = new Sprite(centerX - (tileWidth / 3), centerY + (tileHeight / 3), newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne*6));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne*6));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 3), centerY + (tileHeight / 3), newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne * 6));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne * 6));
        moveEffect.setValue(21100211, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX, centerY + (tileHeight / 3), newRandomTileA());
        this.addChild(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   Util.canvasWidth + (tileWidth / 2), Util.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.fixedOne * 3));
        prop.setValue(21100210, Util.fixedMul(Util.toFixed(BaseCanvas.scale), Util.fixedOne / 20));
        prop.setValue(21100212, Util.toFixed(BaseCanvas.scale) / 2);
        s.setAnchorV(prop);

    }

    /**
     * Adds one star at the given point that plays through once with delay 2 and is driven by a
     * vertical Scroller. Does nothing when animations are off.
     */
    private final void layoutSingleButton(int centerX, int centerY) {
        if (!animations) {
            return;
        }

        Sprite s = new Sprite(centerX, centerY, starIcon.copy());
        // Detaching the copied animation from its parent and limiting it to one loop makes the
        // star play once instead of following the shared starIcon.
        s.layer.setParent((Animation) null);
        s.layer.setLoops(1);
        s.layer.setDelay(2);
        Property prop = new Scroller(s, 16);
        prop.setValue(10220220, 0 - Util.fixedDiv(Util.toFixed(BaseCanvas.scale), Util.toFixed(18)));
        // boardLimit is handed to the Scroller as well, the same value addFrame passes.
        prop.setValue(905072, boardLimit);
        s.setAnchorV(prop);
        this.addChild(s);
    }

    /**
     * Places three one-shot stars: one a quarter tile above the centre and two a third of a tile
     * to either side. Unlike layoutSingleButton, it does not check the animations flag.
     */
    private final void layoutThreeButtons(int centerX, int centerY) {
        Sprite s;

        /* Star above the centre */
        s = new Sprite(centerX, centerY - tileHeight/4, starIcon.copy());
        s.layer.setParent((Animation)null);
        s.layer.setLoops(1);
        // The integer division happens before toFixed, so scale 24 gives 3 here and 2 for the side
        // stars (24/9); scale 8 gives 0 for both.
        addFrame(s, 0 - Util.toFixed(BaseCanvas.scale / 8));
        this.addChild(s);

        /* Star to left */
        s = new Sprite(centerX - tileWidth/3, centerY, starIcon.copy());
        s.layer.setParent((Animation)null);
        s.layer.setLoops(1);
        addFrame(s, 0 - Util.toFixed(BaseCanvas.scale / 9));
        // The left star's oscillator starts from the negative value and the right star's from the
        // positive one, so the two mirror each other around the centre.
        addOutline(s, 0 - Util.toFixed(BaseCanvas.scale / 9), Util.toFixed(BaseCanvas.scale));
        this.addChild(s);

        /* Star to right */
        s = new Sprite(centerX + tileWidth/3, centerY, starIcon.copy());
        s.layer.setParent((Animation)null);
        s.layer.setLoops(1);
        addFrame(s, 0 - Util.toFixed(BaseCanvas.scale / 9));
        addOutline(s, Util.toFixed(BaseCanvas.scale / 9), Util.toFixed(BaseCanvas.scale));
        this.addChild(s);
    }

    /**
     * Attaches a horizontal Scroller that holds the sprite within a small band around its current
     * x. The band is max(1, scale/18) each way, e.g. scale 36 gives ±2 px, while scale 12 gives 0
     * and is raised to 1. It then starts a 12-tick event timer carrying eventTag and makes this
     * screen the listener.
     */
    private final void attachSlider(Sprite sp, int timerTicks, byte eventTag) {
        Property prop = new Scroller(sp, 15);
        prop.setValue(3, BaseCanvas.scale/6);
        // Bounds are taken from position[0] at the time of the call, so the sprite must already be
        // placed.
        prop.setValue(1, sp.position[0] - Math.max(1, BaseCanvas.scale/18));
        prop.setValue(0, sp.position[0] + Math.max(1, BaseCanvas.scale/18));
        prop.setValue(10220222, 127);
        sp.setAnchorH(prop);
        sp.setEventTimer(12, eventTag);
        sp.listener = this;
    }

    /**
     * Gives a sprite a vertical Scroller with the given value, boardLimit and a quarter of
     * iconWidth. It also clamps the sprite to the visible canvas and locks it vertically.
     */
    private static void addFrame(Sprite sp, int maxval) {
        Property prop = new Scroller(sp, 16);
        prop.setValue(10220220, maxval);
        prop.setValue(905072, boardLimit);
        prop.setValue(905071, iconWidth/4);
        sp.setLimits(0, 0, Util.canvasWidth, Util.canvasHeight);
        sp.lockVertical();
        sp.setAnchorV(prop);
    }

    /**
     * Attaches a ValueOscillator as the horizontal anchor, passing maxval and minval under their
     * two keys; layoutThreeButtons passes the full scale as the second value.
     */
    private static void addOutline(Sprite sp, int maxval, int minval) {
        Property prop = new ValueOscillator(sp);
        prop.setValue(10220220, maxval);
        prop.setValue(1022022, minval);
        sp.setAnchorH(prop);
    }


    // Reacts to a finished sprite timer; the tag tells which effect ended.
    private final void handleEvent(Sprite event) {
         Sprite temp = null;
        // Each handled event ends one of the arrow animations counted in animTicks; clamping keeps
        // the count at zero for events that were never counted.
        animTicks--;

        if (animTicks < 0) {
            animTicks = 0;
        }

        if (!animations) {
            // Even with animations off, the tag is written into delays[2] so that state keeps
            // moving forward without spawning effects.
            event.delays[2] = (short)event.getTag();
            return;
        }

        // Clearing the listener stops further callbacks from this sprite; only case 10 sets it
        // again.
        event.listener = null;
        // userData must hold a SpriteGroup; the cast fails for any other type.
        SpriteGroup sp2 = (SpriteGroup)event.userData;
        switch(event.getTag()) {
            case 0:
                if (sp2 == null) {
                    System.out.println("Implemented null partner hack!!!");
                    return;
                }
                // Branches on the tag stored by the previous event for this group, not on the
                // current one.
                switch (sp2.delays[2]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Values 1 to 4 show a rising frame and banner, then an explosion that
                        // plays once with delay 3 at the group's position.
                        drawPartnerMarks(sp2);
                        if (sp2.delays[2] > 4 && sp2.delays[2] != 9) {
                            sp2.delays[2] = (short)event.getTag();
                            return;
                        }
                        Animation anim = explosionSprite.copy();
                        anim.setLoops(1);
                        anim.setDelay(3);
                        addChild(new Sprite(sp2.position[0],sp2.position[1],anim));
                        sp2.delays[2] = (short)event.getTag();
                        return;

                    case 5:
                    case 9:
                        // Previous tag 5 or 9 replaces the group's children with a fresh
                        // layoutGridThree burst, centred on the group.
                        sp2.clearChildren();
                        layoutGridThree(sp2.position[0], sp2.position[1]);
                        sp2.delays[2] = (short)event.getTag();
                        return;

                    default:
                        sp2.delays[2] = (short)event.getTag();
                        return;
                }

            // Tag 6 replaces the group's contents with a copy of cellSprites[5].
            case 6:
                sp2.clearChildren();
                temp = new Sprite(cellSprites[5].copy());
                sp2.addChild(temp);
                break;

            case 8:
                sp2.clearChildren();
                // Unlike case 6, the Animation in cellSprites[7] is passed as it is rather than
                // copied.
                temp = new Sprite(cellSprites[7]);
                sp2.addChild(temp);
                break;

            case 10:
                Animation arrowAnim;
                event.layer.stop();
                // A sprite whose delays[2] is 12 is armed again with a 24-tick timer under tag 10,
                // so this case runs once more for it.
                if (event.delays[2] == 12) {
                    event.setEventTimer(24, (byte)10);
                    event.listener = this;
                }

                // Flags 32 and 16 each spawn one arrow and are cleared at once, so an arrow
                // appears at most once per flag set. Each arrow is tagged 10 and listened to, so
                // its end returns here and lowers animTicks.
                if (sp2.flagTest(32)) {
                    sp2.setFlag(32, false);
                    Sprite sp = new Sprite(downArrowFrame.copy());
                    arrowAnim = new Animation(downArrowFrame.getFrame(4));
                    sp.layer.setLoops(1);
                    sp.layer.setParent(arrowAnim);
                    sp.setTag(10);
                    sp.listener = this;
                    sp.userData = sp2;
                    // The down arrow's left edge is a quarter tile right of the partner's x; at
                    // scale 36 it moves 4 px further right.
                    sp.setLeft(sp2.getPartner().position[0] + tileWidth/4);
                    if (BaseCanvas.scale == 36) {
                        sp.position[0] += 4;
                    }
                    // 101 marks the down arrow and 100 the side arrow; neither is 12, so these
                    // arrows do not set the timer again when they finish.
                    sp.delays[2] = 101;
                    sp2.addChild(sp);
                    animTicks++;
                }
                if (sp2.flagTest(16)) {
                    sp2.setFlag(16, false);
                    Sprite sp = new Sprite(arrowSprite.copy());
                    arrowAnim = new Animation(arrowSprite.getFrame(4));
                    sp.layer.setLoops(1);
                    sp.layer.setParent(arrowAnim);
                    sp.setTag(10);
                    sp.listener = this;
                    sp.userData = sp2;
                    // The side arrow's right edge is a quarter tile left of the partner's x,
                    // mirroring the down arrow; at scale 36 it moves 4 px further left.
                    sp.setRight(sp2.getPartner().position[0] - tileWidth/4);
                    if (BaseCanvas.scale == 36) {
                        sp.position[0] -= 4;
                    }
                    sp.delays[2] = 100;
                    sp2.addChild(sp);
                    animTicks++;
                }
                break;

            default:
                break;
        }
         // The current tag becomes the state that case 0 of the next event branches on.
         sp2.delays[2] = (short)event.getTag();
         return;
    }



    /**
     * For a stored state of 1 to 4, adds two sprites at the group's position: the matching
     * explosionFrames entry (index state minus one, so 0 to 3) and the banner. Each is pushed
     * upward by its own Scroller, the frame by scale/2 and the banner by scale/3. Their vertical
     * limit is one tile height above the top edge, so they leave the screen before stopping.
     */
    private final void drawPartnerMarks(Sprite sp2) {
        Scroller hPush;
        if (sp2.delays[2] <= 4) {
            Sprite check = new Sprite(sp2.position[0], sp2.position[1], explosionFrames[sp2.delays[2] - 1]);
            this.addChild(check);
            hPush = new Scroller(check,16);
            hPush.setValue(3, 0 - BaseCanvas.scale/2);
            check.setAnchorV(hPush);
            check.setLimits(0, 0-tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            check.lockVertical();
            check =  new Sprite(sp2.position[0], sp2.position[1], bannerSprite);
            this.addChild(check);
            hPush = new Scroller(check,16);
            hPush.setValue(3, 0 - BaseCanvas.scale/3);
            check.setAnchorV(hPush);
            check.setLimits(0, 0-tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            check.lockVertical();
        }
    }


    /**
     * Builds the left and right caption panels, each a SpriteGroup holding one sprite that renders
     * a TextItem whose text starts empty. Both sprites sit on panelTop plus a small shift per
     * scale: 0 at scale 8, -1 at 12, -4 at 18 and 24, and -6 for any other scale.
     */
    private final void createPanels() {
        int adjustY;

        switch(BaseCanvas.scale) {
            case 8: adjustY = 0; break;
            case 12: adjustY = -1; break;
            case 18:
            case 24: adjustY = -4; break;
            default:adjustY = -6; break;
        }

        infoPanel = new TextItem(captionFont, captionStyle, "", null);
        leftPanel = new SpriteGroup();
        Sprite s = new Sprite(new Animation(infoPanel));
        // The left caption's x is half a cell plus 2 px in from the left edge.
        s.position[0] = cellPixels/2 + 2;
        s.setBottom(this.panelTop + adjustY);
        leftPanel.addChild(s);

        rightCaption = new TextItem(captionFont, captionStyle, "", null);
        rightPanel = new SpriteGroup();
        s = new Sprite(new Animation(rightCaption));
        // The right caption mirrors the left one, half a cell plus 2 px back from bestScore.
        s.position[0] = bestScore - cellPixels/2 - 2;
        s.setBottom(this.panelTop + adjustY);
        rightPanel.addChild(s);
    }


    /**
     * Redraws one caption: side 2 is the left panel and any other value is the right panel.
     * Non-empty text first tiles a cell-wide box just above the bottom bar, then paints the panel
     * over it. Empty text restores the background over a box 4 px larger on each side. For
     * example, with canvas height 208 and bottomBarHeight 20, the text box starts at y 186 and is
     * 20 high, while the cleared box starts at y 184 and is 28 high.
     */
    private void updateCaption(int side, String text) {
        // The clip is reset to the whole canvas before the height check, so it is reset even on
        // short screens where nothing is drawn.
        screenGraphics.setClip(0,0,Util.canvasWidth,Util.canvasHeight);
        // Screens 116 px high or less show no captions, and the text is not stored either.
        if (Util.canvasHeight <= 116) {
            return;
        }

        if (side == 2) {
            infoPanel.setText(text);
            if (text.length() > 0) {
                int[] cr = {2,Util.canvasHeight - bottomBarHeight - 2,cellPixels,bottomBarHeight};
                fillTiledArea(screenGraphics, cr);
                leftPanel.paint(0, difficulty, screenGraphics);
            }
            else {
                drawBackground(0,Util.canvasHeight - bottomBarHeight - 4,cellPixels + 8, bottomBarHeight +8);
                // After the background is redrawn, the same larger box goes through drawClipped,
                // so the cleared area is covered by both calls.
                drawClipped(0,Util.canvasHeight - bottomBarHeight - 4,cellPixels + 8, bottomBarHeight+8);
            }
            return;
        }

        // Any side other than 2 lands here, so the right panel is the fallback for unexpected side
        // values.
        rightCaption.setText(text);
            if (text.length() > 0) {
                // The right box keeps a 2 px gap from the right edge, matching the 2 px gap the
                // left box keeps from the left edge.
                int[] cr = {Util.canvasWidth - cellPixels - 2,Util.canvasHeight - bottomBarHeight - 2,cellPixels, bottomBarHeight};
                fillTiledArea(screenGraphics, cr);
                rightPanel.paint(0, difficulty, screenGraphics);
            }
            else {
                drawBackground(Util.canvasWidth - cellPixels - 8,Util.canvasHeight - bottomBarHeight - 4, cellPixels + 8, bottomBarHeight+8);
                drawClipped(Util.canvasWidth - cellPixels - 8,Util.canvasHeight - bottomBarHeight - 4,cellPixels + 8, bottomBarHeight+8);
            }
    }
}
