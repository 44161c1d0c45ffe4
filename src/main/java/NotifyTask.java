import java.util.TimerTask;

/**
 * Timer task which wakes up threads waiting on the rendering view.
 */
public final class NotifyTask extends TimerTask {
    
    /**
     * The application's rendering view.
     */
    private BaseGameCanvas owner;
    
    /**
     * Constructs a new NotifyTask.
     *
     * @param canvas the object to associate with this task
     */
    public NotifyTask(BaseGameCanvas canvas) {
        super();

        owner = canvas;
    }
    
    /**
     * Notifies a thread waiting on the rendering view.
     */
    public final void run() {
        // Object.notify needs the owner's monitor, so the lock is taken here; without it notify
        // throws IllegalMonitorStateException.
        synchronized (owner) {
            owner.notify();
        }
    }
}
