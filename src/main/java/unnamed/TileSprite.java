package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One tile of a TileImage: where it sits in the tileset image and whether it blocks walking.
 */
public final class TileSprite {
    public int srcX;
    public int srcY;
    /** True for walls and water: Battle.isWalkable refuses a cell holding this tile. */
    public boolean solid;
    /** The tile cut out of the tileset image, made the first time it is queued. */
    Image image;

    /**
     * srcX and srcY are the pixel offsets of the tile's top-left corner in the tileset image.
     */
    public TileSprite(int srcX, int srcY, boolean solid) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.solid = solid;
    }
}
