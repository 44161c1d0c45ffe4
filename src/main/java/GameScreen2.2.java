/*
 * Runs a grid puzzle board: it moves a cursor that wraps around the columns and rows, lets the
 * sprite in one cell be picked up and carried, and advances the board one rule step at a time. All
 * cell arrays are indexed [column][row]. screenState holds the mode: 1 while a sprite is carried,
 * 4 after a cursor move, 5 while a step animates. stepPhysics marks proposed states in cellStates,
 * where 7 means unchanged, then calls resolveCollisions and evaluates links against a preview copy
 * of the flags. Only after that does it write the non-7 states into the cell types and sprites.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler {

	private static Image tileImage;
	private static Image blocksImage;
	public static boolean animated = true;
	private static boolean actionEnabled = true;
	private static int boardWidth;
	private static int frameCount;
	private static int[] cellIndexes;
	private static int[] colorMid;
	public static int tileWidth;
	public static int tileHeight;
	private static int bombCount;
	private static int bannerY;
	private static int flagCount;
	private static int buttonX;
	private static int buttonY;
	private static int buttonWidth;
	public static int moveLimit;
	private static int minScore;
	private static int pixelOffsetY;
	private static int activeTab;
	private static Random random;
	private static Animation borderLayer;
	private static Animation blankSequence;
	private Animation boardLayer2;
	private Animation arrowSprite;
	private Animation downArrowFrame;
	private Sprite anchorSprite;
	private Sprite boardLayer;
	private Sprite cashLayer;
	private int[][] cellFlags;
	private int[][] blockCounts;
	private Sprite[][] cellSprites2;
	private int columns;
	private int rows;
	private int cursorCol;
	private int cursorRow;
	private int colOriginY;
	private int colOriginX;
	private int rowOriginY;
	private int bottomBound;
	private int[][] cellStates;
	private boolean boardDirty;
	private int animTicks;
	private int animTimer;
	private int screenState;

	// Cursor movement, picking up cells, and the per-step board physics and collision rules.
	private final void moveCursor(int dir) {
		// While carrying, the sprite is detached from the old cell here and reattached at the new
		// cursor cell at the end of the method, so it travels with the cursor.
		if (screenState == 1) {
			boardDirty = true;
			setCellType(cursorCol, cursorRow, 0);
			cellSprites2[cursorCol][cursorRow] = null;
		}
		// Directions 2 and 5 move horizontally, 2 left and 5 right. Every other value moves
		// vertically, with 1 going up and anything else going down.
		if (dir == 2 || dir == 5) {
			int stepX = (dir == 2) ? -1 : 1;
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
			Scroller scroller = new Scroller(boardLayer, 15);
			scroller.setValue(3, stepX);
			scroller.setValue(905071, minScore);
			scroller.setValue(905072, pixelOffsetY);
			scroller.setValue(10220222, 0);
			scroller.setValue(0, colOriginX);
			scroller.setValue(1, colOriginY);
			if (stepX > 0) {
				scroller.setValue(0, boardLayer.position[0] + tileWidth);
				// After a rightward step, column 0 can only be reached by wrapping, so key 4 gets
				// 7 for a wrapped move and 9 for a normal one.
				if (cursorCol == 0) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			} else {
				scroller.setValue(1, boardLayer.position[0] - tileWidth);
				if (cursorCol == columns - 1) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			}
			boardLayer.setAnchorH(scroller);
		} else {
			int stepY = (dir == 1) ? -1 : 1;
			cursorRow += stepY;

			if (cursorRow < 0) {
				cursorRow = rows - 1;
			} else if (cursorRow == rows) {
				cursorRow = 0;
			}

			// Mirrors the horizontal case, using bottomBound, rowOriginY and tileHeight instead of
			// the column values.
			Scroller scroller = new Scroller(boardLayer, 16);
			scroller.setValue(3, stepY);
			scroller.setValue(905071, minScore);
			scroller.setValue(905072, pixelOffsetY);
			scroller.setValue(10220222, 0);
			scroller.setValue(0, bottomBound);
			scroller.setValue(1, rowOriginY);
			if (stepY > 0) {
				scroller.setValue(0, boardLayer.position[1] + tileHeight);
				if (cursorRow == 0) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			} else {
				scroller.setValue(1, boardLayer.position[1] - tileHeight);
				if (cursorRow == rows - 1) {
					scroller.setValue(4, 7);
				} else {
					scroller.setValue(4, 9);
				}
			}
			boardLayer.setAnchorH(scroller);
		}
		if (screenState == 1) {
			setCellType(cursorCol, cursorRow, cashLayer.delays[2]);
			cellSprites2[cursorCol][cursorRow] = cashLayer;
		}
		// Every move ends in state 4 with this handler set as the board layer's listener.
		screenState = 4;
		boardLayer.listener = this;
	}

	/**
	 * Moves the cursor cell's sprite into cashLayer and empties the cell, copying bit 0x200 of the
	 * cell flags to sprite flag 512. The cursor cell must hold a sprite, otherwise setFlag is
	 * called on null.
	 */
	private final void pickUp(boolean flag) {
		updateCursor();

		boardLayer.hide();
		boardLayer.setLayer(boardLayer2);

		boolean inverted = (cellFlags[cursorCol][cursorRow] & 0x200) > 0;
		cashLayer = cellSprites2[cursorCol][cursorRow];
		cashLayer.setFlag(512, inverted);

		setCellType(cursorCol, cursorRow, 0);
		cellSprites2[cursorCol][cursorRow] = null;
		cashLayer.getBounds();
		screenState = 1;
	}

	/**
	 * Returns true, and switches to state 5, only when at least one cell gets a new state or a
	 * link changes during this step.
	 */
	private final boolean stepPhysics() {
		clearSelection();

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

		boolean changed3 = false;
		// blockCounts is rebuilt from cellFlags on every call, so its old content never matters.
		// Changed cells then hold state << 4, for example 13 gives 208. State 15 is written as
		// 160, the same value as state 10.
		for (int q = 0; q < cellFlags.length; q++) {
			System.arraycopy(cellFlags[q], 0, blockCounts[q], 0, cellFlags[q].length);
		}

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (cellStates[j][i] == 15) {
					blockCounts[j][i] = 160;
				} else if (cellStates[j][i] != 7) {
					blockCounts[j][i] = (cellStates[j][i] << 4);
				}
			}
		}
		// Check the remaining cells against the board with this step's changes applied
		int[][] temp = cellFlags;
		// The swap is undone below before the commit loop, which must write into the real flag
		// arrays.
		cellFlags = blockCounts;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				int type;
				// Updates link flags: 32768 is the left link and 8192 the right link. This applies
				// to type 10 cells, and to type 12 cells about to become 15. A cell marked 14 or
				// 12 loses both links.
				if (((type = getCellType(j, i)) == 10) || ((type == 12) && (cellStates[j][i] == 15))) {
					Sprite layer = cellSprites2[j][i];
					if ((cellStates[j][i] == 14) || (cellStates[j][i] == 12)) {
						layer.setFlag(8192, false);
						layer.setFlag(32768, false);
					} else {
						boolean changed4 = false;
						// A newly made link marks the cell 10 and sets flag 16 on the left or 32
						// on the right. A lost link sets flag 4 or 8 instead, and records
						// changed4. Both neighbours must fail isTopReachable for a link to form.
						if ((j > 0) && (isLinked(j, i) || (hasAdjacentSpecial(j, i) && isConnectorType(getCellType(j - 1, i)))) && !isTopReachable(j, i) && !isTopReachable(j - 1, i)) {
							if (!layer.hasFlag(32768)) {
								cellStates[j][i] = 10;
								layer.setFlag(32768, true);
								layer.setFlag(16, true);
								changed3 = true;
							}
						} else if (layer.hasFlag(32768)) {
							layer.setFlag(32768, false);
							layer.setFlag(4, true);
							changed4 = true;
						}
						if ((j < columns - 1) && (hasAdjacentSpecial(j, i)
								|| (isLinked(j, i) && isConnectorType(getCellType(j + 1, i)))) && !isTopReachable(j, i) && !isTopReachable(j + 1, i)) {
							if (!layer.hasFlag(8192)) {
								cellStates[j][i] = 10;
								layer.setFlag(8192, true);
								layer.setFlag(32, true);
								changed3 = true;
							}
						} else if (layer.hasFlag(8192)) {
							layer.setFlag(8192, false);
							layer.setFlag(8, true);
							changed4 = true;
						}
						// When animated, any sprite with flag 4 or 8 set forces state 10.
						// Otherwise, state 10 is forced only when a link was just lost and none
						// remains.
						if (animated) {
							if (layer.hasFlag(4) || layer.hasFlag(8)) {
								cellStates[j][i] = 10;
								changed3 = true;
							}
						} else if (changed4 && !layer.hasFlag(32768) && !layer.hasFlag(8192)) {
							cellStates[j][i] = 10;
							changed3 = true;
						}
					}
				}
			}
		}
		cellFlags = temp;

		// Commits the step. Any carried sprite is put back into the cursor cell, and animTicks
		// counts the sprites being animated. Every cell with a non-7 state must have a sprite.
		if (changed || changed3) {
			if (!actionEnabled) {
				postEvent(0, 1);
			}
			boardLayer.reset();
			if (cashLayer != null) {
				mergeArgs(cashLayer.getBounds());
				cellSprites2[cursorCol][cursorRow] = cashLayer;
				cashLayer = null;
			}
			animTimer = 64;
			animTicks = 0;

			clearSprites();

			screenState = 5;

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					int cellType = getCellType(j, i);
					if (cellStates[j][i] != 7) {
						Sprite layer = cellSprites2[j][i];
						setCellType(j, i, cellStates[j][i]);
						layer.step(cellStates[j][i]);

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
							prepareCellSprite(layer, j, i);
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
						layer = cellSprites2[col][row];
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
						layer = cellSprites2[col][row];
						layer.setFlag(128, true);
					}
				} else if (type == 11) {
					// A type 11 cell's animation runs only while no uncleared, non-empty cell sits
					// above it before a type 7 cell or the top edge. When animated, the layer
					// belongs to the group's first sprite.
					Sprite group = cellSprites2[col][row];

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
							first.layer.stop();
						} else {
							group.layer.stop();
						}
					} else if (animated) {
						Sprite first = ((SpriteGroup) group).getFirstSprite();
						first.layer.start();
					} else {
						group.layer.setIndex(0);
						group.layer.start();
					}
				}
			}
		}
		return changed;
	}

	/**
	 * Each search starts again from the group's first sprite and walks the parent links. The
	 * sprite with delays[2] 100 gets a copy of arrowSprite, and the one with 101 gets a copy of
	 * downArrowFrame. Each copy plays once, reversed from index 4.
	 */
	private final boolean applyDirection(SpriteGroup group, byte dir, boolean walkFlag) {
		boolean found = false;
		Sprite sprite = group.getFirstSprite();
		for (; sprite != null && sprite.delays[2] != 100; sprite = sprite.parent) {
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
		for (; sprite != null && sprite.delays[2] != 101; sprite = sprite.parent) {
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
			group.sendEvent(10, dir);
		}
		return found;
	}
}
