/*
 * Runs script bytecode one operand at a time. readFirstOp, readSecondOp and readThirdOp decode a
 * type byte and 16-bit fields from 代码字节 at 代码指针 into the Operand objects A, B and C. resolveFirst
 * and resolveSecond copy the value each operand names into 目标值 and 源值, and storeResult writes 源值
 * back to where A points. Values live in the 30-slot 槽堆, in script constantValues, in bindings of
 * other scripts found by name, or in three registers. A separate Vector 值堆 feeds readInt,
 * readBoolean and readString.
 */
package unnamed;

import java.util.Vector;

/**
 * 脚本执行环境。
 *
 * 包含虚拟机的运行时状态——三个寄存器、值栈（30 槽）、
 * 代码指针、操作数缓存、运行/暂停标志。
 */
public final class ScriptContext {

    /** 命令处理器 */
    CommandHandler 命令执行器 = null;

    /**
     * This constructor leaves 槽堆 null and running false, so 重置() must be called before any operand is
     * loaded or stored.
     */
    public ScriptContext() {
    }

    /**
     * 构造并初始化 VM 上下文。
     *
     * 分配 30 槽的栈、重置调用深度、置运行标志。
     *
     * @param handler 命令处理器
     */
    public ScriptContext(CommandHandler handler) {
        // Unlike the empty constructor, this one allocates 槽堆 and sets running through 重置 before
        // first use.
        命令执行器 = handler;
        重置();
    }

    // ════════════════════════════════════════════════════════
    // 时戳 / 计时
    // ════════════════════════════════════════════════════════

    public long timeStamp;

    // ════════════════════════════════════════════════════════
    // 指令提取
    // ════════════════════════════════════════════════════════

    public String 脚本名;

    /**
     * Fixed capacity used by 重置. Nothing here grows 槽堆, so a slot index, or 栈顶 plus a frame size,
     * at or above it throws ArrayIndexOutOfBoundsException.
     */
    private int 栈容量 = 30;
    public byte[] 代码字节;        // 当前执行的编译码字节
    public int codeLength;         // 当前函数的指令数
    public int 代码指针;             // 代码字节的读取位置

    /**
     * 从代码流中读取下一个字节并递增游标。
     *
     * @return 读到的字节
     */
    public final byte 读一字节() {
        // There is no bounds check: reading past the end of 代码字节 throws
        // ArrayIndexOutOfBoundsException.
        byte b = 代码字节[代码指针];
        代码指针++;
        return b;
    }

    /**
     * Reads a big-endian unsigned 16-bit value, so the result ranges from 0 to 65535; bytes 0x01
     * 0x2C give 300. Masking with 0xFF stops a negative byte from sign-extending.
     */
    private int 读两字节() {
        byte h = 代码字节[代码指针];
        byte l = 代码字节[代码指针 + 1];
        代码指针 += 2;
        return ((h & 0xFF) << 8) + (l & 0xFF);
    }

    // ════════════════════════════════════════════════════════
    // 栈状态
    // ════════════════════════════════════════════════════════

    public ScriptValue[] 槽堆;
    /**
     * Operand kinds 8, 9 and 20 address slots counted back from this index.
     */
    public int 栈顶;
    public int 当前帧;          // 正在执行的代码所属脚本的索引

    /**
     * Set by enterFunction to the callee's entry; frameSize and codeLength are copied from it.
     */
    public ResourceEntry currentFunction;
    public int 当前函数索引;
    public int instructionIndex;        // 当前函数内的指令位置
    public int frameSize;        // 当前函数占用的栈槽数
    /**
     * Zero means no function is active, so enterFunction saves no caller state for the first call.
     */
    public int 调用深度;
    public int 所属脚本;        // 查找函数和全局常量所用的脚本索引
    public int frameSlot;
    int waitTime;
    public int state;

    // ════════════════════════════════════════════════════════
    // 寄存器
    // ════════════════════════════════════════════════════════

    private ScriptValue 寄存器A = new ScriptValue();
    private ScriptValue 寄存器B = new ScriptValue();
    private ScriptValue 运算结果 = new ScriptValue();

    // ════════════════════════════════════════════════════════
    // 操作数缓存
    // ════════════════════════════════════════════════════════

    ScriptValue 目标值 = new ScriptValue();
    ScriptValue 源值 = new ScriptValue();
    Operand A = new Operand(this);
    Operand B = new Operand(this);
    Operand C = new Operand(this);

    /**
     * Allocates a fresh slot array, discarding all slot contents, and sets state to 3 and the
     * depth to 0. 栈顶, 代码指针 and 值堆 keep their values.
     */
    public final void 重置() {
        槽堆 = new ScriptValue[栈容量];
        for (int i = 0; i < 栈容量; i++) 槽堆[i] = new ScriptValue();
        state = 3;
        调用深度 = 0;
        running = true;
    }

    // ── 操作数解析（VM核心） ──────────────────────────────────
    //
    //  resolveSecond — 解析 B 操作数 → 源值
    //  resolveFirst  — 解析 A 操作数 → 目标值
    //  storeResult   — 源值写回 A 操作数指向的位置
    //  readFirstOp / readSecondOp / readThirdOp — 从字节码提取各操作数

    /**
     * B 操作数 → 源值。
     *
     * 按 B 的操作数类型把对应的值复制到源值。
     */
    public final void resolveSecond() {
        // Fields are copied one by one rather than sharing the ScriptValue, so later writes to the
        // source do not change 源值. Literal kinds set only the fields their type uses; kind 1, for
        // example, leaves the previous numberValue and strValue in 源值.
        switch (B.类型) {
            case 1:
                源值.type = 0;
                源值.intValue = B.intValue;
                return;
            case 2:
                源值.type = 1;
                // Kind 2 always yields numeric zero and takes no payload from the bytecode.
                源值.numberValue = 0;
                return;
            case 3:
                源值.type = 2;
                源值.strValue = B.strValue;
                return;
            case 4:
                源值.type = 槽堆[B.slot].type;
                源值.intValue = 槽堆[B.slot].intValue;
                源值.numberValue = 槽堆[B.slot].numberValue;
                源值.strValue = 槽堆[B.slot].strValue;
                return;
            case 5:
                源值.type = 槽堆[B.slotOffset].type;
                源值.intValue = 槽堆[B.slotOffset].intValue;
                源值.numberValue = 槽堆[B.slotOffset].numberValue;
                源值.strValue = 槽堆[B.slotOffset].strValue;
                return;
            case 6:
                // Kind 6 reads the constant at a fixed index in script 所属脚本. Kind 7 uses an index
                // that 读值 already offset during decoding.
                源值.type = ScriptRuntime.scripts[所属脚本].constantValues[B.globalIndex].type;
                源值.intValue = ScriptRuntime.scripts[所属脚本].constantValues[B.globalIndex].intValue;
                源值.numberValue = ScriptRuntime.scripts[所属脚本].constantValues[B.globalIndex].numberValue;
                源值.strValue = ScriptRuntime.scripts[所属脚本].constantValues[B.globalIndex].strValue;
                return;
            case 7:
                源值.type = ScriptRuntime.scripts[所属脚本].constantValues[B.globalOffset].type;
                源值.intValue = ScriptRuntime.scripts[所属脚本].constantValues[B.globalOffset].intValue;
                源值.numberValue = ScriptRuntime.scripts[所属脚本].constantValues[B.globalOffset].numberValue;
                源值.strValue = ScriptRuntime.scripts[所属脚本].constantValues[B.globalOffset].strValue;
                return;
            // Kinds 8 and 20 count back from 栈顶: with 栈顶 12 and stackBack 2, slot 10 is read.
            case 8:
            case 20:
                源值.type = 槽堆[栈顶 - B.stackBack].type;
                源值.intValue = 槽堆[栈顶 - B.stackBack].intValue;
                源值.numberValue = 槽堆[栈顶 - B.stackBack].numberValue;
                源值.strValue = 槽堆[栈顶 - B.stackBack].strValue;
                return;
            case 9:
                源值.type = 槽堆[栈顶 - B.stackBackOffset].type;
                源值.intValue = 槽堆[栈顶 - B.stackBackOffset].intValue;
                源值.numberValue = 槽堆[栈顶 - B.stackBackOffset].numberValue;
                源值.strValue = 槽堆[栈顶 - B.stackBackOffset].strValue;
                return;
            case 10: {
                // The script and the binding are looked up by name on every resolve. If the
                // variable is not found, findBindingValue returns -1, and indexing constantValues
                // with it throws ArrayIndexOutOfBoundsException.
                int q = ScriptRuntime.findScript(B.scriptName);
                int i = ScriptRuntime.scripts[q].findBindingValue(B.varName);
                源值.type = ScriptRuntime.scripts[q].constantValues[i].type;
                源值.intValue = ScriptRuntime.scripts[q].constantValues[i].intValue;
                源值.numberValue = ScriptRuntime.scripts[q].constantValues[i].numberValue;
                源值.strValue = ScriptRuntime.scripts[q].constantValues[i].strValue;
                return;
            }
            // Kind 11 resolves exactly as kind 10 does.
            case 11: {
                int q = ScriptRuntime.findScript(B.scriptName);
                int i = ScriptRuntime.scripts[q].findBindingValue(B.varName);
                源值.type = ScriptRuntime.scripts[q].constantValues[i].type;
                源值.intValue = ScriptRuntime.scripts[q].constantValues[i].intValue;
                源值.numberValue = ScriptRuntime.scripts[q].constantValues[i].numberValue;
                源值.strValue = ScriptRuntime.scripts[q].constantValues[i].strValue;
                return;
            }
            // Kinds 12 and 13 leave 源值 unchanged.
            case 12:
                return;
            case 13:
                return;
            case 15:
                源值.type = 寄存器A.type;
                源值.intValue = 寄存器A.intValue;
                源值.numberValue = 寄存器A.numberValue;
                源值.strValue = 寄存器A.strValue;
                return;
            case 16:
                源值.type = 寄存器B.type;
                源值.intValue = 寄存器B.intValue;
                源值.numberValue = 寄存器B.numberValue;
                源值.strValue = 寄存器B.strValue;
                return;
            case 17:
                源值.type = 运算结果.type;
                源值.intValue = 运算结果.intValue;
                源值.numberValue = 运算结果.numberValue;
                源值.strValue = 运算结果.strValue;
                return;
            default:
                return;
        }
    }

    /**
     * A 操作数 → 目标值。
     *
     * 按 A 的操作数类型把对应的值复制到目标值。
     */
    public final void resolveFirst() {
        // This mirrors resolveSecond and also accepts kind 19, a literal constant read as an int. Unknown
        // kinds are logged and leave 目标值 unchanged.
        switch (A.类型) {
            case 1:
                目标值.type = 0;
                目标值.intValue = A.intValue;
                return;
            case 2:
                目标值.type = 1;
                目标值.numberValue = 0;
                return;
            case 3:
                目标值.type = 2;
                目标值.strValue = A.strValue;
                return;
            case 4:
                目标值.type = 槽堆[A.slot].type;
                目标值.intValue = 槽堆[A.slot].intValue;
                目标值.numberValue = 槽堆[A.slot].numberValue;
                目标值.strValue = 槽堆[A.slot].strValue;
                return;
            case 5:
                目标值.type = 槽堆[A.slotOffset].type;
                目标值.intValue = 槽堆[A.slotOffset].intValue;
                目标值.numberValue = 槽堆[A.slotOffset].numberValue;
                目标值.strValue = 槽堆[A.slotOffset].strValue;
                return;
            case 6:
                目标值.type = ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].type;
                目标值.intValue = ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].intValue;
                目标值.numberValue = ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].numberValue;
                目标值.strValue = ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].strValue;
                return;
            case 7:
                目标值.type = ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].type;
                目标值.intValue = ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].intValue;
                目标值.numberValue = ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].numberValue;
                目标值.strValue = ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].strValue;
                return;
            case 8:
            case 20:
                目标值.type = 槽堆[栈顶 - A.stackBack].type;
                目标值.intValue = 槽堆[栈顶 - A.stackBack].intValue;
                目标值.numberValue = 槽堆[栈顶 - A.stackBack].numberValue;
                目标值.strValue = 槽堆[栈顶 - A.stackBack].strValue;
                return;
            case 9:
                目标值.type = 槽堆[栈顶 - A.stackBackOffset].type;
                目标值.intValue = 槽堆[栈顶 - A.stackBackOffset].intValue;
                目标值.numberValue = 槽堆[栈顶 - A.stackBackOffset].numberValue;
                目标值.strValue = 槽堆[栈顶 - A.stackBackOffset].strValue;
                return;
            case 10: {
                int q = ScriptRuntime.findScript(A.scriptName);
                int i = ScriptRuntime.scripts[q].findBindingValue(A.varName);
                目标值.type = ScriptRuntime.scripts[q].constantValues[i].type;
                目标值.intValue = ScriptRuntime.scripts[q].constantValues[i].intValue;
                目标值.numberValue = ScriptRuntime.scripts[q].constantValues[i].numberValue;
                目标值.strValue = ScriptRuntime.scripts[q].constantValues[i].strValue;
                return;
            }
            case 11: {
                int q = ScriptRuntime.findScript(A.scriptName);
                int i = ScriptRuntime.scripts[q].findBindingValue(A.varName);
                目标值.type = ScriptRuntime.scripts[q].constantValues[i].type;
                目标值.intValue = ScriptRuntime.scripts[q].constantValues[i].intValue;
                目标值.numberValue = ScriptRuntime.scripts[q].constantValues[i].numberValue;
                目标值.strValue = ScriptRuntime.scripts[q].constantValues[i].strValue;
                return;
            }
            case 12:
                return;
            case 13:
                return;
            case 15:
                目标值.type = 寄存器A.type;
                目标值.intValue = 寄存器A.intValue;
                目标值.numberValue = 寄存器A.numberValue;
                目标值.strValue = 寄存器A.strValue;
                return;
            case 16:
                目标值.type = 寄存器B.type;
                目标值.intValue = 寄存器B.intValue;
                目标值.numberValue = 寄存器B.numberValue;
                目标值.strValue = 寄存器B.strValue;
                return;
            case 17:
                目标值.type = 运算结果.type;
                目标值.intValue = 运算结果.intValue;
                目标值.numberValue = 运算结果.numberValue;
                目标值.strValue = 运算结果.strValue;
                return;
            case 19:
                目标值.type = 0;
                目标值.intValue = A.constant;
                return;
            default:
                DebugLog.log("createVarFirst()" + A.类型);
                return;
        }
    }

    /** 把源值写回 A 操作数指向的位置。 */
    public final void storeResult() {
        // Only kinds that name storage are written. Kinds 1, 2, 3, 12, 13, 18 and 19 reach
        // default, which logs and writes nothing.
        switch (A.类型) {
            case 4:
                槽堆[A.slot].type = 源值.type;
                槽堆[A.slot].intValue = 源值.intValue;
                槽堆[A.slot].numberValue = 源值.numberValue;
                槽堆[A.slot].strValue = 源值.strValue;
                return;
            case 5:
                槽堆[A.slotOffset].type = 源值.type;
                槽堆[A.slotOffset].intValue = 源值.intValue;
                槽堆[A.slotOffset].numberValue = 源值.numberValue;
                槽堆[A.slotOffset].strValue = 源值.strValue;
                return;
            case 6:
                // constantValues entries are writable here, so every later read from that script
                // sees the stored value.
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].type = 源值.type;
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].intValue = 源值.intValue;
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].numberValue = 源值.numberValue;
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalIndex].strValue = 源值.strValue;
                return;
            case 7:
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].type = 源值.type;
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].intValue = 源值.intValue;
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].numberValue = 源值.numberValue;
                ScriptRuntime.scripts[所属脚本].constantValues[A.globalOffset].strValue = 源值.strValue;
                return;
            case 8:
            case 20:
                // Kinds 8, 9 and 20 write relative to 栈顶 at store time, so a change to 栈顶 between
                // decode and store moves the target slot.
                槽堆[栈顶 - A.stackBack].type = 源值.type;
                槽堆[栈顶 - A.stackBack].intValue = 源值.intValue;
                槽堆[栈顶 - A.stackBack].numberValue = 源值.numberValue;
                槽堆[栈顶 - A.stackBack].strValue = 源值.strValue;
                return;
            case 9:
                槽堆[栈顶 - A.stackBackOffset].type = 源值.type;
                槽堆[栈顶 - A.stackBackOffset].intValue = 源值.intValue;
                槽堆[栈顶 - A.stackBackOffset].numberValue = 源值.numberValue;
                槽堆[栈顶 - A.stackBackOffset].strValue = 源值.strValue;
                return;
            case 10: {
                int q = ScriptRuntime.findScript(A.scriptName);
                int i = ScriptRuntime.scripts[q].findBindingValue(A.varName);
                // Writes through to the value bound in the named script, which is found by name on
                // each store.
                ScriptRuntime.scripts[q].constantValues[i].type = 源值.type;
                ScriptRuntime.scripts[q].constantValues[i].intValue = 源值.intValue;
                ScriptRuntime.scripts[q].constantValues[i].numberValue = 源值.numberValue;
                ScriptRuntime.scripts[q].constantValues[i].strValue = 源值.strValue;
                return;
            }
            case 11: {
                int q = ScriptRuntime.findScript(A.scriptName);
                int i = ScriptRuntime.scripts[q].findBindingValue(A.varName);
                ScriptRuntime.scripts[q].constantValues[i].type = 源值.type;
                ScriptRuntime.scripts[q].constantValues[i].intValue = 源值.intValue;
                ScriptRuntime.scripts[q].constantValues[i].numberValue = 源值.numberValue;
                ScriptRuntime.scripts[q].constantValues[i].strValue = 源值.strValue;
                return;
            }
            default:
                DebugLog.log("moveVarSecondToVarFirst()" + A.类型);
                return;
            case 15:
                寄存器A.type = 源值.type;
                寄存器A.intValue = 源值.intValue;
                寄存器A.numberValue = 源值.numberValue;
                寄存器A.strValue = 源值.strValue;
                return;
            case 16:
                寄存器B.type = 源值.type;
                寄存器B.intValue = 源值.intValue;
                寄存器B.numberValue = 源值.numberValue;
                寄存器B.strValue = 源值.strValue;
                return;
            case 17:
                运算结果.type = 源值.type;
                运算结果.intValue = 源值.intValue;
                运算结果.numberValue = 源值.numberValue;
                运算结果.strValue = 源值.strValue;
                return;
        }
    }

    /**
     * 读取 A 操作数。
     *
     * 从字节码读取操作数类型+值到 A 对象。
     */
    public final void readFirstOp() {
        // Each operand starts with a type byte. Most kinds then carry one 16-bit field, and kinds
        // 2, 15, 16 and 17 carry none. Kinds 5, 7 and 9 add a further value from 读值 to the base.
        // Strings come from the tables of 当前帧, the script whose code is running.
        A.类型 = 读一字节();
        switch (A.类型) {
            case 1:
                A.intValue = 读两字节();
                return;
            case 2:
                return;
            case 3: {
                int q = 读两字节();
                // Kind 3 string literals index localNames of 当前帧, not stringTable.
                A.strValue = ScriptRuntime.scripts[当前帧].localNames[q];
                return;
            }
            case 4:
                A.slot = 读两字节();
                return;
            case 5:
                A.slotOffset = 读两字节();
                // For example, a base of 3 followed by a reference to 寄存器A holding 2 gives
                // slotOffset 5.
                A.slotOffset += 读值();
                return;
            case 6:
                A.globalIndex = 读两字节();
                return;
            case 7:
                A.globalOffset = 读两字节();
                A.globalOffset += 读值();
                return;
            case 8:
            case 20:
                A.stackBack = 读两字节();
                return;
            case 9:
                A.stackBackOffset = 读两字节();
                A.stackBackOffset += 读值();
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                return;
            case 10: {
                // Kind 10 takes the script name from stringTable and the variable name from
                // localNames; the single byte between them is read and dropped.
                int q = 读两字节();
                A.scriptName = ScriptRuntime.scripts[当前帧].stringTable[q];
                读一字节();
                q = 读两字节();
                A.varName = ScriptRuntime.scripts[当前帧].localNames[q];
                return;
            }
            case 11: {
                int q = 读两字节();
                A.scriptName = ScriptRuntime.scripts[当前帧].localNames[q];
                // Kind 11 takes the script name from localNames, skips one byte and one 16-bit
                // field, and stores a 读值 result in globalOffset.
                读一字节();
                q = 读两字节();
                A.globalOffset = 读值();
                return;
            }
            case 12:
                A.argIndex = 读两字节();
                return;
            case 18: {
                int q = 读两字节();
                A.stringSlot = ScriptRuntime.scripts[当前帧].localNames[q];
                return;
            }
            case 19:
                A.constant = 读两字节();
                return;
            default:
                // An unknown kind is logged and nothing more is read, so 代码指针 may then point into
                // the middle of that operand's data.
                DebugLog.log("OPFIRST TYPE UNKONW");
                return;
        }
    }

    /**
     * 读取 B 操作数。
     *
     * 从字节码读取操作数类型+值到 B 对象。
     */
    public final void readSecondOp() {
        // Decodes exactly as readFirstOp does but fills B, so the two byte layouts must stay in
        // step whenever a kind changes.
        B.类型 = 读一字节();
        switch (B.类型) {
            case 1:
                B.intValue = 读两字节();
                return;
            case 2:
                return;
            case 3: {
                int q = 读两字节();
                B.strValue = ScriptRuntime.scripts[当前帧].localNames[q];
                return;
            }
            case 4:
                B.slot = 读两字节();
                return;
            case 5:
                B.slotOffset = 读两字节();
                B.slotOffset += 读值();
                return;
            case 6:
                B.globalIndex = 读两字节();
                return;
            case 7:
                B.globalOffset = 读两字节();
                B.globalOffset += 读值();
                return;
            case 8:
            case 20:
                B.stackBack = 读两字节();
                return;
            case 9:
                B.stackBackOffset = 读两字节();
                B.stackBackOffset += 读值();
                return;
            case 15:
                return;
            case 16:
                return;
            case 17:
                return;
            case 10: {
                int q = 读两字节();
                B.scriptName = ScriptRuntime.scripts[当前帧].stringTable[q];
                读一字节();
                q = 读两字节();
                B.varName = ScriptRuntime.scripts[当前帧].localNames[q];
                return;
            }
            case 11: {
                int q = 读两字节();
                B.scriptName = ScriptRuntime.scripts[当前帧].localNames[q];
                读一字节();
                q = 读两字节();
                B.globalOffset = 读值();
                return;
            }
            case 12:
                B.argIndex = 读两字节();
                return;
            case 18: {
                int q = 读两字节();
                B.stringSlot = ScriptRuntime.scripts[当前帧].localNames[q];
                return;
            }
            case 19:
                B.constant = 读两字节();
                return;
            default:
                DebugLog.log("OPSECOND TYPE UNKONW");
                return;
        }
    }

    /**
     * 读取 C 操作数。
     */
    public final void readThirdOp() {
        // Only kind 19, a 16-bit constant, is accepted for the third operand; any other type byte
        // is logged and nothing more is read.
        C.类型 = 读一字节();
        switch (C.类型) {
            case 19:
                C.constant = 读两字节();
                return;
            default:
                DebugLog.log("OPTHIRD TYPE UNKONW");
                return;
        }
    }

    /**
     * 读取操作数原始值（带偏移操作数的辅助）。
     *
     * 根据类型码从对应的寄存器/常量/槽/全局常量/栈读取 int 值，
     * 类型未知时返回 -1。
     */
    private int 读值() {
        // Register kinds 15 to 17 consume only the type byte. Every other kind also consumes a
        // 16-bit field, even an unknown kind that returns -1, so 代码指针 stays aligned. Kind 8 counts
        // back from 栈顶 as in resolveSecond.
        int q = 读一字节();
        if (q == 15) return 寄存器A.intValue;
        if (q == 16) return 寄存器B.intValue;
        if (q == 17) return 运算结果.intValue;
        int i = 读两字节();
        int result;
        if (q == 1) { result = i; }
        else if (q == 4) { result = 槽堆[i].intValue; }
        else if (q == 6) { result = ScriptRuntime.scripts[所属脚本].constantValues[i].intValue; }
        else if (q == 8) { result = 槽堆[栈顶 - i].intValue; }
        else { result = -1; }
        return result;
    }

    // ════════════════════════════════════════════════════════
    // 帧管理
    // ════════════════════════════════════════════════════════

    /**
     * 进入函数调用（构建新帧）。
     *
     * 已在函数内时先把调用者状态压栈，再为新函数分配栈槽。
     *
     * @param functionIndex 目标函数索引
     */
    public final void enterFunction(int functionIndex) {
        if (调用深度 > 0) {
            // 保存调用者状态（3 槽: 代码所属脚本、函数索引、指令位置）
            栈顶 += 3;
            槽堆[栈顶].intValue = 当前帧;
            槽堆[栈顶 - 1].intValue = 当前函数索引;
            槽堆[栈顶 - 2].intValue = instructionIndex;
        }
        // The callee comes from script 所属脚本, and 当前帧 is then switched to it, so string operands in
        // the new code resolve against that same script.
        currentFunction = ScriptRuntime.scripts[所属脚本].functions[functionIndex];
        // Reserves frameSize slots for the callee's locals above the saved state. For example, with
        // 栈顶 10 at depth 1 and frameSize 4, the saved state goes in slots 11 to 13 and 栈顶 ends at
        // 17.
        栈顶 += currentFunction.frameSize;
        当前帧 = 所属脚本;
        frameSize = currentFunction.frameSize;
        调用深度++;
        当前函数索引 = functionIndex;
        instructionIndex = 0;
        // codeLength counts the entries of instructions. This method does not set 代码字节 or 代码指针.
        codeLength = ScriptRuntime.scripts[所属脚本].functions[functionIndex].instructions.length;
        state = 2;
    }

    /** 按函数名调用脚本函数（委托 enterFunction）。 */
    public final void callFunctionByName(String functionName) {
        // Searches script 所属脚本 as Context.findFunctionIndex does and uses the first name match; an
        // unknown name is logged and no frame is entered.
        int fi = -1;
        int l = ScriptRuntime.scripts[所属脚本].functions.length;
        for (int i = 0; i < l; i++) {
            if (ScriptRuntime.scripts[所属脚本].functions[i].name.equals(functionName)) {
                fi = i;
                break;
            }
        }
        if (fi == -1) {
            DebugLog.log("脚本没有这个方法" + functionName);
            return;
        }
        enterFunction(fi);
    }

    // ════════════════════════════════════════════════════════
    // 栈操作
    // ════════════════════════════════════════════════════════

    /**
     * 从值堆栈顶弹出一个 ScriptValue。
     *
     * 复制后返回。
     *
     * @return 弹出的值副本
     */
    public final ScriptValue popValue() {
        // Takes the last element of 值堆; when it is empty the index is -1 and elementAt throws
        // ArrayIndexOutOfBoundsException. A new object is returned, so the caller can change it
        // without touching the removed element.
        int i = 值堆.size() - 1;
        ScriptValue v1 = (ScriptValue) 值堆.elementAt(i);
        值堆.removeElementAt(i);
        ScriptValue v2 = new ScriptValue();
        v2.type = v1.type;
        v2.intValue = v1.intValue;
        v2.numberValue = v1.numberValue;
        v2.strValue = v1.strValue;
        return v2;
    }

    /** 从栈顶弹出转为 int。 */
    public final int readInt() {
        // This rebinds 源值 to the popped copy, so a reference to the previous 源值 object no longer
        // tracks it. The same applies to readBoolean and readString.
        源值 = popValue();
        return 源值.intValue;
    }

    /** 从栈顶弹出转为 boolean。 */
    public final boolean readBoolean() {
        源值 = popValue();
        // Any nonzero intValue counts as true, whatever the value's type.
        return 源值.intValue == 0 ? false : true;
    }

    /**
     * Value stack kept apart from 槽堆; the Vector grows as needed and has no fixed limit.
     */
    public Vector 值堆 = new Vector();

    /** 从栈顶弹出转为 String（int/Number 自动转 String）。 */
    public final String readString() {
        源值 = popValue();
        // The popped copy is converted in place: 42 of type 0 gets strValue "42", while its type
        // stays 0.
        if (源值.type == 0) {
            源值.strValue = 源值.intValue + "";
        } else if (源值.type == 1) {
            源值.strValue = 源值.numberValue + "";
        }
        return 源值.strValue;
    }

    /** 以 int 返回值设到运算结果寄存器。 */
    public final void setResult(int result) {
        // Only type and intValue change, so a strValue left by an earlier string result is still
        // set.
        运算结果.type = 0;
        运算结果.intValue = result;
    }

    /** 以 boolean 返回值设到运算结果寄存器。 */
    public final void setResult(boolean result) {
        运算结果.type = 0;
        if (result) {
            运算结果.intValue = 1;
        } else {
            运算结果.intValue = 0;
        }
    }

    /** 以 String 返回值设到运算结果寄存器。 */
    public final void 设字符串(String result) {
        // intValue and numberValue keep their old contents; type 2 makes readers use strValue.
        运算结果.type = 2;
        运算结果.strValue = result;
    }

    public boolean running;
    boolean 暂停中;
}
