/*
 * Loads a binary, column-oriented table from a classpath resource and answers row lookups by
 * position or by the text of one key column. load parses a header, then a type byte and a name for
 * each column, then fills one primitive or String array per column row by row, while building a
 * Hashtable from each row's key text to its row number. getRow and getRowByKey turn a stored row
 * back into strings, reading bytes and shorts as unsigned. The static read helpers share one
 * byte-order flag taken from the header, and release drops the data, so no row reads should follow
 * it.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceTable {
    private int entryCount;
    private int rowCount;
    /**
     * Type code per column, parallel to columns: 1 byte, 2 short, 3 int, 4 String.
     */
    private int[] columnTypes;
    /**
     * Maps the text of a key cell to the Integer row number holding it.
     */
    private Hashtable index;
    /**
     * One array per column, each rowCount long, of the type named by columnTypes at the same
     * position.
     */
    private Object[] columns;

    private ResourceTable() {
    }

    public static ResourceTable load(String resourcePath) {
        try {
            // resourcePath.getClass() is String.class, so a path starting with "/" resolves from
            // the classpath root and a relative path against that class's package.
            final InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
            if (in == null) {
                return null;
            }
            try {
                // The magic is always read big-endian, because the byte-order flag only comes in a
                // later header byte.
                final int magic = readUnsignedShort(in, 0);
                final int formatVersion = readUnsignedByte(in);
                final int flagsAndEncoding = readUnsignedByte(in);

                // Bit 7 selects the byte order for every later multi-byte field; the low four bits
                // select the string encoding, and only 1 passes the checks below.
                final int endianFlag = (flagsAndEncoding & 0x80) >> 7;
                final int charEncoding = flagsAndEncoding & 0xf;

                // A four-byte header field that is read only to advance the stream.
                readInt(in, endianFlag);
                final int keyColumn = readUnsignedByte(in);
                final int columnCount = readUnsignedByte(in);
                final int rowCount = readUnsignedShort(in, endianFlag);
                // Validation runs only after the whole fixed header is read; each null return
                // still closes the stream through the finally block.
                if (magic != 17474) {
                    return null;
                }
                if (charEncoding != 1) {
                    return null;
                }
                if (formatVersion != 1) {
                    return null;
                }
                // Because keyColumn can't be negative, a columnCount of 0 always fails here, so an
                // accepted table has at least one column and every row sets keyText before it is
                // indexed.
                if (keyColumn < 0 || keyColumn >= columnCount) {
                    return null;
                }

                final int[] columnTypes = new int[columnCount];                               // column types
                // Column names are read to advance the stream and are not kept after load.
                final String[] colNames = new String[columnCount];
                final Object[] columns = new Object[columnCount];                                  // column storage

                for (int col = 0; col < columnCount; col++) {
                    columnTypes[col] = readUnsignedByte(in);
                    colNames[col] = readString(in, endianFlag, charEncoding);

                    switch (columnTypes[col]) {
                        case 1:
                            columns[col] = new byte[rowCount];
                            break;

                        case 2:
                            columns[col] = new short[rowCount];
                            break;

                        case 3:
                            columns[col] = new int[rowCount];
                            break;

                        case 4:
                            columns[col] = new String[rowCount];
                            break;
                        // An unknown type code ends the load with null before any row data is
                        // read.
                        default:
                            DebugLog.log("default");
                            return null;
                    }
                }

                final Hashtable index = new Hashtable(rowCount);
                String keyText = null;
                Integer keyIndex = null;

                // The data section is row-major: each row's cells come in column order, and each
                // cell goes into its own column's array.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        final Object column = columns[col];

                        switch (columnTypes[col]) {
                            case 1: {
                                final byte[] bytes = (byte[]) column;
                                bytes[row] = (byte) readUnsignedByte(in);

                                if (col == keyColumn) {
                                    // Key cells are turned into text so that every key type can
                                    // share one String-keyed index. Byte keys are read unsigned
                                    // as getRow shows them, so a stored 200 is indexed as "200".
                                    keyText = "" + (0xFF & bytes[row]);
                                    keyIndex = new Integer(row);
                                }
                                break;
                            }
                            case 2: {
                                final short[] shorts = (short[]) column;
                                shorts[row] = (short) readUnsignedShort(in,
                                        endianFlag);

                                if (col == keyColumn) {
                                    keyText = "" + (0xFFFF & shorts[row]);
                                    keyIndex = new Integer(row);
                                }
                                break;
                            }
                            case 3: {
                                final int[] ints = (int[]) column;
                                ints[row] = readInt(in, endianFlag);

                                if (col == keyColumn) {
                                    keyText = "" + ints[row];
                                    keyIndex = new Integer(row);
                                }
                                break;
                            }
                            case 4: {
                                final String[] strings = (String[]) column;
                                strings[row] = readString(in, endianFlag, charEncoding);

                                if (col == keyColumn) {
                                    keyText = strings[row];
                                    keyIndex = new Integer(row);
                                }
                                break;
                            }
                            default:
                                DebugLog.log("j=" + col);
                                DebugLog.log("i=" + row);
                                DebugLog.log("wrong");
                                break;
                        }
                    }
                    // Hashtable.put replaces an earlier entry, so when two rows share key text,
                    // the later row wins.
                    index.put(keyText, keyIndex);
                }
                final ResourceTable table = new ResourceTable();
                // entryCount holds the column count, which getRow uses as the width of each row.
                table.entryCount = columnCount;
                table.rowCount = rowCount;
                table.columnTypes = columnTypes;
                table.index = index;
                table.columns = columns;
                return table;
            } finally {
                in.close();
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as EOFException from a truncated resource propagate
            // unchanged; the helper always throws, and the throw keyword only lets load end
            // without a return.
            throw rethrowUnchecked(thrown);
        }
    }

    public final void release() {
        // After this, getRow throws NullPointerException on columnTypes, so release must be the
        // last call on a table.
        columnTypes = null;
        index.clear();
        columns = null;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final String[] getRow(final int row) {
        // Returns one string per column; a row outside 0 to rowCount-1 throws
        // ArrayIndexOutOfBoundsException.
        final String[] array = new String[entryCount];
        for (int i = 0; i < entryCount; i++) {

            switch (columnTypes[i]) {
                case 1:
                    // Masking restores the unsigned value, so a stored byte -56 becomes "200", and
                    // a stored short -1 becomes "65535".
                    array[i] = "" + (0xFF & ((byte[]) columns[i])[row]);
                    break;
                case 2:
                    array[i] = "" + (0xFFFF & ((short[]) columns[i])[row]);
                    break;
                case 3:
                    array[i] = "" + ((int[]) columns[i])[row];
                    break;
                case 4:
                    array[i] = ((String[]) columns[i])[row];

                default:
                    break;
            }
        }
        return array;
    }

    public final String[] getRowByKey(final String key) {
        // The key must be in the text form load built, such as "200" for a byte key; an unknown
        // key gives null.
        final Integer value = (Integer) index.get(key);
        if (value != null) {
            return getRow(value.intValue());
        }
        return null;
    }

    static int readUnsignedByte(final InputStream inputStream) throws IOException {
        final int read = inputStream.read();
        // read returns -1 at the end of the stream, and this turns it into EOFException so that -1
        // is never taken as a header value.
        if (read >= 0) {
            return read;
        }
        throw new EOFException();
    }

    static int readUnsignedShort(final InputStream inputStream, final int endianFlag)
            throws IOException {
        final int b1 = inputStream.read();
        final int b2 = inputStream.read();

        // The OR of both reads is negative if either one is -1, so one test catches the end of the
        // stream at either byte.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        // When endianFlag is 0 the first byte is high, giving big-endian. For example, the bytes 0x44 0x42
        // read as 17474.
        if (endianFlag == 0) {
            return (b1 & 0xFF) << 8 | (b2 & 0xFF);
        }
        // Little-endian: the first byte is low, so 0x44 0x42 reads as 0x4244, which is 16964.
        return (b1 & 0xFF) | (b2 & 0xFF) << 8;
    }

    static int readInt(final InputStream inputStream, final int endianFlag)
            throws IOException {
        final int b1 = inputStream.read();
        final int b2 = inputStream.read();
        final int b3 = inputStream.read();
        final int b4 = inputStream.read();

        if ((b1 | b2 | b3 | b4) < 0) {
            throw new EOFException();
        }
        // For example, the bytes 00 00 01 02 give 258 big-endian and 0x02010000 (33619968)
        // little-endian; a most significant byte of 0x80 or more yields a negative int.
        if (endianFlag == 0) {
            return (b1 & 0xFF) << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF)
                    << 8 | (b4 & 0xFF);
        }

        return (b1 & 0xFF) | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16 | (b4 & 0xFF)
                << 24;
    }

    static String readString(final InputStream inputStream, final int endianFlag,
                                     final int charEncoding) throws IOException {
        if (charEncoding == 1) {
            // The prefix counts bytes, and each char is a two-byte UTF-16 unit in the header's
            // byte order; an odd count such as 5 yields 2 chars and leaves the last byte unread.
            final int byteLength = readUnsignedShort(inputStream, endianFlag);

            final char[] value = new char[byteLength / 2];

            for (int i = 0; i < value.length; i++) {
                value[i] = (char) readUnsignedShort(inputStream, endianFlag);
            }
            return new String(value);
        }
        // load rejects every other encoding before reading any string, so this throw is reached
        // only by other callers.
        throw new IllegalArgumentException();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
