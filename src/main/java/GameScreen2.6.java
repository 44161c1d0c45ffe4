/*
 * Draws a grid puzzle board into the shared off-screen Graphics `screenGraphics` and builds the
 * sprites the screen uses. `drawBackground` paints coloured cells, or a gradient for empty cells.
 * `drawSprites` and `drawPiece` paint the piece art tile by tile inside a clip rectangle.
 * `drawCellEdges` turns each cell's low four flag bits into wall or track segments through
 * `drawWallFlags`. `drawMarkers` paints frames on the corner grid. `updateState` must run before
 * any drawing: it creates the buffer and graphics, builds every `Animation` for the current
 * density, restores saved progress and then calls `startLevel`. The draw methods share
 * `movesBuffer` and the static `Animation` objects, so each sets a frame index just before it
 * paints.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler {
	private static Image tileImage;
	private static Image blocksImage;
	/**
	 * When true, walls and tracks are tiled from `markerSprite` frames and `drawSprites` uses
	 * `drawPiece`; when false they are filled with palette colours and pieces use
	 * `drawBaseSprite`.
	 */
	private static boolean altStrings = true;
	/**
	 * When true, `updateState` calls `buildSprites` and creates the bonus and flag sprites, and
	 * `drawSprites` paints `backSprite` on type-7 cells carrying bit 0x400.
	 */
	public static boolean animated = true;
	private static int frameCount2;
	private static int[] colorFill;
	private static int[] colorEdge;
	private static int[] colorMid;
	private static int[] colorBorder;
	private static int[] colorPale;
	private static int[] colorDeep;
	private static int[] colorAccent;
	private static int[] colorDim;
	private static int[] colorDarkest;

	/**
	 * Inner fill colours, indexed by cell type minus one; the 11 entries cover types 1 to 11.
	 */
	private static int[][] lightPalette = { { 158, 244, 104 },
			{ 222, 235, 129 }, { 254, 190, 190 }, { 255, 165, 53 },
			{ 2, 165, 247 }, { 227, 214, 63 }, { 0, 0, 0 },
			{ 149, 145, 111 }, { 2, 119, 247 },
			{ 163, 232, 138 }, { 146, 146, 146 } };

	/**
	 * Outer fill colours, indexed like `lightPalette`, and the base that the bevel shades are
	 * darkened from.
	 */
	private static int[][] darkPalette = { { 84, 178, 43 },
			{ 227, 218, 51 }, { 238, 121, 121 }, { 255, 112, 0 },
			{ 2, 119, 247 }, { 232, 44, 30 }, { 0, 0, 0 },
			{ 87, 33, 4 }, { 2, 165, 247 },
			{ 43, 139, 39 }, { 39, 39, 39 } };

	public static int tileWidth;
	public static int tileHeight;

	private static int plainTileX;
	private static int arrowOffsetY;
	private static int markerY;
	private static int panelHeight;
	private static int bombCount;
	private static int bannerY;
	private static int flagCount;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth;
	private static int buttonHeight;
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
	private static int cursorX;
	private static int cursorY;
	private static int cursorWidth;
	private static int cursorHeight;
	private static int borderOffset;
	private static int borderSize;
	private static int borderPad;
	private static int boardPixelSize;
	private static int activeTab;
	private static Random random;

	private Animation[] cellSprites;
	private Animation[] buttons;
	private Animation buttonSprite;
	private Animation backgroundSprite;

	private static Animation backgroundLayer;
	private static Animation borderLayer;
	private static Animation blankSequence;

	private Animation backSprite;
	private Animation markerSprite;
	private Animation plainSprite;
	private Animation resetSprite;
	private Animation boardLayer2;
	private Animation menuLayer;
	private Animation dialogSprite;
	private Animation bannerSprite;
	private Animation bonusSprite;
	private Animation flagSprite;

	private Sprite anchorSprite;
	private Sprite boardLayer;

	private Vector activeNodes;

	private SpriteGroup camera;
	private SpriteGroup activeMenu;

	private static Image backBuffer;
	private static Graphics screenGraphics;

	private Font2 fontSmall = fontMain;

	private Bounds gridLayout = new Bounds(-1, 3, 2, Util.canvasWidth);

	/**
	 * The low four bits are wall sides, read by `drawCellEdges`; `drawSprites` also tests bit
	 * 0x400 on type-7 cells.
	 */
	private int[][] cellFlags;

	/**
	 * Piece codes read by `drawPiece`: 1–12 fill one cell, 13 and 14 cover two by two cells, and
	 * 15 marks a cell covered by such a piece.
	 */
	private int[][] blockTypes;

	private Sprite[][] cellSprites2;

	/**
	 * Indexed over the corner grid (`columns`+1 by `rows`+1) in `drawMarkers`; 0 means no marker
	 * at that corner.
	 */
	private int[][] blockOwners;

	private int boardX;
	private int boardY;
	private int columns;
	private int rows;

	/**
	 * Both 38-byte arrays are filled from the saved stream in `updateState`.
	 */
	private byte[] revealedBits = new byte[38];
	private byte[] solved = new byte[38];

	private int currentHint;
	private int countSolvable;
	private int maxHints;
	private int digitPos;
	private int digitTens;
	private boolean finished;

	private int bonusPoints;
	/**
	 * Serves as the cell width in `drawBackground` and as the length of the bars drawn by
	 * `drawWallFlags`.
	 */
	private int cellHeight;
	private int cellMargin;
	private int borderInset;
	private int drawX2;
	private int drawY2;
	private int areaSize;
	private int cash;

	/**
	 * Scratch rectangle {x, y, width, height} that `drawSprites` and `drawCellEdges` overwrite for
	 * each cell before the clip intersection test.
	 */
	private int[] movesBuffer;

	/**
	 * With `allAnim` false, paints typed cells as a two-tone block with bevels; with true, paints
	 * only empty (type 0) cells as a gradient. Cells step by `bonusPoints` across and `cellHeight`
	 * down from `drawX2`, `drawY2`.
	 */
	private final void drawBackground(boolean allAnim) {
		int currentX = this.drawX2;
		int currentY = this.drawY2;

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
					screenGraphics.fillRect(currentX, currentY, bonusPoints,
							cellHeight);
					screenGraphics.setColor(lightPalette[ctyp - 1][0],
							lightPalette[ctyp - 1][1],
							lightPalette[ctyp - 1][2]);
					// The inner rectangle is inset by `borderInset` on every side, so twice that
					// amount comes off the width and the height.
					screenGraphics.fillRect(currentX + borderInset,
							currentY + borderInset,
							bonusPoints - (borderInset << 1),
							cellHeight - (borderInset << 1));
					// Bevels and icons are drawn only when `areaSize` equals `boardPixelSize`.
					if (areaSize == boardPixelSize) {
						// The top and left highlight lines use the light colour still set from the
						// inner fill.
						screenGraphics.drawLine(currentX + 1, currentY,
								currentX + bonusPoints - 2, currentY);
						screenGraphics.drawLine(currentX, currentY + 1,
								currentX, currentY + bonusPoints - 2);
						// Darkens the outer colour by the {20,20,20} step through
						// `Util.subtractColor` for the inner top and left lines, then again for
						// the outer right and bottom lines.
						int[] black = Util.subtractColor(
								darkPalette[ctyp - 1], color);
						screenGraphics.setColor(black[0], black[1], black[2]);
						screenGraphics.drawLine(currentX + borderInset,
								currentY + borderInset,
								currentX + bonusPoints - borderInset - 2,
								currentY + borderInset);

						screenGraphics.drawLine(currentX + borderInset,
								currentY + borderInset,
								currentX + borderInset,
								currentY + cellHeight - borderInset - 2);

						int[] darker = Util.subtractColor(black, color);
						screenGraphics.setColor(darker[0], darker[1], darker[2]);
						screenGraphics.drawLine(currentX + bonusPoints - 1,
								currentY + 1,
								currentX + bonusPoints - 1,
								currentY + bonusPoints - 2);

						screenGraphics.drawLine(currentX + 1,
								currentY + bonusPoints - 1,
								currentX + bonusPoints - 2,
								currentY + bonusPoints - 1);
						// Icons are drawn only above density 8, centred on the cell.
						if (density > 8) {
							cellSprite.setLayer(buttons[ctyp - 1]);
							cellSprite.position[0] = currentX + bonusPoints / 2;
							cellSprite.position[1] = currentY + cellHeight / 2;

							cellSprite.paint(0, 0, screenGraphics);
						}
					}
				} else if (ctyp == 0 && allAnim) {
					screenGraphics.setColor(colorPale[0], colorPale[1], colorPale[2]);
					screenGraphics.fillRect(currentX, currentY, bonusPoints,
							cellHeight);
					if (areaSize == boardPixelSize && areaSize == boardPixelSize) {
						int[] shade = Util.subtractColor(colorPale, color);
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
									currentX + bonusPoints, lineY + 1);
							screenGraphics.setColor(
									colorPale[0] - strong < 0 ? 0 : colorPale[0] - strong,
									colorPale[1] - strong < 0 ? 0 : colorPale[1] - strong,
									colorPale[2] - strong < 0 ? 0
											: colorPale[2] - strong);
							screenGraphics.drawLine(currentX, lineY,
									currentX + bonusPoints, lineY);
						}
					}
				}
				currentX += bonusPoints;
			}
			currentY += cellHeight;
			// Returns to the board's left edge for the next row.
			currentX = this.drawX2;
		}
	}

	/**
	 * `clip` is {x, y, width, height}; it becomes the Graphics clip and also decides which cells
	 * are drawn.
	 */
	private final void drawSprites(boolean allAnim, int[] clip) {
		// The seed is reset on every call, so `Util.nextRandom` starts from the same seed each
		// time the back-sprite frames are chosen.
		Util.setRandomSeed(0);
		screenGraphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		Sprite sprite = new Sprite();

		int tx = boardX + borderOffset;
		int ty = boardY + borderOffset;

		// Only x and y change per cell; width and height stay one tile.
		movesBuffer[2] = tileWidth;
		movesBuffer[3] = tileHeight;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				int ctyp = getCellType(x, y);
				movesBuffer[0] = tx;
				movesBuffer[1] = ty;

				if (Util.rectsIntersect(clip, movesBuffer)) {
					// The `allAnim` pass draws every cell except type 7. Otherwise only type-7
					// cells with bit 0x400 get a back-sprite frame, one of 4, while `animated` is
					// set.
					if (ctyp != 7 && allAnim) {
						if (!altStrings) {
							drawBaseSprite(sprite, tx, ty);
						} else {
							drawPiece(sprite, tx, ty, x, y);
						}
					} else if (ctyp == 7 && (cellFlags[x][y] & 0x400) != 0
							&& animated) {
						backSprite.setIndex(Util.nextRandom(4));
						sprite.setLayer(backSprite);
						sprite.setLeft(tx);
						sprite.setTop(ty);

						sprite.paint(0, 0, screenGraphics);
					}
				} else if (allAnim && Util.rectsIntersect(clip,
						movesBuffer)) {
					if (!altStrings) {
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
	 * Chooses the frame as `currentHint`/10 modulo the frame count. For example, `currentHint` 23
	 * with 3 frames gives 2 % 3 = frame 2.
	 */
	private final void drawBaseSprite(Sprite sprite, int x, int y) {
		sprite.setLayer(backgroundLayer);
		backgroundLayer.setIndex(currentHint / 10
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
				if (screenGraphics.getClipWidth() == Util.canvasWidth) {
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
				movesBuffer[0] = tx - borderOffset;
				movesBuffer[1] = ty - borderOffset;
				movesBuffer[2] = tileWidth + borderSize;
				movesBuffer[3] = tileWidth + borderSize;

				if (Util.rectsIntersect(clip, movesBuffer)) {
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
				drawVerticalBar(x + bonusPoints - cellMargin / 2,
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
						y + bonusPoints - cellMargin / 2);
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
	 * With `altStrings`, frame 11 is repeated every `borderSize` pixels up to `tileWidth` −
	 * `borderSize`. For example, with width 24 and size 4 it paints 5 copies, at +0 through +16.
	 */
	private final void drawHorizontalWall(int wallX, int wallY) {
		if (altStrings) {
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
		if (altStrings) {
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
	 * Spans `bonusPoints` + `cellMargin`, so that bars meeting at a corner overlap.
	 */
	private final void drawHorizontalBar(int wallX, int wallY) {
		screenGraphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
		screenGraphics.fillRect(wallX, wallY, bonusPoints + cellMargin,
				cellMargin);
	}

	private final void drawVerticalBar(int wallX, int wallY) {
		screenGraphics.setColor(colorDeep[0], colorDeep[1], colorDeep[2]);
		screenGraphics.fillRect(wallX, wallY, cellMargin, bonusPoints +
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
					if (Util.rectsIntersect(trackSprite.getBounds(), clip)) {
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

		if (altStrings) {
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

		if (altStrings) {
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
		// `backBuffer` is recreated on every call, while `screenGraphics` is created only once,
		// from its own buffer image.
		backBuffer = createBufferImage();
		if (screenGraphics == null) {
			screenGraphics = createBufferImage().getGraphics();
		}
		backgroundSprite = new Animation(backBuffer);

		if (animated) {
			buildSprites();
		} else {
			// Without animation, 13 cell sprites are cut from the blocks image on a grid of
			// `tileWidth` by `tileHeight` steps, rows 0 to 4. Slot 6 is left as an empty
			// `Animation`.
			Image blocks = loadBlocksImage();
			cellSprites = new Animation[13];

			for (int i = 0; i < 4; i++) {
				cellSprites[i] = new Animation(blocks, tileWidth * i, 0,
						tileWidth, tileHeight, 2, 16, 127);
			}

			for (int i = 0; i < 2; i++) {
				cellSprites[i + 4] = new Animation(blocks, tileWidth * i,
						tileHeight << 1, tileWidth, tileHeight, 2, 16, 127);
			}

			cellSprites[5] = new Animation(blocks, tileWidth,
					tileHeight << 1, tileWidth, tileHeight, 2);

			cellSprites[5].setDelay(2);

			cellSprites[6] = new Animation((byte) 0);

			cellSprites[7] = new Animation(blocks,
					tileWidth, tileHeight * 3, tileWidth, tileHeight, 1);

			cellSprites[8] = new Animation(blocks,
					0, tileHeight * 3, tileWidth, tileHeight, 1);

			cellSprites[8].addFrame(new BoxElement());

			// Slot 10 gets 3 frames above density 8 and 2 otherwise.
			int frames = density > 8 ? 3 : 2;

			cellSprites[9] = new Animation(blocks, tileWidth << 1,
					tileHeight * 3, tileWidth, tileHeight, 2, 16, 127);

			cellSprites[10] = new Animation(blocks, tileWidth * 3,
					tileHeight << 1, tileWidth, tileHeight, frames, 16, 127);

			cellSprites[10].setDelay(2);

			cellSprites[11] = new Animation(blocks,
					0, 4 * tileHeight, tileWidth, tileHeight, 1);

			// Slots 11 and 12 are parented to the first frame of slots 9 and 5.
			cellSprites[11].setParent(cellSprites[9].getFrame(0));

			cellSprites[12] = new Animation(blocks, tileWidth,
					4 * tileHeight, tileWidth, tileHeight, 1);

			cellSprites[12].setParent(cellSprites[5].getFrame(0));
		}

		Image tiles = tileImage;

		buttons = new Animation[13];
		// Fills exactly the slots `drawBackground` reads for types 1–6 and 8–11, which are indices
		// 0–5 and 7–10. Slot 8 reuses slot 4, so types 9 and 5 share an icon. Sources step in
		// `cursorWidth` and `cursorHeight` units from `cursorX`, `cursorY`.
		switch (density) {
			case 8:
				for (int i = 0; i < 6; i++) {
					buttons[i] = new Animation((byte) 0);
				}
				break;
			case 12:
				// At density 12 the six basic icons come from one six-frame strip, not six
				// separate cuts.
				Animation bonus = new Animation(tiles, cursorX, cursorY,
						cursorWidth, cursorHeight, 6, 15, 3);

				for (int i = 0; i < 6; i++) {
					buttons[i] = new Animation(bonus.getFrame(i));
				}
				buttons[9] = new Animation(tiles,
						cursorX + cursorWidth * 3, cursorY, cursorWidth,
						cursorHeight, 1);

				buttons[10] = new Animation(tiles,
						cursorX + cursorWidth * 3, cursorY
								- cursorHeight, cursorWidth, cursorHeight, 1);

				buttons[8] = buttons[4];

				buttons[7] = new Animation(tiles,
						cursorX + cursorWidth * 3, cursorY
								+ cursorHeight, cursorWidth,
						cursorHeight, 1);
				break;
			case 18:
				for (int i = 0; i < 6; i++) {
					buttons[i] = new Animation(tiles,
							cursorX + cursorWidth * i, cursorY,
							cursorWidth, cursorHeight, 1);
				}

				buttons[9] = new Animation(tiles,
						cursorX + cursorWidth * 3, cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);

				buttons[10] = new Animation(tiles,
						cursorX + (cursorWidth << 2), cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);

				buttons[8] = buttons[4];

				buttons[7] = new Animation(tiles,
						cursorX + cursorWidth * 5, cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);
				break;
			case 24:
				for (int i = 0; i < 6; i++) {
					buttons[i] = new Animation(tiles,
							cursorX + cursorWidth * i, cursorY,
							cursorWidth, cursorHeight, 1);
				}

				buttons[9] = new Animation(tiles,
						cursorX + cursorWidth * 6, cursorY,
						cursorWidth, cursorHeight, 1);

				buttons[10] = new Animation(tiles,
						cursorX + (cursorWidth << 2), cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);

				buttons[8] = buttons[4];

				buttons[7] = new Animation(tiles,
						cursorX + cursorWidth * 5, cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);
				break;
			case 36:
				for (int i = 0; i < 6; i++) {
					buttons[i] = new Animation(tiles,
							cursorX + cursorWidth * i, cursorY,
							cursorWidth, cursorHeight, 1);
				}

				buttons[9] = new Animation(tiles,
						cursorX + cursorWidth * 3, cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);

				buttons[10] = new Animation(tiles,
						cursorX + (cursorWidth << 2), cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);

				buttons[8] = buttons[4];

				buttons[7] = new Animation(tiles,
						cursorX + cursorWidth * 5, cursorY
								+ cursorHeight, cursorWidth, cursorHeight, 1);
				break;
			default:
				break;
		}

		// 30 frames cover every marker index used: walls 2 and 11, tracks 17 and 26, and the owner
		// frames in `drawMarkers`.
		markerSprite = new Animation(tileImage,
				0, markerY, borderSize, borderSize, 30);

		plainSprite = new Animation(tileImage, plainTileX, 0,
				tileWidth, tileWidth, 1);

		resetSprite = new Animation(tileImage, 0, 0,
				tileWidth, tileWidth, 4);

		boardLayer2 = new Animation(tileImage, 0, arrowOffsetY,
				tileWidth, tileWidth, 4);

		// Both four-frame sprites share the same delay and mode.
		resetSprite.setDelay(2);
		resetSprite.setMode(1);

		boardLayer2.setDelay(2);
		boardLayer2.setMode(1);

		menuLayer = new Animation(tileImage,
				panelHeight, bombCount, bannerY, flagCount, 2);
		buttonSprite = new Animation(tileImage, buttonX, buttonY,
				buttonWidth, buttonHeight, 3, 16, 127);

		dialogSprite = new Animation(tileImage, dialogOffset,
				dialogY, dialogWidth, buttonRowY, 2, 16, 127);

		backSprite = new Animation(loadPieceImage(), 0, 0,
				tileWidth, tileHeight, 4, 15, 2);

		backSprite.setDelay(2);

		if (animated) {
			bonusSprite = new Animation(tileImage, bonusX, bonusY,
					bonusWidth, bonusHeight, 2);

			flagSprite = new Animation(tileImage, flagX, flagY,
					flagWidth, flagHeight, 2, 16, 127);
		}

		// The banner is a text item showing "$25" in the small font, laid out in `gridLayout`.
		TextItem bitem = new TextItem(fontSmall, gridLayout, "$25", null);

		bannerSprite = new Animation(bitem);

		// Anchored at the horizontal centre of the screen, at the top, with priority 10.
		anchorSprite = new Sprite(backgroundSprite);
		anchorSprite.position[0] = Main.screenWidth / 2;
		anchorSprite.setTop(0);
		anchorSprite.priority = 10;
		addSprite(anchorSprite);

		camera = new SpriteGroup();
		addGroup(camera);

		// The board sprite sits inside the camera group with priority 100.
		boardLayer = new Sprite(plainSprite);
		boardLayer.priority = 100;
		boardLayer.delays[2] = 512;
		camera.addSprite(boardLayer);

		activeNodes = new Vector();
		initNodes();

		// restore saved progress, or start fresh when there is none
		try {
			// The saved record order is 38 bytes of `solved`, four ints (`countSolvable`,
			// `maxHints`, `currentHint`, `cash`), 38 bytes of `revealedBits`, then `finished`. Any
			// exception falls back to the defaults below.
			DataInputStream stream;
			(stream = Main.openResource("addled_data")).read(solved, 0, solved.length);
			countSolvable = stream.readInt();
			maxHints = stream.readInt();
			currentHint = stream.readInt();
			cash = stream.readInt();
			stream.read(revealedBits, 0, revealedBits.length);
			finished = stream.readBoolean();
			// Splits the hint into digits; for example, 47 gives `digitTens` 4 and `digitPos` 7.
			digitTens = currentHint / 10;
			digitPos = currentHint - digitTens * 10;
			// Rounds up to the end of its decade: 23 becomes 29, and 40 becomes 49.
			maxHints = maxHints / 10 * 10 + 9;
			stream.close();
		} catch (Exception e) {
			// The default of 9 is what the rounding above gives for 0.
			maxHints = 9;
			countSolvable = 0;
			digitPos = 0;
			digitTens = 0;
			currentHint = 0;
			cash = 0;
			finished = true;
		}

		// Runs only after the saved or default state is in place.
		startLevel();
	}
}
