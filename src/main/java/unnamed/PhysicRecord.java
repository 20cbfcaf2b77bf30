package unnamed;

/**
 * physic 数据条目类。
 * 从资源表 /gamedb/physic1.db 中按 ID 读取各列。
 */
public final class PhysicRecord extends ItemBase {

    /**
     * Loaded on first use and shared by all records.
     */
    public static ResourceTable database;

    /**
     * 从数据库加载指定 ID 的第 1、2 列，并调用 UiUtil.init()。
     *
     * @param itemId 条目 ID
     */
    public final void load(int itemId) {
        this.itemId = itemId;
        String s = String.valueOf(itemId);
        this.name = lookupField(s, 1);
        // Throws NumberFormatException if column 2 is empty or not numeric; the same holds for
        // every Integer.parseInt lookup here.
        this.grade = Integer.parseInt(lookupField(s, 2));
        lookupField(s, 5);
        UiUtil.init();
    }

    /**
     * 获取指定 ID 的第 1 列。
     *
     * @param itemId 条目 ID
     * @return 名称
     */
    public static String getName(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 1);
    }

    /**
     * 获取指定 ID 的第 2 列（整数）。
     *
     * @param itemId 条目 ID
     * @return 类型：0 气血，1 气血和灵气，2 灵气，3 状态，4 复活，5 攻击，6 仙防，7 到 10 属性攻击，11 引怪
     */
    public static int getType(int itemId) {
        String s = String.valueOf(itemId);
        return Integer.parseInt(lookupField(s, 2));
    }

    /**
     * 获取指定 ID 的第 3 列。
     *
     * @param itemId 条目 ID
     * @return 第 3 列字符串
     */
    public static String getIconName(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 3);
    }

    /**
     * 获取指定 ID 的第 4 列。
     *
     * @param itemId 条目 ID
     * @return 第 4 列字符串
     */
    public static String getSubtitle(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 4);
    }

    /**
     * 获取指定 ID 的第 6 列（整数）。
     *
     * @param itemId 条目 ID
     * @return 第 6 列的值
     */
    public static int getRequiredLevel(int itemId) {
        String s = String.valueOf(itemId);
        return Integer.parseInt(lookupField(s, 6));
    }

    /**
     * 获取指定 ID 的第 7 列。
     *
     * @param itemId 条目 ID
     * @return 描述
     */
    public static String getDescription(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 7);
    }

    /**
     * 获取指定 ID 的第 8 列（整数）。
     *
     * @param itemId 条目 ID
     * @return 价格，-1 表示不能买卖
     */
    public static int getPrice(int itemId) {
        String s = String.valueOf(itemId);
        return Integer.parseInt(lookupField(s, 8));
    }

    /**
     * 获取指定 ID 的第 9 列。
     *
     * @param itemId 条目 ID
     * @return 效果值，"N" 为定值，"N%" 为上限或当前值的百分比
     */
    public static String getEffectValue(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 9);
    }

    /**
     * 获取指定 ID 的第 10 列。
     *
     * @param itemId 条目 ID
     * @return 配方，"材料IDx数量" 以逗号分隔
     */
    public static String getRecipe(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 10);
    }

    /**
     * 逐行读取资源表的第一列，返回名称数组。
     *
     * @param unused1 未使用
     * @param unused2 未使用
     * @return 名称字符串数组
     */
    public static String[] listNames(String unused1, int unused2) {
        String[] result = null;
        try {
            if (database == null) {
                database = ResourceTable.load("/gamedb/physic1.db");
            }
            if (database != null) {
                int rowCount = database.getRowCount();
                result = new String[rowCount];
                for (int i = 0; i < rowCount; i++) {
                    String[] row = database.getRow(i);
                    if (0 < row.length) {
                        result[i] = row[0];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取指定 ID 的第 5 列。
     *
     * @param itemId 条目 ID
     * @return 第 5 列字符串
     */
    public static String getCategory(int itemId) {
        String s = String.valueOf(itemId);
        return lookupField(s, 5);
    }

    /**
     * 按主键查询指定字段的值。
     * 首次调用时惰性加载数据库，通过主键行获取指定字段内容。
     *
     * @param key   主键字符串
     * @param field 字段索引
     * @return 字段值，不存在返回 null
     */
    public static String lookupField(String key, int field) {
        String[] row = null;
        if (database == null) {
            try {
                database = ResourceTable.load("/gamedb/physic1.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        row = database.getRowByKey(key);
        if (row != null) {
            return row[field];
        }
        return null;
    }
}
