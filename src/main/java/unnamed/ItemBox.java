/*
 * Holds one rectangle's left, top, width and height with its text label, all set once by the
 * constructor.
 */
package unnamed;

/**
 * Labelled rectangle belonging to a SelectMenu.
 */
public final class ItemBox {
    int left;
    int top;
    int width;
    int height;
    String label;

    public ItemBox(SelectMenu parent, int x, int y,
                   int w, int h, String lbl) {
        left = x;
        top = y;
        width = w;
        height = h;
        label = lbl;
    }
}
