import javax.microedition.lcdui.Graphics;

/**
 * TextItem is a Frame that wraps a Font to render a string with alignment,
 * optional background color and padding. It supports uppercase/lowercase
 * resolution from the Font metadata and can fill a background box.
 */
public final class TextItem extends BoxElement {

    /** The text string to be displayed (may be transformed per Font case settings). */
    private String text;
    /** The Font used to render the text. */
    private Font2 font;
    /** The alignment specification used when drawing the text. */
    private Bounds align;
    /** Padding values [left, top, right, bottom] applied around the text when color set. */
    private int[] padding;

    /**
     * Constructs a TextItem with a font, alignment, text string and padding.
     * The font is copied and the text case is adjusted to the case support in the metadata.
     *
     * @param font the source Font2 containing glyph metadata
     * @param align the Bounds alignment to use when laying out and drawing text
     * @param text the string to display (may be null which is rendered as "null")
     * @param padding optional padding array [left, top, right, bottom]; may be null
     */
    public TextItem(Font2 font, Bounds align, String text, int[] padding) {
        // Null text is replaced with the literal "null" only after the fields are set, so the case
        // checks below never see a null string.
        this.text = text;
        this.align = align;
        // copy the font
        this.font = new Font2 (font.image,
                font.cellHeight,font.gap, font.glyphWidths, font.charMap, font.accentsEnabled, font.accentOffset, font.rowWidths, font.rowGlyphCounts, font.glyphRects, font.hasUpperCase, font.hasLowerCase, font.dotlessI);
        this.padding=padding;
        if (this.text == null) this.text = "null";
        // Force font's case support by adjusting the string case if needed.
        if (!font.hasUpperCase) {
          this.text = this.text.toLowerCase();
        } else if (!font.hasLowerCase) {
          this.text = this.text.toUpperCase();
        }
        // Layout reads color from BoxElement, which is black by default here, so padding enlarges
        // the bounds unless setColor(null) ran first.
        layout();
    }

    /**
     * Internal layout routine. Computes text bounds using the font measurement,
     * applies alignment offsets and expands bounds for padding when a background
     * color is set.
     */
    private void layout(){
        int cellHeight = font.cellHeight ;
        int gap = font.gap;
        int[] b=bounds;
        // measure the text width
        font.wrapText( text, align);
        b[2]=font.maxLineWidth;
        // get height constrained by align.wrapWidth
        font.wrapText( text, align);
        // Height only grows past one line when a finite maxWidth wrapped the text. Example: 3
        // lines, spacing 2, lineHeight 10, lineGap 1 gives 2*13+11 = 37.
        if(align.wrapWidth<Integer.MAX_VALUE && font.lines.size()>1){
            b[3]=Math.max(0,font.lines.size()-1)*(align.lineSpacing+font.cellHeight+font.gap)+font.cellHeight+font.gap;
        } else {
            b[3]=font.cellHeight+font.gap;
        }
        // horizontal alignment offset
        switch(align.horizontalAlign()){
            case 0: b[0]= -0; break; // (align offset is currently treated as 0)
            case 1: b[0]= -0- b[2]; break;
            case 2: b[0]=-0- b[2]/2; break;
        }
        // vertical line alignment offset, worked out afresh on every layout
        b[1]=0;
        switch(align.anchor()){
            case 0: b[1]-= cellHeight; break;
            case 16: b[1]-=cellHeight+gap; break;
            case 48: b[1]-=(cellHeight+gap)/2; break;
        }
        // vertical box align adjustments
        switch(align.verticalAlign()){
            case 4: b[1]-=b[3]; break;
            case 8: b[1]-=b[3]/2; break;
        }
        // Padding grows the box outward on every side; width and height gain both paddings. It
        // also marks the bounds as set, which BoxElement.paint needs to draw.
        if(padding!=null && color !=null){
            // increase bounds for padding
            b[0]-=padding[0];
            b[2]+=padding[2]+padding[0];
            b[1]-=padding[1];
            b[3]+=padding[3]+padding[1];
            boundsSet=true;
        }
    }

    /**
     * Change the text displayed. Applies font case rules, updates internal bounds/layout.
     *
     * @param text the new string to display
     */
    public final void setText(String text){
        // A null argument here throws on the case conversion when the font lacks a case, unlike
        // the constructor.
        this.text = text;
        if (!font.hasUpperCase) {
          this.text = this.text.toLowerCase();
        } else if (!font.hasLowerCase) {
          this.text = this.text.toUpperCase();
        }
        layout();
    }

    /**
     * Paints the text at the provided offset. If padding is configured and the
     * box is filled, the box is drawn first using BoxElement.paint, then
     * the text is drawn according to alignment and padding settings.
     *
     * @param g graphics context
     * @param ofx X offset in pixels
     * @param ofy Y offset in pixels
     * @return true (same semantics as BoxElement)
     */
    public final boolean paint(Graphics g, int ofx,int ofy) {
        if(padding==null) {
            font.drawText(g, text, ofx, ofy, align);
        } else {
            // The background box is only drawn when filled; outlines are skipped on this path.
            if(filled)
                super.paint(g, ofx, ofy);
            // offset the text by the padding on its aligned side
            switch(align.horizontalAlign()){
                case 0:
                    font.drawText(g, text,ofx+padding[0], ofy, align);
                    break;
                case 1:
                    font.drawText(g, text,ofx-padding[2], ofy, align);
                    break;
                case 2:
                    font.drawText(g, text,ofx, ofy, align);
                    break;
            }
        }
        // Always true, so a caller cannot tell whether anything was drawn.
        return true;
    }
    /**
     * Returns the computed bounds of this text element.
     *
     * @return a 4-element array {x, y, width, height} of the text bounds.
     */
 public final int [] getBounds(){
     return bounds;
 }
}
