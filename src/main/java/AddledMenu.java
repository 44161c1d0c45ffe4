/*
 * A menu screen for the game. The constructor writes shared GameScreen settings (volume, option
 * gap for the unit size, and either splash or layout values). onMenuOpen plays music, calls
 * onStart to cut the block animations once from the blocks image, and layers the tunnel, a flying
 * block and the title on the current screen. Timers come back through onChange: action 100 spawns
 * the next block and 101/102 shake the title. onStart must have run before showBlockSprite or
 * createTextLabel, because the animation fields stay null until then.
 */
import javax.microedition.lcdui.Image;

public class AddledMenu extends GameScreen {
	/**
	 * Four single-frame block animations taken from the first row of the blocks image;
	 * showBlockSprite and the "<blocks>" label use them.
	 */
	private Animation[] blocks;
	private Animation fire;
	private Animation ice;
	private Animation charcoal;
	private Animation plant;
	private Animation wind;
	
	private Animation menuTunnel;
	private Animation menuBackground;
	private Sprite menuSprite;

	// When true, the splash "splash_2.png" is used with its accent colors.
	// When false, the alignment and the vertical position of the options change instead.
	private static boolean splashMode = true;
	private boolean built = false;

	public AddledMenu() {
		super(BaseGameCanvas.getMidlet());
		GameScreen.aboutEnabled = true;
		GameScreen.volume = 50;
		GameScreen.soundEnabledDefault = true;
		GameScreen.gmgEnabled = true;

		// Only these five unit sizes set a gap; any other size leaves optionsGap at whatever value
		// it already holds.
		switch (GameScreen.unitSize) {
			case 8:
				GameScreen.optionsGap = 1;
				break;
			case 12:
				GameScreen.optionsGap = 3;
				break;
			case 18:
				GameScreen.optionsGap = 5;
				break;
			case 24:
				GameScreen.optionsGap = 6;
				break;
			case 36:
				GameScreen.optionsGap = 10;
				break;
			default:
				break;
		}
		BaseGameCanvas.gameScene.setVolume(GameScreen.volume);

		if (splashMode) {
			GameScreen.accentColors = new int[] {0x26, 0x05, 0x11};
			GameScreen.selectedIndex = 3;
			GameScreen.splashImageName = "splash_2.png";
		} else {
			GameScreen.optionsAlignment = 4;
			// Integer arithmetic; for example canvasHeight 320, threeHalfUnits 18 and unitSize 12
			// give 320 - (320 - 90) / 2 + 24 = 229.
			GameScreen.optionsY = BaseGameCanvas.canvasHeight - ((BaseGameCanvas.canvasHeight - (5 * GameScreen.threeHalfUnits)) / 2) + (GameScreen.unitSize << 1);
		}
		
		GameScreen2.initLayout();
	}

	public final void init() {
		super.init();

	}

	private final void showBlockSprite() {
		int randomNum = BaseGameCanvas.nextRandom(9);
		 Animation anim;
		// Results 0 to 8 pick one of nine animations; any other value leaves anim null.
		switch (randomNum) {
		case 0: 
			anim = blocks[0];
			break;
		case 1:
			anim = blocks[1];
			break;
		case 2:
			anim = blocks[2];
			break;
		case 3:
			anim = blocks[3];
			break;
		case 4:
			anim = fire;
			break;
		case 5:
			anim = ice;
			break;
		case 6:
			anim = charcoal;
			break;
		case 7:
			anim = plant;
			break;
		case 8:
			anim = wind;
			break;
		default:
			anim = null;
			break;
		}
		Sprite sprite = new Sprite(anim);
		sprite.position[0] = BaseGameCanvas.canvasWidth / 2;
		// Spawns at two thirds of the title's height, read from menuSprite's bounds, so menuSprite
		// must already exist; onMenuOpen places the title before calling this.
		sprite.position[1] = menuSprite.getBounds()[1]
				+ (((menuSprite.getBounds()[3] / 3) << 1));
		// Layer 2 sits between the tunnel (layer 1) and the title (layer 3) that onMenuOpen
		// inserts.
		super.currentScreen.insert(sprite, 2);
		// The limits reach half a tile past every canvas edge.
		sprite.setLimits(0 - GameScreen2.tileWidth / 2, 0
				- GameScreen2.tileHeight / 2, BaseGameCanvas.canvasWidth
				+ GameScreen2.tileWidth / 2, BaseGameCanvas.canvasHeight
				+ GameScreen2.tileHeight / 2);
		sprite.lockHorizontal();
		sprite.lockVertical();
		// The horizontal speed is a random fixed-point fraction scaled by unitSize/18, and the
		// vertical speed is whatever remains of fixedOne. For example, with unitSize 12 a raw 0.6
		// becomes 0.4 and vertical is 0.6; with unitSize 36 a raw 0.75 becomes 1.5 and vertical is
		// -0.5.
		int velocidadX = BaseGameCanvas.nextRandom(BaseGameCanvas.fixedOne);
		velocidadX = BaseGameCanvas.fixedMul(velocidadX, BaseGameCanvas
				.fixedDiv(BaseGameCanvas.toFixed(GameScreen.unitSize),
						BaseGameCanvas.toFixed(18)));
		int velocidadY = BaseGameCanvas.fixedOne
				- (velocidadX);
		// The two signs flip independently, so either diagonal quadrant can result.
		if (BaseGameCanvas.nextRandom(2) == 0) {
			velocidadY = 0 - velocidadY;
		}
		if (BaseGameCanvas.nextRandom(2) == 0) {
			velocidadX = 0 - (velocidadX);
		}
		Property anchor = new Scroller(sprite, 15);
		// Each axis Scroller receives the signed speed and its absolute value.
		anchor.setValue(10220220, (velocidadX));
		anchor.setValue(905071, Math
				.abs(velocidadX));
		sprite.setAnchorH(anchor);

		anchor = new Scroller(sprite, 16);
		anchor.setValue(10220220, velocidadY);
		anchor.setValue(905071, Math
				.abs(velocidadY));
		sprite.setAnchorV(anchor);

		// Event id 100 arrives in onChange and calls showBlockSprite again, so each block
		// schedules the next one.
		sprite.listener = this;
		sprite.delays[2] = 256;
		sprite.setEventTimer(3, (byte) 100);

	}

	public final void onStart() {
		// onMenuOpen calls this each time the menu opens. The flag makes sure the block
		// animations are cut from the image only once.
		if (built)
			return;
		built = true;
		
		int tileWidth = GameScreen2.tileWidth;
		int tileHeight = GameScreen2.tileHeight;
		Image blocksImage;
		blocksImage = GameScreen2.loadBlocksImage();

		// Both branches fill the same six fields, but they read from different tile positions and
		// frame counts in the blocks image.
		if (GameScreen2.animated) {
			blocks = new Animation[4];
			for (int color = 0; color < 4; color++)
				blocks[color] = new Animation(blocksImage, color * tileWidth, 0,
						tileWidth, tileHeight, 1);
			
			 ice = new Animation(blocksImage, tileWidth * 5,
			 tileHeight * 2, tileWidth, tileHeight, 1);
			 
			 fire = new Animation(blocksImage, 0, tileHeight * 5,
			 tileWidth, tileHeight, 3);
			 fire.setDelay(2);
			 charcoal = new Animation(blocksImage, tileWidth * 3, tileHeight * 5,
					 tileWidth, tileHeight, 1);
			
			 plant = new Animation(blocksImage, tileWidth * 4, 0,
			 tileWidth, tileHeight, 3, 15, 2);
			 plant.setMode(1);
			 plant.setDelay(2);
			 
			 wind = new Animation(blocksImage, 0, tileHeight * 6,
			 tileWidth, tileHeight, 3);
		} else {

			blocks = new Animation[4];
			for (int i = 0; i < 4; i++)
				blocks[i] = new Animation(blocksImage, i * tileWidth, 0,
						tileWidth, tileHeight, 1);
			ice = new Animation(blocksImage, 0, tileHeight * 2,
					tileWidth, tileHeight, 1);

			fire = new Animation(blocksImage, tileWidth, tileHeight * 2,
					tileWidth, tileHeight, 2);

			charcoal = new Animation(blocksImage, tileWidth, tileHeight * 3,
					tileWidth, tileHeight, 1);

			plant = new Animation(blocksImage, tileWidth * 2, tileHeight * 3,
					tileWidth, tileHeight, 2, 16, 127);
			plant.setDelay(2);

			wind = new Animation(blocksImage, tileWidth * 3, tileHeight * 2,
					tileWidth, tileHeight, 3, 16, 127);
			wind.setDelay(2);
		}
	}

	/**
	 * Creates the block sprites for the special "<...>" lines of the text pages.
	 */
	public final Sprite createTextLabel(String id) {
		// The four members have edges at -tileWidth, 0, 0 and tileWidth, which forms a row of four
		// tiles centred on the origin. The blocks array is read here, so onStart must have filled
		// it first.
		if (id.equals("<blocks>")) {
			SpriteGroup label = new SpriteGroup();
			Sprite member;
			member = new Sprite(blocks[0]);
			member.setRight(0 - GameScreen2.tileWidth);
			label.add(member);
			member = new Sprite(blocks[1]);
			member.setRight(0);
			label.add(member);
			member = new Sprite(blocks[2]);
			member.setLeft(0);
			label.add(member);
			member = new Sprite(blocks[3]);
			member.setLeft(GameScreen2.tileWidth);
			label.add(member);
			return label;
		} else if (id.equals("<ice>")) {
			return new Sprite(ice);
		} else if (id.equals("<fire>")) {
			return new Sprite(fire);
		} else if (id.equals("<charcoal>")) {
			return new Sprite(charcoal);
		} else if (id.equals("<plant>")) {
			return new Sprite(plant);
		} else if (id.equals("<wind>")) {
			return new Sprite(wind);
		}
		// Any id not matched above is handled by the superclass.
		return super.createTextLabel(id);
	}

	public final Widget createMainScreen() {
		return new GameScreen2(this);
	}

	public final void onMenuOpen() {
		GameScreen.playSound(loadSound("meteorz"), -1);

		onStart();
		
		// Any exception is printed and the remaining steps are skipped, so the title may be
		// missing and no block sprite starts.
		try{
			menuTunnel = new Animation(BaseGameCanvas.loadImage("menu_tunnel.png")); // Load the image
			Sprite tunnelPic;
			tunnelPic = new Sprite(menuTunnel); // Put it in a sprite
			tunnelPic.position[0] = BaseGameCanvas.canvasWidth / 2; // Place it on screen, horizontally
			tunnelPic.position[1] = BaseGameCanvas.canvasHeight / 2; // and vertically
			currentScreen.insert(tunnelPic, 1); // Layer 1
			
			menuBackground = new Animation(BaseGameCanvas.loadImage("menubg.png"));
			menuSprite = new Sprite(menuBackground);
			menuSprite.position[0] = BaseGameCanvas.canvasWidth / 2; 
			menuSprite.setTop(((BaseGameCanvas.canvasHeight / 8 * 5) - menuSprite.getBounds()[3]) / 2); // Centred in the top 5/8 of the screen
			// A title taller than the top 5/8 gets a negative top. For example, with canvasHeight
			// 320 and title height 240, (200 - 240) / 2 = -20 is clamped to 0.
			if(menuSprite.getBounds()[1] < 0)
				menuSprite.setTop(0);
			currentScreen.insert(menuSprite, 3);
			menuSprite.delays[2] = 257;
			// Event 101 starts the first shake in onChange.
			menuSprite.setEventTimer(24, (byte) 101);
			menuSprite.listener = this;
			
			showBlockSprite();
			}catch(Exception e){
				e.printStackTrace();
		}
	}
	

	public final void onMenuClose() {
		// Drops the frames of the menu images loaded in onMenuOpen; the null checks cover a call
		// before any resume.
		if (menuTunnel != null) menuTunnel.clearFrames();
		if (menuBackground != null) menuBackground.clearFrames();
	}

	public final void loadArrowSprites() {
		Image addledImage = null;
		try {
			addledImage = GameScreen2.loadAddledImage();
			Image iconImage = BaseGameCanvas.loadImage("menu_icon.png");
			cursorSprite = new Animation(iconImage);
		} catch (Exception e) {
			e.printStackTrace();
			cursorSprite = new Animation((byte) 0);
		}

		// Slots 0 and 2 come from the top row of the image and slots 3 and 1 from the row
		// arrowHeight below. Each row is split into two columns arrowWidth wide, starting at
		// arrowX.
		arrowSprites = new Animation[4];
		arrowSprites[0] = new Animation(addledImage, GameScreen2.arrowX,
				0, GameScreen2.arrowWidth, GameScreen2.arrowHeight,
				1);
        
        arrowSprites[2] = new Animation(addledImage,
        		GameScreen2.arrowX + GameScreen2.arrowWidth,
				0, GameScreen2.arrowWidth, GameScreen2.arrowHeight,
				1);
		
		arrowSprites[3] = new Animation(addledImage, GameScreen2.arrowX,
				0 + GameScreen2.arrowHeight, GameScreen2.arrowWidth,
				GameScreen2.arrowHeight, 1);
		
		arrowSprites[1] = new Animation(addledImage,
				GameScreen2.arrowX + GameScreen2.arrowWidth,
				0 + GameScreen2.arrowHeight, GameScreen2.arrowWidth,
				GameScreen2.arrowHeight, 1);
	}

    public final String getGameTitle(){
        return "Addled";
    }

	public final void playClick() {
		// The click sound depends on splashMode: "meteorz" in splash mode, otherwise "spf".
		if (!splashMode)
			GameScreen.playSound(loadSound("spf"), -1);
		else
			GameScreen.playSound(loadSound("meteorz"), -1);
	}

	public final void onChange(Sprite sprite, int actionId) {
		switch (actionId) {
		case 100:
			showBlockSprite();
			break;
		case 101: // Shakes the title around its position
			Sprite title = menuSprite;

			AddledMenu listener = this;
			Scroller hAnchor = new Scroller(title, 15);
			// The title swings between position ±max(1, unitSize / 12). With unitSize 8 that is ±1
			// pixel (8/12 rounds to 0); with unitSize 36 it is ±3.
			hAnchor.setValue(3,
					GameScreen.unitSize / 6);
			hAnchor.setValue(1, title.position[0]
					- Math.max(1, GameScreen.unitSize / 12));
			hAnchor.setValue(0, title.position[0]
					+ Math.max(1, GameScreen.unitSize / 12));
			hAnchor.setValue(10220222, 127);
			title.setAnchorH(hAnchor);
			// After 18 ticks, event 102 ends this shake.
			title.setEventTimer(18, (byte) 102);
			title.listener = listener;
			break;
		case 102: // Re-centres the title and schedules the next shake
			Property anchor = sprite.anchorH;
			// The midpoint of the two stored bounds is the position before the shake. For example,
			// bounds 97 and 103 give 97 + 6 / 2 = 100, so the title returns exactly where it
			// started.
			sprite.position[0] = anchor.getValue(1)
					+ (anchor.getValue(0) - anchor
							.getValue(1)) / 2;
			sprite.setAnchorH(null);
			// The next shake is scheduled 96 plus nextRandom(96) ticks later, which keeps 101 and
			// 102 alternating for as long as the title exists.
			sprite.setEventTimer(96 + BaseGameCanvas.nextRandom(96), (byte) (101));
			break;
		default:
			super.onChange(sprite, actionId);
			break;
		}
	}

	public final boolean onEvent(Sprite sprite, int eventType, int value) {
        // Adds nothing and forwards every event to GameScreen.
        return super.onEvent(sprite, eventType, value);
	}
}
