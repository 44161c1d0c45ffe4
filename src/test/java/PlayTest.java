/*
 * Plays the game through one MIDlet started in English and brought to level 1 in startGame. The
 * tests share the static canvas and screen and run in name order, each one starting from the board
 * or level screen the previous test left. The screen states read through Play are 0 for play, 1
 * with a piece held, 6 for the level screen, 10 for solved, and 11 and 12 for the reset and exit
 * questions. '*' or the left soft key asks to reset, '#' or the right soft key answers yes, and
 * '*' answers no. The last two tests begin late in the game from progress records that restartOver
 * writes.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing levels from a first start, one MIDlet for the whole class: the tests run in name order,
 * from level 1 on, through the keys and the touch screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * Shared by every test. Test g and restartOver replace screen with the GameScreen2 that
     * Levels.start returns, so later tests read the new one.
     */
    private static GameScreen canvas;
    private static GameScreen2 screen;

    @BeforeClass
    public static void startGame() throws Exception {
        // This is a first start with no progress record written, so the level screen opens on
        // level 1 and FIRE starts it (state 0).
        canvas = (GameScreen) Phone.start("Default-Language: EN");
        screen = Levels.start(canvas);
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals(0, Levels.await(screen, 0));
    }

    @Test
    public void a_theCursorMovesWrapsAndRepeatsWhileHeld() throws Exception {
        // level 1 is 3x2, the cursor starts on (1,1)
        assertEquals(11, Play.cursor(screen));
        // The cursor reads as column*10+row. Up from row 1 to row 0 gives 10, and up again wraps
        // to the bottom row, 11. Two lefts go from column 1 to 0 and then wrap to column 2, giving
        // 21.
        Play.keys(screen, "U");
        assertEquals(10, Play.cursor(screen));
        Play.keys(screen, "U");
        assertEquals(11, Play.cursor(screen));
        Play.keys(screen, "LL");
        assertEquals(21, Play.cursor(screen));
        // Holds RIGHT for 50 polls of 40 ms, about 2 s, counting each cursor change. Three or more
        // changes show that the key repeats while held.
        int moves = 0;
        int last = Play.cursor(screen);
        canvas.keyPressed(Phone.key(Canvas.RIGHT));
        for (int i = 0; i < 50; i++) {
            Thread.sleep(40);
            if (Play.cursor(screen) != last) {
                last = Play.cursor(screen);
                moves++;
            }
        }
        canvas.keyReleased(Phone.key(Canvas.RIGHT));
        assertEquals(0, Play.settle(screen));
        assertTrue("moves while held: " + moves, moves >= 3);
        // Moving the cursor leaves the board as it was loaded.
        assertEquals("A.A/###/", Play.board(screen));
    }

    @Test
    public void b_fireLiftsAPieceDropsItAndCarriesItIntoItsMatch() throws Exception {
        // '*' asks to reset and '#' answers yes, which returns to the level screen. FIRE then
        // restarts level 1 with the board untouched by the cursor moves above.
        Play.keys(screen, "*#F");
        assertEquals(0, Play.state(screen));
        // Up and left reach (0,0), and FIRE lifts its A (state 1). The board shows that cell empty
        // while heldSprite carries the piece.
        Play.keys(screen, "ULF");
        assertEquals(1, Play.state(screen));
        assertNotNull(Phone.field(screen, "heldSprite"));
        assertEquals("..A/###/", Play.board(screen));
        Play.keys(screen, "F");
        assertEquals(0, Play.state(screen));
        assertEquals("A.A/###/", Play.board(screen));
        // carried right, the blocks touch and vanish, and no coloured block is left
        assertEquals(10, Play.keys(screen, "FR"));
        assertEquals(".../###/", Play.board(screen));
    }

    @Test
    public void c_aSolvedLevelPaysSavesAndTheNextComes() throws Exception {
        // The solved bits keep level 1 in the top bit, 0x80, of the first byte, and solving it
        // paid 50.
        assertEquals(0x80, ((byte[]) Phone.field(screen, "doneBits"))[0] & 0xFF);
        assertEquals(new Integer(50), Phone.field(screen, "cash"));
        // The saved record holds 38 bytes of solved bits, then ints for the solved count, the
        // highest open level (9, so levels 1-10 are open), the current level and the cash.
        DataInputStream saved = GameScreen.readRecord("addled_data");
        assertEquals((byte) 0x80, saved.readByte());
        saved.skipBytes(37);
        assertEquals(1, saved.readInt());
        assertEquals(9, saved.readInt());
        assertEquals(0, saved.readInt()); // saved before the level number moves on
        assertEquals(50, saved.readInt());
        // Once the messages are skipped, the level screen moves on to the next level, index 1.
        assertTrue(Play.skipToLevelScreen(screen));
        assertEquals(new Integer(1), Phone.field(screen, "currentLevel"));
        Levels.assertBoard(screen, 1, false);
    }

    @Test
    public void d_undoStepsBackOneMove() throws Exception {
        // level 4: A carried onto the ice cracks it; undo puts A and the ice back and drops A
        Phone.press(Phone.key(Canvas.RIGHT));
        // RIGHT on the level screen steps to the next level, so two steps from index 1 reach index
        // 3, the fourth level.
        Phone.await(screen, "currentLevel", new Integer(2), 6000);
        assertEquals(6, Play.settle(screen));
        Phone.press(Phone.key(Canvas.RIGHT));
        Phone.await(screen, "currentLevel", new Integer(3), 6000);
        assertEquals(6, Play.settle(screen));
        Play.keys(screen, "F");
        assertEquals("A.../#.../#i##/#A##/####/", Play.board(screen));
        // From the middle cell (2,2), up twice and left twice reach (0,0). A is lifted and carried
        // right, and it falls onto the ice, which cracks (x).
        Play.keys(screen, "UULLFR");
        assertEquals("..../#.../#x##/#A##/####/", Play.board(screen));
        // Undo works from state 1: A and the ice go back and nothing stays held. With the only
        // move undone, the right caption's text is empty.
        assertEquals(0, Play.keys(screen, "#"));
        assertEquals("A.../#.../#i##/#A##/####/", Play.board(screen));
        assertNull(Phone.field(screen, "heldSprite"));
        assertEquals("", Phone.field(Phone.field(screen, "rightCaption"), "text"));
    }

    @Test
    public void e_resetAsksNoReturnsYesRebuildsTheLevel() throws Exception {
        // '*' asks to reset (11), and '*' again answers no, so the board stays as it is.
        assertEquals(11, Play.keys(screen, "*"));
        assertEquals(0, Play.keys(screen, "*"));
        assertEquals("A.../#.../#i##/#A##/####/", Play.board(screen));
        // The left soft key also asks to reset. The right soft key answers yes and shows the level
        // screen with level 4 as it first loads.
        assertEquals(11, Play.keys(screen, "s"));
        assertEquals(6, Play.keys(screen, "S"));
        Levels.assertBoard(screen, 3, false);
        assertEquals(0, Play.keys(screen, "F"));
        assertEquals("A.../#.../#i##/#A##/####/", Play.board(screen));
    }

    @Test
    public void f_pauseContinuesOrLeavesTheLevel() throws Exception {
        // A is lifted again so that the pause has to keep it held.
        Play.keys(screen, "UULLF");
        Phone.press('0');
        // '0' pauses, and the canvas keeps this level in pausedScreen while the pause menu shows.
        assertSame(screen, Phone.field(canvas, "pausedScreen"));
        // Menu tag 1 continues: the canvas returns to state 107 and the piece is still held.
        Phone.choose(1);
        assertEquals(107, Phone.await(canvas, "state", new Integer(107), 3000));
        assertEquals(1, Play.state(screen));
        assertEquals(1, Play.keys(screen, "R"));
        assertEquals("..../#.../#x##/#A##/####/", Play.board(screen));
        // exit asks first; no goes back to the board as it was
        Phone.press('0');
        // Menu tag 5 asks to exit (12). '*' answers no, and play resumes with A held and the board
        // unchanged.
        Phone.choose(5);
        assertEquals(12, Levels.await(screen, 12));
        assertEquals(1, Play.keys(screen, "*"));
        assertEquals("..../#.../#x##/#A##/####/", Play.board(screen));
        Phone.press('0');
        Phone.choose(5);
        assertEquals(12, Levels.await(screen, 12));
        // '#' answers yes: the main menu comes up and the canvas's current screen is no longer
        // this level.
        Phone.press('#');
        Phone.menu();
        assertNotSame(screen, Phone.field(canvas, "currentScreen"));
    }

    /** Taps the screen at a point, or drags from the first point through the others. */
    private static void touch(int... xy) throws Exception {
        // Each drag point comes 60 ms after the last, and the release is at the final point. The
        // board is then left to settle so the caller reads a still state.
        canvas.pointerPressed(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            Thread.sleep(60);
            canvas.pointerDragged(xy[i], xy[i + 1]);
        }
        Thread.sleep(60);
        canvas.pointerReleased(xy[xy.length - 2], xy[xy.length - 1]);
        Thread.sleep(300);
        Play.settle(screen);
    }

    private static int[] cell(int c, int r) throws Exception {
        // The screen point for cell (c, r) is the point cellToScreen gives, moved 14 pixels right
        // and down.
        java.lang.reflect.Method m = GameScreen2.class.getDeclaredMethod("cellToScreen", int.class, int.class);
        m.setAccessible(true);
        int[] xy = (int[]) m.invoke(screen, new Object[] {new Integer(c), new Integer(r)});
        return new int[] {xy[0] + 14, xy[1] + 14};
    }

    @Test
    public void g_touchStartsPicksCarriesDropsAndHasSoftKeysInTheCorners() throws Exception {
        screen = Levels.start(canvas);
        // the preview stands in the middle of the level screen
        touch(88, 93);
        assertEquals(0, Levels.await(screen, 0));
        // The bottom corners act as the soft keys: the bottom left asks to reset (11) and the
        // bottom right answers yes (6).
        touch(4, 216);
        assertEquals(11, Play.state(screen));
        touch(172, 216);
        assertEquals(6, Levels.await(screen, 6));
        Play.level(screen, "A.A", "###");
        // Tapping a cell moves the cursor there and lifts or drops its piece. The first tap lifts
        // at (0,0), giving cursor 0, and the second tap drops it.
        touch(cell(0, 0));
        assertEquals(1, Play.state(screen));
        assertEquals(0, Play.cursor(screen));
        touch(cell(0, 0));
        assertEquals(0, Play.state(screen));
        assertEquals("A.A/###/", Play.board(screen));
        // This tap lifts A. The drag then runs from (0,0), through a point 10 pixels to the right,
        // to (1,0), carrying A beside the other A so both vanish.
        touch(cell(0, 0));
        int[] from = cell(0, 0);
        int[] to = cell(1, 0);
        touch(from[0], from[1], from[0] + 10, from[1], to[0], to[1]);
        assertEquals(".../###/", Play.board(screen));
        assertTrue(Play.skipToLevelScreen(screen));
    }

    /** Leaves the level screen for the main menu and starts the game again over a progress record. */
    private static void restartOver(byte[] progress) throws Exception {
        // Pauses, chooses exit and answers yes with '#', then waits for the main menu before
        // writing the record, so that Levels.start reads the new progress.
        Phone.press('0');
        Phone.choose(5);
        assertEquals(12, Levels.await(screen, 12));
        Phone.press('#');
        Phone.menu();
        GameScreen.writeRecord("addled_data", progress);
        screen = Levels.start(canvas);
    }

    @Test
    public void h_eightSolvedOfTheTenOpenOpenTenMore() throws Exception {
        // levels 1-7 solved, at level 8 (wind): its solution makes eight
        restartOver(Levels.progress(0xFE, 7, 9, 7, 0, 0));
        // Progress byte 0xFE marks levels 1-7 solved, with 7 done, levels 1-10 open and the
        // current index at 7 (level 8).
        assertEquals(new Integer(7), Phone.field(screen, "currentLevel"));
        Play.keys(screen, "F");
        // Solving level 8 makes eight solved among levels 1-10, which opens levels 11-20, so
        // maxLevel becomes 19.
        assertEquals(10, Play.keys(screen, "RFL"));
        assertEquals(new Integer(19), Phone.field(screen, "maxLevel"));
        assertEquals(Boolean.TRUE, Phone.field(screen, "levelsUnlocked"));
        DataInputStream saved = GameScreen.readRecord("addled_data");
        // After the 38 bytes of solved bits come the solved count, 8, and the highest open level,
        // 19.
        saved.skipBytes(38);
        assertEquals(8, saved.readInt());
        assertEquals(19, saved.readInt());
        assertTrue(Play.skipToLevelScreen(screen));
        assertEquals(new Integer(8), Phone.field(screen, "currentLevel"));
    }

    @Test
    public void i_solvingTheLastOfAll300IsAllLevelsComplete() throws Exception {
        // Byte 0 is 0x7F, so level 1 is unsolved and levels 2-8 are solved. Bytes 1-36 are fully
        // set and byte 37's top four bits are set, adding 288 and 4. That gives 299 solved, with
        // only level 1 left, and the game is on level 1.
        byte[] progress = Levels.progress(0x7F, 299, 299, 0, 0, 0);
        for (int i = 1; i < 38; i++) {
            progress[i] = (byte) (i < 37 ? 0xFF : 0xF0);
        }
        restartOver(progress);
        assertEquals(new Integer(0), Phone.field(screen, "currentLevel"));
        Play.keys(screen, "F");
        // Solving level 1 brings levelsDone to 300 and sets allLevelsDone.
        assertEquals(10, Play.keys(screen, "ULFR"));
        assertEquals(new Integer(300), Phone.field(screen, "levelsDone"));
        assertEquals(Boolean.TRUE, Phone.field(screen, "allLevelsDone"));
        assertTrue(Play.skipToLevelScreen(screen));
    }
}
