import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;

/**
 * Plays GameScreen2's board: puts a layout on the level screen through GameScreen2's own
 * parseLevel, presses keys and reads the board back in the symbols of /work/gen/levels.py:
 * . empty, A-D colours 1-4, i ice, f fire, # wall, k charcoal, x cracked ice, p plant, w wind,
 * z frozen plant, g fire over wind.
 */
final class Play {

    static final String SYMBOLS = ".ABCDif#kxpwzg??";

    /** The cell types row by row, each row ended by '/'. */
    static String board(GameScreen2 screen) throws Exception {
        int[][] flags = (int[][]) Phone.field(screen, "cellFlags");
        StringBuffer out = new StringBuffer();
        for (int r = 0; r < flags[0].length; r++) {
            for (int c = 0; c < flags.length; c++) {
                out.append(SYMBOLS.charAt(flags[c][r] >> 4 & 15));
            }
            out.append('/');
        }
        return out.toString();
    }

    static int state(GameScreen2 screen) throws Exception {
        return ((Integer) Phone.field(screen, "screenState")).intValue();
    }

    static int cursor(GameScreen2 screen) throws Exception {
        return ((Integer) Phone.field(screen, "cursorCol")).intValue() * 10
                + ((Integer) Phone.field(screen, "cursorRow")).intValue();
    }

    /**
     * On the level screen, makes the level shown the given rows (walls written as bare 0x70 cells,
     * as the level files do), on the game's own thread, and starts it with FIRE; waits for play.
     */
    static void level(final GameScreen2 screen, String... rows) throws Exception {
        assertEquals(6, Levels.await(screen, 6));
        final byte[] level = new byte[1 + rows.length * rows[0].length()];
        level[0] = (byte) (rows[0].length() << 4 | rows.length);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                level[1 + r * rows[0].length() + c] = (byte) (SYMBOLS.indexOf(rows[r].charAt(c)) << 4);
            }
        }
        final Method parse = GameScreen2.class.getDeclaredMethod("parseLevel", byte[].class);
        parse.setAccessible(true);
        final Exception[] failed = {null};
        final boolean[] done = {false};
        Sprite timer = new Sprite();
        timer.listener = new Handler() {
            public void onChange(Sprite sprite, int command) {
                try {
                    parse.invoke(screen, new Object[] {level});
                } catch (Exception e) {
                    failed[0] = e;
                }
                done[0] = true;
                sprite.setLifetime((short) 1);
            }
            public void onDetach(Sprite sprite) {}
            public void onLayerChange(Sprite sprite) {}
            public boolean isActive(Sprite sprite) { return true; }
            public boolean onEvent(Sprite sprite, int type, int command) { return true; }
        };
        timer.setEventTimer(1, (byte) 0);
        screen.add(timer);
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
        }
        assertNull(failed[0]);
        assertTrue(done[0]);
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals(0, Levels.await(screen, 0));
    }

    /**
     * Presses keys given as letters (U D L R F = up, down, left, right, FIRE; * # 0 as they are;
     * s and S the left and right soft keys), each once the board has settled from the last one;
     * returns the state it settles in.
     */
    static int keys(GameScreen2 screen, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            int k = "UDLRFsS".indexOf(keys.charAt(i));
            int[] codes = {Phone.key(Canvas.UP), Phone.key(Canvas.DOWN), Phone.key(Canvas.LEFT),
                Phone.key(Canvas.RIGHT), Phone.key(Canvas.FIRE), -6, -7};
            int code = k < 0 ? keys.charAt(i) : codes[k];
            settle(screen);
            BaseGameCanvas.instance.keyPressed(code);
            Thread.sleep(80);
            BaseGameCanvas.instance.keyReleased(code);
            Thread.sleep(120);
            settle(screen);
        }
        return state(screen);
    }

    /** Waits up to 6 s while the board moves (states 3, 4, 5) or zooms (7, 8, 9); returns the state. */
    static int settle(GameScreen2 screen) throws Exception {
        int state = state(screen);
        for (int i = 0; i < 120 && "345789".indexOf('0' + state) >= 0; i++) {
            Thread.sleep(50);
            state = state(screen);
        }
        return state;
    }

    /** Presses 1 until the level-complete messages give way to the level screen; false after 12 s. */
    static boolean skipToLevelScreen(GameScreen2 screen) throws Exception {
        for (int i = 0; i < 24 && settle(screen) != 6; i++) {
            Phone.press('1');
        }
        return state(screen) == 6;
    }
}
