/*
 * Builds and queries the playing field of a grid puzzle. loadMap loads the art for the level's
 * theme, finds the level's record in one of five packed resource files and hands the bytes to
 * parseLevel. parseLevel unpacks one word per cell into blockParams, adds derived edge bits and
 * corner masks, places the field on screen and may fill blockTypes with seeded random decoration.
 * loadHints must run after parseLevel because it rewrites types in that grid. The reachability
 * methods recurse over the decoded cell words. cellToScreen and screenToCell share one static
 * coords array, so read each result before the next call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/*
 * Main game screen: level loading, cell types and pipe sprites.
 */
public final class GameScreen2 extends BaseCanvas implements Handler
{

    private static Image backgroundsImage;
    private static Image tilesImage;
    private long totalFrameTime = 0L;
    /**
     * When true, parseLevel reseeds random with zero, so the decorative blockTypes of a level come
     * out the same every time it is loaded.
     */
    private static boolean forceRandomMode = true;
    /**
     * Also decides whether loadMap loads the extras image and whether parseLevel may place the 2x2
     * types 13 to 15. loadMap releases the extras animations only while this is true, so changing
     * it between loads changes what gets released.
     */
    public static boolean animated = true;
    private static boolean playSound = true;
    private static int blockSize;
    private static int barHeight;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] frameTable;
    private static int[] indexTable;
    /**
     * Eleven RGB triples, index for index with PALETTE1.
     */
    private static int[][] PALETTE2 =
    {
        { 158, 244, 104 }, { 222, 235, 129 }, { 254, 190, 190 }, { 255, 165, 53 }, { 2, 165, 247 },
        { 227, 214, 63 }, { 0, 0, 0 }, { 149, 145, 111 }, { 2, 119, 247 }, { 163, 232, 138 }, { 146, 146, 146 }
    };
    private static int[][] PALETTE1 =
    {
        { 84, 178, 43 }, { 227, 218, 51 }, { 238, 121, 121 }, { 255, 112, 0 }, { 2, 119, 247 },
        { 232, 44, 30 }, { 0, 0, 0 }, { 87, 33, 4 }, { 2, 165, 247 }, { 43, 139, 39 }, { 39, 39, 39 }
    };
    public static int tileWidth;
    public static int tileHeight;
    private static int rightPanelColor;
    private static int moveCount;
    private static int bgrOffset;
    private static int bgrWidth;
    private static int borderOffset;
    private static int moveOffset;
    private static int panelOffset;
    private static int cellOffset;
    private static int borderSize;
    private static int borderMargin;
    private static int frameCounter;
    private static Random random;
    private static Animation backgroundAnimation;
    private static Animation bgr_borderHor2;
    private static Animation extrasAnimation;
    private static Animation bgr_borderHor1;
    private Animation cursorImage;
    private Animation cursorBlockedImage;
    private Animation horizontalPipeImage;
    private Animation verticalPipeImage;
    private static Animation[] pieceAnimations;
    private Sprite plugSprite;
    private Sprite cursorSprite;
    private Vector activeNodes;
    private SpriteGroup gameScroller2;
    private Bounds level = new Bounds( -1, 3, 34, 128 );
    /**
     * parseLevel sets this to 20 empty slots on each load.
     */
    private int[][][] tempMaps;
    /**
     * Packed word per cell, indexed [column][row]: edge bits in the low nibble, type in bits 4-7,
     * and flags at 0x100, 0x200 and 0x400.
     */
    private int[][] blockParams;
    private int[][] cellStates;
    /**
     * Decoration chosen per cell by parseLevel's random pass; 0 means no decoration has been
     * assigned yet.
     */
    private int[][] blockTypes;
    private Sprite[][] cellSprites2;
    /**
     * One entry per grid corner, (columns+1) by (rows+1); bit 1 means a cell edge runs up from the
     * corner, 2 down, 4 left, 8 right.
     */
    private int[][] cornerMask;
    private int fieldX;
    private int fieldY;
    private int columns;
    private int rows;
    private int fieldWidth;
    private int fieldHeight;
    private int cursorX;
    private int cursorY;
    private int scrollMinX;
    private int scrollMaxX;
    private int scrollMinY;
    private int scrollMaxY;
    private int[][] gameMap;
    private int pendingCount;
    private boolean hint;
    private int levelNumber;
    private SpriteGroup pipeLayer;
    /**
     * Shared static result buffer, overwritten by every cellToScreen and screenToCell call.
     */
    private static final int[] coords = new int[ 2 ];
    /**
     * Theme of the art now loaded. -1 never matches a real theme, so the first loadMap always
     * loads art; being static, it carries over between screen instances.
     */
    private static int theme1 = -1;

    /**
     * True when cell c,r and its left neighbour link up: one of the pair must be type 10 and the
     * other a connector, and the left cell must also be linked unless either cell is free. The
     * recursion walks left and stops at column 0. Example: types 2,10,10 in columns 0-2, none
     * free; at c=2 both are 10, so it recurses to c=1, finds type 2 at c=0, and recurses to c=0,
     * which returns false.
     */
    private final boolean hasConnectionFrom( int c, int r )
    {
        if ( c <= 0 )
            return false;

        if ( getCellType( c, r ) == 10 )
        {
            if ( isConnectorType( getCellType( c - 1, r ) ) && ( isFreeCell( c, r ) || isFreeCell( c - 1, r ) || hasConnectionFrom( c - 1, r ) ) )
                return true;
        }
        else
        {
            if ( getCellType( c - 1, r ) == 10 && ( isFreeCell( c, r ) || isFreeCell( c - 1, r ) || hasConnectionFrom( c - 1, r ) ) )
                return true;
        }

        return false;
    }


    /*
     * A cell is free when it can neither fall downwards nor rise upwards
     */
    private final boolean isFreeCell( int c, int r )
    {
        return ( !isReachable( c, r, false ) && !isTopReachable( c, r ) );
    }


    /**
     * True only for a bottom-row cell open at its bottom whose column has an empty (type 0) top
     * cell, so a falling cell may wrap round to row 0.
     */
    private final boolean isBottomExit( int c, int r )
    {
        if ( r >= this.rows - 1 )
        {
            return ( ( getCellOpenMask( c, r ) & 2 ) != 0 && getCellType( c, 0 ) == 0 );
        }

        return false;
    }


    /**
     * Walks down the column while each cell is open at its bottom (open-mask bit 2). It succeeds
     * at a wrapping bottom exit or when the next cell down is empty type 0. It fails at a closed
     * bottom, at the last row without a wrap, or where hasHintBelow holds.
     */
    private final boolean isReachable( int c, int r, boolean checkHighlight )
    {
        boolean exit;

        if ( ( getCellOpenMask( c, r ) & 2 ) == 0 )
            return false;

        // Only the recursive calls pass true, so the start cell is never tested for highlight.
        if ( checkHighlight && isHighlighted( c, r ) )
            return false;

        if ( isBottomExit( c, r ) )
            return true;

        if ( r >= this.rows - 1 )
            return false;

        // The downward walk stops exactly where isTopReachable is allowed to go on upward.
        if ( hasHintBelow( c, r ) )
            return false;

        // Each step moves one row down and the last row returns earlier, so the recursion always
        // ends. Example: 4 rows, start at row 1, row 2 open below, row 3 type 0 gives true.
        if ( getCellType( c, r + 1 ) == 0 || isReachable( c, r + 1, true ) )
            exit = true;
        else
            exit = false;

        return exit;
    }


    /**
     * Mirror of isReachable going up: each cell must pass hasHintBelow and be open at its top (bit
     * 1). It succeeds when the cell above is type 0. There is no wrap at row 0.
     */
    private final boolean isTopReachable( int c, int r )
    {
        boolean exit;

        if ( r <= 0 )
            return false;

        if ( !hasHintBelow( c, r ) )
            return false;

        if ( ( getCellOpenMask( c, r ) & 1 ) == 0 )
            return false;

        if ( getCellType( c, r - 1 ) == 0 || isTopReachable( c, r - 1 ) )
        {
            exit = true;
        }
        else
            exit = false;

        return exit;
    }


    /**
     * Settles every sprite in activeNodes and then forgets them. Each sprite loses its listener,
     * has its vertical position fixed at its anchor's value, and is centred horizontally. At the
     * end, pendingCount is reset to match the emptied list.
     */
    private final void clearSprites()
    {
        // settle every sprite that is still being moved
        for ( Enumeration e = activeNodes.elements(); e.hasMoreElements(); )
        {
            Sprite s = (Sprite) e.nextElement();
            s.listener = null;
            Property p = s.anchorV;
            if ( p != null )
            {
                if ( p instanceof AnimatedProperties )
                {
                    // An AnimatedProperties value comes back in fixed point and is converted to
                    // whole pixels; any other Property value is used as it is.
                    s.position[ 1 ] = BaseGameCanvas.fixedToInt( p.getValue( 21100213 ) );
                }
                else
                {
                    s.position[ 1 ] = p.getValue( 1 );
                }
                s.setAnchorV( null );
                // Only sprites that had a vertical anchor get centred horizontally here.
                centerSprite( s );
            }
        } // for

        activeNodes.removeAllElements();
        pendingCount = 0;
    }

    /**
     * Places the sprite at the midpoint of the two end values of its horizontal anchor, then drops
     * the anchor. Example: values 40 and 100 give 40 + 30 = 70. With no horizontal anchor, the
     * getValue call throws and the catch leaves the sprite unchanged.
     */
    private static void centerSprite( Sprite s )
    {
        Property p = s.anchorH;
        try
        {
            s.position[ 0 ] = p.getValue( 1 ) + ( p.getValue( 0 ) - p.getValue( 1 ) ) / 2;
            s.setAnchorH( (Property) null );
        }
        catch ( NullPointerException e )
        {
        }
    }

    private void loadMap( int mapIndex )
            throws IOException
    {
        this.levelNumber = mapIndex;
        // Themes change every ten levels and repeat every thirty: level 25 gives 2, level 37 gives
        // 0.
        int theme = mapIndex / 10 % 3;

        // Art is reloaded only when the theme changes.
        if ( theme != theme1 )
        {
            theme1 = theme;
            if ( backgroundAnimation != null )
            {
                // The old images are released before new ones are made; the extras pair exists
                // only when animated is set.
                backgroundAnimation.release();
                bgr_borderHor2.release();
                if ( animated )
                {
                    bgr_borderHor1.release();
                    extrasAnimation.release();
                }
            }
            // A failed image load is only printed; the level data still loads afterwards.
            try
            {
                // load background image
                Image bgrImage = BaseGameCanvas.loadImage( "backgrounds_" + theme + ".png" );
                backgroundAnimation = new Animation( bgrImage, 0, 0, tileWidth, tileHeight, 3 );
                bgr_borderHor2 = new Animation( bgrImage, 0, tileHeight, tileWidth, tileHeight, 6, 15, 3 );
                if ( animated )
                {
                    Image tea = BaseGameCanvas.loadImage( "extras_" + theme + ".png" );
                    extrasAnimation = new Animation( tea, 0, 0, tileWidth + tileWidth / 2, tileHeight << 1, 2 );
                    bgr_borderHor1 = new Animation( tea, 0, tileHeight << 1, tileWidth, tileHeight, 3 );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        InputStream is;
        // Each file holds sixty levels, and mapIndex becomes the position inside the chosen file.
        // Example: level 130 opens 121_180 and reads record 10.
        if ( mapIndex >= 240 )
        {
            is = ResourceLoader.openResource( "/241_300.dat" );
            mapIndex -= 240;
        }
        else if ( mapIndex >= 180 )
        {
            is = ResourceLoader.openResource( "/181_240.dat" );
            mapIndex -= 180;
        }
        else if ( mapIndex >= 120 )
        {
            is = ResourceLoader.openResource( "/121_180.dat" );
            mapIndex -= 120;
        }
        else if ( mapIndex >= 60 )
        {
            is = ResourceLoader.openResource( "/61_120.dat" );
            mapIndex -= 60;
        }
        else
            is = ResourceLoader.openResource( "/1_60.dat" );


        DataInputStream dis = new DataInputStream( is );

        byte levelNum = 0;
        int nx = 0, ny = 0;
        int iter = 0;
        // A record is one header byte (columns in the high nibble, rows in the low) followed by
        // columns*rows cell bytes. The loop reads headers 0 to mapIndex and skips the bodies of
        // all earlier records. For mapIndex 2 it reads header 0, skips, reads header 1, skips,
        // reads header 2, then leaves with the stream at record 2's cells.
        while ( iter <= mapIndex )
        {
            levelNum = dis.readByte();
            nx = levelNum >> 4;
            ny = levelNum & 0xf;
            iter++;
            if ( iter <= mapIndex )
            {
                //skip map record number "iter"
                dis.skip( nx * ny );
            }
        }

        // The header goes back in slot 0, so parseLevel sees the same layout as the file.
        byte[] level = new byte[ nx * ny + 1 ];
        level[ 0 ] = levelNum;
        for ( int i = 1; i <= nx * ny; i++ )
        {
            level[ i ] = dis.readByte();
        }
        dis.close();

        parseLevel( level );

        // Hints load only when the hint flag is set and isHintAvailable accepts the level.
        if ( isHintAvailable( this.levelNumber ) && this.hint )
        {
            System.out.println( "Loading hint for level " + levelNumber );
            loadHints( levelNumber );
        }

    }


    /**
     * nextInt() % maxValue lies between -(maxValue-1) and maxValue-1; negating folds it into 0 to
     * maxValue-1. Example: -7 % 4 = -3 gives 3. A maxValue of 1 always yields 0.
     */
    private static final int nextInt( int maxValue )
    {
        int r = random.nextInt() % maxValue;
        return r < 0 ? -r : r;
    }

    //parse level
    private void parseLevel( byte[] level )
    {
        // Example header 0x57: 5 columns, 7 rows.
        byte levelNum = level[ 0 ];
        columns = levelNum >> 4;
        rows = levelNum & 0xf;
        cellSprites2 = new Sprite[ columns ][ rows ];
        blockTypes = new int[ columns ][ rows ];
        blockParams = new int[ columns ][ rows ];
        cellStates = new int[ columns ][ rows ];
        // Cells are stored row by row, so cell c,r is at 1 + r*columns + c.
        int num = 1;
        //read level
        for ( int r = 0; r < rows; r++ )
        {
            for ( int c = 0; c < columns; c++, num++ )
            {
                //set cell parameters
                blockParams[ c ][ r ] = level[ num ];

                //add flags to the game-field, may be removed afterwards
                if ( getCellType( c, r ) == 5 && r > 0 && getCellType( c, r - 1 ) != 0 && getCellType( c, r - 1 ) != 7 && ( getCellOpenMask( c, r ) & 1 ) > 0 )
                    blockParams[ c ][ r ] |= 0x200;
                // A raw 12 becomes type 7 (112 is 7 << 4) with no edge bits, plus the 0x400 flag.
                if ( blockParams[ c ][ r ] == 12 )
                {
                    blockParams[ c ][ r ] = 112;
                    blockParams[ c ][ r ] |= 0x400;
                }
            }
        }
        //side exits
        for ( int c = 0; c < this.columns; c++ )
        {
            // These two loops compare the whole word with 112, so they count only cells that are
            // type 7 with no edge or flag bits. A column whose bottom cell is such a cell gives
            // its top cell a top edge.
            if ( blockParams[ c ][ 0 ] != 112 && blockParams[ c ][ rows - 1 ] == 112 )
            {
                blockParams[ c ][ 0 ] |= 1;
            }
        }
        // Likewise a row whose right cell is exactly 112 gives its left cell a left edge.
        for ( int r = 0; r < this.rows; r++ )
        {
            if ( blockParams[ 0 ][ r ] != 112 && blockParams[ columns - 1 ][ r ] == 112 )
            {
                blockParams[ 0 ][ r ] |= 4;
            }
        }
        // Masking with 0x70 tests type bits 4-6, so types 7 and 15 both match (0xF0 & 0x70 =
        // 0x70). A row whose left cell has a left edge or that type gives its right cell a right
        // edge, unless the right cell matches too.
        for ( int r = 0; r < this.rows; r++ )
        {
            if ( ( ( ( blockParams[ 0 ][ r ] & 4 ) > 0 ) || ( ( blockParams[ 0 ][ r ] & 0x70 ) == 112 ) ) && ( blockParams[ columns - 1 ][ r ] & 0x70 ) != 112 )
            {
                blockParams[ columns - 1 ][ r ] |= 8;
            }
        }
        // Same rule for columns: the bottom cell gets a bottom edge.
        for ( int c = 0; c < this.columns; c++ )
        {
            if ( ( ( ( blockParams[ c ][ 0 ] & 1 ) > 0 ) || ( ( blockParams[ c ][ 0 ] & 0x70 ) == 112 ) ) && ( blockParams[ c ][ rows - 1 ] & 0x70 ) != 112 )
            {
                blockParams[ c ][ rows - 1 ] |= 2;
            }
        }
        // inner exits
        for ( int i = 0; i < rows; i++ )
        {
            for ( int j = 0; j < columns; j++ )
            {
                // Each type-7 cell gets an edge on every inner side that faces a non-type-7
                // neighbour. Example: a lone type-7 cell in mid field gets all four bits, 0xF.
                // Sides on the outer border are left to the loops above.
                if ( ( blockParams[ j ][ i ] & 0x70 ) == 112 )
                {
                    if ( i > 0 && ( blockParams[ j ][ i - 1 ] & 0x70 ) != 112 )
                    {
                        blockParams[ j ][ i ] |= 1;
                    }
                    if ( i < rows - 1 && ( blockParams[ j ][ i + 1 ] & 0x70 ) != 112 )
                    {
                        blockParams[ j ][ i ] |= 2;
                    }
                    if ( j > 0 && ( blockParams[ j - 1 ][ i ] & 0x70 ) != 112 )
                    {
                        blockParams[ j ][ i ] |= 4;
                    }
                    if ( j < columns - 1 && ( blockParams[ j + 1 ][ i ] & 0x70 ) != 112 )
                    {
                        blockParams[ j ][ i ] |= 8;
                    }
                }
            }
        }

        // edges meeting at each grid corner
        cornerMask = new int[ columns + 1 ][ rows + 1 ];
        // Each cell edge marks both grid corners it joins. A left edge of cell c,r sets bit 2
        // (down) at corner c,r and bit 1 (up) at corner c,r+1.
        for ( int r = 0; r < rows; r++ )
        {
            for ( int c = 0; c < columns; c++ )
            {
                int edges = blockParams[ c ][ r ] & 0xf;
                if ( ( edges & 4 ) > 0 )
                {
                    cornerMask[ c ][ r ] |= 2;
                    cornerMask[ c ][ r + 1 ] |= 1;
                }
                if ( ( edges & 8 ) > 0 )
                {
                    cornerMask[ c + 1 ][ r ] |= 2;
                    cornerMask[ c + 1 ][ r + 1 ] |= 1;
                }
                if ( ( edges & 1 ) > 0 )
                {
                    cornerMask[ c ][ r ] |= 8;
                    cornerMask[ c + 1 ][ r ] |= 4;
                }
                if ( ( edges & 2 ) > 0 )
                {
                    cornerMask[ c ][ r + 1 ] |= 8;
                    cornerMask[ c + 1 ][ r + 1 ] |= 4;
                }
            }
        }

        // The field is centred across the screen and placed a third of the way down the spare
        // height. Example: width 240, 6 columns of 32, border plus margin 16 gives (240 - 208) / 2
        // = 16.
        fieldX = ( BaseGameCanvas.screenWidth - ( columns * tileWidth + borderSize + borderMargin ) ) / 2;
        fieldY = ( BaseGameCanvas.screenHeight - ( rows * tileHeight + borderSize + borderMargin ) ) / 3;
        fieldWidth = columns * tileWidth;
        fieldHeight = rows * tileHeight;

        //scroller limits
        scrollMinX = cellToScreen( 0, 0 )[ 0 ] - tileWidth / 2;
        // The scroll limits reach half a tile past the field; each cellToScreen result is read at
        // once because the next call overwrites coords.
        scrollMaxX = cellToScreen( columns, 0 )[ 0 ] + tileWidth / 2;
        scrollMinY = cellToScreen( 0, 0 )[ 1 ] - tileHeight / 2;
        scrollMaxY = cellToScreen( 0, rows )[ 1 ] + tileHeight / 2;
        // The cursor starts on the middle cell; updateCursor needs it and blockParams set first.
        cursorX = columns / 2;
        cursorY = rows / 2;

        updateCursor();

        gameScroller2.setBounds( fieldX, fieldY, fieldWidth + borderSize, fieldHeight + borderSize );

        gameMap = new int[ columns ][ rows ];
        tempMaps = new int[ 20 ][][];

        if ( forceRandomMode )
        {
            random.setSeed( 0L );
            for ( int r = 0; r < this.rows; r++ )
            {
                for ( int c = 0; c < this.columns; c++ )
                {
                    // blockTypes is freshly allocated, so a cell is still 0 unless an earlier 2x2
                    // placement above or to the left filled it.
                    if ( blockTypes[ c ][ r ] == 0 )
                    {
                        // One cell in four gets a special decoration; the rest get 1 to 3.
                        if ( nextInt( 4 ) == 0 )
                        {
                            if ( !animated )
                            {
                                // Without animation, special decorations are 4 to 9.
                                blockTypes[ c ][ r ] = 4 + nextInt( 6 );
                            }
                            else
                            {
                                // A 2x2 block needs room to the right and below, and none of its
                                // four cells may be type 7. nextInt(1) is always 0, so the block
                                // is placed whenever the other tests pass: 13 or 14 at the top
                                // left and 15 in the other three cells.
                                if ( c < this.columns - 1 && r < this.rows - 1 && getCellType( c, r ) != 7 && getCellType( c + 1, r ) != 7 && getCellType( c, r + 1 ) != 7 && getCellType( c + 1, r + 1 ) != 7 && nextInt( 1 ) == 0 )
                                {
                                    blockTypes[ c ][ r ] = 13 + nextInt( 2 );
                                    blockTypes[ c + 1 ][ r ] = 15;
                                    blockTypes[ c ][ r + 1 ] = 15;
                                    blockTypes[ c + 1 ][ r + 1 ] = 15;
                                }
                                else
                                {
                                    // If no 2x2 block fits, animation allows single types 4 to 12.
                                    blockTypes[ c ][ r ] = 4 + nextInt( 9 );
                                }
                            }
                        }
                        else
                        {
                            blockTypes[ c ][ r ] = 1 + nextInt( 3 );
                        }
                    }
                }
            }
        }
    }

    /**
     * Overlays the hint record for a level on the grid parseLevel built, using the same five-file
     * layout and record walk as loadMap.
     */
    private final void loadHints( int mapIndex )
            throws IOException
    {
        //clear cell types and flags, walls stay
        for ( int i = 0; i < rows; ++i )
            for ( int j = 0; j < columns; ++j )
                if ( getCellType( j, i ) != 7 )
                {
                    // Clears the type nibble and the 0x200 flag of every cell that is not type 7;
                    // edge bits and other flags stay.
                    blockParams[ j ][ i ] = blockParams[ j ][ i ] & ( ~0xf0 );
                    blockParams[ j ][ i ] = blockParams[ j ][ i ] & ( ~0x200 );
                }

        InputStream is;
        if ( mapIndex >= 240 )
        {
            is = ResourceLoader.openResource( "/Hints241_300.dat" );
            mapIndex -= 240;
        }
        else if ( mapIndex >= 180 )
        {
            is = ResourceLoader.openResource( "/Hints181_240.dat" );
            mapIndex -= 180;
        }
        else if ( mapIndex >= 120 )
        {
            is = ResourceLoader.openResource( "/Hints121_180.dat" );
            mapIndex -= 120;
        }
        else if ( mapIndex >= 60 )
        {
            is = ResourceLoader.openResource( "/Hints61_120.dat" );
            mapIndex -= 60;
        }
        else
            is = ResourceLoader.openResource( "/Hints1_60.dat" );


        DataInputStream dis = new DataInputStream( is );

        byte levelNum = 0;
        int nx = 0, ny = 0;
        int iter = 0;
        while ( iter <= mapIndex )
        {
            levelNum = dis.readByte();
            nx = levelNum >> 4;
            ny = levelNum & 0xf;
            iter++;
            if ( iter <= mapIndex )
            {
                //skip map record number "iter"
                dis.skip( nx * ny );
            }
        }

        byte[] level = new byte[ nx * ny + 1 ];
        level[ 0 ] = levelNum;
        for ( int i = 1; i <= nx * ny; i++ )
        {
            level[ i ] = dis.readByte();
        }
        dis.close();

        //parse hints
        for ( int r = 0; r < rows; r++ )
        {
            for ( int c = 0; c < columns; c++ )
            {
                // Same row-major index as parseLevel.
                int z = c + r * columns + 1;
                // Hint byte 1 sets type 8 (0x80) and byte 2 sets type 9 (0x90). Any other byte is
                // ORed in raw, so it can set edge bits and a type at once.
                if ( level[ z ] == 1 )
                {
                    blockParams[ c ][ r ] = blockParams[ c ][ r ] | 0x80;
                }
                else if ( level[ z ] == 2 )
                {
                    blockParams[ c ][ r ] = blockParams[ c ][ r ] | 0x90;
                }
                else
                    blockParams[ c ][ r ] = blockParams[ c ][ r ] | level[ z ];

                // Sets flag 0x200 on a type 5 or 9 cell that lies below a cell that is neither 0
                // nor 7 and is open at its top. This runs after the cell's new type is in place.
                if ( ( getCellType( c, r ) == 5 || getCellType( c, r ) == 9 ) && r > 0 && getCellType( c, r - 1 ) != 0 && getCellType( c, r - 1 ) != 7 && ( getCellOpenMask( c, r ) & 1 ) > 0 )
                {
                    blockParams[ c ][ r ] |= 0x200;
                }
            }
        }
    }

    /**
     * Builds two copies of the vertical pipe image end to end in one column and wraps them in a
     * SpriteGroup on pipeLayer. Both get a Scroller with the same dir and the same two end values,
     * half a sprite height beyond the first copy at each end.
     */
    private final void addVerticalPipe( int _x, int _y, int dir )
    {
        Sprite s1, s2;
        int[] cell = cellToScreen( _x, _y );
        s1 = new Sprite( verticalPipeImage );
        s1.setTop( cell[ 1 ] );
        // A positive dir puts the pipe on the right edge of the cell, any other dir on the left.
        s1.position[ 0 ] = dir > 0 ? cell[ 0 ] + tileWidth : cell[ 0 ];
        SpriteGroup tmp;
        // The group's bounds are taken from the first sprite, shifted by one pixel.
        tmp = new SpriteGroup( s1.getBounds()[ 0 ] + 1, s1.getBounds()[ 1 + 0 ] + 1, s1.getBounds()[ 2 + 0 ], s1.getBounds()[ 3 + 0 ] );
        Property p = new Scroller( s1, 16 );
        p.setValue( 3, dir );
        p.setValue( 1, s1.getBounds()[ 1 ] - s1.getBounds()[ 3 ] / 2 );
        p.setValue( 0, s1.getBottom() + s1.getBounds()[ 3 ] / 2 );
        p.setValue( 10220222, 0 );
        p.setValue( 4, 7 );
        s1.setAnchorH( p );
        s2 = new Sprite( verticalPipeImage );
        // The second copy sits on the side dir points to, so the pair covers twice the image
        // length.
        if ( dir > 0 )
        {
            s2.setTop( s1.getBottom() );
        }
        else
        {
            s2.setBottom( s1.getBounds()[ 1 ] );
        }
        s2.position[ 0 ] = s1.position[ 0 ];
        Property p1 = new Scroller( s2, 16 );
        p1.setValue( 3, dir );
        p1.setValue( 1, s1.getBounds()[ 1 ] - s1.getBounds()[ 3 ] / 2 );
        p1.setValue( 0, s1.getBottom() + s1.getBounds()[ 3 ] / 2 );
        p1.setValue( 10220222, 0 );
        p1.setValue( 4, 7 );
        s2.setAnchorH( p1 );
        tmp.add( s1 );
        tmp.add( s2 );

        pipeLayer.add( tmp );
    }

    /**
     * Horizontal mirror of addVerticalPipe: the copies are laid side by side along the row, with
     * end values half a sprite width beyond the first copy at each end.
     */
    private final void addHorizontalPipe( int _x, int _y, int dir )
    {
        Sprite s1, s;
        int[] cell = cellToScreen( _x, _y );
        s = new Sprite( horizontalPipeImage );
        s.setLeft( cell[ 0 ] );
        // A negative dir puts the pipe on the bottom edge of the cell, any other dir on the top.
        s.position[ 1 ] = dir < 0 ? cell[ 1 ] + tileHeight : cell[ 1 ];
        SpriteGroup tmp2;
        tmp2 = new SpriteGroup( s.getBounds()[ 0 ] + 1, s.getBounds()[ 1 + 0 ] + 1, s.getBounds()[ 2 + 0 ], s.getBounds()[ 3 + 0 ] );
        Property p = new Scroller( s, 15 );
        p.setValue( 3, dir );
        p.setValue( 1, s.getBounds()[ 0 ] - s.getBounds()[ 2 ] / 2 );
        p.setValue( 0, s.getRight() + s.getBounds()[ 2 ] / 2 );
        p.setValue( 10220222, 0 );
        p.setValue( 4, 7 );
        s.setAnchorH( p );
        s1 = new Sprite( horizontalPipeImage );
        // The second copy goes to the right for positive dir and to the left otherwise.
        if ( dir > 0 )
        {
            s1.setLeft( s.getRight() );
        }
        else
        {
            s1.setRight( s.getBounds()[ 0 ] );
        }
        s1.position[ 1 ] = s.position[ 1 ];
        Property p1 = new Scroller( s1, 15 );
        p1.setValue( 3, dir );
        p1.setValue( 1, s.getBounds()[ 0 ] - s.getBounds()[ 2 ] / 2 );
        p1.setValue( 0, s.getRight() + s.getBounds()[ 2 ] / 2 );
        p1.setValue( 10220222, 0 );
        p1.setValue( 4, 7 );
        s1.setAnchorH( p1 );


        tmp2.add( s );
        tmp2.add( s1 );

        pipeLayer.add( tmp2 );
    }

    /**
     * Moves the cursor onto its cell and shows the blocked image when that cell's type is neither
     * 0 nor 7.
     */
    private void updateCursor()
    {
        int[] cell = cellToScreen( cursorX, cursorY );
        cursorSprite.setLeft( cell[ 0 ] );
        cursorSprite.setTop( cell[ 1 ] );
        int m = getCellType( cursorX, cursorY );
        if ( m != 7 && m != 0 )
        {
            cursorSprite.setImage( cursorBlockedImage );
            return;
        }
        cursorSprite.setImage( cursorImage );
    }

    private int[] cellToScreen( int x, int y )
    {
        // Screen position = field origin + tile step + cellOffset + the plug sprite's offset.
        // Example: column 2 with tileWidth 32 lies 64 pixels right of column 0.
        coords[ 0 ] = fieldX + ( x * tileWidth + cellOffset + plugSprite.getBounds()[ 0 ] );
        coords[ 1 ] = fieldY + ( y * tileWidth + cellOffset + plugSprite.getBounds()[ 1 ] );
        return coords;
    }

    private int[] screenToCell( int x, int y )
    {
        // The inverse step leaves out cellOffset and truncates by division. Example: 70 pixels
        // past the field origin and plug offset, with tileWidth 32, gives column 2.
        coords[ 0 ] = ( x - plugSprite.getBounds()[ 0 ] - fieldX ) / tileWidth;
        coords[ 1 ] = ( y - plugSprite.getBounds()[ 1 ] - fieldY ) / tileHeight;
        return coords;
    }

    private static boolean isNotEmpty( int type )
    {
        // Both 0 and 7 count as empty.
        return type != 0 && type != 7;
    }

    private static boolean isPipeType( int type )
    {
        return type > 0 && type <= 4;
    }

    private static boolean isConnectorType( int type )
    {
        return ( isPipeType( type ) || type == 6 || type == 10 || type == 8 || type == 14 );
    }


    /**
     * Searches activeNodes for the sprite whose userData int[] holds this column and row, and
     * returns null if none does. Every sprite in the list must carry such an array or the cast
     * fails.
     */
    private final Sprite findSpriteAt( int _x, int _y )
    {
        for ( Enumeration e = activeNodes.elements(); e.hasMoreElements(); )
        {
            Sprite s = (Sprite) e.nextElement();
            int[] p2 = (int[]) s.userData;
            if ( p2[ 0 ] == _x && p2[ 1 ] == _y )
                return s;
        }
        return null;
    }


    // bits 4-7 of a cell hold its type
    private final int getCellType( int c, int r )
    {
        return ( blockParams[ c ][ r ] & 0xf0 ) >> 4;
    }

    private final int getCellAbove( int c, int r )
    {
        // Wraps vertically: row 0 reads the last row, and getCellBelow on the last row reads row
        // 0.
        return getCellType( c, r > 0 ? r - 1 : this.rows - 1 );
    }

    private final int getCellBelow( int c, int r )
    {
        return getCellType( c, r < this.rows - 1 ? r + 1 : 0 );
    }

    // open sides of a cell: 1 up, 2 down, 4 left, 8 right
    private final int getCellOpenMask( int c, int r )
    {
        // Starts with the sides that have no edge of their own, then closes any side where the
        // neighbour has the facing edge. Example: own top edge gives 14; a left neighbour with a
        // right edge then leaves 10.
        int i = ~getCellEdgeMask( c, r ) & 0xf;
        if ( c >= 1 && ( getCellEdgeMask( c - 1, r ) & 8 ) > 0 )
            i &= ~4;
        if ( c < this.columns - 1 && ( getCellEdgeMask( c + 1, r ) & 4 ) > 0 )
            i &= ~8;
        if ( r >= 1 && ( getCellEdgeMask( c, r - 1 ) & 2 ) > 0 )
            i &= ~1;
        if ( r < this.rows - 1 && ( getCellEdgeMask( c, r + 1 ) & 1 ) > 0 )
            i &= ~2;
        return i;
    }

    // low four bits of a cell: its edges (1 top, 2 bottom, 4 left, 8 right)
    private final int getCellEdgeMask( int c, int r )
    {
        return blockParams[ c ][ r ] & 0xf;
    }

    /**
     * Writes a type into bits 4-7. Any type other than 0 and 112 sets flag 0x100, and 0 and 112
     * clear it. Flag 0x200 is always cleared.
     */
    private void setCellType( int c, int r, int cellType )
    {
        blockParams[ c ][ r ] &= ~0xf0;
        blockParams[ c ][ r ] |= cellType << 4;

        if ( cellType != 0 && cellType != 112 )
        {
            blockParams[ c ][ r ] |= 0x100;
        }
        else
        {
            blockParams[ c ][ r ] &= ~0x100;
        }

        blockParams[ c ][ r ] &= ~0x200;
    }
} // end CLASS GameScreen2
