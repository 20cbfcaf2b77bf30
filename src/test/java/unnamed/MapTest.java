package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The field map (Battle) from a new game on the real /maps/map1.m and map2.m: walking, walls and
 * the camera; the villager's talk and choice, the chest, the elder's quest, the east gate and an
 * enemy that starts the fight, each through its NPC script as fire runs it.
 */
public class MapTest {

    /**
     * The same key masks as GameMenuTest.
     */
    static final int UP = 8200;
    static final int DOWN = 16896;
    static final int LEFT = 32800;
    static final int RIGHT = 65664;
    static final int FIRE = 131136;
    static final int SOFT = 262144;

    @Test
    public void walkBlockAndScroll() throws Throwable {
        GameHost.run(MapTest.class, "walkSteps");
    }

    @Test
    public void mapWithoutUpperLayer() throws Throwable {
        GameHost.run(MapTest.class, "noUpperLayerSteps");
    }

    @Test
    public void npcWalksThenPatrols() throws Throwable {
        GameHost.run(MapTest.class, "walkThenPatrolSteps");
    }

    @Test
    public void talkAndChoose() throws Throwable {
        GameHost.run(MapTest.class, "talkSteps");
    }

    @Test
    public void iconTagAtLineEnd() throws Throwable {
        GameHost.run(MapTest.class, "iconTagSteps");
    }

    @Test
    public void messageBoxLinesAndClose() throws Throwable {
        GameHost.run(MapTest.class, "messageBoxSteps");
    }

    @Test
    public void chestAndQuest() throws Throwable {
        GameHost.run(MapTest.class, "chestAndQuestSteps");
    }

    @Test
    public void gateAndEncounter() throws Throwable {
        GameHost.run(MapTest.class, "gateAndEncounterSteps");
    }

    @Test
    public void imagePartlyLeftOfTheScreen() throws Throwable {
        GameHost.run(MapTest.class, "imageSteps");
    }

    /** The title (after the splash's music prompt), then its first entry: new game. */
    static void newGame() throws Exception {
        Play.hold();
        // A fight that an earlier failure left open does not hold the new map back.
        BeginMidlet.battle.active = true;
        BeginMidlet.battle.visible = true;
        // Screens left by an earlier step in the shared game are dropped first.
        ScreenCanvas.clearScreens();
        OptionScene.state = 3;
        ScreenCanvas.pushScreen(BeginMidlet.splashScreen);
        // SOFT answers the splash's music prompt; the 30 frames let the title come up.
        Play.press(SOFT);
        Play.frames(30);
        Play.press(FIRE);
        Play.frame();
        assertSame(BeginMidlet.battle, Play.top());
        assertEquals("map1", Battle.mapName);
    }

    /** Holds the keys of mask for n frames, then lets them go. */
    static void walk(int mask, int n) throws Exception {
        // The key goes into both masks, but only keyMask is cleared afterwards. The extra frame
        // lets the release take effect.
        KeyState.pendingKeys |= mask;
        KeyState.keyMask |= mask;
        Play.frames(n);
        KeyState.keyMask &= ~mask;
        Play.frame();
    }

    /** Puts the player one step short of x, y, then the key steps it there, facing that way. */
    static void stand(int x, int y, int key) throws Exception {
        // The player starts 4 px back from the target and one press must cover those 4 px. For
        // example, stand(136, 128, RIGHT) starts at 132, 128.
        int dx = key == LEFT ? 4 : key == RIGHT ? -4 : 0;
        int dy = key == UP ? 4 : key == DOWN ? -4 : 0;
        Battle.setPlayerPosition(x + dx, y + dy);
        Play.press(key);
        assertEquals(x, Battle.player.posX);
        assertEquals(y, Battle.player.posY);
    }

    /** The text of the dialog that the running script opens, which the keys then close. */
    static String dialog() throws Exception {
        // The script gets up to 10 frames to open its dialog.
        for (int i = 0; i < 10 && !(Play.top() instanceof DialogText); i++) {
            Play.frame();
        }
        SceneNode box = Play.top();
        assertTrue(box instanceof DialogText);
        assertEquals("the dialog holds the player", 1, Battle.player.state);
        Field f = DialogText.class.getDeclaredField("text");
        f.setAccessible(true);
        String text = (String) f.get(box);
        // Fire alternates with no key, so each fire is a fresh press. Up to 10 presses page
        // through and close the box.
        for (int i = 0; i < 20 && Play.top() == box; i++) {
            Play.press(i % 2 == 0 ? FIRE : 0);
        }
        assertFalse(Play.screens().contains(box));
        return text;
    }

    /** The script's next dialog, then the map again with the script done. */
    static String lastDialog() throws Exception {
        String text = dialog();
        // Two frames let the script finish and the map return to the top.
        Play.frames(2);
        assertSame(BeginMidlet.battle, Play.top());
        return text;
    }

    /** The map read from map1.m; the arrows walk the player, walls stop it, the camera follows. */
    public static void walkSteps() throws Exception {
        newGame();
        assertEquals(320, Battle.currentMap.mapWidthPx);
        assertEquals(384, Battle.currentMap.mapHeightPx);
        assertFalse(Battle.hasEnemies());
        assertEquals(120, Battle.player.posX);
        assertEquals(160, Battle.player.posY);
        assertEquals(0, Battle.cameraY);

        // 10 frames at 4 px each: 160 + 40 = 200, and the camera follows by the same 40.
        walk(DOWN, 10);
        assertEquals(200, Battle.player.posY);
        assertEquals(40, Battle.cameraY);

        // Up the path to the wall along the top edge (row 0).
        walk(UP, 60);
        assertEquals(20, Battle.player.posY);
        assertFalse(Battle.isWalkable(120, 16));
        assertEquals(0, Battle.cameraY);

        // East along row 1 to the wall on the right edge; the view stops at the map's edge.
        walk(RIGHT, 60);
        assertEquals(296, Battle.player.posX);
        // The camera is clamped to map width minus screen width.
        assertEquals(320 - ScreenCanvas.canvasWidth, Battle.cameraX);
    }

    /**
     * map1.m as a file whose second layer flag is 0 (no upper layer), loaded the way WorldMap's
     * steps load a map: the map draws and the player walks on it.
     */
    public static void noUpperLayerSteps() throws Exception {
        newGame();
        InputStream in = "a".getClass().getResourceAsStream("/maps/map1.m");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            file.write(b);
        }
        byte[] m = file.toByteArray();
        // Size, one tileset name, then each layer: flag, four u16 and the cells.
        int layer = 9 + 2 * ((m[0] & 0xff | (m[1] & 0xff) << 8) * (m[2] & 0xff | (m[3] & 0xff) << 8));
        // The tileset name's length at bytes 6 and 7 is read big-endian, unlike the size. The
        // upper layer starts after the 8 header bytes, the name and the first layer.
        int upper = 8 + ((m[6] & 0xff) << 8 | m[7] & 0xff) + layer;
        file.reset();
        // The whole upper layer, flag and cells, is replaced by a single flag byte of 0. The rest
        // of the file is copied after it unchanged.
        file.write(m, 0, upper);
        file.write(0);
        file.write(m, upper + layer, m.length - upper - layer);

        BeginMidlet.worldMap.setMap("map1", 0);
        TileMap map = new TileMap();
        map.setListener(BeginMidlet.battle);
        map.open("/maps/map1.m");
        Field stream = TileMap.class.getDeclaredField("stream");
        stream.setAccessible(true);
        // The stream that open() set is swapped for the edited bytes before loadNext reads the
        // layers.
        stream.set(map, new ByteArrayInputStream(file.toByteArray()));
        map.loadNext();
        Battle.currentMap = map;
        BeginMidlet.worldMap.setMap("map1", 2);
        assertNull(map.getLayer(1));
        walk(DOWN, 10);
        assertEquals(200, Battle.player.posY);
    }

    /**
     * An NPC script (enginetest.s, walk) waits for the villager to walk to a tile, then sets it
     * patrolling and talks: while the dialog is open the patrol's walks end, and the script goes
     * on only when the dialog closes.
     */
    public static void walkThenPatrolSteps() throws Exception {
        newGame();
        // The NPCs' main functions put them on the map.
        Play.frame();
        Field f = Battle.class.getDeclaredField("sprites");
        f.setAccessible(true);
        Vector sprites = (Vector) f.get(null);
        NpcSprite villager = null;
        // If several sprites match, the last one is kept.
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.elementAt(i) instanceof NpcSprite
                    && "/gamess/map_talk.s".equals(((NpcSprite) sprites.elementAt(i)).scriptName)) {
                villager = (NpcSprite) sprites.elementAt(i);
            }
        }
        // Tasks already pending are counted, so the patrol's new task is expected at that index.
        int tasks = BeginMidlet.taskManager.getPendingTasks().length;
        ScriptContext script = DrawQueue.loadMedia("/gamess/enginetest.s", villager);
        script.callFunctionByName("walk");
        for (int i = 0; i < 20 && !(Play.top() instanceof DialogText); i++) {
            Play.frame();
        }
        assertEquals(112, villager.posY);
        Play.frames(30);
        assertTrue(Play.top() instanceof DialogText);
        // While the dialog stays open for 30 frames no task is added, so the patrol's walks have
        // ended.
        assertEquals(tasks, BeginMidlet.taskManager.getPendingTasks().length);
        assertEquals("到了。", lastDialog());
        Play.frame();
        assertEquals("Walk task", BeginMidlet.taskManager.getPendingTasks()[tasks].displayName);
        // The script and tasks are released so they do not carry into later tests in the shared
        // game.
        ScriptRuntime.releaseFrame(script, true);
        BeginMidlet.taskManager.clearTasks();
    }

    /** An image queued 8 px left of the screen edge is drawn in its visible half. */
    public static void imageSteps() throws Exception {
        Play.hold();
        Image screen = Image.createImage(240, 320);
        // The first flush empties whatever earlier steps had queued.
        DrawQueue.flushDrawQueue(screen.getGraphics());
        int[] red = new int[16 * 16];
        for (int i = 0; i < red.length; i++) {
            red[i] = 0xFFFF0000;
        }
        // Anchor 20 is Graphics.TOP | LEFT. At x -8, the image's columns 8 to 15 land on screen
        // columns 0 to 7.
        DrawQueue.queueImage(Image.createRGBImage(red, 16, 16, false), -8, 0, 20);
        DrawQueue.flushDrawQueue(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Alpha is masked off before comparing.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    /** Fire facing the villager: its talk, its choice, and the answer to the second option. */
    public static void talkSteps() throws Exception {
        newGame();
        stand(136, 128, RIGHT);
        Play.press(FIRE);
        assertEquals("村民：少侠好！你打算去哪里？", dialog());
        // The choice menu gets up to 5 frames to open. Two more frames pass before keys reach it.
        for (int i = 0; i < 5 && !(Play.top() instanceof SelectMenu); i++) {
            Play.frame();
        }
        assertTrue(Play.top() instanceof SelectMenu);
        Play.frames(2);
        Play.press(DOWN);
        Play.press(FIRE);
        assertEquals("村民：商店就在西边的屋子前面。", lastDialog());
        // Once the script is done the player is free again (state 0).
        assertEquals(0, Battle.player.state);
    }

    /** A talk whose icon tag "#3" the wrapping splits over two lines shows its icon and closes. */
    public static void iconTagSteps() throws Exception {
        newGame();
        StringBuffer text = new StringBuffer();
        // Builds (canvasWidth - 32) / fontHeight - 1 characters so that the tag falls at the line
        // end. For example, 240 and 16 give 12.
        for (int i = 1; i < (ScreenCanvas.canvasWidth - 32) / ScreenCanvas.fontHeight; i++) {
            text.append('好');
        }
        DialogText box = new DialogText();
        box.setBounds(ScreenCanvas.canvasWidth / 2, ScreenCanvas.canvasHeight - ScreenCanvas.canvasHeight / 5 - 25, 0, 0);
        box.setText(text.append("#3到了").toString());
        final boolean[] closed = new boolean[1];
        box.setListener(new TimedCallback() {
            public void invoke(int actionId, int arg1, int arg2) {
                closed[0] = true;
            }
        });
        box.start(true);
        ScreenCanvas.pushScreen(box);
        for (int i = 0; i < 20 && !closed[0]; i++) {
            Play.press(i % 2 == 0 ? FIRE : 0);
        }
        assertTrue(closed[0]);
        ScreenCanvas.removeScreen(box);
    }

    /**
     * A message one character over three lines at the narrow width is counted again at the wide
     * width from one line and no carried width; an early key only clears the fresh show, and the
     * key after the wait closes the box once.
     */
    public static void messageBoxSteps() throws Exception {
        Play.hold();
        MessageBox box = new MessageBox();
        final int[] closed = new int[1];
        box.setListener(new TimedCallback() {
            public void invoke(int actionId, int arg1, int arg2) {
                closed[0]++;
            }
        });
        int w = ScreenCanvas.font.charWidth('字');
        // Three narrow lines plus one character. For example, at width 240 and a 12 px character,
        // 203 / 12 = 16, and 16 * 3 + 1 = 49.
        int n = (ScreenCanvas.canvasWidth - 36 - 1) / w * 3 + 1;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < n; i++) {
            text.append('字');
        }
        box.show(text.toString(), 0, 500);
        int perLine = (ScreenCanvas.canvasWidth - 8 - 1) / w;
        Field rows = MessageBox.class.getDeclaredField("行数");
        rows.setAccessible(true);
        // Ceiling division at the wide width. With the same numbers, 231 / 12 = 19 per line gives
        // 3 rows.
        assertEquals((n + perLine - 1) / perLine, rows.getInt(box));
        ScreenCanvas.pushScreen(box);
        // The first fire only clears the fresh show. After the 600 ms wait the second fire closes
        // the box, and the listener must run exactly once.
        Play.press(FIRE);
        Thread.sleep(600);
        Play.press(FIRE);
        assertEquals(1, closed[0]);
        ScreenCanvas.removeScreen(box);
    }

    /**
     * The chest gives its silver once and stays open; the elder adds task 1 with a hunt of three
     * wolves, and finishes it once won fights have beaten them.
     */
    public static void chestAndQuestSteps() throws Exception {
        newGame();
        stand(40, 320, DOWN);
        Play.press(FIRE);
        assertEquals("打开宝箱，得到银两200。", lastDialog());
        assertEquals(200, Hero.gold);
        assertTrue(BoxRegistry.isBoxOpen(1));
        // A second fire on the open chest must not pay again.
        Play.press(FIRE);
        assertEquals("宝箱是空的。", lastDialog());
        assertEquals(200, Hero.gold);

        String task = "去村东的原野击退野狼，再回来找长老。";
        stand(184, 160, RIGHT);
        Play.press(FIRE);
        assertEquals("长老：村外的野狼越来越多了，请你去原野上看看。", lastDialog());
        assertEquals("保护村子", TaskManager.mainTask);
        assertTrue(BeginMidlet.taskManager.describeTasks().indexOf("<未完>:" + task) >= 0);
        assertEquals(1, Battle.targetTypeA);
        assertEquals(3, Battle.killsLeftA);
        // Won fights against wolves (role 1) count the hunt down; the elder waits for zero.
        Battle.enemyFirst = 1;
        Battle.enemyLast = 1;
        // At most three rounds, and each won fight must lower the count.
        for (int i = 0; i < 3 && Battle.killsLeftA > 0; i++) {
            stand(184, 160, RIGHT);
            Play.press(FIRE);
            assertEquals("长老：原野上还有野狼，请你再去看看。", lastDialog());
            assertTrue(BeginMidlet.taskManager.describeTasks().indexOf("<未完>:" + task) >= 0);
            int left = Battle.killsLeftA;
            BattleTest.winFight();
            assertTrue(Battle.killsLeftA < left);
        }
        assertTrue(Battle.killsLeftA <= 0);
        int silver = Hero.gold;
        stand(184, 160, RIGHT);
        Play.press(FIRE);
        assertEquals("长老：辛苦了！这是给你的谢礼。", lastDialog());
        assertEquals(silver + 300, Hero.gold);
        assertEquals(1, Hero.getSkillIds()[0]);
        assertTrue(BeginMidlet.taskManager.describeTasks().indexOf("<未完>:" + task) < 0);
        TaskInfo[] done = BeginMidlet.taskManager.getFinishedTasks();
        assertEquals(1, done[done.length - 1].taskId);
        // Talking again after the reward leaves the silver unchanged.
        Play.press(FIRE);
        assertEquals("长老：多谢你保护了村子。", lastDialog());
        assertEquals(silver + 300, Hero.gold);
    }

    /** The east gate fades over to map2; an enemy there that touches the player starts the fight. */
    public static void gateAndEncounterSteps() throws Exception {
        newGame();
        stand(280, 208, RIGHT);
        Play.press(FIRE);
        boolean loadingShown = false;
        // Waits up to 80 frames for the fade, the player's hold and the map switch to finish. It
        // also records whether the loading scene was ever on top.
        for (int i = 0; i < 80 && (ScreenCanvas.fading || Battle.player.state != 0 || !Battle.mapName.equals("map2")); i++) {
            Play.frame();
            loadingShown |= Play.top() == BeginMidlet.loadingScreen;
        }
        assertTrue("the loading scene covers the load", loadingShown);
        Play.frame();
        assertEquals("map2", Battle.mapName);
        assertEquals(40, Battle.player.posX);
        assertEquals(176, Battle.player.posY);
        assertEquals(0, Battle.player.state);
        assertTrue(Battle.hasEnemies());

        Field f = Battle.class.getDeclaredField("sprites");
        f.setAccessible(true);
        Vector sprites = (Vector) f.get(null);
        EnemySprite enemy = null;
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.elementAt(i) instanceof EnemySprite) {
                enemy = (EnemySprite) sprites.elementAt(i);
            }
        }
        // Placed 24 px left of the enemy, with up to 100 frames for the touch to start the fight.
        Battle.setPlayerPosition(enemy.posX - 24, enemy.posY);
        for (int i = 0; i < 100 && Play.top() == BeginMidlet.battle; i++) {
            Play.frame();
        }
        BattleCanvas fight = BeginMidlet.battleCanvas;
        assertSame(fight, Play.top());
        assertTrue(Battle.inBattle);
        assertTrue(BattleCanvas.loading);

        // The fight's own end hands the map back.
        fight.listener.invoke(fight.actionId, 0, 0);
        assertSame(BeginMidlet.battle, Play.top());
        assertFalse(Battle.inBattle);
    }
}
