/*
 * Collects drawing requests into a fixed 500-slot queue, then paints them in one pass, and also
 * loads and caches the images those requests use. The queue* methods cull anything outside the
 * viewport with isOnScreen, fill one slot across many parallel arrays, and call enqueue to record
 * the slot and the current clip. flushDrawQueue sorts the slots by depth, paints them shifted by
 * the viewport's scroll offset, and empties the queue. Images come from plain PNGs,
 * palette-patched PNGs, or blocks inside packed files read through one shared stream. Batch
 * loading runs in order: beginPreload, then markPreload, then collectPreload, then flushPending.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawQueue implements ResourceIndex {
    /**
     * Keyed by sheet name; getSheet empties it whenever free memory drops below 51200 bytes, so
     * entries can vanish between calls.
     */
    private static Hashtable sheetCache = new Hashtable();
    /**
     * Keyed by sprite name only; getSprite hands out copies of these entries, so the stored
     * instances keep their first configuration.
     */
    private static Hashtable spriteCache = new Hashtable();
    public static FrameSkin config1;
    public static FrameSkin config2;
    public static FrameSkin config3;
    public static FrameSkin config4;
    public static FrameSkin config5;
    private static Random random = new Random();
    private static TileMap viewport;
    /**
     * One row per ResourceIndex entry. Only column 0 of each row is read or written here; a null
     * there means not yet loaded, or a failed load that will be retried on the next request.
     */
    private static Image[][] imageSlots = new Image[ResourceIndex.names.length][10];
    /**
     * Next slot to fill; it wraps back to 0 at 500.
     */
    private static int queueHead = 0;
    /**
     * Slot indices in the order they were enqueued; flushDrawQueue sorts the first queueCount
     * entries by depth.
     */
    private static int[] drawOrder = new int[500];
    private static short queueCount = 0;
    private static short[] clipX = new short[500];
    private static short[] clipY = new short[500];
    private static short[] clipWidth = new short[500];
    private static short[] clipHeight = new short[500];
    private static short[] posX = new short[500];
    private static short[] posY = new short[500];
    private static short[] shapeWidth = new short[500];
    private static short[] shapeHeight = new short[500];
    /**
     * For round rects, arcStart and arcAngle hold the corner arc width and height rather than
     * angles.
     */
    private static short[] arcStart = new short[500];
    private static short[] arcAngle = new short[500];
    private static short[] depth = new short[500];
    private static short[] spriteId = new short[500];
    private static int[] anchor = new int[500];
    private static int[] regionTransform = new int[500];
    private static boolean[] filled = new boolean[500];
    private static int[] color = new int[500];
    private static String[] text = new String[500];
    /**
     * Selects the paint branch in flushDrawQueue: 0 round rect, 1 rect, 2 arc, 3 line, 4 string, 5
     * sprite-sheet region, 6 whole image, 7 character.
     */
    private static byte[] kind = new byte[500];
    private static Image[] images = new Image[500];
    private static char[] chars = new char[500];
    private static short globalClipX;
    private static short globalClipY;
    private static short globalClipWidth;
    private static short globalClipHeight;
    private static boolean clipEnabled = false;
    /**
     * Clip rectangle for each slot, captured by enqueue from the global clip (when it is enabled)
     * or from the full canvas, and applied before that slot is painted.
     */
    private static short[] slotClipX = new short[500];
    private static short[] slotClipY = new short[500];
    private static short[] slotClipWidth = new short[500];
    private static short[] slotClipHeight = new short[500];
    /**
     * A single open packed-resource file shared by the streamed and packed loaders;
     * currentResource names it and streamPos is the read position counted from the end of its
     * header.
     */
    private static DataInputStream resourceStream;
    private static String currentResource = "";
    private static int streamPos = 0;
    /**
     * Block end-offset tables per packed file, filled from the file's header the first time the
     * file is opened.
     */
    private static Hashtable offsetTables = new Hashtable();
    /**
     * Indexed like ResourceIndex.names; a true entry marks an image to load in the next
     * flushPending.
     */
    private static boolean[] preloadFlags = new boolean[ResourceIndex.names.length];
    private static boolean preloading;
    public static boolean verbose = false;

    public static SpriteSheet getSheet(String name) {
        // The cache is emptied before the lookup, so under low memory this call always builds and
        // loads a fresh sheet.
        if (Runtime.getRuntime().freeMemory() < 51200L) {
            sheetCache.clear();
        }
        if (sheetCache.containsKey(name)) {
            return (SpriteSheet) sheetCache.get(name);
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(name);
        sheetCache.put(name, sheet);
        return sheet;
    }

    /**
     * Returns null when opening the frame throws, because the exception is swallowed; callers must
     * check for null.
     */
    public static ScriptContext loadMedia(String name, CommandHandler options) {
        ScriptContext clip = null;
        try {
            clip = ScriptRuntime.getInstance().openFrame(name, options);
        } catch (Exception exception) {
        }
        return clip;
    }

    /**
     * Cached sprites are copied before configure is applied, so the shared copy is not altered by
     * png. Returns null if the first load throws.
     */
    public static Sprite getSprite(String name, String png) {
        // Same 51200-byte low-memory rule as getSheet: the cache is emptied first, so the sprite
        // is then loaded from scratch.
        if (Runtime.getRuntime().freeMemory() < 51200L) {
            spriteCache.clear();
        }
        Sprite sprite = null;
        if (spriteCache.containsKey(name)) {
            sprite = new Sprite((Sprite) spriteCache.get(name));
            sprite.configure(png);
        } else {
            try {
                sprite = new Sprite();
                sprite.load(name, png);
                // Only the first successful load is stored; if load throws, nothing is cached, the
                // partly built sprite is still returned, and the next call tries again.
                spriteCache.put(name, sprite);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return sprite;
    }

    public static void clearSpriteCache() {
        spriteCache.clear();
    }

    public static void init() {
        // Marks five sheets for loading and loads them together, so the shared stream is opened
        // and closed once for the batch.
        beginPreload();
        markPreload(264);
        markPreload(265);
        markPreload(266);
        markPreload(267);
        markPreload(291);
        flushPending(collectPreload());
        config1 = new FrameSkin();
        config1.loadSkin("/k1.ini");
        config2 = new FrameSkin();
        config2.loadSkin("/k2.ini");
        config2.setColor(2118508);
        config3 = new FrameSkin();
        config3.loadSkin("/k3.ini");
        config4 = new FrameSkin();
        config4.loadSkin("/k4.ini");
        config5 = new FrameSkin();
        config5.loadSkin("/k5.ini");
        UiUtil.resetDigitSize(6, 9);
    }

    public static int randomJitter(int lo, int hi) {
        return (random.nextInt() >>> 1) % 31 - 15;
    }

    /**
     * The rectangle is stored as shorts and used only by later enqueue calls; slots already queued
     * keep the clip they captured.
     */
    public static void setClipRect(int x, int y, int w, int h) {
        clipEnabled = true;
        globalClipX = (short) x;
        globalClipY = (short) y;
        globalClipWidth = (short) w;
        globalClipHeight = (short) h;
    }

    public static void clearClipRect() {
        clipEnabled = false;
    }

    public static void queueSprite(int id, int x, int y, int sx, int sy, int sw, int sh, int align) {
        queueSheetSprite(id, x, y, sx, sy, sw, sh, align, 0, 2000);
    }

    public static void queueWholeSprite(int id, int x, int y, int align) {
        // Measuring the sheet loads it on the spot if it is not cached yet; the whole image
        // becomes the source region.
        int width = getImageCached(id, true).getWidth();
        queueSheetSprite(id, x, y, 0, 0, width, getImageCached(id, true).getHeight(), align, 0, 2000);
    }

    public static void queueTransformedSprite(int id, int x, int y, int align, int transform, int zOrder) {
        queueSheetSprite(id, x, y, 0, 0,
                getImageCached(id, true).getWidth(), getImageCached(id, true).getHeight(), align, transform, zOrder);
    }

    public static void queueImage(Image image, int x, int y, int align) {
        // The image's own position and size serve as its clip rectangle, so flushDrawQueue clips
        // it to its own bounds.
        queueImageFull(image, x, y, x, y, image.getWidth(), image.getHeight(), align, 0, 2000);
    }

    public static void queueImageAtDepth(Image image, int x, int y, int ignoredA, int ignoredB, int zOrder) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the two middle arguments have no effect.
        queueImageFull(image, x, y, x, y, image.getWidth(), image.getHeight(), 20, 0, zOrder);
    }

    public static void queueImageAnchored(Image image, int x, int y, int sx, int sy, int sw, int sh, int ignored) {
        queueImageFull(image, x, y, sx, sy, sw, sh, 20, 0, 2000);
    }

    public static void queueImageFull(Image image, int x, int y, int sx, int sy, int sw, int sh, int align, int transform, int zOrder) {
        // Culls against the destination size sw by sh; a skipped call leaves queueHead and
        // queueCount unchanged.
        if (!isOnScreen(x, y, sw, sh, align)) {
            return;
        }
        // Only this branch writes images[], and the reference is kept until the next flush
        // replaces the array.
        images[queueHead] = image;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        clipX[queueHead] = (short) sx;
        clipY[queueHead] = (short) sy;
        clipWidth[queueHead] = (short) sw;
        clipHeight[queueHead] = (short) sh;
        anchor[queueHead] = align;
        regionTransform[queueHead] = transform;
        depth[queueHead] = (short) zOrder;
        kind[queueHead] = 6;
        // The region is drawn later from the image looked up by id, so the sheet need not be
        // loaded at queue time.
        enqueue();
    }

    public static void queueSheetSprite(int id, int x, int y, int sx, int sy, int sw, int sh, int align, int transform, int zOrder) {
        if (!isOnScreen(x, y, sw, sh, align)) {
            return;
        }
        spriteId[queueHead] = (short) id;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        clipX[queueHead] = (short) sx;
        clipY[queueHead] = (short) sy;
        clipWidth[queueHead] = (short) sw;
        clipHeight[queueHead] = (short) sh;
        anchor[queueHead] = align;
        regionTransform[queueHead] = transform;
        depth[queueHead] = (short) zOrder;
        kind[queueHead] = 5;
        enqueue();
    }

    public static void queueRect(byte ignored, int x, int y, int w, int h, boolean isFilled, int align, int rgb, int zOrder) {
        if (!isOnScreen(x, y, w, h, align)) {
            return;
        }
        kind[queueHead] = 1;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        shapeWidth[queueHead] = (short) w;
        shapeHeight[queueHead] = (short) h;
        anchor[queueHead] = align;
        color[queueHead] = rgb;
        filled[queueHead] = isFilled;
        depth[queueHead] = (short) zOrder;
        enqueue();
    }

    public static void queueChar(char ch, int x, int y, int ignoredA, int rgb, int ignoredB) {
        // Characters are never culled, so each call takes a slot whether or not it is visible.
        kind[queueHead] = 7;
        chars[queueHead] = ch;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        // A zero-size clip tells flushDrawQueue to keep only the slot clip while drawing this
        // character.
        clipX[queueHead] = 0;
        clipY[queueHead] = 0;
        clipWidth[queueHead] = 0;
        clipHeight[queueHead] = 0;
        anchor[queueHead] = 20;
        color[queueHead] = rgb;
        depth[queueHead] = 2000;
        enqueue();
    }

    public static void queueCharStyled(char ch, int x, int y, int sx, int sy, int sw, int sh, int ignoredA, int rgb, int ignoredB) {
        kind[queueHead] = 7;
        chars[queueHead] = ch;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        // This clip is in screen space; unlike image slots it is not shifted by the viewport
        // offset when painted.
        clipX[queueHead] = (short) sx;
        clipY[queueHead] = (short) sy;
        clipWidth[queueHead] = (short) sw;
        clipHeight[queueHead] = (short) sh;
        anchor[queueHead] = 20;
        color[queueHead] = rgb;
        depth[queueHead] = 2000;
        enqueue();
    }

    /**
     * Strings are not culled; the zero clip means only the slot clip applies when painting.
     */
    public static void queueText(String label, int x, int y, int align, int rgb, int zOrder) {
        kind[queueHead] = 4;
        text[queueHead] = label;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        clipX[queueHead] = 0;
        clipY[queueHead] = 0;
        clipWidth[queueHead] = 0;
        clipHeight[queueHead] = 0;
        anchor[queueHead] = align;
        color[queueHead] = rgb;
        depth[queueHead] = (short) zOrder;
        enqueue();
    }

    public static void queueTextStyled(String label, int ignoredX, int y, int ignoredA, int ignoredB, int sw, int sh, int ignoredC, int rgb, int ignoredD) {
        kind[queueHead] = 4;
        text[queueHead] = label;
        // The x argument is ignored: the string is always placed at x 20 with anchor 0, which
        // drawString treats as top-left.
        posX[queueHead] = 20;
        posY[queueHead] = (short) y;
        clipX[queueHead] = 0;
        clipY[queueHead] = 0;
        clipWidth[queueHead] = (short) sw;
        clipHeight[queueHead] = (short) sh;
        anchor[queueHead] = 0;
        color[queueHead] = rgb;
        // Depth 5000 is above the 2000 used by most queue methods, so this text is painted after
        // them.
        depth[queueHead] = 5000;
        enqueue();
    }

    public static void queueRoundRect(int ignored, int x, int y, int w, int h, int arcW, int arcH, boolean isFilled, int align, int rgb, int ignored2) {
        // Culling uses the anchor, but at paint time any anchor other than 20 is treated as
        // bottom-left.
        if (!isOnScreen(x, y, w, h, align)) {
            return;
        }
        kind[queueHead] = 0;
        posX[queueHead] = (short) x;
        posY[queueHead] = (short) y;
        shapeWidth[queueHead] = (short) w;
        shapeHeight[queueHead] = (short) h;
        arcStart[queueHead] = (short) arcW;
        arcAngle[queueHead] = (short) arcH;
        filled[queueHead] = isFilled;
        anchor[queueHead] = align;
        color[queueHead] = rgb;
        depth[queueHead] = 2000;
        enqueue();
    }

    private static Image loadPngImage(String name) {
        // Returns null when the resource is missing or cannot be decoded; getImageCached stores
        // that null, so the load is tried again on the next request.
        System.out.println("[Create Image name] = " + name);
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static void flushDrawQueue(Graphics graphics) {
        // Insertion sort of the queued slots by depth
        for (int i = 1; i < queueCount; i++) {
            // The comparison is strict, so slots of equal depth keep their enqueue order; the
            // outer test skips the inner loop when a slot is already in place.
            if (depth[drawOrder[i]] < depth[drawOrder[i - 1]]) {
                int key = drawOrder[i];
                int j;
                for (j = i - 1; j >= 0 && depth[key] < depth[drawOrder[j]]; j--) {
                    drawOrder[j + 1] = drawOrder[j];
                }
                drawOrder[j + 1] = key;
            }
        }

        // Queued positions are in map space; subtracting the viewport's scroll offset turns them
        // into screen coordinates.
        int offX = 0;
        int offY = 0;
        if (viewport != null) {
            offX = viewport.viewX;
            offY = viewport.viewY;
        }
        for (int n = 0; n < queueCount; n++) {
            int idx = drawOrder[n];
            int sx = posX[idx] - offX;
            int sy = posY[idx] - offY;
            // Replaces whatever clip the caller had set, so each item is limited to the clip
            // captured when it was queued.
            graphics.setClip(slotClipX[idx], slotClipY[idx], slotClipWidth[idx], slotClipHeight[idx]);
            switch (kind[idx]) {
                case 0:
                    // Any anchor other than TOP|LEFT (20) is taken as bottom-left and shifts the
                    // shape up by its height.
                    if (anchor[idx] != 20) {
                        sy -= shapeHeight[idx];
                    }
                    graphics.setColor(color[idx]);
                    if (filled[idx]) {
                        graphics.fillRoundRect(sx, sy, shapeWidth[idx], shapeHeight[idx], arcStart[idx], arcAngle[idx]);
                    } else {
                        graphics.drawRoundRect(sx, sy, shapeWidth[idx], shapeHeight[idx], arcStart[idx], arcAngle[idx]);
                    }
                    break;
                case 1:
                    // 36 is BOTTOM|LEFT, 33 BOTTOM|HCENTER and 17 TOP|HCENTER; any other value is
                    // drawn from the top-left. For example, a 40 by 10 rect with anchor 33 at
                    // screen (100, 50) is drawn from (80, 40).
                    if (anchor[idx] == 36) {
                        sy -= shapeHeight[idx];
                    } else if (anchor[idx] == 33) {
                        sy -= shapeHeight[idx];
                        sx -= shapeWidth[idx] / 2;
                    } else if (anchor[idx] == 17) {
                        sx -= shapeWidth[idx] / 2;
                    }
                    graphics.setColor(color[idx]);
                    if (filled[idx]) {
                        graphics.fillRect(sx, sy, shapeWidth[idx], shapeHeight[idx]);
                    } else {
                        graphics.drawRect(sx, sy, shapeWidth[idx], shapeHeight[idx]);
                    }
                    break;
                case 2:
                    if (anchor[idx] != 20) {
                        sy -= shapeHeight[idx];
                    }
                    graphics.setColor(color[idx]);
                    if (filled[idx]) {
                        graphics.fillArc(sx, sy, shapeWidth[idx], shapeHeight[idx], arcStart[idx], arcAngle[idx]);
                    } else {
                        graphics.drawArc(sx, sy, shapeWidth[idx], shapeHeight[idx], arcStart[idx], arcAngle[idx]);
                    }
                    break;
                case 3:
                    graphics.setColor(color[idx]);
                    // For lines, shapeWidth and shapeHeight hold the end point in map space, so
                    // that end point is shifted by the viewport as well.
                    graphics.drawLine(sx, sy, shapeWidth[idx] - offX, shapeHeight[idx] - offY);
                    break;
                case 4:
                    // The slot clip is saved so a per-item clip can be undone before the next item
                    // is drawn.
                    int prevClipX = graphics.getClipX();
                    int prevClipY = graphics.getClipY();
                    int prevClipW = graphics.getClipWidth();
                    int prevClipH = graphics.getClipHeight();
                    // The per-item clip is used only when both sides are non-zero; it replaces the
                    // slot clip rather than being intersected with it.
                    if (clipWidth[idx] != 0 && clipHeight[idx] != 0) {
                        graphics.setClip(clipX[idx], clipY[idx], clipWidth[idx], clipHeight[idx]);
                    }
                    graphics.setColor(color[idx]);
                    graphics.drawString(text[idx], sx, sy, anchor[idx]);
                    graphics.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
                    break;
                case 5:
                    // clipX, clipY, clipWidth and clipHeight are the source rectangle within the
                    // sheet here, not a clip.
                    drawRegion(graphics, spriteId[idx], sx, sy, clipX[idx], clipY[idx], clipWidth[idx], clipHeight[idx], anchor[idx], regionTransform[idx]);
                    break;
                case 6:
                    int prevClipX2 = graphics.getClipX();
                    int prevClipY2 = graphics.getClipY();
                    int prevClipW2 = graphics.getClipWidth();
                    int prevClipH2 = graphics.getClipHeight();
                    Image img = images[idx];
                    short cx = clipX[idx];
                    short cy = clipY[idx];
                    short cw = clipWidth[idx];
                    short ch = clipHeight[idx];
                    int anc = anchor[idx];
                    // The image is drawn only when its clip rectangle is non-empty; the clip is
                    // shifted with the image. The previous clip is restored in either case.
                    if (cw > 0 && ch > 0) {
                        graphics.setClip(cx - offX, cy - offY, cw, ch);
                        graphics.drawImage(img, sx, sy, anc);
                    }
                    graphics.setClip(prevClipX2, prevClipY2, prevClipW2, prevClipH2);
                    break;
                case 7:
                    int prevClipX3 = graphics.getClipX();
                    int prevClipY3 = graphics.getClipY();
                    int prevClipW3 = graphics.getClipWidth();
                    int prevClipH3 = graphics.getClipHeight();
                    if (clipWidth[idx] != 0 && clipHeight[idx] != 0) {
                        graphics.setClip(clipX[idx], clipY[idx], clipWidth[idx], clipHeight[idx]);
                    }
                    graphics.setColor(color[idx]);
                    graphics.drawChar(chars[idx], sx, sy, anchor[idx]);
                    graphics.setClip(prevClipX3, prevClipY3, prevClipW3, prevClipH3);
                    break;
            }
        }
        // Resets the queue for the next frame; the new images array drops the Image references so
        // they can be collected.
        queueHead = 0;
        queueCount = 0;
        images = new Image[500];
    }

    public static void drawRegion(Graphics graphics, int id, int x, int y, int sx, int sy, int sw, int sh, int align, int transform) {
        // Loads the sheet if needed before the bounds check, so even a skipped region pulls the
        // image into the cache.
        Image sheet = getImageCached(id, true);
        // An empty region or one starting at a negative origin draws nothing.
        if (sw <= 0 || sh <= 0 || sx < 0 || sy < 0) {
            return;
        }
        // Trims the region to the sheet's edges. For example, on a 64-pixel-wide sheet, sx 48 with
        // sw 32 becomes sw 16.
        if (sx + sw > sheet.getWidth()) {
            sw = sheet.getWidth() - sx;
        }
        if (sy + sh > sheet.getHeight()) {
            sh = sheet.getHeight() - sy;
        }
        graphics.drawRegion(sheet, sx, sy, sw, sh, transform, x, y, align);
    }

    public static short findIndex(String name) {
        // The extension, a leading slash and surrounding whitespace are removed, so
        // "/units/hero.png" is looked up as "units/hero".
        if (name.endsWith(".plte")) {
            name = name.substring(0, name.length() - 5);
        }
        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }
        if (name.startsWith("/")) {
            name = name.substring(1, name.length());
        }
        name = name.trim();
        // Entries are scanned in order and the first match wins: an exact match, a packed entry
        // "name|…" whose first '|' comes right after the name, or an entry ending in "/name"
        // (tried only when the entry does not start with the name).
        for (int i = 0; i < ResourceIndex.names.length; i++) {
            if (ResourceIndex.names[i].equals(name)) {
                return (short) i;
            }
            if (ResourceIndex.names[i].startsWith(name)) {
                if (ResourceIndex.names[i].indexOf("|") == name.length()) {
                    return (short) i;
                }
            } else if (ResourceIndex.names[i].endsWith("/" + name)) {
                return (short) i;
            }
        }
        System.out.println("[Cant Find String in Array] " + name + "len" + name.length());
        // -1 means no entry matched; callers that use it as an index into the image tables will
        // fail.
        return -1;
    }

    public static Image getImageByName(String name) {
        // Resolves a file-style name to its index, then loads or reuses the cached image.
        short index = findIndex(name);
        return getImageCached(index, true);
    }

    public static TileMap loadMap(String name, Battle battle) {
        TileMap map = new TileMap();
        // A failure while opening or loading is logged and the map is still returned, in whatever
        // state it reached.
        try {
            map.setListener(battle);
            map.open(name);
            map.loadNext();
            // Loads in one batch every image marked for preload while the map was opening.
            flushPending(collectPreload());
        } catch (Exception exception) {
            DebugLog.log("Resource getKBGX wrong:" + name);
            exception.printStackTrace();
        }
        return map;
    }

    public static Image getImage(int id) {
        return getImageCached(id, true);
    }

    private static Image getImageCached(int index, boolean keep) {
        Image image;
        // A slot is filled only while it is empty, so a loaded image is reused until clearSlot or
        // resetImageSlots drops it.
        if ((image = imageSlots[index][0]) == null) {
            // kinds chooses the loader: 1 plain PNG, 2 palette-patched PNG, 4 block in a packed
            // file read by stream, 5 packed block combined with a second entry. Other values leave
            // the slot null.
            if (ResourceIndex.kinds[index] == 1) {
                imageSlots[index][0] = loadPngImage(ResourceIndex.names[index]);
            } else if (ResourceIndex.kinds[index] == 2) {
                imageSlots[index][0] = loadPlteImage(ResourceIndex.names[index]);
            } else if (ResourceIndex.kinds[index] == 4) {
                // keep false leaves the shared stream open, so the next streamed image from the
                // same file can continue reading forward.
                imageSlots[index][0] = loadStreamedImage(ResourceIndex.names[index], keep);
            } else if (ResourceIndex.kinds[index] == 5) {
                imageSlots[index][0] = loadPackedImage(ResourceIndex.names[index]);
            }
            image = imageSlots[index][0];
        }
        return image;
    }

    private static void openResource(String name) {
        // Reusing the open stream lets consecutive blocks from one file be read without reopening
        // and rereading the header.
        if (resourceStream != null && currentResource.equals(name)) {
            return;
        }
        closeResource();
        resourceStream = new DataInputStream(
                "a".getClass().getResourceAsStream("/" + name));
        currentResource = name;
        // streamPos restarts at 0 because readHeader leaves the stream just past the header, where
        // block offsets are measured from.
        streamPos = 0;
        readHeader(resourceStream);
    }

    private static void closeResource() {
        try {
            // Errors on close are only printed; the stream is dropped either way, so the next
            // openResource always reopens the file.
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        resourceStream = null;
    }

    /**
     * The header is a byte entry count, a short total header size, then one UTF name and one int
     * end offset for each entry. The method returns the header size, or 0 if reading fails.
     */
    private static int readHeader(DataInputStream stream) {
        int[] offsets = null;
        try {
            byte count = stream.readByte();
            short headerSize = stream.readShort();
            // The table is built only on the first open of each file; later opens skip the rest of
            // the header, minus the 3 bytes already read for the count and size.
            if (!offsetTables.containsKey(currentResource)) {
                offsets = new int[count];
                for (int i = 0; i < offsets.length; i++) {
                    stream.readUTF();
                    offsets[i] = stream.readInt();
                }
                offsetTables.put(currentResource, offsets);
            } else {
                stream.skip(headerSize - 3);
            }
            return headerSize;
        } catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        }
    }

    private static Image loadPackedImage(String name) {
        // Packed names have the form name|pathIndex|block|otherIndex; otherIndex is a second
        // ResourceIndex entry whose block supplies the main image data.
        String[] parts = UiUtil.splitByChar(name, '|');
        String file = ResourceIndex.paths[Integer.parseInt(parts[1])];
        int blockIndex = Integer.parseInt(parts[2]);
        int altIndex = Integer.parseInt(parts[3]);
        // The file is always reopened, so the read starts at the first byte after the header.
        closeResource();
        openResource(file);
        try {
            int[] offsets = (int[]) offsetTables.get(currentResource);
            byte[] pngData;
            if (blockIndex > 0 && streamPos < offsets[blockIndex - 1]) {
                resourceStream.skip(offsets[blockIndex - 1]);
            }
            // Reads the addressed entry's record: a UTF string and an int that are discarded, then
            // a length-prefixed byte array copied into the image below.
            resourceStream.readUTF();
            resourceStream.readInt();
            int pngLen = resourceStream.readInt();
            byte[] pngBytes = new byte[pngLen];
            resourceStream.readFully(pngBytes, 0, pngBytes.length);
            streamPos = offsets[blockIndex];
            String[] altParts = UiUtil.splitByChar(ResourceIndex.names[altIndex], '|');
            int altBlock = Integer.parseInt(altParts[2]);
            int blockSize;
            // offsets holds block end positions, so a block's size is its end minus the previous
            // end, and block 0 runs from 0 to offsets[0]. For example, with offsets {100, 250},
            // block 1 is 150 bytes long.
            if (altBlock != 0) {
                blockSize = offsets[altBlock] - offsets[altBlock - 1];
            } else {
                blockSize = offsets[altBlock];
            }
            pngData = new byte[ResourceIndex.pngHeader.length + ResourceIndex.pngTrailer.length + blockSize];
            if (altBlock > 0 && streamPos < offsets[altBlock - 1]) {
                streamPos += resourceStream.skip(offsets[altBlock - 1] - streamPos);
            }
            // The block is read into the gap between the shared pngHeader and pngTrailer bytes,
            // which are copied in afterwards.
            resourceStream.readFully(pngData, ResourceIndex.pngHeader.length, blockSize);
            closeResource();
            System.arraycopy(ResourceIndex.pngHeader, 0, pngData, 0, ResourceIndex.pngHeader.length);
            System.arraycopy(ResourceIndex.pngTrailer, 0, pngData, ResourceIndex.pngHeader.length + blockSize, ResourceIndex.pngTrailer.length);
            // Overwrites the bytes starting at offset 41 of the assembled data with the record
            // read from the first block.
            System.arraycopy(pngBytes, 0, pngData, 41, pngBytes.length);
            return Image.createImage(pngData, 0, pngData.length);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static Image loadStreamedImage(String name, boolean keep) {
        // Streamed names have the form name|pathIndex|block; the block holds the image data that
        // sits between pngHeader and pngTrailer.
        String[] parts = UiUtil.splitByChar(name, '|');
        String file = ResourceIndex.paths[Integer.parseInt(parts[1])];
        int blockIndex = Integer.parseInt(parts[2]);
        try {
            openResource(file);
            int[] offsets = (int[]) offsetTables.get(currentResource);
            int blockSize;
            if (blockIndex != 0) {
                blockSize = offsets[blockIndex] - offsets[blockIndex - 1];
            } else {
                blockSize = offsets[blockIndex];
            }
            byte[] pngData = new byte[ResourceIndex.pngHeader.length + ResourceIndex.pngTrailer.length + blockSize];
            // The stream only moves forward: the skip happens only when the current position is
            // still before the block's start, so blocks must be requested in increasing order to
            // be read correctly.
            if (blockIndex > 0 && streamPos < offsets[blockIndex - 1]) {
                resourceStream.skip(offsets[blockIndex - 1] - streamPos);
            }
            resourceStream.readFully(pngData, ResourceIndex.pngHeader.length, blockSize);
            // Records that the stream now sits at the end of this block, ready for the next block
            // in the same file.
            streamPos = offsets[blockIndex];
            System.arraycopy(ResourceIndex.pngHeader, 0, pngData, 0, ResourceIndex.pngHeader.length);
            System.arraycopy(ResourceIndex.pngTrailer, 0, pngData, ResourceIndex.pngHeader.length + blockSize, ResourceIndex.pngTrailer.length);
            Image image = Image.createImage(pngData, 0, pngData.length);
            // With keep true the stream is closed after this image; resourceStream becomes null,
            // so the next openResource reopens the file even for the same name.
            if (keep) {
                resourceStream.close();
                resourceStream = null;
            }
            return image;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static void flushPending(Vector vector) {
        // The vector holds decimal strings of indices, as built by collectPreload.
        short[] ids = new short[vector.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (short) Integer.parseInt(vector.elementAt(i).toString());
        }
        // The indices are sorted ascending by insertion sort, so images are loaded in index order.
        for (int i = 1; i < ids.length; i++) {
            if (ids[i] < ids[i - 1]) {
                short key = ids[i];
                int j;
                for (j = i - 1; j >= 0 && key < ids[j]; j--) {
                    ids[j + 1] = ids[j];
                }
                ids[j + 1] = key;
            }
        }
        // The last load closes the shared resource stream
        for (int i = 0; i < ids.length; i++) {
            getImageCached(ids[i], i == ids.length - 1);
        }
        // and this closes it when the last id was cached or not streamed.
        closeResource();
        // Empties the caller's vector and ends the preload phase, so markPreload calls are ignored
        // until beginPreload runs again.
        vector.removeAllElements();
        preloading = false;
    }

    public static void beginPreload() {
        preloading = true;
        // A fresh flag array discards marks left over from an earlier preload that was never
        // flushed.
        preloadFlags = new boolean[ResourceIndex.names.length];
    }

    public static void markPreload(String name) {
        if (preloading) {
            // Resolves the name through findIndex; an unknown name gives -1.
            markPreload(findIndex(name));
        }
    }

    public static void markPreload(int index) {
        if (preloading) {
            preloadFlags[index] = true;
        }
    }

    /**
     * Returns the marked indices as strings, in ascending order, for flushPending.
     */
    public static Vector collectPreload() {
        Vector vector = new Vector();
        for (int i = 0; i < preloadFlags.length; i++) {
            if (preloadFlags[i]) {
                vector.addElement("" + i);
            }
        }
        return vector;
    }

    private static Image loadPlteImage(String name) {
        Image image = null;
        try {
            int pngSize = 0;
            // A .plte file holds a UTF base image name, the full PNG size, a palette length and
            // the palette bytes; only the palette is kept from this file.
            InputStream raw = "a".getClass().getResourceAsStream("/" + name + ".plte");
            DataInputStream stream = new DataInputStream(raw);
            String base = stream.readUTF();
            System.out.println("Color Image =" + base);
            pngSize = stream.readInt();
            int paletteLength = stream.readInt();
            byte[] palette = new byte[paletteLength];
            stream.readFully(palette, 0, palette.length);
            raw.close();
            // For a name inside a directory, the base name loses one trailing space and gets the
            // same directory prefix. For example, "ui/red" with base "btn " becomes "ui/btn".
            if (name.indexOf("/") > 0) {
                if (base.endsWith(" ")) {
                    base = base.substring(0, base.length() - 1);
                }
                base = name.substring(0, name.indexOf("/") + 1) + base;
            }
            InputStream pngStream = "a".getClass().getResourceAsStream("/" + base + ".png");
            // The buffer is sized by the size stored in the .plte file, and readFully needs the
            // base PNG to supply at least that many bytes.
            byte[] pngData = new byte[pngSize];
            new DataInputStream(pngStream).readFully(pngData);
            // The palette bytes overwrite the base image data starting at offset 41 before
            // decoding, so one base PNG can give several coloured variants.
            System.arraycopy(palette, 0, pngData, 41, palette.length);
            image = Image.createImage(pngData, 0, pngData.length);
            pngStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return image;
    }

    public static int getImageHeight(int index) {
        return getImageCached(index, true).getHeight();
    }

    public static int getImageWidth(int index) {
        // An out-of-range index is only printed; the lookup still runs and fails with an array
        // index exception.
        if (index < 0 || index >= ResourceIndex.names.length) {
            System.out.println("INDEX:" + index);
        }
        return getImageCached(index, true).getWidth();
    }

    public static void resetImageSlots() {
        // Every cached image is dropped at once, so each one is reloaded on its next use.
        imageSlots = null;
        imageSlots = new Image[ResourceIndex.names.length][10];
        System.gc();
    }

    public static void clearSlot(int index) {
        // A fresh empty row makes getImageCached reload this single image on its next request.
        imageSlots[index] = null;
        imageSlots[index] = new Image[10];
    }

    /**
     * Positions are in map space and are tested against the viewport. Anchor 3 is treated as
     * centred and anchor 36 as bottom-anchored; every other value is treated as top-left. A shape
     * exactly touching the edge counts as visible.
     */
    private static boolean isOnScreen(int x, int y, int w, int h, int align) {
        // Canvas size is read at every call, so culling follows the current screen size.
        int screenW = ScreenCanvas.canvasWidth;
        int screenH = ScreenCanvas.canvasHeight;
        switch (align) {
            // 3 is HCENTER|VCENTER, so the box is shifted back by half its size. For example, x
            // 250 with w 40 is tested as 230 to 270.
            case 3:
                y -= h / 2;
                x -= w / 2;
                break;
            case 36:
                y -= h;
                break;
            default:
                break;
        }
        int offX = 0;
        int offY = 0;
        if (viewport != null) {
            offX = viewport.viewX;
            offY = viewport.viewY;
        }
        int viewRight = offX + screenW;
        int viewBottom = offY + screenH;
        // The box is kept when it overlaps or touches the visible window from (offX, offY) to
        // (offX + screenW, offY + screenH).
        if (x > viewRight || offX > x + w || y > viewBottom || offY > y + h) {
            return false;
        }
        return true;
    }

    private static void enqueue() {
        // The clip is stored per slot, so setClipRect and clearClipRect between queue calls affect
        // only the items queued after them.
        if (clipEnabled) {
            slotClipX[queueHead] = globalClipX;
            slotClipY[queueHead] = globalClipY;
            slotClipWidth[queueHead] = globalClipWidth;
            slotClipHeight[queueHead] = globalClipHeight;
        } else {
            slotClipX[queueHead] = 0;
            slotClipY[queueHead] = 0;
            slotClipWidth[queueHead] = (short) ScreenCanvas.canvasWidth;
            slotClipHeight[queueHead] = (short) ScreenCanvas.canvasHeight;
        }
        // queueCount is not wrapped here and only flushDrawQueue resets it; queueHead wraps at
        // 500, so later items reuse the earliest slots.
        drawOrder[queueCount++] = queueHead;
        if (++queueHead == 500) {
            queueHead = 0;
        }
    }
}
