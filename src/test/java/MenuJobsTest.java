/*
 * Drives one AppMidlet, started in English with the GMG properties set, through its main menu by
 * key presses. All tests share the static canvas and run in name order, and each starts from the
 * screen and highlight the previous one left. Phone sends the keys and polls private fields until
 * they reach an expected value, so most checks wait with a timeout instead of reading once.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's jobs on one AppMidlet started in English, pressing the phone's keys. The tests
 * run in name order from the splash on; the last one ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    private static GameScreen canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = (GameScreen) Phone.start("Default-Language: EN", "GMG-Mode: on", "GMG-URL: http://localhost:8080/games");
    }

    private static Object await(String field, int value) throws Exception {
        return Phone.await(canvas, field, new Integer(value), 3000);
    }

    /** Holds a key down until the top of a sprite passes the given test, for at most 3 s; returns the top. */
    private static int holdUntil(int key, Sprite s, boolean below, int top) throws Exception {
        // Polls every 50 ms, at most 60 times, until the top's side of the limit matches below.
        // The key is released either way, and the 200 ms wait lets the scroll settle before the
        // top is read.
        canvas.keyPressed(key);
        for (int i = 0; i < 60 && (s.getBounds()[1] < top) != below; i++) {
            Thread.sleep(50);
        }
        canvas.keyReleased(key);
        Thread.sleep(200);
        return s.getBounds()[1];
    }

    @Test
    public void step1_anyKeyEndsTheSplash() throws Exception {
        // State 102 is the splash. Any key, here '7', ends it and brings up the menu with start
        // game first and exit fifth.
        assertEquals(102, Phone.await(canvas, "state", new Integer(102), 5000));
        Sprite splash = (Sprite) Phone.field(canvas, "currentScreen");
        Phone.press('7');
        Vector labels = (Vector) Phone.field(Phone.menu(), "labels");
        assertTrue("left before its 60 ticks ran out", splash.delays[0] > 0);
        assertEquals(Phone.prop("G_START_GAME_EN"), labels.elementAt(0));
        assertEquals(Phone.prop("G_EXIT_GAME_EN"), labels.elementAt(4));
    }

    @Test
    public void step2_upAndDownMoveWithWrapAround() throws Exception {
        // Items: start game 0, instructions 2, volume 8, about 7, exit 5, get more games 10; the
        // highlight starts on about.
        assertEquals(7, Phone.menu().getSelectedTag());
        // From about, up steps through volume, instructions and start game, then wraps to get more
        // games, the last item; down from there wraps to start game.
        int[] up = {8, 2, 0, 10};
        for (int i = 0; i < up.length; i++) {
            Phone.press(Phone.key(Canvas.UP));
            assertEquals(up[i], Phone.tag(up[i]));
        }
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(0, Phone.tag(0));
    }

    @Test
    public void step3_instructionsTurnScrollAndReturn() throws Exception {
        Phone.choose(2);
        assertEquals(104, await("state", 104));
        String page = Phone.awaitText("currentScreen", "(1/");
        int pages = ((Integer) Phone.field(canvas, "pageCount")).intValue();
        assertTrue(page, pages > 1 && page.indexOf("(1/" + pages + ")") > 0);
        // Right goes to page 1, two lefts reach page 0 and then wrap to the last page, and one
        // right wraps back to page 0.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, await("currentPage", 1));
        Phone.press(Phone.key(Canvas.LEFT), Phone.key(Canvas.LEFT));
        assertEquals(pages - 1, await("currentPage", pages - 1));
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(0, await("currentPage", 0));
        Phone.awaitText("currentScreen", "(1/");
        // Scrolling is only meaningful when page 1 is taller than the screen less 24 pixels.
        assertTrue("page 1 is taller than the screen",
                ((Integer) Phone.field(canvas, "contentHeight")).intValue() > BaseGameCanvas.canvasHeight - 24);
        Sprite shown = (Sprite) Phone.field(canvas, "currentScreen");
        int top = shown.getBounds()[1];
        // Holding down must move the text up. Holding up must return its top exactly to the start,
        // so upward scrolling stops at the first line.
        assertTrue(holdUntil(Phone.key(Canvas.DOWN), shown, true, top) < top);
        assertEquals(top, holdUntil(Phone.key(Canvas.UP), shown, false, top));
        Phone.press('1');
        assertEquals(7, Phone.menu().getSelectedTag());
    }

    @Test
    public void step4_aboutShowsTheVersionFromTheJad() throws Exception {
        Phone.choose(7);
        assertEquals(108, await("state", 108));
        // The version comes from the MIDlet's own properties, so the about text must follow the
        // JAD and keep no '*' in it.
        String version = BaseGameCanvas.getMidlet().getAppProperty("MIDlet-Version");
        String about = Phone.awaitText("currentScreen", version);
        assertTrue(about, about.indexOf(version) > 0);
        assertEquals(-1, about.indexOf('*'));
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.menu();
    }

    @Test
    public void step5_volumeStepsByTenFireTurnsSoundOffAndItIsSaved() throws Exception {
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(8, Phone.tag(8));
        Object label = ((Vector) Phone.field(Phone.menu(), "textItems")).elementAt(2);
        // Two lefts give 3, so the level started at 5. Nine rights would reach 12 but stop at 10,
        // which GameScreen holds as 100.
        Phone.press(Phone.key(Canvas.LEFT), Phone.key(Canvas.LEFT));
        assertEquals("volume: 3", Phone.await(label, "text", "volume: 3", 3000));
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.key(Canvas.RIGHT));
        }
        assertEquals(100, Phone.await(GameScreen.class, "volume", new Integer(100), 3000));
        assertEquals("volume: 10", Phone.await(label, "text", "volume: 10", 3000));
        // Fire turns sound off and on again without losing the volume or the highlight.
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals("sound is off", Phone.await(label, "text", "sound is off", 3000));
        assertFalse(BaseGameCanvas.soundEnabled);
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals("volume: 10", Phone.await(label, "text", "volume: 10", 3000));
        assertTrue(BaseGameCanvas.soundEnabled);
        assertEquals(8, Phone.menu().getSelectedTag());
        // save_game: slot, sound on, volume, language id
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(
                store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        // The slot int is skipped, and the saved flag and volume must match the final on state and
        // 100.
        saved.readInt();
        assertTrue(saved.readBoolean());
        assertEquals(100, saved.readInt());
    }

    /** Waits up to 2 s for the menu music to be playing or not; returns whether it plays. */
    private static boolean music(boolean playing) throws Exception {
        // The menu music's player is found through the id the canvas cached for "meteorz", then
        // polled for up to 2 s.
        int id = ((Integer) ((Hashtable) Phone.field(canvas, "soundCache")).get("meteorz")).intValue();
        Player player = ((Player[]) Phone.field(BaseGameCanvas.gameScene, "players"))[id];
        for (int i = 0; i < 40 && (player.getState() == Player.STARTED) != playing; i++) {
            Thread.sleep(50);
        }
        return player.getState() == Player.STARTED;
    }

    @Test
    public void step6_pauseAndResumeKeepTheMenuAndSilenceItMeanwhile() throws Exception {
        OptionsMenu menu = Phone.menu();
        assertTrue(music(true));
        AppMidlet midlet = (AppMidlet) BaseGameCanvas.getMidlet();
        // pauseApp/startApp and hideNotify/showNotify must each silence and restart the music
        // while the same menu object stays up.
        midlet.pauseApp();
        assertFalse("silent while paused", music(false));
        midlet.startApp();
        assertSame(menu, Phone.menu());
        assertTrue("playing again", music(true));
        canvas.hideNotify();
        assertFalse("silent while hidden", music(false));
        canvas.showNotify();
        assertTrue("playing again", music(true));
        assertSame(menu, Phone.menu());
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(7, Phone.tag(7));
    }

    @Test
    public void step7_landscapeShowsTheWarningAndPortraitRestores() throws Exception {
        OptionsMenu menu = Phone.menu();
        // A size of 220 by 176 is wider than tall and switches to state 115 with the landscape
        // warning, where keys are ignored. Going back to 176 by 220 restores the same menu, still
        // on about.
        canvas.sizeChanged(220, 176);
        assertEquals(115, Phone.field(canvas, "state"));
        assertEquals(Phone.prop("G_LANDSCAPE_EN") + "|", Phone.texts((Sprite) Phone.field(canvas, "landscapeWarning")));
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(115, Phone.field(canvas, "state"));
        canvas.sizeChanged(176, 220);
        assertSame(menu, Phone.menu());
        assertEquals(7, menu.getSelectedTag());
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(5, Phone.tag(5));
    }

    @Test
    public void step8_exitAsksFirstNoReturnsYesEnds() throws Exception {
        Phone.choose(5);
        assertEquals(112, await("state", 112));
        // Key -6 answers no. Afterwards the renderer must hold exactly one OptionsMenu, so
        // returning leaves no extra menu behind.
        Phone.press(-6);
        Phone.menu();
        int menus = 0;
        for (Sprite s = canvas.getRenderer().getFirstSprite(); s != null; s = s.sibling) {
            menus += s instanceof OptionsMenu ? 1 : 0;
        }
        assertEquals("the menu left behind the dialog is gone", 1, menus);
        Phone.choose(5);
        assertEquals(112, await("state", 112));
        // '#' answers yes, and the MIDlet must be marked destroyed within 3 s, which ends the run.
        Phone.press('#');
        assertEquals(Boolean.TRUE, Phone.await(BaseGameCanvas.getMidlet(), "destroyed", Boolean.TRUE, 3000));
    }
}
