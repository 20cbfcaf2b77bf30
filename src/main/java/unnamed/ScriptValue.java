/*
 * Holds one tagged script value whose type selects the field that is read; toText renders the
 * value and converts it to a string in place.
 */
package unnamed;

/**
 * 脚本值容器。
 *
 * type 为 0 时取整数值，为 1 时取数值，为 2 时取字符串。
 */
public final class ScriptValue {
    int type;
    volatile int intValue;
    volatile int numberValue;
    volatile String strValue;

    /** 渲染值为字符串，并把自身转为字符串类型。 */
    public final String toText() {
        String text = "";
        if (type == 0) {
            text = text + intValue;
        } else if (type == 1) {
            text = text + numberValue;
        } else if (type == 2) {
            text = text + strValue;
        }
        // For example, intValue 7 becomes strValue "7" with type 2.
        type = 2;
        strValue = text;
        return text;
    }
}
