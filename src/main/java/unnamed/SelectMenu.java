/*
 * Shows a vertical list menu: it builds one ItemBox per label, draws the selected item with a
 * different panel and text color, and reports a confirm key press to a TimedCallback. setOrigin
 * and setItemSize must come before setItems, because each box's position and size are fixed when
 * it is built. The items Vector is static, so every SelectMenu instance shares and overwrites one
 * list. handleInput moves the selection with wrap-around and can be held off for a set number of
 * calls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectMenu extends SceneNode {
    private static Vector items;
    private static int savedIndex;
    /**
     * Text color for unselected items; the selected item's text is drawn with color 0.
     */
    private static int plainColor;

    public int itemWidth;
    public int itemHeight;
    private int originX;
    private int originY;

    private int selected;
    private int callbackId;
    public int pauseTicks;
    private TimedCallback listener3;

    public SelectMenu() {
        pauseTicks = 0;
        selected = 0;
    }

    static {
        items = new Vector();
        savedIndex = 0;
        plainColor = 8776955;
    }

    public final void setListener(final TimedCallback tc) {
        listener3 = tc;
    }

    public final void setActionId(final int id) {
        callbackId = id;
    }

    public final void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public final void setItemSize(final int w, final int h) {
        itemWidth = w;
        itemHeight = h;
    }

    public final void setItems(final String[] s) {
        // The selection resets to the first item even when s is null and the old list is kept.
        selected = 0;
        if (s == null) {
            DebugLog.log("addSelect wrong :null");
            return;
        }
        if (SelectMenu.items != null) {
            SelectMenu.items.removeAllElements();
        }
        final int length = s.length;
        for (int i = 0; i < length; i++) {
            // Item i sits i*itemHeight below the origin, so with an origin y of 50 and a height of
            // 30, the third item's top is 110.
            final ItemBox item = new ItemBox(this, originX, originY + i
                    * itemHeight, itemWidth, itemHeight, s[i]);
            if (SelectMenu.items == null) {
                SelectMenu.items = new Vector();
            }
            SelectMenu.items.addElement(item);
        }
    }

    public final void paint(final Graphics graphics) {
        // Walks from the last item to the first, queueing a panel and a label for each.
        for (int j = SelectMenu.items.size(), i = j - 1; i >= 0; --i) {
            final ItemBox item = (ItemBox) SelectMenu.items.elementAt(i);
            if (i != selected) {

                UiUtil.drawPanel(291, item.left, item.top,
                        item.width, 8);

                DrawQueue.queueText(
                        item.label,
                        item.left + item.width / 2,
                        item.top
                                + (DrawQueue
                                .getImageHeight(290) - ScreenCanvas.fontHeight)
                                / 2, 17, plainColor, 2000);
            } else {
                UiUtil.drawPanel(290, item.left, item.top,
                        item.width, 8);

                DrawQueue.queueText(
                        item.label,
                        -1
                                + (item.left + item.width / 2),
                        item.top
                                + (DrawQueue
                                .getImageHeight(290) - ScreenCanvas.fontHeight)
                                / 2, 17, 0, 2000);
            }
        }
    }

    public final void update() {
    }

    public final void handleInput() {
        // Each paused call uses up one tick and clears KeyState.lastKey, so no movement or confirm
        // happens until pauseTicks reaches 0.
        if (pauseTicks > 0) {
            pauseTicks--;
            KeyState.lastKey = 0;
            return;
        }
        if (KeyState.isPressed(16896)) // down
        {
            // Moving down past the last item wraps to 0, and moving up from 0 wraps to the last
            // index.
            if (selected < SelectMenu.items.size() - 1) {
                selected++;
            } else {
                selected = 0;
            }
        } else if (KeyState.isPressed(8200)) // up
        {
            if (selected > 0) {
                selected--;
            } else {
                selected = SelectMenu.items.size() - 1;
            }
        } else if (KeyState.isPressed(131136)) // confirm selection
        {
            // Passes the action id, the confirm key code and the selected index; listener3 must be
            // set before a confirm press arrives.
            listener3.invoke(callbackId, 131136, selected);
        }
    }
}
