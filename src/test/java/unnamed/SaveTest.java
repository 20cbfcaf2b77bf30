package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import basic.BeginMidlet;

/** Save from the game menu's system tab, then continue from the title into a fresh state. */
public class SaveTest {

    static final int UP = 8200;
    static final int DOWN = 16896;
    static final int RIGHT = 65664;
    static final int FIRE = 131136;
    static final int SOFT = 262144;

    @Test
    public void saveThenContinue() throws Throwable {
        GameHost.run(SaveTest.class, "saveThenContinueSteps");
    }

    /** The title menu, as the splash leaves it (or as returnToMenu shows it again). */
    static void toTitle() throws Exception {
        ScreenCanvas.clearScreens();
        if (BeginMidlet.menuScreen == null) {
            OptionScene.state = 3;
            BeginMidlet.getInstance().invoke(1, 0, 0);
        } else {
            BeginMidlet.getInstance().returnToMenu();
        }
        Play.frames(30);
        assertSame(BeginMidlet.menuScreen, Play.top());
    }

    static void hold(int mask, int frames) throws Exception {
        KeyState.keyMask |= mask;
        Play.frames(frames);
        KeyState.keyMask &= ~mask;
        Play.frame();
    }

    public static void saveThenContinueSteps() throws Exception {
        Play.hold();
        toTitle();
        Play.press(FIRE);
        Play.frames(3);
        System.out.println("top " + Play.top());
        assertSame(BeginMidlet.battle, Play.top());
        Hero hero = BeginMidlet.getParty()[0];
        hold(DOWN, 4);
        hold(RIGHT, 3);
        int x = Battle.player.posX;
        int y = Battle.player.posY;
        System.out.println("pos " + x + "," + y + " map " + Battle.mapName);
        hero.levelUp();
        hero.setCurHp(hero.getMaxHp() - 5);
        WeaponInfo sword = new WeaponInfo();
        sword.setItemId2(1);
        Hero.secondRecord.add(sword, 1);
        hero.equipWeapon(sword);
        Hero.sharedItems.put(2, 3);
        Hero.counterA = 345;
        Hero.money = 77;
        TaskInfo task = new TaskInfo();
        task.taskId = 5;
        task.displayName = "找钥匙";
        BeginMidlet.taskManager.addUnfinished(task);
        BoxRegistry.openBox(4);
        SaveManager.saveRecord(0);
        System.out.println("names " + SaveManager.roleNames[0] + " lvl " + SaveManager.roleStatus[0] + " p " + SaveManager.slotOne[0]);
        // A fresh start: nothing of the game in memory, the slot list read as startApp reads it.
        BoxRegistry.clearActors();
        Hero.sharedItems.clear();
        Hero.secondRecord.clear();
        Hero.counterA = 0;
        Hero.money = 0;
        BoxRegistry.resetBoxes();
        BeginMidlet.resetGameState();
        SaveManager.roleNames = new String[] {"", "", ""};
        SaveManager.loadSlotData();
        toTitle();
        Play.press(RIGHT);
        Play.frame();
        Play.press(FIRE);
        Play.frames(3);
        Play.press(FIRE);
        for (int i = 0; i < 40 && Play.top() != BeginMidlet.battle; i++) {
            Play.frame();
        }
        System.out.println("stage " + SaveManager.loadStage + " top " + Play.top());
        hero = BeginMidlet.getParty()[0];
        System.out.println("pos " + Battle.player.posX + "," + Battle.player.posY + " map " + Battle.mapName + " lvl " + hero.getLevel() + " hp " + hero.getCurHp() + "/" + hero.getMaxHp()
            + " eq " + hero.equipment[0] + " items " + Hero.sharedItems.getValue(2) + " money " + Hero.counterA + "," + Hero.money + " tasks " + BeginMidlet.taskManager.getPendingTasks().length + " box " + BoxRegistry.isBoxOpen(4));
    }
}
