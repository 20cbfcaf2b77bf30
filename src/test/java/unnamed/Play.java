package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import basic.BeginMidlet;

/**
 * Test steps' hands on the running game (loaded in the MIDlet's class loader): holds the canvas'
 * own frame loop, then runs frames one by one the way ScreenCanvas.run does, painting through the
 * canvas' own paint into a 240x320 image, with keys
 * pressed as ScreenCanvas.keyPressed records them.
 */
public final class Play {

    /**
     * Paint target the size of the game screen. Painting is exercised, but nothing reads the
     * image.
     */
    private static final Image SCREEN = Image.createImage(240, 320);

    private Play() {
    }

    /** Stops the canvas thread's frame loop for good, so only the test steps the game. */
    public static void hold() throws Exception {
        // suspended is set first. The thread is then stopped and joined for up to a second, so it
        // can't run a frame alongside the test.
        BeginMidlet.suspended = true;
        Field f = ScreenCanvas.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread loop = (Thread) f.get(null);
        // After an earlier hold the loop is already dead, so calling hold again is harmless.
        if (loop.isAlive()) {
            loop.stop();
            loop.join(1000);
        }
    }

    public static Vector screens() throws Exception {
        Field f = ScreenCanvas.class.getDeclaredField("screens");
        f.setAccessible(true);
        return (Vector) f.get(null);
    }

    public static SceneNode top() throws Exception {
        return (SceneNode) screens().elementAt(0);
    }

    /** One frame: update every active scene, keys to the top one, then paint all. */
    public static void frame() throws Exception {
        BeginMidlet.updateFrame();
        Vector screens = screens();
        // Runs from the bottom of the stack (last element) to the top (element 0). A scene's
        // update may remove screens, so the index is checked again on each pass.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (i >= screens.size()) {
                continue;
            }
            SceneNode node = (SceneNode) screens.elementAt(i);
            if (node.active) {
                node.update();
            }
            // While paused, only the pause box takes keys, wherever it is in the stack. Otherwise
            // only the top scene does, and only if it accepts input.
            if (ScreenCanvas.paused) {
                if (node.equals(BeginMidlet.pauseScreen)) {
                    node.handleInput();
                }
            } else if (i == 0 && node.acceptsInput) {
                node.handleInput();
            }
        }
        ScreenCanvas.getInstance().paint(SCREEN.getGraphics());
    }

    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses the keys of mask for one frame, then lets them go. */
    public static void press(int mask) throws Exception {
        KeyState.pendingKeys |= mask;
        KeyState.keyMask |= mask;
        frame();
        // Only the held mask is released after the frame. pendingKeys is left as the game left it.
        KeyState.keyMask &= ~mask;
    }
}
