import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game data tables src/main/resources/gamedb/*.db in the format ResourceTable.load
 * reads. Plain Java, no dependencies. Run from the project root: java tools/DbGen.java
 *
 * File format (big-endian): u16 magic 0x4442, u8 version 1, u8 flags (bit 7 = 0: big-endian; low
 * nibble 1: UTF-16 strings), 4 unused bytes, u8 key column, u8 column count, u16 row count; per
 * column u8 type (1 u8, 2 u16, 3 int32, 4 string) and its name; then the cells row by row. A
 * string is a u16 byte length and its UTF-16 units. Every table here keys on column 0 (int32)
 * and stores numbers as int32, since getRow reads u8 and u16 cells unsigned.
 *
 * Columns are given as "name:i" (int32) or "name:s" (string); each table lists the meaning of
 * its columns as the loaders read them.
 */
public class DbGen {

    static final String OUT = "src/main/resources/gamedb";

    /**
     * Skill code 241 reads as hero 2 (kind 102), tens 4 (4 mod 5, no element) and ones 1 (element
     * 1, form 0). Code 44, with hundreds 0, is a monster skill. The boss's skills 700 pack skill
     * 7, 妖火, and 0. Drop "m3|40" gives material 3 at 40 %, and each drop id must be a row of its
     * kind's table. Recipe "3x2" reads as two of material 3. Cells must follow the column order,
     * because types are not matched by name.
     */
    public static void main(String[] args) throws IOException {
        // Heroes (Hero.loadHeroStats): c2 is used as the crit %, c4 as the attack value, c8 is
        // not read; c12 is the name, which DrawQueue.findIndex also resolves to the portrait.
        table("zhujue.db", new String[] {"id:i", "description:s", "attackPower:i", "spirit:i",
                "agility:i", "defense:i", "hp:i", "mp:i", "unused:i", "critical:i", "hitRate:i",
                "immortalDefense:i", "name:s"},
                new Object[][] {
                    {101, "御剑少年，出手迅捷", 10, 20, 60, 20, 300, 100, 0, 5, 70, 15, "浩泽"},
                    {102, "修习雷法的道士", 8, 40, 50, 15, 240, 160, 0, 5, 70, 25, "紫尘"},
                    {103, "精通医术的少女", 6, 35, 45, 15, 260, 140, 0, 8, 70, 20, "楚玥"},
                });

        // Monsters (RoleSprite.loadRole): c2 rank (99 = boss, whose HP RoleSprite multiplies by
        // 10), c3 speed (the turn value), c4 gold, c5 HP, c6 attackPower (not used in a fight:
        // RoleSprite.getAttack gives c17), c7 defense, c8 resist, c10 exp, c11/c12 the battle
        // sprite and its png, c14/c15 two skill slots each packed a*100+b, c16 hit rate, c17 crit
        // %, c18 the idle, move, hit and attack actions, c19 the display name, c20 the drops
        // ("-1" or "e1|30,p1|50": kind letter e armour, w weapon, p physic, m material, id,
        // chance %), c21 dodge %, c22 the attack value.
        table("role.db", new String[] {"id:i", "roleName:s", "rank:i", "speed:i", "gold:i",
                "maxHp:i", "attackPower:i", "defense:i", "resist:i", "level:i", "exp:i",
                "sprite:s", "png:s", "attackRange:i", "skills:i", "skillsAlt:i", "hitRate:i",
                "reach:i", "actions:s", "name:s", "drops:s", "dodge:i", "attack:i"},
                new Object[][] {
                    {1, "野狼", 1, 40, 15, 120, 30, 8, 5, 1, 20, "/fightUI/guai", "/fightUI/guai.png",
                        40, 0, 0, 90, 5, "0,1,2,3", "野狼", "p1|50,m3|40", 5, 30},
                    {2, "山贼", 1, 40, 25, 160, 40, 10, 5, 2, 30, "/fightUI/guai", "/fightUI/guai.png",
                        40, 0, 0, 90, 5, "0,1,2,3", "山贼", "w1|20,e1|30,m1|30", 5, 40},
                    {3, "魔尊", 99, 40, 150, 80, 60, 20, 10, 5, 200, "/fightUI/guai", "/fightUI/guai.png",
                        40, 700, 0, 95, 10, "0,1,2,3", "魔尊", "e4|100", 5, 60},
                });

        // Skills (SkillTable, Battler.loadSkill): c2 = hero*100 + tens + ones, hero 1..3 for
        // 101..103 (0: monster); the digits mod 5 are elements (4 none), ones 0-4 form 0 and 5-9
        // form 1. c3 monster target count, c4 next skill (-1 none), c5 step per level, c6 base
        // value ("N" or "N%"), c7 exp per level-up, c8 effect tags, c9 target type (hero: 0 one
        // monster, 1 all, 2 one hero, 3 all heroes; monster: 0, 1 all heroes), c10 animation,
        // c11 MP per level, c12 turn bonus, c13 buff "amount|turns", c14 text, '|' = value.
        table("skill1.db", new String[] {"id:i", "name:s", "code:i", "targets:i", "next:i",
                "step:s", "base:s", "exp:s", "tags:s", "targetType:i", "animation:i", "mp:s",
                "turnBonus:i", "buff:s", "text:s"},
                new Object[][] {
                    {1, "天雷咒", 241, 1, -1, "10%", "110%", "30|60", "g", 1, 0, "8|10|12", 0, "0",
                        "召唤天雷攻击全部敌人，造成|的法术伤害"},
                    {2, "御风诀", 249, 1, -1, "0", "20", "30|60", "jf", 2, 14, "6|7|8", 0, "20|3",
                        "提升一名队友|点防御，持续3回合"},
                    {3, "清心诀", 344, 1, -1, "30", "150", "30|60", "jx", 2, 23, "6|7|8", 0, "0",
                        "为一名队友恢复|点气血"},
                    {4, "破空斩", 140, 1, -1, "10%", "130%", "30|60", "g", 0, 0, "5|6|7", 0, "0",
                        "对一个敌人造成|的伤害"},
                    {5, "还魂术", 349, 1, -1, "0", "30%", "30|60", "fh", 2, 23, "15|15|15", 0, "0",
                        "复活一名倒下的队友，恢复少许气血"},
                    {6, "横扫千军", 149, 1, -1, "10%", "90%", "30|60", "g", 1, 0, "10|12|14", 0,
                        "0", "攻击全部敌人，造成|的伤害"},
                    {7, "妖火", 44, 1, -1, "0", "120%", "0", "g", 0, 0, "0", 0, "0",
                        "喷出妖火，造成|的伤害"},
                });

        // Weapons (WeaponInfo): c2 the hero that may wield it (kind % 101), c3 price (-1 cannot
        // be sold), c4 level, c5 attack, c6 magic attack, c8 refines allowed, c10 tier*10+slot
        // (slots 1 and 3 cannot be sold, tier 2 cannot be dropped).
        table("weapon1.db", new String[] {"id:i", "name:s", "restriction:i", "price:i",
                "level:i", "attack:i", "magicAttack:i", "unused:i", "maxRefine:i", "note:s",
                "tierSlot:i"},
                new Object[][] {
                    {1, "青锋剑", 0, 200, 1, 30, 5, 0, 5, "", 10},
                    {2, "紫竹笛", 1, 200, 1, 10, 30, 0, 5, "", 10},
                    {3, "玉灵杖", 2, 200, 1, 12, 25, 0, 5, "", 10},
                });

        // Armour (EquipItem): c2 slot grade*10 + restriction (grade 3..6 = equipment slot 1..4;
        // restriction 0 all, 1..3 one hero, 4 not 101), c3 price, c4 level, c5-c11 the bonuses,
        // c13 refines allowed, c15 enhance tier*10+level (levels 1 and 3 cannot be sold).
        table("equip1.db", new String[] {"id:i", "name:s", "gradeRestriction:i", "price:i",
                "level:i", "defense:i", "immortalDefense:i", "hp:i", "spirit:i", "agility:i",
                "stepSpeed:i", "critical:i", "unused:i", "maxRefine:i", "note:s", "enhance:i"},
                new Object[][] {
                    {1, "布衣", 30, 100, 1, 10, 5, 20, 0, 0, 0, 0, 0, 5, "", 10},
                    {2, "护腕", 40, 80, 1, 5, 5, 0, 10, 0, 0, 0, 0, 5, "", 10},
                    {3, "布靴", 50, 80, 1, 3, 3, 0, 0, 0, 5, 0, 0, 5, "", 10},
                    {4, "玉佩", 60, 150, 1, 0, 8, 10, 10, 2, 0, 3, 0, 5, "", 10},
                });

        // Materials (MaterialLookup): c2 hardness (0 weapon jade, 1 armour jade, other values
        // are no jade), c3 kind of bonus, c4 its amount, c5 text, c6 shop price. Item 15 is the
        // dew that raises the refining chance.
        table("material.db", new String[] {"id:i", "name:s", "hardness:i", "kind:i",
                "amount:i", "description:s", "price:i"},
                new Object[][] {
                    {1, "赤玉", 0, 5, 10, "祭炼武器，攻击和仙术攻击各加10", 50},
                    {2, "青玉", 1, 2, 30, "祭炼防具，气血上限加30", 50},
                    {3, "灵草", 3, 0, 0, "烹饪药品的材料", 10},
                    {15, "仙露", 2, 0, 0, "祭炼时每滴提高成功率", 20},
                });

        // Physic items (PhysicRecord): c2 type (0 HP, 1 HP and MP, 2 MP, 3 status, 4 revive,
        // 5 attack up, 6 magic defence up, 7-10 attack items of elements 0-3, 11 calls the
        // map's enemies), c3 icon, c4 subtitle, c5 category, c6 level, c7 description, c8 price
        // (-1 not sold), c9 effect value ("N" or "N%"), c10 recipe ("materialxcount,...").
        table("physic1.db", new String[] {"id:i", "name:s", "type:i", "icon:s", "subtitle:s",
                "category:s", "level:i", "description:s", "price:i", "effect:s", "recipe:s"},
                new Object[][] {
                    {1, "金疮药", 0, "", "", "", 1, "恢复100点气血", 30, "100", "3x2"},
                    {2, "回气丹", 2, "", "", "", 1, "恢复50点灵气", 40, "50", "3x3"},
                    {3, "养元丹", 1, "", "", "", 1, "恢复三成气血和灵气", 80, "30%", "3x4"},
                    {4, "还魂丹", 4, "", "", "", 1, "复活一名倒下的队友", 150, "30%", ""},
                    {5, "火灵符", 7, "", "", "", 1, "对一个敌人造成80点火属性伤害", 60, "80", ""},
                    {6, "水灵符", 8, "", "", "", 1, "对一个敌人造成80点水属性伤害", 60, "80", ""},
                    {7, "雷灵符", 9, "", "", "", 1, "削减一个敌人一成气血", 60, "10%", ""},
                    {8, "风灵符", 10, "", "", "", 1, "对一个敌人造成80点风属性伤害", 60, "80", ""},
                });
    }

    /** Writes one table keyed on column 0. */
    static void table(String file, String[] columns, Object[][] rows) throws IOException {
        // The whole table is built in memory first, so a row that fails the check below throws
        // before the old file is touched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic 0x4442, then version 1.
        out.writeShort(0x4442);
        out.writeByte(1);
        // 0x01 means bit 7 is clear for big-endian and the low nibble is 1 for UTF-16 strings,
        // matching what DataOutputStream and writeChars produce.
        out.writeByte(0x01);
        // These are the four unused bytes.
        out.writeInt(0);
        // Key column 0, since every table here keys on its id.
        out.writeByte(0);
        // writeByte keeps only the low 8 bits, so more than 255 columns would be stored wrapped
        // without an error.
        out.writeByte(columns.length);
        // The row count is a u16, so it wraps above 65535 rows.
        out.writeShort(rows.length);
        boolean[] text = new boolean[columns.length];
        for (int c = 0; c < columns.length; c++) {
            String[] spec = columns[c].split(":");
            text[c] = spec[1].equals("s");
            // Type 4 marks a string column and type 3 an int32 column.
            out.writeByte(text[c] ? 4 : 3);
            // The column name is stored in the same length-prefixed form as string cells.
            string(out, spec[0]);
        }
        for (Object[] row : rows) {
            // Only the cell count is checked here. A String in an int column fails in the cast
            // with ClassCastException, and a null string fails with NullPointerException in
            // string().
            if (row.length != columns.length) {
                throw new IllegalArgumentException(file + ": row " + row[0] + " has " + row.length
                        + " cells, not " + columns.length);
            }
            for (int c = 0; c < row.length; c++) {
                if (text[c]) {
                    string(out, (String) row[c]);
                } else {
                    out.writeInt((Integer) row[c]);
                }
            }
        }
        File target = new File(OUT, file);
        target.getParentFile().mkdirs();
        // The file is replaced as a whole.
        try (FileOutputStream f = new FileOutputStream(target)) {
            f.write(bytes.toByteArray());
        }
        System.out.println(target + ": " + rows.length + " rows");
    }

    static void string(DataOutputStream out, String s) throws IOException {
        // The length is in bytes, two per UTF-16 unit, so "浩泽" gives 4. Above 32767 units the u16
        // wraps.
        out.writeShort(s.length() * 2);
        // writeChars writes each char high byte first, as the big-endian flag says.
        out.writeChars(s);
    }
}
