package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/** The game menu (SkillScreen) opened from the map with the soft key, driven through its keys. */
public class GameMenuTest {

    static final int UP = 8200;
    static final int DOWN = 16896;
    static final int RIGHT = 65664;
    static final int LEFT = 32800;
    static final int FIRE = 131136;
    static final int SOFT = 262144;
    static final int BACK = 524288;

    @Test
    public void levelUpAndEquip() throws Throwable {
        GameHost.run(GameMenuTest.class, "levelUpAndEquipSteps");
    }

    /** A new party on the first map, as BeginMidlet.startNewGame makes it, then the soft key. */
    static SkillScreen openMenu() throws Exception {
        Play.hold();
        ScreenCanvas.clearScreens();
        BoxRegistry.clearActors();
        Hero.sharedSkills.clear();
        Hero.sharedItems.clear();
        Hero.firstRecord.clear();
        Hero.secondRecord.clear();
        Hero hero = new Hero();
        hero.loadHeroStats(101);
        hero.initialize();
        hero.learnSkill(4);
        hero.learnSkill(6);
        hero.setLevel(1);
        BoxRegistry.addActor(hero);
        BeginMidlet.battle.newGame();
        ScreenCanvas.pushScreen(BeginMidlet.battle);
        Play.frames(2);
        Play.press(SOFT);
        assertTrue(Play.top() instanceof SkillScreen);
        Play.frame();
        return (SkillScreen) Play.top();
    }

    /** Presses the keys in turn, a frame apart. */
    static void keys(int[] masks) throws Exception {
        for (int i = 0; i < masks.length; i++) {
            Play.press(masks[i]);
            Play.frame();
        }
    }

    /** The text of the message box on top, closed with a key; null if none is open. */
    static String message() throws Exception {
        if (!(Play.top() instanceof MessageBox)) {
            return null;
        }
        Field f = MessageBox.class.getDeclaredField("text");
        f.setAccessible(true);
        String text = (String) f.get(Play.top());
        Thread.sleep(600);
        Play.press(FIRE);
        Play.frame();
        return text;
    }

    /** Tab 1: the member's level-up costs (5*1+5)*1 experience; a free weapon is equipped. */
    public static void levelUpAndEquipSteps() throws Exception {
        SkillScreen menu = openMenu();
        Hero hero = BeginMidlet.getParty()[0];
        WeaponInfo sword = new WeaponInfo();
        sword.setItemId2(1);
        Hero.secondRecord.add(sword, 1);
        Hero.money = 100;
        int hp = hero.getMaxHp();
        keys(new int[] {FIRE, FIRE, FIRE});
        assertEquals("升级成功", message());
        assertEquals(2, hero.getLevel());
        assertEquals(90, Hero.money);
        assertTrue(hero.getMaxHp() > hp);
        Play.frames(20);
        assertEquals(1, menu.mode);
        // Row 1 is the weapon: its list offers the sword, the options offer 装上 first.
        keys(new int[] {DOWN, FIRE, FIRE, FIRE});
        assertSame(sword, hero.equipment[0]);
        assertEquals(1, menu.mode);
        // Again on the worn sword: 卸下.
        keys(new int[] {FIRE, FIRE, FIRE});
        assertEquals(null, hero.equipment[0]);
    }
}
