package unnamed;

/**
 * Animated sprite read from a .sprite text file. The png named with it is a grid of equal cells,
 * numbered row by row from 0; each action is a sequence of cells shown for frameDelay ticks each,
 * and loops or stops on its last cell. Copies share the parsed data and keep their own playback.
 *
 * File lines: "frame w h" (cell size), "anchor dx dy" (offset of the cell's top-left from the draw
 * point, by default the cell is centred), "size collision body", and one "action delay loop
 * c0 c1 ..." per action; '#' starts a comment line.
 */
public final class Sprite {

    /**
     * -1 until configure runs; draw skips the sprite while this is negative.
     */
    private int imageId = -1;
    private int columns = 1;
    private int cellWidth;
    private int cellHeight;
    private int anchorX;
    private int anchorY;
    private int collisionSize;
    private int bodySize;
    private int[][] actions = new int[0][];
    private int[] delays = new int[0];
    private boolean[] loops = new boolean[0];

    /**
     * Starts at -1 so the first setActionIndex(0) is not taken for the action already playing.
     */
    private int actionIndex = -1;
    private int frame;
    private int tick;
    private boolean finished;
    private int mode;
    private int lastX;
    private int lastY;

    /** Ticks each cell of the current action is shown. */
    public int frameDelay = 1;
    /** Whether the current action starts again after its last cell. */
    public boolean loop;

    public Sprite() {
    }

    public Sprite(Sprite source) {
        imageId = source.imageId;
        columns = source.columns;
        cellWidth = source.cellWidth;
        cellHeight = source.cellHeight;
        anchorX = source.anchorX;
        anchorY = source.anchorY;
        collisionSize = source.collisionSize;
        bodySize = source.bodySize;
        // The parsed arrays are shared by reference. load builds new arrays rather than writing
        // into them, so reloading one copy leaves the others intact.
        actions = source.actions;
        delays = source.delays;
        loops = source.loops;
        actionIndex = source.actionIndex;
        frame = source.frame;
        frameDelay = source.frameDelay;
        loop = source.loop;
        // tick, finished and the last draw position are not copied, so a copy starts its current
        // cell afresh.
        mode = source.mode;
    }

    /** Throws when the file is missing or malformed. */
    public final void load(String spriteFile, String png) {
        String text = SpriteSheet.readText(spriteFile);
        if (text == null) {
            throw new IllegalArgumentException("no sprite " + spriteFile);
        }
        String[] lines = UiUtil.splitByChar(text, '\n');
        int count = 0;
        // Sized by line count, the most actions the file can hold; trimmed to count below.
        int[][] cells = new int[lines.length][];
        int[] times = new int[lines.length];
        boolean[] repeats = new boolean[lines.length];
        boolean anchored = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] parts = UiUtil.splitByChar(line, ' ');
            if (parts[0].equals("frame")) {
                cellWidth = Integer.parseInt(parts[1]);
                cellHeight = Integer.parseInt(parts[2]);
            } else if (parts[0].equals("anchor")) {
                anchorX = Integer.parseInt(parts[1]);
                anchorY = Integer.parseInt(parts[2]);
                anchored = true;
            } else if (parts[0].equals("size")) {
                collisionSize = Integer.parseInt(parts[1]);
                bodySize = Integer.parseInt(parts[2]);
            } else if (parts[0].equals("action")) {
                times[count] = Integer.parseInt(parts[1]);
                repeats[count] = parts[2].equals("1");
                cells[count] = new int[parts.length - 3];
                for (int j = 3; j < parts.length; j++) {
                    cells[count][j - 3] = Integer.parseInt(parts[j]);
                }
                count++;
            }
        }
        // The default centres the cell: a 32x48 cell gets anchor (-16, -24).
        if (!anchored) {
            anchorX = -cellWidth / 2;
            anchorY = -cellHeight / 2;
        }
        // With no size line, or a first size value of 0, collision falls back to cell height and
        // body to cell width.
        if (collisionSize == 0) {
            collisionSize = cellHeight;
            bodySize = cellWidth;
        }
        actions = new int[count][];
        delays = new int[count];
        loops = new boolean[count];
        System.arraycopy(cells, 0, actions, 0, count);
        System.arraycopy(times, 0, delays, 0, count);
        System.arraycopy(repeats, 0, loops, 0, count);
        // Needs cellWidth from the frame line: a 100-wide png with 32-wide cells gives 3 columns.
        configure(png);
        setActionIndex(0);
    }

    /** Takes the cells from another png of the same grid. */
    public final void configure(String png) {
        imageId = DrawQueue.findIndex(png);
        columns = Math.max(1, DrawQueue.getImageWidth(imageId) / Math.max(cellWidth, 1));
    }

    /** Choosing the action already playing keeps its frame. */
    public final void setActionIndex(int index) {
        if (index == actionIndex || index < 0 || index >= actions.length) {
            return;
        }
        actionIndex = index;
        frameDelay = delays[index];
        loop = loops[index];
        reset();
    }

    public final int getActionIndex() {
        return actionIndex;
    }

    public final int getActionCount() {
        return actions.length;
    }

    public final void setFrame(int index) {
        // With no cells frameCount is 0, so the min gives -1 and the max lifts it to 0.
        frame = Math.max(0, Math.min(index, frameCount() - 1));
        tick = 0;
        finished = false;
    }

    public final int getFrame() {
        return frame;
    }

    public final void reset() {
        frame = 0;
        tick = 0;
        finished = false;
    }

    public final void setLoop(int loopFlag) {
        loop = loopFlag != 0;
    }

    /** Mode 1 draws the cells mirrored. */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /** One tick; true when the action has just shown its last cell. */
    public final boolean advance() {
        if (finished && !loop) {
            return true;
        }
        // With frameDelay 3, advance returns false twice and moves on the third call; with 0 or 1
        // it moves every call.
        if (++tick < frameDelay) {
            return false;
        }
        tick = 0;
        if (frame + 1 < frameCount()) {
            frame++;
            finished = false;
            return false;
        }
        // A looping action reports true once per pass and restarts at cell 0; a stopping one stays
        // on its last cell.
        finished = true;
        if (loop) {
            frame = 0;
        }
        return true;
    }

    /** True once the action has run through its last cell. */
    public final boolean isFinished() {
        return finished || frameCount() <= 1;
    }

    public final void draw(int x, int y, int depth) {
        // Stored before the checks, so getX and getY follow the last draw call even when nothing
        // is drawn.
        lastX = x;
        lastY = y;
        if (imageId < 0 || actionIndex < 0) {
            return;
        }
        int cell = actions[actionIndex].length == 0 ? 0 : actions[actionIndex][frame];
        // Cell 7 in a 3-column grid is column 1, row 2, cut from (cellWidth, 2 * cellHeight). 20
        // matches Graphics.TOP | Graphics.LEFT.
        DrawQueue.queueSheetSprite(imageId, x + anchorX, y + anchorY, cell % columns * cellWidth,
                cell / columns * cellHeight, cellWidth, cellHeight, 20, mode == 1 ? 2 : 0, depth);
    }

    public final int getX() {
        return lastX;
    }

    public final int getY() {
        return lastY;
    }

    public final int getWidth() {
        return cellWidth;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getCollisionSize() {
        return collisionSize;
    }

    public final int getBodySize() {
        return bodySize;
    }

    private int frameCount() {
        return actionIndex < 0 ? 0 : actions[actionIndex].length;
    }
}
