/*
 * Reads equipment stats from one shared static table, loaded the first time a row is needed, and
 * keyed by the decimal text of an item id. Each static getter fetches one column of the item's row
 * through lookupField and parses it. load copies several of those columns into the instance
 * fields. describe builds a multi-line text from many of the getters. The table is cached in db
 * for all later calls, so whichever of lookupField or loadColumn runs first decides which path is
 * loaded.
 */
package unnamed;

public final class EquipItem extends ItemBase {
    public int defense;
    public int immortalDefense;
    public int hp;
    public int spirit;
    public int agility;
    public int stepSpeed;
    public int critical;
    /**
     * Shared row table, set once by lookupField or loadColumn and reused by every later lookup.
     */
    public static ResourceTable db;

    /**
     * Fills this instance from the row keyed by id, using the same column layout as the static
     * getters (for example, 5 is defense and 11 is critical).
     */
    public final void load(final int id) {
        final String key = String.valueOf(id);
        this.itemId = id;
        this.name = lookupField(key, 1);
        // Column 2 packs two digits: the tens become grade and the units are read by
        // getRestriction, so 23 gives grade 2.
        this.grade = Integer.parseInt(lookupField(key, 2)) / 10;
        Integer.parseInt(lookupField(key, 2));
        Integer.parseInt(lookupField(key, 3));
        Integer.parseInt(lookupField(key, 4));
        this.defense = Integer.parseInt(lookupField(key, 5));
        this.immortalDefense = Integer.parseInt(lookupField(key, 6));
        this.hp = Integer.parseInt(lookupField(key, 7));
        this.spirit = Integer.parseInt(lookupField(key, 8));
        this.agility = Integer.parseInt(lookupField(key, 9));
        this.stepSpeed = Integer.parseInt(lookupField(key, 10));
        this.critical = Integer.parseInt(lookupField(key, 11));
        Integer.parseInt(lookupField(key, 12));
        Integer.parseInt(lookupField(key, 13));
        lookupField(key, 14);
        UiUtil.init();
    }

    /**
     * Column 15 is also packed: the units digit is returned here and the tens by getEnhanceTier,
     * so 47 gives level 7 and tier 4.
     */
    public static int getEnhanceLevel(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 15)) % 10;
    }

    public static int getEnhanceTier(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 15)) / 10;
    }

    public static int getRefineCount(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 13));
    }

    /**
     * Returns the first cell of every row in table order, and leaves a slot null for an empty row.
     * A path given here is ignored once db is already loaded. On any exception the trace is
     * printed and whatever was built so far is returned, which is null if the load failed.
     */
    public static String[] loadColumn(final String path, final int columnIndex) {
        String[] result = null;
        try {
            if (db == null) {
                db = ResourceTable.load(path);
            }
            if (db != null) {
                final int rowCount = db.getRowCount();
                result = new String[rowCount];
                for (int i = 0; i < rowCount; ++i) {
                    final String[] row = db.getRow(i);
                    if (0 < row.length) {
                        result[i] = row[0];
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getCritical(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 11));
    }

    public static int getAgility(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 9));
    }

    public static int getStepSpeed(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 10));
    }

    /**
     * Returns null when no row has this key, so the getters that parse the result directly throw
     * NumberFormatException for an unknown id. The null-checking getters return -1 or "" instead.
     */
    private static String lookupField(final String key, final int columnIndex) {
        String result = null;
        if (db == null) {
            try {
                db = ResourceTable.load("/gamedb/equip1.db");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        final String[] row = db.getRowByKey(key);
        if (row != null) {
            result = row[columnIndex];
        }
        return result;
    }

    public static int getLevelRequirement(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 4));
    }

    public static int getHp(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 7));
    }

    public static int getSpirit(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 8));
    }

    /**
     * Each line is appended in a fixed order: name, required level, restriction tag, sale line,
     * paired stats, optional critical, then refine count against the row's limit.
     */
    public static String describe(final int id, final int refineCount) {
        String result = "";
        // A refineCount of 0 or 1 shows the bare name, while 3 appends "+3".
        if (refineCount <= 1) {
            result = new StringBuffer().append(result).append(getItemName(id)).append("/n").toString();
        } else {
            result = new StringBuffer().append(result).append(getItemName(id)).append("+").append(refineCount).append("/n").toString();
        }
        result = new StringBuffer().append(result).append("\u7b49\u7ea7\u9700\u6c42").append(getLevelRequirement(id)).append("/n").toString();
        // Only restriction values 0 to 4 add a tag, and -1 from a missing row adds nothing.
        int restriction = getRestriction(id);
        if (restriction == 0) {
            result = new StringBuffer().append(result).append("(\u5168\u90e8)/n ").toString();
        } else if (restriction == 1) {
            result = new StringBuffer().append(result).append("(\u9650\u6d69\u6cfd)/n ").toString();
        } else if (restriction == 2) {
            result = new StringBuffer().append(result).append("(\u9650\u7d2b\u5c18)/n ").toString();
        } else if (restriction == 3) {
            result = new StringBuffer().append(result).append("(\u9650\u695a\u73a5)/n ").toString();
        } else if (restriction == 4) {
            result = new StringBuffer().append(result).append("(\u9650\u5973\u6027)/n ").toString();
        }
        restriction = getPrice(id);
        // A price of -1 selects the not-sellable text; otherwise half the price is shown, with
        // integer division, so 301 shows 150.
        if (restriction != -1) {
            result = new StringBuffer().append(result).append("\u5356\u51fa\u4ef7\u683c").append(restriction / 2).append("/n ").toString();
        } else {
            result = new StringBuffer().append(result).append("\u4e0d\u80fd\u5356\u51fa/n ").toString();
        }
        result = new StringBuffer().append(result).append("\u6c14\u8840").append(getHp(id)).append(" \u7075\u6c14").append(getSpirit(id)).append("/n").toString();
        result = new StringBuffer().append(result).append("\u4ed9\u6297").append(getImmortalDefense(id)).append(" \u9632\u5fa1").append(getDefense(id)).append("/n").toString();
        result = new StringBuffer().append(result).append("\u8eab\u6cd5").append(getAgility(id)).append(" \u6b65\u6cd5").append(getStepSpeed(id)).append("/n").toString();
        // The critical line appears only for a nonzero value.
        if (getCritical(id) != 0) {
            result = new StringBuffer().append(result).append("\u66b4\u51fb").append(getCritical(id)).append("/n ").toString();
        }
        result = new StringBuffer().append(result).append("\u796d\u70bc\u6b21\u6570").append(refineCount).append("/").append(getRefineCount(id)).toString();
        return result;
    }

    public static int getDefense(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 5));
    }

    public static int getImmortalDefense(final int id) {
        final String key = String.valueOf(id);
        return Integer.parseInt(lookupField(key, 6));
    }

    public static int getPrice(final int id) {
        return Integer.parseInt(lookupField(String.valueOf(id), 3));
    }

    /**
     * Same tens-digit decoding as load, but returns -1 instead of throwing when the id has no row.
     */
    public static int parseGrade(final int id) {
        final String value = lookupField(String.valueOf(id), 2);
        if (value != null) {
            return Integer.parseInt(value) / 10;
        }
        return -1;
    }

    public static String getItemName(final int id) {
        final String value = lookupField(String.valueOf(id), 1);
        if (value != null) {
            return value;
        }
        return "";
    }

    public static int getRestriction(final int id) {
        final String value = lookupField(String.valueOf(id), 2);
        if (value != null) {
            return Integer.parseInt(value) % 10;
        }
        return -1;
    }

    public static int getLevelOrNone(final int id) {
        final String value = lookupField(String.valueOf(id), 4);
        if (value != null) {
            return Integer.parseInt(value);
        }
        return -1;
    }
}
