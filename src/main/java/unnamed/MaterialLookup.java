package unnamed;

/**
 * 材料素材数据库查询工具类
 * 通过材料ID(type)从 /gamedb/material.db 中查询材料属性
 */
public final class MaterialLookup extends ItemBase {

    /** 缓存: materialId(String) -> 字段数组 */
    public static ResourceTable materialDb;

    /**
     * 获取材料属性种类
     * @param materialId 材料ID (type)
     * @return 种类值
     */
    public static int getKind(int materialId) {
        // Keys are the decimal text of the id, e.g. 1203 looks up row "1203". A missing row makes
        // the lookup return null, and parseInt then throws NumberFormatException.
        String idStr = String.valueOf(materialId);
        String value = lookupMaterialField(idStr, 3);
        return Integer.parseInt(value);
    }

    /**
     * 获取材料数值
     * @param materialId 材料ID (type)
     * @return 数值
     */
    public static int getMaterialAmount(int materialId) {
        String idStr = String.valueOf(materialId);
        String value = lookupMaterialField(idStr, 4);
        return Integer.parseInt(value);
    }

    /**
     * 获取材料名字
     * @param materialId 材料ID (type)
     * @return 名字字符串，找不到返回 null
     */
    public static String getMaterialName(int materialId) {
        String idStr = String.valueOf(materialId);
        return lookupMaterialField(idStr, 1);
    }

    /**
     * 获取材料硬度
     * @param materialId 材料ID (type)
     * @return 硬度值
     */
    public static int getMaterialHardness(int materialId) {
        String idStr = String.valueOf(materialId);
        String value = lookupMaterialField(idStr, 2);
        return Integer.parseInt(value);
    }

    /**
     * 获取材料耐久度
     * @param materialId 材料ID (type)
     * @return 耐久度值
     */
    public static int getMaterialDurability(int materialId) {
        String idStr = String.valueOf(materialId);
        String value = lookupMaterialField(idStr, 6);
        return Integer.parseInt(value);
    }

    /**
     * 获取材料描述
     * @param materialId 材料ID (type)
     * @return 描述字符串，找不到返回 null
     */
    public static String getMaterialDescription(int materialId) {
        String idStr = String.valueOf(materialId);
        return lookupMaterialField(idStr, 5);
    }

    /**
     * 通用查询：根据材料ID和字段索引从数据库中返回对应字段值
     * @param materialId 材料ID字符串 (type)
     * @param fieldIndex 字段索引
     * @return 字段值字符串，找不到返回 null
     */
    private static String lookupMaterialField(String materialId, int fieldIndex) {
        // 懒加载：第一次调用时加载 .db
        if (materialDb == null) {
            try {
                materialDb = ResourceTable.load("/gamedb/material.db");
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("/gamedb/material.db: " + e);
            }
        }
        // A read error is passed on above with its cause. A missing resource leaves materialDb
        // null, so this line throws NullPointerException and the next call tries the load again.
        String record[] = materialDb.getRowByKey(materialId);
        if (record != null) {
            // fieldIndex must be below the row length. Fields used here: 1 name, 2 hardness, 3
            // kind, 4 amount, 5 description, 6 durability.
            return record[fieldIndex];
        }
        return null;
    }
}
