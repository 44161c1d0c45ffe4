/*
 * Tests sprite groups, animation frames, font wrapping, resource lookup, fixed-point rounding, the
 * oscillator and key input. Phone is booted once, and each test builds its own objects. Drawing is
 * observed through a log or the pixels of small off-screen images, wrapping through the lines and
 * widths the font keeps, and keys through a real game loop running a stubbed canvas.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class FrameworkTest {

    @BeforeClass
    public static void boot() {
        Phone.boot(null);
    }

    /** A frame that writes its name into a shared log when drawn. */
    private static Sprite logged(final Vector log, final String name, int priority) {
        // The box's paint is replaced so each draw appends the sprite's name to the log, which
        // makes the draw order visible.
        Sprite s = new Sprite(new Animation(new BoxElement(0, 0, 4, 4) {
            public boolean paint(Graphics g, int x, int y) {
                log.addElement(name);
                return true;
            }
        }));
        s.priority = priority;
        return s;
    }

    @Test
    public void groupDrawsChildrenInPriorityOrderAndDropsFinishedOnes() {
        Vector log = new Vector();
        SpriteGroup group = new SpriteGroup();
        group.add(logged(log, "c", 3));
        // a and b share priority 1, and add places a child after its equals, so a stays ahead of b
        // and both come before c.
        group.add(logged(log, "a", 1));
        Sprite dying = logged(log, "b", 1);
        group.add(dying);
        Graphics g = Image.createImage(20, 20).getGraphics();

        group.paint(0, 0, g);
        assertEquals("[a, b, c]", log.toString());

        // With a lifetime of one and a single step, b is expected to be gone from the next draw
        // while a and c remain.
        dying.setLifetime((short) 1);
        group.step((byte) 1);
        log.removeAllElements();
        group.paint(0, 0, g);
        assertEquals("[a, c]", log.toString());
    }

    @Test
    public void groupBoundsAreTheUnionOfItsChildrenOrItsFixedBox() {
        SpriteGroup group = new SpriteGroup();
        // The child boxes span x 2..6, y 3..7 and x 10..15, y 1..3. Their union is left 2, top 1,
        // right 15, bottom 7, which gives width 13 and height 6, and the group's x of 100 moves
        // the left edge to 102.
        group.add(new Sprite(2, 3, new Animation(new BoxElement(0, 0, 4, 4))));
        group.add(new Sprite(10, 1, new Animation(new BoxElement(0, 0, 5, 2))));
        group.position[0] = 100;
        assertArrayEquals(new int[] {102, 1, 13, 6}, group.getBounds());

        // The fixed box wins over the far-off child. The expected top of 0 means setTop(0) puts
        // the box's y of -5 plus the group's y at 0.
        SpriteGroup box = new SpriteGroup(-5, -5, 10, 10);
        box.add(new Sprite(50, 50, new Animation(new BoxElement(0, 0, 4, 4))));
        box.setTop(0);
        assertArrayEquals(new int[] {-5, 0, 10, 10}, box.getBounds());
    }

    @Test
    public void animationCutsFramesAlongRowsThenWraps() {
        Image sheet = Image.createImage(20, 20);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        g.setColor(0x00ff00);
        g.fillRect(10, 0, 10, 10);
        g.setColor(0x0000ff);
        g.fillRect(0, 10, 10, 10);
        // The sheet has red, green and blue 10-pixel cells at top-left, top-right and bottom-left,
        // so the third frame must come from the second row.
        Animation a = new Animation(sheet, 0, 0, 10, 10, 3, 15, 2);
        assertEquals(3, a.getFrames().length);
        int[] expected = {0xff0000, 0x00ff00, 0x0000ff};
        for (int i = 0; i < 3; i++) {
            Image screen = Image.createImage(10, 10);
            a.setIndex(i);
            a.paint(screen.getGraphics(), 5, 5);
            int[] rgb = new int[100];
            screen.getRGB(rgb, 0, 10, 0, 0, 10, 10);
            // Both corners of the 10 by 10 screen are checked with alpha masked off, so the frame
            // painted at 5, 5 must fill the screen.
            assertEquals(expected[i], rgb[0] & 0xffffff);
            assertEquals(expected[i], rgb[99] & 0xffffff);
        }
    }

    @Test
    public void fontWrapsTextToTheStyleWidth() {
        // Every printable character maps to a 6 by 8 rectangle. With no letter spacing, "aaa bbb"
        // is 7 x 6 = 42 pixels and fits the width of 50, while " ccc" would take it to 66.
        byte[] map = new byte[95];
        int[][] rects = new int[95][];
        for (int i = 0; i < 95; i++) {
            map[i] = (byte) (32 + i);
            rects[i] = new int[] {0, 0, 6, 8};
        }
        Font2 font = new Font2(Image.createImage(10, 10), 8, 1, new int[95], map, false, 0,
                null, null, rects, true, true, false);
        font.wrapText("aaa bbb ccc", new Bounds(0, 0, 0, 50));
        assertEquals("[aaa bbb, ccc]", font.lines.toString());
        assertEquals(42, font.maxLineWidth);
    }

    @Test
    public void readResourceEntryFindsTheNamedEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each entry is a short name length, the name, an int offset and an int length. Entry b's
        // header is 2 + 1 + 4 + 4 = 11 bytes, so a's offset steps over it to the data, and b's
        // offset of 2 skips a's two bytes to reach 7, 8, 9.
        out.writeShort(1);
        out.writeBytes("a");
        out.writeInt(11);    // the data lies after the next entry
        out.writeInt(2);
        out.writeShort(1);
        out.writeBytes("b");
        out.writeInt(2);
        out.writeInt(3);
        out.write(new byte[] {1, 2, 7, 8, 9});
        byte[] found = BaseGameCanvas.readResourceEntry(
                new ByteArrayInputStream(bytes.toByteArray()), "b");
        assertArrayEquals(new byte[] {7, 8, 9}, found);
    }

    @Test
    public void roundingGoesUpWhenTheFractionIsOverOneHalf() {
        // The same fraction must round away from zero on both sides of zero, giving 2 and -2; the
        // smaller fraction rounds down to 1.
        assertEquals(2, BaseGameCanvas.fixedToRoundedInt(BaseGameCanvas.toFixed(1) + 3000));
        assertEquals(-2, BaseGameCanvas.fixedToRoundedInt(-BaseGameCanvas.toFixed(1) - 3000));
        assertEquals(1, BaseGameCanvas.fixedToRoundedInt(BaseGameCanvas.toFixed(1) + 1000));
    }

    @Test
    public void oscillatorKeepsItsPhaseOverLongRuns() {
        Sprite s = new Sprite(new Animation(new BoxElement(0, 0, 4, 4)));
        ValueOscillator o = new ValueOscillator(s);
        o.setValue(703031, 100);
        o.setValue(1022022, BaseGameCanvas.toFixed(10));
        o.setValue(3, 90);
        int[] expected = {100, 110, 100, 90};
        // The expected x repeats 100, 110, 100, 90. Checking all 3000 moves within 1 catches any
        // phase drift that builds up.
        for (int i = 0; i < 3000; i++) {
            o.move();
            assertEquals("step " + i, expected[i % 4], s.position[0], 1);
        }
    }

    /** A font of the printable ASCII letters, each 6 pixels wide and 8 high. */
    private static Font2 font() {
        byte[] map = new byte[95];
        int[][] rects = new int[95][];
        for (int i = 0; i < 95; i++) {
            map[i] = (byte) (32 + i);
            rects[i] = new int[] {0, 0, 6, 8};
        }
        return new Font2(Image.createImage(10, 10), 8, 1, new int[95], map, false, 0,
                null, null, rects, true, true, false);
    }

    @Test
    public void textItemKeepsItsBoundsWhenItsTextChanges() {
        TextItem item = new TextItem(font(), new Bounds(0, 0, 0, Integer.MAX_VALUE), "ab", null);
        // A copy is kept so the comparison is against the values read now, not against an array
        // later calls could change.
        int[] first = (int[]) item.getBounds().clone();
        item.setText("cd");
        item.setText("ef");
        assertArrayEquals(first, item.getBounds());
    }

    @Test
    public void fontWrapKeepsTheWordAfterANewlineAndDrawsNoTrailingMarker() {
        Font2 font = font();
        // The real newline ends the first line without its trailing space, and the escaped
        // backslash-n at the end gives an empty last line instead of drawn text.
        font.wrapText("aaa \nbbb ccc \\n", new Bounds(0, 0, 0, 50));
        assertEquals("[aaa, bbb ccc, ]", font.lines.toString());
    }

    @Test
    public void keyPressesAreNotLostWhileTheLoopRotatesTheQueues() throws Exception {
        final int[] downs = new int[1];
        BaseGameCanvas canvas = new BaseGameCanvas(null, 0, 0) {
            public void onPause() {}
            public void onResume() {}
            public void init() {}
            public void updateFrame() {}
            public void onStop() {}
            public GameScene createInitialScene() { return null; }
            public void onKeyDown(int key) { downs[0]++; }
        };
        canvas.startGame();
        try {
            // Each round requires onKeyDown to have run exactly i times once key 1 shows as down,
            // so a press lost or doubled while the queues rotate fails at that round.
            for (int i = 1; i <= 3000; i++) {
                canvas.keyPressed(1);
                long end = System.currentTimeMillis() + 1000;
                while (!canvas.isKeyDown(1) && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                assertEquals("press " + i, i, downs[0]);
                canvas.keyReleased(1);
                while (canvas.isKeyDown(1) && System.currentTimeMillis() < end + 1000) {
                    Thread.yield();
                }
                assertFalse("release " + i, canvas.isKeyDown(1));
            }
        } finally {
            // The loop is stopped even when an assertion fails.
            canvas.stopGame();
        }
    }
}
