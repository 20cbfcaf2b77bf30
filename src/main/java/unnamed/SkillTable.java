/*
 * Reads skill data from a table that is loaded lazily into a shared static field on the first
 * lookup and is keyed by the skill id as a string. Each helper reads one column and either returns
 * its text or parses it as an int, an int array or '|'-separated parts. Column 2 packs a decimal
 * code: its hundreds digit gives a category, and its ones and tens digits give icons and a side.
 * buildDescription joins the name, the level, a per-level cost from column 11 and the description
 * from column 14, which is split on '|' around a value computeLevelValue scales by level.
 */
package unnamed;

public final class SkillTable {
    int targetType;
    int animation;
    int side;
    String[] mpCosts;
    String baseValue;
    int[] effectIds;
    int duration;
    String effectTags;
    int skillId;
    int targetCount;
    int buffTurns;
    String amountText;
    public static ResourceTable database;

    public static int parseColumn4Int(int key) {
        return Integer.parseInt(lookupColumn(String.valueOf(key), 4));
    }

    public static int[] getColumn7Ints(int key) {
        return UiUtil.parseIntArray(UiUtil
            .splitByChar(lookupColumn(String.valueOf(key), 7), '|'));
    }

    public static int[] getColumn2Digits(int key) {
        // result[0] is the ones digit and result[1] the tens digit, so 237 gives [7, 3].
        int[] result = new int[2];
        int value = Integer.parseInt(lookupColumn(String.valueOf(key), 2));
        result[0] = value % 10;
        result[1] = (value % 100) / 10;
        return result;
    }

    public static int getSkillTypeCode(int key) {
        int type = Integer.parseInt(lookupColumn(String.valueOf(key), 2));
        // The hundreds digit picks the code: 237 gives 2 and so 102, while codes below 100 or of
        // 400 and above give 0.
        int category = type / 100;
        if (category == 1) {
            return 101;
        }
        if (category == 2) {
            return 102;
        }
        if (category == 3) {
            return 103;
        }
        return 0;
    }

    public static String getColumn6Text(int key) {
        return lookupColumn(String.valueOf(key), 6);
    }

    public static String getColumn8Text(int key) {
        return lookupColumn(String.valueOf(key), 8);
    }

    /**
     * Returns null for an unknown key, so the int helpers that parse the result then throw
     * NumberFormatException.
     */
    public static String lookupColumn(String key, int columnIndex) {
        String[] row = null;
        String result = null;
        if (database == null) {
            try {
                database = ResourceTable.load("/gamedb/skill1.db");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        row = database.getRowByKey(key);
        if (row != null) {
            result = row[columnIndex];
            return result;
        }
        return null;
    }

    public static String getName(int key) {
        String name = lookupColumn(String.valueOf(key), 1);
        if (name != null) {
            return name;
        }
        return "";
    }

    public static String getColumn14Text(int key) {
        return lookupColumn(String.valueOf(key), 14);
    }

    public static String buildDescription(int key, int level) {
        // Key -1 yields an empty string, and level 0 is shown and costed as level 1.
        if (key == -1) {
            return "";
        }
        if (level == 0) {
            level = 1;
        }
        String result = "";
        String name = getName(key);
        String[] descParts = UiUtil.splitByChar(getColumn14Text(key), '|');
        String[] costParts = getColumn11Parts(key);
        // With several costs, entry level - 1 is used, clamped to the last one: costs 5|8|12 at
        // level 5 give 12. A single cost serves every level.
        if (costParts.length > 1) {
            String costStr;
            if (level - 1 > costParts.length - 1) {
                costStr = costParts[costParts.length - 1];
            } else {
                costStr = costParts[level - 1];
            }
            // A description without '|' is appended whole; otherwise its first part, the computed
            // level value and its second part are joined, and any parts after the second are
            // dropped.
            if (descParts.length == 1) {
                result = result + name + " 当前等级" + level
                    + "/n消耗" + costStr + "灵气/n"
                    + getColumn14Text(key);
            } else {
                result = result + name + " 当前等级" + level
                    + "/n消耗" + costStr + "灵气/n"
                    + descParts[0]
                    + computeLevelValue(key, level)
                    + descParts[1];
            }
        } else if (descParts.length == 1) {
            result = result + name + " 当前等级" + level
                + "/n消耗" + costParts[0] + "灵气/n"
                + getColumn14Text(key);
        } else {
            result = result + name + " 当前等级" + level
                + "/n消耗" + costParts[0] + "灵气/n"
                + descParts[0]
                + computeLevelValue(key, level)
                + descParts[1];
        }
        return result;
    }

    public static String computeLevelValue(int key, int level) {
        String result = "";
        String levelValue = "";
        // Level 1 or below shows column 6 unchanged; higher levels add the per-level step from
        // column 5, and only the digits before any '%' are parsed.
        if (level <= 1) {
            return getColumn6Text(key);
        }
        levelValue = lookupColumn(String.valueOf(key), 5);
        String baseValue = getColumn6Text(key);
        int levelInt = Integer.parseInt(
            UiUtil.splitByChar(levelValue, '%')[0]);
        int baseInt = Integer.parseInt(
            UiUtil.splitByChar(baseValue, '%')[0]);
        // A zero step returns the base text unchanged, keeping its '%' if it has one.
        if (levelInt == 0) {
            return baseValue;
        }
        // Both percent: step times (level - 1) plus base, with '%', so base 10%, step 2%, level 4
        // gives 16%. Mixed: step times (level - 1) times base over 100, truncated, so step 5, base
        // 10%, level 3 gives 1. Neither: step times (level - 1) plus base, so step 3, base 20,
        // level 4 gives 29.
        if (baseValue.endsWith("%")) {
            if (levelValue.endsWith("%")) {
                result += levelInt * (level - 1) + baseInt + "%";
            } else {
                result += levelInt * (level - 1) * baseInt / 100 + "";
            }
        } else if (levelValue.endsWith("%")) {
            result += levelInt * (level - 1) * baseInt / 100 + "";
        } else {
            result += levelInt * (level - 1) + baseInt + "";
        }
        return result;
    }

    public static int[] getIconIds(int key) {
        int[] digits = getColumn2Digits(key);
        int[] result = new int[0];
        // Each of the two digits maps to one icon, and digits five apart share one; 4 and 9 add
        // nothing, so 237 gives [52, 51].
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == 0 || digits[i] == 5) {
                result = UiUtil.appendInt(result, 53);
            } else if (digits[i] == 1 || digits[i] == 6) {
                result = UiUtil.appendInt(result, 54);
            } else if (digits[i] == 2 || digits[i] == 7) {
                result = UiUtil.appendInt(result, 52);
            } else if (digits[i] == 3 || digits[i] == 8) {
                result = UiUtil.appendInt(result, 51);
            }
        }
        return result;
    }

    public static int getColumn9Int(int key) {
        return Integer.parseInt(lookupColumn(String.valueOf(key), 9));
    }

    public static int getColumn3Int(int key) {
        return Integer.parseInt(lookupColumn(String.valueOf(key), 3));
    }

    public static String[] getColumn11Parts(int key) {
        return UiUtil.splitByChar(lookupColumn(String.valueOf(key), 11), '|');
    }

    public static int getSideIndex(int key) {
        int type = Integer.parseInt(lookupColumn(String.valueOf(key), 2));
        // Ones digit 0 to 4 gives side 0 and 5 to 9 gives side 1, so 237 gives 1.
        int sub = type % 10;
        if (sub <= 4) {
            return 0;
        }
        return 1;
    }
}
