package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * WorldMapScene opened by the map's NPC scripts: the carter's ring of maps run by the real
 * /gamess/worldmap.s, and the fortune teller's treasure wheel, prize box and task log.
 */
public class WorldMapTest {

    static final int DOWN = MapTest.DOWN;
    static final int LEFT = MapTest.LEFT;
    static final int RIGHT = MapTest.RIGHT;
    static final int FIRE = MapTest.FIRE;
    static final int BACK = 524288;
    static final int KEY_0 = 2;

    @Test
    public void travel() throws Throwable {
        GameHost.run(WorldMapTest.class, "travelSteps");
    }

    @Test
    public void wheel() throws Throwable {
        GameHost.run(WorldMapTest.class, "wheelSteps");
    }

    @Test
    public void prizeBox() throws Throwable {
        GameHost.run(WorldMapTest.class, "prizeBoxSteps");
    }

    @Test
    public void taskLog() throws Throwable {
        GameHost.run(WorldMapTest.class, "taskLogSteps");
    }

    /** The fortune teller's talk, then its choice n: the scene at that stage. */
    static WorldMapScene fortune(int choice) throws Exception {
        MapTest.stand(104, 208, LEFT);
        Play.press(FIRE);
        MapTest.dialog();
        // The menu may take a few frames to open. The bound makes a broken script fail on the cast
        // below instead of hanging.
        for (int i = 0; i < 5 && !(Play.top() instanceof SelectMenu); i++) {
            Play.frame();
        }
        Play.frames(2);
        for (int i = 0; i < choice; i++) {
            Play.press(DOWN);
        }
        Play.press(FIRE);
        Play.frames(2);
        WorldMapScene world = (WorldMapScene) Play.top();
        // The stage is the choice plus one, since stage 0 is the carter's ring.
        assertEquals(choice + 1, world.stage);
        return world;
    }

    /** After a new game every bag is empty: the prize of slot i is all the party has of it. */
    static void assertGranted(WorldMapScene world, int i) {
        int count = world.rewardCounts[i];
        int id = world.rewardSubtypes[i];
        // This is indexed by reward type: 0 armour entries, 1 weapon entries, 2 items of that id,
        // 3 medicines of that id, 4 gold, 5 the exp pool.
        int[] got = {Hero.equipBag.ids.length, Hero.weaponBag.ids.length, Hero.sharedItems.getValue(id),
            Hero.sharedMedicines.getValue(id), Hero.gold, Hero.expPool};
        assertEquals(world.rewardNames[i], count, got[world.rewardTypes[i]]);
    }

    /** The ring names the two maps; the second takes the party to map2. */
    public static void travelSteps() throws Exception {
        MapTest.newGame();
        MapTest.stand(232, 80, RIGHT);
        Play.press(FIRE);
        assertEquals("车夫：要坐车去别的地方吗？", MapTest.dialog());
        Play.frames(3);
        WorldMapScene world = (WorldMapScene) Play.top();
        assertEquals(0, world.stage);
        assertEquals(2, world.sectors.length);
        assertEquals("村子", world.sectors[0].text);
        assertEquals("原野", world.sectors[1].text);
        // One LEFT moves the ring from 村子 to 原野, the second sector.
        Play.press(LEFT);
        Play.press(FIRE);
        assertSame(BeginMidlet.battle, Play.top());
        // This waits up to 80 frames for the fade, the player's state and the map change, and the
        // position is checked only after all three.
        for (int i = 0; i < 80 && (ScreenCanvas.fading || Battle.player.state != 0 || !Battle.mapName.equals("map2")); i++) {
            Play.frame();
        }
        assertEquals("map2", Battle.mapName);
        assertEquals(88, Battle.player.posX);
        assertEquals(96, Battle.player.posY);
    }

    /** Confirm stops the wheel on a label and gives that prize, once. */
    public static void wheelSteps() throws Exception {
        MapTest.newGame();
        WorldMapScene world = fortune(0);
        assertEquals(9, world.sectors.length);
        Play.frames(5);
        Play.press(FIRE);
        SceneNode box = Play.top();
        assertTrue(box instanceof MessageBox);
        Field f = MessageBox.class.getDeclaredField("text");
        f.setAccessible(true);
        // The box text is the prefix 恭喜你得到 followed by the prize label. A label that is not in
        // prizeLabels ends the loop below with an index error.
        String shown = ((String) f.get(box)).substring("恭喜你得到".length());
        int slot = 0;
        while (!world.prizeLabels[slot].equals(shown)) {
            slot++;
        }
        assertGranted(world, slot);
        Thread.sleep(600);
        // KEY_0 closes the box, and the second FIRE on the stopped wheel must leave the bags as
        // they were.
        Play.press(KEY_0);
        assertSame(world, Play.top());
        Play.press(FIRE);
        assertSame(world, Play.top());
        assertGranted(world, slot);
        Play.press(BACK);
        assertSame(BeginMidlet.battle, Play.top());
    }

    /** The box slides in and cycles; confirm's final spin gives the prize of the cell it ends on. */
    public static void prizeBoxSteps() throws Exception {
        MapTest.newGame();
        WorldMapScene world = fortune(1);
        // Confirm is pressed only once selectedSlot has left -1, that is, after the box has slid
        // in.
        for (int i = 0; i < 40 && world.selectedSlot == -1; i++) {
            Play.frame();
        }
        Play.press(FIRE);
        for (int i = 0; i < 30 && !world.spinning; i++) {
            Play.frame();
        }
        // The prize is already in the bags when the final spin starts, and the scene then closes
        // by itself.
        assertTrue(world.spinning);
        assertGranted(world, world.selectedSlot);
        for (int i = 0; i < 30 && Play.top() == world; i++) {
            Play.frame();
        }
        assertSame(BeginMidlet.battle, Play.top());
    }

    /** The log shows the main task and the side task that the elder gave on the map. */
    public static void taskLogSteps() throws Exception {
        MapTest.newGame();
        // The elder is spoken to first, so that the side task is in the log.
        MapTest.stand(184, 160, RIGHT);
        Play.press(FIRE);
        MapTest.lastDialog();
        WorldMapScene world = fortune(2);
        Play.frame();
        assertEquals("保护村子", TaskManager.mainTask);
        assertTrue(BeginMidlet.taskManager.describeTasks().indexOf("去村东的原野击退野狼") >= 0);
        Play.press(BACK);
        assertSame(BeginMidlet.battle, Play.top());
    }
}
