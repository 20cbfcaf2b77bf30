/*
 * Holds one loaded script's tables and looks entries up by name with a linear scan. A function
 * name maps to its position in functions, and a binding name maps to the index stored in its
 * TextEntry, which the interpreter then uses to index constantValues.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 已加载的脚本：函数表、常量值、变量绑定表和字符串表。
 */
public final class Context {
    public String scriptName;
    public int slotIndex;
    public ResourceEntry[] functions;
    public String[] paramNames;
    public ScriptValue[] constantValues;
    public String[] stringTable;
    public int entryCount;
    public TextEntry[] bindings;
    public String[] localNames;

    InputStream inputStream;

    /** 输入流包装。 */
    DataInputStream dataInput;

    int refCount = 0;

    /**
     * 按名称查找函数。
     *
     * 遍历脚本所有函数，匹配名称。
     *
     * @param name 搜索名称
     * @return 函数索引，未找到返回 -1
     */
    public final int findFunctionIndex(String name) {
        int sl = functions.length;
        for (int i = 0; i < sl; i++) {
            if (functions[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 按变量名查找绑定值。
     *
     * 遍历变量绑定表，匹配名称。
     *
     * @param name 搜索名称
     * @return 绑定的索引，未找到返回 -1
     */
    public final int findBindingValue(String name) {
        int bl = bindings.length;
        for (int i = 0; i < bl; i++) {
            if (bindings[i].text.equals(name)) {
                // The first match wins, so with duplicate names the earlier entry hides later
                // ones. The value returned is the entry's stored index, not its position i.
                return bindings[i].index;
            }
        }
        return -1;
    }
}
