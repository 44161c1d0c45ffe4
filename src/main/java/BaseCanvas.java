/*
 * Sizes a game widget to the game area and places it inside the larger canvas, adding a shared
 * border layer when the game area is smaller. A state value decides behaviour: onKey handles the
 * quit dialog and the marker animation itself and passes every other key to the subclass's
 * handleKey. canStep runs the marker grow, hold and shrink steps and otherwise returns the
 * subclass's handleDefault result. showQuitConfirm builds a yes/no dialog that the '#' and '*'
 * keys answer, and setPaused recolours the border while the game is paused.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Widget implements Handler {

	public GameScreen owner;
    private static int hudSize = 0;
    
    /**
     * Static and read once when the class loads; initConstants reads GameScreen.unitSize again so
     * each new canvas sees the current unit size.
     */
    public static int gridSize = GameScreen.unitSize;

    private static int tileRows;
    private static int tileCols;
    private static int markerWidth;
    private static int markerHeight;
    private static int markerStep;

    /**
     * Resets the shared static layout values; every constructor runs it, so all instances hold the
     * same values.
     */
    public void initConstants() {
        gridSize = GameScreen.unitSize;
        hudSize = 0;
        System.out.println("Init ArcadeGame Constants With Grid Size:"+gridSize +"and HUD Size: " + 0);
        tileRows = 14;
        tileCols = 18;
        markerWidth = 9;
        markerHeight = 9;
        markerStep = 6;
    }

    private int state;
    private int previousState;
    private int subState;
    /**
     * Besides this state, onKey and isFinished also treat 23010806 as a dialog state.
     */
    private static final int STATE_QUIT_CONFIRM = 23010805;

    private SpriteGroup dialogGroup;
    
    /**
     * Static, so the flag and the border group are shared by all instances; each constructor
     * clears the flag and builds a new group only when the game area is smaller than the canvas.
     */
    private static boolean bordersAdded;
    private static SpriteGroup borderGroup;
    
    /**
     * canStep grows and shrinks currentBounds around its centre and compares its width with
     * targetBounds.
     */
    private int[] currentBounds; // left,top,width,height
    private int[] targetBounds; // left,top,width,height
    
    public BaseCanvas(GameScreen owner) {
        super(GameScreen.gameWidth, GameScreen.gameHeight);
        new Hashtable();
        currentBounds = new int[4];
        targetBounds = new int[4];
        initConstants();
        this.owner = owner;
        // A negative volume leaves the scene's volume unchanged.
        if (GameScreen.volume >= 0) {
            BaseGameCanvas.gameScene.setVolume(GameScreen.volume);
        }
        setTop(0);
        bordersAdded = false;
        // One third of the spare height goes above the game: canvas height 320 and game height 240
        // give a top of 80 / 3 = 26. Spare width is split evenly: widths 240 and 176 give a left
        // of 32.
        if(GameScreen.gameHeight < BaseGameCanvas.canvasHeight){
            setTop((BaseGameCanvas.canvasHeight - GameScreen.gameHeight) / 3);
            System.out.println("Set Top To: " + getBounds()[1]);
            bordersAdded = true;
        }
        if(GameScreen.gameWidth < BaseGameCanvas.canvasWidth){
            setLeft((BaseGameCanvas.canvasWidth - GameScreen.gameWidth) / 2);
            bordersAdded = true;
        }
        if(bordersAdded){
            // A single sprite with no frame forms the border layer at priority 0; setPaused later
            // swaps its palette.
            Sprite block = new Sprite(new Animation((Frame) null));
            borderGroup = new SpriteGroup();
            borderGroup.priority = 0;
            borderGroup.paletteKey = SpriteGroup.DEFAULT_PALETTE;
            borderGroup.add(block);
            owner.addLayer(borderGroup);
        }
        System.out.println("Game Size: " + GameScreen.gameWidth + "," +GameScreen.gameHeight);
        System.out.println("Canvas Size: " + BaseGameCanvas.canvasWidth + "," +BaseGameCanvas.canvasHeight);
        System.out.println("Borders: " + bordersAdded);
    }

    /**
     * Remembers the running state so that cancelling can restore it. The prompt is the first
     * button, yes sits bottom-right and no bottom-left, and with useMenuPrefix their labels show
     * the '#' and '*' keys that onKey maps to them.
     */
    public final void showQuitConfirm() {
        previousState = state;
        state = STATE_QUIT_CONFIRM;
        dialogGroup = new SpriteGroup(0, 0, BaseGameCanvas.canvasWidth, BaseGameCanvas.canvasHeight);
        owner.createButton(dialogGroup, 
            owner.getStringOr("G_INGAME_QUIT","Are you sure you want to quit? Unsaved progress will be lost."), 
            (short) 0, 0);
        Sprite noButton = null;
        Sprite yesButton = owner.createButton(dialogGroup, GameScreen.useMenuPrefix?"# " + owner.getStringOr("G_YES","yes"):owner.getStringOr("G_YES","yes"),
            (short) 10240, 0);
        yesButton.setBottom(BaseGameCanvas.canvasHeight);
        yesButton.setRight(BaseGameCanvas.canvasWidth);
        yesButton.listener = this;
        noButton = owner.createButton(dialogGroup, GameScreen.useMenuPrefix?"* " + owner.getStringOr("G_NO","no"):owner.getStringOr("G_NO","no"),
            (short) 10241, 0);
        noButton.setBottom(BaseGameCanvas.canvasHeight);
        noButton.setLeft(0);
        noButton.listener = this;
        owner.addLayer(dialogGroup);
        System.out.println("Current Clip is "+BaseGameCanvas.rectToString(BaseGameCanvas.clipRect));
    }

    /**
     * Needs an open dialog: it sets dialogGroup to null, so a second call without showQuitConfirm
     * in between would dereference null.
     */
    private void closeDialog() {
        dialogGroup.remove();
        owner.removeLayer(dialogGroup);
        dialogGroup = null;
    }

    /**
     * Only the two dialog states count as unfinished; any other state, including the marker
     * animation, reports finished.
     */
    public boolean isFinished() {
        if(state == STATE_QUIT_CONFIRM || state == 23010806){
            return false;
        }
        else{
            return true;
        }
    }
    
    public final void onKey(int keyCode) {
        int actionCode = owner.getGameAction(keyCode);
        switch(state){ 
            // During the marker animation a key ends it at once from 23010800 or 23010807, and
            // from the grow or hold sub-states jumps straight to shrinking.
            case 23010800:{
                switch(subState){
                    case 23010800:
                    case 23010807:
                        setDone();
                        break;
                    case 23010801:
                    case 23010802:
                        subState = 23010803;
                        return;
                    default:
                        break;
                }
                break;
            }
            case STATE_QUIT_CONFIRM:{
                // '*' key: stay in the game
                if(keyCode == Canvas.KEY_STAR || actionCode == Canvas.KEY_STAR || actionCode == 15){
                    closeDialog();
                    // Restoring previousState resumes whatever ran before the dialog opened, and
                    // the owner stays paused.
                    state = previousState;
                    owner.setPaused(true);
                    break;
                }
                // '#' key: quit
                if(keyCode == Canvas.KEY_POUND || actionCode == Canvas.KEY_POUND|| actionCode == 17){
                    // State 0 is set first; then the dialog is closed and the owner is asked for
                    // its pending transition.
                    state = 0;
                    closeDialog();
                    owner.markPendingTransition();
                    break;
                }
                break;
            }
            // Either confirm key leaves this second dialog state for state 0.
            case 23010806:{
                if(keyCode == Canvas.KEY_STAR || actionCode == Canvas.KEY_STAR || actionCode == 15){
                    state = 0;
                    dialogGroup.remove();
                    break;
                }
                if(keyCode == Canvas.KEY_POUND || actionCode == Canvas.KEY_POUND|| actionCode == 17){
                    state = 0;
                    dialogGroup.remove();
                    break;
                }
                break;
            }
            // Any other state hands the raw key code to the subclass.
            default: {
                handleKey(keyCode);
                break;
            }
        }
    }

    private void setDone() {
        state = 23010804;
        subState = 23010804;
    }

    /**
     * borderGroup is static, so this removes the border shared with any other canvas.
     */
    public final void remove() {
        super.remove();
        if(borderGroup != null){
            borderGroup.remove();
        }
    }
    
    /**
     * Pausing swaps the border's palette key and resuming restores the default; without a border
     * nothing changes.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            if(borderGroup != null){
                borderGroup.paletteKey = 804001;
            }
        } else {
            if(borderGroup != null){
                borderGroup.paletteKey = SpriteGroup.DEFAULT_PALETTE;
            }
        }
    }

    /**
     * Returns true while the marker animation runs; in any other state it returns whatever
     * handleDefault returns.
     */
    public final boolean canStep() {
        switch(state){
            case 23010800:{
                switch(subState){
                    case 23010801: {
                        // Growing moves left and top out by markerStep and adds twice that to
                        // width and height, so the box keeps its centre; with markerStep 6 the
                        // width grows by 12 per call. It stops once the width passes the target
                        // width plus 2.
                        currentBounds[0] -= markerStep;
                        currentBounds[1] -= markerStep;
                        currentBounds[2] += markerStep << 1;
                        currentBounds[3] += markerStep << 1;
                        if (currentBounds[2] > targetBounds[2] + 2) {
                            subState = 23010802;
                        }
                        break;
                    }
                    case 23010802: {
                        waitFrames++;
                        if (waitFrames == 0) {
                            subState = 23010803;
                        }
                        break;
                    }
                    case 23010803: {
                        // Shrinking mirrors growing until the width reaches zero or below, and
                        // then setDone ends the animation.
                        currentBounds[0] += markerStep;
                        currentBounds[1] += markerStep;
                        currentBounds[2] -= markerStep << 1;
                        currentBounds[3] -= markerStep << 1;
                        if (currentBounds[2] <= 0) {
                            setDone();
                        }
                        break;
                    }
                }
                return true;
            }
            default:{
                return handleDefault();
            }
        }
    }

    private int waitFrames;

    public abstract void updateState();

    /**
     * handleDefault supplies canStep's result, and handleKey receives keys in every state that
     * onKey does not handle itself.
     */
    public abstract boolean handleDefault();

    public abstract void handleKey(int keyCode);

    public abstract void dispose();

    public abstract boolean isVisible();
    
    /**
     * Pointer input is never consumed here.
     */
    public boolean onPointerEvent(int type, int x, int y) {
        return false;
    }
    
    /**
     * The dialog buttons' Handler callbacks do nothing; onEvent reports true and isActive keeps
     * every sprite active.
     */
    public void onDetach(Sprite source) {}
    public void onLayerChange(Sprite source) {}
    public boolean isActive(Sprite source) { return true; }
    public boolean onEvent(Sprite source, int type, int command) { return true; }
    public void onChange(Sprite source, int command) {}    

}
