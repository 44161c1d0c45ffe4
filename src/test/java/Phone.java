import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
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
        File jad = File.createTempFile("addled", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Addled,,AppMidlet\nMIDlet-Name: Addled\nMIDlet-Version: 1.0.0\n");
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
