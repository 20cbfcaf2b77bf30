/*
 * Holds a text label's position, icons and highlight flag, and queues it as a rounded box with
 * centered text at a given point.
 */
package unnamed;

public final class FloatingLabel {
    public int posX;
    public int posY;
    public String text;
    public int highlightIconId;
    public int iconId;
    public boolean highlighted;

    public FloatingLabel() {
        highlighted = false;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void drawLabel(int x, int y, int unused1, int unused2, int highlightColor, int fillColor, int textColor) {
        DrawQueue.queueRoundRect(0, x - 20, y - 12, 40, 25, 4, 4, true, 20, fillColor, 2000);
        if (highlighted) {
            // The highlight box reaches 5 pixels past the fill box on each side and 2 above and
            // below it.
            DrawQueue.queueRoundRect(0, x - 20 - 5, y - 12 - 2, 50, 29, 4, 4, true, 20, highlightColor, 2000);
        }
        DrawQueue.queueText(text, x, (y - (ScreenCanvas.fontHeight / 2)), 17, textColor, 2000);
    }
}
