/*
 * Reads weapon stats from a keyed ResourceTable that is shared statically and loaded on first use.
 * Each lookup turns a weapon id into a string key, fetches that row, picks a column by number and
 * parses numbers with Integer.parseInt. load copies the name, grade and attack values into one
 * instance, while the static getters and describe query the table for any id.
 */
package unnamed;

public final class WeaponInfo extends ItemBase {
    private int attack;
    private int magicAttack;
    /**
     * Loaded on first use, either by getField from a fixed path or by loadRecords from its
     * argument if that runs first; after that, neither path is read again.
     */
    public static ResourceTable weaponDb;

    public final void load(int id) {
        this.itemId = id;
        String idStr = String.valueOf(id);
        this.name = getField(idStr, 1);
        Integer.parseInt(getField(idStr, 3));
        this.grade = Integer.parseInt(getField(idStr, 2));
        getField(idStr, 9);
        Integer.parseInt(getField(idStr, 4));
        this.attack = Integer.parseInt(getField(idStr, 5));
        this.magicAttack = Integer.parseInt(getField(idStr, 6));
        Integer.parseInt(getField(idStr, 7));
        Integer.parseInt(getField(idStr, 8));
        UiUtil.init();
    }

    /**
     * Column 10 packs two decimal values: the last digit is the slot and the rest is the tier, so
     * 23 gives slot 3 and tier 2.
     */
    public static int getSlot(int weaponId) {
        return Integer.parseInt(getField(String.valueOf(weaponId), 10)) % 10;
    }

    public static int getTier(int weaponId) {
        return Integer.parseInt(getField(String.valueOf(weaponId), 10)) / 10;
    }

    public static int getRequiredLevel(int weapon) {
        return Integer.parseInt(getField(String.valueOf(weapon), 4));
    }

    public static int getAttack(int weaponId) {
        return Integer.parseInt(getField(String.valueOf(weaponId), 5));
    }

    /**
     * Each part of the text ends with the literal "/n " marker. A refine level above 1 is added to
     * the name as +level. Column 2 values 0 to 2 add a restriction line; any other value adds
     * none. A sell price of -1 means the weapon cannot be sold; any other price is halved, so 150
     * shows 75.
     */
    public static String describe(int weaponId, int refLevel) {
        String s = "";
        if (refLevel <= 1) {
            s += getName(weaponId) + "/n ";
        } else {
            s += getName(weaponId) + "+" + refLevel + "/n ";
        }
        s = s + "等级需求" + getRequiredLevel(weaponId) + "/n ";
        int restriction;
        if ((restriction = getRestriction(weaponId)) == 0) {
            s += "(限浩泽)/n ";
        } else if (restriction == 1) {
            s += "(限紫尘)/n ";
        } else if (restriction == 2) {
            s += "(限楚玥)/n ";
        }
        int sellPrice;
        if ((sellPrice = getSellPrice(weaponId)) != -1) {
            s += "卖出价格" + (sellPrice / 2) + "/n ";
        } else {
            s += "不能卖出/n ";
        }
        s += "攻击力" + getAttack(weaponId) + "/n ";
        s += "仙术攻击力" + getMagicAttack(weaponId) + "/n ";
        s += "祭炼次数" + refLevel + "/" + getMaxRefine(weaponId);
        return s;
    }

    public final int getAttack() {
        return this.attack;
    }

    public static int getMagicAttack(int weaponId) {
        return Integer.parseInt(getField(String.valueOf(weaponId), 6));
    }

    public static int getMaxRefine(int weaponId) {
        return Integer.parseInt(getField(String.valueOf(weaponId), 8));
    }

    public final int getMagicAttack() {
        return this.magicAttack;
    }

    public static String getName(int weaponId) {
        return getField(String.valueOf(weaponId), 1);
    }

    /**
     * Reads the same column that load stores as grade.
     */
    public static int getRestriction(int weaponId) {
        return Integer.parseInt(getField(String.valueOf(weaponId), 2));
    }

    /**
     * Returns the first column of every row, or null if the table could not be loaded; a row with
     * no columns leaves a null entry.
     */
    public static String[] loadRecords(String path, int reserved) {
        String[] records = null;
        try {
            if (weaponDb == null) {
                weaponDb = ResourceTable.load(path);
            }
            if (weaponDb != null) {
                int rowCount = weaponDb.getRowCount();
                records = new String[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    String[] row = weaponDb.getRow(i);
                    if (0 < row.length) {
                        records[i] = row[0];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }

    public static int getSellPrice(int id) {
        return Integer.parseInt(getField(String.valueOf(id), 3));
    }

    /**
     * Returns null when no row has the key; the parseInt callers then throw a
     * NumberFormatException.
     */
    private static String getField(String key, int index) {
        String[] row = null;
        if (weaponDb == null) {
            try {
                weaponDb = ResourceTable.load("/gamedb/weapon1.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((row = weaponDb.getRowByKey(key)) != null) {
            return row[index];
        } else {
            return null;
        }
    }
}
