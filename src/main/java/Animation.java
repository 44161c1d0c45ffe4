import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation represents a sequence of animation frames that can form part of a
 * Sprite.<br>
 * <p>
 * An Animation can loop, bounce back and forth and be limited to a number of
 * loops.<br>
 * <p>
 * You can adjust the animations <b>play order</b>.<br>
 * <p>
 * The Animation keeps the combined bounds of its frames and a region that
 * defaults to those bounds.
 */
public final class Animation  {
	
	/** The default frame used by the byte constructor. */
	private static Frame defaultElement = new BoxElement();
	/** Constant representing an empty animation singleton instance. */
	static Animation empty= new Animation((byte) 0);

  /** The frames composing this animation. */
  private Frame[] frames = new Frame[0];

	/** The index of the current frame in the `frames` array. */
  private int index = 0;
	/** Sub-index used when playing sequences of frames. */
  private int subIndex = 0;
	/** Flag indicating whether the animation is held on its current frame. */
  boolean frozen = false;
	/** Number of completed loops for the current animation playback. */
  private transient int loopCount = 0;
	/** Number of frames to wait between advancing to the next frame. */
  private int delay = 1;
	/** Current playback mode (0 loop, 1 bounce, 2 sequence). */
  private int mode = 0;
	/** Maximum number of loops allowed. Use 65535 to represent infinite looping. */
  private transient int maxLoops = 65535;
	/** Playback direction (3 forward, 4 reverse). */
  private transient int direction = 3;
	/** Internal frame counter used to implement frame delays. */
  private transient int frameCounter = 0;
	/** Whether the animation is currently running. */
  private transient boolean running = true;
	/** Last time tick to avoid advancing multiple times within the same tick. */
  private transient int lastTick;
	/** Parent Animation container. */
  Animation parent = null;
	/** When true, the animation is considered valid and advancing. */
  private boolean ok=true;
	/** Cached bounds for the animation frames. */
  private int[] bounds;

 /** The rectangular region used when drawing this animation (x,y,w,h). */
  int [] region=new int[4];
    
  /**
   * Constructs an Animation holding the default frame.
   *
   * @param dummy ignored
   */
  public Animation(byte dummy){
      // All byte-constructed animations share one default BoxElement frame.
      this(defaultElement);
  }
     
	/**
	 * Constructs an Animation with a single frame showing the image.
	 *
	 * @param image source image
	 */
	public Animation(Image image) {
		this(new ImageSprite(image, (byte) 0));
	}

	/**
	 * Constructs an Animation from an Image using the supplied cell size and
	 * default layout patterns.
	 *
	 * @param image source image containing frames
	 * @param ofx x offset of the first cell in the image
	 * @param ofy y offset of the first cell in the image
	 * @param w cell width in pixels
	 * @param h cell height in pixels
	 * @param numf number of frames to extract
	 */
	public Animation(Image image, int ofx, int ofy, int w, int h, int numf) {
		this(image, ofx, ofy, w, h, numf, 15, 127);
	}

	/**
	 * Constructs an Animation from an Image using the supplied cell size, layout
	 * orientation and optional wrap.
	 *
	 * @param image source image containing frames
	 * @param ofx x offset of the first cell in the image
	 * @param ofy y offset of the first cell in the image
	 * @param w cell width in pixels
	 * @param h cell height in pixels
	 * @param numf number of frames to extract
	 * @param orientation layout orientation (15 rows or 16 columns)
	 * @param wrap number of frames before wrapping to the next row/column (127 for no wrap)
	 */
	public Animation(Image image, int ofx, int ofy, int w, int h, int numf, int orientation, int wrap) {
		int x = ofx, y = ofy;
    for (int i = 0; i < numf; i++) {
			// Every wrap frames the layout starts a new row or column. Example: wrap 4,
			// orientation 15, w 16, h 16 places frame 4 at (ofx, ofy+16).
			if(wrap != 127 && i > 0 && i % wrap == 0) { //this block will kick in after every wrap amount is reached
        switch (orientation) {
					case 15:
            x = ofx;
            y += h;
            break;
					case 16:
            y = ofy;
            x += w;
            break;
        }
      }
			// Each cell gets its own rectangle from makeRect; the shared image is not copied.
		  addFrame(new ImageSprite(0, 0, image, BaseGameCanvas.makeRect(x, y, w, h), null));
      // Orientation 15 steps along x, 16 along y; any other value stacks every frame on the same
      // cell.
      switch (orientation) {
				case 15:
          x += w;
          break;
				case 16:
          y += h;
          break;
      }
		}
	}

	/**
	 * Constructs an Animation with a supplied Frame as the initial frame,
	 * refreshing bounds and region information.
	 *
	 * @param e the first Frame to add
	 */
	public Animation(Frame e) {
		addFrame(e);
		computeBounds();
		// The region starts equal to the frame bounds because it is still zero sized.
		syncRegion();
	}

	/**
	 * Default constructor creates an empty Animation ready to receive frames.
	 */
	public Animation() {
        computeBounds();
	}
        
        
 /**
  * Paint the current frame of this animation to the provided Graphics
  * context at the supplied offset.
  *
  * @param g the graphics context to draw into
  * @param ofx X offset in pixels
  * @param ofy Y offset in pixels
  * @return false once the loop limit has ended the animation, else true
  */
 public final boolean paint(Graphics g,int ofx,int ofy){
	   // 65535 marks an animation that ran out of loops; it must be checked before indexing
	   // frames.
	   if(index == 65535){
        return false;
      }
   	  if(!running){
      return true;
      }
    // An empty frames array with index 0 throws here.
    frames[index].paint(g, ofx,ofy);
   return true;
  }

 /** Sets the frozen flag. */
 public final void freeze(){
    // refresh also overwrites the flag.
    frozen=true;
  }

    
 /**
  * Return the Frame at the specified index.
  * @return the Frame
  */
 public final Frame getFrame(int i){
     return  frames[i];
    }
 /** Clears the frozen flag. */
 public final void unfreeze(){
    frozen=false;
  }
 /** Set the repetition mode for this animation. */
 public final void setMode(int mode) {
     this.mode=mode;
 }
 /** Return the current frame index. */
 public final int getIndex() {
     return index;
 }

 /** Return the Frame currently selected by the index, or null if none. */
 public final Frame getCurrentFrame(){
     if(frames!=null && index < frames.length &&   index>=0)
     return frames[index];
     else
     return null;
 }
 /**
  * Directly set the current frame of the Animation; out of range values are ignored.
  * @param i the new frame index
  */
 public final void setIndex(int i){
  // Out of range indexes are ignored, which also keeps the 65535 end marker from being set here.
  if (i >= 0 && i <= frames.length - 1) {
        index = i;
  }
 }

 /** Add a frame to the list and refresh bounds. */
 public final void addFrame(Frame f) {
     // The array is replaced rather than changed in place, so an Animation sharing the old array
     // through copy is not affected.
     Frame []newarray=new Frame[frames.length+1];
     System.arraycopy(frames, 0, newarray, 0, frames.length);
     newarray[frames.length]=f;
     frames=newarray;
     refresh();
 }

 /** Recompute bounds and region for the animation frames and update the frozen flag. */
private final void refresh() {
     computeBounds();
     syncRegion();
     // A single frame animation counts as frozen because it has nothing to advance.
     if (frames.length == 1) {
        frozen = true;
     } else {
        frozen = false;
    }
   }

 /** Reset the animation to the first frame and clear loop state. */
 public final void reset() {
        index = 0;
     subIndex = 0;
    loopCount = 0;
 }
 /** Set a parent Animation for hierarchical use. */
 public final void setParent(Animation parent) {
     this.parent = parent;
 }

 /**
  * Increment the animation state. The <code>lastTick</code> parameter makes
  * sure the animation is only incremented once during a tick and not once per
  * call.
  * @param tick the current game tick
  * @return true if animation can advance for this tick
  */
	final boolean advance(int tick) {
    // Frames only advance when the canvas frame counter is zero, and only once per distinct tick
    // even if several sprites share this animation.
    if (BaseGameCanvas.frameCounter == 0 && lastTick != tick) {
        lastTick = tick;
			frameCounter++;
      // With delay d the index moves once every d accepted ticks. Example: delay 3 advances on
      // every third tick.
      if (frameCounter < delay) {
        return true;
      }
      frameCounter = 0;
      switch(mode){
        case 0:
          // loop
          index++;
				if (index >= frames.length) {
          index = 0;
            // 65535 loops means unlimited; otherwise the index is parked on the end marker and
            // later calls return false.
            if (++loopCount >= maxLoops && maxLoops!=65535) {
                index = 65535;
                ok=false;
                return false;
            }
        }
          break;
          case 1:
          // bounce back and forth
        switch (direction) {
            case 3:
					if (index >= frames.length - 1) {
						// At the last frame the next index is the one before it, or 0 when fewer
						// than three frames exist.
						index = frames.length - 2 > 0 ? frames.length - 2 : 0;
						direction = 4;
                } else {
						index++;
                }
                break;
					case 4:
					if (index <= 0) {
						index = frames.length >= 2 ? 1 : 0;
						direction = 3;
                    // A bounce loop counts only when the reverse pass reaches frame 0.
                    if (++loopCount >= maxLoops && maxLoops!=65535) {
                        index = 65535;
                        ok=false;
                        return false;
                    }
					} else {
						index--;
                }
                break;
          }
          break;
				case 2:
					// sequence
					subIndex++;
					if (subIndex >= ((Object[]) null).length) {
						subIndex = 0;
						if (++loopCount >= maxLoops && maxLoops != 65535) {
							index = 65535;
							ok = false;
							return false;
                }
					}
					index = ((int[]) null)[subIndex];
                break;
        }
			return true;
    } else {
			// On ticks that do not advance this reports whether the loop limit has ended the
			// animation.
			return ok;
    }

  }
  /** Return the underlying frames for this animation. */
  public final Frame[] getFrames(){
      return frames;
  }

  /** Set loop count and normalize index if out of range. */
  public final void setLoops(int loops) {
      this.maxLoops=loops;
      loopCount=0;
      // Resetting the loop count keeps an index in range; the 65535 end marker is replaced by
      // frame 0 here.
      if (index > frames.length - 1 || index<0) {
            direction = 3;
            index = 0;
        }
    }

  /** Set the frame delay in frames (each frame waits this many game ticks). */
  public final void setDelay(int delay) {
      this.delay = delay;
    }
    
  /** Set the playback direction to reverse. */
  public final void reverse() {
      this.direction=4;
    }

  /** Return whether the animation is held on its current frame. */
  public final boolean isFrozen() {
      return frozen;
  }

  /**
   * Sets the region for this animation.
   * @param r the region array x,y,w,h
   */
  public final void setRegion(int [] r){
      System.arraycopy( r, 0, region, 0, 4);
  }

  /** Copies the bounds into the region while the region has no size. */
  public final  void syncRegion() {
  	// Once a region has a size it is kept across frame changes; only an empty region follows the
  	// bounds.
  	if(region[2]==0 && region[3]==0){
      System.arraycopy( getBounds(), 0, region, 0, 4);
    }
  }



	public final int[] getBounds() {
		if (bounds == null)
			return null;
		return bounds;
	}

	public final void setBounds(int[] b) {
		// Writes into the existing array, so the bounds array returned by getBounds changes too.
		bounds[0] = b[0];
		bounds[1] = b[1];
		bounds[2] = b[2];
		bounds[3] = b[3];
	}
	
	private final void computeBounds() {
		if (bounds == null)
			bounds = new int[4];
		// No frames gives a zero sized box at the origin.
		if (frames.length == 0) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
			return;
		}
		Frame frame = frames[0];
		int[] frameBounds = null;
		int[] firstBounds = frame.getBounds();
		// If the first frame has no bounds, the previous bounds are kept unchanged.
		if (firstBounds == null)
			return;
		bounds[0] = firstBounds[0];
		bounds[1] = firstBounds[1];
		bounds[2] = firstBounds[2];
		bounds[3] = firstBounds[3];
		for (int i = 1; i < frames.length; i++) {
			frame = frames[i];

			frameBounds = frame.getBounds();
			// grow the box so that it encloses
			// the bounds of all frames
			if (frameBounds[0] < bounds[0]) {
				bounds[2] += (bounds[0] - frameBounds[0]);
				bounds[0] = frameBounds[0];
			}
			if (frameBounds[1] < bounds[1]) {
				bounds[3] += (bounds[1] - frameBounds[1]);
				bounds[1] = frameBounds[1];
			}
			// The far edge is widened to reach the frame's right or bottom side.
			if (frameBounds[0] + frameBounds[2] - bounds[0] > bounds[2]) {
				bounds[2] = (frameBounds[0] + frameBounds[2] - bounds[0]);
			}
			if (frameBounds[1] + frameBounds[3] - bounds[1] > bounds[3]) {
				bounds[3] = (frameBounds[1] + frameBounds[3] - bounds[1]);
      }
  }
     
  }

 /**
  * Remove all frames from this Animation.
	 */
	public final void clearFrames() {
	  // The shared empty instance is never cleared.
	  if (this == empty)
		return;
	  for (int i = 0; i < frames.length; i++)
		frames[i] = null;
	  frames = new Frame[0];
	  computeBounds();
	  refresh();
  }

 /**
  * Create a new Animation based on this one.
  * @return a new Animation sharing this one's frames.
  */
 public final Animation copy() {
		// The byte constructor builds with the default frame, which is then replaced by this
		// animation's frames.
		Animation animation = new Animation((byte) 0);
     animation.index=0;
     // The frames array is shared, not copied; changes to the frames themselves are seen by both.
     animation.frames=frames;
     animation.refresh();
     animation.delay=delay;
     animation.mode=mode;
     // setLoops runs before setIndex so the copy starts at frame 0, then moves to this animation's
     // index if it is in range.
     animation.setLoops(this.maxLoops);
     animation.parent=this.parent;
     animation.setIndex(this.index);
     return animation;
 }
}
