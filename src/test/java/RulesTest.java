import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules on small levels made for each test and put on GameScreen2's level screen
 * through its own parseLevel; one MIDlet for the class, each test back on the level screen.
 * Play.SYMBOLS gives the layout letters. The cursor starts in the middle cell, (columns/2, rows/2).
 */
public class RulesTest {

    private static GameScreen2 screen;

    @BeforeClass
    public static void startGame() throws Exception {
        screen = Levels.start(Phone.start("Default-Language: EN"));
    }

    @After
    public void backToTheLevelScreen() throws Exception {
        if (Play.settle(screen) <= 1) {
            Play.keys(screen, "*#");
        }
        assertTrue(Play.skipToLevelScreen(screen));
    }

    /** Presses the keys, then FIRE if a piece is still held, and returns the board. */
    private static String play(String keys) throws Exception {
        if (Play.keys(screen, keys) == 1) {
            Play.keys(screen, "F");
        }
        return Play.board(screen);
    }

    @Test
    public void touchingBlocksOfOneColourVanish() throws Exception {
        Play.level(screen, "A.B.A", "#####");
        assertEquals(".AB.A/#####/", play("ULLFR"));
        // carried right from the last column the A comes in at column 0, beside the other A
        assertEquals("..B../#####/", play("RRRFR"));
    }

    @Test
    public void piecesFallThroughOpenBottomsAndWrapToTheTop() throws Exception {
        Play.level(screen, "A..", "#.#", "#.#", "###");
        assertEquals(".../#.#/#A#/###/", play("UULFR"));
        assertTrue(Play.keys(screen, "*#") == 6);
        // column 1 has no floor: A carried into its bottom cell falls out and lands on the wall
        Play.level(screen, "#.#", "###", "A.#");
        assertEquals("#A#/###/..#/", play("DLFR"));
    }

    @Test
    public void fireCharsTheBlockAboveAndSetsPlantsOnFire() throws Exception {
        // B only keeps the level from being solved when A is gone
        Play.level(screen, "A..B.p", "#f##f#", "######");
        assertEquals(".k.B.p/#f##f#/######/", play("ULLLFR"));
        assertEquals(".k.Bf./#f##f#/######/", play("RRRRFL"));
    }

    @Test
    public void iceCracksUnderALoadBreaksAndMeltsOverFire() throws Exception {
        Play.level(screen, "A...", "#...", "#i##", "#A##", "####");
        assertEquals(1, Play.keys(screen, "UULLFR"));
        assertEquals("..../#.../#x##/#A##/####/", Play.board(screen));
        // off the cracked ice and back on: it breaks, and A falls onto the other A
        assertEquals(10, Play.keys(screen, "RL"));
        assertEquals("..../#.../#.##/#.##/####/", Play.board(screen));
        assertTrue(Play.skipToLevelScreen(screen));
        Play.level(screen, "i..B", "#f##", "####");
        assertEquals("...B/#f##/####/", play("ULLFR"));
    }

    @Test
    public void plantsHoldTheirNeighboursFreezeBesideIceAndThaw() throws Exception {
        Play.level(screen, "Ap.", ".#.", "A#.", "###");
        assertEquals("Ap./.#./A#./###/", Play.board(screen));
        // the plant carried away lets A go onto the other A
        assertEquals(10, Play.keys(screen, "UUFR"));
        assertEquals(".../.#./.#p/###/", Play.board(screen));
        assertTrue(Play.skipToLevelScreen(screen));
        Play.level(screen, "i..B", "#p##", "####");
        assertEquals(1, Play.keys(screen, "ULLFR"));
        assertEquals("...B/#z##/####/", Play.board(screen));
        assertEquals(1, Play.keys(screen, "R"));
        assertEquals("...B/#p##/####/", Play.board(screen));
    }

    @Test
    public void windLiftsThePieceAboveIt() throws Exception {
        Play.level(screen, "B..", "#..", "#.A", "#w#", "###");
        assertEquals("BA./#../#../#w#/###/", play("RFL"));
    }

    @Test
    public void undoKeepsTwentyMoves() throws Exception {
        Play.level(screen, "A..", "###");
        Play.keys(screen, "ULF");
        // 21 moves round the open row bring A back to column 0
        Play.keys(screen, "RRRRRRRRRRRRRRRRRRRRR");
        assertEquals("A../###/", play(""));
        Play.keys(screen, "##########");
        Play.keys(screen, "##########");
        // twenty undos reach the board after the first move, and then there is no more
        assertEquals(".A./###/", Play.board(screen));
        assertNull(((Object[]) Phone.field(screen, "undoHistory"))[19]);
        assertEquals("", Phone.field(Phone.field(screen, "rightCaption"), "text"));
    }
}
