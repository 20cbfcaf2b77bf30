package unnamed;

import javax.microedition.lcdui.Graphics;

import basic.BeginMidlet;

/**
 * Covers the screen while a map loads: runs the six WorldMap.setMap steps, one a frame, draws
 * their progress, then removes itself and tells its listener.
 */
public final class LoadingScene extends SceneNode {

    private String mapName;
    /**
     * -1 means idle; update does nothing until start sets it to 0.
     */
    private int step = -1;

    public final void start(String name) {
        mapName = name;
        step = 0;
        ScreenCanvas.pushScreen(this);
    }

    public final void paint(Graphics g) {
        // Steps 0-6 map onto 0-20, so step 3 draws 10.
        UiUtil.drawLoading(step * 20 / 6, 0);
    }

    public final void update() {
        if (step < 0) {
            return;
        }
        if (step < 6) {
            BeginMidlet.worldMap.setMap(mapName, step++);
            return;
        }
        // Reset first so a later update cannot rerun the steps.
        step = -1;
        ScreenCanvas.removeScreen(this);
        listener.invoke(actionId, 0, 0);
    }

    public final void handleInput() {
    }
}
