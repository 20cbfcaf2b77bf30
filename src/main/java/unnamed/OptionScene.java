/*
 * Full-screen scene whose static state selects one of three modes. Mode 1 shows a coloured screen
 * with a sprite named by text until a countdown runs out. Mode 2 plays a sprite on black until it
 * reaches a target frame. Mode 3 asks whether to turn music on. paint queues the drawing, update
 * advances the timer or animation, and handleInput reads the answer; each mode ends by calling the
 * inherited listener with actionId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionScene extends SceneNode {

    /**
     * These are static, so the mode, text, position, timer, sprite and target are shared by all
     * instances and must be set before the scene runs.
     */
    public static int state;
    public static String text;
    public static int x;
    public static int y;
    public static int timer;

    public static Sprite menu;
    public static int target;

    public int colorR;
    public int colorG;
    public int colorB;
    public String mapPath;

    public final void paint(Graphics g) {
        g.setClip(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
        if (state == 1) {
            g.setColor(colorR, colorG, colorB);
            DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth,
                    ScreenCanvas.canvasHeight, true, 0, g.getColor(), 2000);
            DrawQueue.queueWholeSprite(DrawQueue.findIndex(text), x, y, 3);

        } else if (state == 2) {
            DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth,
                    ScreenCanvas.canvasHeight, true, 0, 0, 2000);
            menu.draw(x, y, 2000);

        } else if (state == 3) {
            g.setClip(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
            g.setColor(0);
            DrawQueue.queueRect((byte) 1, 0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight,
                    true, 0, 0, 2000);
            g.setColor(-1);
            DrawQueue.queueText("是否开启音乐",
                    ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight * 3 / 4,
                    Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, 2000);
            DrawQueue.queueText("是", 5, ScreenCanvas.canvasHeight - 5, Graphics.LEFT | Graphics.BOTTOM, 0xffffff, 2000);
            DrawQueue.queueText("否", ScreenCanvas.canvasWidth - 5, ScreenCanvas.canvasHeight - 5,
                    Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 2000);
            // Because menu is cleared here, mode 2 needs a new sprite assigned before it is
            // painted again.
            menu = null;
        }
    }

    public final void update() {
        if (state == 1) {
            // The timer is decremented before the test, so a timer of 3 fires on the fourth
            // update; after that it fires on every later update too.
            if (--timer < 0) {
                listener.invoke(actionId, 0, 0);
            }
        } else if (state == 2) {
            menu.advance();
            if (menu.getFrame() >= target) {
                listener.invoke(actionId, 0, 0);
            }
        }
    }

    public final void handleInput() {
        if (state == 3) {
            // The first key mask accepts music: full volume, volume level 3, and looped playback
            // of mapPath unless mapPath is empty. The second mask declines. Both end the scene
            // through the listener.
            if (KeyState.isHeld(262144)) {
                ScreenCanvas.volume = 100;
                MenuScreen.volumeLevel = 3;
                if (!mapPath.equals("")) {
                    ScreenCanvas.playMusic(mapPath, -1);
                }
                ScreenCanvas.musicPending = true;
                listener.invoke(actionId, 0, 0);
            } else if (KeyState.isHeld(524288)) {
                ScreenCanvas.musicPending = false;
                listener.invoke(actionId, 0, 0);
            }
        }
    }
}
