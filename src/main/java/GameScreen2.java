/*
 * Runs a grid puzzle screen. A one-time static step sizes the layout and picks colours for the
 * device's grid size, and it loads shared images on first use. Each instance tracks the board, a
 * cursor, a held piece, coins and two per-level bit sets. Key presses go through handleKey, which
 * first feeds the unlock-code matcher and then branches on the integer state field: free cursor,
 * holding a piece, level entry, and several dialogs and messages. pollKeys repeats cursor moves
 * while a direction is held, and saveProgress writes progress into one record. initLayout must
 * run, through onShow, before any size field is read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen2 extends BaseCanvas implements Handler
{

	/**
	 * Cached result of loadAddledImage. It stays null if loading threw.
	 */
	private static Image addledImage;
	private static Image blocksImage;
	/**
	 * Play clock fields. The limit defaults to 60000 ms, which is one minute.
	 *
	 * Timestamp that undo refreshes once more than timeLimitMillis (60000 ms, one minute) has
	 * passed since it was last set; state 9 also sets it when play starts.
	 */
	private long clockStartMillis = 0L;
	private long timeLimitMillis = 60000L;

	/**
	 * Picks which of the two colour sets initLayout builds.
	 *
	 * When true, walls and tracks are tiled from `markerSprite` frames and `drawSprites` uses
	 * `drawPiece`; when false they are filled with palette colours and pieces use
	 * `drawBaseSprite`.
	 *
	 * Chooses which set of sound names loadResources loads; with the default true the second set
	 * is used.
	 */
	private static boolean altStyle = true;
	/**
	 * Picks blocks_redux.png over blocks.png. It is read only on the first successful
	 * loadBlocksImage call, because the image is cached after that.
	 *
	 * Also decides whether loadMap loads the extras image and whether parseLevel may place the 2x2
	 * types 13 to 15. loadMap releases the extras animations only while this is true, so changing
	 * it between loads changes what gets released.
	 *
	 * Chooses the flame and flag edge sprites over plain edge strips in drawClipped, and turns on
	 * the extra 2x2 background blocks and the extraLayerB background layer in drawBackground.
	 *
	 * When true, `updateState` calls `buildSprites` and creates the bonus and flag sprites, and
	 * `drawSprites` paints `backSprite` on type-7 cells carrying bit 0x400.
	 *
	 * When false, layoutSingleButton adds nothing and handleEvent only records the event tag, so
	 * no follow-up effects are spawned.
	 *
	 * When false, isActive still aligns heldSprite in state 4 but spawns no particles.
	 */
	public static boolean animated = true;
	/**
	 * When false, dispose stops the scene without playing a sound, except in states 6 to 9 when
	 * computePercentDone is 100 or more.
	 */
	private static boolean musicEnabled = true;
	/**
	 * This field and the next three hold handles returned by loadSound, and dispose passes them to
	 * playSoundAlone.
	 */
	private static int gameSound;
	private static int levelScreenSound;
	private static int solvedSound;
	private static int achievementSound;

	/**
	 * These colours are RGB triples with one int per channel, in the range 0 to 255. initLayout
	 * fills them, so they stay null until it runs.
	 *
	 * RGB triple used for the outer line of the panel frame and as the text box colour.
	 */
	private static int[] borderColor;
	/**
	 * RGB triple used for the inner line of the panel frame.
	 */
	private static int[] innerBorderColor;
	private static int[] colorAccent;
	private static int[] colorBorder;

	private static int[] colorPale;
	private static int[] colorDeep;
	private static int[] colorMid;
	private static int[] colorDim;
	private static int[] colorDarkest;

	/**
	 * Eleven RGB triples indexed in step with darkPalette. Entry 6 is black in both tables.
	 *
	 * Both tables hold eleven RGB triples with components in 0..255, and a row index refers to the
	 * same slot in the light table and in the dark table.
	 *
	 * Inner fill colours, indexed by cell type minus one; the 11 entries cover types 1 to 11.
	 */
	private static int[][] lightPalette =
	{
			{0x9e,0xf4,0x68},
			{0xde,0xeb,0x81},
			{0xfe,0xbe,0xbe},
			{0xff,0xa5,0x35},
			{0x02,0xa5,0xf7},
			{0xe3,0xd6,0x3f},
			{0x00,0x00,0x00},	// black
			{0x95,0x91,0x6f},
			{0x02,0x77,0xf7},
			{0xa3,0xe8,0x8a},
			{0x92,0x92,0x92}
	};

	/**
	 * Outer fill colours, indexed like `lightPalette`, and the base that the bevel shades are
	 * darkened from.
	 */
	private static int[][] darkPalette =
			{
					{0x54,0xb2,0x2b},
					{0xe3,0xda,0x33},
					{0xee,0x79,0x79},
					{0xff,0x70,0x00},
					{0x02,0x77,0xf7},
			{0xe8,0x2c,0x1e},
					{0x00,0x00,0x00},
					{0x57,0x21,0x04},
					{0x02,0xa5,0xf7},
					{0x2b,0x8b,0x27},
					{0x27,0x27,0x27},
			};



	/**
	 * Tile size in pixels for the current gridSize. initLayout derives most of the other layout
	 * fields from it.
	 */
	public static int tileWidth;
	public static int tileHeight;
	private static int rowStride;
	private static int arrowOffsetY;
	private static int doubleUnit;
	private static int doneMarkX;
	private static int doneMarkY;
	private static int doneMarkWidth;
	private static int doneMarkHeight;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth;
	private static int buttonHeight;
	/**
	 * Width of each touch zone at the left and right ends of the bottom bar.
	 */
	private static int touchZoneWidth;
	private static int bottomBarHeight;
	private static int edgeStripX;
	private static int edgeStripY;
	private static int edgeStripWidth;
	private static int edgeStripHeight;

	private static int bonusX;
	private static int bonusY;
	private static int bonusWidth;
	private static int bonusHeight;
	private static int flagX;
	private static int flagY;
	private static int flagWidth;
	private static int flagHeight;

	/**
	 * Set to five tile widths in every gridSize case.
	 */
	public static int arrowX;
	public static int startOffset;
	public static int arrowWidth;
	public static int arrowHeight;
	private static int typeIconX;
	private static int typeIconY;
	private static int typeIconWidth;
	private static int typeIconHeight;
	private static int borderOffset;
	private static int borderSize;
	private static int borderPad;
	private static int cursorAcceleration;
	private static int cursorMaxSpeed;
	private static int motionAcceleration;
	private static int motionMaxSpeed;
	private static int boardPixelSize;
	private static int previewBorder;
	private static int boardTop;
	private static int headerY;
	private static int subtitleY;
	private static int statusBaseY;
	private static int counterX;
	private static int captionOffsetY;
	/**
	 * Created at the end of initLayout, so it is null before the first onShow.
	 *
	 * Reseeded with fixed values on every drawBackground call, so the tile variants it picks
	 * depend only on position and never on earlier draws.
	 */
	private static Random random;

	/**
	 * Indexed directly in handleEvent (5 and 7), so it must hold at least eight entries before
	 * tags 6 or 8 arrive.
	 */
	private Animation[] typeAnimations;
	private Animation[] typeIcons;
	private Animation[] pipeEffects;
	private Animation buttonSprite;
	private Animation backgroundSprite;
	private static Animation backgroundLayer;
	private static Animation borderLayer;
	private static Animation blankSequence;
	private static Animation extraLayerB;
	private Animation backSprite;
	private Animation markerSprite;
	private Animation plainSprite;
	private Animation pieceCursorSprite;
	private Animation holdCursorSprite;
	private Animation doneMarkSprite;
	private Animation edgeStripSprite;
	private Animation bannerSprite;
	private Animation cancelSprite;
	private Animation coinSprite;
	private Animation starSprite;
	private Animation bonusSprite;
	private Animation flagSprite;
	private Animation coinIcon;
	private Animation defaultSet;
	private Animation chestSprite;
	private Animation dotIcon3;
	private Animation starIcon;
	private Animation arrowSprite;
	private Animation downArrowFrame;
	private Animation closeIcon;
	/**
	 * Cached result of loadTileImage. It is null if tile.png failed to load.
	 */
	private static Image tileImage;
	/**
	 * Explosion animation frames
	 *
	 * Indexed by a group's delays[2] minus one in drawPartnerMarks, so it needs at least four
	 * frames for the values 1 to 4.
	 */
	private static Animation[] explosionFrames;
	private static Animation explosionSprite;
	private Sprite doneMark;
	private Sprite anchorSprite;
	private Sprite cursorSprite;
	private Sprite heldSprite;
	private Sprite upArrow;
	private Sprite downArrow;
	private Sprite leftArrow;
	private Sprite rightArrow;
	private Sprite pendingEvent;
	private SpriteGroup leftPanel;
	private SpriteGroup rightPanel;
	private Vector activeNodes;
	private SpriteGroup camera;
	private SpriteGroup activeMenu;
	private TextItem infoPanel;
	private TextItem rightCaption;
	/**
	 * Shared full-canvas image. createScreenBuffer creates it once and reuses it after that.
	 */
	private static Image backBuffer;
	/**
	 * All painting in this class goes through this Graphics. Methods set their own clip and most
	 * reset it to the full canvas before returning.
	 */
	private static Graphics screenGraphics;
	/**
	 * The cast requires BaseGameCanvas.instance to be a GameScreen by the time this screen is
	 * constructed.
	 */
	private Font2 fontMain = ((GameScreen) BaseGameCanvas.instance).getGameFont();
	/**
	 * fontSmall, fontLarge and captionFont all point to the same Font2 object as fontMain.
	 */
	private Font2 fontSmall = fontMain;
	private Bounds leftAlign = new Bounds(-1, 3, 0, BaseGameCanvas.canvasWidth);
	private Bounds cashStyle = new Bounds(-1, 3, 1, BaseGameCanvas.canvasWidth);
	private Bounds gridLayout = new Bounds(-1, 3, 2, BaseGameCanvas.canvasWidth);
	private Font2 fontLarge = this.fontMain;
	private Bounds bodyStyle = new Bounds(-1, 3, 2, BaseGameCanvas.canvasWidth);
	/**
	 * Both caption TextItems built in createPanels share this font and this Bounds object.
	 */
	private Font2 captionFont = fontMain;
	private Bounds captionStyle = new Bounds(-1, 3, 34, 128);
	/**
	 * parseLevel sets this to 20 empty slots on each load.
	 *
	 * Undo history of whole flag grids, used as slots 0..19 with the newest in 19; a null slot 19
	 * means there is nothing to undo.
	 */
	private int[][][] undoHistory;
	/**
	 * Packed word per cell, indexed [column][row]: edge bits in the low nibble, type in bits 4-7,
	 * and flags at 0x100, 0x200 and 0x400.
	 *
	 * Per-cell state of the board
	 *
	 * The low four bits are wall sides, read by `drawCellEdges`; `drawSprites` also tests bit
	 * 0x400 on type-7 cells.
	 *
	 * Per-cell flag words indexed [col][row]: bits 0x1, 0x2, 0x4 and 0x8 gate the edge pipes, bits
	 * 4-7 and 0x200 are written at the cursor by saveUndoState, 0x100 is set by buildBoard, and
	 * 0x400 lets an animated type-7 cell get a sprite.
	 */
	private int[][] cellFlags;
	private int[][] previewFlags;
	/**
	 * Decoration chosen per cell by parseLevel's random pass; 0 means no decoration has been
	 * assigned yet.
	 *
	 * Piece codes read by `drawPiece`: 1–12 fill one cell, 13 and 14 cover two by two cells, and
	 * 15 marks a cell covered by such a piece.
	 */
	private int[][] blockTypes;
	/**
	 * Cell sprites indexed [col][row]; in animated mode each entry is a SpriteGroup whose userData
	 * is its inner Sprite, otherwise a plain Sprite whose userData is {col, row}.
	 *
	 * Indexed [column][row]; null entries are empty cells and are skipped.
	 */
	private Sprite[][] cellSprites;
	/**
	 * One entry per grid corner, (columns+1) by (rows+1); bit 1 means a cell edge runs up from the
	 * corner, 2 down, 4 left, 8 right.
	 *
	 * Indexed over the corner grid (`columns`+1 by `rows`+1) in `drawMarkers`; 0 means no marker
	 * at that corner.
	 */
	private int[][] blockOwners;
	private int boardOriginX;
	private int boardOriginY;
	/**
	 * Number of columns in the board
	 */
	private int columns;
	/**
	 * Number of rows in the board
	 */
	private int rows;
	private int cellWidth;
	/**
	 * Cell height of the scaled board preview
	 *
	 * Serves as the cell width in `drawBackground` and as the length of the bars drawn by
	 * `drawWallFlags`.
	 */
	private int cellHeight;
	private int cursorCol;
	private int cursorRow;
	private int heldColumn;
	private int heldRow;
	private int dropColumn;
	private int dropRow;
	// one bit per level
	/**
	 * 38 bytes give 304 bits, which covers level indices 0..299. Index i lives in byte i/8 under
	 * mask 128 >> (i % 8), most significant bit first; for example index 13 is byte 1, mask 4.
	 *
	 * Both 38-byte arrays are filled from the saved stream in `updateState`.
	 */
	private byte[] revealedBits = new byte[38];
	/**
	 * Same bit layout as revealedBits: bit n of the level is mask 128 >> (n % 8) in byte n / 8.
	 * isLevelDone reads it, and saveProgress writes it first.
	 */
	private byte[] doneBits = new byte[38];
	private int[][] cellStates;
	private boolean boardDirty;
	private int animationFrame;
	private int animationDelay;
	private int levelCount;
	/**
	 * Index of the current level
	 */
	private int currentLevel;
	private int selectedLevel;
	/**
	 * Recomputed by computePercentDone and countLevelsDone as the number of indexes from 0 to 300
	 * for which isLevelDone is true.
	 */
	private int levelsDone;
	private int maxLevel;
	private int digitOnes; // ones digit of level entry
	private int digitTens; // tens digit of level entry
	private boolean levelsUnlocked;
	private boolean allLevelsDone;
	/**
	 * Must be true before the hint caption can appear on the level screen.
	 */
	private boolean hintsEnabled;
	private boolean hintsCleared;
	/**
	 * clearMergedRect sets all four entries to -1.
	 *
	 * mergeRect treats slot 2 holding -1 as "nothing recorded yet".
	 */
	private int[] mergedRect = new int[4];
	private int moveCount;
	private int bestMoves;
	private int tickCount;
	/**
	 * Reward shown for the current level
	 */
	private int levelReward;
	private int hintLength;
	private int messageTimer;
	private int flashTimer;
	private int shownCash;
	/**
	 * Cash available to the player
	 */
	private int cash;
	/**
	 * Half of this value is the x coordinate passed when painting the level title, the subtitle
	 * and the status line.
	 *
	 * Used as an x coordinate: the right caption is placed relative to it in createPanels.
	 */
	private int gameWidth;
	/**
	 * Bottom edge for both caption sprites, adjusted per scale in createPanels.
	 */
	private int gameHeight;
	/**
	 * Selects the key handling branch in handleKey and pollKeys. Dialog states 11 and 12 return to
	 * previousState.
	 *
	 * Mode read by tick and onDetach: 0 takes input, 3 and 5 settle the board, 7 and 9 zoom in, 8
	 * zooms out, 10 runs event chains, 16 counts the reward; 11 is the reset dialog.
	 */
	private int screenState;
	private int previousState;
	private int loadedLevel;
	/**
	 * Panel bounds as x, y, width, height; showMessage treats a width of -1 as not captured yet.
	 */
	private int[] savedBounds;
	/**
	 * Set on every handleKey call. pollKeys uses it to delay auto-repeat.
	 */
	private long lastKeyTime;
	/**
	 * Static, so the layout is built once for all instances, not once per screen.
	 */
	private static boolean initialized = false;
	/**
	 * handleKey matches typed keys against this sequence one character at a time. Reaching its
	 * full length unlocks every level.
	 */
	private String unlockCode = "*7899533#";
	/**
	 * Holds a prefix of unlockCode, or the empty string after any mismatch.
	 */
	private String keyBuffer = "";
	private boolean boardChanged;
	private SpriteGroup activeEffect;
	/**
	 * Shared two-element scratch array. Being static, it is shared by every instance.
	 *
	 * Shared static result buffer, overwritten by every cellToScreen and screenToCell call.
	 */
	private static final int[] coordBuffer = new int[2];
	/**
	 * Theme of the art now loaded. -1 never matches a real theme, so the first loadMap always
	 * loads art; being static, it carries over between screen instances.
	 */
	private static int loadedTheme = -1;
	/**
	 * Scratch rectangle {x, y, width, height} that `drawSprites` and `drawCellEdges` overwrite for
	 * each cell before the clip intersection test.
	 */
	private int[] cellRect;
	/**
	 * Lower and upper scale bounds, in BaseGameCanvas fixed-point units, set per gridSize by
	 * initLayout.
	 */
	private static int scaleLow;
	private static int scaleHigh;
	/**
	 * lastPointerX and lastPointerY hold the last drag or release coordinates.
	 */
	private int lastPointerX;
	private int lastPointerY;
	/**
	 * Set when a cell is tapped in state 0; in state 1 it lets horizontal drags send left and
	 * right keys, and a new press or an edge snap clears it.
	 */
	private boolean dragEnabled;
	private int columnOriginX;
	private int rightBound;
	private int rowOriginY;
	private int bottomBound;
	/**
	 * Incremented once for each arrow sprite spawned in handleEvent and decremented, never below
	 * zero, on every handled event.
	 */
	private int animTicks;
	private int animTimer;
    private int pendingCount;

    private static Image backgroundsImage;
    private static Image tilesImage;
    private long totalFrameTime = 0L;
    /**
     * When true, parseLevel reseeds random with zero, so the decorative blockTypes of a level come
     * out the same every time it is loaded.
     */
    private static boolean forceRandomMode = true;
    private static boolean playSound = true;
    private static int blockSize;
    private static int barHeight;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] frameTable;
    private static int[] indexTable;
    private static int rightPanelColor;
    private static int bgrOffset;
    private static int bgrWidth;
    private static int moveOffset;
    private static int panelOffset;
    private static int frameCounter;
    private static Animation[] pieceAnimations;
    private Bounds level = new Bounds( -1, 3, 34, 128 );
    /**
     * Current board offset
     */
    private int boardX;
    private int boardY;
    /**
     * Board size in pixels
     */
    private int boardWidthPx;
    private int boardHeightPx;
    private int levelNumber;

	private Sprite extraSprite;

	/** Cell width of the scaled board preview */
	private int previewCellWidth;

	/** Board rendering dimensions */
	private int cellMargin, borderInset;

	/** Grid rendering offsets */
	private int drawX, drawY;

	/**
	 * Size of the scaled board preview
	 *
	 * Current pixel size of the board during zoom states; it is grown or shrunk each frame by
	 * scaleHigh or scaleLow in fixed point.
	 */
	private int areaSize;
    private static Animation infoSprite;
    private Animation markerAnimation;

	/**
	 * Builds the static layout only on the first show of any instance.
	 */
	public final void onShow()
	{
		if (!initialized)
		{
			initLayout();
		}
	}

	/**
	 * Sets the static layout, colours and images for BaseCanvas.gridSize, then creates the Random.
	 * The flag is set first, so a later onShow skips this even if the images failed to load.
	 */
	public static void initLayout()
	{
		initialized = true;
		// Only the chosen branch's arrays are assigned. The local colorsA and colorsB arrays live
		// only inside this method.
		if (altStyle)
		{
			borderColor = new int[]{0x4f, 0x02, 0x00};
			innerBorderColor = new int[]{0xff, 0x9d, 0x13};
			int[] colorsA = { 0xee,0xa7,0x21 };
			colorAccent = new int[]{0xe2,0x8a,0x97};
			colorBorder = new int[]{0x3a,0x05,0x04};
			int[] colorsB = { 0xf8,0xca,0xd3 };
			colorPale = new int[]{0xcd,0x78,0x4f};
			colorDeep = new int[]{0x3a,0x05,0x05};
			colorMid = new int[]{0x6b,0x2d,0x2d};
			colorDim = new int[]{0x6b,0x2d,0x2d};
			colorDarkest = new int[]{0x23,0x09,0x02};
		}
		else
		{
			borderColor = new int[]{0x16, 0x50, 0x00};
			innerBorderColor = new int[]{0x3b, 0x06, 0x05};
			int[] colorsA = { 0xff,0xd0,0x25 };
			colorAccent = new int[]{0x33,0x81,0x00};
			colorBorder = new int[]{0x16,0x50,0x00};
			int[] colorsB = { 0x48,0xa5,0x00 };
			colorPale = new int[]{0x68,0xff,0xb2};
			colorDeep = new int[]{0x25,0x5d,0x00};
			colorMid = new int[]{0x25,0x5d,0x00};
			colorDim = new int[]{0x25,0x5d,0x00};
			colorDarkest = new int[]{0x08,0x28,0x00};
		}

		// Reset to -1 here because only the gridSize 18 case gives the bonus and flag boxes real
		// positions. The other cases leave them at -1.
		bonusX = -1;
		bonusY = -1;
		bonusWidth = -1;
		bonusHeight = -1;
		flagX = -1;
		flagY = -1;
		flagWidth = -1;
		flagHeight = -1;
		// Values 8, 12, 18 and 36 have their own cases. Any other gridSize falls to the default
		// 48-pixel tile layout.
		switch (BaseCanvas.gridSize)
		{
			case 8:
				tileWidth = 19;
				tileHeight = 19;
				// Worked numbers for case 8: rowStride = 19 << 2 = 76 and doneMarkX = 76.
				// edgeStripX = 76 + (10 << 1) = 96, so buttonX = 96 + 6 = 102.
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				doneMarkX = tileHeight << 2;
				doneMarkY = tileHeight;
				doneMarkWidth = 10;
				doneMarkHeight = 10;
				edgeStripX = doneMarkX + (doneMarkWidth << 1);
				edgeStripY = doneMarkY;
				edgeStripWidth = 6;
				edgeStripHeight = 6;
				arrowX = tileWidth * 5;
				startOffset = 0;
				arrowWidth = 7;
				arrowHeight = 7;
				buttonX = edgeStripX + edgeStripWidth;
				buttonY = edgeStripY;
				buttonWidth = 9;
				buttonHeight = 5;
				touchZoneWidth = 54;
				bottomBarHeight = 7;
				typeIconX = 120;
				typeIconY = doneMarkY + doneMarkHeight;
				typeIconWidth = 11;
				typeIconHeight = 11;
				borderOffset = 2;
				borderSize = 4;
				borderPad = borderOffset;
				cursorAcceleration = BaseGameCanvas.fixedHalf;
				cursorMaxSpeed = BaseGameCanvas.toFixed(4);
				motionAcceleration = BaseGameCanvas.fixedHalf;
				motionMaxSpeed = BaseGameCanvas.toFixed(BaseCanvas.gridSize / 2);
				// boardPixelSize is 48 on canvases up to 116 pixels high and 64 otherwise. Integer
				// division then gives previewBorder = 48 / 6 / 5 = 1, or 64 / 6 / 5 = 2.
				previewBorder = (boardPixelSize = BaseGameCanvas.canvasHeight <= 116 ? 48 : 64) / 6 / 5;
				boardTop = 30;
				headerY = 12;
				subtitleY = 22;
				statusBaseY = BaseGameCanvas.canvasHeight <= 116 ? 88 : 100;
				counterX = 2;
				captionOffsetY = 0;
				scaleLow = BaseGameCanvas.parseFixed("0.9");
				scaleHigh = BaseGameCanvas.parseFixed("1.1");
				break;
			case 12:
				tileWidth = 28;
				tileHeight = 28;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				doneMarkX = tileHeight << 2;
				doneMarkY = tileHeight;
				// From case 12 on, doneMarkWidth and doneMarkHeight equal gridSize itself. For case 12,
				// edgeStripX = 112 + 24 = 136.
				doneMarkWidth = BaseCanvas.gridSize;
				doneMarkHeight = BaseCanvas.gridSize;
				edgeStripX = doneMarkX + (doneMarkWidth << 1);
				edgeStripY = doneMarkY;
				edgeStripWidth = 6;
				edgeStripHeight = 6;
				arrowX = tileWidth * 5;
				startOffset = 0;
				arrowWidth = 9;
				arrowHeight = 9;
				buttonX = edgeStripX + edgeStripWidth;
				// Unlike the other cases, buttonY here comes from arrowHeight: 9 << 1 = 18, not
				// edgeStripY.
				buttonY = 0 + (arrowHeight << 1);
				buttonWidth = 9;
				buttonHeight = 7;
				touchZoneWidth = 80;
				bottomBarHeight = 16;
				typeIconX = 120;
				typeIconY = doneMarkY + doneMarkHeight;
				typeIconWidth = 11;
				typeIconHeight = 11;
				borderOffset = 2;
				borderSize = 4;
				borderPad = borderOffset;
				cursorAcceleration = BaseGameCanvas.fixedHalf;
				cursorMaxSpeed = BaseGameCanvas.toFixed(4);
				motionAcceleration = BaseGameCanvas.fixedHalf;
				motionMaxSpeed = BaseGameCanvas.toFixed(BaseCanvas.gridSize / 2);
				boardPixelSize = 96;
				previewBorder = 3;
				boardTop = 45;
				headerY = 16;
				subtitleY = 32;
				statusBaseY = 160;
				counterX = 3;
				captionOffsetY = -2;
				scaleLow = BaseGameCanvas.parseFixed("0.9");
				scaleHigh = BaseGameCanvas.parseFixed("1.1");
				break;
			case 18:
				tileWidth = 38;
				tileHeight = 38;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				doneMarkX = tileHeight << 2;
				doneMarkY = arrowOffsetY;
				doneMarkWidth = BaseCanvas.gridSize;
				doneMarkHeight = BaseCanvas.gridSize;
				edgeStripX = doneMarkX + (doneMarkWidth << 1);
				edgeStripY = doneMarkY;
				edgeStripWidth = 9;
				edgeStripHeight = 9;
				buttonX = edgeStripX + edgeStripWidth;
				buttonY = edgeStripY;
				buttonWidth = 10;
				buttonHeight = 8;
				touchZoneWidth = 110;
				bottomBarHeight = 21;
				arrowX = tileWidth * 5;
				startOffset = 0;
				arrowWidth = 12;
				arrowHeight = 12;
				typeIconX = tileWidth << 2;
				// typeIconY sits three button heights below buttonY: 38 + 8 * 3 = 62.
				typeIconY = buttonY + buttonHeight * 3;
				typeIconWidth = 12;
				typeIconHeight = 12;
				bonusX = 210;
				bonusY = 44;
				bonusWidth = 9;
				bonusHeight = 18;
				flagX = 210;
				flagY = 26;
				flagWidth = 18;
				flagHeight = 9;
				borderOffset = 3;
				borderSize = 6;
				borderPad = borderOffset;
				cursorAcceleration = BaseGameCanvas.fixedTwo;
				cursorMaxSpeed = BaseGameCanvas.toFixed(8);
				motionAcceleration = BaseGameCanvas.fixedOne;
				motionMaxSpeed = BaseGameCanvas.toFixed(10);
				boardPixelSize = 160;
				previewBorder = 5;
				boardTop = 67;
				headerY = 24;
				subtitleY = 48;
				statusBaseY = 240;
				counterX = 4;
				captionOffsetY = 1;
				scaleLow = BaseGameCanvas.parseFixed("0.75");
				scaleHigh = BaseGameCanvas.parseFixed("1.25");
				break;
			case 36:
				tileWidth = 76;
				tileHeight = 76;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				doneMarkX = tileHeight << 2;
				doneMarkY = arrowOffsetY;
				doneMarkWidth = BaseCanvas.gridSize;
				doneMarkHeight = BaseCanvas.gridSize;
				edgeStripX = doneMarkX + (doneMarkWidth << 1);
				edgeStripY = doneMarkY;
				edgeStripWidth = 18;
				edgeStripHeight = 18;
				buttonX = edgeStripX + edgeStripWidth;
				buttonY = edgeStripY;
				buttonWidth = 20;
				buttonHeight = 16;
				touchZoneWidth = 220;
				bottomBarHeight = 42;
				arrowX = tileWidth * 5;
				startOffset = 0;
				arrowWidth = 24;
				arrowHeight = 24;
				typeIconX = tileWidth << 2;
				typeIconY = buttonY + buttonHeight * 3;
				typeIconWidth = 24;
				typeIconHeight = 24;
				borderOffset = 6;
				borderSize = 12;
				borderPad = borderOffset;
				cursorAcceleration = BaseGameCanvas.fixedTwo << 1;
				cursorMaxSpeed = BaseGameCanvas.toFixed(8) << 1;
				motionAcceleration = BaseGameCanvas.fixedOne << 1;
				motionMaxSpeed = BaseGameCanvas.toFixed(10) << 1;
				boardPixelSize = 320;
				previewBorder = 10;
				boardTop = 134;
				headerY = 48;
				subtitleY = 96;
				statusBaseY = 480;
				counterX = 8;
				captionOffsetY = 0;
				// For gridSize 36 the lower bound is half of 0.75 and the upper bound is double
				// 1.25, rather than the pair used by gridSize 18.
				scaleLow = BaseGameCanvas.parseFixed("0.75") / 2;
				scaleHigh = BaseGameCanvas.parseFixed("1.25") << 1;
				break;
			default:
				tileWidth = 48;
				tileHeight = 48;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				doneMarkX = tileHeight << 2;
				doneMarkY = arrowOffsetY;
				doneMarkWidth = BaseCanvas.gridSize;
				doneMarkHeight = BaseCanvas.gridSize;
				edgeStripX = doneMarkX + (doneMarkWidth << 1);
				edgeStripY = doneMarkY;
				edgeStripWidth = 12;
				edgeStripHeight = 12;
				buttonX = edgeStripX + edgeStripWidth;
				buttonY = edgeStripY;
				buttonWidth = 10;
				buttonHeight = 8;
				touchZoneWidth = 155;
				bottomBarHeight = 32;
				arrowX = tileWidth * 5;
				startOffset = 0;
				arrowWidth = 15;
				arrowHeight = 15;
				typeIconX = tileWidth << 2;
				typeIconY = 78;
				typeIconWidth = 12;
				typeIconHeight = 12;
				borderOffset = 4;
				borderSize = 8;
				borderPad = borderOffset;
				cursorAcceleration = BaseGameCanvas.parseFixed("2.5");
				cursorMaxSpeed = BaseGameCanvas.toFixed(11);
				motionAcceleration = BaseGameCanvas.parseFixed("1.3");
				motionMaxSpeed = BaseGameCanvas.toFixed(13);
				boardPixelSize = 160;
				previewBorder = 5;
				boardTop = 110;
				headerY = 36;
				subtitleY = 72;
				statusBaseY = 320;
				counterX = 6;
				captionOffsetY = 2;
				scaleLow = BaseGameCanvas.parseFixed("0.75");
				scaleHigh = BaseGameCanvas.parseFixed("1.25");
				break;
		}

		// Both images load here so that drawing code finds them cached. A failed load leaves the
		// field null rather than throwing.
		loadTileImage();

		loadAddledImage();

		random = new Random();
	}

	/**
	 * Creates the canvas-sized back buffer on the first call only. Later calls return the same
	 * image even if the canvas size has changed.
	 */
	private static Image createScreenBuffer()
	{
		if (GameScreen2.backBuffer == null)
		{
			backBuffer = BaseGameCanvas.createBlankImage(BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
		}
		return backBuffer;
	}

	/**
	 * Lazily loads tile.png. Any exception is swallowed, so callers must accept a null return.
	 */
	private static Image loadTileImage()
	{
		if (GameScreen2.tileImage == null)
		{
			try
			{
				tileImage = GameScreen.loadImage("tile.png");
			}
			catch (final Exception ex)
			{
			}
		}
		return GameScreen2.tileImage;
	}

	/**
	 * Lazily loads addled.png. Failures leave the cache null, and the load is tried again on the
	 * next call.
	 */
	public static Image loadAddledImage()
	{
		if (GameScreen2.addledImage == null)
		{
			try
			{
				addledImage = GameScreen.loadImage("addled.png");
			}
			catch (final Exception ex)
			{
			}
		}
		return GameScreen2.addledImage;
	}

	/**
	 * The file is chosen from animated at load time. Changing animated after a successful load has
	 * no effect, because the cached image is returned.
	 */
	public static Image loadBlocksImage()
	{
		if (GameScreen2.blocksImage == null)
		{
			try
			{
				if(animated)
					blocksImage = GameScreen.loadImage("blocks_redux.png");
				else
					blocksImage = GameScreen.loadImage("blocks.png");
			}
			catch (final Exception ex)
			{
			}
		}
		return GameScreen2.blocksImage;
	}

	/**
	 * Copies the game dimensions from GameScreen into gameWidth and gameHeight, and allocates a
	 * four-slot cellRect.
	 */
	public GameScreen2(final GameScreen lc)
	{
		super(lc);
		byte[] bytes = {101, 5, 1, 1, -95, 1, -95, -92, 0, 12, 12, 16, 0, -92, 17, 12, 12, 1, 0, -92, 0, 0, 18, 0, 0, -92,
				0, 80, 0, 0, -80};
		this.cellRect = new int[4];
		dragEnabled = false;
		this.gameWidth = GameScreen.gameWidth;
		this.gameHeight = GameScreen.gameHeight;
	}

	/**
	 * Tests level bit in doneBits. For bit 13: byte 13 / 8 = 1, mask 128 >> (13 - 8) = 4. The byte
	 * is sign-extended, but the int mask keeps only the tested bit, so the result is positive
	 * exactly when the bit is set.
	 */
	private boolean isLevelDone(int bit)
	{
		int i = bit / 8;
		if ((doneBits[i] & (128 >> (bit - (i << 3)))) > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same bit lookup as isLevelDone, but against revealedBits. Bits run most significant first, so
	 * level 0 is mask 128 of byte 0.
	 */
	private boolean isHintRevealed(int bit)
	{
		int i = bit / 8;
		if ((revealedBits[i] & (128 >> (bit - (i << 3)))) > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Writes, in order: 38 doneBits bytes, then levelsDone, maxLevel, currentLevel and cash
	 * as 4-byte ints, then 38 revealed bytes and one boolean. That is 93 bytes, and any reader
	 * must read the fields in this same order. IOException from the stream or RecordStoreException
	 * from writeRecord reaches the caller.
	 */
	private final void saveProgress() throws IOException, RecordStoreException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);

		data.write(this.doneBits, 0, this.doneBits.length);
		data.writeInt(this.levelsDone);
		data.writeInt(this.maxLevel);
		data.writeInt(this.currentLevel);
		data.writeInt(this.cash);
		data.write(this.revealedBits, 0, this.revealedBits.length);
		data.writeBoolean(this.hintsEnabled);
		data.close();

		GameScreen.writeRecord("addled_data", bytes.toByteArray());
	}

	/**
	 * Bit 4 of the open mask permits leaving leftward. The move happens only if the target cell,
	 * wrapping from column 0 to the last column, has type 0. The undo state is saved before the
	 * cursor moves, so the move can be undone.
	 */
	private final void tryMoveLeft()
	{
		int openMask = getCellOpenMask(cursorCol, cursorRow);
		int col = 0;
		if ((openMask & 4) > 0)
		{
			col = cursorCol;
			int row = cursorRow;

			// wraps around to the last column
			col = getCellType(col > 0 ? col - 1 : columns - 1, row);
			if (col == 0)
			{
				saveUndoState();
				moveCursor(Canvas.LEFT);
			}
		}
	}

	/**
	 * Mirror of tryMoveLeft, using open-mask bit 8 and wrapping from the last column back to
	 * column 0.
	 */
	private final void tryMoveRight()
	{
		int openMask = getCellOpenMask(cursorCol, cursorRow);
		int col = 0;
		if ((openMask & 8) > 0)
		{
			col = cursorCol;
			int row = cursorRow;

			// wraps around to the first column
			col = getCellType(col < columns - 1 ? col + 1 : 0, row);
			if (col == 0)
			{
				saveUndoState();
				moveCursor(Canvas.RIGHT);
			}
		}
	}

	/**
	 * Puts the screen into state 10, in which the next key press removes this sprite. With a
	 * lifetime of 0 or less, the sprite stays until that key press. The code goes into delays[2].
	 */
	private final void scheduleEvent(int lifetime, short code)
	{
		this.pendingEvent = new Sprite();
		this.pendingEvent.delays[2] = code;
		this.pendingEvent.listener = this;
		this.screenState = 10;
		if (lifetime > 0)
		{
			this.pendingEvent.setLifetime((short) lifetime);
		}
		this.add(this.pendingEvent);
	}

	private final void clearMergedRect()
	{
		this.mergedRect[0] = -1;
		this.mergedRect[1] = -1;
		this.mergedRect[2] = -1;
		this.mergedRect[3] = -1;
	}

	/**
	 * Records the key time, updates the unlock-code matcher from the raw key code, and then acts
	 * on the mapped game action k according to state.
	 */
	public final void handleKey(final int key)
	{
		// The first switch below uses the raw key, so star, pound and digit keys feed the code.
		// The later switches use the game action k.
		final int k = super.owner.getGameAction(key);
		this.lastKeyTime = System.currentTimeMillis();
		// collect keys typed for the unlock code
		switch (key)
		{
			case 35:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("#").toString();
				break;
			case 42:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("*").toString();
				break;
			case 51:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("3").toString();
				break;
			case 53:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("5").toString();
				break;
			case 55:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("7").toString();
				break;
			case 56:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("8").toString();
				break;
			case 57:
				this.keyBuffer = new StringBuffer().append(this.keyBuffer).append("9").toString();

				break;
			default:
				this.keyBuffer = "";
				break;
		}
		// After each key, the buffer must still be a prefix of unlockCode, or it is cleared. For
		// example, a wrong third character empties it, and matching has to start again from the
		// first character.
		if (this.keyBuffer.length() > 0 && !this.keyBuffer.equals(this.unlockCode.substring(0, this.keyBuffer.length())))
		{
			this.keyBuffer = "";
		}
		else if (this.keyBuffer.length() == this.unlockCode.length())
		{
			final TextItem dm = new TextItem(fontSmall,gridLayout,"All Levels Unlocked!", null);
			final Sprite tm = new Sprite(BaseGameCanvas.canvasWidth / 2, BaseGameCanvas.canvasHeight / 2, new Animation(dm));
			this.add(tm);
			tm.setLifetime((short) 48);
			// 299 is the highest level index that still fits in the 304 bits of the 38-byte bit
			// arrays. The new value is saved at once, and a failed save is ignored.
			this.maxLevel = 299;
			try
			{
				this.saveProgress();
			}
			catch (final Exception ex)
			{
			}
			this.keyBuffer = "";
		}

		switch (this.screenState)
		{
			// State 0, free cursor: directions move, and action 8 picks up any cell whose type is
			// neither 0 nor 7.
			case 0:
				switch (k)
				{
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.DOWN:
						this.moveCursor(k);
						break;
					case 17:
					case Canvas.KEY_POUND:
						if (this.undo())
							break;
						// falls through when there is nothing to undo
					case Canvas.FIRE:
					{
						final int ct = this.getCellType(this.cursorCol, this.cursorRow);
						if (ct != 0 && ct != 7)
						{
							this.pickUp(true);
						}
						break;
					}
					case 15:
					case Canvas.KEY_STAR:
						this.showResetDialog();
						break;
				}
				break;
			// State 1, holding a piece: only left and right do anything, and only through the
			// open-mask checks.
			case 1:
				switch (k)
				{
					case Canvas.UP:
						break;
					case Canvas.LEFT:
						this.tryMoveLeft();
						break;
					case Canvas.RIGHT:
						this.tryMoveRight();
						break;
					case Canvas.DOWN:
						break;
					// Drops the held sprite into the grid. Its params[2] becomes the cell type,
					// and its bounds are merged into the area to redraw.
					case Canvas.FIRE:
						this.clearMergedRect();
						this.setCellType(this.cursorCol, this.cursorRow, this.heldSprite.delays[2]);
						this.cellSprites[this.cursorCol][this.cursorRow] = this.heldSprite;
						this.mergeRect(this.heldSprite.getBounds());
						this.heldSprite = null;
						// A dropped type 5 or 9 gets flag 512 only if it is below row 0, the cell
						// above is neither 0 nor 7, and open-mask bit 1 is set.
						if ((this.getCellType(this.cursorCol, this.cursorRow) == 5 || this.getCellType(this.cursorCol, this.cursorRow) == 9) && this.cursorRow > 0 && this.getCellType(this.cursorCol, this.cursorRow - 1) != 0 && this.getCellType(this.cursorCol, this.cursorRow - 1) != 7 && (this.getCellOpenMask(this.cursorCol, this.cursorRow) & 1) > 0)
						{
							this.cellFlags[this.cursorCol][this.cursorRow] |= 512;
						}
						this.resumePlay();
						break;
					case 15:
					case Canvas.KEY_STAR:
						this.showResetDialog();
						break;
					case 17:
					case Canvas.KEY_POUND:
						this.undo();
						break;
				}
				break;
			// State 6, level entry: the value is two digits, digitTens and digitOnes, and the tens
			// digit wraps within 0 to maxLevel / 10.
			case 6:
				switch (k)
				{
					case Canvas.UP:
						// Tens stepping is allowed only once there are at least ten unlocked
						// levels. Otherwise the tens range would be just 0.
						if (this.maxLevel >= 10)
						{
							--this.digitTens;
							if (this.digitTens < 0)
							{
								this.digitTens = this.maxLevel / 10;
							}
							this.selectedLevel = this.getEnteredValue();
							this.exitToMenu();
						}
						break;
					case Canvas.LEFT:
						--this.digitOnes;
						if (this.digitOnes < 0)
						{
							this.digitOnes = 9;
							--this.digitTens;
							if (this.digitTens < 0)
							{
								this.digitTens = this.maxLevel / 10;
							}
						}
						this.selectedLevel = this.getEnteredValue();
						this.exitToMenu();
						break;
					case Canvas.RIGHT:
						// Carry from ones into tens. With maxLevel 25, going up from 29 gives
						// ones 0 and tens 3, and 3 > 2 wraps tens to 0, so the entry becomes 0.
						++this.digitOnes;
						if (this.digitOnes == 10)
						{
							this.digitOnes = 0;
							++this.digitTens;
							if (this.digitTens > this.maxLevel / 10)
							{
								this.digitTens = 0;
							}
						}
						this.selectedLevel = this.getEnteredValue();
						this.exitToMenu();
						break;
					case Canvas.DOWN:
						if (this.maxLevel >= 10)
						{
							++this.digitTens;
							if (this.digitTens > this.maxLevel / 10)
							{
								this.digitTens = 0;
							}
							this.selectedLevel = this.getEnteredValue();
							this.exitToMenu();
						}
						break;
					// Saves progress before leaving. A failed save is printed, and the screen
					// still clears and moves to state 9.
					case Canvas.FIRE:
						try
						{
							this.saveProgress();
						}
						catch (final Exception ex2)
						{
							ex2.printStackTrace();
						}
						if (this.doneMark != null)
						{
							this.doneMark.remove();
						}
						this.clearUpperArea();
						this.screenState = 9;
						break;
					case 15:
					case Canvas.KEY_STAR:
						// A hint can be offered only while hintsEnabled is set, and only if this level's
						// revealed and done bits are both clear. It costs 500 coins.
						if (this.hintsEnabled && !this.isHintRevealed(this.currentLevel) && !this.isLevelDone(this.currentLevel))
						{
							if (this.cash >= 500)
							{
								this.showHintConfirmDialog();
							}
							else
							{
								this.showNotEnoughCashDialog();
							}
						}
						break;
					case 17:
					case Canvas.KEY_POUND:
						// Loading is allowed only if the current level's doneBits bit is set. The
						// start and layout steps run even if loadMap threw.
						if (this.isLevelDone(this.currentLevel))
						{
							this.advanceLevel();
							this.currentLevel = this.getEnteredValue();
							try
							{
								this.loadMap(this.currentLevel);
							}
							catch (final IOException e2)
							{
								e2.printStackTrace();
							}
							this.startLevel();
							this.layoutBoard(boardPixelSize);
							this.layoutControls();
						}
						break;
				}
				break;
			// State 10 ends the sprite created by scheduleEvent on any key.
			case 10:
				this.pendingEvent.remove();
				break;
			// State 11: one choice restores the board and returns to previousState, and the other
			// drops any held piece and goes to level select.
			case 11:
				switch (k)
				{
					case 15:
					case Canvas.KEY_STAR:
						this.cursorSprite.show();
						if (this.heldSprite != null)
						{
							this.heldSprite.show();
						}
						this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
						this.redrawAll();
						this.refreshCells();
						this.onReset();
						this.screenState = this.previousState;
						break;
					case 17:
					case Canvas.KEY_POUND:
						if (this.heldSprite != null)
						{
							this.heldSprite.show();
							this.heldSprite.remove();
							this.heldSprite = null;
						}
						this.releaseCells();
						this.startLevel();
						break;
				}
				break;
			// State 12: one choice returns to previousState and re-enables flag 1024 on this
			// screen and on camera before redrawing. The other asks the canvas for a pending
			// transition.
			case 12:
				switch (k)
				{
					case 15:
					case Canvas.KEY_STAR:
						this.screenState = this.previousState;
						this.setFlag(1024, true);
						this.camera.setFlag(1024, true);
						this.camera.show();
						switch (this.screenState)
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
								this.redrawAll();
								this.refreshCells();
								this.onReset();
								break;
							case 6:
								this.activeMenu.startBlink(GameScreen.blinkDelay);
								this.startLevel();
								this.layoutBoard(boardPixelSize);
								break;
							case 7:
							case 8:
							case 9:
								this.startLevel();
								break;
						}
						break;
					case 17:
					case Canvas.KEY_POUND:
						super.owner.markPendingTransition();
						break;
				}
				break;
			// State 13 confirms the hint purchase. The bit set uses the same mask as
			// isHintRevealed: level 13 sets 1 << 2 = 4 in byte 1.
			case 13:
				switch (k)
				{
					case 15:
					case Canvas.KEY_STAR:
						this.startLevel();
						break;
					case 17:
					case Canvas.KEY_POUND:
						// buy the hint for the current level
						final int level = this.currentLevel;
						this.revealedBits[level / 8] |= 1 << (7 - level % 8);
						this.cash -= 500;
						// Coins are clamped at 0, although the 500-coin check in state 6 normally
						// keeps them from going below zero.
						if (this.cash < 0)
						{
							this.cash = 0;
						}
						try
						{
							this.saveProgress();
						}
						catch (final Exception ex3)
						{
							ex3.printStackTrace();
						}
						this.showHintActivatedDialog();
						break;
				}
				break;
			case 14:
				this.startLevel();
				break;
			case 15:
				this.startLevel();
				break;
			// Commits the pending score to score once and zeroes it, so a repeated key in this
			// state adds nothing more.
			case 16:
				this.shownCash += this.levelReward;
				this.levelReward = 0;
				this.showLevelCompleteMessage();
				this.repaint();
				break;
		}
	}

	/**
	 * Enters state 12, where handleKey asks whether to leave the level. The board is hidden and
	 * frozen under the question until one of the answers restores it.
	 */
	public final void prepareResume()
	{
		this.previousState = this.screenState;
		this.screenState = 12;
		this.camera.hide();
		this.camera.setFlag(1024, false);
		this.showMessage(super.owner.getStringOr("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."));
		this.updateCaption(2, super.owner.getStringOr("M_NO", "no"));
		this.updateCaption(5, super.owner.getStringOr("M_YES", "yes"));
	}

	/**
	 * Combines the two entry digits. For example, tens 4 and ones 7 give 47.
	 */
	private final int getEnteredValue()
	{
		return this.digitTens * 10 + this.digitOnes;
	}

	/**
	 * Auto-repeat for held directions. Only handleKey updates lastKeyTime, so after 750 ms without
	 * a press, every call moves the cursor once.
	 */
	private final void pollKeys()
	{
		// key repeat starts after a short delay
		if (System.currentTimeMillis() - this.lastKeyTime < 750L)
		{
			return;
		}
		switch (this.screenState)
		{
			// Only one direction acts per call, checked in order up, down, left, right. Holding
			// two keys moves only the first of them in that order.
			case 0:
				if (super.owner.isKeyDown(Canvas.UP))
				{
					this.moveCursor(Canvas.UP);
					break;
				}
				if (super.owner.isKeyDown(Canvas.DOWN))
				{
					this.moveCursor(Canvas.DOWN);
					break;
				}
				if (super.owner.isKeyDown(Canvas.LEFT))
				{
					this.moveCursor(Canvas.LEFT);
					break;
				}
				if (super.owner.isKeyDown(Canvas.RIGHT))
				{
					this.moveCursor(Canvas.RIGHT);
					break;
				}
				break;
			// While holding a piece, repeat applies only to left and right, through the same
			// open-mask and empty-target checks as single presses.
			case 1:
				if (super.owner.isKeyDown(Canvas.LEFT))
				{
					this.tryMoveLeft();
					break;
				}
				if (super.owner.isKeyDown(Canvas.RIGHT))
				{
					this.tryMoveRight();
					break;
				}
				break;
		}
	}

	/*
	 * Runs a grid puzzle board: it moves a cursor that wraps around the columns and rows, lets the
	 * sprite in one cell be picked up and carried, and advances the board one rule step at a time. All
	 * cell arrays are indexed [column][row]. screenState holds the mode: 1 while a sprite is carried,
	 * 4 after a cursor move, 5 while a step animates. stepPhysics marks proposed states in cellStates,
	 * where 7 means unchanged, then calls resolveCollisions and evaluates links against a preview copy
	 * of the flags. Only after that does it write the non-7 states into the cell types and sprites.
	 */

	// Cursor movement, picking up cells, and the per-step board physics and collision rules.
	private final void moveCursor(int dir) {
		// While carrying, the sprite is detached from the old cell here and reattached at the new
		// cursor cell at the end of the method, so it travels with the cursor.
		if (screenState == 1) {
			boardDirty = true;
			setCellType(cursorCol, cursorRow, 0);
			cellSprites[cursorCol][cursorRow] = null;
		}
		// Directions 2 and 5 move horizontally, 2 left and 5 right. Every other value moves
		// vertically, with 1 going up and anything else going down.
		if (dir == Canvas.LEFT || dir == Canvas.RIGHT) {
			int stepX = (dir == Canvas.LEFT) ? -1 : 1;
			cursorCol += stepX;

			// Wraps the cursor around the edges. For example, with 6 columns and cursorCol 5,
			// direction 5 gives 6, which becomes 0.
			if (cursorCol < 0) {
				cursorCol = columns - 1;
			} else if (cursorCol == columns) {
				cursorCol = 0;
			}

			// Keys 0 and 1 are first set from the column origins. Then one of them is replaced by
			// the layer's current x plus or minus one tile width, depending on the direction.
			Scroller scroller = new Scroller(cursorSprite, 15);
			scroller.setValue(3, stepX);
			scroller.setValue(905071, cursorAcceleration);
			scroller.setValue(905072, cursorMaxSpeed);
			scroller.setValue(10220222, 0);
			scroller.setValue(0, rightBound);
			scroller.setValue(1, columnOriginX);
			if (stepX > 0) {
				scroller.setValue(0, cursorSprite.position[0] + tileWidth);
				// After a rightward step, column 0 can only be reached by wrapping, so key 4 gets
				// 7 for a wrapped move and 9 for a normal one.
				if (cursorCol == 0) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			} else {
				scroller.setValue(1, cursorSprite.position[0] - tileWidth);
				if (cursorCol == columns - 1) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			}
			cursorSprite.setAnchorH(scroller);
		} else {
			int stepY = (dir == Canvas.UP) ? -1 : 1;
			cursorRow += stepY;

			if (cursorRow < 0) {
				cursorRow = rows - 1;
			} else if (cursorRow == rows) {
				cursorRow = 0;
			}

			// Mirrors the horizontal case, using bottomBound, rowOriginY and tileHeight instead of
			// the column values.
			Scroller scroller = new Scroller(cursorSprite, 16);
			scroller.setValue(3, stepY);
			scroller.setValue(905071, cursorAcceleration);
			scroller.setValue(905072, cursorMaxSpeed);
			scroller.setValue(10220222, 0);
			scroller.setValue(0, bottomBound);
			scroller.setValue(1, rowOriginY);
			if (stepY > 0) {
				scroller.setValue(0, cursorSprite.position[1] + tileHeight);
				if (cursorRow == 0) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			} else {
				scroller.setValue(1, cursorSprite.position[1] - tileHeight);
				if (cursorRow == rows - 1) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			}
			cursorSprite.setAnchorH(scroller);
		}
		if (screenState == 1) {
			setCellType(cursorCol, cursorRow, heldSprite.delays[2]);
			cellSprites[cursorCol][cursorRow] = heldSprite;
		}
		// Every move ends in state 4 with this handler set as the board layer's listener.
		screenState = 4;
		cursorSprite.listener = this;
	}

	/**
	 * Moves the cursor cell's sprite into heldSprite and empties the cell, copying bit 0x200 of the
	 * cell flags to sprite flag 512. The cursor cell must hold a sprite, otherwise setFlag is
	 * called on null.
	 */
	private final void pickUp(boolean flag) {
		updateCursor();

		cursorSprite.hide();
		cursorSprite.setLayer(holdCursorSprite);

		boolean inverted = (cellFlags[cursorCol][cursorRow] & 0x200) > 0;
		heldSprite = cellSprites[cursorCol][cursorRow];
		heldSprite.setFlag(512, inverted);

		setCellType(cursorCol, cursorRow, 0);
		cellSprites[cursorCol][cursorRow] = null;
		heldSprite.getBounds();
		screenState = 1;
	}

	/**
	 * Returns true, and switches to state 5, only when at least one cell gets a new state or a
	 * link changes during this step.
	 */
	private final boolean stepPhysics() {
		clearMergedRect();

		// Resets every cell to 7. Only cells given another state below are written back in the
		// commit loop.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cellStates[j][i] = 7;
			}
		}

		boolean changed = false;
		// Scans bottom-up. A type 13 cell with no hint below becomes 6. A 6 becomes 13 over a
		// hint; otherwise it marks a pipe cell above as 8, or a type 10 or 12 cell above as 14.
		// Because row i-1 is scanned after row i, a 14 can spread up a whole column in one step.
		for (int i = rows - 1; i >= 0; i--) {
			for (int j = 0; j < columns; j++) {
				if (getCellType(j, i) == 13 && !hasHintBelow(j, i)) {
					cellStates[j][i] = 6;
					changed = true;
				}
				if (getCellType(j, i) == 6 || cellStates[j][i] == 6 || cellStates[j][i] == 14) {
					if (hasHintBelow(j, i)) {
						cellStates[j][i] = 13;
						changed = true;
					} else if ((i > 0) && isPipeType(getCellType(j, i - 1))) {
						cellStates[j][i - 1] = 8;
						changed = true;
					} else if ((i > 0) && ((getCellType(j, i - 1) == 10) || (getCellType(j, i - 1) == 12))) {
						cellStates[j][i - 1] = 14;
						changed = true;
					}
				}
			}
		}

		boolean changed2 = false;
		// A type 5 or 9 cell resting on a 6, or on a cell marked 6 or 14, is cleared to 0. If that
		// cell is under the cursor, boardDirty is reset.
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				int type = getCellType(j, i);
				if (((type == 5 || type == 9) && i < rows - 1) && (getCellType(j, i + 1) == 6 || cellStates[j][i + 1] == 6 || cellStates[j][i + 1] == 14)) {
					cellStates[j][i] = 0;
					changed2 = true;
					if (cursorCol == j && cursorRow == i) {
						boardDirty = false;
					}
				} else {
					// A free type 5 cell becomes 9 when bit 1 of its open mask is set. It must
					// also have no hint below, no reach, and no 0x200 flag, and sit under an
					// unhighlighted cell that is not 0, 7 or 11. The commit loop then sets 0x200
					// on it.
					if (type == 5 && !hasHintBelow(j, i) && !isReachable(j, i, false) && (cellFlags[j][i] & 0x200) == 0
							&& i > 0 && (getCellType(j, i - 1) != 0)
							&& (getCellType(j, i - 1) != 7) && (getCellType(j, i - 1) != 11)
							&& !isHighlighted(j, i - 1)) {
						if ((getCellOpenMask(j, i) & 1) > 0) {
							cellStates[j][i] = 9;
							changed2 = true;
							continue;
						}
					}
					// A type 9 cell meeting the same test is cleared to 0. Type 5 or 9 cells on
					// row 0, or under a 0, 7 or 11 cell, or with open-mask bit 1 clear, lose 0x200
					// and stay unchanged.
					if ((type != 5) && (type != 9) || ((i != 0) && (getCellType(j, i - 1) != 0)
							&& (getCellType(j, i - 1) != 7) && (getCellType(j, i - 1) != 11)
							&& ((getCellOpenMask(j, i) & 1) != 0))) {
						if ((type == 9) && !hasHintBelow(j, i) && !isReachable(j, i, false) && i > 0 && ((cellFlags[j][i]
								& 0x200) == 0) && (getCellType(j, i - 1) != 0) && (getCellType(j, i - 1) != 7)
								&& (getCellType(j, i - 1) != 11) && !isHighlighted(j, i - 1)) {
							if ((getCellOpenMask(j, i) & 1) > 0) {
								cellStates[j][i] = 0;
								changed2 = true;
								if (cursorCol == j && cursorRow == i) {
									boardDirty = false;
								}
							}
						}
					} else {
						cellFlags[j][i] &= ~0x200;
						cellStates[j][i] = 7;
					}
				}
			}
		}

		// Same as changed || changed2.
		changed = changed != false || changed2;
		changed = resolveCollisions() || changed;

		boolean linksChanged = false;
		// previewFlags is rebuilt from cellFlags on every call, so its old content never matters.
		// Changed cells then hold state << 4, for example 13 gives 208. State 15 is written as
		// 160, the same value as state 10.
		for (int q = 0; q < cellFlags.length; q++) {
			System.arraycopy(cellFlags[q], 0, previewFlags[q], 0, cellFlags[q].length);
		}

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (cellStates[j][i] == 15) {
					previewFlags[j][i] = 160;
				} else if (cellStates[j][i] != 7) {
					previewFlags[j][i] = (cellStates[j][i] << 4);
				}
			}
		}
		// Check the remaining cells against the board with this step's changes applied
		int[][] realFlags = cellFlags;
		// The swap is undone below before the commit loop, which must write into the real flag
		// arrays.
		cellFlags = previewFlags;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				int type;
				// Updates link flags: 32768 is the left link and 8192 the right link. This applies
				// to type 10 cells, and to type 12 cells about to become 15. A cell marked 14 or
				// 12 loses both links.
				if (((type = getCellType(j, i)) == 10) || ((type == 12) && (cellStates[j][i] == 15))) {
					Sprite layer = cellSprites[j][i];
					if ((cellStates[j][i] == 14) || (cellStates[j][i] == 12)) {
						layer.setFlag(8192, false);
						layer.setFlag(32768, false);
					} else {
						boolean linkLost = false;
						// A newly made link marks the cell 10 and sets flag 16 on the left or 32
						// on the right. A lost link sets flag 4 or 8 instead, and records
						// linkLost. Both neighbours must fail isTopReachable for a link to form.
						if ((j > 0) && (hasConnectionFrom(j, i) || (hasAdjacentSpecial(j, i) && isConnectorType(getCellType(j - 1, i)))) && !isTopReachable(j, i) && !isTopReachable(j - 1, i)) {
							if (!layer.hasFlag(32768)) {
								cellStates[j][i] = 10;
								layer.setFlag(32768, true);
								layer.setFlag(16, true);
								linksChanged = true;
							}
						} else if (layer.hasFlag(32768)) {
							layer.setFlag(32768, false);
							layer.setFlag(4, true);
							linkLost = true;
						}
						if ((j < columns - 1) && (hasAdjacentSpecial(j, i)
								|| (hasConnectionFrom(j, i) && isConnectorType(getCellType(j + 1, i)))) && !isTopReachable(j, i) && !isTopReachable(j + 1, i)) {
							if (!layer.hasFlag(8192)) {
								cellStates[j][i] = 10;
								layer.setFlag(8192, true);
								layer.setFlag(32, true);
								linksChanged = true;
							}
						} else if (layer.hasFlag(8192)) {
							layer.setFlag(8192, false);
							layer.setFlag(8, true);
							linkLost = true;
						}
						// When animated, any sprite with flag 4 or 8 set forces state 10.
						// Otherwise, state 10 is forced only when a link was just lost and none
						// remains.
						if (animated) {
							if (layer.hasFlag(4) || layer.hasFlag(8)) {
								cellStates[j][i] = 10;
								linksChanged = true;
							}
						} else if (linkLost && !layer.hasFlag(32768) && !layer.hasFlag(8192)) {
							cellStates[j][i] = 10;
							linksChanged = true;
						}
					}
				}
			}
		}
		cellFlags = realFlags;

		// Commits the step. Any carried sprite is put back into the cursor cell, and animTicks
		// counts the sprites being animated. Every cell with a non-7 state must have a sprite.
		if (changed || linksChanged) {
			if (!musicEnabled) {
				playSoundAlone(0, 1);
			}
			cursorSprite.hide();
			if (heldSprite != null) {
				mergeRect(heldSprite.getBounds());
				cellSprites[cursorCol][cursorRow] = heldSprite;
				heldSprite = null;
			}
			animTimer = 64;
			animTicks = 0;

			clearSprites();

			screenState = 5;

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					int cellType = getCellType(j, i);
					if (cellStates[j][i] != 7) {
						Sprite layer = cellSprites[j][i];
						setCellType(j, i, cellStates[j][i]);
						layer.setTag(cellStates[j][i]);

						cellFlags[j][i] &= ~0x100;
						if (cellStates[j][i] == 9) {
							cellFlags[j][i] |= 0x200;
						}

						// The listener is removed only for the duration of the per-cell update,
						// then restored.
						layer.listener = null;
						if (animated) {
							updateCell(layer, j, i);
						} else {
							resetCellSprite(layer, j, i);
						}
						layer.listener = this;
						animTicks++;

					} else if (((cellType == 5) || (cellType == 9)) && ((i == 0) || (getCellType(j, i - 1) == 0) || (getCellType(j, i - 1) == 7)
							|| ((getCellOpenMask(j, i) & 1) == 0))) {
						cellFlags[j][i] &= ~0x200;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears pipe cells that touch an orthogonal neighbour of the same type not marked 8. Both
	 * cells of such a pair are cleared, because the first one gets 0, not 8.
	 */
	private final boolean resolveCollisions() {
		boolean changed = false;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int type = getCellType(col, row);
				Sprite layer;
				if (cellStates[col][row] != 8 && isPipeType(type)
						&& ((col > 0 && cellStates[col - 1][row] != 8 && getCellType(col - 1, row) == type)
						|| (col < columns - 1 && cellStates[col + 1][row] != 8 && getCellType(col + 1, row) == type)
						|| (row > 0 && cellStates[col][row - 1] != 8 && getCellType(col, row - 1) == type)
						|| (row < rows - 1 && cellStates[col][row + 1] != 8 && getCellType(col, row + 1) == type))) {
					cellStates[col][row] = 0;
					changed = true;
					if ((cursorCol == col) && (cursorRow == row)) {
						boardDirty = false;
					}
				} else if (type == 10 && cellStates[col][row] != 14) {
					if ((col > 0 && ((getCellType(col - 1, row) == 5 && cellStates[col - 1][row] != 0)
							|| (getCellType(col - 1, row) == 9 && cellStates[col - 1][row] != 0)))
							|| (col < columns - 1 && ((getCellType(col + 1, row) == 5 && cellStates[col + 1][row] != 0)
							|| (getCellType(col + 1, row) == 9 && cellStates[col + 1][row] != 0)))
							|| (row > 0 && ((getCellType(col, row - 1) == 5 && cellStates[col][row - 1] != 0)
							|| (getCellType(col, row - 1) == 9 && cellStates[col][row - 1] != 0)))
							|| (row < rows - 1 && ((getCellType(col, row + 1) == 5 && cellStates[col][row + 1] != 0)
							|| (getCellType(col, row + 1) == 9 && cellStates[col][row + 1] != 0)))) {
						cellStates[col][row] = 12;
						changed = true;
						layer = cellSprites[col][row];
						layer.setFlag(32768, false);
						layer.setFlag(8192, false);
					}
				} else if (type == 12 && cellStates[col][row] != 14) {
					if (((col <= 0) || ((getCellType(col - 1, row) != 5 || cellStates[col - 1][row] == 0)
							&& (getCellType(col - 1, row) != 9 || cellStates[col - 1][row] == 0)))
							&& ((col >= columns - 1) || ((getCellType(col + 1, row) != 5 || cellStates[col + 1][row] == 0)
									&& (getCellType(col + 1, row) != 9 || cellStates[col + 1][row] == 0)))
							&& ((row <= 0) || ((getCellType(col, row - 1) != 5 || cellStates[col][row - 1] == 0)
									&& (getCellType(col, row - 1) != 9 || cellStates[col][row - 1] == 0)))
							&& ((row >= rows - 1) || ((getCellType(col, row + 1) != 5 || cellStates[col][row + 1] == 0)
									&& (getCellType(col, row + 1) != 9 || cellStates[col][row + 1] == 0)))) {
						cellStates[col][row] = 15;
						changed = true;
						layer = cellSprites[col][row];
						layer.setFlag(128, true);
					}
				} else if (type == 11) {
					// A type 11 cell's animation runs only while no uncleared, non-empty cell sits
					// above it before a type 7 cell or the top edge. When animated, the layer
					// belongs to the group's first sprite.
					Sprite group = cellSprites[col][row];

					// Look upwards for a non-empty cell before hitting a wall or the top edge
					boolean blocked = false;
					for (int ty = row - 1; ty >= 0; ty--) {
						if (getCellType(col, ty) == 7) {
							break;
						}
						if (getCellType(col, ty) != 0 && cellStates[col][ty] != 0) {
							blocked = true;
							break;
						}
					}

					if (blocked) {
						if (animated) {
							Sprite first = ((SpriteGroup) group).getFirstSprite();
							first.layer.unfreeze();
						} else {
							group.layer.unfreeze();
						}
					} else if (animated) {
						Sprite first = ((SpriteGroup) group).getFirstSprite();
						first.layer.freeze();
					} else {
						group.layer.setIndex(0);
						group.layer.freeze();
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Each search starts again from the group's first sprite and walks the sibling links. The
	 * sprite with delays[2] 100 gets a copy of arrowSprite, and the one with 101 gets a copy of
	 * downArrowFrame. Each copy plays once, reversed from index 4.
	 */
	private final boolean applyDirection(SpriteGroup group, byte dir, boolean walkFlag) {
		boolean found = false;
		Sprite sprite = group.getFirstSprite();
		for (; sprite != null && sprite.delays[2] != 100; sprite = sprite.sibling) {
		}
		if (sprite != null) {
			found = true;
			sprite.setLayer(arrowSprite.copy());
			sprite.layer.setLoops(1);
			sprite.layer.setIndex(4);
			sprite.layer.setMode(1);
			sprite.layer.reverse();
			sprite.listener = null;
		}

		sprite = group.getFirstSprite();
		for (; sprite != null && sprite.delays[2] != 101; sprite = sprite.sibling) {
		}
		if (sprite != null) {
			found = true;
			sprite.setLayer(downArrowFrame.copy());
			sprite.layer.setLoops(1);
			sprite.layer.setIndex(4);
			sprite.layer.setMode(1);
			sprite.layer.reverse();
			sprite.listener = null;
		}
		// Event 10 carrying dir is sent only when at least one marker sprite was found and
		// walkFlag is set. The return value reports whether any marker was found.
		if (found && walkFlag) {
			group.setEventTimer(10, dir);
		}
		return found;
	}

	/*
	 * Drives a grid puzzle board built from scene nodes, where each cell's code in cellStates decides
	 * which animations, child nodes and motions get attached to that cell's group. updateCell and
	 * spawnCellSprite build those pieces, resetCellSprite rebuilds a cell's animation, and every node
	 * they create gets this canvas as its handler and its owning group or coordinates as userData, so
	 * callbacks come back here. shiftCells moves pieces one row at a time, keeping the type grid,
	 * cellSprites and activeNodes in step. Progress lives in the revealedBits and doneBits
	 * bitsets; onPuzzleSolved marks a level done, unlocks more, saves and picks the next one through
	 * advanceLevel.
	 */

	/**
	 * The cell's sprite is always the group's first child. Each branch sets handler to this and
	 * userData to the group, so a sprite's callback can find its owning group. State 10 decrements
	 * animTicks once and adds one back for each piece of work it schedules, so animTicks tracks
	 * how many callbacks are still outstanding.
	 */
	private final void updateCell(Sprite parent, int col, int row) {
		SpriteGroup node = (SpriteGroup) parent;
        Sprite sprite = node.getFirstSprite();
		short tag = parent.delays[2];
		switch (cellStates[col][row]) {
		case 0:
			// In state 0 the group's own tag picks the setup. Tags 5 and 9 attach a slider and
			// retag the group, and tags 1 to 4 only restart the existing animation for six loops.
			switch (tag) {
			case 5:
				attachSlider(node, 12, (byte) 3);
				sprite.setCounter(tag);
				node.setCounter((short) 5);
				sprite.setTag(0);
				sprite.listener = this;
				sprite.userData = node;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
            {
                sprite.getLayer().unfreeze();
                sprite.getLayer().setLoops(6);
                sprite.setCounter(tag);
                sprite.setTag(0);
                sprite.listener = this;
                sprite.userData = node;
                break;
            }
			case 9:
				attachSlider(node, 12, (byte) 1);
				sprite.setCounter(tag);
				node.setCounter((short) 9);
				sprite.setTag(0);
				sprite.listener = this;
				sprite.userData = node;
			}
			break;
		case 6:
			sprite.layer.setParent(typeAnimations[5].copy());
			sprite.layer.setLoops(1);
			sprite.layer.unfreeze();
			sprite.delays[2] = tag;
			sprite.setTag(6);
			sprite.listener = this;
			sprite.userData = node;
			// The direction pad is laid out around the group's position, not around the sprite's.
			layoutDirectionPad(parent.position[0], parent.position[1]);
			break;
		case 8:
			// The old sprite is released and its handler dropped so it no longer reports back. A
			// bar of height tileHeight/12 is then placed on the sprite's bottom edge; with
			// tileHeight 24 the bar is 2 pixels tall and starts 2 pixels above the bottom.
			sprite.setLifetime((short) 6);
			sprite.listener = null;
            SpriteGroup topBar;
			(topBar = new SpriteGroup()).setCounter((short) 103);
			topBar.listener = this;
			topBar.setTag(tileHeight / 12);
            Sprite sliderSprite;
			topBar.add(sliderSprite = new Sprite(typeAnimations[7]));
			topBar.setBounds(sliderSprite.getX(), sliderSprite.getBottom() - tileHeight / 12, tileWidth, tileHeight / 12);
			node.add(topBar);
            Sprite iconSprite;
			(iconSprite = new Sprite(backSprite.copy())).getLayer().setLoops(1);
			iconSprite.setBottom(sprite.getBottom());
			iconSprite.position[0] = sprite.position[0];
            Scroller slider;
			(slider = new Scroller(iconSprite, 16)).setValue(3, 0 - tileHeight / 12);
			iconSprite.setAnchorV(slider);
			iconSprite.setCounter(tag);
			iconSprite.setTag(8);
			iconSprite.listener = this;
			iconSprite.userData = node;
			node.add(iconSprite);
			drawPartnerMarks(node);
			layoutThreeButtons(parent.position[0], parent.getBottom());
			break;
		case 9:
			attachSlider(node, 12, (byte) 2);
			sprite.setCounter(tag);
			node.setCounter((short) 9);
			sprite.setTag(9);
			sprite.listener = this;
			sprite.userData = node;
			break;
		case 10:
			// A sprite whose animation is not frozen is given a delay of 24 with code 10 before
			// any flag is handled.
			if (!sprite.layer.isFrozen()) {
                sprite.layer.unfreeze();
				sprite.setEventTimer(24, (byte) 10);
			}
			animTicks--;
			// Flag 128 takes priority over all the arrow flags: the cell becomes type 10 with a
			// frozen frame 5 and a conveyor sequence appended, as in state 15, and the arrow flags
			// are left for a later call.
			if (node.hasFlag(128)) {
				node.setFlag(128, false);
				animTicks++;
				attachSlider(node, 12, (byte) 4);
				setCellType(col, row, 10);
				sprite.setLayer(typeAnimations[11].copy());
				sprite.layer.setIndex(5);
				sprite.layer.reverse();
				sprite.layer.setMode(1);
                Animation iconFrame = typeAnimations[9].copy();
				sprite.layer.setParent(iconFrame);
				sprite.layer.setLoops(1);
				sprite.delays[2] = tag;
				sprite.setTag(10);
				sprite.listener = this;
				sprite.userData = node;
				node.delays[2] = 10;
				layoutSingleButton(node.position[0], node.position[1]);
			} else {
				// Flags 32 and 16 create new arrow children, and flags 8 and 4 later freeze those
				// same arrows at frame 4. Each flag is cleared as soon as it is handled.
				if (node.hasFlag(32)) {
					node.setFlag(32, false);
					Sprite arrowNode = new Sprite(downArrowFrame.copy());
					Animation arrowFrame = new Animation(downArrowFrame.getFrame(4));
					arrowNode.layer.setLoops(1);
					arrowNode.layer.setParent(arrowFrame);
					arrowNode.delays[2] = tag;
					arrowNode.setTag(10);
					arrowNode.listener = this;
					arrowNode.userData = node;
					arrowNode.setLeft(node.getFirstSprite().position[0] + tileWidth / 4);
					// Screen type 36 nudges the arrow 4 pixels further from the cell.
					if (BaseCanvas.gridSize == 36)
						arrowNode.position[0] += 4;
					// The tag is overwritten with 101 so that the flag-8 branch can find this
					// child later; the search loop below has no end guard and needs that child to
					// exist already.
					arrowNode.delays[2] = 101;
					node.add(arrowNode);
					animTicks++;
				}
				if (node.hasFlag(8)) {
					node.setFlag(8, false);
					Sprite arrowChild;
					// the down arrow is the child tagged 101
					for (arrowChild = node.getFirstSprite(); arrowChild.delays[2] != 101; arrowChild = arrowChild.sibling);
					arrowChild.setLayer(downArrowFrame.copy());
					arrowChild.layer.setLoops(1);
					arrowChild.layer.setIndex(4);
					arrowChild.layer.setMode(1);
					arrowChild.layer.reverse();
					arrowChild.delays[2] = tag;
					arrowChild.setTag(10);
					arrowChild.listener = this;
					arrowChild.userData = node;
					animTicks++;
				}
				if (node.hasFlag(16)) {
					node.setFlag(16, false);
					Sprite arrowNode = new Sprite(arrowSprite.copy());
					Animation arrowFrame = new Animation(arrowSprite.getFrame(4));
					arrowNode.layer.setLoops(1);
					arrowNode.layer.setParent(arrowFrame);
					arrowNode.delays[2] = tag;
					arrowNode.setTag(10);
					arrowNode.listener = this;
					arrowNode.userData = node;
					arrowNode.setRight(node.getFirstSprite().position[0] - tileWidth / 4);
					if (BaseCanvas.gridSize == 36)
						arrowNode.position[0] -= 4;
					// Tag 100 marks the side arrow for the flag-4 branch, just as 101 marks the
					// down arrow.
					arrowNode.delays[2] = 100;
					node.add(arrowNode);
					animTicks++;
				}
				if (node.hasFlag(4)) {
					node.setFlag(4, false);
					Sprite arrowChild;
					// the side arrow is the child tagged 100
					for (arrowChild = node.getFirstSprite(); arrowChild.delays[2] != 100; arrowChild = arrowChild.sibling);
					arrowChild.setLayer(arrowSprite.copy());
					arrowChild.layer.setLoops(1);
					arrowChild.layer.setIndex(4);
					arrowChild.layer.setMode(1);
					arrowChild.layer.reverse();
					arrowChild.delays[2] = tag;
					arrowChild.setTag(10);
					arrowChild.listener = this;
					arrowChild.userData = node;
					animTicks++;
				}
			}
			break;
		case 12:
			sprite.setEventTimer(0, (byte) 0);
			sprite.listener = null;
			// When applyDirection returns true the cell keeps only its cleared delay and no
			// handler; otherwise it gets the exit sequence and its callback again.
			if (applyDirection(node, (byte) 6, true)) {
				break;
			}
			sprite.setLayer(typeAnimations[11].copy());
            Animation exitFrame;
			(exitFrame = new Animation(typeAnimations[11].getFrame(4))).freeze();
			sprite.layer.setParent(exitFrame);
			sprite.layer.setLoops(1);
			sprite.delays[2] = tag;
			sprite.setTag(12);
			sprite.listener = this;
			sprite.userData = node;
			break;
		case 13:
			sprite.setLayer(typeAnimations[12].copy());
            Animation doorFrame;
			(doorFrame = typeAnimations[12].copy()).freeze();
			sprite.layer.setParent(doorFrame);
			sprite.layer.setLoops(1);
			sprite.layer.unfreeze();
			sprite.setCounter(tag);
			sprite.setTag(13);
			sprite.listener = this;
			sprite.userData = node;
			layoutThreeButtons(parent.position[0], parent.position[1]);
			break;
		case 14:
			// The cell becomes type 6 before applyDirection runs, and spawnCellSprite then
			// replaces the old sprite's role with a bar and a sliding icon.
			setCellType(col, row, 6);
			applyDirection(node, (byte) 5, false);
			spawnCellSprite(node, sprite);
			break;
		case 15:
			// Unlike the flag-128 path of state 10, this path converts the cell with no change to
			// animTicks.
			node.setFlag(128, false);
			attachSlider(node, 12, (byte) 4);
			setCellType(col, row, 10);
			sprite.setLayer(typeAnimations[11].copy());
			sprite.layer.setIndex(5);
			sprite.layer.reverse();
			sprite.layer.setMode(1);
            Animation conveyorFrame;
			(conveyorFrame = typeAnimations[9].copy()).setIndex(0);
			conveyorFrame.freeze();
			sprite.layer.setParent(conveyorFrame);
			sprite.layer.setLoops(1);
			sprite.delays[2] = tag;
			sprite.setTag(10);
			sprite.listener = this;
			sprite.userData = node;
			layoutSingleButton(node.position[0], node.position[1]);
		}
	}
	
	/**
	 * Works like the state-8 setup, with these differences: the bar is tagged 104 and draws
	 * typeAnimations[5], the group's timer is set to 50, and the camera is refreshed before the icon
	 * is added. The icon carries state 6 and no cell tag.
	 */
	private final void spawnCellSprite(SpriteGroup group, Sprite sprite) {
		sprite.setLifetime((short) 6);
		sprite.listener = null;
        SpriteGroup topBar;
		topBar = new SpriteGroup();
		topBar.delays[2] = 104;
		topBar.listener = this;
		topBar.setTag(tileHeight / 12);
        Sprite sliderSprite;
		topBar.add(sliderSprite = new Sprite(typeAnimations[5].copy()));
		topBar.setBounds(sliderSprite.getX(), sliderSprite.getBottom() - tileHeight / 12, tileWidth, tileHeight / 12);
		group.add(topBar);
		group.priority = 50;
		camera.refresh();
        Sprite iconSprite;
		(iconSprite = new Sprite(backSprite.copy())).layer.setLoops(1);
		iconSprite.setBottom(sprite.getBottom());
		iconSprite.position[0] = sprite.position[0];
        Scroller slider;
		(slider = new Scroller(iconSprite, 16)).setValue(3, 0 - tileHeight / 12);
		iconSprite.setAnchorV(slider);
		iconSprite.setTag(6);
		iconSprite.listener = this;
		iconSprite.userData = group;
		group.add(iconSprite);
		layoutThreeButtons(group.position[0], group.getBottom());
	}
	
	/**
	 * Every case starts from a cleared animation in mode 12. States 12, 13 and 14 swap in a whole
	 * new Animation, so mode 12 is applied again after the swap. State 0 leaves the animation
	 * empty.
	 */
	private final void resetCellSprite(Sprite cellSprite, int col, int row) {
        cellSprite.layer.unfreeze();
        cellSprite.layer.setMode(12);
		switch (cellStates[col][row]) {
		case 0:
			break;
		case 6:
			cellSprite.layer.setParent(new Animation(typeAnimations[5].getFrame(0)));
            Animation iconFrame;
			(iconFrame = typeAnimations[5].copy()).freeze();
			cellSprite.layer.setParent(iconFrame);
			break;
		case 8:
            Animation downArrowFrame;
			(downArrowFrame = typeAnimations[7].copy()).freeze();
			cellSprite.layer.setParent(downArrowFrame);
			break;
		case 9:
            Animation pipeFrame;
			(pipeFrame = typeAnimations[8].copy()).freeze();
			pipeFrame.setIndex(0);
			cellSprite.layer.setParent(pipeFrame);
			break;
		case 10:
            Animation conveyorFrame;
			conveyorFrame = typeAnimations[9].copy();
			// Flag 32768 or 8192 picks conveyor frame 1; all other cells use frame 0.
			if (cellSprite.hasFlag(32768) || cellSprite.hasFlag(8192))
				conveyorFrame.setIndex(1);
			else
				conveyorFrame.setIndex(0);
			conveyorFrame.freeze();
			cellSprite.layer.setParent(conveyorFrame);
			break;
		case 12:
			cellSprite.setLayer(typeAnimations[11].copy());
			cellSprite.layer.setMode(12);
            Animation exitFrame;
			(exitFrame = typeAnimations[11].copy()).freeze();
			cellSprite.layer.setParent(exitFrame);
			break;
		case 13:
			cellSprite.setLayer(typeAnimations[12].copy());
			cellSprite.layer.setMode(12);
			cellSprite.layer.unfreeze();
            Animation doorFrame;
			(doorFrame = typeAnimations[12].copy()).freeze();
			cellSprite.layer.setParent(doorFrame);
			break;
		case 14:
			cellSprite.setLayer(new Animation());
			cellSprite.layer.setParent(new Animation(typeAnimations[9].getFrame(0)));
			cellSprite.layer.setParent(new Animation(typeAnimations[5].getFrame(0)));
			cellSprite.layer.setMode(12);
            Animation iconFrame2;
			(iconFrame2 = typeAnimations[5].copy()).freeze();
			cellSprite.layer.setParent(iconFrame2);
			break;
		case 15:
			// State 15 also rewrites the cell type to 10 and the sprite state to 10, so a reset
			// turns it into an ordinary conveyor.
			setCellType(col, row, 10);
			cellSprite.setTag(10);
			cellSprite.layer.setParent(new Animation(typeAnimations[9].getFrame(0)));
			cellSprite.layer.unfreeze();
			cellSprite.layer.setMode(12);
			cellSprite.listener = this;
            Animation conveyorFrame2;
			(conveyorFrame2 = typeAnimations[9].copy()).freeze();
			cellSprite.layer.setParent(conveyorFrame2);
		}
	}

	/**
	 * Counts the finished levels among 0..maxLevel inclusive. If any are unfinished, it steps
	 * currentLevel forward cyclically modulo maxLevel+1, always moving at least once and skipping
	 * finished ones, then splits the result into digits; for example 27 gives digitTens 2 and
	 * digitOnes 7. When every level is finished, currentLevel is left unchanged.
	 */
	private final void advanceLevel() {
		if (doneMark != null)
            doneMark.remove();
		levelsDone = 0;
        int idx = 0;
        while(true) {
 			if (idx <= maxLevel) {
                if (isLevelDone(idx))
                    levelsDone++; 
                idx++;
                continue;
            }
            // idx is reused here to hold maxLevel, so the test means "fewer than maxLevel+1
            // finished", which guarantees the do-while below finds an unfinished index.
            idx = maxLevel;
            if (levelsDone < idx + 1) {
                // move on to the next level that is not done yet
                do {
                    currentLevel = (currentLevel + 1) % (maxLevel + 1);
                } while (isLevelDone(currentLevel));
                digitTens = currentLevel / 10;
                digitOnes = currentLevel - digitTens * 10;
            }
            return;
        }
	}

	private void onPuzzleSolved() {
		levelsUnlocked = false;
		allLevelsDone = false;
		// mark the current level as done
		int index = currentLevel / 8;
		// Sets the level's bit. For currentLevel 13 this is byte 1 with mask 128 >> 5, which is 4.
		doneBits[index] |= 128 >> currentLevel - (index << 3);
		cash += levelReward;
		levelsDone = 0;
        int idx = 0;
        while(idx <= maxLevel) {
            if (isLevelDone(idx)) {
                levelsDone++;
            }
            idx++;
        }
		// Shift binds looser than division, so the threshold is ((maxLevel+1)/10)*8: eight
		// finished levels per block of ten. With maxLevel 9, once 8 are done maxLevel becomes 19.
		// Unlocking stops when maxLevel reaches 299.
		if (levelsDone >= (maxLevel + 1) / 10 << 3 && maxLevel < 299) {
			maxLevel += 10;
			levelsUnlocked = true;
		} else if (levelsDone == 300) {
            allLevelsDone = true;
			hintsEnabled = false;
			System.out.println("Resetting hints!!");
            idx = 0;
            while (idx <= maxLevel) {
                if (isHintRevealed(idx)) {
					int byteIndex = idx / 8;
					revealedBits[byteIndex] &= ~(128 >> idx - (byteIndex << 3));
					doneBits[byteIndex] &= ~(128 >> idx - (byteIndex << 3));
					hintsCleared = true;
                }
                idx++;
			}
		}
		// A failed save is only printed, so the level advance and the scene change below still
		// happen.
		try {
			saveProgress();
		} catch (Exception ioexception) {
			ioexception.printStackTrace();
		}
		// At index 299 currentLevel stays put. Below maxLevel it steps by one; at maxLevel,
		// advanceLevel wraps to the first unfinished level.
		if (currentLevel < 299) {
			if (currentLevel < maxLevel) {
				currentLevel++;
				digitTens = currentLevel / 10;
				digitOnes = currentLevel - digitTens * 10;
			} else {
				advanceLevel();
			}
		}
		// An unlock or a reset plays achievementSound; a plain solve plays solvedSound.
		// BaseGameCanvas.gameScene is stopped first either way.
		if (levelsUnlocked || allLevelsDone) {
			BaseGameCanvas.gameScene.stopAll();
			playSoundAlone(achievementSound, 1);
		} else {
			BaseGameCanvas.gameScene.stopAll();
			playSoundAlone(solvedSound, 1);
		}
		cursorSprite.hide();
		updateCaption(2, "");
		updateCaption(5, "");
		scheduleEvent(48, (short) 514);
	}

	/**
	 * Returns false if any cell's type satisfies isPipeType, and returns true otherwise, including
	 * for a board with zero rows or columns.
	 */
	private final boolean isBoardEmpty() {
		boolean flag = true;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++)
				if (isPipeType(getCellType(x, y)))
					flag = false;
		}
		return flag;
	}

	/**
	 * rect must hold at least four values for the first copy. After that, each call replaces
	 * mergedRect with the result of BaseGameCanvas.unionRect.
	 */
	private final void mergeRect(int[] rect) {
		if (mergedRect[2] == -1) {
			System.arraycopy(rect, 0, mergedRect, 0, 4);
			return;
		} else {
			mergedRect = BaseGameCanvas.unionRect(rect, mergedRect);
			return;
		}
	}

	/**
	 * Does one step of movement. First the handlers of all activeNodes are cleared, so only nodes
	 * moved in this call get this handler back. Next, highlighted cells are marked, an upward pass
	 * runs, then a downward pass, and finally nodes left unmoved are snapped to their targets.
	 * Returns true and sets screenState 3 when anything moved.
	 */
	private final boolean shiftCells() {
		clearMergedRect();
		boolean moved = false;
		pendingCount = 0;
        for (Enumeration enumeration = activeNodes.elements(); enumeration.hasMoreElements();) {
            Sprite sp = (Sprite) enumeration.nextElement();
			sp.listener = null;
		}
		int x;
		int y;
		// Flag 16384 marks highlighted cells so the downward pass leaves them in place. A
		// highlighted cell is assumed to have a sprite, since there is no null check on that
		// branch.
		for (x = 0; x < columns; x++) {
			for (y = 0; y <= rows - 1; y++)
				if (isHighlighted(x, y))
					cellSprites[x][y].setFlag(16384, true);
				else if (cellSprites[x][y] != null)
					cellSprites[x][y].setFlag(16384, false);
		}
		// move cells up one row where the cell above is free
		for (x = 0; x < columns; x++) {
			// A piece rises when it is not in row 0, has a qualifying hint cell below it, the cell
			// above is empty, and bit 1 of its open mask is set. Rows are scanned top-down, so a
			// moved piece lands in a row already visited and moves at most once per pass.
			for (y = 0; y < rows - 1; y++) {
				int cellType = getCellType(x, y);
				if (isNotEmpty(cellType) && y > 0 && hasHintBelow(x, y) && getCellAbove(x, y) == 0 && (getCellOpenMask(x, y) & 1) > 0) {
					moved = true;
					Sprite sprite = null;
					pendingCount++;
					// Any heldSprite node is put back into the grid at the cursor before the
					// board changes.
					if (heldSprite != null) {
						boardDirty = true;
						cellSprites[cursorCol][cursorRow] = heldSprite;
						heldSprite = null;
					}
					// The cursor follows the moving piece upward, and keeps climbing while the
					// cell above it is free and open, stopping at row 0.
					if (x == cursorCol && y == cursorRow)
						do
							cursorRow = cursorRow <= 0 ? 0 : cursorRow - 1;
						while (cursorRow > 0 && getCellAbove(cursorCol, cursorRow) == 0 && (getCellOpenMask(cursorCol, cursorRow) & 1) > 0);
					if ((sprite = findSpriteAt(x, y)) != null) {
                        Property prop;
                        (prop = sprite.anchorV).setValue(1, prop.getValue(1) - tileHeight);
						sprite.listener = this;
					} else {
						sprite = cellSprites[x][y];
						activeNodes.addElement(sprite);
						// A new motion starts half a tile below the cell origin and aims one tile
						// higher.
						sprite.position[1] = cellToScreen(x, y)[1] + tileHeight / 2;
                        Scroller riseMotion;
						(riseMotion = new Scroller(sprite, 16)).setValue(1, sprite.position[1] - tileHeight);
						riseMotion.setValue(0, 32767);
						riseMotion.setValue(10220222, 0);
						riseMotion.setValue(4, 10);
						riseMotion.setValue(10220220, -1);
						riseMotion.setValue(905072, motionMaxSpeed);
						riseMotion.setValue(905071, motionAcceleration);
						sprite.setAnchorV(riseMotion);
						sprite.listener = this;
					}
					int fromRow = y;
					setCellType(x, y, 0);
					cellSprites[x][y] = null;
					setCellType(x, fromRow - 1, cellType);
					cellSprites[x][fromRow - 1] = sprite;
					// Bit 0x100 marks the destination cell as changed in this step, and userData
					// is given the new coordinates.
					cellFlags[x][fromRow - 1] |= 0x100;
					sprite.userData = new int[] {
						x, fromRow - 1
					};
				}
			}

		}
		// move cells down one row, wrapping at the bottom of a column
		for (x = columns - 1; x >= 0; x--) {
			boolean gapFound = false;
			for (y = rows - 1; y >= 0; y--) {
				int above = getCellAbove(x, y);
				if (isNotEmpty(above) && getCellType(x, y) == 0 && (getCellOpenMask(x, y) & 1) > 0) {
					gapFound = true;
					break;
				}
			}

			if (gapFound) {
				int scanRow = y;
				// Starting at that gap, scanRow walks upward and wraps from row 0 to rows-1 until it
				// returns to the gap, so each row is visited once. A piece moves into row scanRow+1,
				// and the bottom row wraps to row 0; with 6 rows, row 5 moves to row 0.
				do {
					int below = getCellType(x, scanRow);
					Sprite sprite = cellSprites[x][scanRow];
					// Pieces marked 16384 stay put, and so do pieces with a qualifying hint below,
					// which the upward pass handles instead.
					if ((isNotEmpty(below)) && getCellBelow(x, scanRow) == 0 && (getCellOpenMask(x, scanRow) & 2) > 0 && sprite != null && !sprite.hasFlag(16384)
							&& !hasHintBelow(x, scanRow)) {
						moved = true;
						Sprite moving = null;
						pendingCount++;
						if (heldSprite != null) {
							boardDirty = true;
							cellSprites[cursorCol][cursorRow] = heldSprite;
							heldSprite = null;
						}
						// The cursor moves down with the piece, wrapping to row 0, while the next
						// cell below is free and open.
						if (x == cursorCol && scanRow == cursorRow)
							do
								cursorRow = cursorRow >= rows + -1 ? 0 : cursorRow + 1;
							while (getCellBelow(cursorCol, cursorRow) == 0 && (getCellOpenMask(cursorCol, cursorRow) & 2) > 0);
						if ((moving = findSpriteAt(x, scanRow)) != null) {
                            Property prop;
                            (prop = moving.anchorV).setValue(21100213, prop.getValue(21100213) + BaseGameCanvas.toFixed(tileHeight));
							moving.listener = this;
							moving.show();
						} else {
							moving = cellSprites[x][scanRow];
							activeNodes.addElement(moving);
                            AnimatedProperties fallMotion;
							(fallMotion = new AnimatedProperties(moving)).setValue(21100213, BaseGameCanvas.toFixed(moving.position[1] + tileHeight));
                            fallMotion.setValue(21100214, 0);
                            fallMotion.setValue(4, 10);
                            fallMotion.setValue(10220220, 1);
                            fallMotion.setValue(21100210, motionAcceleration);
                            fallMotion.setValue(21100212, motionMaxSpeed);
                            moving.setAnchorV(fallMotion);
                            moving.listener = this;
                        }
						int targetRow = scanRow;
						if(targetRow >= rows + -1)
							targetRow = 0;
						else
							targetRow += 1;
						setCellType(x, scanRow, 0);
						cellSprites[x][scanRow] = null;
						setCellType(x, targetRow, below);
						cellSprites[x][targetRow] = moving;
						cellFlags[x][targetRow] |= 0x100;
						moving.userData = (new int[] {
							x, targetRow
						});
					}
					scanRow = scanRow != 0 ? scanRow - 1 : rows + -1;
				} while (scanRow != y);
			}
		}

		// settle nodes whose motion is no longer driven
        for (Enumeration enumeration = activeNodes.elements(); enumeration.hasMoreElements();) {
            Sprite sp = (Sprite) enumeration.nextElement();
			if (sp.listener == null && sp.anchorV != null) {
				Property g;
				if ((g = sp.anchorV) instanceof AnimatedProperties) {
					sp.position[1] = BaseGameCanvas.fixedToInt(g.getValue(21100213));
					g.setValue(21100216, 21100213);
				} else {
					sp.position[1] = g.getValue(1);
				}
				sp.setAnchorV(null);
				centerSprite(sp);
			}
		}

		if (moved) {
			cursorSprite.hide();
			screenState = 3;
			dragEnabled = false;
			boardChanged = true;
			return true;
		} else {
			boardChanged = false;
			return false;
		}
	}

	/**
	 * Scans downward from the row below. The first type-7 cell found means false, a type-11 cell
	 * that is not a bottom exit means true, and reaching the bottom edge means false.
	 */
	private final boolean hasHintBelow(int col, int row) {
		++row;
		for (; row <= rows - 1; row++) {
			if (getCellType(col, row) == 7)
				return false;
			if (getCellType(col, row) == 11 && !isBottomExit(col, row))
				return true;
		}
		return false;
	}

	/**
	 * A cell is highlighted only if its type is a connector and it is either linked or part of a
	 * special chain running to the right.
	 */
	private final boolean isHighlighted(int col, int row) {
		int cellType;
		if (!isConnectorType(cellType = getCellType(col, row)))
			return false;
		if (hasConnectionFrom(col, row) || hasAdjacentSpecial(col, row))
			return true;
		return false;
	}

	/**
	 * Recurses rightward, and the last column always returns false, so the recursion ends. The
	 * pair is either this type-10 cell with a connector to its right, or any cell with a type-10
	 * cell to its right. The pair counts when either cell is free, or when the chain continues
	 * from the next column.
	 */
	private final boolean hasAdjacentSpecial(int col, int row) {
		if (col >= columns - 1)
			return false;
		if (getCellType(col, row) == 10) {
			if (isConnectorType(getCellType(col + 1, row)) && (isFreeCell(col, row) || isFreeCell(col + 1, row) || hasAdjacentSpecial(col + 1, row)))
				return true;
		} else if (getCellType(col + 1, row) == 10 && (isFreeCell(col, row) || isFreeCell(col + 1, row) || hasAdjacentSpecial(col + 1, row)))
			return true;
		return false;
	}

	/*
	 * Builds and queries the playing field of a grid puzzle. loadMap loads the art for the level's
	 * theme, finds the level's record in one of five packed resource files and hands the bytes to
	 * parseLevel. parseLevel unpacks one word per cell into cellFlags, adds derived edge bits and
	 * corner masks, places the field on screen and may fill blockTypes with seeded random decoration.
	 * loadHints must run after parseLevel because it rewrites types in that grid. The reachability
	 * methods recurse over the decoded cell words. cellToScreen and screenToCell share one static
	 * coordBuffer array, so read each result before the next call.
	 */

    /**
     * True when cell c,r and its left neighbour link up: one of the pair must be type 10 and the
     * other a connector, and the left cell must also be linked unless either cell is free. The
     * recursion walks left and stops at column 0. Example: types 2,10,10 in columns 0-2, none
     * free; at c=2 both are 10, so it recurses to c=1, finds type 2 at c=0, and recurses to c=0,
     * which returns false.
     */
    private final boolean hasConnectionFrom( int c, int r )
    {
        if ( c <= 0 )
            return false;

        if ( getCellType( c, r ) == 10 )
        {
            if ( isConnectorType( getCellType( c - 1, r ) ) && ( isFreeCell( c, r ) || isFreeCell( c - 1, r ) || hasConnectionFrom( c - 1, r ) ) )
                return true;
        }
        else
        {
            if ( getCellType( c - 1, r ) == 10 && ( isFreeCell( c, r ) || isFreeCell( c - 1, r ) || hasConnectionFrom( c - 1, r ) ) )
                return true;
        }

        return false;
    }


    /*
     * A cell is free when it can neither fall downwards nor rise upwards
     */
    private final boolean isFreeCell( int c, int r )
    {
        return ( !isReachable( c, r, false ) && !isTopReachable( c, r ) );
    }


    /**
     * True only for a bottom-row cell open at its bottom whose column has an empty (type 0) top
     * cell, so a falling cell may wrap round to row 0.
     */
    private final boolean isBottomExit( int c, int r )
    {
        if ( r >= this.rows - 1 )
        {
            return ( ( getCellOpenMask( c, r ) & 2 ) != 0 && getCellType( c, 0 ) == 0 );
        }

        return false;
    }


    /**
     * Walks down the column while each cell is open at its bottom (open-mask bit 2). It succeeds
     * at a wrapping bottom exit or when the next cell down is empty type 0. It fails at a closed
     * bottom, at the last row without a wrap, or where hasHintBelow holds.
     */
    private final boolean isReachable( int c, int r, boolean checkHighlight )
    {
        boolean exit;

        if ( ( getCellOpenMask( c, r ) & 2 ) == 0 )
            return false;

        // Only the recursive calls pass true, so the start cell is never tested for highlight.
        if ( checkHighlight && isHighlighted( c, r ) )
            return false;

        if ( isBottomExit( c, r ) )
            return true;

        if ( r >= this.rows - 1 )
            return false;

        // The downward walk stops exactly where isTopReachable is allowed to go on upward.
        if ( hasHintBelow( c, r ) )
            return false;

        // Each step moves one row down and the last row returns earlier, so the recursion always
        // ends. Example: 4 rows, start at row 1, row 2 open below, row 3 type 0 gives true.
        if ( getCellType( c, r + 1 ) == 0 || isReachable( c, r + 1, true ) )
            exit = true;
        else
            exit = false;

        return exit;
    }


    /**
     * Mirror of isReachable going up: each cell must pass hasHintBelow and be open at its top (bit
     * 1). It succeeds when the cell above is type 0. There is no wrap at row 0.
     */
    private final boolean isTopReachable( int c, int r )
    {
        boolean exit;

        if ( r <= 0 )
            return false;

        if ( !hasHintBelow( c, r ) )
            return false;

        if ( ( getCellOpenMask( c, r ) & 1 ) == 0 )
            return false;

        if ( getCellType( c, r - 1 ) == 0 || isTopReachable( c, r - 1 ) )
        {
            exit = true;
        }
        else
            exit = false;

        return exit;
    }


    /**
     * Settles every sprite in activeNodes and then forgets them. Each sprite loses its listener,
     * has its vertical position fixed at its anchor's value, and is centred horizontally. At the
     * end, pendingCount is reset to match the emptied list.
     */
    private final void clearSprites()
    {
        // settle every sprite that is still being moved
        for ( Enumeration e = activeNodes.elements(); e.hasMoreElements(); )
        {
            Sprite s = (Sprite) e.nextElement();
            s.listener = null;
            Property p = s.anchorV;
            if ( p != null )
            {
                if ( p instanceof AnimatedProperties )
                {
                    // An AnimatedProperties value comes back in fixed point and is converted to
                    // whole pixels; any other Property value is used as it is.
                    s.position[ 1 ] = BaseGameCanvas.fixedToInt( p.getValue( 21100213 ) );
                }
                else
                {
                    s.position[ 1 ] = p.getValue( 1 );
                }
                s.setAnchorV( null );
                // Only sprites that had a vertical anchor get centred horizontally here.
                centerSprite( s );
            }
        } // for

        activeNodes.removeAllElements();
        pendingCount = 0;
    }

    /**
     * Places the sprite at the midpoint of the two end values of its horizontal anchor, then drops
     * the anchor. Example: values 40 and 100 give 40 + 30 = 70. With no horizontal anchor, the
     * getValue call throws and the catch leaves the sprite unchanged.
     */
    private static void centerSprite( Sprite s )
    {
        Property p = s.anchorH;
        try
        {
            s.position[ 0 ] = p.getValue( 1 ) + ( p.getValue( 0 ) - p.getValue( 1 ) ) / 2;
            s.setAnchorH( null );
        }
        catch ( NullPointerException e )
        {
        }
    }

    private void loadMap( int mapIndex )
            throws IOException
    {
        this.levelNumber = mapIndex;
        // Themes change every ten levels and repeat every thirty: level 25 gives 2, level 37 gives
        // 0.
        int theme = mapIndex / 10 % 3;

        // Art is reloaded only when the theme changes.
        if ( theme != loadedTheme )
        {
            loadedTheme = theme;
            if ( backgroundLayer != null )
            {
                // The old images are released before new ones are made; the extras pair exists
                // only when animated is set.
                backgroundLayer.clearFrames();
                borderLayer.clearFrames();
                if ( animated )
                {
                    extraLayerB.clearFrames();
                    blankSequence.clearFrames();
                }
            }
            // A failed image load is only printed; the level data still loads afterwards.
            try
            {
                // load background image
                Image bgrImage = BaseGameCanvas.loadImage( "backgrounds_" + theme + ".png" );
                backgroundLayer = new Animation( bgrImage, 0, 0, tileWidth, tileHeight, 3 );
                borderLayer = new Animation( bgrImage, 0, tileHeight, tileWidth, tileHeight, 6, 15, 3 );
                if ( animated )
                {
                    Image extrasImage = BaseGameCanvas.loadImage( "extras_" + theme + ".png" );
                    blankSequence = new Animation( extrasImage, 0, 0, tileWidth + tileWidth / 2, tileHeight << 1, 2 );
                    extraLayerB = new Animation( extrasImage, 0, tileHeight << 1, tileWidth, tileHeight, 3 );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        InputStream is;
        // Each file holds sixty levels, and mapIndex becomes the position inside the chosen file.
        // Example: level 130 opens 121_180 and reads record 10.
        if ( mapIndex >= 240 )
        {
            is = ResourceLoader.openResource( "/241_300.dat" );
            mapIndex -= 240;
        }
        else if ( mapIndex >= 180 )
        {
            is = ResourceLoader.openResource( "/181_240.dat" );
            mapIndex -= 180;
        }
        else if ( mapIndex >= 120 )
        {
            is = ResourceLoader.openResource( "/121_180.dat" );
            mapIndex -= 120;
        }
        else if ( mapIndex >= 60 )
        {
            is = ResourceLoader.openResource( "/61_120.dat" );
            mapIndex -= 60;
        }
        else
            is = ResourceLoader.openResource( "/1_60.dat" );


        DataInputStream dis = new DataInputStream( is );

        byte levelNum = 0;
        int nx = 0, ny = 0;
        int iter = 0;
        // A record is one header byte (columns in the high nibble, rows in the low) followed by
        // columns*rows cell bytes. The loop reads headers 0 to mapIndex and skips the bodies of
        // all earlier records. For mapIndex 2 it reads header 0, skips, reads header 1, skips,
        // reads header 2, then leaves with the stream at record 2's cells.
        while ( iter <= mapIndex )
        {
            levelNum = dis.readByte();
            nx = levelNum >> 4;
            ny = levelNum & 0xf;
            iter++;
            if ( iter <= mapIndex )
            {
                //skip map record number "iter"
                dis.skip( nx * ny );
            }
        }

        // The header goes back in slot 0, so parseLevel sees the same layout as the file.
        byte[] level = new byte[ nx * ny + 1 ];
        level[ 0 ] = levelNum;
        for ( int i = 1; i <= nx * ny; i++ )
        {
            level[ i ] = dis.readByte();
        }
        dis.close();

        parseLevel( level );

        // Hints load only when hintsEnabled is set and isHintRevealed accepts the level.
        if ( isHintRevealed( this.levelNumber ) && this.hintsEnabled )
        {
            System.out.println( "Loading hint for level " + levelNumber );
            loadHints( levelNumber );
        }

    }


    /**
     * nextInt() % maxValue lies between -(maxValue-1) and maxValue-1; negating folds it into 0 to
     * maxValue-1. Example: -7 % 4 = -3 gives 3. A maxValue of 1 always yields 0.
     */
    private static final int nextInt( int maxValue )
    {
        int r = random.nextInt() % maxValue;
        return r < 0 ? -r : r;
    }

    //parse level
    private void parseLevel( byte[] level )
    {
        // Example header 0x57: 5 columns, 7 rows.
        byte levelNum = level[ 0 ];
        columns = levelNum >> 4;
        rows = levelNum & 0xf;
        cellSprites = new Sprite[ columns ][ rows ];
        blockTypes = new int[ columns ][ rows ];
        cellFlags = new int[ columns ][ rows ];
        cellStates = new int[ columns ][ rows ];
        // Cells are stored row by row, so cell c,r is at 1 + r*columns + c.
        int num = 1;
        //read level
        for ( int r = 0; r < rows; r++ )
        {
            for ( int c = 0; c < columns; c++, num++ )
            {
                //set cell parameters
                cellFlags[ c ][ r ] = level[ num ];

                //add flags to the game-field, may be removed afterwards
                if ( getCellType( c, r ) == 5 && r > 0 && getCellType( c, r - 1 ) != 0 && getCellType( c, r - 1 ) != 7 && ( getCellOpenMask( c, r ) & 1 ) > 0 )
                    cellFlags[ c ][ r ] |= 0x200;
                // A raw 12 becomes type 7 (112 is 7 << 4) with no edge bits, plus the 0x400 flag.
                if ( cellFlags[ c ][ r ] == 12 )
                {
                    cellFlags[ c ][ r ] = 112;
                    cellFlags[ c ][ r ] |= 0x400;
                }
            }
        }
        //side exits
        for ( int c = 0; c < this.columns; c++ )
        {
            // These two loops compare the whole word with 112, so they count only cells that are
            // type 7 with no edge or flag bits. A column whose bottom cell is such a cell gives
            // its top cell a top edge.
            if ( cellFlags[ c ][ 0 ] != 112 && cellFlags[ c ][ rows - 1 ] == 112 )
            {
                cellFlags[ c ][ 0 ] |= 1;
            }
        }
        // Likewise a row whose right cell is exactly 112 gives its left cell a left edge.
        for ( int r = 0; r < this.rows; r++ )
        {
            if ( cellFlags[ 0 ][ r ] != 112 && cellFlags[ columns - 1 ][ r ] == 112 )
            {
                cellFlags[ 0 ][ r ] |= 4;
            }
        }
        // Masking with 0x70 tests type bits 4-6, so types 7 and 15 both match (0xF0 & 0x70 =
        // 0x70). A row whose left cell has a left edge or that type gives its right cell a right
        // edge, unless the right cell matches too.
        for ( int r = 0; r < this.rows; r++ )
        {
            if ( ( ( ( cellFlags[ 0 ][ r ] & 4 ) > 0 ) || ( ( cellFlags[ 0 ][ r ] & 0x70 ) == 112 ) ) && ( cellFlags[ columns - 1 ][ r ] & 0x70 ) != 112 )
            {
                cellFlags[ columns - 1 ][ r ] |= 8;
            }
        }
        // Same rule for columns: the bottom cell gets a bottom edge.
        for ( int c = 0; c < this.columns; c++ )
        {
            if ( ( ( ( cellFlags[ c ][ 0 ] & 1 ) > 0 ) || ( ( cellFlags[ c ][ 0 ] & 0x70 ) == 112 ) ) && ( cellFlags[ c ][ rows - 1 ] & 0x70 ) != 112 )
            {
                cellFlags[ c ][ rows - 1 ] |= 2;
            }
        }
        // inner exits
        for ( int i = 0; i < rows; i++ )
        {
            for ( int j = 0; j < columns; j++ )
            {
                // Each type-7 cell gets an edge on every inner side that faces a non-type-7
                // neighbour. Example: a lone type-7 cell in mid field gets all four bits, 0xF.
                // Sides on the outer border are left to the loops above.
                if ( ( cellFlags[ j ][ i ] & 0x70 ) == 112 )
                {
                    if ( i > 0 && ( cellFlags[ j ][ i - 1 ] & 0x70 ) != 112 )
                    {
                        cellFlags[ j ][ i ] |= 1;
                    }
                    if ( i < rows - 1 && ( cellFlags[ j ][ i + 1 ] & 0x70 ) != 112 )
                    {
                        cellFlags[ j ][ i ] |= 2;
                    }
                    if ( j > 0 && ( cellFlags[ j - 1 ][ i ] & 0x70 ) != 112 )
                    {
                        cellFlags[ j ][ i ] |= 4;
                    }
                    if ( j < columns - 1 && ( cellFlags[ j + 1 ][ i ] & 0x70 ) != 112 )
                    {
                        cellFlags[ j ][ i ] |= 8;
                    }
                }
            }
        }

        // edges meeting at each grid corner
        blockOwners = new int[ columns + 1 ][ rows + 1 ];
        // Each cell edge marks both grid corners it joins. A left edge of cell c,r sets bit 2
        // (down) at corner c,r and bit 1 (up) at corner c,r+1.
        for ( int r = 0; r < rows; r++ )
        {
            for ( int c = 0; c < columns; c++ )
            {
                int edges = cellFlags[ c ][ r ] & 0xf;
                if ( ( edges & 4 ) > 0 )
                {
                    blockOwners[ c ][ r ] |= 2;
                    blockOwners[ c ][ r + 1 ] |= 1;
                }
                if ( ( edges & 8 ) > 0 )
                {
                    blockOwners[ c + 1 ][ r ] |= 2;
                    blockOwners[ c + 1 ][ r + 1 ] |= 1;
                }
                if ( ( edges & 1 ) > 0 )
                {
                    blockOwners[ c ][ r ] |= 8;
                    blockOwners[ c + 1 ][ r ] |= 4;
                }
                if ( ( edges & 2 ) > 0 )
                {
                    blockOwners[ c ][ r + 1 ] |= 8;
                    blockOwners[ c + 1 ][ r + 1 ] |= 4;
                }
            }
        }

        // The field is centred across the screen and placed a third of the way down the spare
        // height. Example: width 240, 6 columns of 32, border plus margin 16 gives (240 - 208) / 2
        // = 16.
        boardX = ( BaseGameCanvas.screenWidth - ( columns * tileWidth + borderSize + borderPad ) ) / 2;
        boardY = ( BaseGameCanvas.screenHeight - ( rows * tileHeight + borderSize + borderPad ) ) / 3;
        boardWidthPx = columns * tileWidth;
        boardHeightPx = rows * tileHeight;

        //scroller limits
        columnOriginX = cellToScreen( 0, 0 )[ 0 ] - tileWidth / 2;
        // The scroll limits reach half a tile past the field; each cellToScreen result is read at
        // once because the next call overwrites coordBuffer.
        rightBound = cellToScreen( columns, 0 )[ 0 ] + tileWidth / 2;
        rowOriginY = cellToScreen( 0, 0 )[ 1 ] - tileHeight / 2;
        bottomBound = cellToScreen( 0, rows )[ 1 ] + tileHeight / 2;
        // The cursor starts on the middle cell; updateCursor needs it and cellFlags set first.
        cursorCol = columns / 2;
        cursorRow = rows / 2;

        updateCursor();

        camera.setBounds( boardX, boardY, boardWidthPx + borderSize, boardHeightPx + borderSize );

        previewFlags = new int[ columns ][ rows ];
        undoHistory = new int[ 20 ][][];

        if ( forceRandomMode )
        {
            random.setSeed( 0L );
            for ( int r = 0; r < this.rows; r++ )
            {
                for ( int c = 0; c < this.columns; c++ )
                {
                    // blockTypes is freshly allocated, so a cell is still 0 unless an earlier 2x2
                    // placement above or to the left filled it.
                    if ( blockTypes[ c ][ r ] == 0 )
                    {
                        // One cell in four gets a special decoration; the rest get 1 to 3.
                        if ( nextInt( 4 ) == 0 )
                        {
                            if ( !animated )
                            {
                                // Without animation, special decorations are 4 to 9.
                                blockTypes[ c ][ r ] = 4 + nextInt( 6 );
                            }
                            else
                            {
                                // A 2x2 block needs room to the right and below, and none of its
                                // four cells may be type 7. nextInt(1) is always 0, so the block
                                // is placed whenever the other tests pass: 13 or 14 at the top
                                // left and 15 in the other three cells.
                                if ( c < this.columns - 1 && r < this.rows - 1 && getCellType( c, r ) != 7 && getCellType( c + 1, r ) != 7 && getCellType( c, r + 1 ) != 7 && getCellType( c + 1, r + 1 ) != 7 && nextInt( 1 ) == 0 )
                                {
                                    blockTypes[ c ][ r ] = 13 + nextInt( 2 );
                                    blockTypes[ c + 1 ][ r ] = 15;
                                    blockTypes[ c ][ r + 1 ] = 15;
                                    blockTypes[ c + 1 ][ r + 1 ] = 15;
                                }
                                else
                                {
                                    // If no 2x2 block fits, animation allows single types 4 to 12.
                                    blockTypes[ c ][ r ] = 4 + nextInt( 9 );
                                }
                            }
                        }
                        else
                        {
                            blockTypes[ c ][ r ] = 1 + nextInt( 3 );
                        }
                    }
                }
            }
        }
    }

    /**
     * Overlays the hint record for a level on the grid parseLevel built, using the same five-file
     * layout and record walk as loadMap.
     */
    private final void loadHints( int mapIndex )
            throws IOException
    {
        //clear cell types and flags, walls stay
        for ( int i = 0; i < rows; ++i )
            for ( int j = 0; j < columns; ++j )
                if ( getCellType( j, i ) != 7 )
                {
                    // Clears the type nibble and the 0x200 flag of every cell that is not type 7;
                    // edge bits and other flags stay.
                    cellFlags[ j ][ i ] = cellFlags[ j ][ i ] & ( ~0xf0 );
                    cellFlags[ j ][ i ] = cellFlags[ j ][ i ] & ( ~0x200 );
                }

        InputStream is;
        if ( mapIndex >= 240 )
        {
            is = ResourceLoader.openResource( "/Hints241_300.dat" );
            mapIndex -= 240;
        }
        else if ( mapIndex >= 180 )
        {
            is = ResourceLoader.openResource( "/Hints181_240.dat" );
            mapIndex -= 180;
        }
        else if ( mapIndex >= 120 )
        {
            is = ResourceLoader.openResource( "/Hints121_180.dat" );
            mapIndex -= 120;
        }
        else if ( mapIndex >= 60 )
        {
            is = ResourceLoader.openResource( "/Hints61_120.dat" );
            mapIndex -= 60;
        }
        else
            is = ResourceLoader.openResource( "/Hints1_60.dat" );


        DataInputStream dis = new DataInputStream( is );

        byte levelNum = 0;
        int nx = 0, ny = 0;
        int iter = 0;
        while ( iter <= mapIndex )
        {
            levelNum = dis.readByte();
            nx = levelNum >> 4;
            ny = levelNum & 0xf;
            iter++;
            if ( iter <= mapIndex )
            {
                //skip map record number "iter"
                dis.skip( nx * ny );
            }
        }

        byte[] level = new byte[ nx * ny + 1 ];
        level[ 0 ] = levelNum;
        for ( int i = 1; i <= nx * ny; i++ )
        {
            level[ i ] = dis.readByte();
        }
        dis.close();

        //parse hints
        for ( int r = 0; r < rows; r++ )
        {
            for ( int c = 0; c < columns; c++ )
            {
                // Same row-major index as parseLevel.
                int z = c + r * columns + 1;
                // Hint byte 1 sets type 8 (0x80) and byte 2 sets type 9 (0x90). Any other byte is
                // ORed in raw, so it can set edge bits and a type at once.
                if ( level[ z ] == 1 )
                {
                    cellFlags[ c ][ r ] = cellFlags[ c ][ r ] | 0x80;
                }
                else if ( level[ z ] == 2 )
                {
                    cellFlags[ c ][ r ] = cellFlags[ c ][ r ] | 0x90;
                }
                else
                    cellFlags[ c ][ r ] = cellFlags[ c ][ r ] | level[ z ];

                // Sets flag 0x200 on a type 5 or 9 cell that lies below a cell that is neither 0
                // nor 7 and is open at its top. This runs after the cell's new type is in place.
                if ( ( getCellType( c, r ) == 5 || getCellType( c, r ) == 9 ) && r > 0 && getCellType( c, r - 1 ) != 0 && getCellType( c, r - 1 ) != 7 && ( getCellOpenMask( c, r ) & 1 ) > 0 )
                {
                    cellFlags[ c ][ r ] |= 0x200;
                }
            }
        }
    }

    /**
     * Builds two copies of the vertical pipe image end to end in one column and wraps them in a
     * SpriteGroup on activeEffect. Both get a Scroller with the same dir and the same two end values,
     * half a sprite height beyond the first copy at each end.
     */
    private final void addVerticalPipe( int col, int row, int dir )
    {
        Sprite first, second;
        int[] cell = cellToScreen( col, row );
        first = new Sprite( bonusSprite );
        first.setTop( cell[ 1 ] );
        // A positive dir puts the pipe on the right edge of the cell, any other dir on the left.
        first.position[ 0 ] = dir > 0 ? cell[ 0 ] + tileWidth : cell[ 0 ];
        SpriteGroup pair;
        // The group's bounds are taken from the first sprite, shifted by one pixel.
        pair = new SpriteGroup( first.getBounds()[ 0 ] + 1, first.getBounds()[ 1 + 0 ] + 1, first.getBounds()[ 2 + 0 ], first.getBounds()[ 3 + 0 ] );
        Property firstScroll = new Scroller( first, 16 );
        firstScroll.setValue( 3, dir );
        firstScroll.setValue( 1, first.getBounds()[ 1 ] - first.getBounds()[ 3 ] / 2 );
        firstScroll.setValue( 0, first.getBottom() + first.getBounds()[ 3 ] / 2 );
        firstScroll.setValue( 10220222, 0 );
        firstScroll.setValue( 4, 7 );
        first.setAnchorH( firstScroll );
        second = new Sprite( bonusSprite );
        // The second copy sits on the side dir points to, so the pair covers twice the image
        // length.
        if ( dir > 0 )
        {
            second.setTop( first.getBottom() );
        }
        else
        {
            second.setBottom( first.getBounds()[ 1 ] );
        }
        second.position[ 0 ] = first.position[ 0 ];
        Property secondScroll = new Scroller( second, 16 );
        secondScroll.setValue( 3, dir );
        secondScroll.setValue( 1, first.getBounds()[ 1 ] - first.getBounds()[ 3 ] / 2 );
        secondScroll.setValue( 0, first.getBottom() + first.getBounds()[ 3 ] / 2 );
        secondScroll.setValue( 10220222, 0 );
        secondScroll.setValue( 4, 7 );
        second.setAnchorH( secondScroll );
        pair.add( first );
        pair.add( second );

        activeEffect.add( pair );
    }

    /**
     * Horizontal mirror of addVerticalPipe: the copies are laid side by side along the row, with
     * end values half a sprite width beyond the first copy at each end.
     */
    private final void addHorizontalPipe( int col, int row, int dir )
    {
        Sprite second, first;
        int[] cell = cellToScreen( col, row );
        first = new Sprite( flagSprite );
        first.setLeft( cell[ 0 ] );
        // A negative dir puts the pipe on the bottom edge of the cell, any other dir on the top.
        first.position[ 1 ] = dir < 0 ? cell[ 1 ] + tileHeight : cell[ 1 ];
        SpriteGroup pair;
        pair = new SpriteGroup( first.getBounds()[ 0 ] + 1, first.getBounds()[ 1 + 0 ] + 1, first.getBounds()[ 2 + 0 ], first.getBounds()[ 3 + 0 ] );
        Property firstScroll = new Scroller( first, 15 );
        firstScroll.setValue( 3, dir );
        firstScroll.setValue( 1, first.getBounds()[ 0 ] - first.getBounds()[ 2 ] / 2 );
        firstScroll.setValue( 0, first.getRight() + first.getBounds()[ 2 ] / 2 );
        firstScroll.setValue( 10220222, 0 );
        firstScroll.setValue( 4, 7 );
        first.setAnchorH( firstScroll );
        second = new Sprite( flagSprite );
        // The second copy goes to the right for positive dir and to the left otherwise.
        if ( dir > 0 )
        {
            second.setLeft( first.getRight() );
        }
        else
        {
            second.setRight( first.getBounds()[ 0 ] );
        }
        second.position[ 1 ] = first.position[ 1 ];
        Property secondScroll = new Scroller( second, 15 );
        secondScroll.setValue( 3, dir );
        secondScroll.setValue( 1, first.getBounds()[ 0 ] - first.getBounds()[ 2 ] / 2 );
        secondScroll.setValue( 0, first.getRight() + first.getBounds()[ 2 ] / 2 );
        secondScroll.setValue( 10220222, 0 );
        secondScroll.setValue( 4, 7 );
        second.setAnchorH( secondScroll );


        pair.add( first );
        pair.add( second );

        activeEffect.add( pair );
    }

    /**
     * Moves the cursor onto its cell and shows the blocked image when that cell's type is neither
     * 0 nor 7.
     */
    private void updateCursor()
    {
        int[] cell = cellToScreen( cursorCol, cursorRow );
        cursorSprite.setLeft( cell[ 0 ] );
        cursorSprite.setTop( cell[ 1 ] );
        int cellType = getCellType( cursorCol, cursorRow );
        if ( cellType != 7 && cellType != 0 )
        {
            cursorSprite.setLayer( pieceCursorSprite );
            return;
        }
        cursorSprite.setLayer( plainSprite );
    }

    private int[] cellToScreen( int x, int y )
    {
        // Screen position = field origin + tile step + borderOffset + the plug sprite's offset.
        // Example: column 2 with tileWidth 32 lies 64 pixels right of column 0.
        coordBuffer[ 0 ] = boardX + ( x * tileWidth + borderOffset + anchorSprite.getBounds()[ 0 ] );
        coordBuffer[ 1 ] = boardY + ( y * tileHeight + borderOffset + anchorSprite.getBounds()[ 1 ] );
        return coordBuffer;
    }

    private int[] screenToCell( int x, int y )
    {
        // The inverse step leaves out borderOffset and truncates by division. Example: 70 pixels
        // past the field origin and plug offset, with tileWidth 32, gives column 2.
        coordBuffer[ 0 ] = ( x - anchorSprite.getBounds()[ 0 ] - boardX ) / tileWidth;
        coordBuffer[ 1 ] = ( y - anchorSprite.getBounds()[ 1 ] - boardY ) / tileHeight;
        return coordBuffer;
    }

    private static boolean isNotEmpty( int type )
    {
        // Both 0 and 7 count as empty.
        return type != 0 && type != 7;
    }

    private static boolean isPipeType( int type )
    {
        return type > 0 && type <= 4;
    }

    private static boolean isConnectorType( int type )
    {
        return ( isPipeType( type ) || type == 6 || type == 10 || type == 8 || type == 14 );
    }


    /**
     * Searches activeNodes for the sprite whose userData int[] holds this column and row, and
     * returns null if none does. Every sprite in the list must carry such an array or the cast
     * fails.
     */
    private final Sprite findSpriteAt( int col, int row )
    {
        for ( Enumeration e = activeNodes.elements(); e.hasMoreElements(); )
        {
            Sprite s = (Sprite) e.nextElement();
            int[] cell = (int[]) s.userData;
            if ( cell[ 0 ] == col && cell[ 1 ] == row )
                return s;
        }
        return null;
    }


    // bits 4-7 of a cell hold its type
    private final int getCellType( int c, int r )
    {
        return ( cellFlags[ c ][ r ] & 0xf0 ) >> 4;
    }

    private final int getCellAbove( int c, int r )
    {
        // Wraps vertically: row 0 reads the last row, and getCellBelow on the last row reads row
        // 0.
        return getCellType( c, r > 0 ? r - 1 : this.rows - 1 );
    }

    private final int getCellBelow( int c, int r )
    {
        return getCellType( c, r < this.rows - 1 ? r + 1 : 0 );
    }

    // open sides of a cell: 1 up, 2 down, 4 left, 8 right
    private final int getCellOpenMask( int c, int r )
    {
        // Starts with the sides that have no edge of their own, then closes any side where the
        // neighbour has the facing edge. Example: own top edge gives 14; a left neighbour with a
        // right edge then leaves 10.
        int i = ~getCellEdgeMask( c, r ) & 0xf;
        if ( c >= 1 && ( getCellEdgeMask( c - 1, r ) & 8 ) > 0 )
            i &= ~4;
        if ( c < this.columns - 1 && ( getCellEdgeMask( c + 1, r ) & 4 ) > 0 )
            i &= ~8;
        if ( r >= 1 && ( getCellEdgeMask( c, r - 1 ) & 2 ) > 0 )
            i &= ~1;
        if ( r < this.rows - 1 && ( getCellEdgeMask( c, r + 1 ) & 1 ) > 0 )
            i &= ~2;
        return i;
    }

    // low four bits of a cell: its edges (1 top, 2 bottom, 4 left, 8 right)
    private final int getCellEdgeMask( int c, int r )
    {
        return cellFlags[ c ][ r ] & 0xf;
    }

    /**
     * Writes a type into bits 4-7. Any type other than 0 and 7 sets flag 0x100, and 0 and 7
     * clear it. Flag 0x200 is always cleared.
     */
    private void setCellType( int c, int r, int cellType )
    {
        cellFlags[ c ][ r ] &= ~0xf0;
        cellFlags[ c ][ r ] |= cellType << 4;

        if ( cellType != 0 && cellType != 7 )
        {
            cellFlags[ c ][ r ] |= 0x100;
        }
        else
        {
            cellFlags[ c ][ r ] &= ~0x100;
        }

        cellFlags[ c ][ r ] &= ~0x200;
    }

	/*
	 * Paints a puzzle screen onto the shared static screenGraphics: tiled backgrounds, the board with
	 * its open-edge decorations, a scaled board preview, the level overview and three hint dialogs.
	 * buildSprites must run after tileWidth and tileHeight are set, because every sprite is cut from
	 * the blocks image in tile-sized or fractional-tile rectangles. drawClipped repaints one rectangle
	 * in a fixed layer order, starting with drawBackground. drawBackground picks its pattern from
	 * screenState, so each dialog method sets screenState before it clears the screen. Fixed random
	 * seeds keep every partial repaint identical to a full one.
	 */

	/** Loads the sprites used to draw the board */
	private final void buildSprites()
	{
		Image img = loadBlocksImage();

		// Slots are filled by index as listed below, not in order. Indexes 6 and 13 are not
		// assigned here.
		typeAnimations = new Animation[14];

		// The four leftmost tiles of the top row of the image. For example, with tileWidth 16
		// their source x values are 0, 16, 32 and 48.
		for (int i = 0; i < 4; ++i)
		{
			typeAnimations[i] = new Animation(img, i * tileWidth, 0, tileWidth, tileHeight, 2, 16, 127);
		}

		// The source rectangles below are placed on a grid of whole tiles. Here that is column 0
		// of tile row 5.
		typeAnimations[5] = new Animation(img, 0, tileHeight * 5, tileWidth, tileHeight, 3);
		typeAnimations[5].setMode(1);
		typeAnimations[5].setDelay(2);

		typeAnimations[10] = new Animation(img, 0, tileHeight * 6, tileWidth, tileHeight, 3);
		typeAnimations[10].setDelay(1);

		typeAnimations[7] = new Animation(img, tileWidth * 3, tileHeight * 5, tileWidth, tileHeight, 1);

		typeAnimations[4] = new Animation(img, tileWidth * 5, tileHeight * 2, tileWidth, tileHeight, 1);

		typeAnimations[11] = new Animation(img, 0, tileHeight * 2, tileWidth, tileHeight, 5);
		typeAnimations[11].setDelay(2);

		typeAnimations[9] = new Animation(img, tileWidth << 2, 0, tileWidth, tileHeight, 3, 0xF, 2);
		typeAnimations[9].setDelay(3);
		typeAnimations[9].setMode(1);

		typeAnimations[8] = new Animation(img, tileWidth * 5, tileHeight, tileWidth, tileHeight, 1);

		typeAnimations[12] = new Animation(img, tileWidth * 3, tileHeight * 6, tileWidth, tileHeight, 1);

		// These two are half a tile high and start at tile rows 7 and 6. starSprite below is half
		// a tile wide instead.
		cancelSprite = new Animation(img, 0, tileHeight * 7, tileWidth, tileHeight / 2, 6);
		cancelSprite.setDelay(2);

		coinSprite = new Animation(img, tileWidth << 2, tileHeight * 6, tileWidth, tileHeight / 2, 2, 16, 127);
		coinSprite.setDelay(3);

		starSprite = new Animation(img, tileWidth << 2, tileHeight * 5, tileWidth / 2, tileHeight, 2, 0xF, 127);
		starSprite.setDelay(3);

		coinIcon = new Animation(img, tileWidth * 5, tileHeight * 3, tileWidth / 3, tileHeight / 3, 9, 0xF, 3);

		// The small sprites from here on use fractions of a tile. With tileWidth 32, tileWidth / 8
		// gives 4-pixel frames, and tileWidth / 4 offsets of 8 pixels place neighbours side by
		// side.
		defaultSet = new Animation(img, tileWidth * 5, tileHeight * 6 + tileHeight / 2, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		defaultSet.setDelay(2);

		chestSprite = new Animation(img, tileWidth * 5 + tileWidth / 4, tileHeight * 6 + tileHeight / 2, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		chestSprite.setDelay(2);

		dotIcon3 = new Animation(img, tileWidth * 5, tileHeight * 6 + tileHeight / 2 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		dotIcon3.setDelay(2);

		starIcon = new Animation(img, tileWidth * 5, tileHeight << 2, tileWidth / 2, tileHeight / 2, 9, 0xF, 2);
		starIcon.setDelay(3);

		arrowSprite = new Animation(img, 0, tileHeight * 3, tileWidth, tileHeight, 5);
		arrowSprite.setDelay(2);

		downArrowFrame = new Animation(img, 0, tileHeight << 2, tileWidth, tileHeight, 5);
		downArrowFrame.setDelay(2);

		closeIcon = new Animation(img, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 2, tileWidth / 4, tileHeight / 4, 4, 0xF, 2);
		closeIcon.setDelay(2);

		pipeEffects = new Animation[4];

		// The four pipeEffects form a 2x2 arrangement starting at tile column 5.5, row 6. With
		// tileWidth and tileHeight 32, their x values are 176 and 184 and their y values are 192
		// and 200.
		pipeEffects[0] = new Animation(img, tileWidth * 5 + tileWidth / 2, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		pipeEffects[1] = new Animation(img, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		pipeEffects[2] = new Animation(img, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		pipeEffects[3] = new Animation(img, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);

		for (int i = 0; i < 4; ++i)
		{
			pipeEffects[i].setDelay(2);
		}

		// Explosion graphics come from a separate image. On any exception the stack trace is only
		// printed, and fields not yet assigned keep their previous values.
		try
		{
			Image explosionsImage = BaseGameCanvas.loadImage("explosions.png");
			// Four quarter-tile frames cut from the 2x2 quadrants of the image's top-left tile.
			explosionFrames = new Animation[4];
			explosionFrames[0] = new Animation(explosionsImage, 0, 0, tileWidth / 2, tileHeight / 2, 1);
			explosionFrames[1] = new Animation(explosionsImage, tileWidth / 2, 0, tileWidth / 2, tileHeight / 2, 1);
			explosionFrames[2] = new Animation(explosionsImage, 0, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1);
			explosionFrames[3] = new Animation(explosionsImage, tileWidth / 2, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1);

			// Begins with two full-tile frames to the right of those quadrants. The loop below
			// then adds the three frames from tile row 1.
			explosionSprite = new Animation(explosionsImage, tileWidth, 0, tileWidth, tileHeight, 2);

			Animation rowFrames = new Animation(explosionsImage, 0, tileHeight, tileWidth, tileHeight, 3);

			for (int i = 0; i < 3; ++i)
			{
				explosionSprite.addFrame(rowFrames.getFrame(i));
			}

			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/** Renders all visible elements to the display graphics */
	private final void redrawAll()
	{
		// Repaints the entire canvas by passing its full size as the clip.
		drawClipped(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
	}

	/** Renders all visible elements with the given clip rectangle applied */
	private final void drawClipped(int x, int y, int w, int h)
	{
		// The same rectangle is used as the Graphics clip and as the array that the sprite passes
		// test against.
		int[] clip = new int[]
		{ x, y, w, h };

		screenGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		// The background goes first so every later layer paints over it.
		drawBackground(x, y, w, h);

		drawSprites(true, clip);

		// The passes with true run only on canvases taller than 128 pixels. Every canvas still
		// gets the three passes with false afterwards.
		if (BaseGameCanvas.canvasHeight > 128)
		{
			drawCellEdges(true, clip);
			drawMarkers(true, clip);
		}

		drawCellEdges(false, clip);
		drawSprites(false, clip);
		drawMarkers(false, clip);

		// Edge decorations follow the open sides of border cells. The code tests bit 1 on row 0,
		// bit 2 on the last row, bit 4 on column 0 and bit 8 on the last column, and skips cells
		// of type 7.
		if (animated)
		{
			Sprite flameSprite = new Sprite(this.bonusSprite);

			this.edgeStripSprite.setIndex(1);

			for (int col = 0; col < this.columns; ++col)
			{
				if ((this.getCellOpenMask(col, 0) & 1) > 0 && this.getCellType(col, 0) != 7)
				{
					// Flames sit a quarter of bonusHeight above the board's top edge.
					flameSprite.setTop(this.boardY - bonusHeight / 4);
					flameSprite.setLeft(this.boardX + col * tileWidth);

					// Caps are painted only at the ends of a run of open cells. For open columns 2
					// to 4, index 0 is painted at column 2, and index 1 is painted one tile right
					// of each cell whose right neighbour ends the run, which here is column 4.
					if (col == 0 || (this.getCellOpenMask(col - 1, 0) & 1) <= 0 || this.getCellType(col - 1, 0) == 7)
					{
						flameSprite.layer.setIndex(0);
						flameSprite.paint(0, 0, screenGraphics);
					}

					if (col == this.columns - 1 || (this.getCellOpenMask(col + 1, 0) & 1) <= 0 || this.getCellType(col + 1, 0) == 7)
					{
						flameSprite.layer.setIndex(1);
						flameSprite.paint(tileWidth, 0, screenGraphics);
					}
				}

				if ((this.getCellOpenMask(col, this.rows - 1) & 2) > 0 && this.getCellType(col, this.rows - 1) != 7)
				{
					// Same run-end logic along the bottom edge, one boardHeightPx below the
					// top.
					flameSprite.setTop(this.boardY + this.boardHeightPx - bonusHeight / 4);
					flameSprite.setLeft(this.boardX + col * tileWidth);

					if (col == 0 || (this.getCellOpenMask(col - 1, this.rows - 1) & 2) <= 0 || this.getCellType(col - 1, this.rows - 1) == 7)
					{
						flameSprite.layer.setIndex(0);
						flameSprite.paint(0, 0, screenGraphics);
					}

					if (col == this.columns - 1 || (this.getCellOpenMask(col + 1, this.rows - 1) & 2) <= 0 || this.getCellType(col + 1, this.rows - 1) == 7)
					{
						flameSprite.layer.setIndex(1);
						flameSprite.paint(tileWidth, 0, screenGraphics);
					}
				}
			}

			Sprite glitchSprite = new Sprite(this.flagSprite);
			this.flagSprite.setIndex(0);

			for (int row = 0; row < this.rows; ++row)
			{
				if ((this.getCellOpenMask(0, row) & 4) > 0 && this.getCellType(0, row) != 7)
				{
					glitchSprite.setTop(this.boardY + row * tileHeight);
					// Flags hang a third of flagWidth left of the board. Runs go down the rows,
					// with index 0 at the run's top and index 1 one tile below the run's last
					// cell.
					glitchSprite.setLeft(this.boardX - flagWidth / 3);

					if (row == 0 || (this.getCellOpenMask(0, row - 1) & 4) <= 0 || this.getCellType(0, row - 1) == 7)
					{
						glitchSprite.layer.setIndex(0);
						glitchSprite.paint(0, 0, screenGraphics);
					}

					if (row == this.rows - 1 || (this.getCellOpenMask(0, row + 1) & 4) <= 0 || this.getCellType(0, row + 1) == 7)
					{
						glitchSprite.layer.setIndex(1);
						glitchSprite.paint(0, tileHeight, screenGraphics);
					}
				}

				if ((this.getCellOpenMask(this.columns - 1, row) & 8) > 0 && this.getCellType(this.columns - 1, row) != 7)
				{
					glitchSprite.setTop(this.boardY + row * tileHeight);
					// Right-side flags hang a third of flagWidth left of the board's right
					// edge.
					glitchSprite.setLeft(this.boardX + this.boardWidthPx - flagWidth / 3);

					if (row == 0 || (this.getCellOpenMask(this.columns - 1, row - 1) & 8) <= 0 || this.getCellType(this.columns - 1, row - 1) == 7)
					{
						glitchSprite.layer.setIndex(0);
						glitchSprite.paint(0, 0, screenGraphics);
					}

					if (row == this.rows - 1 || (this.getCellOpenMask(this.columns - 1, row + 1) & 8) <= 0 || this.getCellType(this.columns - 1, row + 1) == 7)
					{
						glitchSprite.layer.setIndex(1);
						glitchSprite.paint(0, tileHeight, screenGraphics);
					}
				}
			}
		}
		else
		{
			// Without animation each open border cell gets two plain strips one tile apart. No
			// run-end caps are drawn.
			Sprite strip = new Sprite(this.edgeStripSprite);
			// Frame 1 serves the top and bottom edges, and frame 0, set further down, serves the
			// left and right edges.
			this.edgeStripSprite.setIndex(1);

			for (int col = 0; col < this.columns; ++col)
			{
				if ((this.getCellOpenMask(col, 0) & 1) > 0 && this.getCellType(col, 0) != 7)
				{
					strip.setTop(this.boardY);
					strip.setLeft(this.boardX + col * tileWidth);
					strip.paint(0, 0, screenGraphics);
					strip.paint(tileWidth, 0, screenGraphics);
				}

				if ((this.getCellOpenMask(col, this.rows - 1) & 2) > 0 && this.getCellType(col, this.rows - 1) != 7)
				{
					strip.setTop(this.boardY + this.boardHeightPx);
					strip.setLeft(this.boardX + col * tileWidth);
					strip.paint(0, 0, screenGraphics);
					strip.paint(tileWidth, 0, screenGraphics);
				}
			}

			this.edgeStripSprite.setIndex(0);

			for (int row = 0; row < this.rows; ++row)
			{
				if ((this.getCellOpenMask(0, row) & 4) > 0 && this.getCellType(0, row) != 7)
				{
					strip.setTop(this.boardY + row * tileHeight);
					strip.setLeft(this.boardX);
					strip.paint(0, 0, screenGraphics);
					strip.paint(0, tileHeight, screenGraphics);
				}

				if ((this.getCellOpenMask(this.columns - 1, row) & 8) > 0 && this.getCellType(this.columns - 1, row) != 7)
				{
					strip.setTop(this.boardY + row * tileHeight);
					strip.setLeft(this.boardX + this.boardWidthPx);
					strip.paint(0, 0, screenGraphics);
					strip.paint(0, tileHeight, screenGraphics);
				}
			}
		}

		// Restores the full-canvas clip so later drawing is not confined to this rectangle.
		screenGraphics.setClip(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
	}

	/**
	 * Draws a preview of the board scaled into a square of the given size. Cells are size /
	 * max(columns, rows) pixels, so the longer side fills the square and the shorter side is
	 * centred. Example: size 100, 4 columns and 5 rows give 20-pixel cells and a 4-pixel margin,
	 * and drawX becomes (canvasWidth - 100) / 2 + (100 - 84) / 2, which is that value plus 8.
	 */
	private final void layoutBoard(int size)
	{
		this.areaSize = size;
		this.previewCellWidth = size / Math.max(this.columns, this.rows);
		this.cellHeight = size / Math.max(this.columns, this.rows);
		this.cellMargin = this.previewCellWidth / 5;
		this.borderInset = this.cellMargin;
		this.drawX = (BaseGameCanvas.canvasWidth - size) / 2;
		this.drawX += (size - (this.columns * this.previewCellWidth + this.borderInset)) / 2;
		this.drawY = boardTop;
		this.drawY += (boardPixelSize - (this.rows * this.cellHeight + this.borderInset)) / 2;
		// Erases the preview frame: the board square plus previewBorder on each side and 2 extra
		// pixels all round.
		this.drawBackground((BaseGameCanvas.canvasWidth - boardPixelSize - (previewBorder << 1)) / 2 - 2, boardTop - previewBorder - 2, boardPixelSize + (previewBorder << 1) + 4, boardPixelSize + (previewBorder << 1) + 4);
		screenGraphics.setClip(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
		this.drawBackground(true);
		int y = this.drawY;
		int x = this.drawX;

		for (int ty = 0; ty < this.rows; ++ty)
		{
			for (int tx = 0; tx < this.columns; ++tx)
			{
				// cellFlags is indexed by column and then row. Only its low four bits are passed
				// on as the cell's wall flags.
				this.drawWallFlags(x, y, this.cellFlags[tx][ty] & 15, false, true);
				x += this.previewCellWidth;
			}

			// Moves down one preview row and returns to the left edge.
			y += this.cellHeight;
			x = this.drawX;
		}

		this.drawBackground(false);
	}

	/** Percentage of the 300 levels that are done */
	private final int computePercentDone()
	{
		// The loop counts indexes 0 to 300 inclusive, but the total is the fixed-point 300.
		// Example: 150 done gives 150 / 300 * 100 = 50. The count is also left in levelsDone.
		int maxIdx = BaseGameCanvas.toFixed(300);
		this.levelsDone = 0;

		for (int i = 0; i <= 300; ++i)
		{
			if (this.isLevelDone(i))
			{
				++this.levelsDone;
			}
		}

		return BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(this.levelsDone), maxIdx), BaseGameCanvas.fixedOne * 100));
	}

	/**
	 * The same count as computePercentDone without the percentage. It feeds the n/300 counter on the
	 * level screen.
	 */
	private final int countLevelsDone()
	{
		this.levelsDone = 0;

		for (int i = 0; i <= 300; ++i)
		{
			if (this.isLevelDone(i))
			{
				++this.levelsDone;
			}
		}

		return this.levelsDone;
	}

	private final void showNotEnoughCashDialog()
	{
		// Setting the state first matters, because clearUpperArea then uses the random-tiled
		// background that states 13 to 15 select. The board sprite and the menu entries are
		// removed so only the message shows.
		this.screenState = 14;
		this.clearUpperArea();
		this.doneMark.remove();
		this.activeMenu.clearChildren();
		// An empty caption 2 leaves "ok" in caption 5 as the only labelled choice.
		this.updateCaption(2, "");
		this.updateCaption(5, "ok");
		this.showMessage(super.owner.getString("M_NOT_ENOUGH_CASH_FOR_HINT"));
	}

	private final void showHintConfirmDialog()
	{
		// State 13 shows a yes/no question, with "no" in caption 2 and "yes" in caption 5.
		this.screenState = 13;
		this.clearUpperArea();
		this.doneMark.remove();
		this.activeMenu.clearChildren();
		this.updateCaption(2, super.owner.getString("G_NO"));
		this.updateCaption(5, super.owner.getString("G_YES"));
		this.showMessage(super.owner.getString("M_HINT_CONFIRMATION"));
	}

	private final void showHintActivatedDialog()
	{
		// The message spans three lines joined by " \n ": the 1-based level number, the activation
		// notice and the cash left.
		this.screenState = 15;
		this.clearUpperArea();
		this.doneMark.remove();
		this.activeMenu.clearChildren();
		this.updateCaption(2, "");
		this.updateCaption(5, "ok");
		String text = super.owner.getString("G_LEVEL") + " " + (this.currentLevel + 1);
		text = text + " \n ";
		text += super.owner.getString("M_HINT_ACTIVATED");
		text += " \n ";
		text += super.owner.getString("M_CASH_REMAINING") + ": $" + this.cash;
		this.showMessage(text);
	}

	private final void drawLevelScreen()
	{
		// The reward is 25 for each cell whose type passes isPipeType, counted only while the
		// level is neither done nor revealed. Example: 6 such cells give $150. Otherwise it stays
		// 0.
		this.levelReward = 0;
		String subtitle;

		if (!this.isLevelDone(this.currentLevel) && !this.isHintRevealed(this.currentLevel))
		{
			for (int y = 0; y < this.rows; ++y)
			{
				for (int x = 0; x < this.columns; ++x)
				{
					if (isPipeType(this.getCellType(x, y)))
					{
						this.levelReward += 25;
					}
				}
			}
		}

		// Clears the whole canvas, bottom bar included, before the labels are painted.
		this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);

		TextItem label = new TextItem(this.fontSmall, this.gridLayout, super.owner.getStringOr("M_LEVEL", "LEVEL") + " " + (this.currentLevel + 1), null);
		// The header row at headerY holds the level number, the completed counter at counterX,
		// and the cash at counterX from the right edge.
		label.paint(screenGraphics, this.gameWidth / 2, headerY);

		label = new TextItem(this.fontSmall, this.leftAlign, this.countLevelsDone() + "/" + 300, null);
		label.paint(screenGraphics, counterX, headerY);

		label = new TextItem(this.fontSmall, this.cashStyle, "$" + this.cash, null);
		label.paint(screenGraphics, BaseGameCanvas.canvasWidth - counterX, headerY);

		// A fresh doneMark wraps doneMarkSprite, showing frame 0 for a done level and frame 1
		// otherwise. It is added as a layer but left hidden.
		this.doneMark = new Sprite(this.doneMarkSprite);
		if (this.isLevelDone(this.currentLevel))
		{
			this.doneMarkSprite.setIndex(0);
		}
		else
		{
			this.doneMarkSprite.setIndex(1);
		}

		this.doneMarkSprite.freeze();
		this.add(this.doneMark);
		this.doneMark.hide();

		// Subtitles go by level index ranges: tutorial groups up to index 59, then wider
		// difficulty bands. Example: currentLevel 130 falls in the range up to 169 and gets
		// M_DIF_TWO.
		if (this.currentLevel <= 2)
		{
			subtitle = super.owner.getStringOr("M_BASICS", "the basics");
		}
		else if (this.currentLevel <= 5)
		{
			subtitle = super.owner.getStringOr("M_MATCH_THREE", "the basics - match three");
		}
		else if (this.currentLevel <= 9)
		{
			subtitle = super.owner.getStringOr("M_BASICS_TELEPORTS", "the basics - teleports");
		}
		else if (this.currentLevel <= 14)
		{
			subtitle = super.owner.getStringOr("M_FIRE", "the basics - fire");
		}
		else if (this.currentLevel <= 19)
		{
			subtitle = super.owner.getStringOr("M_ICE", "the basics - ice");
		}
		else if (this.currentLevel <= 24)
		{
			subtitle = super.owner.getStringOr("M_PLANTS", "the basics - plants");
		}
		else if (this.currentLevel <= 29)
		{
			subtitle = super.owner.getStringOr("M_WIND", "the basics - wind");
		}
		else if (this.currentLevel <= 34)
		{
			subtitle = super.owner.getStringOr("M_FIRE_VS_ICE", "fire vs ice");
		}
		else if (this.currentLevel <= 39)
		{
			subtitle = super.owner.getStringOr("M_WIND_VS_PLANTS", "wind vs plants");
		}
		else if (this.currentLevel <= 44)
		{
			subtitle = super.owner.getStringOr("M_PLANTS_VS_FIRE", "plants vs fire");
		}
		else if (this.currentLevel <= 49)
		{
			subtitle = super.owner.getStringOr("M_WIND_VS_ICE", "wind vs ice");
		}
		else if (this.currentLevel <= 54)
		{
			subtitle = super.owner.getStringOr("M_ICE_VS_PLANTS", "ice vs plants");
		}
		else if (this.currentLevel <= 59)
		{
			subtitle = super.owner.getStringOr("M_FIRE_VS_WIND", "fire vs wind");
		}
		else if (this.currentLevel <= 119)
		{
			subtitle = super.owner.getStringOr("M_DIF_ONE", "amateur gold-digger");
		}
		else if (this.currentLevel <= 169)
		{
			subtitle = super.owner.getStringOr("M_DIF_TWO", "seasoned time-traveller");
		}
		else if (this.currentLevel <= 219)
		{
			subtitle = super.owner.getStringOr("M_DIF_THREE", "famous treasure-hunter");
		}
		else if (this.currentLevel <= 239)
		{
			subtitle = super.owner.getStringOr("M_TRICKSTERS", "tricksters");
		}
		else if (this.currentLevel <= 279)
		{
			subtitle = super.owner.getStringOr("M_TOUGHIES", "toughies");
		}
		else
		{
			subtitle = super.owner.getStringOr("M_CHAOS", "chaos");
		}

		label = new TextItem(this.fontLarge, this.bodyStyle, subtitle, null);
		label.paint(screenGraphics, this.gameWidth / 2, subtitleY);

		// Status text priority is hint active first, then the reward for an unfinished level, then
		// done.
		if (this.isHintRevealed(this.currentLevel))
		{
			label = new TextItem(this.fontSmall, this.bodyStyle, super.owner.getString("M_HINT_ACTIVE"), null);
		}
		else if (!this.isLevelDone(this.currentLevel))
		{
			label = new TextItem(this.fontSmall, this.bodyStyle, super.owner.getString("M_REWARD") + ": $" + this.levelReward, null);
		}
		else
		{
			label = new TextItem(this.fontSmall, this.bodyStyle, super.owner.getString("M_DONE"), null);
		}

		// The status line sits 1.5 font heights below statusBaseY. It is painted only if a further
		// half font height still ends above the top of leftPanel.
		if (statusBaseY + this.fontSmall.cellHeight + this.fontSmall.cellHeight / 2 + this.fontSmall.cellHeight / 2 < this.leftPanel.getBounds()[1])
		{
			label.paint(screenGraphics, this.gameWidth / 2, statusBaseY + this.fontSmall.cellHeight + this.fontSmall.cellHeight / 2);
		}

		// These captions are only set here and never cleared. Caption 2 offers the hint only while
		// hintsEnabled is true and the level is neither revealed nor done.
		if (this.hintsEnabled && !this.isHintRevealed(this.currentLevel) && !this.isLevelDone(this.currentLevel))
		{
			this.updateCaption(2, super.owner.getStringOr("M_HINT", "hint"));
		}

		if (this.isLevelDone(this.currentLevel))
		{
			this.updateCaption(5, super.owner.getStringOr("M_SKIP", "skip"));
		}
	}

	private final void clearUpperArea()
	{
		// Leaves the bottom bar, bottomBarHeight pixels tall, untouched.
		this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight - bottomBarHeight);
	}

	private final void drawBackground(int x, int y, int w, int h)
	{
		// Dialog and menu states get a random-tiled pattern, and every other state gets a pattern
		// aligned to the board.
		switch (this.screenState)
		{
			case 6:
			case 7:
			case 8:
			case 9:
			case 13:
			case 14:
			case 15:
			{
				screenGraphics.setClip(x, y, w, h);
				// Each layer walks the whole canvas whatever the clip, and paints only the tiles
				// that intersect it. This keeps the random sequence, and so every tile's variant,
				// the same as in a full repaint.
				random.setSeed(0L);
				int[] rc = new int[]
				{ x, y, w, h };
				Sprite tile;
				(tile = new Sprite(backgroundLayer)).setLeft(0);
				tile.setTop(0);

				// Base layer: every tile shows one of 3 variants.
				while (tile.getBounds()[1] < BaseGameCanvas.canvasHeight)
				{
					while (tile.getBounds()[0] < BaseGameCanvas.canvasWidth)
					{
						backgroundLayer.setIndex(nextInt(3));
						if (BaseGameCanvas.rectsIntersect(tile.getBounds(), rc))
						{
							tile.paint(0, 0, screenGraphics);
						}

						tile.position[0] += tileWidth;
					}

					tile.setLeft(0);
					tile.position[1] += tileHeight;
				}

				// The second layer uses a different seed. Every cell draws nextInt(4), and
				// about one in four gets one of 6 border variants.
				random.setSeed(5L);
				int tileX = 0;
				int tileY = 0;
				tile.setLeft(0);
				tile.setTop(0);

				for (; tileY < BaseGameCanvas.canvasHeight; tileY += tileHeight)
				{
					while (tileX < BaseGameCanvas.canvasWidth)
					{
						if (nextInt(4) == 0)
						{
							borderLayer.setIndex(nextInt(6));
							tile.setLayer(borderLayer);
							tile.setLeft(tileX);
							tile.setTop(tileY);
							if (BaseGameCanvas.rectsIntersect(tile.getBounds(), rc))
							{
								tile.paint(0, 0, screenGraphics);
							}

							tileX += tileWidth;
							continue;
						}

						tileX += tileWidth;
					}

					tileX = 0;
				}

				// Animated extra layer: it steps in double-tile units with a one-in-eight chance
				// per step. On a hit it repaints four base tiles and places a blankSequence frame
				// over them.
				if (animated)
				{
					Sprite baseTile = new Sprite(backgroundLayer);
					tile.setLayer(blankSequence);
					tile.setLeft(0);
					tile.setTop(0);
					int bigX = 0;

					for (int bigY = 0; bigY < BaseGameCanvas.canvasHeight; bigY += tileHeight << 1)
					{
						while (bigX < BaseGameCanvas.canvasWidth)
						{
							if (nextInt(8) == 0)
							{
								tile.setLeft(bigX);
								tile.setTop(bigY);
								if (BaseGameCanvas.rectsIntersect(tile.getBounds(), rc))
								{
									backgroundLayer.setIndex(nextInt(3));
									baseTile.setLeft(bigX);
									baseTile.setTop(bigY);
									baseTile.paint(0, 0, screenGraphics);
									baseTile.paint(tileWidth, 0, screenGraphics);
									baseTile.paint(0, tileHeight, screenGraphics);
									baseTile.paint(tileWidth, tileHeight, screenGraphics);
									blankSequence.setIndex(nextInt(2));
									tile.paint(0, 0, screenGraphics);
								}
								else
								{
									// keep the random sequence the same whether or not the tile is drawn
									nextInt(3);
									nextInt(2);
								}

								bigX += tileWidth << 1;
								continue;
							}

							bigX += tileWidth;
						}

						bigX = 0;
					}
				}

				screenGraphics.setClip(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
				return;
			}
			default:
			{
				screenGraphics.setClip(x, y, w, h);
				Sprite patternTile = new Sprite(this.backSprite);
				if (animated)
				{
					// The animated flag swaps the background layer while keeping the backSprite
					// geometry.
					patternTile.setLayer(extraLayerB);
				}

				int[] frame = this.backSprite.getBounds();
				int[] rc = new int[]
				{ x, y, w, h };
				// Tiles step by the backSprite frame size rather than by tileWidth and tileHeight.
				int stepX = frame[2];
				int stepY = frame[3];
				// The pattern is anchored to the board position so it moves with the board.
				// Example: boardX + startOffset of 40 with tileWidth 16 steps back through 24 and 8
				// to a start of -8.
				int startY = this.boardY + startOffset;
				int startX = this.boardX + startOffset;

				// step back to the first tile row and column at or above the screen origin
				for (; startY > 0; startY -= tileHeight)
				{
				}

				for (; startX > 0; startX -= tileWidth)
				{
				}

				for (; startY < BaseGameCanvas.canvasHeight; startY += stepY)
				{
					for (int tx = startX; tx < BaseGameCanvas.canvasWidth; tx += stepX)
					{
						// Seeding from x + y makes each tile's variant depend only on its
						// position, so any clip reproduces the same picture. Tiles with equal sums
						// get the same variant.
						BaseGameCanvas.setRandomSeed(tx + startY);
						patternTile.setLeft(tx);
						patternTile.setTop(startY);
						patternTile.layer.setIndex(BaseGameCanvas.nextRandom(3));
						if (BaseGameCanvas.rectsIntersect(patternTile.getBounds(), rc))
						{
							patternTile.paint(0, 0, screenGraphics);
						}
					}
				}

				return;
			}
		}
	}

	/*
	 * Draws a grid puzzle board into the shared off-screen Graphics `screenGraphics` and builds the
	 * sprites the screen uses. `drawBackground` paints coloured cells, or a gradient for empty cells.
	 * `drawSprites` and `drawPiece` paint the piece art tile by tile inside a clip rectangle.
	 * `drawCellEdges` turns each cell's low four flag bits into wall or track segments through
	 * `drawWallFlags`. `drawMarkers` paints frames on the corner grid. `updateState` must run before
	 * any drawing: it creates the buffer and graphics, builds every `Animation` for the current
	 * density, restores saved progress and then calls `startLevel`. The draw methods share
	 * `cellRect` and the static `Animation` objects, so each sets a frame index just before it
	 * paints.
	 */

	/**
	 * With `allAnim` false, paints typed cells as a two-tone block with bevels; with true, paints
	 * only empty (type 0) cells as a gradient. Cells step by `previewCellWidth` across and `cellHeight`
	 * down from `drawX`, `drawY`.
	 */
	private final void drawBackground(boolean allAnim) {
		int currentX = this.drawX;
		int currentY = this.drawY;

		int[] color = { 20, 20, 20 };
		Sprite cellSprite = new Sprite();

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				int ctyp;
				// Types 1–6 and 8–11 are painted here; 0 and 7 are skipped. For example, type 4
				// uses `darkPalette[3]` {255,112,0} for the outer rectangle and `lightPalette[3]`
				// {255,165,53} for the inner one.
				if (((ctyp = getCellType(col, row)) > 0 && ctyp < 7
						|| ctyp == 10 || ctyp == 11 || ctyp == 8 || ctyp == 9)
						&& !allAnim) {
					screenGraphics.setColor(darkPalette[ctyp - 1][0],
							darkPalette[ctyp - 1][1],
							darkPalette[ctyp - 1][2]);
					screenGraphics.fillRect(currentX, currentY, previewCellWidth,
							cellHeight);
					screenGraphics.setColor(lightPalette[ctyp - 1][0],
							lightPalette[ctyp - 1][1],
							lightPalette[ctyp - 1][2]);
					// The inner rectangle is inset by `borderInset` on every side, so twice that
					// amount comes off the width and the height.
					screenGraphics.fillRect(currentX + borderInset,
							currentY + borderInset,
							previewCellWidth - (borderInset << 1),
							cellHeight - (borderInset << 1));
					// Bevels and icons are drawn only when `areaSize` equals `boardPixelSize`.
					if (areaSize == boardPixelSize) {
						// The top and left highlight lines use the light colour still set from the
						// inner fill.
						screenGraphics.drawLine(currentX + 1, currentY,
								currentX + previewCellWidth - 2, currentY);
						screenGraphics.drawLine(currentX, currentY + 1,
								currentX, currentY + previewCellWidth - 2);
						// Darkens the outer colour by the {20,20,20} step through
						// `BaseGameCanvas.subtractColor` for the inner top and left lines, then again for
						// the outer right and bottom lines.
						int[] black = BaseGameCanvas.subtractColor(
								darkPalette[ctyp - 1], color);
						screenGraphics.setColor(black[0], black[1], black[2]);
						screenGraphics.drawLine(currentX + borderInset,
								currentY + borderInset,
								currentX + previewCellWidth - borderInset - 2,
								currentY + borderInset);

						screenGraphics.drawLine(currentX + borderInset,
								currentY + borderInset,
								currentX + borderInset,
								currentY + cellHeight - borderInset - 2);

						int[] darker = BaseGameCanvas.subtractColor(black, color);
						screenGraphics.setColor(darker[0], darker[1], darker[2]);
						screenGraphics.drawLine(currentX + previewCellWidth - 1,
								currentY + 1,
								currentX + previewCellWidth - 1,
								currentY + previewCellWidth - 2);

						screenGraphics.drawLine(currentX + 1,
								currentY + previewCellWidth - 1,
								currentX + previewCellWidth - 2,
								currentY + previewCellWidth - 1);
						// Icons are drawn only above density 8, centred on the cell.
						if (BaseCanvas.gridSize > 8) {
							cellSprite.setLayer(typeIcons[ctyp - 1]);
							cellSprite.position[0] = currentX + previewCellWidth / 2;
							cellSprite.position[1] = currentY + cellHeight / 2;

							cellSprite.paint(0, 0, screenGraphics);
						}
					}
				} else if (ctyp == 0 && allAnim) {
					screenGraphics.setColor(colorPale[0], colorPale[1], colorPale[2]);
					screenGraphics.fillRect(currentX, currentY, previewCellWidth,
							cellHeight);
					if (areaSize == boardPixelSize && areaSize == boardPixelSize) {
						int[] shade = BaseGameCanvas.subtractColor(colorPale, color);
						screenGraphics.setColor(shade[0], shade[1], shade[2]);
						// vertical gradient, darker further down
						for (int y = 0; y < cellHeight - 1; y += 2) {
							int lineY;
							// Shading comes from the absolute screen y, so the gradient runs on
							// across cell rows. At lineY 100, this line is darkened by 50 and the
							// next by 25; each channel is clamped at 0.
							int strong = (lineY = currentY + y) / 2;
							int weak = lineY / 4;
							screenGraphics.setColor(
									colorPale[0] - weak < 0 ? 0 : colorPale[0] - weak,
									colorPale[1] - weak < 0 ? 0 : colorPale[1] - weak,
									colorPale[2] - weak < 0 ? 0
											: colorPale[2] - weak);
							screenGraphics.drawLine(currentX, lineY + 1,
									currentX + previewCellWidth, lineY + 1);
							screenGraphics.setColor(
									colorPale[0] - strong < 0 ? 0 : colorPale[0] - strong,
									colorPale[1] - strong < 0 ? 0 : colorPale[1] - strong,
									colorPale[2] - strong < 0 ? 0
											: colorPale[2] - strong);
							screenGraphics.drawLine(currentX, lineY,
									currentX + previewCellWidth, lineY);
						}
					}
				}
				currentX += previewCellWidth;
			}
			currentY += cellHeight;
			// Returns to the board's left edge for the next row.
			currentX = this.drawX;
		}
	}

	/**
	 * `clip` is {x, y, width, height}; it becomes the Graphics clip and also decides which cells
	 * are drawn.
	 */
	private final void drawSprites(boolean allAnim, int[] clip) {
		// The seed is reset on every call, so `BaseGameCanvas.nextRandom` starts from the same seed each
		// time the back-sprite frames are chosen.
		BaseGameCanvas.setRandomSeed(0);
		screenGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		Sprite sprite = new Sprite();

		int tx = boardX + borderOffset;
		int ty = boardY + borderOffset;

		// Only x and y change per cell; width and height stay one tile.
		cellRect[2] = tileWidth;
		cellRect[3] = tileHeight;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				int ctyp = getCellType(x, y);
				cellRect[0] = tx;
				cellRect[1] = ty;

				if (BaseGameCanvas.rectsIntersect(clip, cellRect)) {
					// The `allAnim` pass draws every cell except type 7. Otherwise only type-7
					// cells with bit 0x400 get a back-sprite frame, one of 4, while `animated` is
					// set.
					if (ctyp != 7 && allAnim) {
						if (!altStyle) {
							drawBaseSprite(sprite, tx, ty);
						} else {
							drawPiece(sprite, tx, ty, x, y);
						}
					} else if (ctyp == 7 && (cellFlags[x][y] & 0x400) != 0
							&& animated) {
						backSprite.setIndex(BaseGameCanvas.nextRandom(4));
						sprite.setLayer(backSprite);
						sprite.setLeft(tx);
						sprite.setTop(ty);

						sprite.paint(0, 0, screenGraphics);
					}
				} else if (allAnim && BaseGameCanvas.rectsIntersect(clip,
						cellRect)) {
					if (!altStyle) {
						drawBaseSprite(sprite, tx, ty);
					} else {
						drawPiece(sprite, tx, ty, x, y);
					}
				}
				tx += tileWidth;
			}
			ty += tileWidth;
			tx = boardX + borderOffset;
		}
	}

	/**
	 * Chooses the frame as `currentLevel`/10 modulo the frame count. For example, `currentLevel` 23
	 * with 3 frames gives 2 % 3 = frame 2.
	 */
	private final void drawBaseSprite(Sprite sprite, int x, int y) {
		sprite.setLayer(backgroundLayer);
		backgroundLayer.setIndex(currentLevel / 10
				% backgroundLayer.getFrames().length);

		sprite.setLeft(x);
		sprite.setTop(y);

		sprite.paint(0, 0, screenGraphics);
	}

	/**
	 * Pieces on two-cell-wide cells paint the background first and the piece layer on top. Codes
	 * 1–3 are background frames 0–2, and 4–12 map to `borderLayer` frames 0–8.
	 */
	private final void drawPiece(Sprite sprite, int x, int y, int col, int row) {
		Animation seq = backgroundLayer;

		sprite.setLayer(seq);
		sprite.setLeft(x);
		sprite.setTop(y);

		switch (blockTypes[col][row]) {
			case 1:
			case 2:
			case 3:
				seq.setIndex(blockTypes[col][row] - 1);
				break;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				// The background frame cycles by column (`col` % 3), so neighbouring columns
				// differ.
				backgroundLayer.setIndex(col % 3);
				sprite.setLayer(backgroundLayer);
				sprite.paint(0, 0, screenGraphics);

				seq = borderLayer;
				seq.setIndex(blockTypes[col][row] - 4);
				break;
			case 13:
			case 14:
				// two-by-two piece: background under all four cells
				backgroundLayer.setIndex(col % 3);
				sprite.setLayer(backgroundLayer);
				sprite.paint(0, 0, screenGraphics);
				sprite.paint(tileWidth, 0, screenGraphics);
				sprite.paint(0, tileHeight, screenGraphics);
				sprite.paint(tileWidth, tileHeight, screenGraphics);

				x += tileWidth / 4;
				seq = blankSequence;
				seq.setIndex(blockTypes[col][row] - 13);
				break;
			case 15:
				// A full-width clip means a full redraw, in which the main cell already painted
				// the piece. In a partial redraw, the piece is repainted from its main cell so
				// that it is not lost under the clip.
				if (screenGraphics.getClipWidth() == BaseGameCanvas.canvasWidth) {
					return;
				}

				// continuation cell: find the cell that holds the piece
				int mainCol = col;
				int mainRow = row;

				// Looks left first, then up, and otherwise takes the cell diagonally up and left.
				// For example, a code 13 at (4,3) makes (5,3) draw from (4,3), one tile to the
				// left.
				if (col > 0 && isTwoPartPiece(blockTypes[col - 1][row])) {
					mainCol--;
					x -= tileWidth;
				} else if (row > 0
						&& isTwoPartPiece(blockTypes[col][row - 1])) {
					mainRow--;
					y -= tileWidth;
				} else {
					mainCol--;
					x -= tileWidth;
					mainRow--;
					y -= tileWidth;
				}

				backgroundLayer.setIndex(mainCol % 3);
				sprite.setLayer(backgroundLayer);
				sprite.paint(0, 0, screenGraphics);

				x += tileWidth / 4;
				seq = blankSequence;
				seq.setIndex(blockTypes[mainCol][mainRow] - 13);
				break;
			default:
				break;
		}

		// Final paint uses the layer chosen above and the coordinates, which may have been
		// shifted.
		sprite.setLayer(seq);
		sprite.setLeft(x);
		sprite.setTop(y);

		sprite.paint(0, 0, screenGraphics);
	}

	/**
	 * Codes 13 and 14 are the pieces that cover two by two cells.
	 */
	private static boolean isTwoPartPiece(int tileIndex) {
		return tileIndex == 13 || tileIndex == 14;
	}

	/**
	 * Each test rectangle starts `borderOffset` up and left of the tile and is `borderSize`
	 * larger, so walls that overhang the tile are still caught by the clip.
	 */
	private final void drawCellEdges(boolean allAnim, int[] clip) {
		int ty = boardY + borderOffset;
		int tx = boardX + borderOffset;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				cellRect[0] = tx - borderOffset;
				cellRect[1] = ty - borderOffset;
				cellRect[2] = tileWidth + borderSize;
				cellRect[3] = tileWidth + borderSize;

				if (BaseGameCanvas.rectsIntersect(clip, cellRect)) {
					// Only the four wall bits are passed on; `out` is always false from here.
					int flags = cellFlags[x][y] & 0xf;

					drawWallFlags(tx, ty, flags, allAnim, false);
				}
				tx += tileWidth;
			}
			ty += tileWidth;
			tx = boardX + borderOffset;
		}
	}

	// flags: 4 left, 8 right, 1 top, 2 bottom
	private final void drawWallFlags(int x, int y, int flags,
			boolean allAnim, boolean out) {

		// With `out`, bars of `colorDeep` are drawn centred on the cell edge. Otherwise `allAnim`
		// chooses tracks over walls.
		if ((flags & 4) > 0) {
			if (out) {
				drawVerticalBar(x - cellMargin / 2, y - cellMargin / 2);
			} else if (allAnim) {
				drawVerticalTrack(x - borderOffset, y + borderOffset);
			} else {
				drawVerticalWall(x - borderOffset, y + borderOffset);
			}
		}

		if ((flags & 8) > 0) {
			if (out) {
				drawVerticalBar(x + previewCellWidth - cellMargin / 2,
						y - cellMargin / 2);
			} else if (allAnim) {
				drawVerticalTrack(x - borderOffset + tileWidth,
						y + borderOffset);
			} else {
				drawVerticalWall(x - borderOffset + tileWidth,
						y + borderOffset);
			}
		}

		if ((flags & 1) > 0) {
			if (out) {
				drawHorizontalBar(x - cellMargin / 2, y - cellMargin / 2);
			} else if (allAnim) {
				drawHorizontalTrack(x + borderOffset, y - borderOffset);
			} else {
				drawHorizontalWall(x + borderOffset, y - borderOffset);
			}
		}

		if ((flags & 2) > 0) {
			if (out) {
				drawHorizontalBar(x - cellMargin / 2,
						y + previewCellWidth - cellMargin / 2);
				return;
			}
			if (allAnim) {
				drawHorizontalTrack(x + borderOffset,
						y - borderOffset + tileHeight);
				return;
			}
			drawHorizontalWall(x + borderOffset,
					y - borderOffset + tileHeight);
		}
	}

	/**
	 * With `altStyle`, frame 11 is repeated every `borderSize` pixels up to `tileWidth` −
	 * `borderSize`. For example, with width 24 and size 4 it paints 5 copies, at +0 through +16.
	 */
	private final void drawHorizontalWall(int wallX, int wallY) {
		if (altStyle) {
			Sprite wall = new Sprite(markerSprite);

			// The frame index lives on the shared `markerSprite`, which the other methods also
			// change, so it is set on every call.
			markerSprite.setIndex(11);

			int lastX = wallX + (tileWidth - borderSize);
			wall.setTop(wallY);

			for (; wallX < lastX; wallX += borderSize) {
				wall.setLeft(wallX);
				wall.paint(0, 0, screenGraphics);
			}
			return;
		}
		// Without sprites, a `colorMid` band is drawn with `colorBorder` lines along both long
		// edges.
		screenGraphics.setColor(colorMid[0], colorMid[1], colorMid[2]);
		screenGraphics.fillRect(wallX, wallY, tileWidth - borderSize,
				borderSize);
		screenGraphics.setColor(
				colorBorder[0], colorBorder[1], colorBorder[2]);
		screenGraphics.drawLine(wallX, wallY, wallX + tileWidth - borderSize,
				wallY);
		screenGraphics.drawLine(wallX,
				wallY + borderSize - 1, wallX + tileWidth - borderSize,
				wallY + borderSize - 1);
	}

	/**
	 * The vertical counterpart of `drawHorizontalWall`, using frame 2 stepped down the tile.
	 */
	private final void drawVerticalWall(int wallX, int wallY) {
		if (altStyle) {
			Sprite wall = new Sprite(markerSprite);

			markerSprite.setIndex(2);
			int lastY = wallY + (tileHeight - borderSize);
			wall.setLeft(wallX);

			for (; wallY < lastY; wallY += borderSize) {
				wall.setTop(wallY);
				wall.paint(0, 0, screenGraphics);
			}
			return;
		}
		screenGraphics.setColor(colorMid[0], colorMid[1], colorMid[2]);
		screenGraphics.fillRect(wallX, wallY,
				borderSize, tileWidth - borderSize);
		screenGraphics.setColor(
				colorBorder[0], colorBorder[1], colorBorder[2]);
		screenGraphics.drawLine(wallX, wallY,
				wallX, wallY + tileWidth - borderSize);
		screenGraphics.drawLine(wallX + borderSize - 1, wallY,
				wallX + borderSize - 1,
				wallY + tileWidth - borderSize);
	}

	/**
	 * Spans `previewCellWidth` + `cellMargin`, so that bars meeting at a corner overlap.
	 */
	private final void drawHorizontalBar(int wallX, int wallY) {
		screenGraphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
		screenGraphics.fillRect(wallX, wallY, previewCellWidth + cellMargin,
				cellMargin);
	}

	private final void drawVerticalBar(int wallX, int wallY) {
		screenGraphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
		screenGraphics.fillRect(wallX, wallY, cellMargin, previewCellWidth +
				cellMargin);
	}

	/**
	 * Walks the corner grid, which is one larger than the cell grid in each direction. With
	 * `allAnim` the position is offset by `borderPad` and owner 2 shows frame 16; otherwise it
	 * shows frame 1.
	 */
	private final void drawMarkers(boolean allAnim, int[] clip) {
		int ty = allAnim ? boardY + borderPad : boardY;
		int tx = allAnim ? boardX + borderPad : boardX;
		Sprite trackSprite = new Sprite(markerSprite);
		for (int y = 0; y < rows + 1; y++) {
			for (int x = 0; x < columns + 1; x++) {
				if (blockOwners[x][y] > 0) {
					if (allAnim) {
						markerSprite.setIndex(blockOwners[x][y] + 14);
					} else {
						markerSprite.setIndex(blockOwners[x][y] - 1);
					}
					trackSprite.setLeft(tx);
					trackSprite.setTop(ty);
					// Unlike the cell loops, the test uses the sprite's own bounds.
					if (BaseGameCanvas.rectsIntersect(trackSprite.getBounds(), clip)) {
						trackSprite.paint(0, 0, screenGraphics);
					}
				}
				tx += tileWidth;
			}
			tx = allAnim ? boardX + borderPad : boardX;
			ty += tileHeight;
		}
	}

	/**
	 * Tracks sit `borderPad` further in than walls and use frame 26, or `colorAccent` with
	 * `colorDarkest` edges when drawn without sprites.
	 */
	private final void drawHorizontalTrack(int wallX, int wallY) {
		int trackX = wallX + borderPad;
		int trackY = wallY + borderPad;

		if (altStyle) {
			Sprite wall = new Sprite(markerSprite);

			markerSprite.setIndex(26);

			int lastX = trackX + (tileWidth - borderSize);
			wall.setTop(trackY);

			for (; trackX < lastX; trackX += borderSize) {
				wall.setLeft(trackX);
				wall.paint(0, 0, screenGraphics);
			}
			return;
		}
		screenGraphics.setColor(colorAccent[0], colorAccent[1],
				colorAccent[2]);
		screenGraphics.fillRect(trackX, trackY, tileWidth - borderSize,
				borderSize);
		screenGraphics.setColor(colorDarkest[0],
				colorDarkest[1], colorDarkest[2]);
		screenGraphics.drawLine(trackX, trackY, trackX + tileWidth - borderSize,
				trackY);
		screenGraphics.drawLine(trackX, trackY + borderSize - 1,
				trackX + tileWidth - borderSize, trackY + borderSize - 1);
	}

	/**
	 * Vertical tracks use frame 17, or a `colorDim` fill when drawn without sprites.
	 */
	private final void drawVerticalTrack(int wallX, int wallY) {
		int trackX = wallX + borderPad;
		int trackY = wallY + borderPad;

		if (altStyle) {
			Sprite wall = new Sprite(markerSprite);

			markerSprite.setIndex(17);

			int lastY = trackY + (tileHeight - borderSize);
			wall.setLeft(trackX);

			for (; trackY < lastY; trackY += borderSize) {
				wall.setTop(trackY);
				wall.paint(0, 0, screenGraphics);
			}
			return;
		}
		screenGraphics.setColor(colorDim[0], colorDim[1],
				colorDim[2]);
		screenGraphics.fillRect(trackX, trackY,
				borderSize, tileWidth - borderSize);
		screenGraphics.setColor(colorDarkest[0],
				colorDarkest[1], colorDarkest[2]);
		screenGraphics.drawLine(trackX, trackY, trackX,
				trackY + tileWidth - borderSize);
		screenGraphics.drawLine(trackX + borderSize - 1, trackY,
				trackX + borderSize - 1,
				trackY + tileWidth - borderSize);
	}

	public final void updateState() {
		loadAddledImage();
		loadResources();
		// createScreenBuffer makes the buffer image once, so `backBuffer` and `screenGraphics`
		// always refer to that one image.
		backBuffer = createScreenBuffer();
		if (screenGraphics == null) {
			screenGraphics = createScreenBuffer().getGraphics();
		}
		backgroundSprite = new Animation(backBuffer);

		if (animated) {
			buildSprites();
		} else {
			// Without animation, 13 cell sprites are cut from the blocks image on a grid of
			// `tileWidth` by `tileHeight` steps, rows 0 to 4. Slot 6 is left as an empty
			// `Animation`.
			Image blocks = loadBlocksImage();
			typeAnimations = new Animation[13];

			for (int i = 0; i < 4; i++) {
				typeAnimations[i] = new Animation(blocks, tileWidth * i, 0,
						tileWidth, tileHeight, 2, 16, 127);
			}

			for (int i = 0; i < 2; i++) {
				typeAnimations[i + 4] = new Animation(blocks, tileWidth * i,
						tileHeight << 1, tileWidth, tileHeight, 2, 16, 127);
			}

			typeAnimations[5] = new Animation(blocks, tileWidth,
					tileHeight << 1, tileWidth, tileHeight, 2);

			typeAnimations[5].setDelay(2);

			typeAnimations[6] = new Animation((byte) 0);

			typeAnimations[7] = new Animation(blocks,
					tileWidth, tileHeight * 3, tileWidth, tileHeight, 1);

			typeAnimations[8] = new Animation(blocks,
					0, tileHeight * 3, tileWidth, tileHeight, 1);

			typeAnimations[8].addFrame(new BoxElement());

			// Slot 10 gets 3 frames above density 8 and 2 otherwise.
			int frames = BaseCanvas.gridSize > 8 ? 3 : 2;

			typeAnimations[9] = new Animation(blocks, tileWidth << 1,
					tileHeight * 3, tileWidth, tileHeight, 2, 16, 127);

			typeAnimations[10] = new Animation(blocks, tileWidth * 3,
					tileHeight << 1, tileWidth, tileHeight, frames, 16, 127);

			typeAnimations[10].setDelay(2);

			typeAnimations[11] = new Animation(blocks,
					0, 4 * tileHeight, tileWidth, tileHeight, 1);

			// Slots 11 and 12 are parented to the first frame of slots 9 and 5.
			typeAnimations[11].setParent(new Animation(typeAnimations[9].getFrame(0)));

			typeAnimations[12] = new Animation(blocks, tileWidth,
					4 * tileHeight, tileWidth, tileHeight, 1);

			typeAnimations[12].setParent(new Animation(typeAnimations[5].getFrame(0)));
		}

		Image tiles = addledImage;

		typeIcons = new Animation[13];
		// Fills exactly the slots `drawBackground` reads for types 1–6 and 8–11, which are indices
		// 0–5 and 7–10. Slot 8 reuses slot 4, so types 9 and 5 share an icon. Sources step in
		// `typeIconWidth` and `typeIconHeight` units from `typeIconX`, `typeIconY`.
		switch (BaseCanvas.gridSize) {
			case 8:
				for (int i = 0; i < 6; i++) {
					typeIcons[i] = new Animation((byte) 0);
				}
				break;
			case 12:
				// At density 12 the six basic icons come from one six-frame strip, not six
				// separate cuts.
				Animation iconStrip = new Animation(tiles, typeIconX, typeIconY,
						typeIconWidth, typeIconHeight, 6, 15, 3);

				for (int i = 0; i < 6; i++) {
					typeIcons[i] = new Animation(iconStrip.getFrame(i));
				}
				typeIcons[9] = new Animation(tiles,
						typeIconX + typeIconWidth * 3, typeIconY, typeIconWidth,
						typeIconHeight, 1);

				typeIcons[10] = new Animation(tiles,
						typeIconX + typeIconWidth * 3, typeIconY
								- typeIconHeight, typeIconWidth, typeIconHeight, 1);

				typeIcons[8] = typeIcons[4];

				typeIcons[7] = new Animation(tiles,
						typeIconX + typeIconWidth * 3, typeIconY
								+ typeIconHeight, typeIconWidth,
						typeIconHeight, 1);
				break;
			case 18:
				for (int i = 0; i < 6; i++) {
					typeIcons[i] = new Animation(tiles,
							typeIconX + typeIconWidth * i, typeIconY,
							typeIconWidth, typeIconHeight, 1);
				}

				typeIcons[9] = new Animation(tiles,
						typeIconX + typeIconWidth * 3, typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);

				typeIcons[10] = new Animation(tiles,
						typeIconX + (typeIconWidth << 2), typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);

				typeIcons[8] = typeIcons[4];

				typeIcons[7] = new Animation(tiles,
						typeIconX + typeIconWidth * 5, typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);
				break;
			case 24:
				for (int i = 0; i < 6; i++) {
					typeIcons[i] = new Animation(tiles,
							typeIconX + typeIconWidth * i, typeIconY,
							typeIconWidth, typeIconHeight, 1);
				}

				typeIcons[9] = new Animation(tiles,
						typeIconX + typeIconWidth * 6, typeIconY,
						typeIconWidth, typeIconHeight, 1);

				typeIcons[10] = new Animation(tiles,
						typeIconX + (typeIconWidth << 2), typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);

				typeIcons[8] = typeIcons[4];

				typeIcons[7] = new Animation(tiles,
						typeIconX + typeIconWidth * 5, typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);
				break;
			case 36:
				for (int i = 0; i < 6; i++) {
					typeIcons[i] = new Animation(tiles,
							typeIconX + typeIconWidth * i, typeIconY,
							typeIconWidth, typeIconHeight, 1);
				}

				typeIcons[9] = new Animation(tiles,
						typeIconX + typeIconWidth * 3, typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);

				typeIcons[10] = new Animation(tiles,
						typeIconX + (typeIconWidth << 2), typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);

				typeIcons[8] = typeIcons[4];

				typeIcons[7] = new Animation(tiles,
						typeIconX + typeIconWidth * 5, typeIconY
								+ typeIconHeight, typeIconWidth, typeIconHeight, 1);
				break;
			default:
				break;
		}

		// 30 frames cover every marker index used: walls 2 and 11, tracks 17 and 26, and the owner
		// frames in `drawMarkers`.
		markerSprite = new Animation(addledImage,
				0, doubleUnit, borderSize, borderSize, 30);

		plainSprite = new Animation(addledImage, rowStride, 0,
				tileWidth, tileWidth, 1);

		pieceCursorSprite = new Animation(addledImage, 0, 0,
				tileWidth, tileWidth, 4);

		holdCursorSprite = new Animation(addledImage, 0, arrowOffsetY,
				tileWidth, tileWidth, 4);

		// Both four-frame sprites share the same delay and mode.
		pieceCursorSprite.setDelay(2);
		pieceCursorSprite.setMode(1);

		holdCursorSprite.setDelay(2);
		holdCursorSprite.setMode(1);

		doneMarkSprite = new Animation(addledImage,
				doneMarkX, doneMarkY, doneMarkWidth, doneMarkHeight, 2);
		buttonSprite = new Animation(addledImage, buttonX, buttonY,
				buttonWidth, buttonHeight, 3, 16, 127);

		edgeStripSprite = new Animation(addledImage, edgeStripX,
				edgeStripY, edgeStripWidth, edgeStripHeight, 2, 16, 127);

		backSprite = new Animation(loadTileImage(), 0, 0,
				tileWidth, tileHeight, 4, 15, 2);

		backSprite.setDelay(2);

		if (animated) {
			bonusSprite = new Animation(addledImage, bonusX, bonusY,
					bonusWidth, bonusHeight, 2);

			flagSprite = new Animation(addledImage, flagX, flagY,
					flagWidth, flagHeight, 2, 16, 127);
		}

		// The banner is a text item showing "$25" in the small font, laid out in `gridLayout`.
		TextItem bitem = new TextItem(fontSmall, gridLayout, "$25", null);

		bannerSprite = new Animation(bitem);

		// Anchored at the horizontal centre of the screen, at the top, with priority 10.
		anchorSprite = new Sprite(backgroundSprite);
		anchorSprite.position[0] = BaseGameCanvas.screenWidth / 2;
		anchorSprite.setTop(0);
		anchorSprite.priority = 10;
		add(anchorSprite);

		camera = new SpriteGroup();
		add(camera);

		// The board sprite sits inside the camera group with priority 100.
		cursorSprite = new Sprite(plainSprite);
		cursorSprite.priority = 100;
		cursorSprite.delays[2] = 512;
		camera.add(cursorSprite);

		activeNodes = new Vector();
		createPanels();

		// restore saved progress, or start fresh when there is none
		try {
			// The saved record order is 38 bytes of `doneBits`, four ints (`levelsDone`,
			// `maxLevel`, `currentLevel`, `cash`), 38 bytes of `revealedBits`, then `hintsEnabled`. Any
			// exception falls back to the defaults below.
			DataInputStream stream;
			(stream = GameScreen.readRecord("addled_data")).read(doneBits, 0, doneBits.length);
			levelsDone = stream.readInt();
			maxLevel = stream.readInt();
			currentLevel = stream.readInt();
			cash = stream.readInt();
			stream.read(revealedBits, 0, revealedBits.length);
			hintsEnabled = stream.readBoolean();
			// Splits the level into digits; for example, 47 gives `digitTens` 4 and `digitOnes` 7.
			digitTens = currentLevel / 10;
			digitOnes = currentLevel - digitTens * 10;
			// Rounds up to the end of its decade: 23 becomes 29, and 40 becomes 49.
			maxLevel = maxLevel / 10 * 10 + 9;
			stream.close();
		} catch (Exception e) {
			// The default of 9 is what the rounding above gives for 0.
			maxLevel = 9;
			levelsDone = 0;
			digitOnes = 0;
			digitTens = 0;
			currentLevel = 0;
			cash = 0;
			hintsEnabled = true;
		}

		// Runs only after the saved or default state is in place.
		startLevel();
	}

	/*
	 * Runs one grid-puzzle screen. Each cell's state lives in an int flag word in cellFlags, and
	 * buildBoard turns those words into sprites in cellSprites; undo and level loading rewrite the
	 * words, and releaseCells then buildBoard must run after them. tick() advances a state machine
	 * keyed on screenState: key input, settling after a move, zoom-in and zoom-out transitions, and a
	 * frame-by-frame reward count. onDetach() handles sprite timer events, and in state 10 chains
	 * message screens by spawning blocks tagged with the next event code. The static layout sizes
	 * position the board and four arrow controls around it.
	 */
	
	/**
	 * Removes every cell sprite and the edge effect group from the scene but leaves the references
	 * in cellSprites; buildBoard then sets every cell's entry, to null where it gives no sprite.
	 */
	private final void releaseCells() {
		for (int row = 0; row < rows; row++) {
		    for (int col = 0; col < columns; col++) {
		        if (cellSprites[col][row] != null) {
		            cellSprites[col][row].remove();
		        }
		    }
		}
		if (activeEffect != null) {
			activeEffect.remove();
		}
	}
		
	
	/**
	 * Shows again each sprite hidden earlier, in the same order releaseCells removes them.
	 */
	private final void refreshCells() {
		for (int row = 0; row < rows; row++) {
		    for (int col = 0; col < columns; col++) {
		        if (cellSprites[col][row] != null) {
		            cellSprites[col][row].show();
		        }
		    }
		}
		if (activeEffect != null) {
			activeEffect.show();
		}
	}
		
	/**
	 * Rebuilds one sprite per cell from cellFlags and getCellType, in one of two modes. Animated
	 * mode wraps each sprite in a SpriteGroup with a random starting frame and event timers, then
	 * adds edge pipes; the plain mode uses bare sprites with fixed first frames. Each sprite
	 * stores the cell type in delays[2], which tick later uses to pick a pipeEffects animation.
	 */
	private final void buildBoard() {
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				int cellType = this.getCellType(col, row);
				SpriteGroup group;
				Sprite sprite;
				// Without animation, empty (0) and type-7 cells get no sprite at all.
				if (!animated && (cellType == 0 || cellType == 7)) {
					sprite = null;
				} else {
					// Marks 0x100 on every cell that reaches this branch, including animated
					// type-0 cells that end up with no sprite.
					this.cellFlags[col][row] |= 0x100;
					if (animated) {
						int type;
						// Type 7 is drawn only when its cell carries 0x400; type 0 never gets a
						// sprite.
						if ((type = this.getCellType(col, row)) != 0
								&& (type != 7 || (this.cellFlags[col][row] & 0x400) != 0)) {
							Animation anim = null;
							// Type 7 has no entry here because it is drawn from backSprite below;
							// every other type indexes typeAnimations at type - 1, so type 1 uses
							// slot 0.
							if (type != 7) {
								anim = this.typeAnimations[type - 1].copy();
							}
							// Default group priority; type 10 gets 55 so it sorts apart from the
							// other cells.
							int groupPriority = 50;
							switch (type) {
							case 11:
							case 10:
								if (type == 10) {
									groupPriority = 55;
								}
								anim.setIndex(BaseGameCanvas.nextRandom(anim
										.getFrames().length));
								break;
							case 6:
								if (BaseGameCanvas.nextRandom(2) == 0) {
									anim.setMode(0);
								}
								anim.setIndex(BaseGameCanvas.nextRandom(anim
										.getFrames().length));
								break;
							// Starts on one of the first four frames, chosen at random, so
							// neighbouring type-7 cells do not animate in step.
							case 7:
								anim = this.backSprite.copy();
								anim.setIndex(BaseGameCanvas.nextRandom(4));
								anim.freeze();
								break;
							case 12:
								anim.setIndex(4);
								anim.freeze();
								break;
							// Type 8 keeps the copy's own frame index and is not started.
							case 8:
								break;
							default:
								anim.setIndex(0);
								anim.freeze();
							}
							SpriteGroup cellGroup = new SpriteGroup();
							Sprite sp = new Sprite(anim);
							cellGroup.userData = sp;
							cellGroup.add(sp);
							int[] pos = this.cellToScreen(col, row);
							cellGroup.setLeft(pos[0]);
							cellGroup.setTop(pos[1]);
							cellGroup.priority = groupPriority;
							// The cell type travels with the group so tick can look up pipeEffects[type
							// - 1] for it.
							cellGroup.delays[2] = (short) type;
							cellGroup.setFlag(0x80, false);
							cellGroup.setFlag(0x10, false);
							cellGroup.setFlag(0x20, false);
							cellGroup.setFlag(0x4, false);
							cellGroup.setFlag(0x8, false);
							cellGroup.setFlag(0x8000, false);
							cellGroup.setFlag(0x2000, false);
							// Types 10 and 7 get a random-delay event timer (up to 95 and 1 to 128
							// ticks) that reports to this screen as event 9 or 7.
							switch (type) {
							case 10:
								anim.setIndex(0);
								anim.freeze();
								sp.setEventTimer(BaseGameCanvas.nextRandom(96),
										(byte) 9);
								sp.listener = this;
								break;
							case 7:
								sp.listener = this;
								sp.setEventTimer(
										BaseGameCanvas.nextRandom(128) + 1,
										(byte) 7);
								break;
							}
							group = cellGroup;
						} else {
							group = null;
						}
						if (group == null) {
							sprite = null;
						} else {
							this.camera.add(group);
							sprite = group;
						}
					} else {
						// Plain mode: every remaining type uses typeAnimations[type - 1] starting at
						// frame 0.
						int type = this.getCellType(col, row);
						Animation anim;
						(anim = this.typeAnimations[type - 1].copy())
								.setIndex(0);
						anim.freeze();
						Sprite sp = new Sprite(anim);
						int[] pos = this.cellToScreen(col, row);
						sp.setLeft(pos[0]);
						sp.setTop(pos[1]);
						sp.priority = 50;
						sp.userData = new int[] { col, row };
						sp.delays[2] = (short) type;
						// A type-10 cell with a connector to its left sets 0x8000, one to its
						// right sets 0x2000, and either switches it to frame 1.
						switch (type) {
						case 6:
							anim.unfreeze();
							break;
						case 10:
							// joins with a neighbouring connector on either side
							if (col > 0
									&& isConnectorType(this.getCellType(
											(col - 1), row))) {
								sp.setFlag(0x8000, true);
								anim.setIndex(1);
							}
							if (col < this.columns - 1
									&& isConnectorType(this.getCellType(
											(col + 1), row))) {
								sp.setFlag(0x2000, true);
								anim.setIndex(1);
							}
							break;
						}
						this.camera.add(sp);
						sprite = sp;
					}
				}
				cellSprites[col][row] = sprite;
			}
		}
		// Adds a pipe wherever a cell on the border lacks its edge bit and is not type 7: top 0x1,
		// bottom 0x2, left 0x4, right 0x8. Because of else-if, a one-row board checks only the top
		// edge and a one-column board only the left edge.
		if (animated) {
			activeEffect = new SpriteGroup();
			// pipes leading off the board edges
			for (int row = 0; row < this.rows; ++row) {
				for (int col = 0; col < this.columns; ++col) {
					if (row == 0 && (this.cellFlags[col][row] & 0x1) == 0
							&& this.getCellType(col, row) != 7) {
						this.addHorizontalPipe(col, row, 1);
					} else if (row == this.rows - 1
							&& (this.cellFlags[col][row] & 0x2) == 0
							&& this.getCellType(col, row) != 7) {
						this.addHorizontalPipe(col, row, -1);
					}
					if (col == 0 && (this.cellFlags[col][row] & 0x4) == 0
							&& this.getCellType(col, row) != 7) {
						this.addVerticalPipe(col, row, -1);
					} else if (col == this.columns - 1
							&& (this.cellFlags[col][row] & 0x8) == 0
							&& this.getCellType(col, row) != 7) {
						this.addVerticalPipe(col, row, 1);
					}
				}
			}
			this.add(this.activeEffect);
		}
	}

	/**
	 * Refreshes caption 5 for undo and sets caption 2 back to the reset label.
	 */
	private final void onReset() {
		updateUndoMenu();
		updateCaption(2, super.owner.getStringOr("M_RESET", "reset"));
	}
	
	// keeps the last 20 board states, newest at index 19
	private final void saveUndoState() {
		for (int i = 0; i <= 18; i++) {
			undoHistory[i] = undoHistory[i + 1];
		}
		// Copies the grid cell by cell, so later moves do not change the saved state.
		int[][] copy = new int[columns][rows];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				copy[col][row] = cellFlags[col][row];
			}
		}
		// At the cursor cell, replaces bits 4-7 with heldSprite.delays[2] (3 becomes 0x30) and
		// clears 0x100. It then copies heldSprite's 0x200 flag, so heldSprite must not be null here.
		copy[cursorCol][cursorRow] &= (0xFFFFFFFF ^ 0xF0);
		copy[cursorCol][cursorRow] |= (heldSprite.delays[2] << 4);
		copy[cursorCol][cursorRow] &= (0xFFFFFFFF ^ 0x100);
		if (heldSprite.hasFlag(0x200)) {
			copy[cursorCol][cursorRow] |= 0x200;
		} else {
			copy[cursorCol][cursorRow] &= (0xFFFFFFFF ^ 0x200);
		}
		undoHistory[19] = copy;
		updateUndoMenu();
	}

	/**
	 * Returns false when no history exists. Otherwise it restores slot 19, shifts every slot up
	 * one so the next older state becomes newest, and leaves slot 0 empty.
	 */
	private final boolean undo() {
		if (System.currentTimeMillis() - clockStartMillis > timeLimitMillis) {
			clockStartMillis = System.currentTimeMillis();
		}
		if (undoHistory[19] == null) {
			return false;
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				cellFlags[col][row] = undoHistory[19][col][row];
			}
		}
		// After one undo from a full history, slots 1..19 hold the older 19 states and slot 0 is
		// null.
		for (int i = 19; i > 0; i--) {
			undoHistory[i] = undoHistory[i - 1];
		}
		undoHistory[0] = null;
		updateUndoMenu();
		// The sprites must be rebuilt from the restored flags, and the held piece is dropped
		// because the restored grid already records it at the cursor.
		releaseCells();
		buildBoard();
		if (heldSprite != null) {
			heldSprite.remove();
			heldSprite = null;
		}
		// Input resumes only when stepPhysics has nothing further to move.
		if (!stepPhysics()) {
			resumePlay();
		}
		return true;
	}
	
	/**
	 * Blanks caption 5 when slot 19 is empty, so the undo label appears only when undo can
	 * succeed.
	 */
	private final void updateUndoMenu() {
		if ((undoHistory[19] != null ? 1 : 0) == 0) {
			updateCaption(5, "");
		} else {
			updateCaption(5, super.owner.getStringOr("M_UNDO", "undo"));
		}
	}

	/**
	 * Sets state 0 so tick polls keys again.
	 */
	private final void resumePlay() {
		cursorSprite.show();
		updateCursor();
		screenState = 0;
	}
	
	/**
	 * Stops the frame rate and starts state 8, which shrinks the board in tick.
	 */
	private final void exitToMenu() {
		if (doneMark != null) {
			doneMark.remove();
		}
		super.owner.setFrameRate(0);
		activeMenu.hide();
		screenState = 8;
	}

	/**
	 * Keeps the state from before the dialog in previousState; tick does nothing in state 11.
	 */
	private final void showResetDialog() {
		cursorSprite.hide();
		if (heldSprite != null) {
			heldSprite.hide();
		}
		showMessage(super.owner.getStringOr("M_RESET_DIALOG",
				"Are you sure you want to reset this level?"));
		updateCaption(2, super.owner.getStringOr("M_NO", "no"));
		updateCaption(5, super.owner.getStringOr("M_YES", "yes"));
		previousState = screenState;
		screenState = 11;
	}

	/**
	 * Loads currentLevel and builds the four arrow controls around it, then lays out the board at
	 * full size. An IOException from loadMap is printed and setup carries on.
	 */
	private final void startLevel() {
		screenState = 6;
		// Picks the sound to play from computePercentDone: under 100 uses levelScreenSound, only when
		// musicEnabled; otherwise achievementSound.
		if (computePercentDone() < 100) {
			BaseGameCanvas.gameScene.stopAll();
			if (musicEnabled) {
				playSoundAlone(levelScreenSound, -1);
			}
		} else {
			BaseGameCanvas.gameScene.stopAll();
			playSoundAlone(achievementSound, -1);
		}
		cursorSprite.hide();
		try {
			loadMap(currentLevel);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Shared hit region for all four arrows: a square 4 units wide centred on each sprite,
		// from -2 units to +2 units.
		int[] hitRegion = { 0 - (BaseCanvas.gridSize << 1), 0 - (BaseCanvas.gridSize << 1),
				BaseCanvas.gridSize << 2, BaseCanvas.gridSize << 2 };
		super.owner.arrowSprites[0].setRegion(hitRegion);
		super.owner.arrowSprites[2].setRegion(hitRegion);
		super.owner.arrowSprites[1].setRegion(hitRegion);
		super.owner.arrowSprites[3].setRegion(hitRegion);
		// The arrows of the level screen shown before, hidden or not, go before new ones are made.
		if (activeMenu != null) {
			activeMenu.remove();
		}
		activeMenu = new SpriteGroup();
		upArrow = new Sprite(super.owner.arrowSprites[0]);
		upArrow.position[0] = BaseGameCanvas.canvasWidth / 2;
		upArrow.delays[2] = 520;
		upArrow.listener = this;
		activeMenu.add(upArrow);
		downArrow = new Sprite(super.owner.arrowSprites[2]);
		downArrow.position[0] = BaseGameCanvas.canvasWidth / 2;
		activeMenu.add(downArrow);
		downArrow.delays[2] = 521;
		downArrow.listener = this;
		leftArrow = new Sprite(super.owner.arrowSprites[1]);
		leftArrow.position[1] = boardTop + boardPixelSize / 2;
		activeMenu.add(leftArrow);
		leftArrow.delays[2] = 518;
		leftArrow.listener = this;
		rightArrow = new Sprite(super.owner.arrowSprites[3]);
		rightArrow.position[1] = boardTop + boardPixelSize / 2;
		activeMenu.add(rightArrow);
		rightArrow.delays[2] = 519;
		rightArrow.listener = this;
		add(activeMenu);
		activeMenu.startBlink(GameScreen.blinkDelay);
		// Below 10, the arrows from arrowSprites[0] and [2] are hidden, leaving only the other
		// two.
		if (maxLevel < 10) {
			upArrow.hide();
			downArrow.hide();
		}
		drawLevelScreen();
		layoutBoard(boardPixelSize);
		layoutControls();
	}

	/**
	 * Sets each arrow a quarter unit outside the board rectangle, which measures
	 * columns*previewCellWidth by rows*previewCellWidth around leftArrow's y and upArrow's x. For
	 * example, with rows 8, previewCellWidth 20 and unit 16, the top arrow's bottom sits 80 + 4 px
	 * above centre.
	 */
	private final void layoutControls() {
		upArrow.setBottom((leftArrow.position[1] - rows * previewCellWidth / 2)
				- BaseCanvas.gridSize / 4);
		downArrow.setTop(leftArrow.position[1] + rows * previewCellWidth / 2
				+ BaseCanvas.gridSize / 4);
		leftArrow.setRight((upArrow.position[0] - columns * previewCellWidth / 2)
				- BaseCanvas.gridSize / 4);
		rightArrow.setLeft(upArrow.position[0] + columns * previewCellWidth / 2
				+ BaseCanvas.gridSize / 4);
		// The arrows are placed inside activeMenu, so the group's offset is added to put doneMark
		// in screen coordinates.
		doneMark.setBottom(downArrow.position[1] + activeMenu.position[1]);
		doneMark.setRight(rightArrow.position[0] + activeMenu.position[0]);
	}

	/**
	 * Per-frame update. It always returns true.
	 */
	public final boolean handleDefault() {
		if (animated && BaseGameCanvas.nextRandom(12) == 0) {
			// scan from a random cell for a pipe and give it an extra effect sprite
			// Scans row by row from a random cell, wrapping past the last row, and stops at the
			// first pipe cell or once it is back at the start, so each cell is checked at most
			// once.
			int startX = BaseGameCanvas.nextRandom(columns);
			int startY = BaseGameCanvas.nextRandom(this.rows);
			int x = startX;
			int y = startY;
			while (true) {
				if (isPipeType(this.getCellType(x, y))) {
					if (this.cellSprites[x][y] != null) {
						SpriteGroup group = (SpriteGroup) this.cellSprites[x][y];
						Sprite sprite;
						(sprite = new Sprite(this.pipeEffects[group.delays[2] - 1]
								.copy())).layer.setParent(null);
						// The added effect plays once, offset at random by up to about a seventh of
						// a tile from the group origin.
						sprite.layer.setLoops(1);
						sprite.position[0] = 0 - tileWidth / 7
								+ BaseGameCanvas.nextRandom(tileWidth / 7 << 1);
						sprite.position[1] = 0 - tileHeight / 7
								+ BaseGameCanvas.nextRandom(tileHeight / 7 << 1);
						group.add(sprite);
					}
					break;
				}
				++x;
				if (x < this.columns && (y != startY || x != startX)) {
					continue;
				}
				if (y == startY && x == startX) {
					break;
				}
				x = 0;
				++y;
				if (y == this.rows) {
					y = 0;
				}
				if (y == startY && 0 == startX) {
					break;
				}
				continue;
			}
		}
		switch (screenState) {
		// State 1 deliberately falls into state 0, so it polls keys as well, after first injecting
		// a pointer event when dragEnabled is on.
		case 1:
			if (dragEnabled) {
				onPointerEvent(408032, lastPointerX, lastPointerY);
			}
		case 0:
			pollKeys();
			// A cleared board in state 0 calls onPuzzleSolved immediately.
			if (screenState == 0 && isBoardEmpty()) {
				onPuzzleSolved();
				return true;
			}
			break;
		// Settling after a move is skipped while boardChanged is set. Otherwise stepPhysics and
		// shiftCells are repeated on later ticks until both report no movement.
		case 3:
			if (!boardChanged) {
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < columns; col++) {
						if (cellSprites[col][row] != null
								&& cellSprites[col][row].anchorV != null) {
							// Places one button below the lowest cell of a stack of
							// AnimatedProperties cells, or a quarter tile inside the top of the
							// highest cell of any other stack, and only for cells that fail the
							// reachability and highlight checks.
							if (cellSprites[col][row].anchorV instanceof AnimatedProperties) {
								if (!isReachable(col, row, true)
										&& !isHighlighted(col, row)
										&& (row >= rows - 1
												|| cellSprites[col][row + 1] == null || cellSprites[col][row + 1].anchorV == null)) {
									layoutSingleButton(
											cellSprites[col][row].position[0],
											cellSprites[col][row].getBottom());
								}
							} else if (!isTopReachable(col, row)
									&& (row <= 0
											|| cellSprites[col][row - 1] == null || cellSprites[col][row - 1].anchorV == null)) {
								layoutSingleButton(
										cellSprites[col][row].position[0],
										cellSprites[col][row].getBounds()[1]
												+ tileHeight / 4);
							}
						}
					}
				}
				// True means cells are still moving, so the state stays 3 for the next tick.
				if (stepPhysics()) {
					return true;
				}
				// Once nothing shifts, it clears sprites and then either resets on an empty board,
				// picks up again when boardDirty and the cursor cell is not empty, or returns to
				// input.
				if (!shiftCells()) {
					clearSprites();
					if (isBoardEmpty()) {
						onPuzzleSolved();
						return true;
					}
					int cellType = getCellType(cursorCol, cursorRow);
					if (boardDirty && isNotEmpty(cellType)) {
						pickUp(true);
					} else {
						resumePlay();
					}
				} else {
					return true;
				}
			} else {
				return true;
			}
			break;
		// animTimer guards the wait: whichever reaches zero first, animTicks or animTimer, ends
		// it, and a timeout also prints a stack trace.
		case 5:
			animTimer--;
			if (animTicks == 0 || animTimer == 0) {
				if (animTimer == 0) {
					new Exception().printStackTrace();
				}
				animTicks = -1;
				if (!shiftCells()) {
					if (isBoardEmpty()) {
						onPuzzleSolved();
						return true;
					}
					if (!boardDirty || !isNotEmpty(getCellType(cursorCol, cursorRow))) {
						resumePlay();
					} else {
						pickUp(true);
					}
				}
			}
			return true;
		// Zoom-in: each frame sets areaSize to (areaSize + 1) times scaleHigh in fixed point. The
		// +1 keeps the size growing even when the product rounds down.
		case 7: {
			int target = BaseGameCanvas.toFixed(areaSize + 1);
			int spare = 0;
			areaSize = BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(target, scaleHigh));
			if (areaSize >= boardPixelSize) {
				areaSize = boardPixelSize;
				activeMenu.startBlink(GameScreen.blinkDelay);
				layoutBoard(boardPixelSize);
				super.owner.setFrameRate(24);
				screenState = 6;
				layoutControls();
				if (doneMark != null) {
					doneMark.show();
				}
				break;
			}
			layoutBoard(areaSize);
			break;
		}
		// Zoom-out: multiplies by scaleLow without the +1. At 8 px or less it loads the level in
		// selectedLevel and switches to state 7 to grow back.
		case 8: {
			int target = BaseGameCanvas.toFixed(areaSize);
			int spare = 0;
			areaSize = BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(target, scaleLow));
			layoutBoard(areaSize);
			if (areaSize <= 8) {
				if (this.doneMark != null) {
					this.doneMark.remove();
				}
				this.currentLevel = this.selectedLevel;
				try {
					this.loadMap(this.currentLevel);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				this.drawLevelScreen();
				this.layoutBoard(this.areaSize);
				this.screenState = 7;
			}
			break;
		}
		// Grows the same way as state 7 until it reaches six tile widths, then starts play. It
		// resets the timer, builds the board, settles it and redraws the whole screen.
		case 9: {
			int target = BaseGameCanvas.toFixed(areaSize + 1);
			int spare = 0;
			areaSize = BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(target, scaleHigh));
			if (areaSize >= tileWidth * 6) {
				BaseGameCanvas.gameScene.stopAll();
				this.clockStartMillis = System.currentTimeMillis();
				if (musicEnabled) {
					playSoundAlone(gameSound, -1);
				}
				this.activeMenu.remove();
				this.areaSize = boardPixelSize;
				this.activeMenu.startBlink(GameScreen.blinkDelay);
				super.owner.setFrameRate(24);
				this.buildBoard();
				if (!this.stepPhysics() && !this.shiftCells()) {
					this.resumePlay();
				}
				this.drawBackground(0, 0, BaseGameCanvas.canvasWidth,
						BaseGameCanvas.canvasHeight);
				this.redrawAll();
				this.onReset();
			} else {
				layoutBoard(areaSize);
			}
			break;
		}
		// Each frame in state 16 moves one step of the reward count.
		case 16:
			showLevelCompleteMessage();
			break;
		case 4:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		default:
			break;
		}
		return true;
	}

	/**
	 * Timer callback from sprites. Event 102 is handled before any state; otherwise only states 5
	 * and 10 react.
	 */
	public final void onDetach(Sprite sprite) {
		switch (sprite.delays[2]) {
		// The parent group's tag counts its live children, and the group is removed when the count
		// reaches 0.
		case 102: {
			SpriteGroup group = (SpriteGroup) sprite.userData;
			group.setTag(group.getTag() - 1);
			if (group.getTag() == 0) {
				group.remove();
			}
			return;
		}
		}
		switch (screenState) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 5:
			handleEvent(sprite);
			break;
		case 0:
			break;
		case 4:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		// Event chain: 514 starts the reward, 518 counts it or finishes, 515/517/519 show
		// messages, and 516 starts the next level. Each message schedules an event that delivers the
		// next code after 96 ticks.
		case 10:
			pendingEvent = null;
			switch (sprite.delays[2]) {
			case 516:
				releaseCells();
				redrawAll();
				startLevel();
				break;
			case 515:
				showMessage(new StringBuffer()
						.append(super.owner.getStringOr("M_LEVELS", "Levels"))
						.append(" ").append(maxLevel - 8).append("-").append(maxLevel + 1)
						.append(" ").append(super.owner.getStringOr("M_UNLOCKED", "Unlocked!"))
						.toString());
				scheduleEvent(96, (short) 516);
				break;
			case 514: {
				// Starting from cash minus the reward lets the count end at cash. With cash 150
				// and reward 30, the display runs from $120 up to $150 over 31 calls.
				shownCash = cash - this.levelReward;
				this.savedBounds = new int[] { -1, -1, -1, -1 };
				this.showLevelCompleteMessage();
				this.scheduleEvent(24, (short) 518);
				break;
			}
			case 517:
				showMessage(super.owner.getStringOr("M_ALL_LEVELS_COMPLETE",
						"All Levels Complete!"));
				if (hintsCleared) {
					scheduleEvent(96, (short) 519);
				} else {
					scheduleEvent(96, (short) 516);
				}
				break;
			// With the reward counted out it finishes at once; otherwise it stops the frame rate
			// and lets state 16 count.
			case 518:
				if (levelReward <= 0) {
					finishLevel();
				} else {
					screenState = 16;
					super.owner.setFrameRate(0);
				}
				break;
			case 519:
				showMessage("Now try without hints...");
				scheduleEvent(96, (short) 516);
				break;
			}
			break;
		case 11:
			break;
		case 12:
			break;
		case 13:
			break;
		case 14:
			break;
		case 15:
			break;
		case 16:
			break;
		default:
			break;
		}
	}

	// counts the reward down into the cash total, one step per call
	private final void showLevelCompleteMessage() {
		String s1 = super.owner.getString("M_LEVEL_COMPLETE");
		String s2 = new StringBuffer().append(s1).append(" \n \n ").toString();
		String s3 = new StringBuffer().append(s2)
				.append(super.owner.getString("M_REWARD")).append(": ").toString();
		// Pads rewards below 10 with two spaces and rewards below 100 with one, so amounts up to
		// three digits line up.
		if (levelReward < 10) {
			s3 = new StringBuffer().append(s3).append("  ").toString();
		} else if (levelReward < 100) {
			s3 = new StringBuffer().append(s3).append(" ").toString();
		}
		String s4 = new StringBuffer().append(s3).append("$").append(levelReward).toString();
		String s5 = new StringBuffer().append(s4).append(" \n \n ").toString();
		showMessage(new StringBuffer().append(s5)
				.append(super.owner.getString("G_CASH")).append(": $").append(shownCash)
				.toString());
		// The reward shown is always the value before this decrement; finishLevel runs on the call
		// that shows $0.
		levelReward--;
		shownCash++;
		if (levelReward < 0) {
			finishLevel();
		}
	}

	/**
	 * Queues the next message after 152 ticks: 517 when allLevelsDone is set, 515 when levelsUnlocked is
	 * set, otherwise straight to 516.
	 */
	private final void finishLevel() {
		super.owner.setFrameRate(24);
		if (allLevelsDone) {
			scheduleEvent(152, (short) 517);
		} else if (levelsUnlocked) {
			scheduleEvent(152, (short) 515);
		} else {
			scheduleEvent(152, (short) 516);
		}
	}

	/**
	 * Copies coinIcon with a random start frame, then with even odds reverses it and with even
	 * odds switches it to mode 1, so copies do not play in step.
	 */
	private final Animation newRandomTileA() {
		Animation anim = coinIcon.copy();
		anim.setIndex(BaseGameCanvas.nextRandom(anim.getFrames().length));
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim.reverse();
		}
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim.setMode(1);
		}
		return anim;
	}

	/**
	 * Same randomisation as newRandomTileA, applied to a copy of closeIcon.
	 */
	private final Animation newRandomTileB() {
		Animation anim = closeIcon.copy();
		anim.setIndex(BaseGameCanvas.nextRandom(anim.getFrames().length));
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim.reverse();
		}
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim.setMode(1);
		}
		return anim;
	}

	/*
	 * Builds the effects drawn over the game board (bursts of tiles, stars and arrows) and the two
	 * text captions at the foot of the screen. Each effect is a Sprite added as a child, either of
	 * this canvas or of a SpriteGroup, with Property objects (AnimatedProperties, MoveEffect,
	 * Scroller, ValueOscillator) attached as its horizontal or vertical anchor to move it over time.
	 * Sprites whose listener is this screen are handled in handleEvent by their tag. That method acts
	 * on the SpriteGroup kept in the sprite's userData, then writes the tag into the group's
	 * delays[2], so the next event for that group branches on the previous one. The static sizes
	 * (tileWidth, tileHeight, touchZoneWidth, bottomBarHeight, motionMaxSpeed, motionAcceleration) and screenGraphics
	 * are shared by all instances and must hold real values before any layout or caption method runs;
	 * createPanels must run before updateCaption.
	 */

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
        this.add(s);
        // Limits leave half a tile of room beyond each canvas edge, so a tile can drift partly
        // off-screen before being stopped.
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        // The short lifetime separates this burst from layoutGridThree, whose tiles get no
        // lifetime.
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        // The vertical value is negative for the top row and doubled for the centre column:
        // -scale/3 here against -scale/6 for the top corners.
        prop.setValue(10220220,0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 3*BaseGameCanvas.fixedOne));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);

        s = new Sprite(centerX - (tileWidth / 6), centerY - (tileHeight / 6), newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        // Only off-centre columns get a horizontal MoveEffect; its sign matches the column
        // (negative left, positive right).
        MoveEffect moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 6), centerY - (tileHeight / 6), newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX - (tileWidth / 6), centerY, newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX + (tileWidth / 6), centerY, newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);


        // The middle tile has a vertical value of 0 and no horizontal effect, so only the second
        // and third AnimatedProperties values affect it.
        s = new Sprite(centerX, centerY, newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);


        s = new Sprite(centerX - (tileWidth / 6), centerY + (tileHeight / 6), newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne*6));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne*6));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 6), centerY + (tileHeight / 6), newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne * 6));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne * 6));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX, centerY + (tileHeight / 6), newRandomTileB());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        s.setLifetime((short)12);
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne * 3));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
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
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 3*BaseGameCanvas.fixedOne));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);

        s = new Sprite(centerX - (tileWidth / 3), centerY - (tileHeight / 3), newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        MoveEffect moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 3), centerY - (tileHeight / 3), newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX - (tileWidth / 3), centerY, newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX + (tileWidth / 3), centerY, newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), 6*BaseGameCanvas.fixedOne));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX, centerY, newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, 0);
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);


        s = new Sprite(centerX - (tileWidth / 3), centerY + (tileHeight / 3), newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne*6));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne*6));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);

        s = new Sprite(centerX + (tileWidth / 3), centerY + (tileHeight / 3), newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220,BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne * 6));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);
        moveEffect = new MoveEffect(s);
        moveEffect.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne * 6));
        moveEffect.setValue(21100211, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        s.setAnchorH(moveEffect);


        s = new Sprite(centerX, centerY + (tileHeight / 3), newRandomTileA());
        this.add(s);
        s.setLimits(0 - (tileWidth / 2), 0 - (tileWidth / 2),
                   BaseGameCanvas.canvasWidth + (tileWidth / 2), BaseGameCanvas.canvasHeight + (tileHeight / 2));
        s.lockVertical();
        s.lockHorizontal();
        prop = new AnimatedProperties(s);
        prop.setValue(10220220, BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne * 3));
        prop.setValue(21100210, BaseGameCanvas.fixedMul(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.fixedOne / 20));
        prop.setValue(21100212, BaseGameCanvas.toFixed(BaseCanvas.gridSize) / 2);
        s.setAnchorV(prop);

    }

    /**
     * Adds one star at the given point that plays through once with delay 2 and is driven by a
     * vertical Scroller. Does nothing when animations are off.
     */
    private final void layoutSingleButton(int centerX, int centerY) {
        if (!animated) {
            return;
        }

        Sprite s = new Sprite(centerX, centerY, starIcon.copy());
        // Detaching the copied animation from its parent and limiting it to one loop makes the
        // star play once instead of following the shared starIcon.
        s.layer.setParent(null);
        s.layer.setLoops(1);
        s.layer.setDelay(2);
        Property prop = new Scroller(s, 16);
        prop.setValue(10220220, 0 - BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(BaseCanvas.gridSize), BaseGameCanvas.toFixed(18)));
        // motionMaxSpeed is handed to the Scroller as well, the same value addFrame passes.
        prop.setValue(905072, motionMaxSpeed);
        s.setAnchorV(prop);
        this.add(s);
    }

    /**
     * Places three one-shot stars: one a quarter tile above the centre and two a third of a tile
     * to either side. Unlike layoutSingleButton, it does not check the animated flag.
     */
    private final void layoutThreeButtons(int centerX, int centerY) {
        Sprite s;

        /* Star above the centre */
        s = new Sprite(centerX, centerY - tileHeight/4, starIcon.copy());
        s.layer.setParent((Animation)null);
        s.layer.setLoops(1);
        // The integer division happens before toFixed, so scale 24 gives 3 here and 2 for the side
        // stars (24/9); scale 8 gives 0 for both.
        addFrame(s, 0 - BaseGameCanvas.toFixed(BaseCanvas.gridSize / 8));
        this.add(s);

        /* Star to left */
        s = new Sprite(centerX - tileWidth/3, centerY, starIcon.copy());
        s.layer.setParent((Animation)null);
        s.layer.setLoops(1);
        addFrame(s, 0 - BaseGameCanvas.toFixed(BaseCanvas.gridSize / 9));
        // The left star's oscillator starts from the negative value and the right star's from the
        // positive one, so the two mirror each other around the centre.
        addOutline(s, 0 - BaseGameCanvas.toFixed(BaseCanvas.gridSize / 9), BaseGameCanvas.toFixed(BaseCanvas.gridSize));
        this.add(s);

        /* Star to right */
        s = new Sprite(centerX + tileWidth/3, centerY, starIcon.copy());
        s.layer.setParent((Animation)null);
        s.layer.setLoops(1);
        addFrame(s, 0 - BaseGameCanvas.toFixed(BaseCanvas.gridSize / 9));
        addOutline(s, BaseGameCanvas.toFixed(BaseCanvas.gridSize / 9), BaseGameCanvas.toFixed(BaseCanvas.gridSize));
        this.add(s);
    }

    /**
     * Attaches a horizontal Scroller that holds the sprite within a small band around its current
     * x. The band is max(1, scale/18) each way, e.g. scale 36 gives ±2 px, while scale 12 gives 0
     * and is raised to 1. It then starts a 12-tick event timer carrying eventTag and makes this
     * screen the listener.
     */
    private final void attachSlider(Sprite sp, int timerTicks, byte eventTag) {
        Property prop = new Scroller(sp, 15);
        prop.setValue(3, BaseCanvas.gridSize/6);
        // Bounds are taken from position[0] at the time of the call, so the sprite must already be
        // placed.
        prop.setValue(1, sp.position[0] - Math.max(1, BaseCanvas.gridSize/18));
        prop.setValue(0, sp.position[0] + Math.max(1, BaseCanvas.gridSize/18));
        prop.setValue(10220222, 127);
        sp.setAnchorH(prop);
        sp.setEventTimer(12, eventTag);
        sp.listener = this;
    }

    /**
     * Gives a sprite a vertical Scroller with the given value, motionMaxSpeed and a quarter of
     * motionAcceleration. It also clamps the sprite to the visible canvas and locks it vertically.
     */
    private static void addFrame(Sprite sp, int maxval) {
        Property prop = new Scroller(sp, 16);
        prop.setValue(10220220, maxval);
        prop.setValue(905072, motionMaxSpeed);
        prop.setValue(905071, motionAcceleration/4);
        sp.setLimits(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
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

        if (!animated) {
            // Even with animations off, the tag is written into delays[2] so that state keeps
            // moving forward without spawning effects.
            event.delays[2] = (short)event.getTag();
            return;
        }

        // Clearing the listener stops further callbacks from this sprite; only case 10 sets it
        // again.
        event.listener = null;
        // userData must hold a SpriteGroup; the cast fails for any other type.
        SpriteGroup partner = (SpriteGroup)event.userData;
        switch(event.getTag()) {
            case 0:
                if (partner == null) {
                    System.out.println("Implemented null partner hack!!!");
                    return;
                }
                // Branches on the tag stored by the previous event for this group, not on the
                // current one.
                switch (partner.delays[2]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Values 1 to 4 show a rising frame and banner, then an explosion that
                        // plays once with delay 3 at the group's position.
                        drawPartnerMarks(partner);
                        if (partner.delays[2] > 4 && partner.delays[2] != 9) {
                            partner.delays[2] = (short)event.getTag();
                            return;
                        }
                        Animation anim = explosionSprite.copy();
                        anim.setLoops(1);
                        anim.setDelay(3);
                        add(new Sprite(partner.position[0],partner.position[1],anim));
                        partner.delays[2] = (short)event.getTag();
                        return;

                    case 5:
                    case 9:
                        // Previous tag 5 or 9 replaces the group's children with a fresh
                        // layoutGridThree burst, centred on the group.
                        partner.clearChildren();
                        layoutGridThree(partner.position[0], partner.position[1]);
                        partner.delays[2] = (short)event.getTag();
                        return;

                    default:
                        partner.delays[2] = (short)event.getTag();
                        return;
                }

            // Tag 6 replaces the group's contents with a copy of typeAnimations[5].
            case 6:
                partner.clearChildren();
                temp = new Sprite(typeAnimations[5].copy());
                partner.add(temp);
                break;

            case 8:
                partner.clearChildren();
                // Unlike case 6, the Animation in typeAnimations[7] is passed as it is rather than
                // copied.
                temp = new Sprite(typeAnimations[7]);
                partner.add(temp);
                break;

            case 10:
                Animation arrowAnim;
                event.layer.unfreeze();
                // A sprite whose delays[2] is 12 is armed again with a 24-tick timer under tag 10,
                // so this case runs once more for it.
                if (event.delays[2] == 12) {
                    event.setEventTimer(24, (byte)10);
                    event.listener = this;
                }

                // Flags 32 and 16 each spawn one arrow and are cleared at once, so an arrow
                // appears at most once per flag set. Each arrow is tagged 10 and listened to, so
                // its end returns here and lowers animTicks.
                if (partner.hasFlag(32)) {
                    partner.setFlag(32, false);
                    Sprite sp = new Sprite(downArrowFrame.copy());
                    arrowAnim = new Animation(downArrowFrame.getFrame(4));
                    sp.layer.setLoops(1);
                    sp.layer.setParent(arrowAnim);
                    sp.setTag(10);
                    sp.listener = this;
                    sp.userData = partner;
                    // The down arrow's left edge is a quarter tile right of the partner's x; at
                    // scale 36 it moves 4 px further right.
                    sp.setLeft(partner.getFirstSprite().position[0] + tileWidth/4);
                    if (BaseCanvas.gridSize == 36) {
                        sp.position[0] += 4;
                    }
                    // 101 marks the down arrow and 100 the side arrow; neither is 12, so these
                    // arrows do not set the timer again when they finish.
                    sp.delays[2] = 101;
                    partner.add(sp);
                    animTicks++;
                }
                if (partner.hasFlag(16)) {
                    partner.setFlag(16, false);
                    Sprite sp = new Sprite(arrowSprite.copy());
                    arrowAnim = new Animation(arrowSprite.getFrame(4));
                    sp.layer.setLoops(1);
                    sp.layer.setParent(arrowAnim);
                    sp.setTag(10);
                    sp.listener = this;
                    sp.userData = partner;
                    // The side arrow's right edge is a quarter tile left of the partner's x,
                    // mirroring the down arrow; at scale 36 it moves 4 px further left.
                    sp.setRight(partner.getFirstSprite().position[0] - tileWidth/4);
                    if (BaseCanvas.gridSize == 36) {
                        sp.position[0] -= 4;
                    }
                    sp.delays[2] = 100;
                    partner.add(sp);
                    animTicks++;
                }
                break;

            default:
                break;
        }
         // The current tag becomes the state that case 0 of the next event branches on.
         partner.delays[2] = (short)event.getTag();
         return;
    }



    /**
     * For a stored state of 1 to 4, adds two sprites at the group's position: the matching
     * explosionFrames entry (index state minus one, so 0 to 3) and the banner. Each is pushed
     * upward by its own Scroller, the frame by scale/2 and the banner by scale/3. Their vertical
     * limit is one tile height above the top edge, so they leave the screen before stopping.
     */
    private final void drawPartnerMarks(Sprite partner) {
        Scroller hPush;
        if (partner.delays[2] <= 4) {
            Sprite check = new Sprite(partner.position[0], partner.position[1], explosionFrames[partner.delays[2] - 1]);
            this.add(check);
            hPush = new Scroller(check,16);
            hPush.setValue(3, 0 - BaseCanvas.gridSize/2);
            check.setAnchorV(hPush);
            check.setLimits(0, 0-tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            check.lockVertical();
            check =  new Sprite(partner.position[0], partner.position[1], bannerSprite);
            this.add(check);
            hPush = new Scroller(check,16);
            hPush.setValue(3, 0 - BaseCanvas.gridSize/3);
            check.setAnchorV(hPush);
            check.setLimits(0, 0-tileHeight, Integer.MAX_VALUE, Integer.MAX_VALUE);
            check.lockVertical();
        }
    }


    /**
     * Builds the left and right caption panels, each a SpriteGroup holding one sprite that renders
     * a TextItem whose text starts empty. Both sprites sit on gameHeight plus a small shift per
     * scale: 0 at scale 8, -1 at 12, -4 at 18 and 24, and -6 for any other scale.
     */
    private final void createPanels() {
        int adjustY;

        switch(BaseCanvas.gridSize) {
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
        s.position[0] = touchZoneWidth/2 + 2;
        s.setBottom(this.gameHeight + adjustY);
        leftPanel.add(s);

        rightCaption = new TextItem(captionFont, captionStyle, "", null);
        rightPanel = new SpriteGroup();
        s = new Sprite(new Animation(rightCaption));
        // The right caption mirrors the left one, half a cell plus 2 px back from gameWidth.
        s.position[0] = gameWidth - touchZoneWidth/2 - 2;
        s.setBottom(this.gameHeight + adjustY);
        rightPanel.add(s);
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
        screenGraphics.setClip(0,0,BaseGameCanvas.canvasWidth,BaseGameCanvas.canvasHeight);
        // Screens 116 px high or less show no captions, and the text is not stored either.
        if (BaseGameCanvas.canvasHeight <= 116) {
            return;
        }

        if (side == 2) {
            infoPanel.setText(text);
            if (text.length() > 0) {
                int[] cr = {2,BaseGameCanvas.canvasHeight - bottomBarHeight - 2,touchZoneWidth,bottomBarHeight};
                fillTiledArea(screenGraphics, cr);
                leftPanel.paint(0, captionOffsetY, screenGraphics);
            }
            else {
                drawBackground(0,BaseGameCanvas.canvasHeight - bottomBarHeight - 4,touchZoneWidth + 8, bottomBarHeight +8);
                // After the background is redrawn, the same larger box goes through drawClipped,
                // so the cleared area is covered by both calls.
                drawClipped(0,BaseGameCanvas.canvasHeight - bottomBarHeight - 4,touchZoneWidth + 8, bottomBarHeight+8);
            }
            return;
        }

        // Any side other than 2 lands here, so the right panel is the fallback for unexpected side
        // values.
        rightCaption.setText(text);
            if (text.length() > 0) {
                // The right box keeps a 2 px gap from the right edge, matching the 2 px gap the
                // left box keeps from the left edge.
                int[] cr = {BaseGameCanvas.canvasWidth - touchZoneWidth - 2,BaseGameCanvas.canvasHeight - bottomBarHeight - 2,touchZoneWidth, bottomBarHeight};
                fillTiledArea(screenGraphics, cr);
                rightPanel.paint(0, captionOffsetY, screenGraphics);
            }
            else {
                drawBackground(BaseGameCanvas.canvasWidth - touchZoneWidth - 8,BaseGameCanvas.canvasHeight - bottomBarHeight - 4, touchZoneWidth + 8, bottomBarHeight+8);
                drawClipped(BaseGameCanvas.canvasWidth - touchZoneWidth - 8,BaseGameCanvas.canvasHeight - bottomBarHeight - 4,touchZoneWidth + 8, bottomBarHeight+8);
            }
    }

	/*
	 * Draws and drives a grid board screen: it paints a tiled, framed text panel over the board,
	 * reacts to sprite callbacks for particles, strips and cell animations, and turns pointer input
	 * into key codes. Static fields hold colours, tile sizes and four sound handles shared by every
	 * instance; loadResources fills the handles, which dispose later hands to GameScreen.playSound
	 * through playSoundAlone. Each sprite callback (isActive, onEvent, onChange, onLayerChange) first reads
	 * sprite.delays[2] as a kind code and then branches on screenState, so one sprite can act
	 * differently from state to state. Pointer releases end in onKey calls, so touch input goes
	 * through the same key handling as the keypad.
	 */

    /**
     * Builds a text box for text, centres it horizontally and puts its top a third of the way
     * down the free height, e.g. gameHeight 300 and box height 120 give top 60. In state 16 the
     * background is always filled over the first captured bounds, so later texts repaint the same
     * region. The cells and the effect are hidden afterwards so they no longer draw over the
     * panel.
     */
    private void showMessage(String text) {
        // Opens the clip to the whole canvas, because fillTiledArea only restores whatever clip it
        // finds.
        screenGraphics.setClip(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
        BoxElement helpBox = new TextItem(fontMain, super.owner.getMenuStyle(),
                text, new int[]{
                borderPad, borderPad, borderPad, borderPad});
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
                if (cellSprites[c][r] != null) {
                    cellSprites[c][r].hide();
                }
            }
        }
        if (activeEffect != null) {
            activeEffect.hide();
        }
    }

    /**
     * Frames screenArea with two one-pixel lines: the area grown by 2 is filled with borderColor,
     * then the area grown by 1 with innerBorderColor. For example, (10,20,100,50) gives (8,18,104,54)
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
        graphics.setColor(innerBorderColor[0], innerBorderColor[1], innerBorderColor[2]);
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
        // Fills row by row until past ey; each row starts at the area's left edge.
        while (sy - border < ey) {
            while (sx - border < ex) {
                buttonSprite.paint(graphics, sx, sy);
                sx += buttonSprite.getBounds()[2];
            }
            sy += buttonSprite.getBounds()[3];
            sx = screenArea[0];
        }
        sx = screenArea[0];
        // The top strip is painted at top + border with frame 0.
        sy = screenArea[1] + border;
        buttonSprite.setIndex(0);
        while (sx - border < ex) {
            buttonSprite.paint(graphics, sx, sy);
            sx += buttonSprite.getBounds()[2];
        }
        sx = screenArea[0];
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
     * Runs loadResources for its side effects and always returns false.
     */
    public final boolean isVisible() {
        loadResources();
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
        // gameSound handle if musicEnabled. States 6 to 9 play the levelScreenSound handle when
        // computePercentDone is under 100, again only if musicEnabled, and otherwise play achievementSound
        // in any case; for example state 7 at 100 percent plays achievementSound. Other states do nothing.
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
                if (musicEnabled) {
                    playSoundAlone(gameSound, -1);
                    return;
                }
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                if (computePercentDone() < 100) {
                    BaseGameCanvas.gameScene.stopAll();
                    if (musicEnabled) {
                        playSoundAlone(levelScreenSound, -1);
                        return;
                    }
                    return;
                }
                BaseGameCanvas.gameScene.stopAll();
                playSoundAlone(achievementSound, -1);
                return;
            default:
                return;
        }
    }

    /**
     * Stopping first leaves only the new sound running; callers pass -1 or 1 as flags.
     */
    private static void playSoundAlone(int id, int flags) {
        BaseGameCanvas.gameScene.stopAll();
        GameScreen.playSound(id, flags);
    }

    /*
     * Event Handling
     */
    public final void onLayerChange(Sprite sprite) {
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
                        // Kind 512 in state 4 snaps heldSprite onto cursorSprite, then may spawn
                        // particles in a full-canvas group placed at the board origin; heldSprite
                        // kinds 5 and 9 use chestSprite, 6 and 13 use dotIcon3, and others use
                        // defaultSet.
                        if (heldSprite != null) {
                            heldSprite.position[0] = cursorSprite.position[0];
                            heldSprite.position[1] = cursorSprite.position[1];
                            if (animated) {
                                Animation particleAnimation;
                                switch (heldSprite.delays[2]) {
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
                                add(group);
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
                                    particle.setBottom(heldSprite.getBottom() - group.getBounds()[1]);
                                    particle.position[0] = heldSprite.getBounds()[0] + tileWidth / 4 + BaseGameCanvas.nextRandom(tileWidth / 2) - group.getBounds()[0];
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
                                    group.add(particle);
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
                                dragEnabled = false;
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
                                cursorSprite.listener = null;
                                if (heldSprite == null) {
                                    resumePlay();
                                    pollKeys();
                                    return false;
                                }
                                heldSprite.position[0] = cursorSprite.position[0];
                                heldSprite.position[1] = cursorSprite.position[1];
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
                handleEvent(((SpriteGroup) sprite).getFirstSprite());
                sprite.listener = null;
                sprite.remove();
                break;
            case 2:
                // Gives the child a lifetime of 7 and adds a strip of kind 105, tileHeight / 7
                // high, along the top edge; isActive then grows it downward by its tag, e.g.
                // tileHeight 28 gives a 4-pixel strip growing 4 per call.
                Sprite topChild = group.getFirstSprite();
                topChild.setLifetime((short) 7);
                topChild.listener = this;
                SpriteGroup topStrip = new SpriteGroup();
                topStrip.delays[2] = 105;
                topStrip.listener = this;
                topStrip.setTag(tileHeight / 7);
                Sprite topImage = new Sprite(typeAnimations[8]);
                topStrip.add(topImage);
                topStrip.setBounds(topImage.getBounds()[0], topImage.getBounds()[1], tileWidth, tileHeight / 7);
                group.add(topStrip);
                break;
            case 3:
                // Same as case 2, but the strip sits on the bottom edge and, as kind 106, grows
                // upward.
                Sprite bottomChild = group.getFirstSprite();
                bottomChild.setLifetime((short) 7);
                bottomChild.listener = this;
                SpriteGroup bottomStrip = new SpriteGroup();
                bottomStrip.delays[2] = 106;
                bottomStrip.listener = this;
                bottomStrip.setTag(tileHeight / 7);
                Sprite bottomImage = new Sprite(typeAnimations[8]);
                bottomStrip.add(bottomImage);
                bottomStrip.setBounds(bottomImage.getBounds()[0], bottomImage.getBottom() - tileHeight / 7, tileWidth, tileHeight / 7);
                group.add(bottomStrip);
                break;
            case 5:
                spawnCellSprite(group, group.getFirstSprite());
                return;
            case 6:
                // Swaps in a copy of animation 11 parented to its frame 4, playing once, and marks
                // the child with kind and tag 12.
                Sprite child = group.getFirstSprite();
                child.setLayer(typeAnimations[11].copy());
                Animation anim = new Animation(typeAnimations[11].getFrame(4));
                anim.freeze();
                child.layer.setParent(anim);
                child.layer.setLoops(1);
                child.delays[2] = 12;
                child.setTag(12);
                child.listener = this;
                child.userData = group;
                return;
            case 7:
                // Cases 7 and 8 alternate: 7 pauses with a random mode and direction and schedules
                // event 8; 8 picks a random frame, restarts and schedules event 7 after a longer
                // random wait.
                sprite.layer.unfreeze();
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
                sprite.layer.freeze();
                sprite.setEventTimer(BaseGameCanvas.nextRandom(512) + 1, (byte) 7);
                return;
            case 9:
                // Cases 9 and 10 alternate: 9 pauses for 12 ticks; 10 restarts at frame 0 and
                // schedules the next pause 96 ticks plus a random offset drawn with bound 128
                // later.
                sprite.layer.unfreeze();
                sprite.setEventTimer(12, (byte) 10);
                return;
            case 10:
                sprite.layer.setIndex(0);
                sprite.layer.freeze();
                sprite.setEventTimer(BaseGameCanvas.nextRandom(128) + 96, (byte) 9);
                return;
            default:
                break;
        }
        // Cases 1, 2, 3 and unknown actions reach this point: the group is centred between the
        // values of keys 1 and 0 and its anchor is dropped, e.g. 40 and 100 give x 70. The caught
        // exception turns a null group or anchor into a no-op.
        try {
            Property prop = group.anchorH;
            group.position[0] = prop.getValue(1) + (prop.getValue(0) - prop.getValue(1)) / 2;
            group.setAnchorH(null);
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
            activeMenu.startBlink(GameScreen.blinkDelay);
        }
        dispose();
    }

    public final void loadResources() {
        // Both name sets fill the same four handles that dispose reads.
        if (!altStyle) {
            gameSound = super.owner.loadSound("gym");
            levelScreenSound = super.owner.loadSound("spf");
            solvedSound = super.owner.loadSound("smsg");
            achievementSound = super.owner.loadSound("otj");
        } else {
            gameSound = super.owner.loadSound("meteorz");
            levelScreenSound = super.owner.loadSound("hoodies");
            solvedSound = super.owner.loadSound("battle");
            achievementSound = super.owner.loadSound("battle");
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
                dragEnabled = false;
                int[] cellPos = screenToCell(x, y);
                if (y - anchorSprite.getBounds()[1] - boardY <= 0 ||
                        cellPos[0] < 0 || cellPos[1] < 0 ||
                        cellPos[0] >= columns || cellPos[1] >= rows) {
                    return false;
                }
                return true;
            case 408032:
                lastPointerX = x;
                lastPointerY = y;
                // Only after a state-0 cell tap: dragging left of the cursor cell sends key 2,
                // past its right edge key 5.
                if (screenState == 1 && dragEnabled) {
                    int[] coords = cellToScreen(cursorCol, cursorRow);
                    if (x < coords[0]) {
                        onKey(Canvas.LEFT);
                    } else if (x > coords[0] + tileWidth) {
                        onKey(Canvas.RIGHT);
                    }
                }
                return true;
            case 408033:
                lastPointerX = x;
                lastPointerY = y;
                // The bottom-bar corners send 42 on the left and 35 on the right in every state,
                // e.g. a 240x320 canvas with bar 30 and zone 40 maps a tap at (20,300) to 42.
                if (y >= BaseGameCanvas.canvasHeight - bottomBarHeight && x < touchZoneWidth) {
                    onKey(Canvas.KEY_STAR);
                    return true;
                } else if (y >= BaseGameCanvas.canvasHeight - bottomBarHeight && x > BaseGameCanvas.canvasWidth - touchZoneWidth) {
                    onKey(Canvas.KEY_POUND);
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
                        onKey(Canvas.FIRE);
                        dragEnabled = true;
                        return true;
                    }
                } else if (screenState == 1) {
                    onKey(Canvas.FIRE);
                    return true;
                } else if (screenState == 6) {
                    // In state 6 only taps inside the box between leftArrow and rightArrow, and
                    // between the overlay bottom and the bottom bar bottom, send key 8.
                    if (x > leftArrow.getRight() && x < rightArrow.getBounds()[0] &&
                            y > upArrow.getBottom() && y < downArrow.getBottom()) {
                        onKey(Canvas.FIRE);
                    }
                } else if (screenState == 10 || screenState == 16) {
                    onKey(Canvas.FIRE);
                    return true;
                }
                break;
        }
        // Releases not handled above, and all other event types, go to the base canvas.
        return super.onPointerEvent(type, x, y);
    }
}
