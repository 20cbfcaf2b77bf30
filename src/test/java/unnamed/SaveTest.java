package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * Saving a game into the in-memory record store and loading it back through the load stages, as
 * the title's continue entry runs them.
 */
public class SaveTest {

    static final int DOWN = 16896;
    static final int LEFT = 32800;
    static final int RIGHT = 65664;
    static final int FIRE = 131136;

    @Test
    public void saveThenContinueFromTitle() throws Throwable {
        GameHost.run(SaveTest.class, "saveThenContinueFromTitleSteps");
    }

    @Test
    public void continueReplacesThePlayedGame() throws Throwable {
        GameHost.run(SaveTest.class, "continueReplacesThePlayedGameSteps");
    }

    @Test
    public void gameMenuLoadShowsTheLoadedHero() throws Throwable {
        GameHost.run(SaveTest.class, "gameMenuLoadShowsTheLoadedHeroSteps");
    }

    /** The title menu, as the splash leaves it (or as returnToMenu shows it again). */
    static void toTitle() throws Exception {
        ScreenCanvas.clearScreens();
        // With no title menu yet, invoke makes one as the splash does, with the prompt state as in
        // MenuTest.openMenu. After that, returnToMenu shows it again.
        if (BeginMidlet.menuScreen == null) {
            OptionScene.state = 3;
            BeginMidlet.getInstance().invoke(1, 0, 0);
        } else {
            BeginMidlet.getInstance().returnToMenu();
        }
        Play.frames(30);
        assertSame(BeginMidlet.menuScreen, Play.top());
    }

    /** New game from the title, a few steps walked, then some of everything the save keeps. */
    static Hero playALittle() throws Exception {
        toTitle();
        // Fire on the first entry, new game.
        Play.press(FIRE);
        Play.frames(3);
        assertSame(BeginMidlet.battle, Play.top());
        MapTest.walk(DOWN, 4);
        MapTest.walk(RIGHT, 3);
        Hero hero = BeginMidlet.getParty()[0];
        // Each part the save keeps is moved away from a new game's value. If any part were not
        // restored, seen() would differ.
        hero.levelUp();
        hero.levelUp();
        hero.setCurHp(hero.getMaxHp() - 5);
        WeaponInfo sword = new WeaponInfo();
        sword.load(1);
        Hero.weaponBag.add(sword, 1);
        hero.equipWeapon(sword);
        Hero.sharedItems.put(2, 3);
        Hero.gold = 345;
        Hero.expPool = 77;
        TaskInfo task = new TaskInfo();
        task.taskId = 5;
        task.displayName = "找钥匙";
        BeginMidlet.taskManager.addUnfinished(task);
        BoxRegistry.openBox(4);
        Battle.killsLeftA = 2;
        return hero;
    }

    /** The title's continue entry (the second), then down to the slot and confirm; the load runs. */
    static void continueFromTitle(int slot) throws Exception {
        toTitle();
        // Right to the second entry, continue. Fire then opens the slot list.
        Play.press(RIGHT);
        Play.frame();
        Play.press(FIRE);
        Play.frames(3);
        Field index = MenuScreen.class.getDeclaredField("slotIndex");
        index.setAccessible(true);
        // The list has three slots, so at most three downs reach the wanted index.
        for (int i = 0; i < 3 && index.getInt(BeginMidlet.menuScreen) != slot; i++) {
            Play.press(DOWN);
            Play.frame();
        }
        Play.press(FIRE);
        // The load runs over several frames, so this waits up to 40 for the map to be on top.
        for (int i = 0; i < 40 && Play.top() != BeginMidlet.battle; i++) {
            Play.frame();
        }
    }

    /**
     * What the player sees of the game: map, place, hero (level, HP, weapon and the attack it adds),
     * bags, money, tasks, chest.
     */
    static String seen() {
        Hero hero = BeginMidlet.getParty()[0];
        TaskInfo[] tasks = BeginMidlet.taskManager.getPendingTasks();
        // The last pending task is read, so at least one must be pending. playALittle adds one.
        return Battle.mapName + " " + Battle.player.posX + "," + Battle.player.posY + " " + hero.name + " lv"
                + hero.getLevel() + " hp" + hero.getCurHp() + "/" + hero.getMaxHp() + " weapon"
                + (hero.equipment[0] == null ? -1 : hero.equipment[0].getItemId()) + "+" + hero.weaponAttack + " swords"
                + Hero.weaponBag.ids.length + " items" + Hero.sharedItems.getValue(2) + " silver"
                + Hero.gold + " money" + Hero.expPool + " tasks" + tasks.length + ":"
                + tasks[tasks.length - 1].displayName + " chest" + BoxRegistry.isBoxOpen(4) + " hunt"
                + Battle.killsLeftA;
    }

    /**
     * Slot 1 saved as the game menu's system tab saves it; after a fresh start (the slot list read
     * as startApp reads it) continue lists the slot with the hero's level and loads it.
     */
    public static void saveThenContinueFromTitleSteps() throws Exception {
        Play.hold();
        Hero hero = playALittle();
        String before = seen();
        // Index 0, the first slot.
        SaveManager.saveRecord(0);

        // A fresh start: nothing of the game left in memory but the record store.
        BoxRegistry.clearActors();
        Hero.sharedItems.clear();
        Hero.weaponBag.clear();
        Hero.gold = 0;
        Hero.expPool = 0;
        BoxRegistry.resetBoxes();
        Battle.killsLeftA = 0;
        BeginMidlet.resetGameState();
        Battle.setPlayerPosition(0, 0);
        // The slot list is blanked, so loadSlotData has to fill it from the record store alone.
        SaveManager.roleNames = new String[] {"", "", ""};
        SaveManager.roleStatus = new int[] {-1, -1, -1};
        SaveManager.slotOne = new int[] {-1, -1, -1};
        SaveManager.loadSlotData();
        assertEquals(hero.name, SaveManager.roleNames[0]);
        assertEquals(hero.getLevel(), SaveManager.roleStatus[0]);
        assertEquals(101, SaveManager.slotOne[0]);

        continueFromTitle(0);
        assertSame(BeginMidlet.battle, Play.top());
        Play.frames(2);
        assertEquals(before, seen());
    }

    /**
     * Back to the title from a game played on after the save (as the game menu's exit does), then
     * continue: the saved state comes back in place of the played one, nothing of it merged in.
     */
    public static void continueReplacesThePlayedGameSteps() throws Exception {
        Play.hold();
        Hero hero = playALittle();
        String before = seen();
        SaveManager.saveRecord(1);
        // Every part seen() shows is changed after the save. The check below proves the change
        // shows, so the later equality means the save fully replaced the played game.
        MapTest.walk(DOWN, 4);
        hero.levelUp();
        Hero.sharedItems.put(2, 9);
        Hero.weaponBag.add(new WeaponInfo(), 1);
        Hero.gold = 1;
        Battle.killsLeftA = 1;
        TaskInfo task = new TaskInfo();
        task.taskId = 6;
        task.displayName = "送信";
        BeginMidlet.taskManager.addUnfinished(task);
        BoxRegistry.resetBoxes();
        assertFalse(before.equals(seen()));

        continueFromTitle(1);
        assertSame(BeginMidlet.battle, Play.top());
        Play.frames(2);
        assertEquals(before, seen());
    }

    /**
     * The game menu's load row (system tab, slot 3) puts the saved game back, and the members tab
     * shows the loaded hero at once, not the one played on.
     */
    public static void gameMenuLoadShowsTheLoadedHeroSteps() throws Exception {
        Play.hold();
        Hero played = playALittle();
        String before = seen();
        SaveManager.saveRecord(2);
        played.levelUp();
        BeginMidlet.battle.openMenu();
        Play.frame();
        SkillScreen menu = (SkillScreen) Play.top();
        // This key path follows the game menu's tab order and row order. If either changes, the
        // path must change with it.
        MenuTest.keys(new int[] {LEFT, LEFT, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE});
        Field loading = SkillScreen.class.getDeclaredField("archiveLoading");
        loading.setAccessible(true);
        // archiveLoading stays true while the load runs. This waits up to 40 frames for it to
        // clear.
        for (int i = 0; i < 40 && loading.getBoolean(menu); i++) {
            Play.frame();
        }
        assertFalse(loading.getBoolean(menu));
        assertEquals(before, seen());
        // The menu must show the party's hero as loaded, which is one level below the hero played
        // on after the save.
        assertSame(BeginMidlet.getParty()[0], menu.hero);
        assertEquals(played.getLevel() - 1, menu.hero.getLevel());
    }
}
