/*
 * Draws a string in a font, color and alignment at a point treated as its baseline, and keeps a
 * bounding box relative to that point. measure reads the font metrics, derives the horizontal
 * offset from the alignment, fills the bounds and then calls wrapText. Given a finite positive
 * width, wrapText splits the text into child TextLabels, one per line, stacked around the anchor,
 * and paint then draws the children instead of the text. Setters either measure again or pass the
 * new value down to existing children.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel implements Frame {
    private int yOffset = 0;
    private String text;
    private int wrapWidth = Integer.MAX_VALUE;
    private int textWidth = 0;
    private int xOffset = 0;
    /**
     * An extra shift added at paint; wrapText copies it to each line through applyOffset.
     */
    private int[] offset = new int[]{0, 0};
    private int baseline = 0;
    private int descent = 0;
    /**
     * Held as {x, y, width, height} relative to the anchor, so y starts at minus the baseline and
     * top padding.
     */
    private int[] bounds = new int[4];
    private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static int[] defaultColor = BaseGameCanvas.colorWhite;
    /**
     * measure and wrapText read padding as {top, left, bottom, right}.
     */
    private static int[] defaultPadding = new int[]{0, 0, 0, 0};
    /**
     * Alignment 1 ends the text at the anchor x, 2 centers it on x, and any other value starts it
     * there.
     */
    private static int defaultAlign = 2;
    private Font font;
    private int[] color;
    private int align;
    private int lineGap;
    private int[] padding;
    /**
     * Null until wrapText splits the text; after that, paint and setColor go to these children.
     */
    private Vector lines;

    public TextLabel(String text) {
        this.font = defaultFont;
        this.color = defaultColor;
        this.align = defaultAlign;
        this.lineGap = 0;
        this.padding = defaultPadding;
        this.text = text;
        this.measure();
    }

    public final void setFont(Font font) {
        this.font = font;
        this.measure();
    }

    public final void setColor(int[] color) {
        this.color = color;
        // Passes the color on to the wrapped lines so they stay in step.
        if (this.lines != null) {
            Enumeration elements = this.lines.elements();

            while (elements.hasMoreElements()) {
                ((TextLabel) elements.nextElement()).setColor(color);
            }
        }

    }

    public final boolean paint(Graphics graphics, int x, int y) {
        if (this.lines == null) {
            graphics.setFont(this.font);
            graphics.setColor(this.color[0], this.color[1], this.color[2]);
            // The baseline is subtracted so the y passed in acts as the text baseline.
            graphics.drawString(this.text, x + this.xOffset + this.offset[0], y + this.yOffset + this.offset[1] - this.baseline, Graphics.TOP | Graphics.LEFT);
        } else {
            Enumeration elements = this.lines.elements();

            while (elements.hasMoreElements()) {
                ((TextLabel) elements.nextElement()).paint(graphics, x, y);
            }
        }

        return true;
    }

    public final int[] getBounds() {
        // Returns the internal array, so a caller's changes alter the label's bounds.
        return this.bounds;
    }

    private void measure() {
        this.textWidth = this.font.stringWidth(this.text);
        this.font.stringWidth("M");
        int height = this.font.getHeight();
        this.baseline = this.font.getBaselinePosition();
        this.descent = height - this.baseline;
        switch (this.align) {
            case 1:
                this.xOffset = 0 - this.textWidth;
                break;
            case 2:
                // Centering halves the width with integer division and rebuilds it, so an odd
                // width such as 101 gives xOffset -50 and a width of 100.
                this.xOffset = 0 - this.textWidth / 2;
                this.textWidth = 0 - (this.xOffset << 1);
                break;
            default:
                this.xOffset = 0;
        }

        this.bounds[0] = this.xOffset - this.padding[1];
        this.bounds[1] = 0 - this.baseline - this.padding[0];
        this.bounds[2] = this.textWidth + this.padding[1] + this.padding[3];
        this.bounds[3] = this.baseline + this.descent + this.padding[0] + this.padding[2];
        // Re-wraps at the stored width; with the default Integer.MAX_VALUE nothing is wrapped, so
        // the child labels, which keep that default, never split again.
        this.wrapText(this.wrapWidth);
    }

    public final void wrapText(int width) {
        // Does nothing for a non-positive or Integer.MAX_VALUE width or for empty text, leaving
        // any earlier lines in place.
        if (width > 0 && width != Integer.MAX_VALUE && !this.text.equals("")) {
            this.wrapWidth = width;
            this.lines = new Vector();
            StringBuffer line = new StringBuffer();
            Vector words = new Vector();

            int index;
            StringBuffer word;
            for (index = 0; index < this.text.length(); ++index) {
                // Words are split on single spaces, so two spaces in a row yield an empty word.
                for (word = new StringBuffer(); index < this.text.length() && this.text.charAt(index) != ' '; ++index) {
                    word.append(this.text.charAt(index));
                }

                words.addElement(word.toString());
            }

            Enumeration wordEnum = words.elements();

            String current = wordEnum.nextElement().toString();
            while (true) {
                // A word joins the line while the line plus a space and the word stays narrower
                // than wrapWidth, or when the line is empty, so a word wider than the limit gets a
                // line of its own; each line's text begins with a space.
                if (this.font.stringWidth(line + " " + current) < this.wrapWidth || line.length() == 0) {
                    line.append(' ');
                    line.append(current);
                    if (wordEnum.hasMoreElements()) {
                        // a "\n" word forces a line break
                        for (current = wordEnum.nextElement().toString(); current.equals("\n"); current = wordEnum.nextElement().toString()) {
                            this.lines.addElement(new TextLabel(line.toString()));
                            line = new StringBuffer();
                            if (!wordEnum.hasMoreElements()) {
                                break;
                            }
                        }

                        if (current != null) {
                            continue;
                        }
                    } else {
                        current = null;
                    }
                }

                this.lines.addElement(new TextLabel(line.toString()));
                if (current == null) {
                    break;
                }

                line = new StringBuffer();
            }

            int lineHeight = this.descent + this.baseline;
            // Lines are centered on the anchor: three lines of height 20 start at -30, -10 and 10.
            int lineY = 0 - lineHeight * this.lines.size() / 2;
            Enumeration lineEnum = this.lines.elements();

            while (lineEnum.hasMoreElements()) {
                TextLabel label = (TextLabel) lineEnum.nextElement();
                label.yOffset = lineY;
                // setFont measures with the child's default alignment, so measure runs again once
                // align is copied.
                label.setFont(this.font);
                label.align = this.align;
                label.measure();
                label.setColor(this.color);
                lineY += lineHeight;
            }

            switch (this.align) {
                case 1:
                    this.bounds[0] = 0 - this.wrapWidth;
                    break;
                case 2:
                    this.bounds[0] = 0 - this.wrapWidth / 2;
                    break;
                default:
                    this.bounds[0] = 0;
            }

            this.bounds[0] -= this.padding[1];
            this.bounds[1] = 0 - lineHeight * this.lines.size() / 2 - this.baseline - this.padding[0];
            // The width is the wrap width, not the widest line.
            this.bounds[2] = this.wrapWidth + this.padding[1] + this.padding[3];
            this.bounds[3] = lineHeight * this.lines.size() + this.padding[0] + this.padding[2];
            this.applyOffset();
        }

    }

    private void applyOffset() {
        if (this.lines != null) {
            Enumeration elements = this.lines.elements();

            while (elements.hasMoreElements()) {
                TextLabel label = (TextLabel) elements.nextElement();
                label.offset[0] = this.offset[0];
                label.offset[1] = this.offset[1];
            }

        }
    }
}
