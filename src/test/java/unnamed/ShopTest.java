package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import basic.BeginMidlet;

/** The shopkeeper's script opens TradeScreen over the map; buying and selling go through its keys. */
public class ShopTest {

    /**
     * No list uses this key, so dismissMessage can close boxes with it without moving a cursor.
     */
    private static final int KEY_0 = 2;
    private static final int DOWN = 16896;
    private static final int LEFT = 32800;
    private static final int RIGHT = 65664;
    private static final int FIRE = 131136;
    private static final int BACK = 524288;

    @Test
    public void buyAndRefuse() throws Throwable {
        GameHost.run(ShopTest.class, "buySteps");
    }

    @Test
    public void armourTabsWithoutItems() throws Throwable {
        GameHost.run(ShopTest.class, "emptyTabSteps");
    }

    @Test
    public void sell() throws Throwable {
        GameHost.run(ShopTest.class, "sellSteps");
    }

    @Test
    public void emptyCell() throws Throwable {
        GameHost.run(ShopTest.class, "emptyCellSteps");
    }

    /** A list cell whose label is still the empty default draws its row, price and value. */
    public static void emptyCellSteps() throws Exception {
        Play.hold();
        ItemSlotView cell = new ItemSlotView();
        // Only bounds and id are set. Each of the three paint calls must draw with nothing else
        // set.
        cell.setBounds(20, 60, 180, 20);
        cell.itemId = 1;
        cell.paint();
        cell.paintPriced(1);
        cell.paintWithQuantity(2);
    }

    /**
     * Medicine tab: three at 30 each, then the same again with 10 left is refused; an empty
     * materials tab sells nothing.
     */
    public static void buySteps() throws Exception {
        TradeScreen shop = openShop(1);
        try {
            Hero.gold = 100;
            Play.press(FIRE);                       // tab 0 (金疮药, 30) -> the list, amount 9
            for (int i = 0; i < 6; i++) {
                Play.press(LEFT);                   // amount 3
            }
            Play.press(FIRE);                       // -> "确认买入"
            Play.press(FIRE);                       // 是
            assertEquals("购入金疮药 x3", dismissMessage());
            // 100 - 3 x 30 = 10.
            assertEquals(10, Hero.gold);
            assertEquals(3, Hero.sharedMedicines.getValue(1));

            // With tips on, a refusal also opens the paid offer over it.
            BeginMidlet.tipsEnabled = true;
            // The same three again cost 90 against the 10 left.
            Play.press(FIRE);
            Play.press(FIRE);
            Play.frame();
            // The paid offer (message.s entry 2) opens over the refusal.
            assertTrue(Play.top() instanceof SmsSendScreen);
            // Back leaves the offer, and the refusal under it is then on top.
            Play.press(BACK);
            assertEquals("金钱不够", dismissMessage());
            assertEquals(10, Hero.gold);
            assertEquals(3, Hero.sharedMedicines.getValue(1));

            // With no materials listed, tab 1 shows no list, so confirm there buys nothing.
            Hero.gold = 1000;
            // With potionIds empty, tab 1 has nothing to list.
            shop.potionIds = new int[0];
            Play.press(BACK);
            Play.press(RIGHT);
            Play.press(FIRE);
            Play.press(FIRE);
            Play.press(FIRE);
            assertSame(shop, Play.top());
            assertEquals(1000, Hero.gold);
            // Not one item of any kind was added.
            assertEquals(0, Hero.sharedItems.keys.length);
            closeShop(shop);
        } finally {
            // Bags, money and tips are put back even if an assertion fails.
            restoreBags();
        }
    }

    /**
     * A weapon shop whose script lists no armour: tab 1 shows no list, so confirm buys nothing
     * (not the weapon still listed at an armour price); with armour only for tab 2, back on tab 1
     * still leaves the shop.
     */
    public static void emptyTabSteps() throws Exception {
        TradeScreen shop = openShop(0);
        try {
            Hero.gold = 1000;
            // No armour for tab 1. The weapon ids are still listed, and confirm must not buy them.
            shop.armorIds = new int[0];
            Play.press(RIGHT);
            Play.press(FIRE);
            Play.press(FIRE);
            Play.press(FIRE);
            assertSame(shop, Play.top());
            assertEquals(0, Hero.equipBag.ids.length);
            assertEquals(1000, Hero.gold);
            // Armour listed for tab 2 only. Fire and back from tab 1 must still return to the map.
            shop.armorIds = new int[] {2};   // 护腕, grade 4
            Play.frames(2);
            Play.press(FIRE);
            Play.frame();
            Play.press(BACK);
            assertSame(BeginMidlet.battle, Play.top());
        } finally {
            restoreBags();
        }
    }

    /** Only what no hero wears is listed; a sale credits the half price the list shows. */
    public static void sellSteps() throws Exception {
        TradeScreen shop = openShop(0);
        Hero hero = BoxRegistry.getActor(0);
        // The hero's first equipment slot is replaced below and put back in finally.
        ItemBase wornBefore = hero.getEquipment()[0];
        try {
            WeaponInfo worn = new WeaponInfo();
            worn.load(2);
            Hero.weaponBag.add(worn, 1);
            hero.getEquipment()[0] = worn;
            Hero.sharedMedicines.put(1, 1);        // 金疮药, 30
            Hero.sharedItems.put(3, 2);         // 灵草, 10 each
            Hero.gold = 0;
            // Builds the list as a sell command would. State 40 is that list.
            shop.buildSellList();               // as a sell command would: 金疮药 x1, 灵草 x2
            assertEquals(40, shop.state);
            Play.press(FIRE);                   // 金疮药 -> "确认卖出"
            Play.press(FIRE);                   // 是
            assertEquals("成功卖出", dismissMessage());
            // Half of 30 is 15.
            assertEquals(15, Hero.gold);
            assertFalse(Hero.sharedMedicines.containsKey(1));
            assertSame(shop, Play.top());       // rebuilt: 灵草 x2
            Play.press(FIRE);
            Play.press(FIRE);
            assertEquals("成功卖出", dismissMessage());
            // Two 灵草 at half of 10 each: 15 + 10 = 25.
            assertEquals(25, Hero.gold);
            assertFalse(Hero.sharedItems.containsKey(3));
            // The worn weapon is still in the bag but is not for sale.
            assertEquals(1, Hero.weaponBag.ids.length);
            // Only the worn weapon is left, so nothing is for sale: the shop closes.
            assertSame(BeginMidlet.battle, Play.top());
            assertFalse(Play.screens().contains(shop));
        } finally {
            hero.getEquipment()[0] = wornBefore;
            restoreBags();
        }
    }

    /** The party on the map, empty bags, and the shopkeeper's "talk" through to the shop. */
    private static TradeScreen openShop(int choice) throws Exception {
        Play.hold();
        // A hero is made only when no earlier test left a party.
        if (BoxRegistry.actorCount() == 0) {
            Hero hero = new Hero();
            hero.loadHeroStats(101);
            hero.initialize();
            BoxRegistry.addActor(hero);
        }
        // A map is made only if there is none yet.
        if (Battle.currentMap == null) {
            BeginMidlet.battle.newGame();
        }
        ScreenCanvas.clearScreens();
        ScreenCanvas.pushScreen(BeginMidlet.battle);
        // The bags are swapped for new empty ones so that every shop test starts empty.
        // restoreBags puts these back.
        savedSkills = Hero.sharedMedicines;
        savedItems = Hero.sharedItems;
        savedFirst = Hero.equipBag;
        savedSecond = Hero.weaponBag;
        savedMoney = Hero.gold;
        savedTips = BeginMidlet.tipsEnabled;
        Hero.sharedMedicines = new KeyedValueList();
        Hero.sharedItems = new KeyedValueList();
        Hero.equipBag = new ItemTable();
        Hero.weaponBag = new ItemTable();
        DrawQueue.loadMedia("/gamess/map_shop.s", BeginMidlet.battle).callFunctionByName("talk");
        // Fire and no key by turns, at most 100 presses, until the talk reaches the choice menu.
        for (int i = 0; i < 100 && !(Play.top() instanceof SelectMenu); i++) {
            Play.press(i % 2 == 0 ? FIRE : 0);
        }
        assertTrue(Play.top() instanceof SelectMenu);
        Play.frames(2);
        // Choice 0 is the first row and 1 the second (one down). The shop's mode must equal it.
        if (choice == 1) {
            Play.press(DOWN);
        }
        Play.press(FIRE);
        for (int i = 0; i < 10 && !(Play.top() instanceof TradeScreen); i++) {
            Play.frame();
        }
        TradeScreen shop = (TradeScreen) Play.top();
        // State 30 is the tabs, the state in which the shop opens.
        assertEquals(30, shop.state);
        assertEquals(choice, shop.mode);
        return shop;
    }

    private static KeyedValueList savedSkills;
    private static KeyedValueList savedItems;
    private static ItemTable savedFirst;
    private static ItemTable savedSecond;
    private static int savedMoney;
    private static boolean savedTips;

    /** The bags, money and tips flag as the earlier tests left them. */
    private static void restoreBags() {
        Hero.sharedMedicines = savedSkills;
        Hero.sharedItems = savedItems;
        Hero.equipBag = savedFirst;
        Hero.weaponBag = savedSecond;
        Hero.gold = savedMoney;
        BeginMidlet.tipsEnabled = savedTips;
    }

    private static void closeShop(TradeScreen shop) throws Exception {
        Play.press(BACK);                       // list -> tabs
        Play.press(BACK);                       // tabs -> the map
        assertSame(BeginMidlet.battle, Play.top());
        assertFalse(Play.screens().contains(shop));
    }

    /** The text of the message box on top, which a key ('0', used by no list) closes. */
    private static String dismissMessage() throws Exception {
        SceneNode box = Play.top();
        assertTrue(box instanceof MessageBox);
        Field f = MessageBox.class.getDeclaredField("text");
        f.setAccessible(true);
        String text = (String) f.get(box);
        // Up to three presses, in case the box takes more than one to close.
        for (int i = 0; i < 3 && Play.top() == box; i++) {
            Play.press(KEY_0);
        }
        assertFalse(Play.top() instanceof MessageBox);
        return text;
    }
}
