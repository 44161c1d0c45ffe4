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
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler
{

	/**
	 * Cached result of loadAddledImage. It stays null if loading threw.
	 */
	private static Image tileImage;
	private static Image blocksImage;
	/**
	 * Play clock fields. The limit defaults to 60000 ms, which is one minute.
	 */
	private long elapsedMillis = 0L;
	private long timeLimitMillis = 60000L;

	/**
	 * Picks which of the two colour sets initLayout builds.
	 */
	private static boolean altStrings = true;
	/**
	 * Picks blocks_redux.png over blocks.png. It is read only on the first successful
	 * loadBlocksImage call, because the image is cached after that.
	 */
	public static boolean animated = true;
	private static boolean actionEnabled = true;
	private static int boardWidth;
	private static int boardHeight;
	private static int frameCount2;
	private static int failFrame;

	/**
	 * These colours are RGB triples with one int per channel, in the range 0 to 255. initLayout
	 * fills them, so they stay null until it runs.
	 */
	private static int[] borderColor;
	private static int[] cellIndexes;
	private static int[] colorAccent;
	private static int[] colorBorder;

	private static int[] colorPale;
	private static int[] colorDeep;
	private static int[] colorMid;
	private static int[] colorDim;
	private static int[] colorDarkest;

	/**
	 * Eleven RGB triples indexed in step with darkPalette. Entry 6 is black in both tables.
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
	private static int panelHeight;
	private static int bombCount;
	private static int bannerY;
	private static int flagCount;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth;
	private static int buttonHeight;
	private static int cellPixels;
	private static int bottomBarHeight;
	private static int dialogOffset;
	private static int dialogY;
	private static int dialogWidth;
	private static int buttonRowY;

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
	public static int maxCells;
	public static int startOffset;
	public static int moveLimit;
	public static int boardLeft;
	private static int hudHeight;
	private static int hudY;
	private static int cursorWidth;
	private static int cursorHeight;
	private static int gridStep;
	private static int borderSize;
	private static int borderPad;
	private static int minScore;
	private static int pixelOffsetY;
	private static int iconWidth;
	private static int boardLimit;
	private static int boardPixelSize;
	private static int borderSize2;
	private static int boardTop;
	private static int activeTab;
	private static int lineHeight;
	private static int bannerWidth;
	private static int counterX;
	private static int difficulty;
	/**
	 * Created at the end of initLayout, so it is null before the first onShow.
	 */
	private static Random random;

	private Animation[] cellSprites;
	private Animation[] buttons;
	private Animation[] labels;
	private Animation buttonSprite;
	private Animation backgroundSprite;
	private static Animation backgroundLayer;
	private static Animation borderLayer;
	private static Animation blankSequence;
	private static Animation extraLayerB;
	private Animation backSprite;
	private Animation markerSprite;
	private Animation plainSprite;
	private Animation resetSprite;
	private Animation boardLayer2;
	private Animation menuLayer;
	private Animation dialogSprite;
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
	private static Image tileImage2;
	private static Animation[] explosionFrames;
	private static Animation explosionSprite;
	private Sprite boardRoot;
	private Sprite anchorSprite;
	private Sprite boardLayer;
	private Sprite cashLayer;
	private Sprite overlayLayer;
	private Sprite bottomBarSprite;
	private Sprite effectBlock;
	private Sprite hudLayer;
	private Sprite spawnedBlock;
	private Panel leftPanel;
	private Panel rightPanel;
	private Vector activeNodes;
	private Panel camera;
	private Panel activeMenu;
	private TextItem infoPanel;
	private TextItem rightCaption;
	/**
	 * Shared full-canvas image. createScreenBuffer creates it once and reuses it after that.
	 */
	private static Image backBuffer;
	private static Graphics screenGraphics;
	/**
	 * The cast requires BaseGameCanvas.instance to be a GameScreen by the time this screen is
	 * constructed.
	 */
	private GameFont fontMain = ((GameScreen) BaseGameCanvas.instance).getGameFont();
	/**
	 * fontSmall, fontLarge and captionFont all point to the same GameFont object as fontMain.
	 */
	private GameFont fontSmall = fontMain;
	private TextStyle leftAlign = new TextStyle(-1, 3, 0, BaseGameCanvas.canvasWidth);
	private TextStyle cashStyle = new TextStyle(-1, 3, 1, BaseGameCanvas.canvasWidth);
	private TextStyle gridLayout = new TextStyle(-1, 3, 2, BaseGameCanvas.canvasWidth);
	private GameFont fontLarge = this.fontMain;
	private TextStyle bodyStyle = new TextStyle(-1, 3, 2, BaseGameCanvas.canvasWidth);
	private GameFont captionFont = fontMain;
	private TextStyle captionStyle = new TextStyle(-1, 3, 34, 128);
	private int[][][] cellCache;
	private int[][] cellFlags;
	private int[][] blockCounts;
	private int[][] blockTypes;
	private Sprite[][] cellSprites2;
	private int[][] blockOwners;
	private int boardOriginX;
	private int boardOriginY;
	private int columnCount;
	private int rowCount;
	private int cellWidth;
	private int cellHeight;
	private int cursorColumn;
	private int cursorRow;
	private int heldColumn;
	private int heldRow;
	private int dropColumn;
	private int dropRow;
	// one bit per level
	private byte[] revealedBits = new byte[38];
	/**
	 * Same bit layout as revealedBits: bit n of the level is mask 128 >> (n % 8) in byte n / 8.
	 * isCellDone reads it, and saveProgress writes it first.
	 */
	private byte[] hintBits = new byte[38];
	private int[][] cellStates;
	private boolean boardDirty;
	private int animationFrame;
	private int animationDelay;
	private int levelCount;
	private int currentLevel;
	private int selectedLevel;
	private int progressValue;
	private int unlockedLevel;
	private int levelOnes; // ones digit of level entry
	private int levelTens; // tens digit of level entry
	private boolean hasMoved;
	private boolean hintsReset;
	private boolean finished;
	private boolean isSoundOn;
	/**
	 * clearSelection sets all four entries to -1.
	 */
	private int[] scoreBuffer = new int[4];
	private int moveCount;
	private int bestMoves;
	private int tickCount;
	private int hintStep;
	private int hintLength;
	private int messageTimer;
	private int flashTimer;
	private int pendingScore;
	private int score;
	private int coins;
	private int bestScore;
	private int panelTop;
	/**
	 * Selects the key handling branch in handleKey and pollKeys. Dialog states 11 and 12 return to
	 * previousState.
	 */
	private int state;
	private int previousState;
	private int loadedLevel;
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
	private Panel activeEffect;
	/**
	 * Shared two-element scratch array. Being static, it is shared by every instance.
	 */
	private static final int[] coordBuffer = new int[2];
	private static int lastLevel = -1;
	private int[] movesBuffer;
	/**
	 * Lower and upper scale bounds, in BaseGameCanvas fixed-point units, set per gridSize by
	 * initLayout.
	 */
	private static int scaleLow;
	private static int scaleHigh;
	private int frameCount;
	private int frameLimit;
	private boolean debugMode;

	/**
	 * Calls the base onShow, then builds the static layout only on the first show of any instance.
	 */
	public final void onShow()
	{
		super.onShow();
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
		if (altStrings)
		{
			borderColor = new int[]{0x4f, 0x02, 0x00};
			cellIndexes = new int[]{0xff, 0x9d, 0x13};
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
			cellIndexes = new int[]{0x3b, 0x06, 0x05};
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
				// Worked numbers for case 8: rowStride = 19 << 2 = 76 and panelHeight = 76.
				// dialogOffset = 76 + (10 << 1) = 96, so buttonX = 96 + 6 = 102.
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				panelHeight = tileHeight << 2;
				bombCount = tileHeight;
				bannerY = 10;
				flagCount = 10;
				dialogOffset = panelHeight + (bannerY << 1);
				dialogY = bombCount;
				dialogWidth = 6;
				buttonRowY = 6;
				maxCells = tileWidth * 5;
				startOffset = 0;
				moveLimit = 7;
				boardLeft = 7;
				buttonX = dialogOffset + dialogWidth;
				buttonY = dialogY;
				buttonWidth = 9;
				buttonHeight = 5;
				cellPixels = 54;
				bottomBarHeight = 7;
				hudHeight = 120;
				hudY = bombCount + flagCount;
				cursorWidth = 11;
				cursorHeight = 11;
				gridStep = 2;
				borderSize = 4;
				borderPad = gridStep;
				minScore = BaseGameCanvas.fixedHalf;
				pixelOffsetY = BaseGameCanvas.toFixed(4);
				iconWidth = BaseGameCanvas.fixedHalf;
				boardLimit = BaseGameCanvas.toFixed(BaseCanvas.gridSize / 2);
				// boardPixelSize is 48 on canvases up to 116 pixels high and 64 otherwise. Integer
				// division then gives borderSize2 = 48 / 6 / 5 = 1, or 64 / 6 / 5 = 2.
				borderSize2 = (boardPixelSize = BaseGameCanvas.canvasHeight <= 116 ? 48 : 64) / 6 / 5;
				boardTop = 30;
				activeTab = 12;
				lineHeight = 22;
				bannerWidth = BaseGameCanvas.canvasHeight <= 116 ? 88 : 100;
				counterX = 2;
				difficulty = 0;
				scaleLow = BaseGameCanvas.parseFixed("0.9");
				scaleHigh = BaseGameCanvas.parseFixed("1.1");
				break;
			case 12:
				tileWidth = 28;
				tileHeight = 28;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				panelHeight = tileHeight << 2;
				bombCount = tileHeight;
				// From case 12 on, bannerY and flagCount equal gridSize itself. For case 12,
				// dialogOffset = 112 + 24 = 136.
				bannerY = BaseCanvas.gridSize;
				flagCount = BaseCanvas.gridSize;
				dialogOffset = panelHeight + (bannerY << 1);
				dialogY = bombCount;
				dialogWidth = 6;
				buttonRowY = 6;
				maxCells = tileWidth * 5;
				startOffset = 0;
				moveLimit = 9;
				boardLeft = 9;
				buttonX = dialogOffset + dialogWidth;
				// Unlike the other cases, buttonY here comes from boardLeft: 9 << 1 = 18, not
				// dialogY.
				buttonY = 0 + (boardLeft << 1);
				buttonWidth = 9;
				buttonHeight = 7;
				cellPixels = 80;
				bottomBarHeight = 16;
				hudHeight = 120;
				hudY = bombCount + flagCount;
				cursorWidth = 11;
				cursorHeight = 11;
				gridStep = 2;
				borderSize = 4;
				borderPad = gridStep;
				minScore = BaseGameCanvas.fixedHalf;
				pixelOffsetY = BaseGameCanvas.toFixed(4);
				iconWidth = BaseGameCanvas.fixedHalf;
				boardLimit = BaseGameCanvas.toFixed(BaseCanvas.gridSize / 2);
				boardPixelSize = 96;
				borderSize2 = 3;
				boardTop = 45;
				activeTab = 16;
				lineHeight = 32;
				bannerWidth = 160;
				counterX = 3;
				difficulty = -2;
				scaleLow = BaseGameCanvas.parseFixed("0.9");
				scaleHigh = BaseGameCanvas.parseFixed("1.1");
				break;
			case 18:
				tileWidth = 38;
				tileHeight = 38;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				panelHeight = tileHeight << 2;
				bombCount = arrowOffsetY;
				bannerY = BaseCanvas.gridSize;
				flagCount = BaseCanvas.gridSize;
				dialogOffset = panelHeight + (bannerY << 1);
				dialogY = bombCount;
				dialogWidth = 9;
				buttonRowY = 9;
				buttonX = dialogOffset + dialogWidth;
				buttonY = dialogY;
				buttonWidth = 10;
				buttonHeight = 8;
				cellPixels = 110;
				bottomBarHeight = 21;
				maxCells = tileWidth * 5;
				startOffset = 0;
				moveLimit = 12;
				boardLeft = 12;
				hudHeight = tileWidth << 2;
				// hudY sits three button heights below buttonY: 38 + 8 * 3 = 62.
				hudY = buttonY + buttonHeight * 3;
				cursorWidth = 12;
				cursorHeight = 12;
				bonusX = 210;
				bonusY = 44;
				bonusWidth = 9;
				bonusHeight = 18;
				flagX = 210;
				flagY = 26;
				flagWidth = 18;
				flagHeight = 9;
				gridStep = 3;
				borderSize = 6;
				borderPad = gridStep;
				minScore = BaseGameCanvas.fixedTwo;
				pixelOffsetY = BaseGameCanvas.toFixed(8);
				iconWidth = BaseGameCanvas.fixedOne;
				boardLimit = BaseGameCanvas.toFixed(10);
				boardPixelSize = 160;
				borderSize2 = 5;
				boardTop = 67;
				activeTab = 24;
				lineHeight = 48;
				bannerWidth = 240;
				counterX = 4;
				difficulty = 1;
				scaleLow = BaseGameCanvas.parseFixed("0.75");
				scaleHigh = BaseGameCanvas.parseFixed("1.25");
				break;
			case 36:
				tileWidth = 76;
				tileHeight = 76;
				rowStride = tileWidth << 2;
				arrowOffsetY = 0 + tileHeight;
				doubleUnit = tileHeight << 1;
				panelHeight = tileHeight << 2;
				bombCount = arrowOffsetY;
				bannerY = BaseCanvas.gridSize;
				flagCount = BaseCanvas.gridSize;
				dialogOffset = panelHeight + (bannerY << 1);
				dialogY = bombCount;
				dialogWidth = 18;
				buttonRowY = 18;
				buttonX = dialogOffset + dialogWidth;
				buttonY = dialogY;
				buttonWidth = 20;
				buttonHeight = 16;
				cellPixels = 220;
				bottomBarHeight = 42;
				maxCells = tileWidth * 5;
				startOffset = 0;
				moveLimit = 24;
				boardLeft = 24;
				hudHeight = tileWidth << 2;
				hudY = buttonY + buttonHeight * 3;
				cursorWidth = 24;
				cursorHeight = 24;
				gridStep = 6;
				borderSize = 12;
				borderPad = gridStep;
				minScore = BaseGameCanvas.fixedTwo << 1;
				pixelOffsetY = BaseGameCanvas.toFixed(8) << 1;
				iconWidth = BaseGameCanvas.fixedOne << 1;
				boardLimit = BaseGameCanvas.toFixed(10) << 1;
				boardPixelSize = 320;
				borderSize2 = 10;
				boardTop = 134;
				activeTab = 48;
				lineHeight = 96;
				bannerWidth = 480;
				counterX = 8;
				difficulty = 0;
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
				panelHeight = tileHeight << 2;
				bombCount = arrowOffsetY;
				bannerY = BaseCanvas.gridSize;
				flagCount = BaseCanvas.gridSize;
				dialogOffset = panelHeight + (bannerY << 1);
				dialogY = bombCount;
				dialogWidth = 12;
				buttonRowY = 12;
				buttonX = dialogOffset + dialogWidth;
				buttonY = dialogY;
				buttonWidth = 10;
				buttonHeight = 8;
				cellPixels = 155;
				bottomBarHeight = 32;
				maxCells = tileWidth * 5;
				startOffset = 0;
				moveLimit = 15;
				boardLeft = 15;
				hudHeight = tileWidth << 2;
				hudY = 78;
				cursorWidth = 12;
				cursorHeight = 12;
				gridStep = 4;
				borderSize = 8;
				borderPad = gridStep;
				minScore = BaseGameCanvas.parseFixed("2.5");
				pixelOffsetY = BaseGameCanvas.toFixed(11);
				iconWidth = BaseGameCanvas.parseFixed("1.3");
				boardLimit = BaseGameCanvas.toFixed(13);
				boardPixelSize = 160;
				borderSize2 = 5;
				boardTop = 110;
				activeTab = 36;
				lineHeight = 72;
				bannerWidth = 320;
				counterX = 6;
				difficulty = 2;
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
		if (GameScreen2.tileImage2 == null)
		{
			try
			{
				tileImage2 = GameScreen.loadImage2("tile.png");
			}
			catch (final Exception ex)
			{
			}
		}
		return GameScreen2.tileImage2;
	}

	/**
	 * Lazily loads addled.png. Failures leave the cache null, and the load is tried again on the
	 * next call.
	 */
	public static Image loadAddledImage()
	{
		if (GameScreen2.tileImage == null)
		{
			try
			{
				tileImage = GameScreen.loadImage2("addled.png");
			}
			catch (final Exception ex)
			{
			}
		}
		return GameScreen2.tileImage;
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
					blocksImage = GameScreen.loadImage2("blocks_redux.png");
				else
					blocksImage = GameScreen.loadImage2("blocks.png");
			}
			catch (final Exception ex)
			{
			}
		}
		return GameScreen2.blocksImage;
	}

	/**
	 * Copies the game dimensions from GameScreen into bestScore and panelTop, and allocates a
	 * four-slot movesBuffer.
	 */
	public GameScreen2(final GameScreen lc)
	{
		super(lc);
		byte[] bytes = {101, 5, 1, 1, -95, 1, -95, -92, 0, 12, 12, 16, 0, -92, 17, 12, 12, 1, 0, -92, 0, 0, 18, 0, 0, -92,
				0, 80, 0, 0, -80};
		this.movesBuffer = new int[4];
		debugMode = false;
		this.bestScore = GameScreen.gameWidth;
		this.panelTop = GameScreen.gameHeight;
	}

	/**
	 * Tests level bit in hintBits. For bit 13: byte 13 / 8 = 1, mask 128 >> (13 - 8) = 4. The byte
	 * is sign-extended, but the int mask keeps only the tested bit, so the result is positive
	 * exactly when the bit is set.
	 */
	private boolean isCellDone(int bit)
	{
		int i = bit / 8;
		if ((hintBits[i] & (128 >> (bit - (i << 3)))) > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same bit lookup as isCellDone, but against revealedBits. Bits run most significant first, so
	 * level 0 is mask 128 of byte 0.
	 */
	private boolean isCellRevealed(int bit)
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
	 * Writes, in order: 38 hint bytes, then progressValue, unlockedLevel, currentLevel and coins
	 * as 4-byte ints, then 38 revealed bytes and one boolean. That is 93 bytes, and any reader
	 * must read the fields in this same order. IOException from the stream or from writeRecord
	 * reaches the caller.
	 */
	private final void saveProgress() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);

		data.write(this.hintBits, 0, this.hintBits.length);
		data.writeInt(this.progressValue);
		data.writeInt(this.unlockedLevel);
		data.writeInt(this.currentLevel);
		data.writeInt(this.coins);
		data.write(this.revealedBits, 0, this.revealedBits.length);
		data.writeBoolean(this.finished);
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
		int openMask = getCellOpenMask(cursorColumn, cursorRow);
		int col = 0;
		if ((openMask & 4) > 0)
		{
			col = cursorColumn;
			int row = cursorRow;

			// wraps around to the last column
			col = getCellType(col > 0 ? col - 1 : columnCount - 1, row);
			if (col == 0)
			{
				saveUndoState();
				moveCursor(2);
			}
		}
	}

	/**
	 * Mirror of tryMoveLeft, using open-mask bit 8 and wrapping from the last column back to
	 * column 0.
	 */
	private final void tryMoveRight()
	{
		int openMask = getCellOpenMask(cursorColumn, cursorRow);
		int col = 0;
		if ((openMask & 8) > 0)
		{
			col = cursorColumn;
			int row = cursorRow;

			// wraps around to the first column
			col = getCellType(col < columnCount - 1 ? col + 1 : 0, row);
			if (col == 0)
			{
				saveUndoState();
				moveCursor(5);
			}
		}
	}

	/**
	 * Puts the screen into state 10, in which the next key press removes this sprite. With a
	 * lifetime of 0 or less, the sprite stays until that key press. The delay goes into params[2].
	 */
	private final void spawnBlock(int lifetime, short delay)
	{
		this.spawnedBlock = new Sprite();
		this.spawnedBlock.params[2] = delay;
		this.spawnedBlock.handler = this;
		this.state = 10;
		if (lifetime > 0)
		{
			this.spawnedBlock.setLifetime((short) lifetime);
		}
		this.addSprite(this.spawnedBlock);
	}

	private final void clearSelection()
	{
		this.scoreBuffer[0] = -1;
		this.scoreBuffer[1] = -1;
		this.scoreBuffer[2] = -1;
		this.scoreBuffer[3] = -1;
	}

	/**
	 * Records the key time, updates the unlock-code matcher from the raw key code, and then acts
	 * on the mapped game action k according to state.
	 */
	public final void handleKey(final int key)
	{
		// The first switch below uses the raw key, so star, pound and digit keys feed the code.
		// The later switches use the game action k.
		final int k = ((BaseGameCanvas) super.gameCanvas).getGameAction(key);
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
			this.addSprite(tm);
			tm.setLifetime((short) 48);
			// 299 is the highest level index that still fits in the 304 bits of the 38-byte bit
			// arrays. The new value is saved at once, and a failed save is ignored.
			this.unlockedLevel = 299;
			try
			{
				this.saveProgress();
			}
			catch (final Exception ex)
			{
			}
			this.keyBuffer = "";
		}

		switch (this.state)
		{
			// State 0, free cursor: directions move, and action 8 picks up any cell whose type is
			// neither 0 nor 7.
			case 0:
				switch (k)
				{
					case 1:
					case 2:
					case 5:
					case 6:
						this.moveCursor(k);
						break;
					case 17:
					case 35:
						this.undo();
						// falls through
					case 8:
					{
						final int ct = this.getCellType(this.cursorColumn, this.cursorRow);
						if (ct != 0 && ct != 7)
						{
							this.pickUp(true);
						}
						break;
					}
					case 15:
					case 42:
						this.showResetDialog();
						break;
				}
				break;
			// State 1, holding a piece: only left and right do anything, and only through the
			// open-mask checks.
			case 1:
				switch (k)
				{
					case 1:
						break;
					case 2:
						this.tryMoveLeft();
						break;
					case 5:
						this.tryMoveRight();
						break;
					case 6:
						break;
					// Drops the held sprite into the grid. Its params[2] becomes the cell type,
					// and its bounds are merged into the area to redraw.
					case 8:
						this.clearSelection();
						this.setCellType(this.cursorColumn, this.cursorRow, this.cashLayer.params[2]);
						this.cellSprites2[this.cursorColumn][this.cursorRow] = this.cashLayer;
						this.mergeArgs(this.cashLayer.getBounds());
						this.cashLayer = null;
						// A dropped type 5 or 9 gets flag 512 only if it is below row 0, the cell
						// above is neither 0 nor 7, and open-mask bit 1 is set.
						if ((this.getCellType(this.cursorColumn, this.cursorRow) == 5 || this.getCellType(this.cursorColumn, this.cursorRow) == 9) && this.cursorRow > 0 && this.getCellType(this.cursorColumn, this.cursorRow - 1) != 0 && this.getCellType(this.cursorColumn, this.cursorRow - 1) != 7 && (this.getCellOpenMask(this.cursorColumn, this.cursorRow) & 1) > 0)
						{
							this.cellFlags[this.cursorColumn][this.cursorRow] |= 512;
						}
						this.resetPlayerTimer();
						break;
					case 15:
					case 42:
						this.showResetDialog();
						break;
					case 17:
					case 35:
						this.undo();
						break;
				}
				break;
			// State 6, level entry: the value is two digits, levelTens and levelOnes, and the tens
			// digit wraps within 0 to unlockedLevel / 10.
			case 6:
				switch (k)
				{
					case 1:
						// Tens stepping is allowed only once there are at least ten unlocked
						// levels. Otherwise the tens range would be just 0.
						if (this.unlockedLevel >= 10)
						{
							--this.levelTens;
							if (this.levelTens < 0)
							{
								this.levelTens = this.unlockedLevel / 10;
							}
							this.selectedLevel = this.getEnteredValue();
							this.handleLevelComplete();
						}
						break;
					case 2:
						--this.levelOnes;
						if (this.levelOnes < 0)
						{
							this.levelOnes = 9;
							--this.levelTens;
							if (this.levelTens < 0)
							{
								this.levelTens = this.unlockedLevel / 10;
							}
						}
						this.selectedLevel = this.getEnteredValue();
						this.handleLevelComplete();
						break;
					case 5:
						// Carry from ones into tens. With unlockedLevel 25, going up from 29 gives
						// ones 0 and tens 3, and 3 > 2 wraps tens to 0, so the entry becomes 0.
						++this.levelOnes;
						if (this.levelOnes == 10)
						{
							this.levelOnes = 0;
							++this.levelTens;
							if (this.levelTens > this.unlockedLevel / 10)
							{
								this.levelTens = 0;
							}
						}
						this.selectedLevel = this.getEnteredValue();
						this.handleLevelComplete();
						break;
					case 6:
						if (this.unlockedLevel >= 10)
						{
							++this.levelTens;
							if (this.levelTens > this.unlockedLevel / 10)
							{
								this.levelTens = 0;
							}
							this.selectedLevel = this.getEnteredValue();
							this.handleLevelComplete();
						}
						break;
					// Saves progress before leaving. A failed save is printed, and the screen
					// still clears and moves to state 9.
					case 8:
						try
						{
							this.saveProgress();
						}
						catch (final Exception ex2)
						{
							ex2.printStackTrace();
						}
						if (this.boardRoot != null)
						{
							this.boardRoot.remove();
						}
						this.clearUpperArea();
						this.state = 9;
						break;
					case 15:
					case 42:
						// A hint can be offered only after finishing, and only if this level's
						// revealed and done bits are both clear. It costs 500 coins.
						if (this.finished && !this.isCellRevealed(this.currentLevel) && !this.isCellDone(this.currentLevel))
						{
							if (this.coins >= 500)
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
					case 35:
						// Loading is allowed only if the current level's hintBits bit is set. The
						// start and layout steps run even if loadLevel threw.
						if (this.isCellDone(this.currentLevel))
						{
							this.advanceHint();
							this.currentLevel = this.getEnteredValue();
							try
							{
								this.loadLevel(this.currentLevel);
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
			// State 10 ends the block created by spawnBlock on any key.
			case 10:
				this.spawnedBlock.remove();
				break;
			// State 11: one choice restores the board and returns to previousState, and the other
			// drops any held piece and goes to level select.
			case 11:
				switch (k)
				{
					case 15:
					case 42:
						this.boardLayer.show();
						if (this.cashLayer != null)
						{
							this.cashLayer.show();
						}
						this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
						this.drawFullScreen();
						this.refreshCells();
						this.onReset();
						this.state = this.previousState;
						break;
					case 17:
					case 35:
						if (this.cashLayer != null)
						{
							this.cashLayer.show();
							this.cashLayer.remove();
							this.cashLayer = null;
						}
						this.releaseCells();
						this.showLevelSelect();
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
					case 42:
						this.state = this.previousState;
						this.setFlag(1024, true);
						this.camera.setFlag(1024, true);
						this.camera.show();
						switch (this.state)
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
								this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
								this.drawFullScreen();
								this.onReset();
								break;
							case 6:
								this.activeMenu.show(GameScreen.defaultAnchor);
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
					case 35:
						super.gameCanvas.markPendingTransition();
						break;
				}
				break;
			// State 13 confirms the hint purchase. The bit set uses the same mask as
			// isCellRevealed: level 13 sets 1 << 2 = 4 in byte 1.
			case 13:
				switch (k)
				{
					case 15:
					case 42:
						this.showLevelSelect();
						break;
					case 17:
					case 35:
						// buy the hint for the current level
						final int level = this.currentLevel;
						this.revealedBits[level / 8] |= 1 << (7 - level % 8);
						this.coins -= 500;
						// Coins are clamped at 0, although the 500-coin check in state 6 normally
						// keeps them from going below zero.
						if (this.coins < 0)
						{
							this.coins = 0;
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
				this.showLevelSelect();
				break;
			case 15:
				this.showLevelSelect();
				break;
			// Commits the pending score to score once and zeroes it, so a repeated key in this
			// state adds nothing more.
			case 16:
				this.score += this.pendingScore;
				this.pendingScore = 0;
				this.showLevelCompleteMessage();
				this.updateBoard();
				break;
		}
	}

	/**
	 * Combines the two entry digits. For example, tens 4 and ones 7 give 47.
	 */
	private final int getEnteredValue()
	{
		return this.levelTens * 10 + this.levelOnes;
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
		switch (this.state)
		{
			// Only one direction acts per call, checked in order up, down, left, right. Holding
			// two keys moves only the first of them in that order.
			case 0:
				if (((BaseGameCanvas) super.gameCanvas).isKeyDown(1))
				{
					this.moveCursor(1);
					break;
				}
				if (((BaseGameCanvas) super.gameCanvas).isKeyDown(6))
				{
					this.moveCursor(6);
					break;
				}
				if (((BaseGameCanvas) super.gameCanvas).isKeyDown(2))
				{
					this.moveCursor(2);
					break;
				}
				if (((BaseGameCanvas) super.gameCanvas).isKeyDown(5))
				{
					this.moveCursor(5);
					break;
				}
				break;
			// While holding a piece, repeat applies only to left and right, through the same
			// open-mask and empty-target checks as single presses.
			case 1:
				if (((BaseGameCanvas) super.gameCanvas).isKeyDown(2))
				{
					this.tryMoveLeft();
					break;
				}
				if (((BaseGameCanvas) super.gameCanvas).isKeyDown(5))
				{
					this.tryMoveRight();
					break;
				}
				break;
		}
	}

}
