/*
 * Paints a puzzle screen onto the shared static screenGraphics: tiled backgrounds, the board with
 * its open-edge decorations, a scaled board preview, the level overview and three hint dialogs.
 * buildSprites must run after tileWidth and tileHeight are set, because every sprite is cut from
 * the blocks image in tile-sized or fractional-tile rectangles. drawClipped repaints one rectangle
 * in a fixed layer order, starting with drawBackground. drawBackground picks its pattern from
 * screenState, so each dialog method sets screenState before it clears the screen. Fixed random
 * seeds keep every partial repaint identical to a full one.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that draws the level board, its background, the level overview and the hint dialogs.
 */
public final class GameScreen2 extends BaseCanvas implements Handler
{
	private static Image tileImage;

	private static Image blocksImage;

	/**
	 * 60000 milliseconds, which is one minute.
	 */
	private long timeLimitMillis = 60000;

	/**
	 * Chooses the flame and flag edge sprites over plain edge strips in drawClipped, and turns on
	 * the extra 2x2 background blocks and the extraLayerB background layer in drawBackground.
	 */
	public static boolean animated = true;

	private static int boardHeight, frameCount2;

	private static int[] cellIndexes;

	private static int[] colorDeep;

	public static int tileWidth, tileHeight;

	private static int doubleUnit;

	private static int panelHeight;

	private static int bannerY;

	private static int buttonX, buttonY, buttonHeight;

	private static int bottomBarHeight;

	private static int dialogOffset;

	private static int dialogY;

	private static int dialogWidth;

	private static int buttonRowY;

	private static int bonusHeight;

	private static int flagWidth;

	private static int gridOffset;

	private static int boardPixelSize;

	private static int borderSize2;

	private static int boardTop;

	private static int activeTab;

	private static int lineHeight;

	private static int bannerWidth;

	private static int counterX;

	/**
	 * Reseeded with fixed values on every drawBackground call, so the tile variants it picks
	 * depend only on position and never on earlier draws.
	 */
	private static Random random;

	private Animation[] cellSprites;

	private Animation[] labels;

	private static Animation backgroundLayer;

	private static Animation borderLayer;

	private static Animation blankSequence;

	private static Animation extraLayerB;

	private Animation backSprite;

	private Animation menuLayer;

	private Animation dialogSprite;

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

	/** Explosion animation frames */
	private static Animation[] explosionFrames;

	private static Animation explosionSprite;

	private Sprite boardRoot;

	private Sprite boardLayer;

	private Sprite cashLayer;

	private Sprite extraSprite;

	private MenuPanel leftPanel;

	private Vector activeNodes;

	private MenuPanel activeMenu;

	/**
	 * All painting in this class goes through this Graphics. Methods set their own clip and most
	 * reset it to the full canvas before returning.
	 */
	private static Graphics screenGraphics;

	private Font2 fontSmall = fontMain;

	private Bounds leftAlign = new Bounds(-1, 3, 0, BaseGameCanvas.canvasWidth);

	private Bounds cashStyle = new Bounds(-1, 3, 1, BaseGameCanvas.canvasWidth);

	private Bounds gridLayout = new Bounds(-1, 3, 2, BaseGameCanvas.canvasWidth);

	private Font2 fontLarge = fontMain;

	private Bounds bodyStyle = new Bounds(-1, 3, 2, BaseGameCanvas.canvasWidth);

	/** Per-cell state of the board */
	private int[][] cellFlags;

	/** Current board offset */
	private int boardX, boardY;

	/** Number of columns in the board */
	private int columns;

	/** Number of rows in the board */
	private int rows;

	/** Board size in pixels */
	private int boardWidthPx, boardHeightPx;

	/** Index of the current level */
	private int currentHint;

	/**
	 * Recomputed by computeHintCost and countSolvableCells as the number of indexes from 0 to 300
	 * for which isCellDone is true.
	 */
	private int countSolvable;

	/**
	 * Must be true before the hint caption can appear on the level screen.
	 */
	private boolean finished;

	/** Cell width of the scaled board preview */
	private int bonusPoints;

	/** Cell height of the scaled board preview */
	private int cellHeight;

	/** Board rendering dimensions */
	private int cellMargin, borderInset;

	/** Grid rendering offsets */
	private int drawX, drawY;

	/** Size of the scaled board preview */
	private int areaSize;

	/** Reward shown for the current level */
	private int hintStep;

	/** Cash available to the player */
	private int cash;

	/**
	 * Half of this value is the x coordinate passed when painting the level title, the subtitle
	 * and the status line.
	 */
	private int bestScore;

	/** Current screen state */
	private int screenState;

	/** Loads the sprites used to draw the board */
	private final void buildSprites()
	{
		Image img = loadBlocksImage();

		// Slots are filled by index as listed below, not in order. Indexes 6 and 13 are not
		// assigned here.
		cellSprites = new Animation[14];

		// The four leftmost tiles of the top row of the image. For example, with tileWidth 16
		// their source x values are 0, 16, 32 and 48.
		for (int i = 0; i < 4; ++i)
		{
			cellSprites[i] = new Animation(img, i * tileWidth, 0, tileWidth, tileHeight, 2, 16, 127);
		}

		// The source rectangles below are placed on a grid of whole tiles. Here that is column 0
		// of tile row 5.
		cellSprites[5] = new Animation(img, 0, tileHeight * 5, tileWidth, tileHeight, 3);
		cellSprites[5].setMode(1);
		cellSprites[5].setDelay(2);

		cellSprites[10] = new Animation(img, 0, tileHeight * 6, tileWidth, tileHeight, 3);
		cellSprites[10].setDelay(1);

		cellSprites[7] = new Animation(img, tileWidth * 3, tileHeight * 5, tileWidth, tileHeight, 1);

		cellSprites[4] = new Animation(img, tileWidth * 5, tileHeight * 2, tileWidth, tileHeight, 1);

		cellSprites[11] = new Animation(img, 0, tileHeight * 2, tileWidth, tileHeight, 5);
		cellSprites[11].setDelay(2);

		cellSprites[9] = new Animation(img, tileWidth << 2, 0, tileWidth, tileHeight, 3, 0xF, 2);
		cellSprites[9].setDelay(3);
		cellSprites[9].setMode(1);

		cellSprites[8] = new Animation(img, tileWidth * 5, tileHeight, tileWidth, tileHeight, 1);

		cellSprites[12] = new Animation(img, tileWidth * 3, tileHeight * 6, tileWidth, tileHeight, 1);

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

		labels = new Animation[4];

		// The four labels form a 2x2 arrangement starting at tile column 5.5, row 6. With
		// tileWidth and tileHeight 32, their x values are 176 and 184 and their y values are 192
		// and 200.
		labels[0] = new Animation(img, tileWidth * 5 + tileWidth / 2, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		labels[1] = new Animation(img, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		labels[2] = new Animation(img, tileWidth * 5 + tileWidth / 2, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);
		labels[3] = new Animation(img, tileWidth * 5 + tileWidth / 2 + tileWidth / 4, tileHeight * 6 + tileHeight / 4, tileWidth / 8, tileHeight / 8, 4, 0xF, 2);

		for (int i = 0; i < 4; ++i)
		{
			labels[i].setDelay(2);
		}

		// Explosion graphics come from a separate image. On any exception the stack trace is only
		// printed, and fields not yet assigned keep their previous values.
		try
		{
			Image graphics1 = BaseGameCanvas.loadImage("explosions.png");
			// Four quarter-tile frames cut from the 2x2 quadrants of the image's top-left tile.
			explosionFrames = new Animation[4];
			explosionFrames[0] = new Animation(graphics1, 0, 0, tileWidth / 2, tileHeight / 2, 1);
			explosionFrames[1] = new Animation(graphics1, tileWidth / 2, 0, tileWidth / 2, tileHeight / 2, 1);
			explosionFrames[2] = new Animation(graphics1, 0, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1);
			explosionFrames[3] = new Animation(graphics1, tileWidth / 2, tileHeight / 2, tileWidth / 2, tileHeight / 2, 1);

			// Begins with two full-tile frames to the right of those quadrants. The loop below
			// then adds the three frames from tile row 1.
			explosionSprite = new Animation(graphics1, tileWidth, 0, tileWidth, tileHeight, 2);

			Animation anim2 = new Animation(graphics1, 0, tileHeight, tileWidth, tileHeight, 3);

			for (int i = 0; i < 3; ++i)
			{
				explosionSprite.addFrame(anim2.getFrame(i));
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
		int height = h;
		int width = w;
		int top = y;
		int left = x;
		Object placeholder = null;
		// The background goes first so every later layer paints over it.
		drawBackground(left, top, width, height);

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
			GameScreen2 gp = this;
			Sprite flameSprite = new Sprite(gp.bonusSprite);

			gp.dialogSprite.setIndex(1);

			for (int col = 0; col < gp.columns; ++col)
			{
				if ((gp.getCellOpenMask(col, 0) & 1) > 0 && gp.getCellType(col, 0) != 7)
				{
					// Flames sit a quarter of bonusHeight above the board's top edge.
					flameSprite.setTop(gp.boardY - bonusHeight / 4);
					flameSprite.setLeft(gp.boardX + col * tileWidth);

					// Caps are painted only at the ends of a run of open cells. For open columns 2
					// to 4, index 0 is painted at column 2, and index 1 is painted one tile right
					// of each cell whose right neighbour ends the run, which here is column 4.
					if (col == 0 || (gp.getCellOpenMask(col - 1, 0) & 1) <= 0 || gp.getCellType(col - 1, 0) == 7)
					{
						flameSprite.layer.setIndex(0);
						flameSprite.paint(0, 0, screenGraphics);
					}

					if (col == gp.columns - 1 || (gp.getCellOpenMask(col + 1, 0) & 1) <= 0 || gp.getCellType(col + 1, 0) == 7)
					{
						flameSprite.layer.setIndex(1);
						flameSprite.paint(tileWidth, 0, screenGraphics);
					}

					if ((gp.getCellOpenMask(col, gp.rows - 1) & 2) > 0 && gp.getCellType(col, gp.rows - 1) != 7)
					{
						// Same run-end logic along the bottom edge, one boardHeightPx below the
						// top.
						flameSprite.setTop(gp.boardY + gp.boardHeightPx - bonusHeight / 4);
						flameSprite.setLeft(gp.boardX + col * tileWidth);

						if (col == 0 || (gp.getCellOpenMask(col - 1, gp.rows - 1) & 2) <= 0 || gp.getCellType(col - 1, gp.rows - 1) == 7)
						{
							flameSprite.layer.setIndex(0);
							flameSprite.paint(0, 0, screenGraphics);
						}

						if (col == gp.columns - 1 || (gp.getCellOpenMask(col + 1, gp.rows - 1) & 2) <= 0 || gp.getCellType(col + 1, gp.rows - 1) == 7)
						{
							flameSprite.layer.setIndex(1);
							flameSprite.paint(tileWidth, 0, screenGraphics);
						}
					}
				}
			}

			Sprite glitchSprite = new Sprite(gp.flagSprite);
			gp.flagSprite.setIndex(0);

			for (int row = 0; row < gp.rows; ++row)
			{
				if ((gp.getCellOpenMask(0, row) & 4) > 0 && gp.getCellType(0, row) != 7)
				{
					glitchSprite.setTop(gp.boardY + row * tileHeight);
					// Flags hang a third of flagWidth left of the board. Runs go down the rows,
					// with index 0 at the run's top and index 1 one tile below the run's last
					// cell.
					glitchSprite.setLeft(gp.boardX - flagWidth / 3);

					if (row == 0 || (gp.getCellOpenMask(0, row - 1) & 4) <= 0 || gp.getCellType(0, row - 1) == 7)
					{
						glitchSprite.layer.setIndex(0);
						glitchSprite.paint(0, 0, screenGraphics);
					}

					if (row == gp.rows - 1 || (gp.getCellOpenMask(0, row + 1) & 4) <= 0 || gp.getCellType(0, row + 1) == 7)
					{
						glitchSprite.layer.setIndex(1);
						glitchSprite.paint(0, tileHeight, screenGraphics);
					}

					if ((gp.getCellOpenMask(gp.columns - 1, row) & 8) > 0 && gp.getCellType(gp.columns - 1, row) != 7)
					{
						glitchSprite.setTop(gp.boardY + row * tileHeight);
						// Right-side flags hang a third of flagWidth left of the board's right
						// edge.
						glitchSprite.setLeft(gp.boardX + gp.boardWidthPx - flagWidth / 3);

						if (row == 0 || (gp.getCellOpenMask(gp.columns - 1, row - 1) & 8) <= 0 || gp.getCellType(gp.columns - 1, row - 1) == 7)
						{
							glitchSprite.layer.setIndex(0);
							glitchSprite.paint(0, 0, screenGraphics);
						}

						if (row == gp.rows - 1 || (gp.getCellOpenMask(gp.columns - 1, row + 1) & 8) <= 0 || gp.getCellType(gp.columns - 1, row + 1) == 7)
						{
							glitchSprite.layer.setIndex(1);
							glitchSprite.paint(0, tileHeight, screenGraphics);
						}
					}
				}
			}
		}
		else
		{
			// Without animation each open border cell gets two plain strips one tile apart. No
			// run-end caps are drawn.
			GameScreen2 gp = this;
			Sprite dyePaintSprite = new Sprite(gp.dialogSprite);
			// Frame 1 serves the top and bottom edges, and frame 0, set further down, serves the
			// left and right edges.
			gp.dialogSprite.setIndex(1);

			for (int col = 0; col < gp.columns; ++col)
			{
				if ((gp.getCellOpenMask(col, 0) & 1) > 0 && gp.getCellType(col, 0) != 7)
				{
					dyePaintSprite.setTop(gp.boardY);
					dyePaintSprite.setLeft(gp.boardX + col * tileWidth);
					dyePaintSprite.paint(0, 0, screenGraphics);
					dyePaintSprite.paint(tileWidth, 0, screenGraphics);

					if ((gp.getCellOpenMask(col, gp.rows - 1) & 2) > 0 && gp.getCellType(col, gp.rows - 1) != 7)
					{
						dyePaintSprite.setTop(gp.boardY + gp.boardHeightPx);
						dyePaintSprite.setLeft(gp.boardX + col * tileWidth);
						dyePaintSprite.paint(0, 0, screenGraphics);
						dyePaintSprite.paint(tileWidth, 0, screenGraphics);
					}
				}
			}

			gp.dialogSprite.setIndex(0);

			for (int row = 0; row < gp.rows; ++row)
			{
				if ((gp.getCellOpenMask(0, row) & 4) > 0 && gp.getCellType(0, row) != 7)
				{
					dyePaintSprite.setTop(gp.boardY + row * tileHeight);
					dyePaintSprite.setLeft(gp.boardX);
					dyePaintSprite.paint(0, 0, screenGraphics);
					dyePaintSprite.paint(0, tileHeight, screenGraphics);

					if ((gp.getCellOpenMask(gp.columns - 1, row) & 8) > 0 && gp.getCellType(gp.columns - 1, row) != 7)
					{
						dyePaintSprite.setTop(gp.boardY + row * tileHeight);
						dyePaintSprite.setLeft(gp.boardX + gp.boardWidthPx);
						dyePaintSprite.paint(0, 0, screenGraphics);
						dyePaintSprite.paint(0, tileHeight, screenGraphics);
					}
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
		this.bonusPoints = size / Math.max(this.columns, this.rows);
		this.cellHeight = size / Math.max(this.columns, this.rows);
		this.cellMargin = this.bonusPoints / 5;
		this.borderInset = this.cellMargin;
		this.drawX = (BaseGameCanvas.canvasWidth - size) / 2;
		this.drawX += (size - (this.columns * this.bonusPoints + this.borderInset)) / 2;
		this.drawY = boardTop;
		this.drawY += (boardPixelSize - (this.rows * this.cellHeight + this.borderInset)) / 2;
		// Erases the preview frame: the board square plus borderSize2 on each side and 2 extra
		// pixels all round.
		this.drawBackground((BaseGameCanvas.canvasWidth - boardPixelSize - (borderSize2 << 1)) / 2 - 2, boardTop - borderSize2 - 2, boardPixelSize + (borderSize2 << 1) + 4, boardPixelSize + (borderSize2 << 1) + 4);
		screenGraphics.setClip(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
		this.setBufferedPaint(true);
		GameScreen2 screen = this;
		int y = screen.drawY;
		int x = screen.drawX;

		for (int ty = 0; ty < screen.rows; ++ty)
		{
			for (int tx = 0; tx < screen.columns; ++tx)
			{
				// cellFlags is indexed by column and then row. Only its low four bits are passed
				// on as the cell's wall flags.
				screen.drawWallFlags(x, y, screen.cellFlags[tx][ty] & 15, false, true);
				x += screen.bonusPoints;
			}

			// Moves down one preview row and returns to the left edge.
			y += screen.cellHeight;
			x = screen.drawX;
		}

		this.setBufferedPaint(false);
	}

	/** Percentage of the 300 levels that are done */
	private final int computeHintCost()
	{
		// The loop counts indexes 0 to 300 inclusive, but the total is the fixed-point 300.
		// Example: 150 done gives 150 / 300 * 100 = 50. The count is also left in countSolvable.
		int maxIdx = BaseGameCanvas.toFixed(300);
		this.countSolvable = 0;

		for (int i = 0; i <= 300; ++i)
		{
			if (this.isCellDone(i))
			{
				++this.countSolvable;
			}
		}

		return BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(BaseGameCanvas.fixedDiv(BaseGameCanvas.toFixed(this.countSolvable), maxIdx), BaseGameCanvas.fixedOne * 100));
	}

	/**
	 * The same count as computeHintCost without the percentage. It feeds the n/300 counter on the
	 * level screen.
	 */
	private final int countSolvableCells()
	{
		this.countSolvable = 0;

		for (int i = 0; i <= 300; ++i)
		{
			if (this.isCellDone(i))
			{
				++this.countSolvable;
			}
		}

		return this.countSolvable;
	}

	private final void showNotEnoughCashDialog()
	{
		// Setting the state first matters, because clearUpperArea then uses the random-tiled
		// background that states 13 to 15 select. The board sprite and the menu entries are
		// removed so only the message shows.
		this.screenState = 14;
		this.clearUpperArea();
		this.boardRoot.remove();
		this.activeMenu.clear();
		// An empty caption 2 leaves "ok" in caption 5 as the only labelled choice.
		this.updateCaption(2, "");
		this.updateCaption(5, "ok");
		this.showLevel(super.game.getString("M_NOT_ENOUGH_CASH_FOR_HINT"));
	}

	private final void showHintConfirmDialog()
	{
		// State 13 shows a yes/no question, with "no" in caption 2 and "yes" in caption 5.
		this.screenState = 13;
		this.clearUpperArea();
		this.boardRoot.remove();
		this.activeMenu.clear();
		this.updateCaption(2, super.game.getString("G_NO"));
		this.updateCaption(5, super.game.getString("G_YES"));
		this.showLevel(super.game.getString("M_HINT_CONFIRMATION"));
	}

	private final void showHintActivatedDialog()
	{
		// The message spans three lines joined by " \n ": the 1-based level number, the activation
		// notice and the cash left.
		this.screenState = 15;
		this.clearUpperArea();
		this.boardRoot.remove();
		this.activeMenu.clear();
		this.updateCaption(2, "");
		this.updateCaption(5, "ok");
		String text = super.game.getString("G_LEVEL") + " " + (this.currentHint + 1);
		text = text + " \n ";
		text += super.game.getString("M_HINT_ACTIVATED");
		text += " \n ";
		text += super.game.getString("M_CASH_REMAINING") + ": $" + this.cash;
		this.showLevel(text);
	}

	private final void drawLevelScreen()
	{
		GameScreen2 gp = this;
		// The reward is 25 for each cell whose type passes isPipeType, counted only while the
		// level is neither done nor revealed. Example: 6 such cells give $150. Otherwise it stays
		// 0.
		gp.hintStep = 0;
		String subtitle;

		if (!gp.isCellDone(gp.currentHint) && !gp.isCellRevealed(gp.currentHint))
		{
			for (int y = 0; y < gp.rows; ++y)
			{
				for (int x = 0; x < gp.columns; ++x)
				{
					if (isPipeType(gp.getCellType(x, y)))
					{
						gp.hintStep += 25;
					}
				}
			}
		}

		// Clears the whole canvas, bottom bar included, before the labels are painted.
		this.drawBackground(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);

		TextItem label = new TextItem(this.fontSmall, this.gridLayout, super.game.getStringOr("M_LEVEL", "LEVEL") + " " + (this.currentHint + 1), null);
		// The header row at activeTab holds the level number, the completed counter at counterX,
		// and the cash at counterX from the right edge.
		label.paint(screenGraphics, this.bestScore / 2, activeTab);

		label = new TextItem(this.fontSmall, this.leftAlign, this.countSolvableCells() + "/" + 300, null);
		label.paint(screenGraphics, counterX, activeTab);

		label = new TextItem(this.fontSmall, this.cashStyle, "$" + this.cash, null);
		label.paint(screenGraphics, BaseGameCanvas.canvasWidth - counterX, activeTab);

		// A fresh boardRoot wraps menuLayer, showing frame 0 for a done level and frame 1
		// otherwise. It is added as a layer but left hidden.
		this.boardRoot = new Sprite(this.menuLayer);
		if (this.isCellDone(this.currentHint))
		{
			this.menuLayer.setIndex(0);
		}
		else
		{
			this.menuLayer.setIndex(1);
		}

		this.menuLayer.start();
		this.addLayer(this.boardRoot);
		this.boardRoot.hide();

		// Subtitles go by level index ranges: tutorial groups up to index 59, then wider
		// difficulty bands. Example: currentHint 130 falls in the range up to 169 and gets
		// M_DIF_TWO.
		if (this.currentHint <= 2)
		{
			subtitle = super.game.getStringOr("M_BASICS", "the basics");
		}
		else if (this.currentHint <= 5)
		{
			subtitle = super.game.getStringOr("M_MATCH_THREE", "the basics - match three");
		}
		else if (this.currentHint <= 9)
		{
			subtitle = super.game.getStringOr("M_BASICS_TELEPORTS", "the basics - teleports");
		}
		else if (this.currentHint <= 14)
		{
			subtitle = super.game.getStringOr("M_FIRE", "the basics - fire");
		}
		else if (this.currentHint <= 19)
		{
			subtitle = super.game.getStringOr("M_ICE", "the basics - ice");
		}
		else if (this.currentHint <= 24)
		{
			subtitle = super.game.getStringOr("M_PLANTS", "the basics - plants");
		}
		else if (this.currentHint <= 29)
		{
			subtitle = super.game.getStringOr("M_WIND", "the basics - wind");
		}
		else if (this.currentHint <= 34)
		{
			subtitle = super.game.getStringOr("M_FIRE_VS_ICE", "fire vs ice");
		}
		else if (this.currentHint <= 39)
		{
			subtitle = super.game.getStringOr("M_WIND_VS_PLANTS", "wind vs plants");
		}
		else if (this.currentHint <= 44)
		{
			subtitle = super.game.getStringOr("M_PLANTS_VS_FIRE", "plants vs fire");
		}
		else if (this.currentHint <= 49)
		{
			subtitle = super.game.getStringOr("M_WIND_VS_ICE", "wind vs ice");
		}
		else if (this.currentHint <= 54)
		{
			subtitle = super.game.getStringOr("M_ICE_VS_PLANTS", "ice vs plants");
		}
		else if (this.currentHint <= 59)
		{
			subtitle = super.game.getStringOr("M_FIRE_VS_WIND", "fire vs wind");
		}
		else if (this.currentHint <= 119)
		{
			subtitle = super.game.getStringOr("M_DIF_ONE", "amateur gold-digger");
		}
		else if (this.currentHint <= 169)
		{
			subtitle = super.game.getStringOr("M_DIF_TWO", "seasoned time-traveller");
		}
		else if (this.currentHint <= 219)
		{
			subtitle = super.game.getStringOr("M_DIF_THREE", "famous treasure-hunter");
		}
		else if (this.currentHint <= 239)
		{
			subtitle = super.game.getStringOr("M_TRICKSTERS", "tricksters");
		}
		else if (this.currentHint <= 279)
		{
			subtitle = super.game.getStringOr("M_TOUGHIES", "toughies");
		}
		else
		{
			subtitle = super.game.getStringOr("M_CHAOS", "chaos");
		}

		label = new TextItem(this.fontLarge, this.bodyStyle, subtitle, null);
		label.paint(screenGraphics, this.bestScore / 2, lineHeight);

		// Status text priority is hint active first, then the reward for an unfinished level, then
		// done.
		if (this.isCellRevealed(this.currentHint))
		{
			label = new TextItem(this.fontSmall, this.bodyStyle, super.game.getString("M_HINT_ACTIVE"), null);
		}
		else if (!this.isCellDone(this.currentHint))
		{
			label = new TextItem(this.fontSmall, this.bodyStyle, super.game.getString("M_REWARD") + ": $" + this.hintStep, null);
		}
		else
		{
			label = new TextItem(this.fontSmall, this.bodyStyle, super.game.getString("M_DONE"), null);
		}

		// The status line sits 1.5 font heights below bannerWidth. It is painted only if a further
		// half font height still ends above the top of leftPanel.
		if (bannerWidth + BaseCanvas.fontHeight + BaseCanvas.fontHeight / 2 + BaseCanvas.fontHeight / 2 < this.leftPanel.getBounds()[1])
		{
			label.paint(screenGraphics, this.bestScore / 2, bannerWidth + BaseCanvas.fontHeight + BaseCanvas.fontHeight / 2);
		}

		// These captions are only set here and never cleared. Caption 2 offers the hint only while
		// finished is true and the level is neither revealed nor done.
		if (this.finished && !this.isCellRevealed(this.currentHint) && !this.isCellDone(this.currentHint))
		{
			this.updateCaption(2, super.game.getStringOr("M_HINT", "hint"));
		}

		if (this.isCellDone(this.currentHint))
		{
			this.updateCaption(5, super.game.getStringOr("M_SKIP", "skip"));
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
				int width = w;
				int top = y;
				int left = x;
				screenGraphics.setClip(left, top, width, h);
				// Each layer walks the whole canvas whatever the clip, and paints only the tiles
				// that intersect it. This keeps the random sequence, and so every tile's variant,
				// the same as in a full repaint.
				random.setSeed(0L);
				int[] rc = new int[]
				{ left, top, width, h };
				Sprite tile;
				(tile = new Sprite(backgroundLayer)).setLeft(0);
				tile.setTop(0);

				// Base layer: every tile shows one of 3 variants.
				while (tile.getBounds()[1] < BaseGameCanvas.canvasHeight)
				{
					while (tile.getBounds()[0] < BaseGameCanvas.canvasWidth)
					{
						backgroundLayer.setIndex(nextRandom(3));
						if (BaseGameCanvas.rectsIntersect(tile.getBounds(), rc))
						{
							tile.paint(0, 0, screenGraphics);
						}

						tile.position[0] += tileWidth;
					}

					tile.setLeft(0);
					tile.position[1] += tileHeight;
				}

				// The second layer uses a different seed. Every cell draws nextRandom(4), and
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
						if (nextRandom(4) == 0)
						{
							borderLayer.setIndex(nextRandom(6));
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
					Sprite backSprite2 = new Sprite(backgroundLayer);
					tile.setLayer(blankSequence);
					tile.setLeft(0);
					tile.setTop(0);
					int bigX = 0;

					for (int bigY = 0; bigY < BaseGameCanvas.canvasHeight; bigY += tileHeight << 1)
					{
						while (bigX < BaseGameCanvas.canvasWidth)
						{
							if (nextRandom(8) == 0)
							{
								tile.setLeft(bigX);
								tile.setTop(bigY);
								if (BaseGameCanvas.rectsIntersect(tile.getBounds(), rc))
								{
									backgroundLayer.setIndex(nextRandom(3));
									backSprite2.setLeft(bigX);
									backSprite2.setTop(bigY);
									backSprite2.paint(0, 0, screenGraphics);
									backSprite2.paint(tileWidth, 0, screenGraphics);
									backSprite2.paint(0, tileHeight, screenGraphics);
									backSprite2.paint(tileWidth, tileHeight, screenGraphics);
									blankSequence.setIndex(nextRandom(2));
									tile.paint(0, 0, screenGraphics);
								}
								else
								{
									// keep the random sequence the same whether or not the tile is drawn
									nextRandom(3);
									nextRandom(2);
								}

								bigX += tileWidth << 1;
								bigY += tileHeight << 1;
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
				int height = h;
				int width = w;
				int top = y;
				int left = x;
				GameScreen2 gp = this;
				screenGraphics.setClip(left, top, width, height);
				Sprite backSprite3 = new Sprite(gp.backSprite);
				if (animated)
				{
					// The animated flag swaps the background layer while keeping the backSprite
					// geometry.
					backSprite3.setLayer(extraLayerB);
				}

				int[] frame = gp.backSprite.getBounds();
				int[] rc = new int[]
				{ left, top, width, height };
				// Tiles step by the backSprite frame size rather than by tileWidth and tileHeight.
				int stepX = frame[2];
				int stepY = frame[3];
				// The pattern is anchored to the board position so it moves with the board.
				// Example: boardX + gridOffset of 40 with tileWidth 16 steps back through 24 and 8
				// to a start of -8.
				int startY = gp.boardY + gridOffset;
				int startX = gp.boardX + gridOffset;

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
						backSprite3.setLeft(tx);
						backSprite3.setTop(startY);
						backSprite3.layer.setIndex(BaseGameCanvas.nextInt(3));
						if (BaseGameCanvas.rectsIntersect(backSprite3.getBounds(), rc))
						{
							backSprite3.paint(0, 0, screenGraphics);
						}
					}
				}

				return;
			}
		}
	}
}
