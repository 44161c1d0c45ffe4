/**
 * Oscillates a sprite's position along one axis as centre + amplitude * sin(angle)
 * and notifies the sprite's listener at turning points and when the threshold is crossed.
 */

public final class ValueOscillator extends Property {
    // ---------------------------------------------------------------------------------------------

    // angle in degrees, fixed-point

    private int angle = 0;

    // last value
    private int lastValue = Integer.MAX_VALUE;

    /**
     * This is the sign of the last step in whole units. It is zeroed by resetPosition() so the
     * first move after a change reports no turning point.
     */
    private int lastDelta;

    // speed added to the angle after each step, fixed-point
    private int speed = 0;

    // centre of the oscillation, fixed-point
    private int center;

    // crossing this value notifies the listener
    private int threshold;

    // ---------------------------------------------------------------------------------------------

    /**
     * Creates a new ValueOscillator for the given sprite.
     *
     * @param owner
     *            the sprite whose position is to be oscillated.
     */
    public ValueOscillator( final Sprite owner ) {
        // Type 15 drives position[0] (x); any other type drives position[1] in move() and
        // resetPosition().
        super(owner, 15);
        this.angle = 0;
        // The centre is kept in fixed-point, while the threshold is in whole sprite units, so both
        // start at the sprite's current x.
        this.center = BaseGameCanvas.toFixed(super.owner.position[0]);

        this.threshold=super.owner.position[0];
        this.amplitude = 0;

        this.resetPosition();

    }

    private int amplitude; //amplitude parameter, fixed-point


    private int position;


    public final boolean setValue(final int code, final int value) {

        switch (code) {

            // set speed in degrees
            case 3:
                // Case 3 takes whole degrees and converts them. Case 10220220 stores a value that
                // is already fixed-point.
                this.speed = BaseGameCanvas.toFixed(value);
                return true;

            // set threshold value, the value where threshold callback is done
            case 703031:
                // The same value is stored in two scales: whole units for the crossing test and
                // fixed-point for the centre.
                this.threshold = value;
                this.center = BaseGameCanvas.toFixed(value);
                this.lowerLimit = BaseGameCanvas.fixedToInt(this.center - this.amplitude);
                this.upperLimit = BaseGameCanvas.fixedToInt(this.center + this.amplitude);
                this.resetPosition();
                return true;


            // set angle in degrees
            case 1022021:
                // The value is taken modulo 360 before conversion, so 370 becomes 10 degrees. A
                // negative value stays negative, so -30 stays -30.
                this.angle = BaseGameCanvas.toFixed(value % 360);
                this.resetPosition();
                return true;


            //set amplitude
            case 1022022:
                this.amplitude = value;

                this.lowerLimit = BaseGameCanvas.fixedToInt(this.center - this.amplitude);
                this.upperLimit = BaseGameCanvas.fixedToInt(this.center + this.amplitude);
                this.resetPosition();
                return true;

                // set oscillation center
            case 1022023:
                // The value arrives in fixed-point, so the threshold is derived from it in whole
                // units.
                this.center = value;
                this.threshold = BaseGameCanvas.fixedToInt(value);

                this.lowerLimit = BaseGameCanvas.fixedToInt(this.center - this.amplitude);
                this.upperLimit = BaseGameCanvas.fixedToInt(this.center + this.amplitude);
                this.resetPosition();
                return true;

                // set speed of oscillation, fixed-point
            case 10220220:
                this.speed =value;
                return true;

        }


        return super.setValue(code, value);
    }


    public final int getValue(final int code) {
        switch (code) {

            case 3:
                return BaseGameCanvas.fixedToInt(this.speed);

            // threshold, taken from the centre
            case 703031:

                // This is read back from the centre, not from the stored threshold field.
                return BaseGameCanvas.fixedToInt(this.center);

            case 1022021:
                return BaseGameCanvas.fixedToInt(this.angle);

            case 1022022:
                return this.amplitude;

            case 1022023:
                return this.center;

            case 1411021:
                return this.position;

        }

        return super.getValue(code);
    }


    public final void move() {
        final int radians = BaseGameCanvas.degreesToRadians(this.angle);
        final int sin = BaseGameCanvas.fixedSin(radians);
        final int mul = BaseGameCanvas.fixedMul(this.amplitude, sin);
        this.position = this.center + mul;
        int fixedInt = BaseGameCanvas.fixedToRoundedInt(this.position);

        // The angle advances after the position is computed, so this step uses the angle from
        // before the increment. It wraps at 360 degrees so it cannot overflow.
        this.angle = (this.angle + this.speed) % BaseGameCanvas.toFixed(360);

        if (super.owner.listener != null) {

            // Events fire only while the sprite still sits where this oscillator last put it. If
            // something else moved it, no event is sent.
            if ((super.type == 15 && lastValue == super.owner.position[0]) || (super.type == 16 && lastValue == super.owner.position[1])) {
                // turning point after moving down
                if (this.lastDelta < 0 && (fixedInt - lastValue >= 0)) {

                    // If the listener returns false, the step is abandoned: the sprite position,
                    // lastDelta and lastValue keep their old values.
                    if (!super.owner.listener.onEvent(super.owner, super.type, 1))
                        return;
                }
                // turning point after moving up
                else if (this.lastDelta > 0 && (fixedInt - lastValue <= 0)) {
                    if (!super.owner.listener.onEvent(super.owner, super.type, 0))
                        return;
                }
                else {
                    // The threshold crossing is tested only when no turning point was reported on
                    // this step.
                    if (((lastValue < this.threshold && fixedInt >= this.threshold)
                            || (lastValue > this.threshold && fixedInt <= this.threshold))) {

                        if (!super.owner.listener.onEvent(super.owner, super.type, 703031))
                            return;
                    }
                }
            }

        }

        // This is measured against the previous rounded value. Set the sprite position and
        // lastValue only afterwards.
        this.lastDelta = fixedInt - this.lastValue;


        if (super.type == 15) {
            super.owner.position[0] = fixedInt;
        }

        else {
            super.owner.position[1] = fixedInt;
        }


        this.lastValue = fixedInt;
    }


    /**
     * This recomputes the position from the current parameters without advancing the angle, then
     * clears lastDelta.
     */
    private final void resetPosition() {
        final int radians = BaseGameCanvas.degreesToRadians(this.angle);
        final int sin = BaseGameCanvas.fixedSin(radians);
        final int mul = BaseGameCanvas.fixedMul(this.amplitude, sin);
        this.position = this.center + mul;
        int fixedInt = BaseGameCanvas.fixedToRoundedInt(this.position);

        // now we need to set the sprite position


        if (super.type == 15) {
            super.owner.position[0] = fixedInt;
        }

        else {
            super.owner.position[1] = fixedInt;
        }


        this.lastValue = fixedInt;
        this.lastDelta = 0;
    }


    static {
        // The trig table is filled once per class load, before any instance calls fixedSin().
        BaseGameCanvas.initTrigTable();
    }
}
