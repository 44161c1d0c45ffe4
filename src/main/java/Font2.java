import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font loaded from a resource file. Draws single or wrapped lines of text
 * and can draw accents over base letters.
 */
public final class Font2 {
    public Image image;
    private int imageWidth;
    public int cellHeight;
    public int gap;
    public int[] glyphWidths;
    public byte[] charMap;
    public int[] rowWidths;
    public int[] rowGlyphCounts;
    public int[][] glyphRects;
    public int maxLineWidth;
    private Bounds lastStyle;
    public Vector lines;
    private String lastText;
    private byte[][] charLayout;
    private int[] tmpRect = new int[2];

    public boolean dotlessI;

    public boolean accentsEnabled;
    public int accentOffset;

    public boolean hasUpperCase = true;
    public boolean hasLowerCase = true;

    /**
     * Load a font from file.
     *
     * @param fontFile Font filename
     */
    public Font2(final String fontFile) {
        try {
            final InputStream is = ResourceLoader.openResource(fontFile);
            final DataInputStream dis = new DataInputStream(is);

            // Number of glyphs
            int glyphCount = dis.readInt();
            // Individual glyph lengths
            final int[] gw = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++) gw[i] = dis.readByte();
            // Cell height
            final int gh = dis.readByte();
            // Cell gap
            final int cgap = dis.readByte();
            // Mapping
            this.lastText = "";
            glyphCount = dis.readInt();
            final byte[] cm = new byte[glyphCount];
            for (int i = 0; i < glyphCount; i++) cm[i] = dis.readByte();

            // Image

            final int imageLen = dis.readInt();
            final byte[] imageBytes = new byte[imageLen];
            readFully(is, imageBytes, 0, imageLen);

            final Image img = Image.createImage(imageBytes, 0, imageLen);
            // optional fields, absent in older font files
            this.accentsEnabled = false;
            this.hasUpperCase = true;
            this.hasLowerCase = true;
            this.dotlessI = false;
            try {
                this.accentsEnabled = dis.readBoolean();
                this.accentOffset = dis.readInt();
                this.hasUpperCase = dis.readBoolean();
                this.hasLowerCase = dis.readBoolean();
                this.dotlessI = dis.readBoolean();

            }
            catch (Exception e) {
                // in case of older fonts
            }

            is.close();

            // Create chars
            this.image = img;
            this.imageWidth = img.getWidth();
            this.cellHeight = gh;
            this.gap = cgap;
            this.glyphWidths = gw;
            this.charMap = cm;

            computeRows();

            // Accumulate widths
            for (int i = 1; i < gw.length; i++) {
                gw[i] += gw[i - 1];
            }

            computeGlyphRects();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads length bytes from the stream into the array, stopping early at the end of the stream.
     */
    private static void readFully(final InputStream input, final byte[] to, final int offset, final int length) {
        try {
            int l = 0;
            for (int nb = 0; l != length && nb != -1; nb = input.read(to, l, length - l), l += nb) {
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }


    public Font2(
            final Image bitmap,
            final int glyphHeight,
            final int cgap,
            final int[] gw,
            final byte[] cm,
            final boolean accentsEnabled,
            final int accentOffset,
            final int[] rowWidths,
            final int[] rowGlyphCounts,
            final int[][] glyphRects,
            final boolean hasUpperCase,
            final boolean hasLowerCase,
            final boolean hasDotlessI) {

        this.image = bitmap;
        this.imageWidth = bitmap.getWidth();
        this.cellHeight = glyphHeight;
        this.gap = cgap;
        this.glyphWidths = gw;
        this.charMap = cm;

        this.rowWidths = rowWidths;
        this.rowGlyphCounts = rowGlyphCounts;
        this.lastText = "";
        this.dotlessI = hasDotlessI;

        this.accentsEnabled = accentsEnabled;
        this.accentOffset = accentOffset;
        this.glyphRects = glyphRects;
        this.hasUpperCase = hasUpperCase;
        this.hasLowerCase = hasLowerCase;
    }

    private void computeRows() {
        final Vector rws = new Vector();
        final Vector rowCounts = new Vector();
        int rw = 0;
        int rowCount = 0;
        int i = 0;
        while (true) {
            // add glyphs to the current row while they fit in the image width
            if (i < this.glyphWidths.length && rw + this.glyphWidths[i] <= this.imageWidth) {
                rw += this.glyphWidths[i];
                rowCount++;
                i++;
                continue;
            }

            rws.addElement(new Integer(rw));
            rowCounts.addElement(new Integer(rowCount));
            rw = 0;
            rowCount = 0;

            if (i >= this.glyphWidths.length) {
                this.rowWidths = new int[rws.size()];
                for (int j = 0; j < this.rowWidths.length; j++) this.rowWidths[j] = ((Integer) rws.elementAt(j)).intValue();

                this.rowGlyphCounts = new int[rowCounts.size()];
                for (int j = 0; j < this.rowGlyphCounts.length; j++) this.rowGlyphCounts[j] = ((Integer) rowCounts.elementAt(j)).intValue();
                return;
            }
        }
    }

    /**
     * Calculate the source rects for all glyphs at load time.
     */

    private void computeGlyphRects() {
        this.glyphRects = new int[this.charMap.length][3];

        // set the width in here as well as this is mainly the same info
        for (byte i = 0; i < this.glyphRects.length; i++) {
            if (i > 0) {
                this.glyphRects[i][2] = this.glyphWidths[i] - this.glyphWidths[i - 1];
            }
            else {
                this.glyphRects[i][2] = this.glyphWidths[0];
            }
            computeGlyphSource(i, this.tmpRect);
            this.glyphRects[i][0] = this.tmpRect[0];
            this.glyphRects[i][1] = this.tmpRect[1];
        }
    }

    /**
     * Calculate the source rect for a specific glyph.
     *
     * @param c Glyph index
     * @param r Rect to fill in
     */
    private void computeGlyphSource(byte c, final int[] r) {
        r[0] = 0;
        r[1] = 0;

        // Fast character scan
        int b = this.glyphWidths[c];
        int y = 0;
        while (b > this.imageWidth) {
            b -= this.imageWidth;
            b += (this.imageWidth - this.rowWidths[y]);
            y++;
        }
        r[0] = b - this.glyphRects[c][2];
        r[1] = y * (this.cellHeight + this.gap);
    }

    /**
     * Draw Glyph
     */
    private void drawGlyph(final Graphics g, final byte ch, final int nx, final int ny) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(nx, ny, this.glyphRects[ch][2], this.cellHeight + this.gap);
        g.drawImage(this.image, nx - this.glyphRects[ch][0], ny - this.glyphRects[ch][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawText(final Graphics g, final String text, int nx, int ny, final Bounds sty) {
        final int maxw = sty.wrapWidth;
        final int align = sty.horizontalAlign();
        final int valign = sty.verticalAlign();
        final int anch = sty.anchor();

        final int lineGap = sty.lineSpacing;

        switch (anch) {
            case 0:
                ny -= this.cellHeight;
                break;
            case 16:
                ny -= this.cellHeight + this.gap;
                break;
            case 48:
                ny -= (this.cellHeight + this.gap) / 2;
                break;
        }

        // wrap the text into lines when a width limit is set
        if (maxw < Integer.MAX_VALUE) {
            wrapText(text,sty);

            // Measure text block
            final int th = (this.lines.size() - 1) * (lineGap + this.cellHeight + this.gap) + (this.cellHeight + this.gap);
            switch (valign) {
                case 4:
                    ny -= th;
                    break;
                case 8:
                    ny -= th / 2;
                    break;
            }
            final Enumeration elements = this.lines.elements();
            int i = 0;
            while (elements.hasMoreElements()) {
                final String line = (String) elements.nextElement();

                int lineDrawX = nx;

                // horizontal
                switch (align) {

                    case 1:

                        lineDrawX = nx - measureWidth(line, sty);

                        break;
                    case 2:
                        lineDrawX = nx - measureWidth(line, sty) / 2;

                        break;
                }

                drawRun(g, line, lineDrawX, ny, sty, i);
                i += line.length();
                ny += lineGap + this.cellHeight + this.gap;
            }
        }
        else {

            // Draw unwrapped text


            int lineDrawX = nx;

            if (this.lastStyle != sty || this.lastText != text) {
                buildCharLayout(text);
            }

            switch (align) {


                case 1:

                    lineDrawX = nx - measureWidth(text, sty);

                    break;
                case 2:
                    lineDrawX = nx - measureWidth(text, sty) / 2;

                    break;
            }

            switch (valign) {
                case 4:
                    ny -= this.cellHeight + this.gap;
                    break;
                case 8:
                    ny -= (this.cellHeight + this.gap) / 2;
                    break;
            }




            drawRun(g, text, lineDrawX, ny, sty, 0);
        }

        this.lastStyle = sty;
        this.lastText = text;
    }

    private final void layoutParts(final Vector parts) {

        final StringBuffer b = new StringBuffer();
        for (final Enumeration e = parts.elements(); e.hasMoreElements(); b.append((String) e.nextElement())) {
            ;
        }

        buildCharLayout(b.toString());
    }

    private final void buildCharLayout(final String text) {

        final int ll = text.length();
        if (this.charLayout == null || ll > this.charLayout.length) this.charLayout = new byte[ll][3];

        for (int i = 0; i < ll; i++) {
            this.charLayout[i][0] = glyphIndex(text.charAt(i));

            if (this.accentsEnabled) {

                // if there is an accent for this character record the accent glyph
                if (accentIndex(text.charAt(i)) >= 0) {
                    this.charLayout[i][1] = glyphIndex((char) accentIndex(text.charAt(i)));
                }
                else {
                    this.charLayout[i][1] = -1;
                }

                // accents over capitals and a dotted i are moved up
                final char c = baseLetter(text.charAt(i));

                if ((c >= 'A' && c <= 'Z') || (c == 'i' && !this.dotlessI)) {
                    switch (accentIndex(text.charAt(i))) {
                        case Y_TILDE:
                        case Y_ACUTE:
                        case Y_GRAVE:
                        case Y_CIRCUME:
                        case Y_UMLAUT:
                            this.charLayout[i][2] = (byte) -this.gap;
                            break;
                        case Y_CEDILA:
                            this.charLayout[i][2] = (byte) -this.accentOffset;
                            break;
                        default:
                            this.charLayout[i][2] = 0;
                            break;
                    }
                }
                else {
                    this.charLayout[i][2] = 0;
                }
            }
            else {
                this.charLayout[i][1] = -1;
            }
        }
    }


    public final void wrapText(final String text, final Bounds sty) {



        // abort when already wrapped for this style
        if (this.lastText.equals(text) && this.lastStyle == sty) {
            return;
        }

        // without a width limit only the width of the whole text is measured
        if (sty.wrapWidth == Integer.MAX_VALUE) {
            this.maxLineWidth = 0;
            updateMaxWidth(text, sty);
            return;
        }

        int curlinew = 0;
        int i = 0;
        String word;
        String line;

        final int maxw = sty.wrapWidth;

        this.maxLineWidth = 0;

        String source = text;

        // split the text at each space into individual words
        Vector words = new Vector();

        for (i = 0; i < source.length(); i++) {
            final StringBuffer wb = new StringBuffer();

            while (i < source.length()) {
                final char c = source.charAt(i);

                if (c == ' ') {

                    break;

                }

                wb.append(source.charAt(i));
                i++;

            }

            words.addElement(wb.toString());
        }

        final Vector wrappedText = new Vector();
        StringBuffer lb = new StringBuffer();

        if (words.size() > 0) {

            final Enumeration elems = words.elements();
            word = elems.nextElement().toString();
            while (true) {
                curlinew = measureWidth(lb + " " + word, sty);

                if (curlinew < maxw || lb.length() == 0) {
                    if (lb.length() > 0) lb.append(' ');

                    lb.append(word);

                    if (elems.hasMoreElements()) {
                        // each newline marker ends the current line; the rest of a word after
                        // its newline starts the next one
                        for (word = elems.nextElement().toString(); word.equals("\\n")
                                || (word.length() > 0 && word.charAt(0) == '\n'); word = word.length() > 1 && word.charAt(0) == '\n'
                                ? word.substring(1) : elems.nextElement().toString()) {
                            line = lb.toString();
                            wrappedText.addElement(line);
                            updateMaxWidth(line, sty);
                            lb = new StringBuffer();
                            if (!elems.hasMoreElements() && (word.length() < 2 || word.charAt(0) != '\n')) {
                                word = null;
                                break;
                            }
                        }
                        if (word != null) {
                            continue;
                        }
                    }
                    else {
                        word = null;
                    }
                }

                line = lb.toString();

                wrappedText.addElement(line);

                updateMaxWidth(line, sty);

                if (word == null) {
                    break;
                }
                lb = new StringBuffer();
            }
        }

        // put the items in a fixed size string array, to allow for fast access later
        this.lines = wrappedText;
        this.lastStyle = sty;
        this.lastText = text;

        layoutParts(wrappedText);
    }

    private void updateMaxWidth(final String line, final Bounds sty) {
        // keep the widest line
        final int w = measureWidth(line, sty);
        if (w > this.maxLineWidth) this.maxLineWidth = w;
    }

    private void drawRun(final Graphics g, final String run, int nx, final int ny, final Bounds sty, final int bufferOffs) {

        // nx with spacing

        final int spacing = sty.letterSpacing;

        for (int i = 0; i < run.length(); i++) {

            final byte ch = this.charLayout[bufferOffs + i][0];

            drawGlyph(g, ch, nx, ny);

            if (this.charLayout[bufferOffs + i][1] >= 0) {

                final byte accgid = this.charLayout[bufferOffs + i][1];
                final int accy = ny + this.charLayout[bufferOffs + i][2];
                int aox = (this.glyphRects[ch][2] - this.glyphRects[accgid][2]) / 2;

                drawGlyph(g, accgid, nx + aox, accy + this.accentOffset);
            }

            nx += this.glyphRects[ch][2] + spacing;
        }
    }

    private int measureWidth(final String run, final Bounds sty) {

        final int spacing = sty.letterSpacing;
        int w = 0;
        for (int i = 0; i < run.length(); i++) {
            final byte ch = glyphIndex(run.charAt(i));
            w += this.glyphRects[ch][2];
            if (i > 0) {
                w += spacing;
            }
        }

        return w;
    }


    private byte glyphIndex(final char code) {
        // these symbols are stored under control codes in the glyph map

        char c = baseLetter(code);
        switch (c) {
            case '¡':
                c = '\t';
                break;
            case '¿':
                c = '\b';
                break;
            case 'ß':
                c = '\n';
                break;
        }

        for (int i = 0; i < this.charMap.length; i++) {
            if (this.charMap[i] == c) {

                return (byte) i;
            }
        }

        // fallback glyph
        return 37;
    }

    // maps accented Latin-1 letters to their base letter
    private char baseLetter(final char c) {
        switch (c) {
            case 'À':
            case 'Á':
            case 'Â':
            case 'Ã':
            case 'Ä':
                return 'A';
            case 'Ç':
                return 'C';
            case 'È':
            case 'É':
            case 'Ê':
            case 'Ë':
                return 'E';
            case 'Ì':
            case 'Í':
            case 'Î':
            case 'Ï':
                return 'I';
            case 'Ñ':
                return 'N';
            case 'Ò':
            case 'Ó':
            case 'Ô':
            case 'Õ':
            case 'Ö':
            case 'Ø':
                return 'O';
            case 'Ù':
            case 'Ú':
            case 'Û':
            case 'Ü':
                return 'U';
            case 'à':
            case 'á':
            case 'â':
            case 'ã':
            case 'ä':
                return 'a';
            case 'ç':
                return 'c';
            case 'è':
            case 'é':
            case 'ê':
            case 'ë':
                return 'e';
            case 'ì':
            case 'í':
            case 'î':
            case 'ï':
                return this.dotlessI ? '\u0007' : 'i';
            case 'ñ':
                return 'n';
            case 'ò':
            case 'ó':
            case 'ô':
            case 'õ':
            case 'ö':
            case 'ø':
                return 'o';
            case 'ù':
            case 'ú':
            case 'û':
            case 'ü':
                return 'u';

            default:
                return c;
        }

    }

    /**
     * Accent lookup table: finds which accent glyph is drawn over a character.
     * An accent >= 0 gives the index of an accent to draw afterwards.
     */

    private static final byte Y_ACUTE = 0;

    private static final byte Y_GRAVE = 1;

    private static final byte Y_CIRCUME = 2; // circumflex

    private static final byte Y_UMLAUT = 3;

    private static final byte Y_TILDE = 4;

    private static final byte Y_CEDILA = 5; // cedilla

    private static final byte Y_STROKE = 6; // stroke, as in ø

    // no accent needed
    private static final byte N_NONE = -1;

    private static byte accentIndex(final char c) {

        switch (c) {

            // grave accents
            case 'à':
            case 'è':
            case 'ì':
            case 'ò':
            case 'ù':
            case 'À':
            case 'È':
            case 'Ì':
            case 'Ò':
            case 'Ù':
                return Y_GRAVE;

            // acute
            case 'á':
            case 'é':
            case 'í':
            case 'ó':
            case 'ú':
            case 'Á':
            case 'É':
            case 'Í':
            case 'Ó':
            case 'Ú':
                return Y_ACUTE;

            // circumflex
            case 'â':
            case 'ê':
            case 'î':
            case 'ô':
            case 'û':
            case 'Â':
            case 'Ê':
            case 'Î':
            case 'Ô':
            case 'Û':
                return Y_CIRCUME;

            // umlaut
            case 'ä':
            case 'ë':
            case 'ï':
            case 'ö':
            case 'ü':
            case 'Ä':
            case 'Ë':
            case 'Ï':
            case 'Ö':
            case 'Ü':
                return Y_UMLAUT;

            // tilde
            case 'ã':
            case 'ñ':
            case 'õ':
            case 'Ã':
            case 'Ñ':
            case 'Õ':
                return Y_TILDE;

            // cedilla
            case 'ç':
            case 'Ç':
                return Y_CEDILA;

            // stroke
            case 'ø':
            case 'Ø':
                return Y_STROKE;

            default:
                return N_NONE;  // no accent
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
