package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * One entry read from a binary item list: a size and an image path under the map directory.
 */
public final class MenuItem implements CommandHandler
{
    public int width;
    public int height;
    public String path;
    
    /**
     * The first value is accepted but not kept.
     */
    private MenuItem(final int n, final int width, final int height, final String path) {
        this.width = width;
        this.height = height;
        this.path = path;
    }
    
    /**
     * Returns null for a null stream or on any read error. The format is a count, then for each
     * entry three unsigned shorts followed by a string. A short stream surfaces as whatever the
     * readers throw or return.
     */
    public static MenuItem[] readItems(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        final MenuItem[] array;
        try {
            final MenuItem[] array2;
            array = array2 = new MenuItem[UiUtil.readUnsignedShort(inputStream, 1)];
            for (int i = 0; i < array2.length; ++i) {
                final int unsignedShort = UiUtil.readUnsignedShort(inputStream, 1);
                final int unsignedShort2 = UiUtil.readUnsignedShort(inputStream, 1);
                final int unsignedShort3 = UiUtil.readUnsignedShort(inputStream, 1);
                final String value = UiUtil.readString(inputStream, 0);
                final String text = TileMap.mapDir + "/" + value;
                array2[i] = new MenuItem(unsignedShort, unsignedShort2, unsignedShort3, text);
                System.out.println(new StringBuffer().append(unsignedShort2).append(" ").append(unsignedShort3).append(" ").append(text).toString());
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return array;
    }
    
    public final void handleCommand(final ScriptContext scriptContext, final String s) {
    }
}
