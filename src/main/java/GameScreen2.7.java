/*
 * Runs one grid-puzzle screen. Each cell's state lives in an int flag word in cellFlags, and
 * buildBoard turns those words into sprites in cellSprites2; undo and level loading rewrite the
 * words, and releaseCells then buildBoard must run after them. tick() advances a state machine
 * keyed on screenState: key input, settling after a move, zoom-in and zoom-out transitions, and a
 * frame-by-frame reward count. onEnter() handles sprite timer events, and in state 10 chains
 * message screens by spawning blocks tagged with the next event code. The static layout sizes
 * position the board and four arrow controls around it.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler {
	private static Image tileImage;

	private static Image blocksImage;

	/**
	 * Timestamp that undo refreshes once more than timeLimitMillis (60000 ms, one minute) has
	 * passed since it was last set; state 9 also sets it when play starts.
	 */
	private long elapsedMillis = 0L;

	private long timeLimitMillis = 60000L;

	public static boolean animated = true;

	private static boolean actionEnabled = true;

	private static int boardWidth;

	private static int boardHeight;

	private static int frameCount2;

	private static int failFrame;

	private static int[] cellIndexes;

	private static int[] colorBorder;

	private static int[] colorDeep;

	private static int[] colorMid;

	private static int[] colorDim;

	public static int tileWidth;

	public static int tileHeight;

	private static int doubleUnit;

	private static int panelHeight;

	private static int bannerY;

	private static int buttonX;

	private static int buttonY;

	private static int buttonWidth;

	private static int dialogWidth;

	private static int bonusX;

	private static int bonusY;

	private static int bonusWidth;

	private static int bonusHeight;

	private static int flagX;

	private static int flagY;

	private static int flagWidth;

	private static int flagHeight;

	public static int maxCells;

	private static int hudHeight;

	private static int hudY;

	private static int cursorWidth;

	private static int cursorHeight;

	private static int hudWidth;

	private static int boardPixelSize;

	private static int boardTop;

	private static int activeTab;

	private static Random random;

	private Animation[] cellSprites;

	private Animation[] buttons;

	private Animation[] labels;

	private static Animation borderLayer;

	private static Animation blankSequence;

	private Animation backSprite;

	private Animation markerSprite;

	private Animation coinIcon;

	private Animation closeIcon;

	private static Animation[] explosionFrames;

	private Sprite boardRoot;

	private Sprite boardLayer;

	private Sprite cashLayer;

	private Sprite overlayLayer;

	private Sprite bottomBarSprite;

	private Sprite effectBlock;

	private Sprite hudLayer;

	private Sprite spawnedBlock;

	private SpriteGroup camera;

	private SpriteGroup activeMenu;

	/**
	 * Undo history of whole flag grids, used as slots 0..19 with the newest in 19; a null slot 19
	 * means there is nothing to undo.
	 */
	private int[][][] cellCache;
	/**
	 * Per-cell flag words indexed [col][row]: bits 0x1, 0x2, 0x4 and 0x8 gate the edge pipes, bits
	 * 4-7 and 0x200 are written at the cursor by saveUndoState, 0x100 is set by buildBoard, and
	 * 0x400 lets an animated type-7 cell get a sprite.
	 */
	private int[][] cellFlags;
	/**
	 * Cell sprites indexed [col][row]; in animated mode each entry is a SpriteGroup whose userData
	 * is its inner Sprite, otherwise a plain Sprite whose userData is {col, row}.
	 */
	private Sprite[][] cellSprites2;

	private int columns;

	private int rows;

	private int cursorCol;

	private int cursorRow;

	private boolean boardDirty;

	private int animTicks;

	private int animTimer;

	private int currentHint;

	private int enteredCode;

	private int maxHints;

	private boolean hasMoved;

	private boolean hintsReset;

	private boolean isSoundOn;

	private int bonusPoints;

	/**
	 * Current pixel size of the board during zoom states; it is grown or shrunk each frame by
	 * scaleHigh or scaleLow in fixed point.
	 */
	private int areaSize;

	private int hintStep;

	private int totalBonus;
	
	private int cash;
	
	/**
	 * Mode read by tick and onEnter: 0 takes input, 3 and 5 settle the board, 7 and 9 zoom in, 8
	 * zooms out, 10 runs event chains, 16 counts the reward; 11 is the reset dialog.
	 */
	private int screenState;

	private int nextState;

	private int[] savedBounds;

	private boolean boardChanged;

	private SpriteGroup activeEffect;

	private static int scaleLow;

	private static int scaleHigh;

	private int frameCount;

	private int frameLimit;

	private boolean debugMode;
	
	/**
	 * Removes every cell sprite and the edge effect group from the scene but leaves the references
	 * in cellSprites2, so a cell that buildBoard gives no new sprite keeps its old, removed one.
	 */
	private final void releaseCells() {
		for (int row = 0; row < rows; row++) {
		    for (int col = 0; col < columns; col++) {
		        if (cellSprites2[col][row] != null) {
		            cellSprites2[col][row].remove();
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
		        if (cellSprites2[col][row] != null) {
		            cellSprites2[col][row].show();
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
	 * stores the cell type in delays[2], which tick later uses to pick a label animation.
	 */
	private final void buildBoard() {
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < columns; ++col) {
				int cellRow = row;
				int cellCol = col;
				GameScreen2 self = this;
				int cellType = self.getCellType(cellCol, cellRow);
				SpriteGroup group;
				Sprite sprite;
				// Without animation, empty (0) and type-7 cells get no sprite at all.
				if (!animated && (cellType == 0 || cellType == 7)) {
					sprite = null;
				} else {
					// Marks 0x100 on every cell that reaches this branch, including animated
					// type-0 cells that end up with no sprite.
					self.cellFlags[cellCol][cellRow] |= 0x100;
					if (animated) {
						int r = cellRow;
						int c = cellCol;
						GameScreen2 self1 = self;
						int type;
						// Type 7 is drawn only when its cell carries 0x400; type 0 never gets a
						// sprite.
						if ((type = self.getCellType(c, r)) != 0
								&& (type != 7 || (self1.cellFlags[c][r] & 0x400) != 0)) {
							Animation anim = null;
							// Type 7 has no entry here because it is drawn from backSprite below;
							// every other type indexes cellSprites at type - 1, so type 1 uses
							// slot 0.
							if (type != 7) {
								anim = self1.cellSprites[type - 1].copy();
							}
							// Default group priority; type 10 gets 55 so it sorts apart from the
							// other cells.
							int delay = 50;
							switch (type) {
							case 11:
							case 10:
								if (type == 10) {
									delay = 55;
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
								anim = self1.backSprite.copy();
								anim.setIndex(BaseGameCanvas.nextRandom(4));
								anim.start();
								break;
							case 12:
								anim.setIndex(4);
								anim.start();
								break;
							// Type 8 keeps the copy's own frame index and is not started.
							case 8:
								break;
							default:
								anim.setIndex(0);
								anim.start();
							}
							SpriteGroup group1 = new SpriteGroup();
							Sprite sp = new Sprite(anim);
							group1.userData = sp;
							group1.add(sp);
							int[] pos = self1.cellToScreen(c, r);
							group1.setLeft(pos[0]);
							group1.setTop(pos[1]);
							group1.priority = delay;
							// The cell type travels with the group so tick can look up labels[type
							// - 1] for it.
							group1.delays[2] = (short) type;
							group1.setFlag(0x80, false);
							group1.setFlag(0x10, false);
							group1.setFlag(0x20, false);
							group1.setFlag(0x4, false);
							group1.setFlag(0x8, false);
							group1.setFlag(0x8000, false);
							group1.setFlag(0x2000, false);
							// Types 10 and 7 get a random-delay event timer (up to 95 and 1 to 128
							// ticks) that reports to this screen as event 9 or 7.
							switch (type) {
							case 10:
								anim.setIndex(0);
								anim.start();
								sp.setEventTimer(BaseGameCanvas.nextRandom(96),
										(byte) 9);
								sp.listener = self1;
								break;
							case 7:
								sp.listener = self1;
								sp.setEventTimer(
										BaseGameCanvas.nextRandom(128) + 1,
										(byte) 7);
								break;
							}
							group = group1;
						} else {
							group = null;
						}
						SpriteGroup sprite1 = group;
						if (group == null) {
							sprite = null;
						} else {
							self.camera.add(sprite1);
							sprite = sprite1;
						}
					} else {
						// Plain mode: every remaining type uses cellSprites[type - 1] starting at
						// frame 0.
						int r = cellRow;
						int c = cellCol;
						GameScreen2 self1 = self;
						int type = self.getCellType(c, r);
						Animation anim;
						(anim = self1.cellSprites[type - 1].copy())
								.setIndex(0);
						anim.start();
						Sprite sp = new Sprite(anim);
						int[] pos = self1.cellToScreen(c, r);
						sp.setLeft(pos[0]);
						sp.setTop(pos[1]);
						sp.priority = 50;
						sp.userData = new int[] { c, r };
						sp.delays[2] = (short) type;
						// A type-10 cell with a connector to its left sets 0x8000, one to its
						// right sets 0x2000, and either switches it to frame 1.
						switch (type) {
						case 6:
							anim.stop();
							break;
						case 10:
							// joins with a neighbouring connector on either side
							if (c > 0
									&& isConnectorType(self1.getCellType(
											(c - 1), r))) {
								sp.setFlag(0x8000, true);
								anim.setIndex(1);
							}
							if (c < self1.columns - 1
									&& isConnectorType(self1.getCellType(
											(c + 1), r))) {
								sp.setFlag(0x2000, true);
								anim.setIndex(1);
							}
							break;
						}
						Sprite sprite1 = sp;
						self.camera.add(sprite1);
						sprite = sprite1;
					}
				}
				Sprite sprite1 = sprite;
				if (sprite != null) {
					cellSprites2[col][row] = sprite1;
				}
			}
		}
		// Adds a pipe wherever a cell on the border lacks its edge bit and is not type 7: top 0x1,
		// bottom 0x2, left 0x4, right 0x8. Because of else-if, a one-row board checks only the top
		// edge and a one-column board only the left edge.
		if (animated) {
			GameScreen2 self = this;
			activeEffect = new SpriteGroup();
			// pipes leading off the board edges
			for (int row = 0; row < self.rows; ++row) {
				for (int col = 0; col < self.columns; ++col) {
					if (row == 0 && (self.cellFlags[col][row] & 0x1) == 0
							&& self.getCellType(col, row) != 7) {
						self.addHorizontalPipe(col, row, 1);
					} else if (row == self.rows - 1
							&& (self.cellFlags[col][row] & 0x2) == 0
							&& self.getCellType(col, row) != 7) {
						self.addHorizontalPipe(col, row, -1);
					}
					if (col == 0 && (self.cellFlags[col][row] & 0x4) == 0
							&& self.getCellType(col, row) != 7) {
						self.addVerticalPipe(col, row, -1);
					} else if (col == self.columns - 1
							&& (self.cellFlags[col][row] & 0x8) == 0
							&& self.getCellType(col, row) != 7) {
						self.addVerticalPipe(col, row, 1);
					}
				}
			}
			self.addLayer(self.activeEffect);
		}
	}

	/**
	 * Refreshes caption 5 for undo and sets caption 2 back to the reset label.
	 */
	private final void onReset() {
		updateUndoMenu();
		updateCaption(2, super.game.getStringOr("M_RESET", "reset"));
	}
	
	// keeps the last 20 board states, newest at index 19
	private final void saveUndoState() {
		for (int i = 0; i <= 18; i++) {
			cellCache[i] = cellCache[i + 1];
		}
		// Copies the grid cell by cell, so later moves do not change the saved state.
		int[][] copy = new int[columns][rows];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				copy[col][row] = cellFlags[col][row];
			}
		}
		// At the cursor cell, replaces bits 4-7 with cashLayer.delays[2] (3 becomes 0x30) and
		// clears 0x100. It then copies cashLayer's 0x200 flag, so cashLayer must not be null here.
		copy[cursorCol][cursorRow] &= (0xFFFFFFFF ^ 0xF0);
		copy[cursorCol][cursorRow] |= (cashLayer.delays[2] << 4);
		copy[cursorCol][cursorRow] &= (0xFFFFFFFF ^ 0x100);
		if (cashLayer.hasFlag(0x200)) {
			copy[cursorCol][cursorRow] |= 0x200;
		} else {
			copy[cursorCol][cursorRow] &= (0xFFFFFFFF ^ 0x200);
		}
		cellCache[19] = copy;
		updateUndoMenu();
	}

	/**
	 * Returns false when no history exists. Otherwise it restores slot 19, shifts every slot up
	 * one so the next older state becomes newest, and leaves slot 0 empty.
	 */
	private final boolean undo() {
		if (System.currentTimeMillis() - elapsedMillis > timeLimitMillis) {
			elapsedMillis = System.currentTimeMillis();
		}
		if (cellCache[19] == null) {
			return false;
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				cellFlags[col][row] = cellCache[19][col][row];
			}
		}
		// After one undo from a full history, slots 1..19 hold the older 19 states and slot 0 is
		// null.
		for (int i = 19; i > 0; i--) {
			cellCache[i] = cellCache[i - 1];
		}
		cellCache[0] = null;
		updateUndoMenu();
		// The sprites must be rebuilt from the restored flags, and the held piece is dropped
		// because the restored grid already records it at the cursor.
		releaseCells();
		buildBoard();
		if (cashLayer != null) {
			cashLayer.remove();
			cashLayer = null;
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
		if ((cellCache[19] != null ? 1 : 0) == 0) {
			updateCaption(5, "");
		} else {
			updateCaption(5, super.game.getStringOr("M_UNDO", "undo"));
		}
	}

	/**
	 * Sets state 0 so tick polls keys again.
	 */
	private final void resumePlay() {
		boardLayer.show();
		updateCursor();
		screenState = 0;
	}
	
	/**
	 * Stops the frame rate and starts state 8, which shrinks the board in tick.
	 */
	private final void exitToMenu() {
		if (boardRoot != null) {
			boardRoot.remove();
		}
		((BaseGameCanvas) super.game).setFrameRate(0);
		activeMenu.hide();
		screenState = 8;
	}

	/**
	 * Keeps the state from before the dialog in nextState; tick does nothing in state 11.
	 */
	private final void showResetDialog() {
		boardLayer.hide();
		if (cashLayer != null) {
			cashLayer.hide();
		}
		showLevel(super.game.getStringOr("M_RESET_DIALOG",
				"Are you sure you want to reset this level?"));
		updateCaption(2, super.game.getStringOr("M_NO", "no"));
		updateCaption(5, super.game.getStringOr("M_YES", "yes"));
		nextState = screenState;
		screenState = 11;
	}

	/**
	 * Loads currentHint and builds the four arrow controls around it, then lays out the board at
	 * full size. An IOException from loadLevel is printed and setup carries on.
	 */
	private final void startLevel() {
		screenState = 6;
		// Picks the scene to launch from computeHintCost: under 100 uses boardHeight, only when
		// actionEnabled; otherwise failFrame.
		if (computeHintCost() < 100) {
			BaseGameCanvas.gameScene.stopAll();
			if (actionEnabled) {
				launchScene(boardHeight, -1);
			}
		} else {
			BaseGameCanvas.gameScene.stopAll();
			launchScene(failFrame, -1);
		}
		boardLayer.hide();
		try {
			loadLevel(currentHint);
		} catch (IOException e1) {
			Object o1 = null;
			e1.printStackTrace();
		}
		// Shared hit region for all four arrows: a square 4 units wide centred on each sprite,
		// from -2 units to +2 units.
		int[] is = { 0 - (BaseCanvas.unit << 1), 0 - (BaseCanvas.unit << 1),
				BaseCanvas.unit << 2, BaseCanvas.unit << 2 };
		super.game.arrowSprites[0].setRegion(is);
		super.game.arrowSprites[2].setRegion(is);
		super.game.arrowSprites[1].setRegion(is);
		super.game.arrowSprites[3].setRegion(is);
		activeMenu = new SpriteGroup();
		overlayLayer = new Sprite(super.game.arrowSprites[0]);
		overlayLayer.position[0] = BaseGameCanvas.canvasWidth / 2;
		overlayLayer.delays[2] = 520;
		overlayLayer.listener = this;
		activeMenu.add(overlayLayer);
		bottomBarSprite = new Sprite(super.game.arrowSprites[2]);
		bottomBarSprite.position[0] = BaseGameCanvas.canvasWidth / 2;
		activeMenu.add(bottomBarSprite);
		bottomBarSprite.delays[2] = 521;
		bottomBarSprite.listener = this;
		effectBlock = new Sprite(super.game.arrowSprites[1]);
		effectBlock.position[1] = boardTop + boardPixelSize / 2;
		activeMenu.add(effectBlock);
		effectBlock.delays[2] = 518;
		effectBlock.listener = this;
		hudLayer = new Sprite(super.game.arrowSprites[3]);
		hudLayer.position[1] = boardTop + boardPixelSize / 2;
		activeMenu.add(hudLayer);
		hudLayer.delays[2] = 519;
		hudLayer.listener = this;
		addLayer(activeMenu);
		activeMenu.startBlink(GameScreen.defaultAnchor);
		// Below 10, the arrows from arrowSprites[0] and [2] are hidden, leaving only the other
		// two.
		if (maxHints < 10) {
			overlayLayer.hide();
			bottomBarSprite.hide();
		}
		drawLevelScreen();
		layoutBoard(boardPixelSize);
		layoutControls();
	}

	/**
	 * Sets each arrow a quarter unit outside the board rectangle, which measures
	 * columns*bonusPoints by rows*bonusPoints around effectBlock's y and overlayLayer's x. For
	 * example, with rows 8, bonusPoints 20 and unit 16, the top arrow's bottom sits 80 + 4 px
	 * above centre.
	 */
	private final void layoutControls() {
		overlayLayer.setBottom((effectBlock.position[1] - rows * bonusPoints / 2)
				- BaseCanvas.unit / 4);
		bottomBarSprite.setTop(effectBlock.position[1] + rows * bonusPoints / 2
				+ BaseCanvas.unit / 4);
		effectBlock.setRight((overlayLayer.position[0] - columns * bonusPoints / 2)
				- BaseCanvas.unit / 4);
		hudLayer.setLeft(overlayLayer.position[0] + columns * bonusPoints / 2
				+ BaseCanvas.unit / 4);
		// The arrows are placed inside activeMenu, so the group's offset is added to put boardRoot
		// in screen coordinates.
		boardRoot.setBottom(bottomBarSprite.position[1] + activeMenu.position[1]);
		boardRoot.setRight(hudLayer.position[0] + activeMenu.position[0]);
	}

	/**
	 * Per-frame update. It always returns true.
	 */
	public final boolean tick() {
		if (animated && BaseGameCanvas.nextRandom(12) == 0) {
			// scan from a random cell for a pipe and give it an extra effect sprite
			GameScreen2 self = this;
			// Scans row by row from a random cell, wrapping past the last row, and stops at the
			// first pipe cell or once it is back at the start, so each cell is checked at most
			// once.
			int startX = BaseGameCanvas.nextRandom(columns);
			int startY = BaseGameCanvas.nextRandom(self.rows);
			int x = startX;
			int y = startY;
			while (true) {
				if (isPipeType(self.getCellType(x, y))) {
					int type = y;
					int cy = x;
					GameScreen2 self1 = self;
					if (self.cellSprites2[cy][type] != null) {
						SpriteGroup group = (SpriteGroup) self1.cellSprites2[cy][type];
						Sprite sprite;
						(sprite = new Sprite(self1.labels[group.delays[2] - 1]
								.copy())).layer.setParent((Animation) null);
						// The added label plays once, offset at random by up to about a seventh of
						// a tile from the group origin.
						sprite.layer.setLoops(1);
						sprite.position[0] = 0 - tileWidth / 7
								+ BaseGameCanvas.nextRandom(tileWidth / 7 << 1);
						sprite.position[1] = 0 - tileWidth / 7
								+ BaseGameCanvas.nextRandom(tileHeight / 7 << 1);
						group.add(sprite);
					}
					break;
				}
				++x;
				if (x < self.columns && (y != startY || x != startX)) {
					continue;
				}
				if (y == startY && x == startX) {
					break;
				}
				x = 0;
				++y;
				if (y == self.rows) {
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
		// a pointer event when debugMode is on.
		case 1:
			if (debugMode) {
				onPointerEvent(408032, frameCount, frameLimit);
			}
		case 0:
			pollKeys();
			// A cleared board in state 0 calls resetHints immediately.
			if (screenState == 0 && isBoardEmpty()) {
				resetHints();
				return true;
			}
			break;
		// Settling after a move is skipped while boardChanged is set. Otherwise stepPhysics and
		// shiftCells are repeated on later ticks until both report no movement.
		case 3:
			if (!boardChanged) {
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < columns; col++) {
						if (cellSprites2[col][row] != null
								&& cellSprites2[col][row].anchorV != null) {
							// Places one button below the lowest cell of a stack of
							// AnimatedProperties cells, or a quarter tile inside the top of the
							// highest cell of any other stack, and only for cells that fail the
							// reachability and highlight checks.
							if (cellSprites2[col][row].anchorV instanceof AnimatedProperties) {
								if (!isReachable(col, row, true)
										&& !isHighlighted(col, row)
										&& (row >= rows - 1
												|| cellSprites2[col][row + 1] == null || cellSprites2[col][row + 1].anchorV == null)) {
									layoutSingleButton(
											cellSprites2[col][row].position[0],
											cellSprites2[col][row].getBottom());
								}
							} else if (!isTopReachable(col, row)
									&& (row <= 0
											|| cellSprites2[col][row - 1] == null || cellSprites2[col][row - 1].anchorV == null)) {
								layoutSingleButton(
										cellSprites2[col][row].position[0],
										cellSprites2[col][row].getBounds()[1]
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
						resetHints();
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
						resetHints();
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
				activeMenu.startBlink(GameScreen.defaultAnchor);
				layoutBoard(boardPixelSize);
				((BaseGameCanvas) super.game).setFrameRate(24);
				screenState = 6;
				layoutControls();
				if (boardRoot != null) {
					boardRoot.show();
				}
				break;
			}
			layoutBoard(areaSize);
			break;
		}
		// Zoom-out: multiplies by scaleLow without the +1. At 8 px or less it loads the level in
		// enteredCode and switches to state 7 to grow back.
		case 8: {
			int target = BaseGameCanvas.toFixed(areaSize);
			int spare = 0;
			areaSize = BaseGameCanvas.fixedToInt(BaseGameCanvas.fixedMul(target, scaleLow));
			layoutBoard(areaSize);
			if (areaSize <= 8) {
				GameScreen2 self = this;
				if (self.boardRoot != null) {
					self.boardRoot.remove();
				}
				self.currentHint = self.enteredCode;
				try {
					self.loadLevel(self.currentHint);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				self.drawLevelScreen();
				self.layoutBoard(self.areaSize);
				self.screenState = 7;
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
				GameScreen2 self = this;
				BaseGameCanvas.gameScene.stopAll();
				self.elapsedMillis = System.currentTimeMillis();
				if (actionEnabled) {
					launchScene(boardWidth, -1);
				}
				self.activeMenu.remove();
				self.areaSize = boardPixelSize;
				self.activeMenu.startBlink(GameScreen.defaultAnchor);
				((BaseGameCanvas) ((BaseCanvas) self).game).setFrameRate(24);
				self.buildBoard();
				if (!self.stepPhysics() && !self.shiftCells()) {
					self.resumePlay();
				}
				self.drawBackground(0, 0, BaseGameCanvas.canvasWidth,
						BaseGameCanvas.canvasHeight);
				self.drawFullScreen();
				self.onReset();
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
	public final void onEnter(Sprite sprite) {
		switch (sprite.delays[2]) {
		// The parent group's tag counts its live children, and the group is removed when the count
		// reaches 0.
		case 102: {
			SpriteGroup group = (SpriteGroup) sprite.userData;
			SpriteGroup group1 = group;
			group.setTag(group.getTag() - 1);
			if (group1.getTag() == 0) {
				group1.remove();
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
		// messages, and 516 starts the next level. Each message spawns a block that delivers the
		// next code after 96 ticks.
		case 10:
			spawnedBlock = null;
			switch (sprite.delays[2]) {
			case 516:
				releaseCells();
				drawFullScreen();
				startLevel();
				break;
			case 515:
				showLevel(new StringBuffer()
						.append(super.game.getStringOr("M_LEVELS", "Levels"))
						.append(" ").append(maxHints - 8).append("-").append(maxHints + 1)
						.append(" ").append(super.game.getStringOr("M_UNLOCKED", "Unlocked!"))
						.toString());
				spawnBlock(96, (short) 516);
				break;
			case 514: {
				GameScreen2 self = this;
				// Starting from cash minus the reward lets the count end at cash. With cash 150
				// and reward 30, the display runs from $120 up to $150 over 31 calls.
				totalBonus = cash - self.hintStep;
				self.savedBounds = new int[] { -1, -1, -1, -1 };
				self.showLevelCompleteMessage();
				self.spawnBlock(24, (short) 518);
				break;
			}
			case 517:
				showLevel(super.game.getStringOr("M_ALL_LEVELS_COMPLETE",
						"All Levels Complete!"));
				if (isSoundOn) {
					spawnBlock(96, (short) 519);
				} else {
					spawnBlock(96, (short) 516);
				}
				break;
			// With the reward counted out it finishes at once; otherwise it stops the frame rate
			// and lets state 16 count.
			case 518:
				if (hintStep <= 0) {
					finishLevel();
				} else {
					screenState = 16;
					((BaseGameCanvas) super.game).setFrameRate(0);
				}
				break;
			case 519:
				showLevel("Now try without hints...");
				spawnBlock(96, (short) 516);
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
		String s1 = super.game.getString("M_LEVEL_COMPLETE");
		String s2 = new StringBuffer().append(s1).append(" \n \n ").toString();
		String s3 = new StringBuffer().append(s2)
				.append(super.game.getString("M_REWARD")).append(": ").toString();
		// Pads rewards below 10 with two spaces and rewards below 100 with one, so amounts up to
		// three digits line up.
		if (hintStep < 10) {
			s3 = new StringBuffer().append(s3).append("  ").toString();
		} else if (hintStep < 100) {
			s3 = new StringBuffer().append(s3).append(" ").toString();
		}
		String s4 = new StringBuffer().append(s3).append("$").append(hintStep).toString();
		String s5 = new StringBuffer().append(s4).append(" \n \n ").toString();
		showLevel(new StringBuffer().append(s5)
				.append(super.game.getString("G_CASH")).append(": $").append(totalBonus)
				.toString());
		// The reward shown is always the value before this decrement; finishLevel runs on the call
		// that shows $0.
		hintStep--;
		totalBonus++;
		if (hintStep < 0) {
			finishLevel();
		}
	}

	/**
	 * Queues the next message after 152 ticks: 517 when hintsReset is set, 515 when hasMoved is
	 * set, otherwise straight to 516.
	 */
	private final void finishLevel() {
		((BaseGameCanvas) super.game).setFrameRate(24);
		if (hintsReset) {
			spawnBlock(152, (short) 517);
		} else if (hasMoved) {
			spawnBlock(152, (short) 515);
		} else {
			spawnBlock(152, (short) 516);
		}
	}

	/**
	 * Copies coinIcon with a random start frame, then with even odds reverses it and with even
	 * odds switches it to mode 1, so copies do not play in step.
	 */
	private final Animation newRandomTileA() {
		Animation anim = coinIcon.copy();
		Animation anim1 = anim;
		anim.setIndex(BaseGameCanvas.nextRandom(anim.getFrames().length));
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim1.reverse();
		}
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim1.setMode(1);
		}
		return anim1;
	}

	/**
	 * Same randomisation as newRandomTileA, applied to a copy of closeIcon.
	 */
	private final Animation newRandomTileB() {
		Animation anim = closeIcon.copy();
		Animation anim1 = anim;
		anim.setIndex(BaseGameCanvas.nextRandom(anim.getFrames().length));
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim1.reverse();
		}
		if (BaseGameCanvas.nextRandom(2) == 0) {
			anim1.setMode(1);
		}
		return anim1;
	}
}
