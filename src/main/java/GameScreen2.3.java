/*
 * Drives a grid puzzle board built from scene nodes, where each cell's code in cellStates decides
 * which animations, child nodes and motions get attached to that cell's group. updateCell and
 * spawnCellSprite build those pieces, resetCellSprite rebuilds a cell's animation, and every node
 * they create gets this canvas as its handler and its owning group or coordinates as userData, so
 * callbacks come back here. shiftCells moves pieces one row at a time, keeping the type grid,
 * cellSprites2 and activeNodes in step. Hint progress lives in the revealedBits and hintBits
 * bitsets; onPuzzleSolved marks a hint, unlocks more, saves and picks the next one through
 * advanceHint.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends BaseCanvas implements Handler {
    private static Image tileImage, blocksImage;
    /**
     * 60000 milliseconds, that is one minute.
     */
    private long timeLimitMillis = 60000;

	public static boolean animated = true;
	private static boolean actionEnabled = true;
	private static int boardWidth;
	private static int frameCount2,
        failFrame;
	private static int[] cellIndexes;
    private static int[] colorAccent,
        colorBorder,
        colorDeep,
        colorDim;
    /**
     * Both tables hold eleven RGB triples with components in 0..255, and a row index refers to the
     * same slot in the light table and in the dark table.
     */
    private static int[][] lightPalette = {
        { 158, 244, 104 },
        { 222, 235, 129 },
        { 254, 190, 190 },
        { 255, 165, 53 },
        { 2, 165, 247 },
        { 227, 214, 63 },
        { 0, 0, 0 },
        { 149, 145, 111 },
        { 2, 119, 247 },
        { 163, 232, 138 },
        { 146, 146, 146 }
    }, darkPalette = {
        { 84, 178, 43 },
        { 227, 218, 51 },
        { 238, 121, 121 },
        { 255, 112, 0 },
        { 2, 119, 247 },
        { 232, 44, 30 },
        { 0, 0, 0 },
        { 87, 33, 4 },
        { 2, 165, 247 },
        { 43, 139, 39 },
        { 39, 39, 39 }
    };
    public static int tileWidth,
        tileHeight;
    private static int bombCount,
        bannerY,
        flagCount,
        buttonX,
        buttonY,
        buttonWidth;
    public static int boardLeft;
    private static int iconWidth;
    private static int boardLimit;
    private static int activeTab;
	private static Random random;
	private Animation[] cellSprites;
	private static Animation blankSequence;
    private Animation cancelSprite, backSprite, arrowSprite, downArrowFrame;
    private static Animation[] explosionFrames;
    private SceneNode boardRoot, anchorSprite, boardLayer, cashLayer;
    private Vector activeNodes;
    private GroupNode camera;
	private int[][] cellFlags;
	private SceneNode[][] cellSprites2;
	private int columns, rows;
    private int cursorCol, cursorRow;
    /**
     * 38 bytes give 304 bits, which covers hint indices 0..299. Index i lives in byte i/8 under
     * mask 128 >> (i % 8), most significant bit first; for example index 13 is byte 1, mask 4.
     */
    private byte[] revealedBits = new byte[38], hintBits = new byte[38];
    private int[][] cellStates;
    private boolean boardDirty;
    private int pendingCount;
    private int animTicks;
    private int currentHint,
        countSolvable,
        maxHints;
    private int digitPos,
        digitTens;
    private boolean hasMoved,
        hintsReset,
        finished;
    private boolean isSoundOn;
    /**
     * mergeArgs treats slot 2 holding -1 as "nothing recorded yet".
     */
    private int[] scoreBuffer = new int[4];
    private int hintStep;
    private int cash;
    private int screenState;
    private boolean boardChanged;
    private boolean debugMode;

	/**
	 * The cell's sprite is always the group's first child. Each branch sets handler to this and
	 * userData to the group, so a sprite's callback can find its owning group. State 10 decrements
	 * animTicks once and adds one back for each piece of work it schedules, so animTicks tracks
	 * how many callbacks are still outstanding.
	 */
	private final void updateCell(SceneNode parent, int col, int row) {
		GroupNode node = (GroupNode) parent;
        SceneNode sprite = node.firstChild();
		short tag = parent.props[2];
		switch (cellStates[col][row]) {
		case 0:
			// In state 0 the group's own tag picks the setup. Tags 5 and 9 attach a slider and
			// retag the group, and tags 1 to 4 only restart the existing animation in mode 6.
			switch (tag) {
			case 5:
				attachSlider(node, 12, (byte) 3);
				sprite.setTag(tag);
				node.setTag((short) 5);
				sprite.setState(0);
				sprite.handler = this;
				sprite.userData = node;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
            {
                SceneNode sprite2;
                sprite2 = sprite;
                sprite2.getAnimation().clear();
                sprite2.getAnimation().setMode(6);
                sprite2.setTag(tag);
                sprite2.setState(0);
                sprite2.handler = this;
                sprite2.userData = node;
                break;
            }
			case 9:
				attachSlider(node, 12, (byte) 1);
				sprite.setTag(tag);
				node.setTag((short) 9);
				sprite.setState(0);
				sprite.handler = this;
				sprite.userData = node;
			}
			break;
		case 6:
			sprite.animation.append(cellSprites[5].copy());
			sprite.animation.setMode(1);
			sprite.animation.clear();
			sprite.props[2] = tag;
			sprite.setState(6);
			sprite.handler = this;
			sprite.userData = node;
			// The direction pad is laid out around the group's position, not around the sprite's.
			layoutDirectionPad(parent.position[0], parent.position[1]);
			break;
		case 8:
			// The old sprite is released and its handler dropped so it no longer reports back. A
			// bar of height tileHeight/12 is then placed on the sprite's bottom edge; with
			// tileHeight 24 the bar is 2 pixels tall and starts 2 pixels above the bottom.
			sprite.release((short) 6);
			sprite.handler = null;
            GroupNode topBar;
			(topBar = new GroupNode()).setTag((short) 103);
			topBar.handler = this;
			topBar.setState(tileHeight / 12);
            SceneNode sliderSprite;
			topBar.addChild(sliderSprite = new SceneNode(cellSprites[7]));
			topBar.setBounds(sliderSprite.getX(), sliderSprite.getBottom() - tileHeight / 12, tileWidth, tileHeight / 12);
			node.addChild(topBar);
            SceneNode iconSprite;
			(iconSprite = new SceneNode(backSprite.copy())).getAnimation().setMode(1);
			iconSprite.setBottom(sprite.getBottom());
			iconSprite.position[0] = sprite.position[0];
            LinearMotion slider;
			(slider = new LinearMotion(iconSprite, 16)).set(3, 0 - tileHeight / 12);
			iconSprite.setMotion(slider);
			iconSprite.setTag(tag);
			iconSprite.setState(8);
			iconSprite.handler = this;
			iconSprite.userData = node;
			node.addChild(iconSprite);
			drawPartnerMarks(node);
			addOutline(parent.position[0], parent.getBottom());
			break;
		case 9:
			attachSlider(node, 12, (byte) 2);
			sprite.setTag(tag);
			node.setTag((short) 9);
			sprite.setState(9);
			sprite.handler = this;
			sprite.userData = node;
			break;
		case 10:
            SceneNode s2;
			// A sprite that is still playing is stopped and given a delay of 24 with code 10
			// before any flag is handled.
			if (sprite.animation.isPlaying()) {
                (s2 = sprite).animation.clear();
				s2.setDelay(24, (byte) 10);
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
				sprite.setAnimation(cellSprites[11].copy());
				sprite.animation.setFrame(5);
				sprite.animation.freeze();
				sprite.animation.setStep(1);
                Animation iconFrame = cellSprites[9].copy();
				sprite.animation.append(iconFrame);
				sprite.animation.setMode(1);
				sprite.props[2] = tag;
				sprite.setState(10);
				sprite.handler = this;
				sprite.userData = node;
				node.props[2] = 10;
				addHorizontalPipe(node.position[0], node.position[1]);
			} else {
				// Flags 32 and 16 create new arrow children, and flags 8 and 4 later freeze those
				// same arrows at frame 4. Each flag is cleared as soon as it is handled.
				if (node.hasFlag(32)) {
					node.setFlag(32, false);
					SceneNode arrowNode = new SceneNode(downArrowFrame.copy());
					Animation arrowFrame = new Animation(downArrowFrame.subAnimation(4));
					arrowNode.animation.setMode(1);
					arrowNode.animation.append(arrowFrame);
					arrowNode.props[2] = tag;
					arrowNode.setState(10);
					arrowNode.handler = this;
					arrowNode.userData = node;
					arrowNode.setLeft(node.firstChild().position[0] + tileWidth / 4);
					// Screen type 36 nudges the arrow 4 pixels further from the cell.
					if (BaseCanvas.screenType == 36)
						arrowNode.position[0] += 4;
					// The tag is overwritten with 101 so that the flag-8 branch can find this
					// child later; the search loop below has no end guard and needs that child to
					// exist already.
					arrowNode.props[2] = 101;
					node.addChild(arrowNode);
					animTicks++;
				}
				if (node.hasFlag(8)) {
					node.setFlag(8, false);
					SceneNode arrowChild;
					// the down arrow is the child tagged 101
					for (arrowChild = node.firstChild(); arrowChild.props[2] != 101; arrowChild = arrowChild.next);
					arrowChild.setAnimation(downArrowFrame.copy());
					arrowChild.animation.setMode(1);
					arrowChild.animation.setFrame(4);
					arrowChild.animation.setStep(1);
					arrowChild.animation.freeze();
					arrowChild.props[2] = tag;
					arrowChild.setState(10);
					arrowChild.handler = this;
					arrowChild.userData = node;
					animTicks++;
				}
				if (node.hasFlag(16)) {
					node.setFlag(16, false);
					SceneNode arrowNode = new SceneNode(arrowSprite.copy());
					Animation arrowFrame = new Animation(arrowSprite.subAnimation(4));
					arrowNode.animation.setMode(1);
					arrowNode.animation.append(arrowFrame);
					arrowNode.props[2] = tag;
					arrowNode.setState(10);
					arrowNode.handler = this;
					arrowNode.userData = node;
					arrowNode.setRight(node.firstChild().position[0] - tileWidth / 4);
					if (BaseCanvas.screenType == 36)
						arrowNode.position[0] -= 4;
					// Tag 100 marks the side arrow for the flag-4 branch, just as 101 marks the
					// down arrow.
					arrowNode.props[2] = 100;
					node.addChild(arrowNode);
					animTicks++;
				}
				if (node.hasFlag(4)) {
					node.setFlag(4, false);
					SceneNode arrowChild;
					// the side arrow is the child tagged 100
					for (arrowChild = node.firstChild(); arrowChild.props[2] != 100; arrowChild = arrowChild.next);
					arrowChild.setAnimation(arrowSprite.copy());
					arrowChild.animation.setMode(1);
					arrowChild.animation.setFrame(4);
					arrowChild.animation.setStep(1);
					arrowChild.animation.freeze();
					arrowChild.props[2] = tag;
					arrowChild.setState(10);
					arrowChild.handler = this;
					arrowChild.userData = node;
					animTicks++;
				}
			}
			break;
		case 12:
			sprite.setDelay(0, (byte) 0);
			sprite.handler = null;
			// When applyDirection returns true the cell keeps only its cleared delay and no
			// handler; otherwise it gets the exit sequence and its callback again.
			if (applyDirection(node, (byte) 6, true)) {
				break;
			}
			sprite.setAnimation(cellSprites[11].copy());
            Animation exitFrame;
			(exitFrame = new Animation(cellSprites[11].subAnimation(4))).rewind();
			sprite.animation.append(exitFrame);
			sprite.animation.setMode(1);
			sprite.props[2] = tag;
			sprite.setState(12);
			sprite.handler = this;
			sprite.userData = node;
			break;
		case 13:
			sprite.setAnimation(cellSprites[12].copy());
            Animation doorFrame;
			(doorFrame = cellSprites[12].copy()).rewind();
			sprite.animation.append(doorFrame);
			sprite.animation.setMode(1);
			sprite.animation.clear();
			sprite.setTag(tag);
			sprite.setState(13);
			sprite.handler = this;
			sprite.userData = node;
			addOutline(parent.position[0], parent.position[1]);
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
			sprite.setAnimation(cellSprites[11].copy());
			sprite.animation.setFrame(5);
			sprite.animation.freeze();
			sprite.animation.setStep(1);
            Animation conveyorFrame;
			(conveyorFrame = cellSprites[9].copy()).setFrame(0);
			conveyorFrame.rewind();
			sprite.animation.append(conveyorFrame);
			sprite.animation.setMode(1);
			sprite.props[2] = tag;
			sprite.setState(10);
			sprite.handler = this;
			sprite.userData = node;
			addHorizontalPipe(node.position[0], node.position[1]);
		}
	}
	
	/**
	 * Works like the state-8 setup, with these differences: the bar is tagged 104 and draws
	 * cellSprites[5], the group's timer is set to 50, and the camera is refreshed before the icon
	 * is added. The icon carries state 6 and no cell tag.
	 */
	private final void spawnCellSprite(GroupNode group, SceneNode sprite) {
		sprite.release((short) 6);
		sprite.handler = null;
        GroupNode topBar;
		topBar = new GroupNode();
		topBar.props[2] = 104;
		topBar.handler = this;
		topBar.setState(tileHeight / 12);
        SceneNode sliderSprite;
		topBar.addChild(sliderSprite = new SceneNode(cellSprites[5].copy()));
		topBar.setBounds(sliderSprite.getPosition()[0], sliderSprite.getBottom() - tileHeight / 12, tileWidth, tileHeight / 12);
		group.addChild(topBar);
		group.timer = 50;
		camera.refresh();
        SceneNode iconSprite;
		(iconSprite = new SceneNode(backSprite.copy())).animation.setMode(1);
		iconSprite.setBottom(sprite.getBottom());
		iconSprite.position[0] = sprite.position[0];
        LinearMotion slider;
		(slider = new LinearMotion(iconSprite, 16)).set(3, 0 - tileHeight / 12);
		iconSprite.setMotion(slider);
		iconSprite.setState(6);
		iconSprite.handler = this;
		iconSprite.userData = group;
		group.addChild(iconSprite);
		addOutline(group.position[0], group.getBottom());
	}
	
	/**
	 * Every case starts from a cleared animation in mode 12. States 12, 13 and 14 swap in a whole
	 * new Animation, so mode 12 is applied again after the swap. State 0 leaves the animation
	 * empty.
	 */
	private final void resetCellSprite(SceneNode cellSprite, int col, int row) {
        cellSprite.animation.clear();
        cellSprite.animation.setMode(12);
		switch (cellStates[col][row]) {
		case 0:
			break;
		case 6:
			cellSprite.animation.append(cellSprites[5].subAnimation(0));
            Animation iconFrame;
			(iconFrame = cellSprites[5].copy()).rewind();
			cellSprite.animation.append(iconFrame);
			break;
		case 8:
            Animation downArrowFrame;
			(downArrowFrame = cellSprites[7].copy()).rewind();
			cellSprite.animation.append(downArrowFrame);
			break;
		case 9:
            Animation pipeFrame;
			(pipeFrame = cellSprites[8].copy()).rewind();
			pipeFrame.setFrame(0);
			cellSprite.animation.append(pipeFrame);
			break;
		case 10:
            Animation conveyorFrame;
			conveyorFrame = cellSprites[9].copy();
			// Flag 32768 or 8192 picks conveyor frame 1; all other cells use frame 0.
			if (cellSprite.hasFlag(32768) || cellSprite.hasFlag(8192))
				conveyorFrame.setFrame(1);
			else
				conveyorFrame.setFrame(0);
			conveyorFrame.rewind();
			cellSprite.animation.append(conveyorFrame);
			break;
		case 12:
			cellSprite.setAnimation(cellSprites[11].copy());
			cellSprite.animation.setMode(12);
            Animation exitFrame;
			(exitFrame = cellSprites[11].copy()).rewind();
			cellSprite.animation.append(exitFrame);
			break;
		case 13:
			cellSprite.setAnimation(cellSprites[12].copy());
			cellSprite.animation.setMode(12);
			cellSprite.animation.clear();
            Animation doorFrame;
			(doorFrame = cellSprites[12].copy()).rewind();
			cellSprite.animation.append(doorFrame);
			break;
		case 14:
			cellSprite.setAnimation(new Animation());
			cellSprite.animation.append(cellSprites[9].subAnimation(0));
			cellSprite.animation.append(cellSprites[5].subAnimation(0));
			cellSprite.animation.setMode(12);
            Animation iconFrame2;
			(iconFrame2 = cellSprites[5].copy()).rewind();
			cellSprite.animation.append(iconFrame2);
			break;
		case 15:
			// State 15 also rewrites the cell type to 10 and the sprite state to 10, so a reset
			// turns it into an ordinary conveyor.
			setCellType(col, row, 10);
			cellSprite.setState(10);
			cellSprite.animation.append(cellSprites[9].subAnimation(0));
			cellSprite.animation.clear();
			cellSprite.animation.setMode(12);
			cellSprite.handler = this;
            Animation conveyorFrame2;
			(conveyorFrame2 = cellSprites[9].copy()).rewind();
			cellSprite.animation.append(conveyorFrame2);
		}
	}

	/**
	 * Counts the finished hints among 0..maxHints inclusive. If any are unfinished, it steps
	 * currentHint forward cyclically modulo maxHints+1, always moving at least once and skipping
	 * finished ones, then splits the result into digits; for example 27 gives digitTens 2 and
	 * digitPos 7. When every hint is finished, currentHint is left unchanged.
	 */
	private final void advanceHint() {
		if (boardRoot != null)
            boardRoot.reset();
		countSolvable = 0;
        int idx = 0;
        while(true) {
 			if (idx <= maxHints) {
                if (isCellDone(idx))
                    countSolvable++; 
                idx++;
                continue;
            }
            // idx is reused here to hold maxHints, so the test means "fewer than maxHints+1
            // finished", which guarantees the do-while below finds an unfinished index.
            idx = maxHints;
            if (countSolvable < idx + 1) {
                // move on to the next hint that is not done yet
                do {
                    currentHint = (currentHint + 1) % (maxHints + 1);
                } while (isCellDone(currentHint));
                digitTens = currentHint / 10;
                digitPos = currentHint - digitTens * 10;
            }
            return;
        }
	}

	private void onPuzzleSolved() {
		hasMoved = false;
		hintsReset = false;
		// mark the current hint as used
		int index = currentHint / 8;
		// Sets the hint's bit. For currentHint 13 this is byte 1 with mask 128 >> 5, which is 4.
		hintBits[index] |= 128 >> currentHint - (index << 3);
		cash += hintStep;
		countSolvable = 0;
        int idx = 0;
        while(idx <= maxHints) {
            if (isCellDone(idx)) {
                countSolvable++;
            }
            idx++;
        }
		// Shift binds looser than division, so the threshold is ((maxHints+1)/10)*8: eight
		// finished hints per block of ten. With maxHints 9, once 8 are done maxHints becomes 19.
		// Unlocking stops when maxHints reaches 299.
		if (countSolvable >= (maxHints + 1) / 10 << 3 && maxHints < 299) {
			maxHints += 10;
			hasMoved = true;
		} else if (countSolvable == 300) {
            hintsReset = true;
			finished = false;
			System.out.println("Resetting hints!!");
            idx = 0;
            while (idx < maxHints) {
                if (isCellRevealed(idx)) {
					int byteIndex = idx / 8;
					revealedBits[byteIndex] &= ~(128 >> idx - (byteIndex << 3));
					hintBits[byteIndex] &= ~(128 >> idx - (byteIndex << 3));
					isSoundOn = true;
                }
                idx++;
			}
		}
		// A failed save is only printed, so the hint advance and the scene change below still
		// happen.
		try {
			saveProgress();
		} catch (Exception ioexception) {
			ioexception.printStackTrace();
		}
		// At index 299 currentHint stays put. Below maxHints it steps by one; at maxHints,
		// advanceHint wraps to the first unfinished hint.
		if (currentHint < 299) {
			if (currentHint < maxHints) {
				currentHint++;
				digitTens = currentHint / 10;
				digitPos = currentHint - digitTens * 10;
			} else {
				advanceHint();
			}
		}
		// An unlock or a reset plays the failFrame scene; a plain solve plays frameCount2.
		// Utils.instance is stopped first either way.
		if (hasMoved || hintsReset) {
			Utils.instance.stop();
			launchScene(failFrame, 1);
		} else {
			Utils.instance.stop();
			launchScene(frameCount2, 1);
		}
		boardLayer.invalidate();
		updateCaption(2, "");
		updateCaption(5, "");
		spawnBlock(48, (short) 514);
	}

	/**
	 * Returns false if any cell's type satisfies isBlank, and returns true otherwise, including
	 * for a board with zero rows or columns.
	 */
	private final boolean isBoardEmpty() {
		boolean flag = true;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++)
				if (isBlank(getCellType(x, y)))
					flag = false;
		}
		return flag;
	}

	/**
	 * a1 must hold at least four values for the first copy. After that, each call replaces
	 * scoreBuffer with the result of Utils.union.
	 */
	private final void mergeArgs(int[] a1) {
		if (scoreBuffer[2] == -1) {
			System.arraycopy(a1, 0, scoreBuffer, 0, 4);
			return;
		} else {
			scoreBuffer = Utils.union(a1, scoreBuffer);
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
		clearSelection();
		boolean flag = false;
		pendingCount = 0;
        for (Enumeration enumeration = activeNodes.elements(); enumeration.hasMoreElements();) {
            SceneNode sp = (SceneNode) enumeration.nextElement();
			sp.handler = null;
		}
		int x;
		int y;
		// Flag 16384 marks highlighted cells so the downward pass leaves them in place. A
		// highlighted cell is assumed to have a sprite, since there is no null check on that
		// branch.
		for (x = 0; x < columns; x++) {
			for (y = 0; y <= rows - 1; y++)
				if (isHighlighted(x, y))
					cellSprites2[x][y].setFlag(16384, true);
				else if (cellSprites2[x][y] != null)
					cellSprites2[x][y].setFlag(16384, false);
		}
		// move cells up one row where the cell above is free
		for (x = 0; x < columns; x++) {
			// A piece rises when it is not in row 0, has a qualifying hint cell below it, the cell
			// above is empty, and bit 1 of its open mask is set. Rows are scanned top-down, so a
			// moved piece lands in a row already visited and moves at most once per pass.
			for (y = 0; y < rows - 1; y++) {
				int cellType = getCellType(x, y);
				if (isNotEmpty(cellType) && y > 0 && hasHintBelow(x, y) && getCellAbove(x, y) == 0 && (getCellOpenMask(x, y) & 1) > 0) {
					flag = true;
					SceneNode sprite = null;
					pendingCount++;
					// Any held cashLayer node is put back into the grid at the cursor before the
					// board changes.
					if (cashLayer != null) {
						boardDirty = true;
						cellSprites2[cursorCol][cursorRow] = cashLayer;
						cashLayer = null;
					}
					// The cursor follows the moving piece upward, and keeps climbing while the
					// cell above it is free and open, stopping at row 0.
					if (x == cursorCol && y == cursorRow)
						do
							cursorRow = cursorRow <= 0 ? 0 : cursorRow - 1;
						while (cursorRow > 0 && getCellAbove(cursorCol, cursorRow) == 0 && (getCellOpenMask(cursorCol, cursorRow) & 1) > 0);
					if ((sprite = findSpriteAt(x, y)) != null) {
                        Motion prop;
                        (prop = sprite.motion).set(1, prop.get(1) - tileHeight);
						sprite.handler = this;
					} else {
						sprite = cellSprites2[x][y];
						activeNodes.addElement(sprite);
						// A new motion starts half a tile below the cell origin and aims one tile
						// higher.
						sprite.position[1] = getCellOrigin(x, y)[1] + tileHeight / 2;
                        LinearMotion m2;
						(m2 = new LinearMotion(sprite, 16)).set(1, sprite.position[1] - tileHeight);
						m2.set(0, 32767);
						m2.set(10220222, 0);
						m2.set(4, 10);
						m2.set(10220220, -1);
						m2.set(905072, boardLimit);
						m2.set(905071, iconWidth);
						sprite.setMotion(m2);
						sprite.handler = this;
					}
					int l1 = y;
					setCellType(x, y, 0);
					cellSprites2[x][y] = null;
					setCellType(x, l1 - 1, cellType);
					cellSprites2[x][l1 - 1] = sprite;
					// Bit 0x100 marks the destination cell as changed in this step, and userData
					// is given the new coordinates.
					cellFlags[x][l1 - 1] |= 0x100;
					sprite.userData = new int[] {
						x, l1 - 1
					};
				}
			}

		}
		// move cells down one row, wrapping at the bottom of a column
		for (x = columns - 1; x >= 0; x--) {
			boolean flag1 = false;
			for (y = rows - 1; y >= 0; y--) {
				int above = getCellAbove(x, y);
				if (isNotEmpty(above) && getCellType(x, y) == 0 && (getCellOpenMask(x, y) & 1) > 0) {
					flag1 = true;
					break;
				}
			}

			if (flag1) {
				int j1 = y;
				// Starting at that gap, j1 walks upward and wraps from row 0 to rows-1 until it
				// returns to the gap, so each row is visited once. A piece moves into row j1+1,
				// and the bottom row wraps to row 0; with 6 rows, row 5 moves to row 0.
				do {
					int below = getCellType(x, j1);
					SceneNode sprite = cellSprites2[x][j1];
					// Pieces marked 16384 stay put, and so do pieces with a qualifying hint below,
					// which the upward pass handles instead.
					if ((isNotEmpty(below)) && getCellBelow(x, j1) == 0 && (getCellOpenMask(x, j1) & 2) > 0 && sprite != null && !sprite.hasFlag(16384)
							&& !hasHintBelow(x, j1)) {
						flag = true;
						SceneNode m3 = null;
						pendingCount++;
						if (cashLayer != null) {
							boardDirty = true;
							cellSprites2[cursorCol][cursorRow] = cashLayer;
							cashLayer = null;
						}
						// The cursor moves down with the piece, wrapping to row 0, while the next
						// cell below is free and open.
						if (x == cursorCol && j1 == cursorRow)
							do
								cursorRow = cursorRow >= rows + -1 ? 0 : cursorRow + 1;
							while (getCellBelow(cursorCol, cursorRow) == 0 && (getCellOpenMask(cursorCol, cursorRow) & 2) > 0);
						if ((m3 = findSpriteAt(x, j1)) != null) {
                            Motion prop;
                            (prop = m3.motion).set(21100213, prop.get(21100213) + Utils.toFixed(tileHeight));
							m3.handler = this;
							m3.restart();
						} else {
							m3 = cellSprites2[x][j1];
							activeNodes.addElement(m3);
                            FixedMotion m4;
							(m4 = new FixedMotion(m3)).set(21100213, Utils.toFixed(m3.position[1] + tileHeight));
                            m4.set(21100214, 0);
                            m4.set(4, 10);
                            m4.set(10220220, 1);
                            m4.set(21100210, iconWidth);
                            m4.set(21100212, boardLimit);
                            m3.setMotion(m4);
                            m3.handler = this;
                        }
						int lengthToNext = j1;
						if(lengthToNext >= rows + -1)
							lengthToNext = 0;
						else
							lengthToNext += 1;
						setCellType(x, j1, 0);
						cellSprites2[x][j1] = null;
						setCellType(x, lengthToNext, below);
						cellSprites2[x][lengthToNext] = m3;
						cellFlags[x][lengthToNext] |= 0x100;
						m3.userData = (new int[] {
							x, lengthToNext
						});
					}
					j1 = j1 != 0 ? j1 - 1 : rows + -1;
				} while (j1 != y);
			}
		}

		// settle nodes whose motion is no longer driven
        for (Enumeration enumeration = activeNodes.elements(); enumeration.hasMoreElements();) {
            SceneNode sp = (SceneNode) enumeration.nextElement();
			if (sp.handler == null && sp.motion != null) {
				Motion g;
				if ((g = sp.motion) instanceof FixedMotion) {
					sp.position[1] = Utils.fromFixed(g.get(21100213));
					g.set(21100216, 21100213);
				} else {
					sp.position[1] = g.get(1);
				}
				sp.setMotion(null);
				centerSprite(sp);
			}
		}

		if (flag) {
			boardLayer.invalidate();
			screenState = 3;
			debugMode = false;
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
		if (isLinked(col, row) || hasAdjacentSpecial(col, row))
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
}
