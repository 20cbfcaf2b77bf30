package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

import basic.BeginMidlet;

/**
 * The game menu (SkillScreen), opened with the soft key on the map of a new game and driven
 * through its keys: level-up and equipment, a healing skill, a potion, a refine roll and the
 * return to the title.
 */
public class GameMenuTest {

    /**
     * The same key masks as MapTest. They are passed to Play.press and MenuTest.keys.
     */
    static final int DOWN = 16896;
    static final int LEFT = 32800;
    static final int RIGHT = 65664;
    static final int FIRE = 131136;
    static final int SOFT = 262144;
    static final int BACK = 524288;

    /**
     * Each test only names its step method as a string. Renaming a step without changing the
     * string fails at run time with NoSuchMethodException.
     */
    @Test
    public void levelUpAndEquip() throws Throwable {
        GameHost.run(GameMenuTest.class, "levelUpAndEquipSteps");
    }

    @Test
    public void healingSkill() throws Throwable {
        GameHost.run(GameMenuTest.class, "healingSkillSteps");
    }

    @Test
    public void potionOnMember() throws Throwable {
        GameHost.run(GameMenuTest.class, "potionSteps");
    }

    @Test
    public void refineRoll() throws Throwable {
        GameHost.run(GameMenuTest.class, "refineSteps");
    }

    @Test
    public void returnToTitle() throws Throwable {
        GameHost.run(GameMenuTest.class, "titleSteps");
    }

    /** A new game from the title, then the soft key on the map; the tab bar has focus. */
    static SkillScreen openMenu() throws Exception {
        MenuTest.openMenu();
        // Fire takes the title's first entry; the assertion checks it lands on the map.
        MenuTest.keys(new int[] {FIRE});
        assertSame(BeginMidlet.battle, Play.top());
        // A loaded hero gets its level by levelling up from 0 (SaveManager); a new one the same.
        BeginMidlet.getParty()[0].advanceFrames(1);
        Play.press(SOFT);
        assertTrue(Play.top() instanceof SkillScreen);
        // One frame lets the new menu run before any key reaches it.
        Play.frame();
        return (SkillScreen) Play.top();
    }

    /** The text of the message box on top, which a key then closes; null when none is open. */
    static String message() throws Exception {
        if (!(Play.top() instanceof MessageBox)) {
            return null;
        }
        // The text is read through reflection because it is not reachable otherwise.
        Field f = MessageBox.class.getDeclaredField("text");
        f.setAccessible(true);
        String text = (String) f.get(Play.top());
        // A key pressed too early only clears the fresh show (see MapTest.messageBoxSteps). The
        // wait makes the following fire close the box.
        Thread.sleep(600);
        MenuTest.keys(new int[] {FIRE});
        return text;
    }

    /** Tab 1: level-up for (5 * 1 + 5) * 1 experience, a sword on and off, back to the map. */
    public static void levelUpAndEquipSteps() throws Exception {
        SkillScreen menu = openMenu();
        Hero hero = BeginMidlet.getParty()[0];
        WeaponInfo sword = new WeaponInfo();
        sword.load(1);
        Hero.weaponBag.add(sword, 1);
        // The cost is (5 * 1 + 5) * 1 = 10, so 100 drops to 90.
        Hero.expPool = 100;
        int maxHp = hero.getMaxHp();
        // Enter the tab, pick the member, confirm row 0 (level-up).
        MenuTest.keys(new int[] {FIRE, FIRE, FIRE});
        assertEquals("升级成功", message());
        assertEquals(2, hero.getLevel());
        assertEquals(90, Hero.expPool);
        assertTrue(hero.getMaxHp() > maxHp);
        Play.frames(20);
        assertEquals(1, menu.mode);
        // Row 1, the weapon: its list holds the sword, whose options start with 装上, then 卸下.
        MenuTest.keys(new int[] {DOWN, FIRE, FIRE, FIRE});
        assertSame(sword, hero.equipment[0]);
        // With the sword on, the same three keys take it off again.
        MenuTest.keys(new int[] {FIRE, FIRE, FIRE});
        assertNull(hero.equipment[0]);
        // Armour carrying a weapon's jade (hardness 0) gets nothing from it, and loses nothing.
        EquipItem armour = new EquipItem();
        armour.load(1);
        armour.addSkill(1);
        int speed = hero.getSpeed();
        hero.equipArmor(armour);
        hero.unequipArmor(armour);
        assertEquals(speed, hero.getSpeed());
        // One BACK each for the list, the tab and the menu.
        MenuTest.keys(new int[] {BACK, BACK, BACK});
        assertSame(BeginMidlet.battle, Play.top());
    }

    /** Tab 2: 楚玥's 清心诀 (jx, one hero) heals the member chosen by 150; an upgrade short of experience costs nothing. */
    public static void healingSkillSteps() throws Exception {
        openMenu();
        Hero healer = new Hero();
        healer.loadHeroStats(103);
        healer.initialize();
        healer.learnSkill(3);
        healer.advanceFrames(1);
        BoxRegistry.addActor(healer);
        // 50 + 150 healed = 200, as checked at the end.
        healer.setCurHp(50);
        // The menu closed and opened again with her in the party.
        MenuTest.keys(new int[] {BACK, SOFT});
        assertEquals(2, ((SkillScreen) Play.top()).party.length);
        // Tab 2, member 2, skill row 0, 升级, 是: with the 30 experience short, neither the skill
        // nor the silver (fee 30 * 3 / 5) changes; the paid offer opens over the message.
        Hero.expPool = 0;
        Hero.gold = 100;
        MenuTest.keys(new int[] {RIGHT, FIRE, DOWN, FIRE, FIRE, DOWN, FIRE, LEFT, FIRE});
        assertTrue(Play.top() instanceof SmsSendScreen);
        // Declining the paid offer uncovers the message underneath.
        MenuTest.keys(new int[] {BACK});
        assertEquals("没有达到升级所需经验", message());
        assertEquals(100, Hero.gold);
        assertEquals(1, healer.skills.getExtra(3));
        // Skill row 0, 使用, target 2.
        MenuTest.keys(new int[] {FIRE, FIRE, DOWN, FIRE});
        assertEquals("楚玥加血150", message());
        assertEquals(200, healer.getCurHp());
    }

    /** Tab 4: 金疮药 on the member, with the HP panel, uses one of two. */
    public static void potionSteps() throws Exception {
        SkillScreen menu = openMenu();
        Hero hero = BeginMidlet.getParty()[0];
        // 100 + 100 from the potion = 200.
        hero.setCurHp(100);
        // Two of medicine 1; one use leaves 1.
        Hero.sharedMedicines.put(1, 2);
        // Tab 4, row 0 (supplies), the potion, 使用, the member.
        MenuTest.keys(new int[] {LEFT, LEFT, LEFT, LEFT, FIRE, FIRE, FIRE, FIRE, FIRE});
        assertEquals(4, menu.mode);
        assertEquals(200, hero.getCurHp());
        assertEquals(1, Hero.sharedMedicines.getValue(1));
        Play.frames(10);
        assertEquals("气血增加100", message());
        MenuTest.keys(new int[] {FIRE});
        assertEquals(0, menu.mode);
    }

    /**
     * Tab 5: sword + 赤玉 + dew for a fee of 5 * 1 + 100 silver. A failed roll keeps the jade and
     * gives the dew back; a successful one uses both and raises the sword's refine level.
     */
    public static void refineSteps() throws Exception {
        openMenu();
        WeaponInfo sword = new WeaponInfo();
        sword.load(1);
        Hero.weaponBag.add(sword, 1);
        Hero.sharedItems.put(1, 1);
        Hero.sharedItems.put(15, 3);
        Hero.gold = 1000;
        // The game's generator is swapped by reflection. The finally block puts it back, so later
        // tests in this JVM roll normally.
        Field field = UiUtil.class.getDeclaredField("random");
        field.setAccessible(true);
        Object random = field.get(null);
        try {
            MenuTest.keys(new int[] {LEFT, LEFT, LEFT});
            // Chance 50 + 5 per dew = 65: a roll of 99 fails.
            assertEquals("祭炼失败", roll(field, 99));
            // 1000 - (5 * 1 + 100) = 895.
            assertEquals(895, Hero.gold);
            assertEquals(3, Hero.sharedItems.getValue(15));
            assertEquals(1, Hero.sharedItems.getValue(1));
            assertEquals(0, sword.getTier());
            // With 30 dew the offer is the 10 that make the chance 100, not more.
            Hero.sharedItems.put(15, 27);
            // The roll's key sequence starts from the tab bar.
            MenuTest.keys(new int[] {BACK});
            assertEquals("祭炼成功", roll(field, 0));
            // 895 - 105 = 790.
            assertEquals(790, Hero.gold);
            assertEquals(20, Hero.sharedItems.getValue(15));
            assertEquals(0, Hero.sharedItems.getValue(1));
            assertEquals(1, sword.getTier());
        } finally {
            field.set(null, random);
        }
    }

    /** From the tab bar on tab 5: weapon, jade, the dew as offered, confirm, yes, pay, the roll. */
    static String roll(Field random, final int value) throws Exception {
        // Only nextInt() is replaced, and it always returns value << 1, so 99 gives 198.
        random.set(null, new Random() {
            public int nextInt() {
                return value << 1;
            }
        });
        MenuTest.keys(new int[] {FIRE, FIRE, FIRE, DOWN, FIRE, FIRE, DOWN, DOWN, FIRE, LEFT, FIRE});
        // The result message may take up to 40 frames to appear.
        for (int i = 0; i < 40 && !(Play.top() instanceof MessageBox); i++) {
            Play.frame();
        }
        return message();
    }

    /** Tab 7: the soft key asks, a second press returns to the title. */
    public static void titleSteps() throws Exception {
        SkillScreen menu = openMenu();
        // One LEFT wraps to tab 7. The first SOFT only asks, so the menu stays on top in mode 1.
        MenuTest.keys(new int[] {LEFT, SOFT});
        assertSame(menu, Play.top());
        assertEquals(1, menu.mode);
        MenuTest.keys(new int[] {SOFT});
        assertSame(BeginMidlet.menuScreen, Play.top());
    }
}
