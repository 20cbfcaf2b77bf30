package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the screens: array and string utilities, the little-endian stream
 * readers of the map files, random numbers, a sine table and small drawing helpers that queue
 * through DrawQueue.
 */
public final class UiUtil {

    /**
     * BattleTest replaces this field by name, through reflection, with a seeded Random, so the
     * name must stay.
     */
    private static Random random = new Random();

    /** Text offset of drawScrollingText, moved by the screens that scroll a long text. */
    public static int scrollIndex;

    private static int digitWidth = 6;
    private static int digitHeight = 9;

    /** sin of 0..90 degrees, times 1000. */
    private static final short[] SIN = {
        0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
        342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616,
        629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839,
        848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970,
        974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000
    };

    /** Record tables end their lookups here; nothing is kept between them. */
    public static void init() {
        System.gc();
    }

    public static int[] appendInt(int[] array, int value) {
        int[] result = new int[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }

    /**
     * index must be in 0..length-1. An empty array throws because the new size is negative.
     */
    public static int[] removeIntAt(int[] array, int index) {
        int[] result = new int[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static Vector[] removeVectorAt(Vector[] array, int index) {
        Vector[] result = new Vector[array.length - 1];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, array.length - index - 1);
        return result;
    }

    public static int[] concatIntArrays(int[] a, int[] b) {
        int[] result = new int[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static String[] concatStringArrays(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** Splits at every separator; an empty text gives one empty part. */
    public static String[] splitByChar(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits a token such as "jx30" into its leading non-digit part and the rest; [0] is null
     * when the token starts with a digit.
     */
    public static String[] splitAtDigit(String token) {
        // "jx30" gives {"jx", "30"}, "30" gives {null, "30"}, and "jx" gives {"jx", ""}.
        int i = 0;
        while (i < token.length() && !Character.isDigit(token.charAt(i))) {
            i++;
        }
        return new String[] {i == 0 ? null : token.substring(0, i), token.substring(i)};
    }

    public static int[] parseIntArray(String[] parts) {
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    public static byte[] parseByteArray(String[] parts) {
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Values outside -128..127 throw NumberFormatException.
            result[i] = Byte.parseByte(parts[i].trim());
        }
        return result;
    }

    public static int readUnsignedByte(InputStream stream) throws IOException {
        return ResourceTable.readUnsignedByte(stream);
    }

    /** endian 0 reads big-endian, any other value little-endian. */
    public static int readUnsignedShort(InputStream stream, int endian) throws IOException {
        return ResourceTable.readUnsignedShort(stream, endian);
    }

    public static int readInt(InputStream stream, int endian) throws IOException {
        return ResourceTable.readInt(stream, endian);
    }

    /** A byte length as an unsigned short, then that many bytes of UTF-16 characters. */
    public static String readString(InputStream stream, int endian) throws IOException {
        return ResourceTable.readString(stream, endian, 1);
    }

    /** lo to hi, both included. */
    public static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // randomRange(3, 5) calls randomBelow(3), which gives 0..2, so the result is 3..5.
        return lo + randomBelow(hi - lo + 1);
    }

    /** 0 to n - 1. */
    public static int randomBelow(int n) {
        if (n <= 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit, so the remainder is always 0..n-1.
        return (random.nextInt() >>> 1) % n;
    }

    /** The angle is in thousandths of a full turn; the result is times 1000. */
    public static int sinApprox(int angle) {
        // Negative angles are first brought into 0..999, and each step is 0.36 degrees, truncated.
        // For example, -250 becomes 750, which is 270 degrees, giving -SIN[90] = -1000.
        int degrees = ((angle % 1000 + 1000) % 1000) * 360 / 1000;
        if (degrees <= 90) {
            return SIN[degrees];
        } else if (degrees <= 180) {
            return SIN[180 - degrees];
        } else if (degrees <= 270) {
            return -SIN[degrees - 180];
        }
        return -SIN[360 - degrees];
    }

    public static int cosApprox(int angle) {
        // 250 thousandths is a quarter turn, and cos(a) = sin(a + 90 degrees).
        return sinApprox(angle + 250);
    }

    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so boxes that only touch do not intersect: x1 0 with w1 10
        // against x2 10 gives false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** A w x h image of one colour with the given alpha (0..255). */
    public static Image createColorImage(int w, int h, int rgb, int alpha) {
        // Sizes are raised to at least 1 because createRGBImage rejects a zero width or height.
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        int[] pixels = new int[w * h];
        // Alpha goes in the top byte and rgb is cut to 24 bits. For example, alpha 128 with
        // 0xFF0000 gives 0x80FF0000.
        int argb = (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    public static void resetDigitSize(int w, int h) {
        digitWidth = w;
        digitHeight = h;
    }

    /** Style 0 draws white digits, any other style yellow ones. */
    public static void drawNumber(int value, int x, int y, int style) {
        drawDigitString(String.valueOf(value), x, y, style);
    }

    /** The number ends at x. */
    public static void drawNumberAligned(int value, int x, int y, int style) {
        String text = String.valueOf(value);
        // Every character is taken as digitWidth wide, a minus sign included. 123 at x 100 with
        // width 6 starts at 82.
        drawDigitString(text, x - text.length() * digitWidth, y, style);
    }

    public static void drawDigitString(String text, int x, int y, int style) {
        for (int i = 0; i < text.length(); i++) {
            DrawQueue.queueChar(text.charAt(i), x + i * digitWidth, y, 0, style == 0 ? 0xFFFFFF : 0xFFE000, 0);
        }
    }

    /** One digit of a damage number; a blinking digit is drawn red. */
    public static void drawDigit(int digit, int x, int y, int w, int h, byte style, boolean blink) {
        DrawQueue.queueChar((char) ('0' + digit), x, y, 0, blink ? 0xFF0000 : style == 0 ? 0xFFFFFF : 0x40FF40, 0);
    }

    /** A 50 x 4 gauge: type 0 red (HP), otherwise blue (MP). */
    public static void drawBar(int x, int y, int cur, int max, int type, Battler owner) {
        // cur is clamped into 0..max. cur 30 of max 120 fills 12 pixels, and max 0 or less draws
        // an empty bar.
        int fill = max <= 0 ? 0 : 50 * Math.max(0, Math.min(cur, max)) / max;
        DrawQueue.queueRect((byte) 1, x, y, 50, 4, true, 20, 0x202020, 2000);
        DrawQueue.queueRect((byte) 1, x, y, fill, 4, true, 20, type == 0 ? 0xE02020 : 0x2060E0, 2000);
    }

    /** Draws the progress of a 20-step load and tells whether it is still going. */
    public static boolean drawLoading(int step, int mode) {
        int w = ScreenCanvas.canvasWidth * 2 / 3;
        int x = (ScreenCanvas.canvasWidth - w) / 2;
        int y = ScreenCanvas.canvasHeight * 3 / 4;
        DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight, true, 20, 0, 3000);
        DrawQueue.queueRect((byte) 1, x, y, w, 6, false, 20, 0xFFFFFF, 3000);
        // Steps past 20 keep the bar full, and the method returns false from step 21 on.
        DrawQueue.queueRect((byte) 1, x, y, w * Math.min(step, 20) / 20, 6, true, 20, 0xFFFFFF, 3000);
        return step <= 20;
    }

    /** A bar of width w cut from image id: its left and right cap ends and its middle repeated. */
    public static void drawPanel(int id, int x, int y, int w, int cap) {
        int iw = DrawQueue.getImageWidth(id);
        int ih = DrawQueue.getImageHeight(id);
        // cap is at most half the image width so the two caps never overlap. mid is at least 1 so
        // the loop always advances.
        cap = Math.min(cap, iw / 2);
        int mid = Math.max(iw - 2 * cap, 1);
        DrawQueue.queueSprite(id, x, y, 0, 0, cap, ih, 20);
        for (int dx = cap; dx < w - cap; dx += mid) {
            // The last middle piece is clipped to end at w - cap. With iw 20, cap 4 and w 50, mid
            // is 12, pieces start at 4, 16, 28 and 40 with widths 12, 12, 12 and 6, and the right
            // cap sits at 46.
            DrawQueue.queueSprite(id, x + dx, y, cap, 0, Math.min(mid, w - cap - dx), ih, 20);
        }
        DrawQueue.queueSprite(id, x + w - cap, y, iw - cap, 0, cap, ih, 20);
    }

    /** Word-wraps text to width w and draws it inside the box, moved up by scrollIndex. */
    public static void drawScrollingText(String text, int x, int y, int w, int h, int anchor, int rgb) {
        if (text == null) {
            return;
        }
        String[] lines = wrap(text, w);
        int overflow = lines.length * ScreenCanvas.fontHeight - h;
        // scrollIndex is clamped into 0..overflow and written back. Text that fits gives a
        // negative overflow and so 0. Six lines of 12 pixels in a box of 48 allow 0..24.
        scrollIndex = Math.max(0, Math.min(scrollIndex, Math.max(overflow, 0)));
        DrawQueue.setClipRect(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            DrawQueue.queueText(lines[i], x, y + i * ScreenCanvas.fontHeight - scrollIndex, 20, rgb, 2000);
        }
        DrawQueue.clearClipRect();
    }

    /** Word-wrapped white lines from (x, y). */
    public static void drawTextLines(String text, int x, int y, int w, int style) {
        String[] lines = wrap(text, w);
        for (int i = 0; i < lines.length; i++) {
            DrawQueue.queueText(lines[i], x, y + i * ScreenCanvas.fontHeight, 20, 0xFFFFFF, 2000);
        }
    }

    /**
     * Breaks at '\n', at the "/n" that the item descriptions use as a line end, and wherever the
     * next character would pass width w.
     */
    private static String[] wrap(String text, int w) {
        Font font = ScreenCanvas.font;
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // "/n" takes both characters; a lone '/' is kept as text.
            if (c == '/' && text.startsWith("/n", i)) {
                c = '\n';
                i++;
            }
            // The length check puts a character wider than w alone on a line instead of breaking
            // before it forever. Breaks fall between any two characters, not only between words.
            if (c == '\n' || (line.length() > 0 && font.stringWidth(line.toString() + c) > w)) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (c != '\n') {
                line.append(c);
            }
        }
        // The rest is always added, so empty text or text ending in '\n' ends with an empty line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
