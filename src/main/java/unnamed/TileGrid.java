package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Grid of tile cells read from a stream.
 */
public final class TileGrid {

  int tileWidth;

  int tileHeight;

  int width;

  int height;

  /** Cells stored row by row. */
  private short[] cells;

  /**
   * Cells are taken as given; load makes their length width * height.
   */
  private TileGrid(int tileWidth, int tileHeight, int width, int height, short[] cells) {
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    this.width = width;
    this.height = height;
    this.cells = cells;
  }

  /**
   * Reads tile width, tile height, width and height, then width * height cells.
   * Returns null if the stream is null or reading fails.
   */
  public static TileGrid load(InputStream inStrm) {
    if (inStrm == null) {
      return null;
    } else {
      int tileW;
      int tileH;
      int w;
      int h;

      try {
        // Each header field and cell is one unsigned 16-bit value, so the dimensions range
        // 0..65535.
        tileW = UiUtil.readUnsignedShort(inStrm, 1);
        tileH = UiUtil.readUnsignedShort(inStrm, 1);
        w = UiUtil.readUnsignedShort(inStrm, 1);
        h = UiUtil.readUnsignedShort(inStrm, 1);

        short[] cellData;
        // A zero width or height gives an empty grid.
        cellData = new short[w * h];

        for (int i = 0; i < cellData.length; i++) {
          // Values above 32767 become negative through the cast to short.
          cellData[i] = (short) UiUtil.readUnsignedShort(inStrm, 1);
        }

        return new TileGrid(tileW, tileH, w, h, cellData);

      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  public final int getCell(int col, int row) {
    // Both coordinates are checked because the flat index alone would let an out-of-range column
    // wrap into the next row.
    if (col >= 0 && col < this.width && row >= 0 && row < this.height) {
      return this.cells[row * this.width + col];
    } else {
      throw new IndexOutOfBoundsException();
    }
  }
}
