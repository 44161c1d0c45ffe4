/*
 * Drives one running game through the tests in name order: choosing a language, looking strings up
 * in it, reading the save record back, and both answers to the get more games prompt. The game is
 * started once and its canvas is shared, so each step begins in the state the step before left it.
 * Progress is awaited by polling canvas fields until they reach a value or time out, and step5
 * must run last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The language choice, the strings and settings that rest on it, and get more games, on one
 * AppMidlet started without Default-Language. The tests run in name order; the last one ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    private static GameScreen canvas;

    @BeforeClass
    public static void start() throws Exception {
        // The two attributes turn the get more games menu item on and set the address that step5
        // expects to see handed to the phone.
        canvas = (GameScreen) Phone.start("GMG-Mode: on", "GMG-URL: http://localhost:8080/more");
    }

    /** The save_game record: slot, sound on, volume, language id. */
    private static DataInputStream saved() throws Exception {
        // Passing false opens the store without creating it, so this fails if step1 has not saved
        // yet.
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void step1_languagesWrapAndFirePicksOneThatIsSaved() throws Exception {
        // The language list must be up before any key press, or the presses would be lost.
        assertEquals(116, Phone.await(canvas, "state", new Integer(116), 5000));
        String shown = Phone.texts((Sprite) Phone.field(canvas, "currentScreen"));
        // The joined screen texts must hold the French language name followed by the separator.
        assertTrue(shown, shown.indexOf(Phone.prop("M_FRENCH_ML") + "|") >= 0);
        assertEquals(0, Phone.field(canvas, "languageIndex"));
        // One UP and two DOWN presses, each awaited, must leave the suffix at _FR for FIRE to
        // commit.
        Phone.press(Phone.key(Canvas.UP));
        assertEquals("_ES", Phone.await(canvas, "localeSuffix", "_ES", 3000));
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals("_EN", Phone.await(canvas, "localeSuffix", "_EN", 3000));
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals("_FR", Phone.await(canvas, "localeSuffix", "_FR", 3000));
        Phone.press(Phone.key(Canvas.FIRE));
        Vector labels = (Vector) Phone.field(Phone.menu(), "labels");
        assertEquals(Phone.prop("G_START_GAME_FR"), labels.elementAt(0));
        assertEquals(Phone.prop("G_ABOUT_GAME_FR"), labels.elementAt(3));
        // Reads past slot, sound flag and volume to reach the language id that FIRE stored.
        DataInputStream in = saved();
        in.readInt();
        in.readBoolean();
        in.readInt();
        assertEquals(12042, in.readShort());
    }

    @Test
    public void step2_lookupsAddTheSuffixAndFallBackFromGToM() throws Exception {
        assertEquals(Phone.prop("G_YES_FR"), canvas.getString("G_YES"));
        // There is no _FR entry for G_CASH, so the next lookup passes only by falling back to the
        // M_ key.
        assertNull(Phone.prop("G_CASH_FR"));
        assertEquals(Phone.prop("M_CASH_FR"), canvas.getString("G_CASH"));
        assertEquals("none", canvas.getStringOr("G_NO_SUCH_KEY", "none"));
    }

    @Test
    public void step3_saveGameIsReadBack() throws Exception {
        Method load = GameScreen.class.getDeclaredMethod("loadSaveData");
        load.setAccessible(true);
        java.lang.reflect.Field language = GameScreen.class.getDeclaredField("languageId");
        language.setAccessible(true);
        // The field and the volume are overwritten first, so the asserts pass only if loadSaveData
        // restores them from the record.
        language.setShort(canvas, (short) 12041);
        GameScreen.volume = 0;
        load.invoke(canvas);
        assertEquals(12042, language.getShort(canvas));
        assertEquals(50, GameScreen.volume);
        assertTrue(BaseGameCanvas.soundEnabled);
    }

    @Test
    public void step4_moreGamesNoReturnsAndAnErrorIsShown() throws Exception {
        Phone.choose(10);
        assertEquals(117, Phone.await(canvas, "state", new Integer(117), 3000));
        // Answers no and returns to the menu with the real emulator still in place.
        Phone.press('*');
        Phone.menu();
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        // Swaps in a proxy whose platformRequest throws, while every other call goes on to the
        // real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            throw new IllegalStateException("no network");
                        }
                        return m.invoke(phone, args);
                    }
                }));
        try {
            Phone.choose(10);
            assertEquals(117, Phone.await(canvas, "state", new Integer(117), 3000));
            Phone.press(-7);
            String screen = Phone.awaitText("renderer", Phone.prop("G_CONNECTION_ERROR_FR"));
            assertTrue(screen, screen.indexOf(Phone.prop("G_CONNECTION_ERROR_FR")) >= 0);
            Phone.menu();
        } finally {
            // Restores the real emulator even if an assert fails, so step5 reaches a working
            // platformRequest.
            MIDletBridge.setMicroEmulator(phone);
        }
    }

    @Test
    public void step5_moreGamesYesHandsTheJadUrlToThePhoneAndEnds() throws Exception {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.addElement(text);
            }
        });
        Phone.choose(10);
        assertEquals(117, Phone.await(canvas, "state", new Integer(117), 3000));
        Phone.press('#');
        assertEquals(Boolean.TRUE, Phone.await(BaseGameCanvas.getMidlet(), "destroyed", Boolean.TRUE, 3000));
        // Polls for up to 40 times 50 ms, since the message may come after the MIDlet is
        // destroyed.
        for (int i = 0; i < 40 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The Vector prints as a bracketed list, so this checks that the last message ends with
        // the GMG-URL given in start().
        assertTrue(messages.toString(), messages.toString().endsWith(" http://localhost:8080/more]"));
    }
}
