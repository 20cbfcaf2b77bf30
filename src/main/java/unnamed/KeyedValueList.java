/*
 * Keeps parallel int arrays of keys and values sorted by ascending key, adding amounts into
 * existing slots and deleting a key once its value falls to zero or below. An extras array runs
 * alongside keys only for types 2, 4 and 5. For those types put gives each new key an extra of 1
 * and never adds to an existing value, so the value stays as first put. Every lookup is a linear
 * scan. type has to be set before the first put, because it decides whether extras grows.
 */
package unnamed;

/** 键值对列表，按键有序存储数值及附加数据。 */
public final class KeyedValueList {
    /** 数据类型 */
    public int type;

    /** 键数组 */
    public int[] keys;

    /** 值数组 */
    public int[] values;

    /** 扩展字段数组（用于部分类型的附加数据） */
    public int[] extras;

    /**
     * Starts with empty arrays rather than null so every scan can read length straight away.
     */
    public KeyedValueList() {
        this.keys = new int[0];
        this.values = new int[0];
        this.extras = new int[0];
    }

    /** 清空列表。 */
    public final void clear() {
        // Replaces the three arrays with new empty ones; type is kept as it was.
        this.keys = new int[0];
        this.values = new int[0];
        this.extras = new int[0];
    }

    /**
     * 按键累加值：键已存在则累加到对应槽位（类型 2、4、5 不累加）；
     * 新键按键值有序插入。
     */
    public final void put(final int key, final int amount) {
        // A matching key is updated in place and the method returns before any growth, so each key
        // appears at most once.
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                int added = amount;
                if (this.type == 2 || this.type == 4 || this.type == 5) {
                    added = 0;
                }
                this.values[i] += added;
                return;
            }
        }
        // The new key is appended first and then moved into place. For keys [3, 7], put(5, n)
        // gives [3, 7, 5]; the scan below finds 5 < 7 at index 1, the entries from there shift
        // right, and the result is [3, 5, 7].
        this.keys = UiUtil.appendInt(this.keys, key);
        this.values = UiUtil.appendInt(this.values, amount);
        if (this.type == 2 || this.type == 4 || this.type == 5) {
            this.extras = UiUtil.appendInt(this.extras, 1);
        }
        final int newKey = this.keys[this.keys.length - 1];
        int insertAt = -1;
        // The search stops at the first larger key, so order holds only if the keys were already
        // ascending; a key larger than all the others stays at the end through the early return.
        for (int j = 0; j < this.keys.length - 1; ++j) {
            if (newKey < this.keys[j]) {
                insertAt = j;
                break;
            }
        }
        if (insertAt == -1) {
            return;
        }
        final int newValue = this.values[this.values.length - 1];
        int newExtra = 0;
        if (this.type == 2 || this.type == 4 || this.type == 5) {
            newExtra = this.extras[this.extras.length - 1];
        }
        // Shifting from the end overwrites the appended slot first, which is why the new key,
        // value and extra were copied out beforehand.
        for (int k = this.keys.length - 1; k > insertAt; --k) {
            this.keys[k] = this.keys[k - 1];
            this.values[k] = this.values[k - 1];
            if (this.type == 2 || this.type == 4 || this.type == 5) {
                this.extras[k] = this.extras[k - 1];
            }
        }
        this.keys[insertAt] = newKey;
        this.values[insertAt] = newValue;
        if (this.type == 2 || this.type == 4 || this.type == 5) {
            this.extras[insertAt] = newExtra;
        }
    }

    /** 累加指定键的扩展字段值。 */
    public final void addExtra(final int key, final int amount) {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                this.extras[i] += amount;
                return;
            }
        }
    }

    /** 将指定键的扩展字段设为固定值。 */
    public final void setExtra(final int key, final int extra) {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                this.extras[i] = extra;
                return;
            }
        }
    }

    /** 获取指定键的扩展字段值，未找到返回 0。 */
    public final int getExtra(final int key) {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                return this.extras[i];
            }
        }
        return 0;
    }

    /** 减少指定键的值，归零时自动从列表中移除。 */
    public final void remove(final int key, final int amount) {
        int i = 0;
        while (i < this.keys.length) {
            if (this.keys[i] == key) {
                this.values[i] -= amount;
                if (this.values[i] <= 0) {
                    // For types 2, 4 and 5, the key's extra is removed with it, so later extras
                    // stay in line with their keys.
                    if (this.type == 2 || this.type == 4 || this.type == 5) {
                        this.extras = UiUtil.removeIntAt(this.extras, i);
                    }
                    this.keys = UiUtil.removeIntAt(this.keys, i);
                    this.values = UiUtil.removeIntAt(this.values, i);
                    return;
                }
                // A value still above zero keeps its slot and the scan ends; a key that is not
                // found leaves the list untouched.
                break;
            }
            else {
                ++i;
            }
        }
    }

    /** 检查键是否存在于列表中。 */
    public final boolean containsKey(final int key) {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                return true;
            }
        }
        return false;
    }

    /** 获取指定键的值，未找到返回 0。 */
    public final int getValue(final int key) {
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                return this.values[i];
            }
        }
        return 0;
    }
}
