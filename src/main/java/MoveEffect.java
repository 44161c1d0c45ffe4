/**
 * MoveEffect is a Property that pushes a sprite sideways and slows it down
 * until it stops, as in the tile bursts. Values are kept in fixed point.
 */
public final class MoveEffect extends Property {
  /** Current position (fixed point). */
  private int position;
  /** Rounded position last written to the sprite. */
  private int roundedPosition;
  /** Velocity (fixed point), key 10220220. */
  private int velocity;
  /** Taken off the speed on each move (fixed point), key 21100211. */
  private int drag;

  /**
   * Constructs a horizontal motion starting at the sprite's current x.
   *
   * @param sp the owner sprite
   */
  public MoveEffect(Sprite sp) {
    super(sp, 15);
    position = BaseGameCanvas.toFixed(sp.position[0]);
    roundedPosition = sp.position[0];
  }

  /** Moves the sprite and slows it towards a stop. */
  public void move() {
    if (velocity == 0 || owner == null) return;
    if (roundedPosition != owner.position[0]) {
      position = BaseGameCanvas.toFixed(owner.position[0]);
    }
    position += velocity;
    if (velocity > 0) {
      velocity = Math.max(0, velocity - drag);
    } else {
      velocity = Math.min(0, velocity + drag);
    }
    roundedPosition = BaseGameCanvas.fixedToRoundedInt(position);
    owner.position[0] = roundedPosition;
  }

  /**
   * @param key the property key to set
   * @param val the value, in fixed point
   * @return true when the key was handled
   */
  public boolean setValue(int key, int val) {
    switch (key) {
      case 10220220:
        velocity = val;
        return true;
      case 21100211:
        drag = val;
        return true;
      default:
        return super.setValue(key, val);
    }
  }
}
