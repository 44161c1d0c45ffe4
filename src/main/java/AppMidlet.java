import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main application class.
 * This class acts as the root MIDlet for the application.
 */
public class AppMidlet extends MIDlet implements Runnable {
    
    /**
     * Main rendering view for this application.
     */
    private BaseGameCanvas view;

    /**
     * Destroys MIDlet.
     *
     * @param unconditional unused
     */
    public void destroyApp(boolean unconditional) {
        // view is null when startApp failed to create it or never ran; then there is nothing to
        // stop.
        if (view != null) {
            view.stopGame();
        }
    }

    /**
     * Pauses the game view.
     */
    public void pauseApp() {
        // Pausing only when not already suspended keeps onPause from running twice in a row for
        // one pause.
        if (view != null && !view.suspended) {
            view.suspended = true;
            view.onPause();
        }
    }

    /**
     * Starts or resumes the game view.
     */
    public void startApp() {
        // These static settings are assigned on every start, before the view is created or
        // resumed, so they are in place whenever the view reads them.
        BaseGameCanvas.resourcePrefix = "/";
        BaseGameCanvas.screenHeight = 220;
        BaseGameCanvas.screenWidth = 176;
        // Configure navigation keys.
        BaseGameCanvas.leftSoftKey = -6;
        BaseGameCanvas.rightSoftKey = -7;
        BaseGameCanvas.clearKey = -8;

        if (view == null) {
            BaseGameCanvas.setMidlet(this);
            try {
                // The concrete view class is looked up by name at run time and must extend
                // BaseGameCanvas; on failure view stays null and the calls below throw.
                view = (BaseGameCanvas) Class.forName("AddledMenu").newInstance();
            } catch (Exception ex) {
                view = null;
                ex.printStackTrace();
            }
            Display.getDisplay(this).setCurrent(view);
            new StringBuffer().append("IASDK result: ").append(0);

            view.startGame();
        } else {
            long time = System.currentTimeMillis();
            // A resume within 5000 ms of the last recorded update time, or one that follows a real
            // suspend, resumes the view; otherwise the time is recorded and the view is paused
            // again.
            if (!view.suspended && (time - BaseGameCanvas.lastUpdateTime > 5000L)) {
                BaseGameCanvas.lastUpdateTime = time;
                view.onPause();
            } else {
                // Key states are cleared before resuming so keys pressed while suspended are not
                // acted on.
                view.clearKeyStates();
                view.suspended = false;
                view.onResume();
            }
        }
    }

    public void run() {
    }
}
