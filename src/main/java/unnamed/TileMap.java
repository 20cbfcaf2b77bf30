/*
 * Loads a tile map from a packed resource in numbered steps, then draws it. The background is kept
 * in a wrapping off-screen buffer owned by the static TileMapView, and the upper tile layers are
 * drawn cell by cell on top. open records the path, and loadNext runs load for each step in order,
 * because each step reads the next section of one stream. Step 3 passes each placed object to the
 * Battle listener, so setListener must be called first. setViewSize and setViewPosition then
 * define the pixel window that draw renders.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static String mapDir;
    private static String mapPath;
    public short mapWidthPx;
    public short mapHeightPx;
    public static boolean loaded = false;
    private int tilesX;
    private int tilesY;
    public int viewX;
    public int viewY;
    private int viewW;
    private int viewH;
    public TileImage[] tilesets;
    private TileGrid[] layers;
    private MenuItem[] objects;
    private Battle listener;
    /**
     * Shared by all maps; step 4 creates it when it is null, and release clears it.
     */
    public static TileMapView renderer;
    private boolean active;
    /**
     * Only ever incremented, so loadNext walks the steps once per instance.
     */
    private int loadStep = 0;
    private InputStream stream = null;
    private String[] tilesetNames = null;

    public final void setListener(Battle listener) {
        this.listener = listener;
    }

    public final int getLayerCount() {
        return this.layers.length;
    }

    public static TileMapView getRenderer() {
        return renderer;
    }

    /**
     * Sizes the buffer to the screen plus at least one spare tile each way. A 176-pixel canvas
     * with 16-pixel tiles gives 176/16+1 = 12 columns; 180 pixels gives 11+1+1 = 13. The buffer
     * width is the column count times the tile width.
     */
    public static void initRenderer(TileMap tileMap) {
        renderer = new TileMapView(tileMap);
        renderer.setClip(0, 0, Math.min(ScreenCanvas.canvasWidth, tileMap.mapWidthPx),
                Math.min(ScreenCanvas.canvasHeight, tileMap.mapHeightPx));
        TileMapView view = renderer;
        int width = ScreenCanvas.canvasWidth;
        int height = ScreenCanvas.canvasHeight;
        view.visibleCols = width / view.tileWidth + 1;
        if (width % view.tileWidth != 0) {
            ++view.visibleCols;
        }

        view.visibleRows = height / view.tileHeight + 1;
        if (height % view.tileHeight != 0) {
            ++view.visibleRows;
        }

        view.viewWidth = view.visibleCols * view.tileWidth;
        view.viewHeight = view.visibleRows * view.tileHeight;
        view.buffer = Image.createImage(view.viewWidth, view.viewHeight);
        view.graphics = view.buffer.getGraphics();
    }

    public final boolean open(String path) {
        mapPath = path;
        // Splits at the last character 47. A position below 1, meaning not found or at index 0,
        // leaves mapDir empty.
        int pos = path.lastIndexOf(47);
        mapDir = null;
        if (pos < 1) {
            mapDir = "";
        } else {
            mapDir = path.substring(0, pos);
        }

        this.active = true;
        return this.active;
    }

    /**
     * Runs steps 0, 1, 2 and so on until step 5 reaches the default case, which clears active and
     * ends the recursion. After open, each step therefore runs once, in order.
     */
    public final void loadNext() {
        if (active) {
            load(this.loadStep);
            ++this.loadStep;
            this.loadNext();
        }
    }

    public final boolean load(int step) {
        if (mapPath.endsWith(".ini")) {
            mapPath = mapPath.substring(0, mapPath.length() - 4);
            mapPath += ".m";
        }

        if (this.active) {
            if (this.stream == null) {
                // The stream is opened on the first call and kept across steps, because steps 0 to
                // 3 read consecutive sections of it.
                this.stream = "a".getClass().getResourceAsStream(mapPath);
            }

            switch (step) {
                case 0:
                    try {
                        this.tilesX = UiUtil.readUnsignedShort(this.stream, 1);
                        this.tilesY = UiUtil.readUnsignedShort(this.stream, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1: {
                    int count = 0;
                    try {
                        count = UiUtil.readUnsignedShort(this.stream, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If reading the count fails, count stays 0, which gives an empty name list
                    // and no tilesets at step 4.
                    this.tilesetNames = new String[count];
                    try {
                        for (int i = 0; i < count; i++) {
                            this.tilesetNames[i] = UiUtil.readString(this.stream, 0);
                            System.out.println("set名" + this.tilesetNames[i]);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 2:
                    // Always two layer slots. A 0 flag leaves a null layer, which draw skips.
                    this.layers = new TileGrid[2];
                    for (int i = 0; i < 2; i++) {
                        try {
                            int present = UiUtil.readUnsignedByte(this.stream);
                            System.out.println("isNull  =" + present);
                            if (present == 1) {
                                this.layers[i] = TileGrid.load(this.stream);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    if (this.stream != null) {
                        try {
                            // Each record is a kind byte, a variant byte, x and y shorts, a name
                            // string and an int, passed straight to the listener. An exception
                            // stops the loop, but loading goes on.
                            int objectCount = UiUtil.readUnsignedShort(this.stream, 1);
                            System.out.println("物件数量：" + objectCount);
                            for (int i = 0; i < objectCount; i++) {
                                int kind = UiUtil.readUnsignedByte(this.stream);
                                int variant = UiUtil.readUnsignedByte(this.stream);
                                int posX = UiUtil.readUnsignedShort(this.stream, 1);
                                int posY = UiUtil.readUnsignedShort(this.stream, 1);
                                String name = UiUtil.readString(this.stream, 0);
                                int value = UiUtil.readInt(this.stream, 1);
                                this.listener.addObject(kind, variant, posX, posY, name, value);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    this.objects = MenuItem.readItems(this.stream);

                    try {
                        // Step 3 is the last step that reads the stream; step 4 works only from
                        // the names already read.
                        this.stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    this.tilesets = new TileImage[this.tilesetNames.length];
                    for (int i = 0; i < this.tilesetNames.length; i++) {
                        this.tilesets[i] = TileImage.load("/tilesets/" + this.tilesetNames[i]);
                    }
                    // Shifting by 4 multiplies by the 16-pixel tile size, so 40 tiles give 640
                    // pixels. The short cast wraps at 2048 tiles or more.
                    this.mapWidthPx = (short) (this.tilesX << 4);
                    this.mapHeightPx = (short) (this.tilesY << 4);
                    if (renderer == null) {
                        initRenderer(this);
                    }
                    // The clip is set again for every map because the renderer is reused; a map
                    // smaller than the screen clips to its own size.
                    renderer.setClip(0, 0, Math.min(ScreenCanvas.canvasWidth, this.mapWidthPx),
                            Math.min(ScreenCanvas.canvasHeight, this.mapHeightPx));
                    renderer.reset();
                    renderer.render();
                    break;
                default:
                    this.active = false;
                    break;
            }
            return true;
        }
        return false;
    }

    public final void draw(Graphics g) {
        // The visible range is counted in 16-pixel tiles and clamped to the map. startX and startY
        // are the screen offsets of the first tile: viewX 37 gives firstCol 2 and startX 32-37 =
        // -5.
        int firstCol = this.viewX / 16;
        int firstRow = this.viewY / 16;
        int lastCol = (this.viewX + this.viewW) / 16;
        int lastRow = (this.viewY + this.viewH) / 16;
        firstCol = Math.min(this.tilesX - 1, Math.max(0, firstCol));
        lastCol = Math.min(this.tilesX - 1, Math.max(0, lastCol));
        firstRow = Math.min(this.tilesY - 1, Math.max(0, firstRow));
        lastRow = Math.min(this.tilesY - 1, Math.max(0, lastRow));
        int startX = 0 + (firstCol << 4) - this.viewX;
        int startY = 0 + (firstRow << 4) - this.viewY;
        g.clipRect(0, 0, this.viewW, this.viewH);
        if (renderer != null) {
            TileMapView view = renderer;
            view.scrollX = this.viewX;
            view.scrollY = this.viewY;
            int tileCol = view.scrollX / view.tileWidth;
            int tileRow = view.scrollY / view.tileHeight;
            int prevCol = view.lastScrollX / view.tileWidth;
            int prevRow = view.lastScrollY / view.tileHeight;
            // While the tile column and row are unchanged, the buffer already holds the right
            // tiles, so only the last scroll position is updated.
            if (tileCol == view.lastTileCol && tileRow == view.lastTileRow) {
                view.lastScrollX = view.scrollX;
                view.lastScrollY = view.scrollY;
            } else {
                if (view.lastTileCol == -1 && view.lastTileRow == -1
                        || Math.abs(tileCol - prevCol) >= view.visibleCols
                        || Math.abs(tileRow - prevRow) >= view.visibleRows) {
                    // first frame or a jump larger than the buffer: redraw everything
                    view.redrawRegion(tileCol, tileRow, tileCol + view.visibleCols, tileRow + view.visibleRows);
                } else {
                    // redraw only the newly exposed column strip and row strip
                    int baseCol = view.scrollX >= view.lastScrollX ? prevCol : tileCol;
                    int baseRow = view.scrollY >= view.lastScrollY ? prevRow : tileRow;
                    int otherCol = tileCol + prevCol - baseCol;
                    int otherRow = tileRow + prevRow - baseRow;
                    // Scrolling right from column 3 to 4 with 12 visible columns gives colFrom
                    // 3+12 = 15 and colTo 4+12 = 16, the one column entering on the right.
                    // Scrolling left from 4 to 3 gives 3 to 4. When only the row changed, the two
                    // columns coincide, so the range is widened by one column.
                    int colFrom = view.lastScrollX < view.scrollX ? baseCol + view.visibleCols : baseCol;
                    int colTo = colFrom - baseCol + otherCol;
                    if (colFrom == colTo) {
                        if (view.scrollX > view.lastScrollX) {
                            colFrom--;
                        } else if (view.scrollX < view.lastScrollX) {
                            colTo++;
                        }
                    }
                    // The column strip spans the current tile rows: rowFrom equals tileRow
                    // whichever way the view moved vertically.
                    int rowFrom = view.lastScrollY <= view.scrollY ? otherRow : baseRow;
                    view.redrawRegion(colFrom, rowFrom, colTo, rowFrom + view.visibleRows);
                    // Moving down gives rows prevRow+visibleRows to tileRow+visibleRows; moving up
                    // gives tileRow to prevRow; equal bounds are widened by one. The column span
                    // otherCol to baseCol+visibleCols leaves out the columns the column strip just
                    // redrew.
                    int rowStart = view.lastScrollY < view.scrollY ? baseRow + view.visibleRows : baseRow;
                    int rowEnd = view.lastScrollY < view.scrollY ? otherRow + view.visibleRows : otherRow;
                    if (rowStart == rowEnd) {
                        if (view.scrollY > view.lastScrollY) {
                            rowStart--;
                        } else if (view.scrollY < view.lastScrollY) {
                            rowEnd++;
                        }
                    }
                    view.redrawRegion(otherCol, rowStart, baseCol + view.visibleCols, rowEnd);
                }
                view.lastTileCol = tileCol;
                view.lastTileRow = tileRow;
                view.lastScrollX = view.scrollX;
                view.lastScrollY = view.scrollY;
            }
            // the buffer wraps around, so it is drawn in four parts
            int offsetX = view.scrollX % view.viewWidth;
            int offsetY = view.scrollY % view.viewHeight;
            int leftW = view.viewWidth - offsetX;
            int rightW = view.viewWidth - leftW;
            int topH = view.viewHeight - offsetY;
            int bottomH = view.viewHeight - topH;
            view.drawBufferPart(g, 0, 0, leftW, topH, -offsetX, -offsetY);
            view.drawBufferPart(g, leftW, 0, rightW, topH, leftW, -offsetY);
            view.drawBufferPart(g, 0, topH, leftW, bottomH, -offsetX, topH);
            view.drawBufferPart(g, leftW, topH, rightW, bottomH, leftW, topH);
        }

        if (this.layers != null) {
            // Starts at index 1, so this loop never draws layer 0; a null layer left by step 2 is
            // skipped.
            for (int layer = 1; layer < this.layers.length; layer++) {
                TileGrid grid = this.getLayer(layer);
                if (grid == null) {
                    continue;
                }
                int stepX = grid.tileWidth;
                int stepY = grid.tileHeight;
                int drawX = startX;
                int drawY = startY;
                for (int row = firstRow; row <= lastRow; row++) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        int cell = grid.getCell(col, row);
                        // Bits 12 to 15 hold the tileset number plus one, with 0 meaning empty.
                        // Bits 9 to 11 hold a flip value, and bits 0 to 8 hold the tile number
                        // plus one. For example, 0x2405 gives tileset 1, flip 2 and tile 4.
                        int tilesetIdx = (cell >> 12) & 0xf;
                        TileImage tileset;
                        if (tilesetIdx != 0 && (tileset = this.getTileset(tilesetIdx - 1)) != null) {
                            int tileIndex = (cell & 0x1ff) - 1;
                            int flip = (cell >> 9) & 0x7;
                            TileSprite sprite = tileset.getSprite(tileIndex);
                            if (sprite != null) {
                                tileset.draw(null, drawX, drawY, tileIndex, flip);
                            }
                        }
                        drawX += stepX;
                    }
                    drawY += stepY;
                    drawX = startX;
                }
            }
        }
    }

    public final MenuItem[] getObjects() {
        return this.objects;
    }

    public final int getTilesX() {
        return this.tilesX;
    }

    public final int getTilesY() {
        return this.tilesY;
    }

    /**
     * Unlike getTileset, an out-of-range index throws instead of returning null.
     */
    public final TileGrid getLayer(int i) {
        if (i >= 0 && i < this.layers.length) {
            return layers[i];
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final TileImage getTileset(int idx) {
        // Returns null before step 4 has run, or for an index past the end.
        if (this.tilesets == null || idx > this.tilesets.length - 1) {
            return null;
        } else {
            return this.tilesets[idx];
        }
    }

    /**
     * Returns null when the cell is empty, its tileset is missing or its tile number is 0; uses
     * the same cell layout as draw.
     */
    public final TileSprite getTile(int layerIdx, int col, int row) {
        if (layerIdx >= 0 && layerIdx < this.layers.length) {
            TileGrid grid = this.layers[layerIdx];
            int tilesetIdx = ((grid.getCell(col, row) >> 12) & 0xf) - 1;
            if (tilesetIdx >= 0) {
                TileImage img;
                if ((img = this.getTileset(tilesetIdx)) == null) {
                    return null;
                }
                int tileIndex = (grid.getCell(col, row) & 0x1ff) - 1;
                if (tileIndex >= 0) {
                    return img.getSprite(tileIndex);
                }
            }
            return null;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Clamps each axis so the window stays inside the map. With mapWidthPx 320 and viewW 176, x
     * 200 becomes 144 and x -5 becomes 0; a map narrower than the view pins the window at 0.
     * setViewSize must run first.
     */
    public final void setViewPosition(int x, int y) {
        if (x < 0) {
            this.viewX = 0;
        } else if (x + this.viewW > this.mapWidthPx) {
            this.viewX = this.mapWidthPx - this.viewW;
            if (this.viewX < 0) {
                this.viewX = 0;
            }
        } else {
            this.viewX = x;
        }

        if (y < 0) {
            this.viewY = 0;
        } else if (y + this.viewH > this.mapHeightPx) {
            this.viewY = this.mapHeightPx - this.viewH;
            if (this.viewY < 0) {
                this.viewY = 0;
            }
        } else {
            this.viewY = y;
        }
    }

    public final void setViewSize(int width, int height) {
        if (width < 0) {
            this.viewW = 0;
        } else {
            this.viewW = width;
        }

        if (height < 0) {
            this.viewH = 0;
        } else {
            this.viewH = height;
        }
    }

    public final void scrollBy(int dx, int dy) {
        this.setViewPosition(this.viewX + dx, this.viewY + dy);
    }

    public final int getViewX() {
        return this.viewX;
    }

    public final int getViewY() {
        return this.viewY;
    }

    /**
     * Clearing the static renderer makes the next map build a new one at step 4.
     */
    public final void release() {
        renderer = null;
        this.tilesets = null;
        this.layers = null;
        this.objects = null;
    }
}
