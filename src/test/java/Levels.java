import static org.junit.Assert.*;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;

/**
 * Takes the running MIDlet from its main menu to the level screen, and reads
 * the level and hint files and the progress record the tests compare with.
 */
final class Levels {

    /** Selects "start game" on the main menu and waits for GameScreen2's level screen (state 6). */
    static GameScreen2 start(BaseGameCanvas canvas) throws Exception {
        assertEquals(111, Phone.await(canvas, "state", new Integer(111), 8000));
        OptionsMenu menu = (OptionsMenu) Phone.field(canvas, "activeMenu");
        for (int i = 0; i < 8 && menu.getSelectedTag() != 0; i++) {
            Phone.press(canvas.getKeyCode(Canvas.UP));
        }
        Phone.press(canvas.getKeyCode(Canvas.FIRE));
        for (int i = 0; i < 100 && !(((GameScreen) canvas).currentScreen instanceof GameScreen2); i++) {
            Thread.sleep(50);
        }
        GameScreen2 screen = (GameScreen2) ((GameScreen) canvas).currentScreen;
        assertEquals(6, await(screen, 6));
        // startLevel enters state 6 before loadMap builds the board
        for (int i = 0; i < 100 && ((Integer) Phone.field(screen, "columns")).intValue() == 0; i++) {
            Thread.sleep(50);
        }
        return screen;
    }

    /** Waits up to 6 s for screenState to reach the given value; returns the last value seen. */
    static int await(GameScreen2 screen, int state) throws Exception {
        return ((Integer) Phone.await(screen, "screenState", new Integer(state), 6000)).intValue();
    }

    /** Record k of a level or hint file, its header byte first. */
    static byte[] record(String file, int k) throws Exception {
        DataInputStream in = new DataInputStream(Levels.class.getResourceAsStream(file));
        byte[] record = null;
        for (int i = 0; i <= k; i++) {
            byte header = in.readByte();
            record = new byte[1 + (header >> 4) * (header & 15)];
            record[0] = header;
            in.readFully(record, 1, record.length - 1);
        }
        in.close();
        return record;
    }

    /**
     * Asserts that the board holds the cell types of level index L from its file, or, with
     * hint, the hint record's types over every cell that is not a wall.
     */
    static void assertBoard(GameScreen2 screen, int level, boolean hint) throws Exception {
        String name = (level / 60 * 60 + 1) + "_" + (level / 60 * 60 + 60) + ".dat";
        byte[] cells = record("/" + name, level % 60);
        byte[] hints = hint ? record("/Hints" + name, level % 60) : null;
        int columns = cells[0] >> 4;
        int rows = cells[0] & 15;
        assertEquals(columns, ((Integer) Phone.field(screen, "columns")).intValue());
        assertEquals(rows, ((Integer) Phone.field(screen, "rows")).intValue());
        int[][] flags = (int[][]) Phone.field(screen, "cellFlags");
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int i = 1 + r * columns + c;
                int type = cells[i] >> 4 & 15;
                if (hints != null && type != 7) {
                    type = hints[i] == 1 ? 8 : hints[i] == 2 ? 9 : hints[i] >> 4 & 15;
                }
                assertEquals("level " + (level + 1) + " cell " + c + "," + r, type, flags[c][r] >> 4 & 15);
            }
        }
    }

    /**
     * The progress record addled_data: 38 solved-bit bytes, solved count, highest open level,
     * current level, cash, 38 hint-bit bytes, the hint flag.
     */
    static byte[] progress(int solvedBits, int count, int max, int current, int cash, int hintBits) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.write(solvedBits);
        out.write(new byte[37]);
        out.writeInt(count);
        out.writeInt(max);
        out.writeInt(current);
        out.writeInt(cash);
        out.write(hintBits);
        out.write(new byte[37]);
        out.writeBoolean(true);
        return bytes.toByteArray();
    }
}
