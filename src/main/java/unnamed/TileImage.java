package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tileset read from a text file under /tilesets: the png is a grid of equal tiles, numbered row
 * by row from 0; tiles listed after "solid" block walking. '#' starts a comment line.
 *
 *   image /tilesets/town.png
 *   tile 16 16
 *   solid 2 3
 */
public final class TileImage {
    private Image image;
    private int tileWidth = 16;
    private int tileHeight = 16;
    private TileSprite[] sprites;

    /** Returns null when the file or its image is missing. */
    public static TileImage load(String path) {
        String text = SpriteSheet.readText(path);
        if (text == null) {
            DebugLog.log("TileImage not found:" + path);
            return null;
        }
        TileImage tileset = new TileImage();
        String solid = "";
        String[] lines = UiUtil.splitByChar(text, '\n');
        try {
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] parts = UiUtil.splitByChar(line, ' ');
                // A later "image" or "tile" line overrides an earlier one. A line with too few or
                // unparsable parts throws, and the whole load returns null. Doubled spaces give
                // empty parts, so "tile 16  16" fails too.
                if (parts[0].equals("image")) {
                    tileset.image = Image.createImage(parts[1]);
                } else if (parts[0].equals("tile")) {
                    tileset.tileWidth = Integer.parseInt(parts[1]);
                    tileset.tileHeight = Integer.parseInt(parts[2]);
                } else if (parts[0].equals("solid")) {
                    // The list is padded with a space at each end so that indexOf(" " + i + " ")
                    // matches whole numbers only. For example, "solid 2 12" becomes " 2 12 ",
                    // which holds " 12 " but not " 1 ".
                    solid = " " + line.substring(5).trim() + " ";
                }
            }
        } catch (Exception e) {
            DebugLog.log("TileImage wrong:" + path);
            e.printStackTrace();
            return null;
        }
        if (tileset.image == null) {
            return null;
        }
        // Integer division drops a partial tile at the right and bottom edges. A 100 x 48 image
        // with 16 x 16 tiles gives 6 columns and 3 rows, which is 18 tiles.
        int columns = tileset.image.getWidth() / tileset.tileWidth;
        int count = columns * (tileset.image.getHeight() / tileset.tileHeight);
        tileset.sprites = new TileSprite[count];
        for (int i = 0; i < count; i++) {
            // Tile i sits in column i % columns and row i / columns. With 6 columns of 16-pixel
            // tiles, tile 8 has its top-left at (32, 16).
            tileset.sprites[i] = new TileSprite(i % columns * tileset.tileWidth, i / columns * tileset.tileHeight,
                    solid.indexOf(" " + i + " ") >= 0);
        }
        return tileset;
    }

    /** Null for an index outside the tileset. */
    public final TileSprite getSprite(int index) {
        if (index < 0 || index >= this.sprites.length) {
            return null;
        }
        return this.sprites[index];
    }

    /**
     * Draws tile number tile with its top-left at x, y. With a Graphics the flip (0-7, the
     * Sprite.TRANS_* values) is applied; without one the tile is queued unflipped on the DrawQueue.
     */
    public final void draw(Graphics g, int x, int y, int tile, int flip) {
        TileSprite sprite = getSprite(tile);
        if (sprite == null) {
            return;
        }
        if (g != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawRegion(this.image, sprite.srcX, sprite.srcY, this.tileWidth, this.tileHeight, flip, x, y, 20);
        } else {
            if (sprite.image == null) {
                // The tile is cut once and kept on the sprite. Transform 0 means the queued copy
                // is never flipped.
                sprite.image = Image.createImage(this.image, sprite.srcX, sprite.srcY, this.tileWidth, this.tileHeight, 0);
            }
            DrawQueue.queueImageFull(sprite.image, x, y, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, 20, 0, 2000);
        }
    }
}
