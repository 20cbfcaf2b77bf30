package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView
{
	/**
	 * The x-offset for the tileMapView display.
	 */
    int scrollX;
    
    /**
     * The y-offset for the tileMapView display.
     */
    int scrollY;
    
    int lastTileCol;
    
    int lastTileRow;
    
    int lastScrollX;
    
    int lastScrollY;
    
    /**
     * Image buffer the view is painted into.
     */
    Image buffer;
    
    /**
     * The width of the view.
     */
    int viewWidth;
    
    /**
     * The height of the view.
     */
    int viewHeight;
    
    /**
     * A parameter specified for storing the number of visible columns in one view.
     */
    int visibleCols;
    
    /**
     * A parameter specified for storing the number of visible rows in one view.
     */
    int visibleRows;
    
    /**
     * The graphics of this view.
     */
    Graphics graphics;
    
    /**
     * The x-coordinate of the clip.
     */
    private int clipX;
    /**
     * The y-coordinate of the clip.
     */
    private int clipY;
    /**
     * The clip width.
     */
    private int clipWidth;
    /**
     * The clip height.
     */
    private int clipHeight;
    
    /**
     * The TileMap for this TileMapView.
     */
    private TileMap tileMap;

    /**
     * The width of one tile in this view.
     */
    int tileWidth;
    
    /**
     * The height of one tile in this view.
     */
    int tileHeight;
    
    /**
     * The number of columns of the map, which will be the length limit of the 
     * x-coordinate of a tile in this map.
     */
    private int mapCols;
    
    /**
     * The number of rows of the map, which will be the length limit of the 
     * y-coordinate of a tile in this map.
     */
    private int mapRows;

    /**
     * Reloads the map size and the tile size from the first layer and
     * clears the cached positions.
     */
    public final void reset()
    {
        mapCols = tileMap.getLayer(0).width;
        mapRows = tileMap.getLayer(0).height;
        tileWidth = tileMap.getLayer(0).tileWidth;
        tileHeight = tileMap.getLayer(0).tileHeight;
        // Setting these to -1 marks the cache as empty, since no real tile index is negative.
        lastScrollX = -1;
        lastScrollY = -1;
        lastTileCol = -1;
        lastTileRow = -1;
    }

    public TileMapView(TileMap tileMap)
    {
        this.tileMap = tileMap;
        reset();
    }

    /**
     * Set the clipping rectangle; its origin is always 0, 0.
     * @param x Ignored.
     * @param y Ignored.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     */
    public final void setClip(int x, int y, int width, int height)
    {
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Draw tiles of the tileMap within the boundaries specified.
     * @param minX The x value at which the boundary should start.
     * @param minY The y value at which the boundary should start.
     * @param maxX The x value at which the boundary should end.
     * @param maxY The y value at which the boundary should end.
     */
    public final void redrawRegion(int minX, int minY, int maxX, int maxY)
    {
        if(minX < 0)
            minX = 0;
        if(minY < 0)
            minY = 0;
        // The range is half-open, so maxX and maxY are clamped to the column and row counts. An
        // empty range returns before any drawing.
        if(maxX > mapCols)
            maxX = mapCols;
        if(maxY > mapRows)
            maxY = mapRows;
        
        if (minX == maxX || minY == maxY)
        {
            return;
        }
        
        for (int x = minX; x < maxX; x++)	// draw tiles one by one
        {
            for (int y = minY; y < maxY; y++)
            {
                // Tile positions wrap modulo the buffer size, so the buffer acts as a ring; e.g.
                // tile 20 with width 16 in a 240-wide view paints at x = 320 % 240 = 80.
                int paintX = x * tileWidth
                             % viewWidth;
                int paintY = y * tileHeight
                             % viewHeight;
                int cellWidth = tileMap.getLayer(0).tileWidth;
                int cellHeight = tileMap.getLayer(0).tileHeight;
                int tile = tileMap.getLayer(0).getCell(x, y);	// get the tile in the given position
                // Cell layout: the low 9 bits hold tileId+1, bits 9 to 11 the flip, and bits 12 to
                // 15 the tileset number plus one. A tileset of 0 means an empty cell.
                int flip = tile >> 9 & 7;
                int tileSetId = tile >> 12 & 0xf;
                
                // Each cell is cleared to black first, so stale ring-buffer content never shows
                // through transparent tiles.
                if (tileSetId == 0)	// fill the tile with black blocks
                {
                    graphics.setColor(0);
                    graphics.setClip(paintX, paintY, cellWidth, cellHeight);
                    graphics.fillRect(paintX, paintY, cellWidth, cellHeight);
                    // The clip is restored to the full view after each fill, so the next cell is
                    // not limited to this cell's rectangle.
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                } else	// fill the tile with the tile in its designated TileImage
                {
                    graphics.setColor(0);
                    graphics.setClip(paintX, paintY, cellWidth, cellHeight);
                    graphics.fillRect(paintX, paintY, cellWidth, cellHeight);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    TileImage tileSet = tileMap.getTileset(tileSetId
                                                         - 1);
                    int tileId = tile & 0x1ff;
                    // The stored id is 1-based because 0 is reserved; it is shifted to the
                    // tileset's 0-based index.
                    tileId--;
                    if (tileSet != null)
                        tileSet.draw(graphics, paintX, paintY, tileId, flip);	// draw the tile one by one
                }
            }
        }
    }
    
    /**
     * Render this TileMapView.
     */
    public final void render()
    {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        int screenMinX = scrollX / tileWidth;
        int screenMinY = scrollY / tileHeight;
        int screenMaxX = screenMinX + visibleCols;
        int screenMaxY = screenMinY + visibleRows;
        redrawRegion(screenMinX, screenMinY, screenMaxX, screenMaxY);
    }

    /**
     * Draw the buffer at the specific position if the given area is not fully clipped.
     * @param g2d The graphics for this operation.
     * @param imgX The x-coordinate of the image.
     * @param imgY The y-coordinate of the image.
     * @param imgWidth The image width.
     * @param imgHeight The image height.
     * @param paintX The x-coordinate of the position to be painted.
     * @param paintY The y-coordinate of the position to be painted.
     */
    public final void drawBufferPart(Graphics g2d, int imgX, int imgY, int imgWidth, int imgHeight, int paintX, int paintY)
    {
        // The requested area is intersected with the clip rectangle; the buffer is drawn only if
        // some of it remains.
        if(imgX < clipX)
        {
            imgWidth = imgWidth - clipX + imgX;
            imgX = clipX;
        }
        if(imgY < clipY)
        {
            imgHeight = imgHeight - clipY + imgY;
            imgY = clipY;
        }
        if(imgX + imgWidth > clipX + clipWidth)
            imgWidth = clipX + clipWidth - imgX;
        if(imgY + imgHeight > clipY + clipHeight)
        {
            imgHeight = clipY + clipHeight - imgY;
        }
        if(imgWidth <= 0 || imgHeight <= 0)
        {
            return;
        } else
        {
            // The whole buffer is drawn at paintX/paintY; the clipped values only decide whether
            // it is drawn at all.
            g2d.drawImage(buffer, paintX, paintY, 20);
            return;
        }
    }
}
