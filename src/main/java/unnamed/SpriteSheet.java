package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Settings read from a text resource such as a skin's .ini: one KEY=VALUE pair a line, with '#'
 * starting a comment line. Values are kept as strings.
 */
public final class SpriteSheet {

    public Hashtable values = new Hashtable();

    /** A missing resource leaves the table empty. */
    public final void load(String name) {
        String text = readText(name);
        if (text == null) {
            DebugLog.log("SpriteSheet not found:" + name);
            return;
        }
        String[] lines = UiUtil.splitByChar(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            // Lines without '=' are skipped; a key repeated later replaces the earlier value.
            if (line.length() == 0 || line.charAt(0) == '#' || eq < 0) {
                continue;
            }
            values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    public final int getInt(String key, int def) {
        String value = (String) values.get(key);
        if (value == null) {
            return def;
        }
        // Only a missing key gets def; a value that is not a number throws NumberFormatException.
        return Integer.parseInt(value);
    }

    public final void release() {
        values.clear();
    }

    /** The whole resource as UTF-8 text, or null when it is missing. */
    static String readText(String name) {
        try {
            // Names need a leading '/', because a relative name resolves against String's package.
            InputStream in = "a".getClass().getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[1024];
            byte[] data = new byte[0];
            int n;
            // Each chunk is appended by copying, so data holds exactly the bytes read.
            while ((n = in.read(buffer)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, n);
                data = grown;
            }
            in.close();
            // Decoded as UTF-8 whatever the platform default is.
            return new String(data, "UTF-8");
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
