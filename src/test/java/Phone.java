import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless, with its in-memory record stores, so the
 * game's classes have a phone to run on. Each test class runs in its own JVM.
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
}
