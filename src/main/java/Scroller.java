/**
 * Scroller is a Property implementation that updates a sprite's position
 * according to a velocity value. It handles bouncing behavior at configured
 * bounds and provides helpers for axis-specific scrolling.
 */
public class Scroller extends Property {
  /** Number of bounces before the flags behavior applies; 127 disables the limit. */
  private int maxBounces = 127;
  /** Current count of how many times the scroller has bounced. */
  int bounceCount = 0;
  /** Acceleration applied to velocity each move tick. */
  private int acceleration;
  /** Range limiting the magnitude of velocity. */
  private int range = BaseGameCanvas.fixedMax;
  /** Current position value stored in fixed point format. */
  private int position;
  /** Cached rounded integer position last written to the sprite. */
  private int roundedPosition;
  /** Lower clamp position (fixed point). */
  private int minPos;
  /** Upper clamp position (fixed point). */
  private int maxPos;
  /** Current velocity (fixed point). */
  int velocity;

  /**
   * Constructs a Scroller bound to a sprite and type (15 for x, 16 for y).
   *
   * @param sp the owner sprite
   * @param type Property type (15 for x, 16 for y)
   */
  public Scroller(Sprite sp, int type) {
    super(sp, type);
    // init runs after the base constructor and replaces the limits that Property's constructor
    // derived from the sprite position.
    init(sp,type);
  }

  /**
   * Initializes scroller internal state for the provided sprite and type.
   *
   * @param sp the owner sprite
   * @param type Property type
   */
  public final void init(Sprite sp, int type) {
    super.init(sp, type);
    offset = 0;
    velocity = 0;
    // The limits are set to the whole int range so no range is in force until setValue(0) and
    // setValue(1) supply one.
    lowerLimit = Integer.MIN_VALUE;
    upperLimit = Integer.MAX_VALUE;
    minPos = BaseGameCanvas.fixedMin;
    maxPos = BaseGameCanvas.fixedMax;
    flags = 10;
    maxBounces = 127;
    if (type == 15) {
      // Position is kept in fixed point so fractional velocities accumulate between ticks.
      position = BaseGameCanvas.toFixed(sp.position[0]);
    } else {
      position = BaseGameCanvas.toFixed(sp.position[1]);
    }
  }

  /**
   * Updates the sprite position using the current velocity and notifies
   * the owner's listener on certain events such as bouncing or bounding.
   */
  public void move() {
    // A stopped scroller does no work, including not resyncing an externally moved sprite.
    if (velocity == 0 || owner == null) return;
    // check to see if the position was changed externally
    if (type == 15) {
      // The sprite moved by other code since the last write, so the fixed point position restarts
      // from the sprite's integer position.
      if (roundedPosition != owner.position[0]) {
        position = BaseGameCanvas.toFixed(owner.position[0]);
      }
    } else {
      if (roundedPosition != owner.position[1]) {
        position = BaseGameCanvas.toFixed(owner.position[1]);
      }
    }
    // apply acceleration
    if (acceleration != 0) {
      // Acceleration always pushes away from zero in the current direction and is capped at plus
      // or minus range.
      if (velocity >= 0) {
        velocity += acceleration;
        if (velocity > range) velocity = range;
      } else {
        velocity -= acceleration;
        if (velocity < 0 - range) velocity = 0 - range;
      }
    }
    // move
    position += velocity;
    // Only a lower crossing while moving down counts, so a scroller already at the edge moving up
    // is left alone.
    if (position <= minPos && velocity < 0) {
      bounceCount++;
      // 127 is the "no limit" value; only a real limit, once exceeded, switches to the flags
      // behavior. Flags start at 10 in init, which takes the default branch.
      if (bounceCount > maxBounces && maxBounces != 127) {
        // bounce limit is set, check for reset behavior
        switch (flags) {
          default:
            // reset values
            minPos = BaseGameCanvas.fixedMin;
            // A false answer from the listener returns before applyValue, so the sprite keeps its
            // old position this tick.
            if (!notifyListener(10)) return;
            break;
          case 7:
            // wrap around
            if (notifyListener(7)) {
              // Wrapping puts the position at the opposite edge and keeps the velocity.
              if (velocity < 0) position = maxPos;
            } else {
              return;
            }
            break;
          case 9:
            // clamp and stop
            position = minPos;
            if (notifyListener(9)) {
              velocity = 0;
            } else {
              return;
            }
            break; 
        }
      } else {
        // normal top bounce
        position = minPos;
        // Reflecting the velocity sends the scroller back up into range.
        velocity = Math.abs(velocity);
        if (!notifyListener(1)) return;
      }
    } else if (position >= maxPos && velocity > 0) {
      bounceCount++;
      if (bounceCount > maxBounces && maxBounces != 127) {
        // bounce limit is set, check for reset behavior
        switch (flags) {
          default:
            // reset values
            maxPos = BaseGameCanvas.fixedMax;
            if (!notifyListener(10)) return;
            break;
          case 7:
            // wrap around
            if (notifyListener(7)) {
              if (velocity > 0) position = minPos;
            } else {
              return;
            }
            break;
          case 9:
            // clamp and stop
            position = maxPos;
            if (notifyListener(9)) {
              velocity = 0;
            } else {
              return;
            }
            break;
        }
      } else {
        // normal bottom bounce
        position = maxPos;
        velocity = 0 - velocity;
        if (!notifyListener(0)) return;
      }
    }
    // Position changes are written to the sprite only here and in jumpToEdge.
    applyValue();
  }

  /** Apply computed position to the owner sprite's public position values. */
  private final void applyValue() {
    // The rounded value is cached so the next move can detect changes made to the sprite by other
    // code.
    roundedPosition = BaseGameCanvas.fixedToRoundedInt(position);
    if (getValue(5) == 15) {
      owner.position[0] = roundedPosition;
    } else {
      owner.position[1] = roundedPosition;
    }
  }

  /**
   * Returns internal scroller values depending on the requested key.
   *
   * @param key the property key to inspect
   * @return the requested value or -1 if unsupported
   */
  public int getValue(int key) {
    switch (key) {
      case 3:
        // Key 3 reads velocity rounded to whole pixels, matching setValue(3), which takes whole
        // pixels.
        return BaseGameCanvas.fixedToRoundedInt(velocity);
      case 2212041:
        return position;
      case 10220220:
        return velocity;
      case 10220222:
        return maxBounces;
      default:
        return super.getValue(key);

    }
  }

  /**
   * Update internal scroller values and clamp limits.
   *
   * @param key the property key to set
   * @param val the value to apply (may be fixed point or integer depending on key)
   * @return true when the key was handled
   */
  public boolean setValue(int key, int val) {
    switch (key) {
      case 0:
        // Key 0 sets the upper limit and edge, and key 1 the lower limit and edge;
        // move reads only minPos and maxPos.
        upperLimit = val;
        maxPos = BaseGameCanvas.toFixed(val);
        return true;
      case 1:
        lowerLimit = val;
        minPos = BaseGameCanvas.toFixed(val);
        return true;
      case 3:
        // Key 3 takes whole pixels per tick; key 10220220 takes a raw fixed point velocity.
        velocity = BaseGameCanvas.toFixed(val);
        return true;
      case 905071:
        acceleration = val;
        return true;
      case 905072:
        range = val;
        return true;
      case 2212041:
        position = val;
        return true;
      case 10220220:
        velocity = val;
        return true;
      case 10220222:
        maxBounces = val;
        return true;
      default:
        // Unknown keys go to Property but the result is reported as handled regardless.
        super.setValue(key, val);
        return true;
    }
  }

  /** Clamps the scroller to either end of its configured range based on direction. */
  public final void jumpToEdge() {
    // A zero velocity goes to the lower edge.
    if (velocity > 0) {
      position = maxPos;
      applyValue();
    } else {
      position = minPos;
      applyValue();
    }
  }

}
