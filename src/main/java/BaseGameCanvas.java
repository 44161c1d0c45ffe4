/*
 * Runs a MIDP game loop on its own thread. The platform key and pointer callbacks only record
 * events; each tick of run() drains them, updates key states, handles show and hide, steps the
 * SpriteGroup renderer, calls the subclass's updateFrame and repaints through paint(), optionally
 * paced by a timer set with setFrameRate. Much of the state is static and shared through the last
 * canvas constructed, including the screen size, the clip rectangle and the random generator.
 * startGame must follow construction, and stopGame ends the loop, after which onStop runs on the
 * game thread. Helpers for 12-bit fixed-point math, rectangles, colors and image loading sit
 * alongside.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseGameCanvas extends Canvas implements Runnable {
    private static int version = 16;
    private boolean hidePending;
    private boolean showPending;
    public static long lastUpdateTime = 0L;
    private static boolean painting = false;
    private static int frameIndex;
    /**
     * When non-null, this is the clip for the next paint only: paint clears it afterwards, and
     * while it is set repaintScreen requests the whole canvas instead of clipRect.
     */
    public int[] clipOverride;

    public static boolean soundEnabled = false;
    /**
     * Integer.MIN_VALUE in the x slot means no event is waiting; the pointer callbacks fill these
     * arrays and run() consumes and resets them.
     */
    private int[] pointerDownPos = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] pointerUpPos = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] pointerDragPos = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * True once paint has applied the default clipRect; an override paint clears it so the default
     * is applied again on the next paint.
     */
    public boolean clipSet = false;
    /**
     * Held as {x, y, width, height}; the constructor sets it to the full canvas, and paint swaps
     * it out during an override paint.
     */
    public static int[] clipRect;
    /**
     * -1 means not yet measured; the constructor reads the canvas size only in that case, so a
     * value assigned before the first construction is kept.
     */
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int leftSoftKey = 0;
    public static int rightSoftKey = 0;
    public static int clearKey = 0;
    /**
     * The number of ticks between repaints: run() decrements frameCounter each tick, repaints when
     * it reaches 0 and reloads it from here, so 1 repaints every tick.
     */
    private int frameDelay = 1;
    static int frameCounter = 1;
    private static MIDlet midlet;
    public static final int[] colorBlack = new int[]{0, 0, 0};
    public static final int[] colorWhite = new int[]{255, 255, 255};
    private Thread gameThread;
    private int tickCount = 0;
    /**
     * Frames per second set by setFrameRate; 0 means run() never waits after a repaint.
     */
    private int fpsLimit = 0;
    public static BaseGameCanvas instance;
    private boolean running = false;
    public boolean suspended = false;
    public static String resourcePrefix = "/";
    private SpriteGroup renderer;
    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    public static GameScene gameScene;
    private static Graphics currentGraphics;
    private static Random random = null;
    private Timer timer;
    /**
     * Passed to renderer.step each tick; as a byte it wraps from 127 to -128.
     */
    byte frameNumber = 1;
    /**
     * Indexed both by raw key code and by mapped game action, since run() sets both for each
     * event; codes outside 0..99 are not tracked.
     */
    private boolean[] keyStates = new boolean[100];
    private int eventCount = 0;
    /**
     * Holds at most 9 events per tick, because the handlers stop at eventCount 9, so the last slot
     * stays 0; presses are stored negated and releases as they are.
     */
    private int[] keyQueue = new int[10];
    private int[] pendingKeyQueue = new int[10];
    private int[] processedKeyQueue = new int[10];
    /**
     * The number of fraction bits in fixed-point values; 12 makes 1.0 equal 4096, and the static
     * block derives the other fixed-point constants from it.
     */
    private static int fixedShift = 12;
    private static int roundingOffset;
    private static int fractionPrecision;
    private static int decimalDivisor;
    public static final int fixedOne;
    public static final int fixedTwo;
    public static final int fixedHalf;
    public static final int fixedMax;
    public static final int fixedMin;
    private static int fixedTwoPi;
    private static int fixedHalfPi;
    private static int fixedRangeLimit;
    /**
     * Stays null until initTrigTable runs, so fixedSin needs initTrigTable called first.
     */
    private static int[] quarterWaveTable;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void setMidlet(MIDlet midlet) {
        BaseGameCanvas.midlet = midlet;
    }

    public BaseGameCanvas(MIDlet midlet, int clipX, int clipY) {
        System.out.println("MEAT Version " + version);
        instance = this;
        // This is a call from the superclass constructor, so the subclass's field initializers
        // have not run yet, and screenWidth, canvasWidth and clipRect still hold their earlier
        // values.
        gameScene = createInitialScene();
        frameIndex = 0;
        this.setFullScreenMode(true);
        if (screenWidth == -1) {
            screenWidth = this.getWidth();
        }

        if (screenHeight == -1) {
            screenHeight = this.getHeight();
        }

        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        // A null midlet leaves any earlier static MIDlet in place.
        if (midlet != null) {
            setMidlet(midlet);
        }

        clipRect = new int[]{0, 0, canvasWidth, canvasHeight};
        this.renderer = new SpriteGroup();
        // Makes the very first tick of run() repaint, since it decrements this to 0.
        frameCounter = 1;
    }

    public final void setBackgroundColor(int[] rgb) {
        this.renderer.setColor(rgb);
    }

    public final void startGame() {
        this.running = true;
        // init runs on the caller's thread and finishes before the game thread exists; running is
        // set first so the loop that thread enters keeps going.
        this.init();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final SpriteGroup getRenderer() {
        return this.renderer;
    }

    public final void addLayer(Sprite sprite) {
        this.renderer.add(sprite);
    }

    public final void removeLayer(Sprite sprite) {
        this.renderer.remove(sprite);
    }

    public final void run() {
        while (this.running) {
            // Rotates the queues: the events gathered last tick become the ones processed now, and
            // the pending queue, which nothing else writes, clears the live queue. The key handlers
            // hold the same lock, so no event lands in the middle of this.
            synchronized (this) {
                System.arraycopy(this.keyQueue, 0, this.processedKeyQueue, 0, 10);
                System.arraycopy(this.pendingKeyQueue, 0, this.keyQueue, 0, 10);
                this.eventCount = 0;
            }

            int index;
            // Stops at the first 0 slot, which the rotation leaves after the last event of the
            // tick.
            for (index = 0; index < 10 && this.processedKeyQueue[index] != 0; ++index) {
                int gameAction;
                // negative entries are presses, positive ones releases
                if (this.processedKeyQueue[index] < 0) {
                    // onKeyDown gets the queued value, which is the raw code or, for soft keys and
                    // low codes, an action already mapped by keyPressed.
                    gameAction = 0 - this.processedKeyQueue[index];
                    if (gameAction < this.keyStates.length && gameAction >= 0) {
                        this.onKeyDown(gameAction);
                        this.keyStates[gameAction] = true;
                        gameAction = this.getGameAction(gameAction);
                        if (gameAction > 0) {
                            this.keyStates[gameAction] = true;
                        }
                    }
                } else {
                    gameAction = this.processedKeyQueue[index];
                    if (gameAction < this.keyStates.length && gameAction >= 0) {
                        // A release clears the same two entries as its press but calls no handler.
                        this.keyStates[gameAction] = false;
                        gameAction = this.getGameAction(gameAction);
                        if (gameAction > 0) {
                            this.keyStates[gameAction] = false;
                        }
                    }
                }
            }

            // Touches stored since the last tick go to the game on this thread, like the keys: a
            // drag at once, a press only with its release, since a press clears the drag flag and
            // would stop the drag that follows it from carrying the piece a tap picked up.
            if (this.pointerDragPos[0] != Integer.MIN_VALUE) {
                this.onPointer(408032, this.pointerDragPos[0], this.pointerDragPos[1]);
                this.pointerDragPos[0] = Integer.MIN_VALUE;
            }
            if (this.pointerUpPos[0] != Integer.MIN_VALUE) {
                this.onPointer(408031, this.pointerDownPos[0], this.pointerDownPos[1]);
                this.onPointer(408033, this.pointerUpPos[0], this.pointerUpPos[1]);
                this.pointerUpPos[0] = Integer.MIN_VALUE;
            }

            // With frameDelay 1 this reaches 0 every tick; with 3, two ticks step the game without
            // repainting and the third repaints.
            --frameCounter;
            if (this.hidePending) {
                // Clearing on hide and on show means no key stays marked down across the change.
                this.clearKeyStates();
                // onPause runs once per hide; a hide while already suspended only keeps the
                // suspension.
                if (!this.suspended) {
                    this.onPause();
                }

                this.suspended = true;
                this.hidePending = false;
            }

            if (this.showPending) {
                this.clearKeyStates();
                long now = System.currentTimeMillis();
                // While lastUpdateTime is still its initial 0, the first show while not suspended
                // always takes this branch, because the clock is far past 15000 ms; it stamps the
                // time and pauses, leaving suspended false.
                if (!this.suspended && now - lastUpdateTime > 15000L) {
                    lastUpdateTime = now;
                    this.onPause();
                } else {
                    this.suspended = false;
                    this.onResume();
                }

                this.showPending = false;
            }

            // The game updates only while visible and not suspended, but the repaint below still
            // runs on its schedule.
            if (!this.suspended && this.isShown()) {
                ++this.tickCount;
                this.renderer.step(this.frameNumber);
                this.updateFrame();
            }

            if (frameCounter == 0) {
                this.repaintScreen();
                // With a frame rate set, the loop sleeps after each repaint until notified;
                // setFrameRate(0) and stopGame call notifyAll to release it, and an interrupt just
                // lets the loop go on.
                if (this.fpsLimit != 0) {
                    synchronized (this) {
                        try {
                            // checked again under the lock, so a stopGame that ran since the
                            // check above is not waited through
                            if (this.fpsLimit != 0) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                }

                frameCounter = this.frameDelay;
            }

            ++this.frameNumber;
        }

        // Runs on the game thread once running is false, after the tick in progress completes.
        this.onStop();
    }

    /**
     * Synchronized so notifyAll is legal and cannot fall between the fpsLimit check and the wait
     * in run(); it returns true in every case, and the loop ends after its current tick.
     */
    public final synchronized boolean stopGame() {
        System.out.println("stop");
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.fpsLimit = 0;
        this.running = false;
        this.notifyAll();
        return true;
    }

    public void paint(Graphics graphics) {
        // painting is static, so a call arriving while another paint is in progress, on any
        // canvas, is skipped and logged, as is any paint before startGame.
        if (this.running && !painting) {
            painting = true;
            currentGraphics = graphics;
            // setClip is called only on the first paint after clipSet is cleared; later paints do
            // not set a clip.
            if (!this.clipSet && this.clipOverride == null) {
                graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                this.clipSet = true;
            }

            if (this.clipOverride != null) {
                // clipRect is swapped for the override while the renderer draws, so anything
                // reading BaseGameCanvas.clipRect during this paint sees the override; it is then
                // restored.
                int[] savedClip = clipRect;
                clipRect = this.clipOverride;
                currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                this.renderer.paint(0, 0, currentGraphics);
                clipRect = savedClip;
                this.clipSet = false;
                this.clipOverride = null;
            } else {
                this.renderer.paint(0, 0, currentGraphics);
            }

            painting = false;
        } else {
            System.out.println("Not running or paint in progress " + this.running + " " + painting);
        }

    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract void init();

    public abstract void updateFrame();

    public abstract void onStop();

    public final void setFrameRate(int fps) {
        this.fpsLimit = fps;
        // Any running timer is cancelled first so only one schedule is active.
        if (this.timer != null) {
            this.timer.cancel();
        }

        // 0 removes pacing and wakes a loop already waiting, since run() no longer waits once
        // fpsLimit is 0.
        if (fps == 0) {
            this.timer = null;
            synchronized (this) {
                this.notifyAll();
            }
        } else {
            NotifyTask task = new NotifyTask(this);
            this.timer = new Timer();
            // The period is 1000 / fps ms with integer division, e.g. 30 fps gives 33 ms and 25
            // fps gives 40 ms.
            this.timer.scheduleAtFixedRate(task, 1000 / fps, 1000 / fps);
        }

    }

    public static int nextRandom(int bound) {
        // Created lazily and seeded from the clock; for a positive bound the result lies in
        // 0..bound-1, e.g. nextInt -7 with bound 5 leaves -2, returned as 2, and a bound of 0
        // returns 0 instead of dividing by zero.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        if (bound == 0) {
            return 0;
        } else {
            int value = random.nextInt() % bound;
            return value < 0 ? -value : value;
        }
    }

    public static void setRandomSeed(int seed) {
        // Creates the generator first if needed, so the seed lands on the shared instance and
        // nextRandom then repeats its sequence for the same seed.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        random.setSeed(seed);
    }

    public final void repaintScreen() {
        if (this.clipOverride != null) {
            this.repaint();
        } else {
            this.repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }

        // serviceRepaints blocks until the pending paint has run, so run() does not start its next
        // tick or its wait before the frame is drawn.
        this.serviceRepaints();
    }

    public static Image loadImage(String name) {
        Image image = null;
        try {
            System.out.println("Loading Image:" + resourcePrefix + name);
            // Tries resourcePrefix + name first; any exception is logged and falls through to the
            // archive.
            image = Image.createImage(resourcePrefix + name);
        } catch (Exception e) {
            System.out.println("Could not load image " + resourcePrefix + name);
            e.printStackTrace();
        }

        byte[] data;
        if (image == null) {
            // The archive lookup uses the bare name without resourcePrefix, and a missing entry
            // makes readResourceEntry throw to the caller.
            data = readResourceEntry(ResourceLoader.openResource("/img.dat"), name);
            image = Image.createImage(data, 0, data.length);
        }

        return image;
    }

    // Each entry: name length (short), name bytes, then two ints (bytes to skip, data length).
    static byte[] readResourceEntry(InputStream stream, String name) {
        try {
            DataInputStream dataStream = new DataInputStream(stream);

            while (true) {
                // Entries are scanned in order until a name matches; at the end of the data
                // readShort throws, and the catch rethrows that.
                short nameLength = dataStream.readShort();
                byte[] nameBytes = new byte[nameLength];
                readFully(stream, nameBytes, nameBytes.length);
                // The name bytes are decoded with the platform default encoding before comparing.
                if (name.equals(new String(nameBytes))) {
                    int skipLength = dataStream.readInt();
                    int dataLength = dataStream.readInt();
                    stream.skip(skipLength);
                    byte[] data = new byte[dataLength];
                    readFully(stream, data, data.length);
                    stream.close();
                    return data;
                }

                // A mismatch skips only the two ints, so entry headers lie back to back, and each
                // entry's data sits skipLength bytes past the end of its own header.
                stream.skip(8L);
            }
        } catch (Throwable thrown) {
            try {
                // The stream is closed on failure too, and a failure to close is ignored so the
                // original throwable is the one rethrown.
                stream.close();
            } catch (Exception e) {
                ;
            }
            // The throw keyword lets the compiler treat this path as ending; sneakyThrow never
            // returns.
            throw sneakyThrow(thrown);
        }
    }

    private static int readFully(InputStream stream, byte[] buffer, int length) {
        int total = 0;

        try {
            int read;
            // Loops because read may return fewer bytes than asked; it stops at length bytes, at
            // end of stream or on any exception, and returns the count read so far.
            while (total < length && (read = stream.read(buffer, total, length - total)) >= 0) {
                total += read;
            }
        } catch (Exception e) {
            ;
        }

        return total;
    }

    public static Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public void showNotify() {
        // Only flags the change; run() handles it on its next tick, so onPause and onResume are
        // never called from these callbacks.
        this.showPending = true;
    }

    public void hideNotify() {
        this.hidePending = true;
    }

    public final void clearKeyStates() {
        for (int index = this.keyStates.length - 1; index >= 0; --index) {
            this.keyStates[index] = false;
        }

    }

    public int getGameAction(int keyCode) {
        // Soft keys are checked first, so while leftSoftKey is still 0 a key code of 0 maps to 15.
        if (keyCode == leftSoftKey) {
            return 15;
        } else if (keyCode == rightSoftKey) {
            return 17;
        } else if (keyCode == clearKey) {
            return 16;
        } else {
            // Action values pass through unchanged, so run() can map a queued value that is
            // already an action and get the same value back.
            switch (keyCode) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                case Canvas.FIRE:
                case 15:
                case 17:
                    return keyCode;
                default:
                    switch (keyCode) {
                        // The pound and star codes keep their own values, and the digit keys 2, 4,
                        // 5, 6 and 8 become the directions and FIRE.
                        case Canvas.KEY_POUND:
                            return Canvas.KEY_POUND;
                        case Canvas.KEY_STAR:
                            return Canvas.KEY_STAR;
                        case Canvas.KEY_NUM2:
                            return Canvas.UP;
                        case Canvas.KEY_NUM4:
                            return Canvas.LEFT;
                        case Canvas.KEY_NUM5:
                            return Canvas.FIRE;
                        case Canvas.KEY_NUM6:
                            return Canvas.RIGHT;
                        case Canvas.KEY_NUM8:
                            return Canvas.DOWN;
                        default:
                            int action;
                            try {
                                // Any other code goes to the platform mapping; a result of 0 keeps
                                // the raw code, and an exception yields 0.
                                action = super.getGameAction(keyCode);
                            } catch (Exception e) {
                                return 0;
                            }

                            return action != 0 ? action : keyCode;
                    }
            }
        }
    }

    public synchronized void keyPressed(int keyCode) {
        // Holds the same lock as the queue rotation in run(). Events past the ninth in one tick
        // are dropped, and a key whose raw code is already down is not queued again.
        if (this.eventCount < 9 && !this.isKeyDown(keyCode)) {
            int action;
            try {
                action = this.getGameAction(keyCode);
                // Soft keys, and codes below 35 that map to an action, are queued as that action;
                // others are queued raw. For example, code 50 with action UP is stored as -50, and
                // run() then marks both 50 and UP.
                if (action == 15 || action == 17 || keyCode < 35 && action > 0) {
                    this.keyQueue[this.eventCount] = 0 - action;
                    ++this.eventCount;
                    return;
                }
            } catch (IllegalArgumentException e) {
                ;
            }

            // A negative code with no usable action is not queued.
            if (keyCode < 0) {
                return;
            }

            this.keyQueue[this.eventCount] = 0 - keyCode;
            ++this.eventCount;
        }

    }

    public synchronized void keyReleased(int keyCode) {
        // Uses the same mapping as keyPressed but stores a positive value; there is no isKeyDown
        // check, so a release is queued even for a key not marked down.
        if (this.eventCount < 9) {
            int action;
            try {
                action = this.getGameAction(keyCode);
                if (action == 15 || action == 17 || keyCode < 35 && action > 0) {
                    this.keyQueue[this.eventCount] = action;
                    ++this.eventCount;
                    return;
                }
            } catch (IllegalArgumentException e) {
                ;
            }

            if (keyCode < 0) {
                return;
            }

            this.keyQueue[this.eventCount] = keyCode;
            ++this.eventCount;
        }

    }

    public void onKeyDown(int keyCode) {
    }

    public void onPointer(int type, int x, int y) {
    }

    public final boolean isKeyDown(int keyCode) {
        // Codes outside 0..99 report false.
        return keyCode < this.keyStates.length && keyCode >= 0 ? this.keyStates[keyCode] : false;
    }

    public static int[] subtractColor(int[] color, int[] amount) {
        // Works on a copy and clamps each channel to 0..255, e.g. {200,100,50} minus {50,150,0}
        // gives {150,0,50}.
        int[] result = new int[3];
        System.arraycopy(color, 0, result, 0, 3);
        result[0] = result[0] - amount[0] >= 0 ? result[0] - amount[0] : 0;
        result[1] = result[1] - amount[1] >= 0 ? result[1] - amount[1] : 0;
        result[2] = result[2] - amount[2] >= 0 ? result[2] - amount[2] : 0;

        for (int index = 0; index < 3; ++index) {
            if (result[index] > 255) {
                result[index] = 255;
            }
        }

        return result;
    }

    public static final int[] unionRect(int[] first, int[] second) {
        // Rectangles are {x, y, width, height}; e.g. {0,0,10,10} and {5,5,10,10} give {0,0,15,15}.
        int left = Math.min(first[0], second[0]);
        int right = Math.max(first[0] + first[2], second[0] + second[2]);
        int top = Math.min(first[1], second[1]);
        int bottom = Math.max(first[1] + first[3], second[1] + second[3]);
        return new int[]{left, top, right - left, bottom - top};
    }

    public static final boolean rectsIntersect(int[] first, int[] second) {
        // The comparisons are strict, so rectangles that only share an edge, such as {0,0,10,10}
        // and {10,0,5,5}, do not intersect.
        return second[0] + second[2] > first[0] && second[1] + second[3] > first[1] && second[0] < first[0] + first[2] && second[1] < first[1] + first[3];
    }

    public static final int[] makeRect(int x, int y, int width, int height) {
        return new int[]{x, y, width, height};
    }

    public static final String rectToString(int[] rect) {
        return "x=" + rect[0] + ", y=" + rect[1] + ", width=" + rect[2] + ", height=" + rect[3];
    }

    public void pointerPressed(int x, int y) {
        this.pointerDownPos[0] = x;
        this.pointerDownPos[1] = y;
    }

    public void pointerReleased(int x, int y) {
        this.pointerUpPos[0] = x;
        this.pointerUpPos[1] = y;
    }

    public void pointerDragged(int x, int y) {
        this.pointerDragPos[0] = x;
        this.pointerDragPos[1] = y;
    }

    public static final int toFixed(int value) {
        // 3 becomes 12288; inputs above 524287 overflow the int.
        return value << fixedShift;
    }

    public static final int parseFixed(String text) {
        boolean negative = false;
        long fraction;
        // 45 and 46 are the character codes of '-' and '.'; the sign is removed first, so "-1.5"
        // parses as 6144 and is then negated to -6144.
        if (text.indexOf(45) == 0) {
            negative = true;
            text = text.substring(1);
        }

        int pointIndex;
        if ((pointIndex = text.indexOf(46)) >= 0) {
            String digits;
            // The fraction is padded or cut to fractionPrecision digits, which is 4 with a 12-bit
            // shift.
            for (digits = text.substring(pointIndex + 1); digits.length() < fractionPrecision; digits = digits + "0") {
                ;
            }

            if (digits.length() > fractionPrecision) {
                digits = digits.substring(0, fractionPrecision);
            }

            // For "1.5" the digits become "5000" and the fraction 5001, so the result is 4096 +
            // (5001 << 12) / 10000 = 4096 + 2048 = 6144, which is 1.5.
            fraction = Long.parseLong(digits) + 1L;
        } else {
            fraction = 0L;
            // Without a point, the whole text is the integer part.
            pointIndex = text.length();
        }

        long result = (Long.parseLong(text.substring(0, pointIndex)) << fixedShift) + (fraction << fixedShift) / decimalDivisor;
        return (int) (negative ? -result : result);
    }

    public static final int fixedToInt(int value) {
        // Works on the magnitude, so it truncates toward zero: -6144 gives -1, where a plain shift
        // would give -2.
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }

        int result = value >> fixedShift;
        return negative ? -result : result;
    }

    public static final int fixedToRoundedInt(int value) {
        boolean negative = false;
        if (value < 0) {
            negative = true;
            value = -value;
        }

        int result;
        // Rounds up only when the fraction is above half: 6144 (1.5) gives 1 and 6145 gives 2, and
        // negatives round the same way on the magnitude.
        if ((value & (fixedOne - 1)) > fixedHalf) {
            result = (value >> fixedShift) + 1;
        } else {
            result = value >> fixedShift;
        }

        return negative ? -result : result;
    }

    public static final int fixedMul(int first, int second) {
        // Multiplies in long, adds roundingOffset (2047) and shifts back, e.g. 6144 * 8192 (1.5 *
        // 2.0) gives 12288, which is 3.0.
        return (int) ((long) first * second + roundingOffset >> fixedShift);
    }

    public static final int fixedDiv(int dividend, int divisor) {
        // Shifts the dividend by 24 bits so the quotient keeps 12 extra fraction bits, then rounds
        // them away as fixedMul does; e.g. fixedDiv(4096, 8192) gives 2048, which is 0.5. A zero
        // divisor throws ArithmeticException.
        return (int) (((long) dividend << (fixedShift << 1)) / divisor + roundingOffset >> fixedShift);
    }

    public static void initTrigTable() {
        // Built once, with 91 entries indexed by whole degrees 0 to 90 in 12-bit fixed point, read
        // through cosLookup.
        if (quarterWaveTable == null) {
            quarterWaveTable = new int[]{
                    4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065,
                    4056, 4045, 4034, 4021, 4006, 3991, 3974, 3956,
                    3937, 3917, 3895, 3873, 3849, 3824, 3797, 3770,
                    3742, 3712, 3681, 3649, 3616, 3582, 3547, 3511,
                    3473, 3435, 3395, 3355, 3314, 3271, 3228, 3183,
                    3137, 3091, 3044, 2995, 2946, 2896, 2845, 2793,
                    2741, 2687, 2632, 2578, 2521, 2465, 2407, 2349,
                    2290, 2231, 2170, 2109, 2048, 1986, 1923, 1859,
                    1795, 1731, 1666, 1600, 1534, 1468, 1401, 1333,
                    1266, 1197, 1129, 1060, 991, 921, 851, 781,
                    711, 641, 570, 499, 428, 357, 285, 214,
                    142, 71, 0
            };
        }

    }

    private static int cosLookup(int degrees) {
        int shiftDelta;
        // Rescales the 12-bit entry to fixedShift bits; with the shift at 12 the entry is returned
        // unchanged. degrees must lie within 0..90.
        return (shiftDelta = 12 - fixedShift) < 0 ? quarterWaveTable[degrees] << -shiftDelta : quarterWaveTable[degrees] >> shiftDelta;
    }

    // 12867 is pi in 12-bit fixed point
    public static final int fixedSin(int angle) {
        // For an angle of 0, reduced starts at -6433 and wraps up to 19301; that is past half pi,
        // so it becomes 6434 with negate set. 6434 / 12867 is about 0.5, giving 90 degrees and
        // table entry 0, so the result is 0.
        boolean negate = false;
        int reduced;
        // Shifts the angle by half pi and wraps it into the range fixedHalfPi..fixedRangeLimit, so
        // sine is read from the cosine table.
        for (reduced = angle - fixedHalfPi; reduced < fixedHalfPi; reduced += fixedTwoPi) {
        }

        for (; reduced > fixedRangeLimit; reduced -= fixedTwoPi) {
        }

        // Past half pi, the angle is moved back by pi and the sign flipped.
        if (reduced > fixedHalfPi) {
            negate = true;
            reduced -= 12867;
        }

        if (reduced < 0) {
            reduced = -reduced;
        }

        // Converts to degrees as 180 * reduced / pi and rounds to the nearest degree; the clamp to
        // 90 keeps the index inside the table.
        int fixedDegrees = fixedMul(180 << fixedShift, fixedDiv(reduced, 12867));
        int degrees = fixedDegrees >> fixedShift;
        if (fixedMul(fixedDegrees - (degrees << fixedShift), fixedTwo) >= fixedOne) {
            ++degrees;
        }

        if (degrees > 90) {
            degrees = 90;
        }

        int result = cosLookup(degrees);
        if (negate) {
            result = -result;
        }

        return result;
    }

    public static final int degreesToRadians(int degrees) {
        // Takes fixed-point degrees: 90 << 12 gives 90 * 12867 = 1158030, which divided by 180 <<
        // 12 comes to 6433, the same as fixedHalfPi.
        return fixedDiv(fixedMul(degrees, 12867), 180 << fixedShift);
    }

    public abstract GameScene createInitialScene();

    public static Vector splitByComma(String text, char separator) {
        Vector parts = new Vector();
        if (text.length() == 0) {
            return parts;
        } else {
            int length = text.length();
            int start = 0;

            int end;
            do {
                // 44 is the character code of ','.
                if ((end = text.indexOf(44, start)) == -1) {
                    end = length;
                }

                // A field is dropped only when its comma is at index 0; other empty fields,
                // including one after a trailing comma, are kept as "". E.g. "a,b" gives "a" and
                // "b".
                if (end > 0) {
                    parts.addElement(text.substring(start, end));
                }

                start = end + 1;
            } while (end < length);

            return parts;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        int[] red = new int[]{255, 0, 0};
        int[] green = new int[]{0, 255, 0};
        int[] blue = new int[]{0, 0, 255};
        int[] cyan = new int[]{0, 255, 255};
        int[] magenta = new int[]{255, 0, 255};
        int[] yellow = new int[]{255, 255, 0};
        // Computes 2 to the power fixedShift by doubling; with 12 the loop doubles 11 times, from
        // 2 to 4096.
        int exponent = fixedShift;
        int power = 2;
        int powerOfTwo;
        if (exponent == 0) {
            powerOfTwo = 1;
        } else {
            while (--exponent > 0) {
                power <<= 1;
            }
            powerOfTwo = power;
        }
        // roundingOffset is just under half of one unit, 2047, and fractionPrecision is 4096 /
        // 1000 = 4 decimal digits, matched by decimalDivisor 10000.
        roundingOffset = powerOfTwo / 2 - 1;
        fractionPrecision = (1 << fixedShift) / 1000;
        decimalDivisor = 10000;
        fixedOne = 1 << fixedShift;
        fixedTwo = 2 << fixedShift;
        fixedHalf = fixedOne / 2;
        // fixedMax and fixedMin keep roundingOffset of headroom from the int limits.
        fixedMax = Integer.MAX_VALUE - roundingOffset;
        fixedMin = Integer.MIN_VALUE + roundingOffset;
        // With 12-bit fixed point, 12867 * 2 gives 25734 for two pi and 12867 / 2 gives 6433 for
        // half pi.
        fixedTwoPi = fixedMul(12867, fixedTwo);
        fixedHalfPi = fixedDiv(12867, fixedTwo);
        fixedRangeLimit = fixedTwoPi - fixedHalfPi;
    }
}
