import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless, with its in-memory record stores, so the
 * game's classes have a phone to run on, and presses the phone's keys. Each
 * test class runs in its own JVM, so each starts one phone.
 */
final class Phone {

    private static boolean booted;

    /** Starts the emulator and, when midlet is not null, that MIDlet in it. */
    static synchronized void boot(String midlet) {
        if (!booted) {
            booted = true;
            Headless.main(midlet == null ? new String[] {"--appclassloader", "system"}
                    : new String[] {"--appclassloader", "system", midlet});
        }
    }

    /**
     * Starts AppMidlet with a JAD holding the given "Name: value" lines and
     * waits for its canvas to run.
     */
    static synchronized BaseGameCanvas start(String... jadLines) throws Exception {
        File jad = File.createTempFile("puzzle", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Puzzle,,AppMidlet\nMIDlet-Name: Puzzle\nMIDlet-Version: 1.0.0\n");
        for (int i = 0; i < jadLines.length; i++) {
            out.write(jadLines[i] + "\n");
        }
        out.close();
        booted = true;
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "AppMidlet"});
        for (int i = 0; i < 100 && BaseGameCanvas.instance == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        return BaseGameCanvas.instance;
    }

    /** Presses and releases each key in turn, giving the game time to act on it. */
    static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            BaseGameCanvas.instance.keyPressed(keys[i]);
            Thread.sleep(120);
            BaseGameCanvas.instance.keyReleased(keys[i]);
            Thread.sleep(250);
        }
    }

    /** The phone's key code for a game action such as Canvas.FIRE. */
    static int key(int gameAction) {
        return BaseGameCanvas.instance.getKeyCode(gameAction);
    }

    /** Waits for the main menu to stand still and returns it. */
    static OptionsMenu menu() throws Exception {
        Object state = await(BaseGameCanvas.instance, "state", new Integer(111), 8000);
        OptionsMenu menu = (OptionsMenu) field(BaseGameCanvas.instance, "activeMenu");
        if (!state.equals(new Integer(111)) || !await(menu, "phase", new Integer(0), 5000).equals(new Integer(0))) {
            throw new AssertionError("no idle main menu; state " + state);
        }
        return menu;
    }

    /** Waits up to 3 s for the menu's highlight to reach the item with the given tag; returns the tag it is on. */
    static int tag(int expected) throws Exception {
        for (int i = 0; i < 60 && menu().getSelectedTag() != expected; i++) {
            Thread.sleep(50);
        }
        return menu().getSelectedTag();
    }

    /** Moves the menu's highlight down to the item with the given tag and presses FIRE on it. */
    static void choose(int tag) throws Exception {
        for (int i = 0; i < 10 && menu().getSelectedTag() != tag; i++) {
            int was = menu().getSelectedTag();
            press(key(Canvas.DOWN));
            for (int j = 0; j < 60 && menu().getSelectedTag() == was; j++) {
                Thread.sleep(50);
            }
        }
        press(key(Canvas.FIRE));
    }

    /** Waits up to 3 s for the texts of the sprite in a field of the canvas to hold a part; returns them. */
    static String awaitText(String name, String part) throws Exception {
        String text = "";
        for (int i = 0; i < 60 && text.indexOf(part) < 0; i++) {
            Thread.sleep(50);
            Sprite s = (Sprite) field(BaseGameCanvas.instance, name);
            text = s == null ? "" : texts(s);
        }
        return text;
    }

    /** The texts that a sprite and its active children draw, in drawing order, each followed by '|'. */
    static String texts(Sprite s) throws Exception {
        StringBuffer out = new StringBuffer();
        if (s.hasFlag(0x40)) {
            Frame[] frames = s.layer.getFrames();
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] instanceof TextItem || frames[i] instanceof TextLabel) {
                    out.append(field(frames[i], "text")).append('|');
                }
            }
            if (s instanceof SpriteGroup) {
                for (Sprite c = ((SpriteGroup) s).getFirstSprite(); c != null; c = c.sibling) {
                    out.append(texts(c));
                }
            }
        }
        return out.toString();
    }

    /** The value of a key in /properties.txt (writeUTF key and value pairs, ended by an empty key). */
    static String prop(String key) throws IOException {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/properties.txt"));
        for (String k = in.readUTF(); k.length() > 0; k = in.readUTF()) {
            String value = in.readUTF();
            if (k.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /** Reads a field, private or not, of an object, or of a class when target is a Class. */
    static Object field(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits up to ms milliseconds for a field to hold the expected value; returns its value. */
    static Object await(Object target, String name, Object expected, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Object value = field(target, name);
        while (!expected.equals(value) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            value = field(target, name);
        }
        return value;
    }
}
