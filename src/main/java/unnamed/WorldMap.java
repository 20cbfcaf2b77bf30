package unnamed;

import java.io.IOException;

import basic.BeginMidlet;

/**
 * Holder of the field map being played (BeginMidlet.worldMap): loads a map in steps and keeps
 * the view settings the save stores with it.
 */
public final class WorldMap {
    public int scrollX;
    public int scrollY;
    public int zoom;
    public int animState;
    public int gridSize;
    public int tileCount;
    public boolean hasAnim;
    public boolean animDone;
    public boolean showGrid;
    public boolean tileFlag;
    public boolean fogEnabled;
    public boolean nightMode;
    public boolean rainEnabled;
    public boolean snowEnabled;

    /**
     * One load step of the map name (the file /maps/name.m): 0 drops the old map and its sprites
     * (the player stays), 1 reads the file and spawns its objects with BeginMidlet.battle as
     * listener, 2 puts the view on the player. Steps 3-5 have nothing left to do.
     */
    public final void setMap(String name, int step) {
        // The steps are meant to run in order. Step 0 releases the old map before step 1 loads the
        // new one, and step 2 clears the loading flag that step 0 set.
        switch (step) {
            case 0:
                if (Battle.currentMap != null) {
                    Battle.currentMap.release();
                    Battle.currentMap = null;
                }
                Battle.mapName = name;
                Battle.loading = true;
                Battle.initBattle();
                break;
            case 1:
                Battle.currentMap = DrawQueue.loadMap("/maps/" + name + ".m", BeginMidlet.battle);
                break;
            case 2:
                Battle.loading = false;
                Battle.resetView();
                Battle.bgmName = "/music/map.mid";
                ScreenCanvas.playMusic(Battle.bgmName, -1);
                break;
            default:
                break;
        }
    }

    /** The block that follows Battle's own in the record: the opened chests and box labels. */
    public final void saveState(RecordFile file) throws IOException {
        // The count comes first so loadState knows how many pairs follow. Each pair is a boolean
        // and then an int, in that order.
        file.writeInt(BoxRegistry.boxOpened.length);
        for (int i = 0; i < BoxRegistry.boxOpened.length; i++) {
            file.writeBoolean(BoxRegistry.boxOpened[i]);
            file.writeInt(BoxRegistry.boxLabels[i]);
        }
    }

    public final void loadState(RecordFile file) throws IOException {
        // The reset comes first so boxes past the stored count keep their reset values. The reads
        // must mirror saveState's order.
        BoxRegistry.resetBoxes();
        int count = file.readInt();
        for (int i = 0; i < count; i++) {
            BoxRegistry.boxOpened[i] = file.readBoolean();
            BoxRegistry.boxLabels[i] = file.readInt();
        }
    }
}
