package unnamed;

/**
 * 指令操作数。
 *
 * 类型为操作数的类型码；其余字段由 ScriptContext 的 readFirstOp / readSecondOp / readThirdOp
 * 按类型填写，只有该类型对应的字段有效。
 */
public final class Operand {
    /**
     * Only the field listed below for this type code is valid; read no other.
     */
    public int 类型;

    public int intValue;          // 类型 1：整数字面量
    public int slot;              // 类型 4：绝对槽号
    public int slotOffset;        // 类型 5：槽号 + 偏移
    public int globalIndex;       // 类型 6：全局变量索引
    public int globalOffset;      // 类型 7：全局变量索引 + 偏移
    public int stackBack;         // 类型 8 / 20：相对栈顶的槽
    public int stackBackOffset;   // 类型 9：相对栈顶的槽 + 偏移
    public int argIndex;          // 类型 12：函数索引
    public int constant;          // 类型 19：常量（跳转目标）

    public String strValue;       // 类型 3：字符串字面量
    /**
     * Types 10 and 11 share this field; only type 10 also fills varName.
     */
    public String scriptName;     // 类型 10 / 11：脚本名
    public String varName;        // 类型 10：变量名或函数名
    public String stringSlot;     // 类型 18：命令名

    /** 上下文参数不保存。 */
    public Operand(ScriptContext context) {
    }
}
