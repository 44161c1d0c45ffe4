import static org.junit.Assert.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level screen on a first start, one MIDlet for the whole class: the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelScreenTest {

    private static BaseGameCanvas canvas;
    private static GameScreen2 screen;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.start("Default-Language: EN");
        screen = Levels.start(canvas);
    }

    @Test
    public void a_firstStartOpensLevels1To10WithNoCash() throws Exception {
        assertEquals(new Integer(9), Phone.field(screen, "maxLevel"));
        assertEquals(new Integer(0), Phone.field(screen, "cash"));
        assertEquals(new Integer(0), Phone.field(screen, "currentLevel"));
        Levels.assertBoard(screen, 0, false);
    }

    @Test
    public void b_chooseALevelWithinTheOpenOnesWithWrap() throws Exception {
        // the tens digit does not move while fewer than ten levels are open
        Phone.press(canvas.getKeyCode(Canvas.UP));
        assertEquals(new Integer(6), Phone.field(screen, "screenState"));
        assertEquals(new Integer(0), Phone.field(screen, "currentLevel"));
        // left from level 1 wraps to level 10 and loads its preview; right wraps back
        Phone.press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(new Integer(9), Phone.await(screen, "currentLevel", new Integer(9), 6000));
        assertEquals(6, Levels.await(screen, 6));
        Levels.assertBoard(screen, 9, false);
        Phone.press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(new Integer(0), Phone.await(screen, "currentLevel", new Integer(0), 6000));
        assertEquals(6, Levels.await(screen, 6));
    }

    @Test
    public void c_aHintWithLessThan500ShowsNotEnoughCash() throws Exception {
        Phone.press(42);
        assertEquals(14, Levels.await(screen, 14));
        Phone.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(6, Levels.await(screen, 6));
        assertEquals(0, ((byte[]) Phone.field(screen, "revealedBits"))[0]);
        assertEquals(new Integer(0), Phone.field(screen, "cash"));
    }

    @Test
    public void d_fireStartsTheLevelShown() throws Exception {
        Phone.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, Levels.await(screen, 0));
        Levels.assertBoard(screen, 0, false);
        assertEquals(((GameScreen) canvas).getStringOr("M_RESET", "reset"),
                Phone.field(Phone.field(screen, "infoPanel"), "text"));
        // the level music handle is the sound loadResources names, not the unset 0
        assertEquals(new Integer(((GameScreen) canvas).loadSound("meteorz")), Phone.field(GameScreen2.class, "gameSound"));
    }

    @Test
    public void e_theUnlockCodeOpensAll300AndSaves() throws Exception {
        // typed in play: '*' asks to reset the level, and '#' says yes, back to the level screen
        Phone.press(42, 55, 56, 57, 57, 53, 51, 51, 35);
        assertEquals(new Integer(299), Phone.field(screen, "maxLevel"));
        DataInputStream saved = GameScreen.readRecord("addled_data");
        saved.skipBytes(42);
        assertEquals(299, saved.readInt());
        assertEquals(6, Levels.await(screen, 6));
        // now up steps the tens digit, wrapping from level 1 to level 291, in the last file
        Phone.press(canvas.getKeyCode(Canvas.UP));
        assertEquals(new Integer(290), Phone.await(screen, "currentLevel", new Integer(290), 6000));
        assertEquals(6, Levels.await(screen, 6));
        Levels.assertBoard(screen, 290, false);
    }
}
