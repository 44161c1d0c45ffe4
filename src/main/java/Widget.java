/**
 * Widgets are stand-alone menu components. This class provides a generalized
 * API for managing widgets.
 */
public abstract class Widget extends SpriteGroup {
    /**
     * Constructs a widget.
     */
    public Widget() {
        // Widgets built this way keep the default SpriteGroup bounds.
        super();
    }
    
    /**
     * Constructs a widget with a defined width and height.
     *
     * @param width width in pixels
     * @param height height in pixels
     */
    public Widget(int width, int height) {
        // The widget is placed at the origin; only its size is given here.
        super(0, 0, width, height);
    }
    
    /**
     * Updates the widget.
     */
    public abstract void updateState();

    /**
     * Sets the widget's active status.
     *
     * @param active active state
     */
    public abstract void setActive(boolean active);

    /**
     * Returns true if action completed.
     *
     * @return true if widget has completed
     */
    public abstract boolean isFinished();

    /**
     * Disposes the widget.
     */
    public abstract void dispose();

    /**
     * Returns true if the widget is visible on the screen.
     *
     * @return true if the widget is visible
     */
    public abstract boolean isVisible();

    /**
     * Prepares the widget to be left for the main menu when the game resumes.
     */
    public abstract void prepareResume();
}
