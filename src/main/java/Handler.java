/**
 * Handler defines callbacks through which a Sprite's owner reacts to
 * sprite events.
 */
public interface Handler {

    /**
     * Notifies the handler that the sprite was detached: removed, deactivated, or its drawing
     * failed.
     *
     * @param sprite the Sprite that was detached
     */
    public void onDetach(Sprite sprite);

    /**
     * Notifies the handler that the sprite's animation was changed.
     *
     * @param sprite the Sprite whose animation changed
     */
    public void onLayerChange(Sprite sprite);

    /**
     * Checks whether the sprite is active.
     *
     * @param sprite the Sprite to check
     * @return true if the sprite is active, false otherwise
     */
    public boolean isActive(Sprite sprite);

    /**
     * Called when a property of the sprite raises an event. The result is
     * passed back to the property that raised the event.
     *
     * @param sprite the Sprite that owns the property
     * @param type the type of the property raising the event
     * @param command the event code
     * @return the answer given back to the property
     */
    public boolean onEvent(Sprite sprite, int type,int command);

    /**
     * Notifies the handler of a change to the sprite.
     *
     * @param sprite the Sprite being changed
     * @param command an integer code identifying the change
     */
    public void onChange(Sprite sprite,int command);
}
