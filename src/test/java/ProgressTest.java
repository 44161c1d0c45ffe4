/*
 * Checks the level screen against a progress record written before the screen opens. The tests
 * cover how the record loads, skipping solved levels, wrapping the tens digit and buying a hint,
 * running in name order on one shared screen.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level screen over saved progress, one MIDlet for the whole class: the tests run in name
 * order. The record: levels 4 and 5 solved, up to 25 open, at level 4, $1000.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    private static BaseGameCanvas canvas;
    private static GameScreen2 screen;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.start("Default-Language: EN");
        assertEquals(111, Phone.await(canvas, "state", new Integer(111), 8000));
        // 0x18 sets the bits for levels 4 and 5, where 0x80 is level 1. The canvas must reach the
        // main menu, state 111, before the record is written.
        GameScreen.writeRecord("addled_data", Levels.progress(0x18, 2, 24, 3, 1000, 0));
        screen = Levels.start(canvas);
    }

    @Test
    public void a_savedProgressComesBack() throws Exception {
        assertEquals(new Integer(29), Phone.field(screen, "maxLevel")); // rounded up to its ten
        assertEquals(new Integer(3), Phone.field(screen, "currentLevel"));
        // digitOnes holds 3, the ones digit of level index 3.
        assertEquals(new Integer(3), Phone.field(screen, "digitOnes"));
        assertEquals(new Integer(1000), Phone.field(screen, "cash"));
        assertEquals(0x18, ((byte[]) Phone.field(screen, "doneBits"))[0]);
    }

    @Test
    public void b_skipGoesToTheNextUnsolvedLevel() throws Exception {
        // the right soft key on solved level 4 passes solved level 5 to level 6; '#' on 6 does not
        Phone.press(-7);
        assertEquals(new Integer(5), Phone.field(screen, "currentLevel"));
        Levels.assertBoard(screen, 5, false);
        // 35 is '#'. On the unsolved index 5 it leaves the current level unchanged.
        Phone.press(35);
        assertEquals(new Integer(5), Phone.field(screen, "currentLevel"));
    }

    @Test
    public void c_theTensDigitWrapsWithinTheOpenLevels() throws Exception {
        // With levels 0-29 open, UP on index 5 goes to 25 and DOWN goes back to 5, so the tens
        // digit wraps instead of leaving the open range.
        Phone.press(canvas.getKeyCode(Canvas.UP));
        assertEquals(new Integer(25), Phone.await(screen, "currentLevel", new Integer(25), 6000));
        assertEquals(6, Levels.await(screen, 6));
        Phone.press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(new Integer(5), Phone.await(screen, "currentLevel", new Integer(5), 6000));
        assertEquals(6, Levels.await(screen, 6));
    }

    @Test
    public void d_buyingAHintTakes500MarksTheLevelAndSaves() throws Exception {
        // the left soft key asks; no keeps the cash
        Phone.press(-6);
        // State 13 asks whether to buy a hint, and a second left soft key answers no.
        assertEquals(13, Levels.await(screen, 13));
        Phone.press(-6);
        assertEquals(6, Levels.await(screen, 6));
        assertEquals(new Integer(1000), Phone.field(screen, "cash"));
        // 42 is '*' and asks again. 35, '#', answers yes, which gives state 15 and takes 500.
        Phone.press(42);
        assertEquals(13, Levels.await(screen, 13));
        Phone.press(35);
        assertEquals(15, Levels.await(screen, 15));
        assertEquals(new Integer(500), Phone.field(screen, "cash"));
        // The saved record now holds maxLevel 29 as rounded and index 5 as the current level.
        // After the four ints comes a hint byte whose 0x04 bit is level index 5.
        DataInputStream saved = GameScreen.readRecord("addled_data");
        assertEquals(0x18, saved.readByte());
        saved.skipBytes(37);
        assertEquals(2, saved.readInt());
        assertEquals(29, saved.readInt());
        assertEquals(5, saved.readInt());
        assertEquals(500, saved.readInt());
        assertEquals(0x04, saved.readByte());
    }

    @Test
    public void e_aLevelWithAHintLoadsItsHintRecord() throws Exception {
        // FIRE leaves state 15 for the level screen, and both the preview and the started board
        // show the hint.
        Phone.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(6, Levels.await(screen, 6));
        Levels.assertBoard(screen, 5, true);
        Phone.press(canvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, Levels.await(screen, 0));
        Levels.assertBoard(screen, 5, true);
    }
}
