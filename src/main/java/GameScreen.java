import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Standard menu functionality, describes common menu functions.
 */
abstract public class GameScreen extends BaseGameCanvas implements Handler {

  /**
   * Name of splash image to use, leave alone for standard splash.
   */
  public static String splashImageName = "splash_2.png";

  /**
   * Unit size modifier, determines menu size and font size based on the
   * resolution. Set in the constructor.
   */
  public static int unitSize;

  /**
   * Width of the game canvas.
   */
  public static int gameWidth = -1;

  /**
   * Height of the game canvas.
   */
  public static int gameHeight = -1;

  /**
   * Width of the game graphics tile.
   */
  private static int tileWidth;

  /**
   * Height of the game graphics tile.
   */
  private static int tileHeight;

  /**
   * Default index of the options menu
   */
  public static int selectedIndex = -1;

  /**
   * Color settings for the options menu.
   */
  public static int[] accentColors = null;

  /**
   * Options menu alignment option.
   */
  public static int optionsAlignment = 1;

  /**
   * Options menu height, y offset.
   */
  public static int optionsY = BaseGameCanvas.canvasHeight - unitSize;

  /**
   * Spacing of the options menu items.
   */
  public static int optionsSpacing = 1;

  /**
   * The padding length of the options menu, in pixels.
   */
  private static int optionsPadding = 2;

  /**
   * The gap between options menu items, in pixels.
   */
  public static int optionsGap = unitSize / 4;

  /**
   * Prefixes the confirmation buttons with their shortcut keys.
   */
  public static boolean useMenuPrefix = true;

  /**
   * Default settings for the game. Sound will be on by default.
   */
  public static boolean soundEnabledDefault = true;

  /**
   * Default save game settings on the game.
   */
  private static boolean saveEnabledDefault = true;

  /**
   * Enables or disabled the more games feature.
   */
  public static boolean gmgEnabled = false;

  /**
   * Always shows the instructions option.
   */
  private static boolean instructionsAlwaysShown = true;

  /**
   * Menu width, in pixels.
   */
  private static int menuWidth;

  /**
   * Menu padding, in pixels.
   */
  private static int menuPadding;

  /**
   * Margin around dialog text, in pixels.
   */
  private static int menuMargin;

  /**
   * The blink setting used for the navigation arrows.
   */
  public final static byte blinkDelay = Menu.BLINK_DELAY;

  /**
   * The currently active menu.
   */
  private SpriteGroup activeMenu;

  /**
   * The options menu item icons.
   */
  private Animation[] optionIcons;

  /**
   * The cursor sprite.
   */
  public Animation cursorSprite;

  /**
   * Flag used by updateFrame to switch from the running game to the
   * options menu.
   */
  private boolean pendingTransition;

  /**
   * Flag used by updateFrame to detect whether the menu returns to
   * an in-game menu.
   */
  private boolean returnToGame;

  /**
   * URL used for the more games feature.
   */
  private String gmgUrl = "";

  /**
   * Whether the text was loaded from file system.
   */
  private boolean textLoaded = false;

  /**
   * Saved viewport before showing dialog.
   */
  private int[] savedClip;

  /**
   * Stores the sound file name vs int mappings.
   */
  private Hashtable soundCache = new Hashtable();

  /**
   * Click sound id.
   */
  private static int clickSoundId = -1;

  /**
   * Holds a reference to the background screen while the game is paused.
   */
  private SpriteGroup pausedScreen;

  /**
   * The background color used for the options menu.
   */
  private static int[] menuColor = {0, 0, 24};

  /**
   * Original background color, restored when leaving the text pages.
   */
  private static int[] originalColor;

  /**
   * The regular font used for rendering text.
   */
  private Font regularFont;

  /**
   * The font used for page titles and headers.
   */
  private Font boldFont;

  /**
   * The current page number being viewed, indexes into pageTexts.
   */
  private int currentPage;

  /**
   * The total number of instruction pages to view.
   */
  private int pageCount;

  /**
   * All of the pages.
   */
  private Vector pageTexts;

  /**
   * The page navigation arrows.
   */
  private SpriteGroup pageMenu;

  /**
   * The top arrow, used in multipage support.
   */
  private Sprite topArrowLabel;

  /**
   * The bottom arrow, used in mulitpage support.
   */
  private Sprite bottomArrowLabel;

  /**
   * The left arrow, used in multipage support.
   */
  private Sprite leftArrowLabel;

  /**
   * The right arrow, used in multipage support.
   */
  private Sprite rightArrowLabel;

  /**
   * Height of the content, used for detecting overflow.
   */
  private int contentHeight;

  /**
   * The accent color for the text pages.
   */
  private static int[] frameColors;

  /**
   * The text color for the text pages.
   */
  private static int[] textColors;

  /**
   * Current number of option icons.
   */
  private static int iconCount = 8;

  /**
   * Three half unit size.
   */
  public static final int threeHalfUnits = unitSize + (unitSize / 2);

  private static int textMargin = unitSize;

  /**
   * Save/load position
   */
  private int savedPosition = 0;

  /**
   * Save/load slot index
   */
  private int slotIndex = 0;

  /**
   * Save/load slot array
   */
  private int[] saveSlots = new int[1];

  /**
   * The string table used during localization.
   */
  private Hashtable strings = null;

  /**
   * Arrow sprites, used for multipages and others.
   */
  public Animation[] arrowSprites;

  /**
   * The current active screen.
   */
  public SpriteGroup currentScreen;

  /**
   * The layer holding the text page decorations.
   */
  private SpriteGroup rootScreen;

  /**
   * The text page background.
   */
  private SpriteGroup pageBackground;

  /**
   * The confirmation dialog.
   */
  private SpriteGroup confirmDialog;

  /**
   * The orientation warning background.
   */
  private SpriteGroup landscapeWarning;

  /**
   * The current state of the game.
   */
  private int state;

  private int previousState;

  /**
   * Whether about is enabled.
   */
  public static boolean aboutEnabled = false;

  /**
   * Volume Level
   */
  public static int volume = 100;

  /**
   * Highlight of the selected language.
   */
  private Sprite languageHighlight;

  /**
   * Language selection items.
   */
  private Vector languageItems;

  /**
   * Localization code of the current Locale
   */
  private String localeSuffix;

  private int languageIndex;

  /**
   * The language selection
   */
  private short languageId = 12041;

  /**
   * The options image.
   */
  private static Image optionsImage;

  private static int[] highlightColors = { 0xff, 0xca, 0x1e };

  /**
   * Dim accents are used for menu item styling.
   */
  private static int[] dimColors = { 0x3b, 0x06, 0x05 };

  /**
   * The standard game font.
   */
  private Font2 gameFont;

  /**
   * The menu text bounds.
   */
  private Bounds menuStyle;

  /**
   * Defines the standard frame color.
   */
  private static int[] frameColorsDefault = { 0x3b, 0x06, 0x05 };

  /**
   * Defines the standard font color.
   */
  private static int[] textColorsDefault = { 0xff, 0xca, 0x1e };

  private final static int MAX_SLOTS = 1;

  /**
   * Default constructor for the menu, generates styles based on screen
   * size.
   */
  public GameScreen(MIDlet midlet) {
    super(midlet, -1, -1);

    unitSize = 12;
    gameWidth = -1;
    gameHeight = -1;

    // These clamps compare the -1 set just above and so never change anything; both sizes are then
    // set to the full canvas.
    if (gameWidth > BaseGameCanvas.canvasWidth) {
      gameWidth = BaseGameCanvas.canvasWidth;
    }

    if (gameHeight > BaseGameCanvas.canvasHeight) {
      gameHeight = BaseGameCanvas.canvasHeight;
    }

    // Set canvas size to whole screen, no HUD.
    gameWidth = BaseGameCanvas.canvasWidth;
    gameHeight = BaseGameCanvas.canvasHeight;

    System.out.println("***********************************************");
    System.out.println("Movie Width is:" + BaseGameCanvas.canvasWidth);
    System.out.println("Movie Height is:" + BaseGameCanvas.canvasHeight);
    System.out.println("Game Width is:" + gameWidth);
    System.out.println("Game Height is:" + gameHeight);
    System.out.println("HUD Size is:" + 0);
    System.out.println("***********************************************");

    // Determine appropriate menu scaling values
    switch (unitSize) {
      case 8: {
        menuWidth = 60;
        menuPadding = 2;
        tileWidth = 8;
        tileHeight = 8;
        menuMargin = 4;

        break;
      }

      case 12: {
        menuWidth = 80;
        menuPadding = 3;
        tileWidth = 10;
        tileHeight = 10;
        menuMargin = 4;

        break;
      }

      case 18: {
        menuWidth = 120;
        menuPadding = 4;
        tileWidth = 12;
        tileHeight = 12;
        menuMargin = 6;

        break;
      }

      case 36: {
        menuWidth = 240;
        menuPadding = 8;
        tileWidth = 24;
        tileHeight = 24;
        menuMargin = 12;

        break;
      }

      default: {
        menuWidth = 180;
        menuPadding = 4;
        tileWidth = 16;
        tileHeight = 16;
        menuMargin = 8;

        break;
      }
    }

    // Create font scaling values
    switch (unitSize) {
      case 8:
        regularFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        break;

      case 12:
        regularFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        break;

      case 18:
        regularFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        break;

      case 24:
        regularFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        break;

      default:
        regularFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        break;
    }

    optionsY = BaseGameCanvas.canvasHeight - unitSize;
  }

  /**
   * Clears the screen and opens the main game screen.
   */
  private void initMainScreen() {
    setBackgroundColor(null);
    gameScene.stopAll();

    currentScreen = createMainScreen();
  }

  /**
   * Notifies the menu that the game should switch to the options menu.
   */
  public final void markPendingTransition() {
    pendingTransition = true;
  }

  /**
   * Matches on the id stored in delays[2] and, when found, moves the highlight to that item. An
   * unknown id leaves the selection and suffix unchanged.
   */
  private final void selectLanguage(short id) {
    Enumeration en = languageItems.elements();
    int i = 0;

    while (en.hasMoreElements()) {
      Sprite s = (Sprite) en.nextElement();
      if (s.delays[2] == id) {
        localeSuffix = s.userData.toString();
        languageId = id;
        languageHighlight.position[0] = s.position[0];
        languageHighlight.position[1] = s.position[1];
        languageIndex = i;
        return;
      }
      i++;
    }
  }

  private final void selectLanguageAt(int i) {
    Sprite s = (Sprite) languageItems.elementAt(i);
    selectLanguage(s.delays[2]);
  }

  public final Sprite createMenuItem(int offset, int id, int strId) {
    return null;
  }

  public final boolean handleItem(int id, Sprite item) {
    return false;
  }

  public final void onFrame(int frameIndex) {
  }

  /**
   * Changes the state of the menu, updating the screen.
   * @param newState byte
   */
  private void changeState(byte newState) {
    switch (newState) {
      case 102: {
        // Splash screen.
        this.currentScreen = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
        Image splashImage = null;
        int[] clip = { 0, 0, 0 };

        try {
          splashImage = BaseGameCanvas.loadImage(splashImageName);
        }
        catch (Exception e) {
        }

        // clip[0] is always 0 here, so the splash background takes the clip array as its color and
        // the clip rectangle below is never copied.
        if (clip[0] == -1)
          currentScreen.setColor(null);
        else
          currentScreen.setColor(clip);

        if (splashImage != null) {
          Sprite splashSprite = new Sprite(new Animation(splashImage));

          splashSprite.position[0] = BaseGameCanvas.canvasWidth / 2;
          splashSprite.setTop(0);
          currentScreen.add(splashSprite);

          if (clip[0] == -1) {
            BaseGameCanvas.clipRect[0] = splashSprite.getBounds()[0];
            BaseGameCanvas.clipRect[1] = splashSprite.getBounds()[1];
            BaseGameCanvas.clipRect[2] = splashSprite.getBounds()[2];
            BaseGameCanvas.clipRect[3] = splashSprite.getBounds()[3];
            clipSet = false;
          }
        }
        // The splash group is given a lifetime of 60, after which it ends.
        currentScreen.setLifetime((short) 60);

        break;
      }

      case 103: {
        // Options menu.
        currentScreen = new SpriteGroup();

        if (!OptionsMenu.isInitialized()) {
          Image optionsImage = getOptionsImage();
          Animation menuSprite = new Animation(optionsImage, 0, 0,
              optionsImage.getWidth(), optionsImage.getHeight() / 2, 2, 16, 127);
          OptionsMenu tempMenu = new OptionsMenu(this, menuSprite, getGameFont());
          int activeOptions = 7;
          // Optional inclusion of items.
          if (aboutEnabled) activeOptions++;
          if (gmgEnabled) activeOptions++;
          tempMenu.reserveImages(activeOptions);
        }

        if (pausedScreen == null) {
          setBackgroundColor(menuColor);
          onMenuOpen();
        }

        updateOptionsMenu();

        break;
      }

      case 104: {
        buildInstructionPages();
        return;
      }

      case 107: {
        initMainScreen();
        break;
      }

      case 108: {
        // About screen.
        frameColors = frameColorsDefault;
        textColors = textColorsDefault;

        originalColor = getRenderer().getColor();
        pageBackground = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);

        // Draw background
        pageBackground.setColor(frameColors);
        pageBackground.priority = 10;
        addLayer(pageBackground);

        rootScreen = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
        state = 108;
        if (pausedScreen != null) pausedScreen.hide();

        pageTexts = new Vector();
        currentPage = 0;
        pageCount = 1;
        state = 108;

        // Set the background color.
        setBackgroundColor(frameColors);

        // Store the about text with the version number.
        String title = getGameTitle();
        String text = getString(title + "AboutText");
        String aboutText = replaceWildcard(text, '*', getMidlet().getAppProperty("MIDlet-Version"));
        pageTexts.addElement(aboutText);

        pageMenu = new SpriteGroup();

        topArrowLabel = new Sprite(arrowSprites[0]);
        topArrowLabel.position[0] = BaseGameCanvas.canvasWidth / 2;
        topArrowLabel.position[1] = unitSize / 2;
        pageMenu.add(topArrowLabel);

        // Add the bottom arrow label
        bottomArrowLabel = new Sprite(arrowSprites[2]);
        bottomArrowLabel.position[0] = BaseGameCanvas.canvasWidth / 2;
        bottomArrowLabel.position[1] = BaseGameCanvas.canvasHeight - unitSize / 2;
        pageMenu.add(bottomArrowLabel);

        // Add the menu boxes for the top and bottom borders.
        BoxElement topBox = new BoxElement(0, 0, BaseGameCanvas.canvasWidth, unitSize);
        topBox.setColor(frameColors);

        Animation topBoxAnim = new Animation(topBox);
        Sprite topBoxMenu = new Sprite(topBoxAnim);
        Sprite bottomBoxMenu = new Sprite(0, BaseGameCanvas.canvasHeight - unitSize,
            topBoxAnim);

        pageMenu.startBlink(Menu.BLINK_DELAY);

        pageBackground.add(topBoxMenu);
        rootScreen.add(topBoxMenu);
        rootScreen.add(bottomBoxMenu);

        showInstructionPage(0);

        pageMenu.startBlink(Menu.BLINK_DELAY);
        rootScreen.add(pageMenu);

        // Update scroll buttons status.
        updateScrollButtons();

        addLayer(rootScreen);

        Sprite cursor = createCursor();
        rootScreen.add(cursor);
        return;
      }

      case 109: {
        initMainScreen();
        break;
      }

      case 113: {
        return;
      }

      case 116: {
        // Language selection.
        try {
          loadSaveData();
        }
        catch (Exception e) {
        }

        currentScreen = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
        currentScreen.setColor(dimColors);

        // The list order sets both the on-screen order and the index that the up and down keys
        // move through.
        Vector languages = BaseGameCanvas.splitByComma("en,fr,it,de,es", ',');

        languageItems = new Vector();

        SpriteGroup templates = new SpriteGroup();
        int nextTop = 0;
        Sprite lastItem = null;

        for (Enumeration e = languages.elements(); e.hasMoreElements();) {

          String code = e.nextElement().toString();

          // While the labels are built, the suffix is set to "_XX" and the labels are looked up
          // unsuffixed. The real suffix is set by selectLanguage below.
          localeSuffix = "_XX";

          String label = lookupString("M_ENGLISH", false);
          int myLanguageId = 12041;
          String prefix = "_EN";

          // Populate label elements
          if (code.equals("en")) {
            label = lookupString("M_ENGLISH", false);
            prefix = "_EN";
            myLanguageId = 12041;
          } else if (code.equals("fr")) {
            label = lookupString("M_FRENCH", false);
            prefix = "_FR";
            myLanguageId = 12042;
          } else if (code.equals("it")) {
            label = lookupString("M_ITALIAN", false);
            prefix = "_IT";
            myLanguageId = 12043;
          } else if (code.equals("de")) {
            label = lookupString("M_GERMAN", false);
            prefix = "_DE";
            myLanguageId = 12044;
          } else if (code.equals("es")) {
            label = lookupString("M_SPANISH", false);
            prefix = "_ES";
            myLanguageId = 12045;
          }

          SpriteGroup item = new SpriteGroup();
          item.userData = prefix;
          item.delays[2] = (short) myLanguageId;
          item.listener = this;

          System.out.println("Text Is " + gameFont + " " + menuStyle + " " + label);
          TextItem t = new TextItem(getGameFont(), getMenuStyle(), label, null);
          t.setColor(dimColors);
          item.add(new Sprite(new Animation(t)));

          int[] bounds = t.getBounds();

          BoxElement b = new BoxElement(0 - menuWidth / 2, bounds[1] - menuPadding, menuWidth, bounds[3] + (menuPadding << 1));
          b.filled = true;
          b.setColor(dimColors);
          item.insert(new Sprite(new Animation(b)), 0);

          BoxElement c = new BoxElement(0 - menuWidth / 2, bounds[1] - menuPadding, menuWidth, bounds[3] + (menuPadding << 1));
          c.filled = false;
          c.setColor(highlightColors);
          item.insert(new Sprite(new Animation(c)), 1);

          // Also add an outer border box.
          BoxElement mb = new BoxElement(0 - menuWidth / 2 - 1, bounds[1] - menuPadding - 1,
              menuWidth + 2, bounds[3] + (menuPadding << 1) + 2);
          mb.filled = false;
          mb.setColor(BaseGameCanvas.colorBlack);
          item.insert(new Sprite(new Animation(mb)), 2);

          lastItem = item;
          item.setTop(nextTop);
          templates.add(lastItem);

          languageItems.addElement(lastItem);

          // Add some additional lay out spacing.
          nextTop += lastItem.getBounds()[3] + menuPadding;
        }

        templates.position[0] = BaseGameCanvas.canvasWidth / 2;
        templates.setTop((BaseGameCanvas.canvasHeight - templates.getBounds()[3]) / 2);
        currentScreen.add(templates);

        // Highlight the selected element.
        int[] bounds = lastItem.getBounds();
        // The highlight is sized from the last item and offset by that item's own position, so it
        // can be moved to any item's position in selectLanguage. The items are assumed to be the
        // same size.
        BoxElement c = new BoxElement(bounds[0] - menuPadding - lastItem.position[0], bounds[1] - menuPadding - lastItem.position[1],
            bounds[2] + (menuPadding << 1), bounds[3] + (menuPadding << 1));
        c.filled = true;
        c.setColor(highlightColors);
        languageHighlight = new Sprite(new Animation(c));

        templates.insert(languageHighlight, 0);
        selectLanguage(languageId);

        Sprite sprite = new Sprite(arrowSprites[0]);
        sprite.setBottom(0 - (menuPadding << 1));
        sprite.startBlink(blinkDelay);
        templates.add(sprite);

        // Add the bottom arrow label.
        sprite = new Sprite(arrowSprites[2]);
        sprite.setTop(nextTop + menuPadding);
        sprite.startBlink(blinkDelay);
        templates.add(sprite);

        break;
      }

      default:
        break;
    }

    state = newState;
    // When a menu is already active after the options state, the state becomes 111, the
    // options-menu input state.
    if ((state == 103) && (activeMenu != null)) {
      state = 111;
    }

    currentScreen.priority = 10;
    // The group's delays[2] stores its state, which onDetach and onChange switch on.
    currentScreen.delays[2] = (short) newState;

    if (currentScreen.listener == null) {
      currentScreen.listener = this;
    }

    addLayer(currentScreen);

    if (newState != 109 && newState == 107) {
      ((Widget) currentScreen).updateState();
    }
  }

  /**
   * Replaces the first '*' in the target with the given text.
   */
  private static String replaceWildcard(String target, char key, String alt) {
    // Only the first '*' is replaced, and the key parameter is not used; the search is always for
    // '*'. For example "v*" with "1.0" gives "v1.0", and text without '*' comes back unchanged.
    int index = target.indexOf('*');

    if (target.indexOf('*') != -1) {
      if ((index > 0) && (index < target.length())) {
        return target.substring(0, index) + alt + target.substring(index + 1);
      }
      else if (index == 0) {
        return alt + target.substring(index + 1);
      }
      else return target.substring(0, index) + alt;
    }
    else return target;
  }

  /**
   * Sets up menu-specific resources. This method should be overridden.
   */
  protected void onStart() {
  }

  /**
   * Builds the instruction pages screen.
   */
  private void buildInstructionPages() {
    frameColors = frameColorsDefault;
    textColors = textColorsDefault;

    originalColor = getRenderer().getColor();
    pageBackground = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);

    // Draw background
    pageBackground.setColor(frameColors);
    pageBackground.priority = 10;
    addLayer(pageBackground);

    onStart();

    rootScreen = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
    if (pausedScreen != null) pausedScreen.hide();

    currentPage = 0;
    state = 104;

    // Set the background color.
    setBackgroundColor(frameColors);

    pageCount = 0;
    pageTexts = new Vector();
    String title = getGameTitle();
    String lbl;

    // Count pages and store text, append version number.
    while (((lbl = getString(title + pageCount)) != null) && (lbl.length() > 0)) {
      if (lbl.endsWith("Version: ")) {
        lbl += getMidlet().getAppProperty("MIDlet-Version");
      }

      pageTexts.addElement(lbl);
      pageCount++;
    }

    pageMenu = new SpriteGroup();

    topArrowLabel = new Sprite(arrowSprites[0]);
    topArrowLabel.position[0] = BaseGameCanvas.canvasWidth / 2;
    topArrowLabel.position[1] = unitSize / 2;
    pageMenu.add(topArrowLabel);

    // Add the bottom arrow label
    bottomArrowLabel = new Sprite(arrowSprites[2]);
    bottomArrowLabel.position[0] = BaseGameCanvas.canvasWidth / 2;
    bottomArrowLabel.position[1] = BaseGameCanvas.canvasHeight - unitSize / 2;
    pageMenu.add(bottomArrowLabel);

    // Add the menu boxes for the top and bottom borders.
    BoxElement topBox = new BoxElement(0, 0, BaseGameCanvas.canvasWidth, unitSize);
    topBox.setColor(frameColors);

    Animation topBoxAnim = new Animation(topBox);
    Sprite topBoxMenu = new Sprite(topBoxAnim);
    Sprite bottomBoxMenu = new Sprite(0, BaseGameCanvas.canvasHeight - unitSize,
        topBoxAnim);

    pageMenu.startBlink(Menu.BLINK_DELAY);

    rootScreen.add(topBoxMenu);
    rootScreen.add(bottomBoxMenu);

    // Side arrows appear only when there is more than one page to page through.
    if (pageCount > 1) {
      // Create the left arrow label
      leftArrowLabel = new Sprite(arrowSprites[1]);
      leftArrowLabel.position[0] = unitSize;
      leftArrowLabel.position[1] = BaseGameCanvas.canvasHeight / 2;
      leftArrowLabel.startBlink(Menu.BLINK_DELAY);
      rootScreen.add(leftArrowLabel);

      // Create the right arrow label
      rightArrowLabel = new Sprite(arrowSprites[3]);
      rightArrowLabel.position[0] = BaseGameCanvas.canvasWidth - unitSize;
      rightArrowLabel.position[1] = BaseGameCanvas.canvasHeight / 2;
      rightArrowLabel.startBlink(Menu.BLINK_DELAY);
      rootScreen.add(rightArrowLabel);
    }

    showInstructionPage(0);

    pageMenu.startBlink(Menu.BLINK_DELAY);
    rootScreen.add(pageMenu);

    // Update scroll buttons status.
    updateScrollButtons();

    addLayer(rootScreen);

    Sprite cursor = createCursor();
    rootScreen.add(cursor);
  }

  /**
   * Creates the text page's navigation cursor.
   *
   * @return  The cursor sprite with it's selection border.
   */
  private Sprite createCursor() {
    int[] frameBounds = cursorSprite.getBounds();

    // The cursor hit area extends half a unit left and up and three-quarters of a unit further
    // than the frame. It is then pinned to the bottom-left corner.
    SpriteGroup cursorEvent = new SpriteGroup(frameBounds[0] - (unitSize / 2),
        frameBounds[1] - (unitSize / 2), frameBounds[2] + (unitSize / 4) + (unitSize / 2),
        frameBounds[3] + (unitSize / 4) + (unitSize / 2));
    cursorEvent.add(new Sprite(cursorSprite));
    cursorEvent.delays[2] = 12037;

    cursorEvent.listener = this;
    cursorEvent.setLeft(0);
    cursorEvent.setBottom(BaseGameCanvas.canvasHeight);

    return cursorEvent;
  }

  /**
   * Shows a text page on screen, clearing the previous page.
   *
   * @param index  The page index to display.
   */
  private void showInstructionPage(int index) {
    if (currentScreen != null) {
      currentScreen.remove();
    }

    SpriteGroup parent = new SpriteGroup();
    String text = pageTexts.elementAt(index).toString();

    Sprite header = null;

    // If we're not on the about page.
    if (state != 108) {
      TextLabel headerText = new TextLabel(getStringOr("G_INSTRUCTIONS", "instructions") +
          " (" + (index + 1) + "/" + pageCount + ")");

      headerText.setFont(boldFont);
      headerText.setColor(textColors);
      header = new Sprite(new Animation(headerText));
      header.setTop(0);
      parent.add(header);
    }

    // Split the text by newlines, dropping the carriage return before a newline.
    Vector statements = new Vector();
    int pos = 0;
    int nextPos = 0;
    while (pos < text.length()) {
      nextPos = text.indexOf("\n", pos);

      if (nextPos != -1) {
        statements.addElement(text.substring(pos,
            (nextPos > pos && text.charAt(nextPos - 1) == '\r') ? nextPos - 1 : nextPos));
        pos = nextPos + 1;
      }
      else break;
    }

    // The text after the last newline becomes the final line, and it keeps all of its characters.
    if (pos < text.length()) {
      statements.addElement(text.substring(pos, text.length()));
    }

    // Render text.
    int next = (header != null) ? header.getBottom() + unitSize : 0;

    for (Enumeration e = statements.elements(); e.hasMoreElements();) {
      String ln = e.nextElement().toString();
      if (ln.length() == 0) continue; // Skip empty lines.

      Sprite instructionText;

      // A line wrapped in angle brackets is handed to createTextLabel so subclasses can render it
      // specially; every other line is wrapped to the canvas width minus textMargin on each
      // side.
      if (ln.startsWith("<") && ln.endsWith(">")) {
        instructionText = createTextLabel(ln);
      }
      else {
        TextLabel label = new TextLabel(ln);
        label.setFont(regularFont);
        label.setColor(textColors);
        label.wrapText(BaseGameCanvas.canvasWidth - (textMargin << 1));
        instructionText = new Sprite(new Animation(label));
      }

      instructionText.setTop(next);
      parent.add(instructionText);

      // Add additional spacing between lines.
      next = instructionText.getBottom() + unitSize;
    }

    contentHeight = next; // Update total content height.

    // Arrange elements on screen.
    parent.refresh();
    parent.refresh();

    currentScreen = parent;

    currentScreen.position[0] = BaseGameCanvas.canvasWidth / 2;
    currentScreen.setTop(unitSize);
    currentScreen.priority = 10;

    addLayer(currentScreen);
  }

  /**
   * Creates the sprite for a special "<...>" line of a text page.
   * Subclasses may override this.
   *
   * @param target  The line to process.
   *
   * @return  The new sprite.
   */
  public Sprite createTextLabel(String target) {
    return new Sprite(new Animation(new TextLabel("undefined")));
  }

  protected void onMenuOpen() {
  }

  /**
   * Updates the visibility of the scroll navigation arrows.
   */
  private final void updateScrollButtons() {
    // The arrows blink only when the content is taller than the screen minus the top and bottom
    // bars, each unitSize high. For example, on a 320-pixel screen with unitSize 12 that threshold
    // is 296.
    if (contentHeight > BaseGameCanvas.canvasHeight - (unitSize << 1)) {
      pageMenu.startBlink(Menu.BLINK_DELAY);
      return;
    }
    pageMenu.hide();
  }

  /**
   * Resets the clipping region to the full screen.
   */
  private void resetClip() {
    BaseGameCanvas.instance.clipOverride = new int[] { 0, 0, BaseGameCanvas.canvasWidth,
        BaseGameCanvas.canvasHeight };
    repaintScreen();
  }

  /**
   * Closes the current menu.
   */
  private void closeCurrentMenu() {
    onMenuClose();
    if (activeMenu != null) activeMenu.remove();

    activeMenu = null;

    if (pausedScreen == null && currentScreen != null) {
      currentScreen.remove();
    }
  }

  /**
   * Called when the options menu is closed.
   */
  abstract public void onMenuClose();

  /**
   * Loads the arrow sprites, used for the multipage implementation.
   */
  public void loadArrowSprites() {
    arrowSprites = new Animation[4];
    Image arrowImage;

    try {
      arrowImage = BaseGameCanvas.loadImage("arrows.png");
    }
    catch (Exception e) {
      // Create placeholder images.
      arrowSprites[3] = new Animation((byte) 0);
      arrowSprites[1] = new Animation((byte) 0);
      arrowSprites[0] = new Animation((byte) 0);
      arrowSprites[2] = new Animation((byte) 0);
      return;
    }

    // Left arrow.
    arrowSprites[1] = new Animation(arrowImage, 0, 0, tileWidth, tileHeight, 1);

    // Right arrow.
    arrowSprites[3] = new Animation(arrowImage, tileWidth, 0, tileWidth, tileHeight, 1);

    // Up arrow.
    arrowSprites[0] = new Animation(arrowImage, 0, tileHeight, tileWidth, tileHeight, 1);

    // Down arrow.
    arrowSprites[2] = new Animation(arrowImage, tileWidth, tileHeight, tileWidth, tileHeight, 1);

    // Cursor sprite.
    cursorSprite = new Animation(arrowImage, tileWidth << 1, 0, tileWidth, tileHeight, 1);
  }

  private static Image getOptionsImage() {
    if (optionsImage == null) {
      try {
        optionsImage = BaseGameCanvas.loadImage("options.png");
      }
      catch (Exception ex) {
      }
    }

    return optionsImage;
  }

  public final int loadSound(String sound) {

    // Check if the sound is in the cache.
    if (soundCache.containsKey(sound)) {
      return ((Integer) soundCache.get(sound)).intValue();
    }

    int id = -1;
    InputStream is = null;

    try {
      GameScene gs = gameScene;
      is = ResourceLoader.openResource("/audio.dat");

      DataInputStream dis = new DataInputStream(is);
      int length;
      byte[] nameBuf;

      // Look through the header file for the audio identifier string.
      while (true) {

        // Read the length of the string.
        length = dis.readShort();
        // Each header entry is a short name length, the name bytes, then an int offset and an int
        // length. The length is read signed, so a value above 32767 comes back negative and the
        // array allocation throws, which the catch turns into id -1.
        nameBuf = new byte[length];

        // Read the text of the string.
        readFully(is, nameBuf, nameBuf.length);

        if (sound.equals(new String(nameBuf))) {

          int offset = dis.readInt();
          length = dis.readInt();

          // Skip forward in the data file buffer.
          is.skip(offset);

          byte[] ibuf = new byte[length];

          readFully(is, ibuf, ibuf.length);

          is.close();

          id = gs.loadTrack(ibuf, 0, 1);
          // Only successful loads are cached; a failed lookup returns -1 and will reopen and
          // rescan the file on every later call with the same name.
          soundCache.put(sound, new Integer(id));

          break;
        }
        else {
          // Skip the offset and length of this entry.
          is.skip(8);
        }
      }
    }
    catch (Exception e) {
      // End of file without a match, a short read or a missing resource all land here, and the
      // method returns -1.
      System.out.println("Error Loading Sound '" + sound + "'");
      try {
        if (is != null) is.close();
      }
      catch (Exception x) {
      }
    }

    return id;
  }

  public void init() {
    setFrameRate(24);
    soundEnabled = true;

    // Setup default states.
    gameScene.setVolume(volume);
    clickSoundId = loadSound("click");

    // Load resources.
    loadArrowSprites();
    loadFont();
    loadMenuStyle();
    loadSaveData();

    // Determine whether the more games feature is enabled.
    if (gmgEnabled) {
      String mode = getMidlet().getAppProperty("GMG-Mode");
      gmgUrl = getMidlet().getAppProperty("GMG-URL");
      // If the mode or URL are missing or set to off
      // disable the feature dynamically.
      if ((mode == null) || (gmgUrl == null) ||
          (mode.toLowerCase().equals("off"))) {
        gmgEnabled = false;
      }
    }

    if (gmgEnabled) {
      iconCount++;
    }

    // Without a Default-Language property the user picks a language first; with one, its value
    // becomes the string suffix, for example "_EN".
    if (getMidlet().getAppProperty("Default-Language") == null) {
      // Switch to the language selection screen.
      changeState((byte) 116);

      if (isWideScreenNow()) {
        showLandscapeWarning(getWidth(), getHeight());
      }
      return;
    }

    // Splash screen.
    localeSuffix = "_" + getMidlet().getAppProperty("Default-Language");
    changeState((byte) 102);

    if (isWideScreenNow()) {
      showLandscapeWarning(getWidth(), getHeight());
    }
  }

  public final void updateFrame() {
    // The switch to the options menu is deferred to the frame update, so a request made during
    // game logic is carried out between frames.
    if (pendingTransition) {

      // Cache the screen to be paused.
      if (pausedScreen == null) pausedScreen = currentScreen;

      // A negative slot value is reset to 0 and saved before the game screen is removed.
      if (saveSlots[slotIndex] < 0) {
        saveSlots[slotIndex] = 0;
        saveGameData();
      }

      if (activeMenu != null) activeMenu.remove();

      pausedScreen.remove();
      removeLayer(pausedScreen);

      pausedScreen = null;
      currentScreen = null;

      pendingTransition = false;

      changeState((byte) 103);

      // changeState(103) sets its own state, which is then overwritten here: 110 when returning to
      // the game is requested, otherwise 111.
      if (!returnToGame) {
        state = 111;
      }
      else {
        state = 110;
      }

      returnToGame = false;
    }

    // Only the text page states (104 and 108) scroll here. In the options menu, held up and down
    // keys are repeated every frame while a default index is set.
    if (state != 104 && state != 108) {
      if (state == 111 && selectedIndex > -1) {
        if (isKeyDown(Canvas.UP)) {
          onKeyDown(Canvas.UP);
          return;
        }
        if (isKeyDown(Canvas.DOWN)) {
          onKeyDown(Canvas.DOWN);
        }
      }
      return;
    }

    SpriteGroup page = currentScreen;

    // Allow the user to scroll up/down if the text overflows the screen.
    if (!isKeyDown(Canvas.UP) && !isKeyDown(Canvas.KEY_NUM2)) {
      if ((isKeyDown(Canvas.DOWN) || isKeyDown(Canvas.KEY_NUM8)) &&
          contentHeight > BaseGameCanvas.canvasHeight - (unitSize << 1) &&
          page.getBounds()[1] + contentHeight > BaseGameCanvas.canvasHeight - unitSize) {
        // Clamping to canvasHeight - unitSize - contentHeight keeps the last line above the bottom
        // bar. For example, with height 320, unitSize 12 and content 400, the lowest top is -92.
        page.setTop(Math.max(page.getBounds()[1] - unitSize, BaseGameCanvas.canvasHeight - unitSize - contentHeight));
      }
    }
    else if (contentHeight > BaseGameCanvas.canvasHeight - (unitSize << 1) && page.getBounds()[1] < unitSize) {
      page.setTop(Math.min(page.getBounds()[1] + unitSize, unitSize));
    }
  }

  /**
   * Shows the confirm dialog with the given message.
   * @param message
   */
  private void showConfirm(String message) {
    state = 112;
    confirmDialog = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);

    highlightColors = new int[] { 0xff, 0xca, 0x1e };
    dimColors = new int[] { 0x3b, 0x06, 0x05 };

    createButton(confirmDialog, message, (short) 0, 0);

    int buttonY = BaseGameCanvas.canvasHeight;
    Sprite button = createButton(confirmDialog, useMenuPrefix ? "# " + getStringOr("G_YES", "yes") :
        getStringOr("G_YES", "yes"), (short) 0, 0);
    button.setBottom(buttonY);
    button.setRight(BaseGameCanvas.canvasWidth);
    button.delays[2] = 25071;
    button.listener = this;

    // Create the other button.
    button = createButton(confirmDialog, useMenuPrefix ? "* " + getStringOr("G_NO", "no") :
        getStringOr("G_NO", "no"), (short) 0, 0);
    button.setBottom(buttonY);
    button.setLeft(0);
    button.delays[2] = 25072;
    button.listener = this;

    addLayer(confirmDialog);
  }

  private boolean isWideScreenNow() {
    return isWideScreen(getWidth(), getHeight());
  }

  /**
   * A screen counts as landscape only when the width exceeds the height by more than 12 pixels, so
   * nearly square screens are still accepted.
   */
  private static boolean isWideScreen(int w, int h) {
    if (w > (h + 12)) return true;
    return false;
  }

  private void showLandscapeWarning(int width, int height) {
    // The current clip is saved so sizeChanged can restore it once the device returns to portrait,
    // and state is saved in previousState for the same reason.
    savedClip = BaseGameCanvas.clipRect;
    BaseGameCanvas.clipRect = new int[] { 0, 0, width, height };
    BaseGameCanvas.instance.clipSet = false;
    if (currentScreen != null) currentScreen.setFlag(1024, false);
    if (activeMenu != null) activeMenu.setFlag(1024, false);

    previousState = state;
    state = 115;

    landscapeWarning = new SpriteGroup(0, 0, width, height);
    landscapeWarning.setColor(BaseGameCanvas.colorBlack);
    createButton(landscapeWarning, getStringOr("G_LANDSCAPE", "Landscape mode not supported."), (short) 0, 0);

    addLayer(landscapeWarning);
  }

  /**
   * Stops the sound and exits the application.
   */
  public final void onStop() {
    gameScene.stopAll();
    getMidlet().notifyDestroyed();
  }

  public void sizeChanged(int width, int height) {
    if (isWideScreen(width, height) && (state != 115)) {
      showLandscapeWarning(width, height);
      return;
    }

    // Leaving the warning needs height at least equal to width, which is stricter than the test
    // for entering it. Screens up to 12 pixels wider than tall therefore stay on the warning until
    // rotated fully.
    if ((height >= width) && (state == 115)) {
      BaseGameCanvas.clipRect = savedClip;
      BaseGameCanvas.instance.clipSet = false;
      resetClip();
      state = previousState;

      if (currentScreen != null) currentScreen.setFlag(1024, true);
      if (activeMenu != null) activeMenu.setFlag(1024, true);
      landscapeWarning.remove();
      landscapeWarning = null;

      // If the warning interrupted the splash screen, the app goes straight to the options menu
      // rather than resuming the splash.
      if ((state == 101) || (state == 102)) {
        // Skip the splash screen and go to the options menu.
        currentScreen.listener = null;
        currentScreen.remove();
        resetViewport();
        currentScreen.repaint();
        changeState((byte) 103);
      }
    }
  }

  /**
   * Notifies the menu that the application has been paused
   * by the platform.
   */
  public final void onPause() {
    clearKeyStates();

    // Outside the splash and game states, and with no game paused, pausing only stops the sound and
    // keeps the screen as it is.
    if ((state != 0) && (state != 107) && (state != 109) &&
        (state != 102) && (state != 101) && (pausedScreen == null)) {
      gameScene.stopAll();
      return;
    }

    resetClip();
    if ((currentScreen == null) || (!(currentScreen instanceof Widget)) ||
        ((Widget) currentScreen).isFinished())
      gameScene.stopAll();
  }

  /**
   * Notifies the menu that the user has opted to resume the app.
   */
  public final void onResume() {
    clearKeyStates();
    gameScene.stopAll();

    // Exit the method immediately if in active gameplay.
    if ((currentScreen instanceof Widget) &&
        !((Widget) currentScreen).isFinished()) return;

    setPaused(true);
  }

  /**
   * Pauses the running game and shows the options menu (true), or
   * returns from the options menu to the paused game (false).
   *
   * @param paused  Whether the game should be paused.
   */
  public final void setPaused(boolean paused) {
    if (paused) {
      // Pausing takes effect only from a running game (107 or 109) that is not already paused. It
      // stores the game screen and the clip, then overlays the options menu on a full-screen clip.
      if ((pausedScreen == null) && ((this.state == 107) || (this.state == 109))) {
        System.gc();

        // Remember the current viewport.
        savedClip = BaseGameCanvas.clipRect;
        BaseGameCanvas.clipRect = new int[] { 0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight };
        BaseGameCanvas.instance.clipSet = false;

        gameScene.stopAll();

        ((Widget) currentScreen).setActive(true);
        currentScreen.setFlag(1024, false);

        pausedScreen = currentScreen;
        currentScreen = null;

        updateOptionsMenu();
        return;
      }

      gameScene.stopAll();
      // Outside a game the click (the menu music in AddledMenu) plays again on resume.
      if (pausedScreen == null) playClick();
      return;
    }

    if (activeMenu != null) {
      activeMenu.remove();
    }

    // Restore the viewport.
    BaseGameCanvas.clipRect = savedClip;
    BaseGameCanvas.instance.clipSet = false;
    pausedScreen.setFlag(1024, true);

    currentScreen = pausedScreen;
    resetClip();

    super.suspended = false;
    ((Widget) currentScreen).setActive(false);
    this.pausedScreen = null;
    this.state = 107;
  }

  /**
   * Hands a touch on to the game screen while a game runs, as onKeyDown does with keys.
   */
  public final void onPointer(int type, int x, int y) {
    if ((state == 107 || state == 109) && currentScreen instanceof BaseCanvas) {
      ((BaseCanvas) currentScreen).onPointerEvent(type, x, y);
    }
  }

  public final void onKeyDown(int keyCode) {
    int action = getGameAction(keyCode);

    switch (state) {
      case 101: {
        removeLayer(currentScreen);
        resetViewport();
        changeState((byte) 102);
        return;
      }

      case 102: {
        removeLayer(currentScreen);
        resetViewport();
        changeState((byte) 103);
        return;
      }

      case 103:
      case 110: {
        ((Menu) null).onKey(keyCode);
        break;
      }

      case 104:
      case 108: {
        switch (action) {
          case Canvas.UP:
          case Canvas.DOWN:
          case Canvas.KEY_NUM2:
          case Canvas.KEY_NUM8:
            return;

          case Canvas.LEFT:
          case Canvas.KEY_NUM4:
            // Paging wraps in both directions: left from page 0 goes to the last page and right
            // from the last page goes to page 0.
            currentPage = (currentPage == 0) ? pageCount - 1 : currentPage - 1;
            showInstructionPage(currentPage);
            updateScrollButtons();
            return;

          case Canvas.RIGHT:
          case Canvas.KEY_NUM6:
            currentPage = (currentPage == pageCount - 1) ? 0 : currentPage + 1;
            showInstructionPage(currentPage);
            updateScrollButtons();
            return;

          // Any other key leaves the text pages. The page layers are removed and the original color
          // restored, then the app goes to the options menu; when a game is paused, the paused
          // game screen is shown again under a fresh options menu.
          default: {
            // Remove the contents.
            if (currentScreen != null) {
              currentScreen.remove();
            }

            setBackgroundColor(originalColor);
            rootScreen.clearChildren();
            rootScreen.remove();
            pageMenu.remove();
            rootScreen = null;
            System.gc();

            pageBackground.remove();

            if (pausedScreen == null) {
              changeState((byte) 103);
              return;
            }

            pausedScreen.show();
            resetClip();
            updateOptionsMenu();
            return;
          }
        }
      }

      case 107:
      case 109: {
        if ((keyCode != Canvas.KEY_NUM0) && (action != Canvas.KEY_NUM0)) {
          currentScreen.onKey(keyCode);
          return;
        }

        onResume();
        return;
      }

      case 111: {
        OptionsMenu tempMenu = (OptionsMenu) activeMenu;

        if (tempMenu.getSelectedTag() == 8) {
          switch (action) {
            case Canvas.LEFT: {
              // Volume moves in steps of 10 between 0 and 100 and is shown divided by 10, for
              // example 70 shows as 7. Reaching 0 also turns sound off.
              volume -= 10;

              if (volume <= 0) {
                volume = 0;
                soundEnabled = false;
                tempMenu.setItemText(8, null, getStringOr("G_SOUND_IS_OFF", "sound is off"));
                gameScene.stopAll();

                saveGameData();
                return;
              }

              tempMenu.setItemText(8, null,
                  getStringOr("G_VOLUME", "volume") + ": " + Integer.toString(volume / 10));
              gameScene.setVolume(volume);

              saveGameData();
              break;
            }

            case Canvas.RIGHT: {
              volume += 10;

              if (volume > 100) {
                volume = 100;
              }

              // The click plays only when sound was off before this press and no game is paused,
              // so raising the volume from silent gives audible feedback.
              boolean wasSoundOn = soundEnabled;

              soundEnabled = true;

              if (!wasSoundOn && (pausedScreen == null)) playClick();

              tempMenu.setItemText(8, null,
                  getStringOr("G_VOLUME", "volume") + ": " + Integer.toString(volume / 10));
              gameScene.setVolume(volume);

              saveGameData();
              break;
            }

            default:
              break;
          }
        }

        activeMenu.onKey(keyCode);
        return;
      }

      case 112:
      case 117: {
        // Choices are recognised by game action or by the raw key: '*' and '1' mean no and close
        // the dialog, while '#' and '3' mean yes. Any other key leaves the dialog open.
        if ((action != 15) && (keyCode != '*') && (keyCode != '1')) {
          if ((action != 17) && (keyCode != '#') && (keyCode != '3')) {
            break;
          }

          // State 112 is the quit dialog, so yes stops the game. State 117 is the more-games
          // dialog, so yes opens the URL first.
          if (state == 112) {
            stopGame();
            return;
          }

          // Open the more games URL.
          if (openPlatformUrl()) {
            stopGame();
            state = 111;
            return;
          }

          closeConfirm();
          return;
        }

        closeConfirm();
        return;
      }

      case 113: {
        returnToOptions();
        return;
      }

      case 114: {
        return;
      }

      case 115: {
        return;
      }

      case 116: {
        // Up and down move through the language list and wrap at both ends.
        if (action == Canvas.UP) {
          languageIndex--;
          if (languageIndex < 0) languageIndex = languageItems.size() - 1;
          selectLanguageAt(languageIndex);
          return;
        }

        if (action == Canvas.DOWN) {
          languageIndex++;
          if (languageIndex == languageItems.size()) languageIndex = 0;
          selectLanguageAt(languageIndex);
          return;
        }

        // Confirming saves the chosen language id, then loads the strings for the chosen suffix
        // and shows the splash screen.
        if (action == Canvas.FIRE) {
          saveGameData();
          currentScreen.remove();
          getRenderer().remove(currentScreen);

          languageItems = null;
          languageHighlight = null;

          System.gc();
          loadStrings(true);

          changeState((byte) 102);
          return;
        }

        break;
      }

      case 118: {
        if ((action != 35) && (action != 17)) {
          break;
        }

        stopGame();
        return;
      }

      default:
        break;
    }
  }

  /**
   * Closes the confirmation dialog, returns to the menu.
   */
  private void closeConfirm() {
    confirmDialog.remove();
    if (activeMenu != null) activeMenu.remove();
    updateOptionsMenu();
  }

  /**
   * Returns to the options menu.
   */
  private void returnToOptions() {
    ((SpriteGroup) null).repaint();
    ((Sprite) null).remove();
    getRenderer().clearChildren();

    changeState((byte) 103);
    state = 111;
  }

  /**
   * Resets the viewport clip to the default canvas dimensions.
   */
  private final void resetViewport() {
    BaseGameCanvas.clipRect[0] = 0;
    BaseGameCanvas.clipRect[1] = 0;
    BaseGameCanvas.clipRect[2] = BaseGameCanvas.canvasWidth;
    BaseGameCanvas.clipRect[3] = BaseGameCanvas.canvasHeight;

    super.clipSet = false;
  }

  /**
   * Called when a sprite has been detached.
   *
   * @param sprite  The source of the event.
   */
  public final void onDetach(Sprite sprite) {
    switch (sprite.delays[2]) {
      case 101: {
        resetViewport();
        currentScreen.setColor(null);
        currentScreen.repaint();
        changeState((byte) 102);
        return;
      }

      case 102: {
        resetViewport();
        currentScreen.repaint();
        changeState((byte) 103);
        break;
      }

      default:
        break;
    }
  }

  /**
   * Called when a sprite's animation has been changed.
   *
   * @param sprite  The source of the event.
   */
  public final void onLayerChange(Sprite sprite) {
  }

  /**
   * Checks whether the specified sprite represents a valid cursor target.
   *
   * @param sprite  The sprite to check.
   *
   * @return  The check results.
   */
  public final boolean isActive(Sprite sprite) {
    return true;
  }

  public boolean onEvent(Sprite sprite, int eventId, int command) {
    return true;
  }

  /**
   * Invoked when the action of a menu item is requested.
   *
   * @param sprite The sprite requesting the action.
   * @param actionId The action identifier.
   */
  public void onChange(Sprite sprite, int actionId) {
    switch (sprite.delays[2]) {
      case 14: {
        switch (actionId) {
          case 15:
            sprite.startBlink(0);
            updateOptionsMenu();
            return;

          default:
            return;
        }
      }

      case 16: {
        switch (actionId) {
          case 18: {
            Frame frame = ((Animation) null).getCurrentFrame();
            int i;
            for (i = 0; i < ((Object[]) null).length && null != frame; i++) {
            }
            sprite.startBlink(0);
            handleOption(i);
            break;
          }

          default:
            break;
        }
        return;
      }

      case 101:
      case 102: {
        onKeyDown(Canvas.FIRE);
        return;
      }

      case 12050: {
        handleOption(actionId);
        return;
      }

      case 12052: {
        returnToOptions();
        return;
      }

      default:
        break;
    }
  }

  /**
   * Handles the selected options menu item.
   */
  private void handleOption(int index) {
    // The state is set to 18 first; each branch below then sets its own state.
    state = 18;

    switch (index) {
      // Start new game
      case 0: {
        closeCurrentMenu();
        changeState((byte) 107);
        return;
      }

      // Continue game.
      case 1: {
        // With no paused game this starts the game fresh; otherwise it returns to the paused game.
        if (pausedScreen == null) {
          closeCurrentMenu();
          changeState((byte) 109);
          return;
        }

        returnToGame = false;
        setPaused(false);
        return;
      }

      // Instructions.
      case 2: {
        if (pausedScreen == null) {
          closeCurrentMenu();
        }
        else {
          activeMenu.remove();
        }

        changeState((byte) 104);
        return;
      }

      case 3: {
        soundEnabled = false;
        gameScene.stopAll();
        ((Animation) null).getFrames()[((Animation) null).getIndex()] = null;
        ((Handler) activeMenu).onChange(null, 12051);
        state = 111;
        saveGameData();
        return;
      }

      case 4: {
        if (this.pausedScreen != null) {
          returnToGame = true;
          ((Widget) this.pausedScreen).prepareResume();
          Sprite pausedScreen = this.pausedScreen;
          setPaused(false);
          pausedScreen.setFlag(1024, false);
          return;
        }

        savedPosition = 0;
        activeMenu.remove();
        state = 110;
        ((Menu) null).resume();
        return;
      }

      // Exit game.
      case 5: {
        returnToGame = false;
        if (this.pausedScreen != null) {
          ((Widget) this.pausedScreen).prepareResume();
          Sprite pausedScreen = this.pausedScreen;
          setPaused(false);
          pausedScreen.setFlag(1024, false);
          return;
        }

        showConfirm(getStringOr("G_QUIT", "Are you sure you want to quit?"));
        break;
      }

      case 6: {
        soundEnabled = true;
        ((Animation) null).getFrames()[((Animation) null).getIndex()] = null;
        ((Handler) activeMenu).onChange(null, 12051);
        state = 111;
        saveGameData();

        if (currentScreen instanceof Widget) {
          ((Widget) currentScreen).dispose();
          return;
        }

        if (pausedScreen == null) {
          playClick();
          return;
        }
        break;
      }

      // About menu.
      case 7: {
        if (pausedScreen == null) {
          closeCurrentMenu();
        }
        else {
          activeMenu.remove();
        }

        changeState((byte) 108);
        return;
      }

      // If sound is enabled, disable else enable.
      case 8: {
        // Toggles sound. Turning it back on raises a volume below 10 to 10 so the label never
        // shows 0 while sound is on.
        if (soundEnabled) {
          ((OptionsMenu) activeMenu).setItemText(8, null,
              getStringOr("G_SOUND_IS_OFF", "sound is off"));
          soundEnabled = false;
          gameScene.stopAll();
        }
        else {
          if (volume < 10) volume = 10;

          ((OptionsMenu) activeMenu).setItemText(8, null,
              getStringOr("G_VOLUME", "volume") + ": " + Integer.toString(volume / 10));
          soundEnabled = true;

          if (pausedScreen == null) {
            playClick();
          }
        }

        saveGameData();

        state = 111;
        return;
      }

      case 9: {
        closeCurrentMenu();
        changeState((byte) 113);
        return;
      }

      // Get More Games.
      case 10: {
        showConfirm(getStringOr("G_GMG", "Are you sure you want to quit the application to get more games?"));
        state = 117;
        return;
      }

      default:
        break;
    }
  }

  /**
   * Creates the options menu and adds it to the screen.
   */
  private void updateOptionsMenu() {
    System.out.println("Adding Options");

    try {
      Image optionsImage = getOptionsImage();

      // Create menu.
      Animation menuSprite = new Animation(optionsImage, 0, 0,
          optionsImage.getWidth(), optionsImage.getHeight() / 2, 2, 16, 127);

      OptionsMenu tempMenu = new OptionsMenu(this, menuSprite, getGameFont());
      tempMenu.delays[2] = 12050;
      tempMenu.setOffsetY(unitSize / 3);
      tempMenu.setGap(optionsGap);
      tempMenu.setLeftPad(optionsPadding);
      tempMenu.setSpacing(optionsSpacing);
      tempMenu.setAlignment(optionsAlignment);
      tempMenu.setBackgroundColor(accentColors);
      activeMenu = tempMenu;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // The icon array must hold at least 6 entries, since the items below use indexes up to 5.
    Animation[] icons = getOptionIcons();
    OptionsMenu menu = (OptionsMenu) activeMenu;

    if (pausedScreen == null) {
      menu.addItem(getStringOr("G_START_GAME", "start game"), icons[0], 0);
    }
    if (pausedScreen != null) {
      menu.addItem(getStringOr("G_CONTINUE_GAME", "continue game"), icons[1], 1);
    }

    // Only add the instructions if in intro mode, or the
    // override is enabled.
    if ((instructionsAlwaysShown) || (pausedScreen == null)) {
      menu.addItem(getStringOr("G_INSTRUCTIONS", "instructions"), icons[2], 2);
    }

    // Add sound option on/off.
    if (soundEnabled) {
      menu.addItem(getStringOr("G_VOLUME", "volume") + ": " + Integer.toString(volume / 10),
          icons[3], 8, true, false);
    } else {
      menu.addItem(getStringOr("G_SOUND_IS_OFF", "sound is off"),
          icons[3], 8, true, false);
    }

    if (aboutEnabled && ((instructionsAlwaysShown) || (pausedScreen == null))) {
      menu.addItem(getStringOr("G_ABOUT_GAME", "about game"), icons[4], 7);
    }

    // Exit option always added.
    menu.addItem(getStringOr("G_EXIT_GAME", "exit game"), icons[5], 5);

    // Add the "more games" feature if configured.
    if (gmgEnabled) {
      menu.addItem(getStringOr("G_GET_MORE_GAMES", "get more games"), icons[5], 10);
    }

    // Index 0 is never passed on, so the menu's own default selection applies for it as well as
    // for -1.
    if (selectedIndex > 0) {
      menu.setSelected(selectedIndex);
    }

    menu.position[0] = BaseGameCanvas.canvasWidth / 2;
    menu.startScroll(2, optionsY);
    menu.updateState();

    state = 111;

    addLayer(activeMenu);
  }

  private Animation[] getOptionIcons() {
    if (optionIcons == null) {
      optionIcons = new Animation[iconCount];

      try {
        BaseGameCanvas.loadImage("options.png");

        for (int k = 0; k < iconCount; k++) {
          optionIcons[k] = new Animation((byte) 0);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    return optionIcons;
  }

  /**
   * Opens the more games URL.
   */
  private boolean openPlatformUrl() {
    boolean error = false;

    try {
      getMidlet().platformRequest(gmgUrl);
      gameScene.stopAll();
    }
    catch (ConnectionNotFoundException e) {
      e.getMessage();
      error = true;
    }
    catch (Throwable t) {
      t.printStackTrace();
      error = true;
    }
    if (error) {
      createButton(getRenderer(), getStringOr("G_CONNECTION_ERROR",
          "Connection Error"), (short) 0, 36);
    }

    // Returns true only when the platform accepted the request; otherwise an error box is shown
    // for 36 ticks.
    if (!error) return true;
    return false;
  }

  public static Image loadImage(String resourceName) {
    return BaseGameCanvas.loadImage(resourceName);
  }

  /**
   * Reads until len bytes arrive or the stream ends, since one read() call may return fewer bytes
   * than asked. Returns the count actually read; an exception ends the loop and also returns the
   * partial count, so callers must compare it with len to detect a short read.
   */
  private static int readFully(InputStream in, byte[] data, int len) {
    int offset = 0;

    try {
      while (len > offset) {
        int bytesRead = in.read(data, offset, len - offset);

        if (bytesRead >= 0)
          offset += bytesRead;
        else if (bytesRead < 0)
          return offset;
      }
    }
    catch (Exception e) {
      // Return the bytes read so far.
    }

    return offset;
  }

  private void loadStrings(boolean buildTable) {
    DataInputStream dis = new DataInputStream(ResourceLoader.openResource("/properties.txt"));

    try {
      // The file is a run of UTF pairs, a key and then its text, ended by an empty key. Reaching
      // the end of stream without that marker throws and is handled by the catch, which closes the
      // stream and still marks the table loaded.
      for (;;) {
        String id = dis.readUTF();

        if (id.length() == 0) {
          dis.close();
          if (buildTable) textLoaded = true;
          return;
        }

        // Keep strings of the current locale and multi-language strings.
        if ((buildTable && id.endsWith(localeSuffix)) || id.endsWith("_ML")) {
          if (id.endsWith("ML"))
            id = id.substring(0, id.length() - 3);

          String text = dis.readUTF();
          strings.put(id, text);
        }
        else {
          // The value of a skipped key must still be read to keep the stream aligned on the next
          // key.
          dis.readUTF(); // discard
          continue;
        }
      }
    }
    catch (Exception e) {
      try {
        dis.close();
      }
      catch (Exception x) {
      }
      if (buildTable) textLoaded = true;
    }
  }

  /**
   * Returns a string by key. If the string doesn't exist or is empty,
   * the fallback is returned.
   * @param key       Key to lookup in the string table.
   * @param alt       Alternative string if not found.
   * @return
   */
  public final String getStringOr(String key, String alt) {
    // The locale suffix is added only once localeSuffix has been set; before that, only unsuffixed
    // keys match.
    String value = null;

    if (localeSuffix == null)
      value = lookupString(key, false);
    else
      value = lookupString(key, true);

    // Null and empty both count as missing, since lookupString caches misses as "".
    return (value != null && value.length() > 0) ? value : alt;
  }

  public final String getString(String key) {
    String value = null;

    if (localeSuffix == null)
      value = lookupString(key, false);
    else
      value = lookupString(key, true);

    return value;
  }

  /**
   * With addSuffix true the locale suffix is added to the key, for example "G_YES" with "_FR"
   * becomes "G_YES_FR". The table is created and filled on first use, then the lookup repeats
   * once.
   */
  private String lookupString(String key, boolean addSuffix) {
    String id = key;

    if (addSuffix) id += localeSuffix;

    if (strings == null) {
      strings = new Hashtable();
      loadStrings(addSuffix);
      return lookupString(key, addSuffix);
    }

    String value = (String) strings.get(id);
    if (value != null) return value;

    // Once the text is fully loaded a miss is final. A "G_" key then falls back to the "M_" key of
    // the same name, looked up without the locale suffix.
    if (textLoaded) {
      // Check fallback
      if (id.startsWith("G_")) {
        String fallback = id.substring(2);
        return lookupString("M_" + fallback, false);
      }

      return null;
    }

    // Load and try again
    loadStrings(addSuffix);
    value = (String) strings.get(id);
    if (value != null) return value;

    if (id.startsWith("G_")) {
      String fallback = id.substring(2);
      return lookupString("M_" + fallback, false);
    }

    // Cache it out
    strings.put(id, "");
    return "";
  }

  public final GameScene createInitialScene() {
    return new GameScene(this);
  }

  public static void playSound(int id, int flags) {
    gameScene.play(id, flags);
  }

  /**
   * Returns the main screen instance of the game.
   *
   * @return  The instance of the main screen of the game.
   */
  public abstract Widget createMainScreen();

  public abstract String getGameTitle();

  /**
   * The record holds the slot ints, then the sound flag, the volume int and the language short, in
   * that order. saveGameData must write the same order.
   */
  private void loadSaveData() {
    RecordStore rms = null;

    saveSlots = new int[MAX_SLOTS];

    try {
      rms = RecordStore.openRecordStore("save_game", false);

      RecordEnumeration enu = rms.enumerateRecords(null, null, false);

      byte[] data = rms.getRecord(enu.nextRecordId());

      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

      for (int i = 0; i < MAX_SLOTS; i++) {
        saveSlots[i] = dis.readInt();
      }

      soundEnabled = dis.readBoolean();
      volume = dis.readInt();
      gameScene.setVolume(volume);

      languageId = dis.readShort();

      rms.closeRecordStore();

      dis.close();
      rms = null;
      System.gc();
    } catch (Exception e) {
      soundEnabled = true;
    }

    if (rms != null) {
      try {
        rms.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
  }

  private boolean saveGameData() {
    RecordStore rms = null;

    try {
      rms = RecordStore.openRecordStore("save_game", true);

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bout);

      for (int i = 0; i < MAX_SLOTS; i++) {
        output.writeInt(saveSlots[i]);
      }

      output.writeBoolean(soundEnabled);
      output.writeInt(GameScreen.volume);
      output.writeShort(languageId);
      output.close();

      byte[] data = bout.toByteArray();

      // Every existing record is deleted before the new one is added, so the store always holds a
      // single record; loadSaveData reads the first one it enumerates.
      RecordEnumeration enu = rms.enumerateRecords(null, null, false);

      while (enu.hasNextElement()) {
        int id = enu.nextRecordId();
        rms.deleteRecord(id);
      }
      rms.addRecord(data, 0, data.length);

      bout.close();
      rms.closeRecordStore();
      rms = null;
    } catch (Exception e) {
      if (rms != null) {
        try {
          rms.closeRecordStore();
        } catch (Exception e2) {
        }
      }
      return false;
    }
    return true;
  }

  public void playClick() {
    playSound(clickSoundId, 1);
  }

  /**
   * Creates a framed text box centered in the given container.
   *
   * @param parent  The parent container for the text box.
   * @param text  The text to show.
   * @param id  The item id of the new box.
   * @param lifetime  The lifetime of the box, if greater than 0.
   *
   * @return  The new box.
   */
  public final Sprite createButton(SpriteGroup parent,
      String text, short id, int lifetime) {
    // The box is 7/8 of the container width. For example, a 240-pixel container gives (240/8)*7 =
    // 210.
    int w = (parent.getBounds()[2] / 8) * 7;

    SpriteGroup button = new SpriteGroup();
    Bounds buttonStyle = new Bounds(-1, 3, 26, w);

    TextItem label = new TextItem(gameFont, buttonStyle,
        text, new int[]{menuMargin, menuMargin, menuMargin, menuMargin});

    label.setColor(dimColors);

    // Add the text label.
    Sprite t = new Sprite(new Animation(label));
    button.add(t);

    button.position[0] = parent.getBounds()[2] / 2;
    button.position[1] = parent.getBounds()[3] / 2;

    // Keeps the top of the box at least half a unit below the container top when the text is tall.
    if (button.getBounds()[1] < (unitSize / 2)) {
      button.setTop(unitSize / 2);
    }

    // Place a border box around the text.
    int[] labBounds = label.getBounds();
    BoxElement box = new BoxElement(labBounds[0],
        labBounds[1], labBounds[2], labBounds[3]);
    box.filled = false;
    box.setColor(highlightColors);
    button.add(new Sprite(new Animation(box)));

    // Also add an outer border box.
    BoxElement blackBox = new BoxElement(labBounds[0] - 1, labBounds[1] - 1,
        labBounds[2] + 2, labBounds[3] + 2);
    blackBox.filled = false;
    blackBox.setColor(BaseGameCanvas.colorBlack);
    button.add(new Sprite(new Animation(blackBox)));

    if (lifetime > 0) {
      button.setLifetime((short) lifetime);
    }

    button.delays[2] = id;

    // The box reports its events to the container only if the container itself handles events.
    if (parent instanceof Handler) {
      button.listener = (Handler) parent;
    }

    parent.add(button);
    return button;
  }

  private void loadFont() {
    try {
      String fontName = "/TeachersPetBold8px.gfnt";

      if ("/TeachersPetBold8px.gfnt".equals("")) {
        // Load the correct font.
        switch (unitSize) {
          case 8: {
            fontName = "/04b038px.gfnt";
            break;
          }

          case 12: {
            fontName = "/TeachersPetBold8px.gfnt";
            break;
          }

          case 18: {
            fontName = "/MaxxiBold20px.gfnt";
            break;
          }

          case 36: {
            fontName = "/MaxxiBold40px.gfnt";
            break;
          }

          default: {
            fontName = "/TeachersPetBold16px.gfnt";
            break;
          }
        }
      }

      gameFont = new Font2(fontName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadMenuStyle() {
    // The menu text width is 4/5 of the canvas width, computed as (width/5) shifted left by 2. For
    // example, a width of 240 gives 192.
    menuStyle = new Bounds(-1, 3, 26, (BaseGameCanvas.canvasWidth / 5) << 2);
  }

  public final Font2 getGameFont() {
    if (gameFont == null) {
      loadFont();
    }
    return gameFont;
  }

  public final Bounds getMenuStyle() {
    if (menuStyle == null) {
      loadMenuStyle();
    }
    return menuStyle;
  }

  /**
   * Always writes record id 1 and falls back to adding one when that id does not exist, so the
   * first add in an empty store gets id 1.
   */
  public static void writeRecord(String recordName, byte[] data) throws RecordStoreException {
    RecordStore rms = RecordStore.openRecordStore(recordName, true);

    // If the record exists, overwrite, otherwise add.
    try {
      rms.setRecord(1, data, 0, data.length);
    } catch (InvalidRecordIDException e) {
      rms.addRecord(data, 0, data.length);
    }

    rms.closeRecordStore();
  }

  public static DataInputStream readRecord(String recordName) throws RecordStoreException {
    RecordStore rms = RecordStore.openRecordStore(recordName, false);
    byte[] data = rms.getRecord(1);

    rms.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data));
  }
}
