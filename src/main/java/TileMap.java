/*
 * Draws a grid of tiles cut from one tileset image. The constructor checks the map size, creates
 * cells with every cell set to 0, and then loadTiles cuts the tileset into tileImages starting at
 * index 1, so that 0 can mean empty. A positive cell value indexes tileImages directly, and a
 * negative one indexes animatedTiles by its negation, which in turn gives a tileImages index.
 * paint draws only the cells under the clip rectangle, offset by the inherited x and y, while
 * paintAround redraws one cell and its four neighbours relative to the origin. setCell changes one
 * cell without repainting.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * <dl>
 * <dt><b>Known Inheritence dependancies</b></dt>
 * <dd><ul>
 *  <li>Positioned (to access variables x and y)</li>
 * </ul></dd>
 * </dl>
 * 
 * @see AnimatedSprite
 * @see javax.microedition.lcdui.Graphics
 */
public final class TileMap extends Positioned{

    /**
     * A 2D int array containing a reference to each cell. If the value is
     * below 0, it points to the reference in animatedTiles, -cells[x][y]; if 0,
     * it contains no object; and if greater than 0, <b>it contains cells[x][y]
     * which refers to tileImages[cells[x][y]].</b>
     */
    public int[][] cells;
    /**
     * Maps animated tile indices to indices in tileImages.
     */
    public int[] animatedTiles;
    /**
     * After loadTiles, the tileset's column and row counts; the map size is cells.length
     * columns by cells[0].length rows.
     */
    public int tileWidth, tileHeight, tilesetColumns, tilesetRows;
    public Image[] tileImages;

    /**
     * A constructor for a tilemap. All cells start empty.
     * 
     * @param width number of columns in the map
     * @param height number of rows in the map
     * @param tileset the tileset containing the tiles to be used
     * @param tileWidth
     * @param tileHeight
     * @throws java.lang.NullPointerException
     * @throws java.lang.IllegalArgumentException
     */
    public TileMap(int width, int height, Image tileset, int tileWidth, int tileHeight) 
            throws NullPointerException, IllegalArgumentException {
        if(width<1 || height<1)
            throw new IllegalArgumentException();
        // Cells are indexed as cells[column][row] throughout.
        this.cells = new int[width][height];
        this.fillCells(0, 0, width, height, 0);
        loadTiles(tileset, tileWidth, tileHeight);
    }
    
    /**
     * Fills the area in the cells array specified with the cellID given.
     * 
     * @param startX the left of the area to fill
     * @param startY the top of the area to fill
     * @param width the width of the area to fill
     * @param height the height of the area to fill
     * @param value the value to fill the given area with
     * @throws java.lang.IndexOutOfBoundsException
     */
    private void fillCells(int startX, int startY, int width, int height, 
            int value) throws IndexOutOfBoundsException {
        // A zero width or height fills nothing. An area past the array edge throws
        // ArrayIndexOutOfBoundsException from the loop after the earlier cells have already been
        // written.
        if(width<0||height<0)
            throw new IllegalArgumentException();
        for(int i=startX;i<width+startX;i++)
            for(int j=startY;j<height+startY;j++)
                cells[i][j] = value;
    }
    
    /**
     * Paints only the areas on screen.
     * @param g the graphics object
     */
    public final void paint(Graphics g) {
        // Converts the clip origin to map-relative cell coordinates. Example: with x = 10, a tile
        // width of 16 and a clip x of 50, (50-10)/16 = 2, so column 2 is the first one drawn.
        int startX = (g.getClipX()-this.x)/this.tileWidth;
        int startY = (g.getClipY()-this.y)/this.tileHeight;
        int i=0,j=0;
        // A clip left of or above the map gives a negative start, which is clamped to 0 so
        // indexing stays in range.
        if(startX<0) startX=0;
        if(startY<0) startY=0;
        // The clip's far edge, rounded up to a whole cell, so a tile only partly inside the clip
        // is drawn too. With a clip width of 40 in the example, (50+40-10+15)/16 = 5, so columns
        // 2 to 4 are drawn.
        int endX = (g.getClipX()+g.getClipWidth()-this.x+this.tileWidth-1)/this.tileWidth;
        int endY = (g.getClipY()+g.getClipHeight()-this.y+this.tileHeight-1)/this.tileHeight;
        // Clamped to the map size so a clip larger than the map stays in bounds; cells[0] exists
        // because the constructor requires at least one column.
        if(endX>this.cells.length)
            endX = this.cells.length;
        if(endY>this.cells[0].length)
            endY = this.cells[0].length;
        
        for(i=startX;i<endX;i++){
            for(j=startY;j<endY;j++) {
                // Cells equal to 0 draw nothing, so whatever is already drawn there shows through.
                if(this.cells[i][j] > 0)
                    g.drawImage(this.tileImages[this.cells[i][j]], 
                            this.x+i*this.tileWidth,
                            this.y+j*this.tileHeight, 0);
                else {
                    // A negative value -k draws tileImages[animatedTiles[k]]. For example, -2 with
                    // animatedTiles[2] = 5 draws tile 5. animatedTiles must have been assigned
                    // before any cell is made negative.
                    if(this.cells[i][j] < 0)
                        g.drawImage(this.tileImages[this.animatedTiles[
                                -this.cells[i][j]]], 
                                this.x+i*this.tileWidth,
                                this.y+j*this.tileHeight, 0);
                }
            }
        }
    }
    
    /**
     * Paints the region around a specified cell, <b>ignoring the map's
     * position.</b>
     * @param g the graphics object
     * @param cellID the central cell
     * @param gridwidth the width of the grid containing the cells
     * @param arraysize the size of the array containing the cells
     */
    public final void paintAround(Graphics g, int cellID, int gridwidth, 
                int arraysize){
        // Turns a linear cell ID into a column and row: with gridwidth 10, ID 23 is column 3, row
        // 2. gridwidth must equal the map's column count for this to reach the intended cell.
        int currentStartX = cellID%gridwidth;
        int currentStartY = cellID/gridwidth;
        // Each neighbour is drawn only if it exists. An ID of at least gridwidth has a row above,
        // a column other than the last has one to the right, an ID below arraysize-gridwidth has a
        // row below, and a column other than 0 has one to the left. Only positive cells are drawn,
        // so empty and animated cells are skipped.
        if(cellID >= gridwidth && this.cells[currentStartX
                ][currentStartY-1]>0)
            g.drawImage(tileImages[this.cells[currentStartX
                    ][currentStartY-1]], 
                    currentStartX*tileWidth, (currentStartY-1)*tileHeight, 0);
        if(cellID%gridwidth != gridwidth-1 && this.cells[currentStartX+1
                ][currentStartY]>0)
            g.drawImage(tileImages[this.cells[currentStartX+1][currentStartY]], 
                    (currentStartX+1)*tileWidth, currentStartY*tileHeight, 0);
        if(cellID < arraysize-gridwidth && this.cells[currentStartX
                ][currentStartY+1]>0)
            g.drawImage(tileImages[this.cells[currentStartX
                    ][currentStartY+1]], 
                    currentStartX*tileWidth, (currentStartY+1)*tileHeight, 0);
        if(cellID%gridwidth != 0 && this.cells[currentStartX-1
                ][currentStartY]>0)
            g.drawImage(tileImages[this.cells[currentStartX-1][currentStartY]], 
                    (currentStartX-1)*tileWidth, currentStartY*tileHeight, 0);
        // The centre cell has no bounds test, so cellID must lie inside the map.
        if(this.cells[currentStartX][currentStartY]>0)
            g.drawImage(tileImages[this.cells[currentStartX][currentStartY]], 
                        currentStartX*tileWidth, currentStartY*tileHeight, 0);
    }
    
    /**
     * Sets the contents of an index on the cell array to the parameter given.
     * 
     * @param x the x location of the cell
     * @param y the y location of the cell
     * @param value the value to add to the cell
     * @throws java.lang.IndexOutOfBoundsException
     */
    public final void setCell(int x, int y, int value) 
                throws IndexOutOfBoundsException {
            // Nothing beyond the array's own bounds is checked. A negative value must index
            // animatedTiles and a positive one tileImages, or paint fails later.
            cells[x][y] = value;
    }
    
    /**
     * Loads the tiles from a tileset, row by row, starting at index 1 so that
     * 0 stays the empty cell.
     * @param tileset the initial sheet to load the frames from.
     * @param tileWidth the width of each tile.
     * @param tileHeight the height of each tile.
     * @throws java.lang.IllegalArgumentException
     */
    private void loadTiles(Image tileset, int tileWidth, int tileHeight)
            throws NullPointerException, IllegalArgumentException {
        // Sizes below 1 are rejected before the modulo, so it never divides by zero; a null
        // tileset throws NullPointerException here.
        if(tileHeight<1 || tileWidth<1 || (tileset.getWidth()%tileWidth)!=0 
                         || (tileset.getHeight()%tileHeight)!=0)
            throw new IllegalArgumentException();
        
        // Example: a 64x16 tileset with 16x16 tiles gives 4 columns and 1 row, so tileImages has 5
        // entries with index 0 left null.
        tilesetColumns = tileset.getWidth()/tileWidth;
        tilesetRows = tileset.getHeight()/tileHeight;
        this.tileHeight = tileHeight;
        this.tileWidth = tileWidth;
        // i starts at 1, so tile IDs in cells are 1-based: the tile at column x, row y gets ID
        // y*tilesetColumns+x+1.
        int i=1, x,y;
        this.tileImages = new Image[tilesetColumns*tilesetRows+1];
        
        for (y = 0; y < tilesetRows; y++) {
            for (x = 0; x < tilesetColumns; x++) { 
                this.tileImages[i] = DirectUtils.createImage(this.tileWidth, 
                        this.tileHeight, 0);
                // Shifting the whole tileset by the tile's offset puts that tile at the new
                // image's origin, and the rest is clipped away.
                this.tileImages[i++].getGraphics().drawImage(tileset, 
                        -x*this.tileWidth, -y*this.tileHeight, 0);
            }
        }
    }
}
