package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The /gamedb tables (made by tools/DbGen.java) read through the classes the battle, the shop
 * and the menus use, and the bag rules those screens rest on.
 */
public class TableTest {

    @Test
    public void heroAndMonsterRows() throws Throwable {
        GameHost.run(TableTest.class, "fighters");
    }

    @Test
    public void itemRowsForShopAndMenus() throws Throwable {
        GameHost.run(TableTest.class, "items");
    }

    @Test
    public void bagsKeepEntriesApart() throws Throwable {
        GameHost.run(TableTest.class, "bags");
    }

    public static void fighters() throws Exception {
        Play.hold();
        Hero hero = new Hero();
        // Row 101 of zhujue.db gives these: c4 agility 60, c5 defense 20, c6 hp 300, c7 mp 100.
        hero.loadHeroStats(101);
        assertEquals("浩泽", hero.name);
        assertEquals(300, hero.getMaxHp());
        assertEquals(100, hero.getMaxMp());
        assertEquals(60, hero.getEvade());
        assertEquals(20, hero.getDefense());

        // The fight's reward and turn values come from the columns RoleSprite reads: c3 speed,
        // c4 gold, c10 exp, c20 drops, c21 dodge, c22 attack.
        RoleSprite bandit = new RoleSprite();
        bandit.loadRole(2);
        assertEquals("山贼", bandit.name);
        assertEquals(160, bandit.getCurHp());
        assertEquals(40, bandit.speed);
        assertEquals(25, bandit.gold);
        assertEquals(30, bandit.exp);
        assertEquals("w1|20,e1|30,m1|30", bandit.dropTable);
        assertEquals(5, bandit.getCritical());
        assertEquals(40, bandit.getEvade());
        RoleSprite boss = new RoleSprite();
        boss.loadRole(3);
        assertEquals(99, boss.rank);
        // Role 3 stores 80 HP in c5. Rank 99 marks a boss, whose HP is multiplied by 10, so 80
        // becomes 800.
        assertEquals(800, boss.getMaxHp());

        // Every drop of every monster names an item of its own table.
        for (int id = 1; id <= 3; id++) {
            RoleSprite monster = new RoleSprite();
            monster.loadRole(id);
            // Ids 1..3 are all the rows of role.db, so a new monster row is checked only if the
            // loop bound is raised.
            String[] drops = UiUtil.splitByChar(monster.dropTable, ',');
            for (int i = 0; i < drops.length; i++) {
                char kind = drops[i].charAt(0);
                // A drop is a kind letter, the id, '|' and the chance: "m3|40" gives kind 'm' and
                // item 3.
                int item = Integer.parseInt(UiUtil.splitByChar(drops[i].substring(1), '|')[0]);
                // Any letter other than e, w or p is looked up as a material.
                String name = kind == 'e' ? EquipItem.getItemName(item)
                        : kind == 'w' ? WeaponInfo.getName(item)
                        : kind == 'p' ? PhysicRecord.getName(item)
                        : MaterialLookup.getMaterialName(item);
                assertNotNull(drops[i], name);
                assertFalse(drops[i], name.equals(""));
            }
        }
    }

    public static void items() throws Exception {
        Play.hold();
        // Column 11 "8|10|12" is split at '|', giving the MP cost for levels 1, 2 and 3.
        assertArrayEquals(new String[] {"8", "10", "12"}, SkillTable.getColumn11Parts(1));
        assertEquals("g", SkillTable.getColumn8Text(1));
        assertEquals("jx", SkillTable.getColumn8Text(3));
        assertEquals("fh", SkillTable.getColumn8Text(5));
        // Skill 4 has code 140, and its hundreds digit 1 stands for hero 101.
        assertEquals(101, SkillTable.getSkillTypeCode(4));
        // Level 2 takes the second MP part, 10. The base 110% plus one 10% step gives 120%, which
        // is put where the text has '|'.
        assertEquals("天雷咒 当前等级2/n消耗10灵气/n召唤天雷攻击全部敌人，造成120%的法术伤害",
                SkillTable.buildDescription(1, 2));

        assertEquals(200, WeaponInfo.getSellPrice(1));
        // Weapons 1..3 carry restrictions 0..2, which are the hero kinds 101..103 taken mod 101.
        for (int kind = 101; kind <= 103; kind++) {
            assertEquals(kind % 101, WeaponInfo.getRestriction(kind - 100));
        }
        // The description shows 100 for weapon 1, although getSellPrice gives its c3 price of 200.
        assertTrue(WeaponInfo.describe(1, 0).indexOf("(限浩泽)/n 卖出价格100/n ") > 0);

        // Armour rows 1..4 fill the equipment slots grade-2 = 1..4.
        for (int id = 1; id <= 4; id++) {
            // Rows 1..4 hold c2 values 30, 40, 50 and 60, whose tens digits are the grades 3..6.
            assertEquals(id + 2, EquipItem.parseGrade(id));
        }

        // These types equal c2 of physic1.db rows 1..5.
        assertEquals(0, PhysicRecord.getType(1));
        assertEquals(2, PhysicRecord.getType(2));
        assertEquals(1, PhysicRecord.getType(3));
        assertEquals(4, PhysicRecord.getType(4));
        assertEquals(7, PhysicRecord.getType(5));
        assertEquals(30, PhysicRecord.getPrice(1));

        assertEquals(0, MaterialLookup.getMaterialHardness(1));
        assertEquals(5, MaterialLookup.getKind(1));
        assertEquals(1, MaterialLookup.getMaterialHardness(2));
        assertEquals(2, MaterialLookup.getKind(2));
        assertEquals("仙露", MaterialLookup.getMaterialName(15));
    }

    public static void bags() throws Exception {
        Play.hold();
        // Taking one of two leaves the key with its extra (a level); the other keys keep theirs.
        KeyedValueList bag = new KeyedValueList();
        bag.type = 2;
        // Key 1 starts with a count of 2, so the first remove leaves 1 and the second drops the
        // key.
        bag.put(1, 2);
        bag.put(2, 1);
        bag.setExtra(1, 7);
        bag.setExtra(2, 9);
        bag.remove(1, 1);
        assertEquals(1, bag.getValue(1));
        assertEquals(7, bag.getExtra(1));
        assertEquals(9, bag.getExtra(2));
        bag.remove(1, 1);
        assertFalse(bag.containsKey(1));
        assertEquals(9, bag.getExtra(2));

        // Three pieces bought at once are three objects: refining one, or selling another as the
        // shop does (removeRecord of the entry's own item), leaves the rest as they were.
        ItemTable table = new ItemTable();
        EquipItem armour = new EquipItem();
        armour.load(2);
        table.add(armour, 3);
        assertEquals(3, table.ids.length);
        table.incrementTier(1, 1);
        assertEquals(0, table.getTier(0));
        assertEquals(1, table.getTier(1));
        ItemBase refined = table.getItem(1);
        table.removeRecord(table.getItem(2), 1);
        assertEquals(2, table.ids.length);
        // This checks identity, not equality: all three pieces come from row 2, so only == tells
        // the refined one apart.
        assertTrue(table.getItem(1) == refined);
        assertEquals(1, table.getTier(1));
        // Entry 0 still records the row the armour was loaded from.
        assertEquals(2, table.getRecordId(0));
    }
}
