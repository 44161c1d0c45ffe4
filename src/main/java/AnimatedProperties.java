/**
 * AnimatedProperties is a Property that moves a sprite vertically under a
 * constant acceleration, as falling board cells and particles do. All values
 * are kept in fixed point. When the sprite passes its target position the
 * owner's listener gets event 10; the motion goes on until a caller snaps the
 * sprite to the target and drops the property.
 */
public final class AnimatedProperties extends Property {
  /** Current position (fixed point). */
  private int position;
  /** Rounded position last written to the sprite. */
  private int roundedPosition;
  /** Velocity (fixed point), keys 10220220 and 21100214; key 3 takes whole pixels. */
  private int velocity;
  /** Added to the velocity on each move (fixed point), key 21100210. */
  private int acceleration;
  /** Largest speed either way (fixed point), key 21100212. */
  private int limit = BaseGameCanvas.fixedMax;
  /** Position whose crossing raises event 10 (fixed point), key 21100213. */
  private int target = BaseGameCanvas.fixedMax;

  /**
   * Constructs a vertical motion starting at the sprite's current y.
   *
   * @param sp the owner sprite
   */
  public AnimatedProperties(Sprite sp) {
    super(sp, 16);
    position = BaseGameCanvas.toFixed(sp.position[1]);
    roundedPosition = sp.position[1];
  }

  /**
   * Accelerates, moves the sprite and tells the listener when the target is
   * passed.
   */
  public void move() {
    if (owner == null) return;
    // A sprite moved by other code restarts the motion from its integer position.
    if (roundedPosition != owner.position[1]) {
      position = BaseGameCanvas.toFixed(owner.position[1]);
    }
    velocity += acceleration;
    if (velocity > limit) {
      velocity = limit;
    } else if (velocity < 0 - limit) {
      velocity = 0 - limit;
    }
    int last = position;
    position += velocity;
    // Only the step that reaches the target raises the event; a false answer leaves the sprite
    // where it was this tick.
    if (last < target && position >= target) {
      if (!notifyListener(10)) return;
    }
    roundedPosition = BaseGameCanvas.fixedToRoundedInt(position);
    owner.position[1] = roundedPosition;
  }

  /**
   * @param key the property key to read
   * @return the requested value, or the base property's value
   */
  public int getValue(int key) {
    switch (key) {
      case 21100213:
        return target;
      default:
        return super.getValue(key);
    }
  }

  /**
   * @param key the property key to set
   * @param val the value, in fixed point except for key 3
   * @return true when the key was handled
   */
  public boolean setValue(int key, int val) {
    switch (key) {
      case 3:
        velocity = BaseGameCanvas.toFixed(val);
        return true;
      case 10220220:
      case 21100214:
        velocity = val;
        return true;
      case 21100210:
        acceleration = val;
        return true;
      case 21100212:
        limit = val;
        return true;
      case 21100213:
        target = val;
        return true;
      default:
        return super.setValue(key, val);
    }
  }
}
