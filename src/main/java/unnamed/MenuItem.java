/*
 * Parses a list of records from a stream: an unsigned count, then for each record three unsigned
 * values and a string. The first value is read and passed to the constructor but never stored, and
 * the string becomes a path under TileMap.mapDir. Each record is printed to standard output as it
 * is built. A null stream or an IOException gives null, so callers must check for it, and
 * handleCommand ignores every command.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MenuItem implements CommandHandler
{
    public int width;
    public int height;
    public String path;
    
    private MenuItem(final int skipped, final int width, final int height, final String path) {
        this.width = width;
        this.height = height;
        this.path = path;
    }
    
    public static MenuItem[] readItems(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        final MenuItem[] result;
        try {
            // A count of zero gives an empty array, not null.
            result = new MenuItem[UiUtil.readUnsignedShort(inputStream, 1)];
            for (int i = 0; i < result.length; ++i) {
                final int skipped = UiUtil.readUnsignedShort(inputStream, 1);
                final int width = UiUtil.readUnsignedShort(inputStream, 1);
                final int height = UiUtil.readUnsignedShort(inputStream, 1);
                final String name = UiUtil.readString(inputStream, 0);
                final String fullPath = TileMap.mapDir + "/" + name;
                result[i] = new MenuItem(skipped, width, height, fullPath);
                System.out.println(new StringBuffer().append(width).append(" ").append(height).append(" ").append(fullPath).toString());
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }
    
    public final void handleCommand(final ScriptContext scriptContext, final String command) {
    }
}
