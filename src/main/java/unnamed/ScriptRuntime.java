/*
 * Runs compiled bytecode scripts held in fixed tables: up to 100 loaded scripts and up to 250
 * execution frames, all in static arrays. Only the private constructor allocates those arrays, so
 * getInstance must be called before execute, loadScript, findScript or the release methods touch
 * them. loadScript reads a script's binary resource into a free script slot, then loads every
 * script named in its string table. openFrame loads a script, counts the reference and binds a new
 * or reused frame to a CommandHandler. Each execute call steps every frame in slot order, running
 * a frame's instructions until it waits, ends or stops running.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

/**
 * All slot tables and the paused flag are static and shared by every caller; the single instance
 * only adds the handler table used by named commands.
 */
public final class ScriptRuntime {

    /**
     * Every script slot is filled with a fresh Context, but scriptUsed stays false, so all slots
     * count as free and loadScript replaces the Context when it claims one. Frame slots start
     * empty.
     */
    private ScriptRuntime() {
        scripts = new Context[scriptSlots];
        scriptUsed = new boolean[scriptSlots];

        for (int idx = 0; idx < scriptSlots; idx++)
            scripts[idx] = new Context();

        frames = new ScriptContext[frameSlots];
        frameUsed = new boolean[frameSlots];

        for (int idx = 0; idx < frameSlots; idx++) {
            frameUsed[idx] = false;
            frames[idx] = null;
        }

        // Maps a handler name to a CommandHandler. OPCODE_CALL_COMMAND looks names up here using
        // the text before the first underscore of a command.
        handlers = new Hashtable();
    }

    /**
     * The first call runs the constructor, which allocates the shared static tables; every later
     * call returns that same instance without touching them.
     */
    public static ScriptRuntime getInstance() {
        if (instance == null)
            instance = new ScriptRuntime();

        return instance;
    }

    /**
     * Registering a name again replaces the earlier handler. Hashtable rejects null keys and
     * values with a NullPointerException. A name containing an underscore can never be reached,
     * because commands are split at their first underscore: "ui_show" looks up "ui".
     */
    public final void register(CommandHandler handler, String name) {
        handlers.put(name, handler);
    }

    /**
     * Only stops execute from stepping frames; frame state is kept. Waits are measured against the
     * wall clock, so a wait that expires while paused ends on the first execute after resume.
     */
    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    /**
     * One scheduling tick over all frame slots, from 0 upward. Unused or empty slots are skipped.
     * A running frame is not time-sliced: it keeps executing instructions until its state leaves 2
     * or running becomes false.
     */
    public static void execute() {
        if (paused)
            return;

        for (int index = 0; index < frameSlots; index++) {
            if (!frameUsed[index] || frames[index] == null)
                continue;

            ScriptContext current = frames[index];

            // Only states 1 and 2 are handled. State 3, set when a frame runs out of code or
            // leaves its outermost function, and any other value leave the frame untouched.
            switch (current.state) {
                case 1:
                    // Waits are in milliseconds, and strictly more than waitTime must have passed.
                    // Even a wait of 0 resumes only on a later execute call, after the clock has
                    // advanced.
                    if (System.currentTimeMillis() - current.timeStamp > current.waitTime)
                        current.state = 2;

                    // The frame switched to state 2 does not run in this tick; its instructions
                    // start on the next execute call.
                    break;

                case 2:
                    // Cleared each time a running frame enters the instruction loop.
                    current.暂停中 = false;

                    while (current.running && current.state == 2) {
                        // Running off the end of the current function finishes the whole frame,
                        // even inside a nested call. 栈顶 returns to entryCount, the base openFrame
                        // gave it. The continue skips the increment and the loop test then fails,
                        // because state is now 3.
                        if (current.instructionIndex >= current.codeLength) {
                            current.state = 3;
                            current.调用深度 = 0;
                            current.栈顶 = scripts[current.所属脚本].entryCount;
                            continue;
                        }

                        int instructionIndex = current.instructionIndex;

                        // Each instruction is its own byte array in the function's instructions, so the
                        // read position restarts at 0 for every instruction.
                        current.代码字节 = current.currentFunction.instructions[instructionIndex];
                        current.代码指针 = 0;

                        // The first byte of each instruction selects the case; the read calls in
                        // each case go on from the position this read leaves.
                        switch (current.读一字节()) {
                            // Only the second operand is resolved, and storeResult runs with 源值
                            // unchanged, with no arithmetic between.
                            case 0:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveSecond();
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_ADD
                             * 加法指令，任一操作数为字符串时做字符串拼接
                             */
                            case 1:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // Either string operand gives the same concatenation, always 目标值
                                // first: 目标值 "a" with 源值 3 gives "a3". With two non-string values
                                // the int sum lands in 源值: 4 and 3 give 7.
                                if (current.目标值.type == 2)
                                    current.源值.strValue = current.目标值.toText() + current.源值.toText();
                                else if (current.源值.type == 2)
                                    current.源值.strValue = current.目标值.toText() + current.源值.toText();
                                else
                                    current.源值.intValue += current.目标值.intValue;

                                current.storeResult();
                                break;

                            /*
                             * OPCODE_SUBTRACT
                             * 減法指令
                             */
                            case 2:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // The result is 目标值 minus 源值, so operand order matters: 10 and 3
                                // give 7, not -7. Overflow wraps as Java int arithmetic does.
                                current.源值.intValue = current.目标值.intValue - current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_MULTIPLY
                             * 乘法指令
                             */
                            case 3:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // Java int multiplication wraps on overflow: 65536 times 65536
                                // gives 0.
                                current.源值.intValue *= current.目标值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_DIVIDE
                             * 除法指令
                             */
                            case 4:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // Java int division truncates toward zero: -7 / 2 gives -3. A 源值
                                // of 0 throws ArithmeticException, and nothing in execute catches
                                // it.
                                current.源值.intValue = current.目标值.intValue / current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_REMAINDER
                             * 取余指令
                             */
                            case 5:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // The remainder takes the sign of 目标值: -7 % 2 gives -1, and 7 % -2
                                // gives 1.
                                current.源值.intValue = current.目标值.intValue % current.源值.intValue;
                                current.storeResult();
                                break;

                            // These opcodes read no operands and change nothing; the loop just
                            // moves on to the next instruction.
                            case 6:
                            case 16:
                            case 17:
                            case 18:
                            case 32:
                                break;

                            /*
                             * OPCODE_NOT
                             * 非运算指令
                             */
                            case 7:
                                current.readFirstOp();
                                // The second operand is pointed at the first, so resolveSecond
                                // loads the first operand's value into 源值. A fresh Operand
                                // then replaces it before the result is stored. The increment and
                                // decrement instructions follow the same pattern.
                                current.B = current.A;
                                current.resolveSecond();
                                current.B = new Operand(current);
                                // The code applies bitwise ~, so 0 becomes -1 and 5 becomes -6.
                                current.源值.intValue = ~current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_INCREMENT
                             * 自增指令
                             */
                            case 8:
                                current.readFirstOp();
                                current.B = current.A;
                                current.resolveSecond();
                                current.B = new Operand(current);
                                // Integer.MAX_VALUE wraps to Integer.MIN_VALUE under ++.
                                current.源值.intValue++;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_DECREMENT
                             * 自减指令
                             */
                            case 9:
                                current.readFirstOp();
                                current.B = current.A;
                                current.resolveSecond();
                                current.B = new Operand(current);
                                // Integer.MIN_VALUE wraps to Integer.MAX_VALUE under --.
                                current.源值.intValue--;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_AND
                             * 按位与指令
                             */
                            case 10:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // 目标值 6 and 源值 3 give 2 in 源值.
                                current.源值.intValue = current.目标值.intValue & current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_OR
                             * 按位或指令
                             */
                            case 11:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // 目标值 6 and 源值 3 give 7 in 源值.
                                current.源值.intValue = current.目标值.intValue | current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_XOR
                             * 按位异或指令
                             */
                            case 12:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // 目标值 6 and 源值 3 give 5 in 源值.
                                current.源值.intValue = current.目标值.intValue ^ current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_COMPLEMENT
                             * 按位取反指令
                             */
                            case 13:
                                current.readFirstOp();
                                current.resolveFirst();
                                // Only 目标值 is changed. No storeResult follows, unlike the
                                // other arithmetic instructions.
                                current.目标值.intValue = ~current.目标值.intValue;
                                break;

                            /*
                             * OPCODE_BIT_LEFT_SHIFT
                             * 左移指令
                             */
                            case 14:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // Java uses only the low five bits of an int shift count: 1 << 33
                                // gives 2, the same as 1 << 1.
                                current.源值.intValue = current.目标值.intValue << current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_BIT_RIGHT_SHIFT
                             * 算术右移指令
                             */
                            case 15:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.resolveFirst();
                                current.resolveSecond();
                                // The sign bit is copied in from the left: -8 >> 1 gives -4, and
                                // -1 >> 5 stays -1.
                                current.源值.intValue = current.目标值.intValue >> current.源值.intValue;
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_JUMP
                             * 跳转指令
                             */
                            case 19:
                                current.readFirstOp();
                                current.resolveFirst();
                                // The target is an absolute instruction index within the current
                                // function, taken from the resolved first operand. A target at or
                                // past codeLength ends the frame at the next end-of-code check.
                                int jumpTarget = current.目标值.intValue;

                                current.instructionIndex = jumpTarget;

                                current.instructionIndex--;
                                break;

                            /*
                             * OPCODE_JUMP_IF_EQUAL
                             * 等于跳转指令
                             */
                            case 20:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.readThirdOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // Comparisons use intValue only, so two strings are not compared
                                // by text. Unlike OPCODE_JUMP, the branch target comes straight
                                // from C.constant with no resolve call. When the test fails, the
                                // instruction simply falls through to the next one.
                                if (current.目标值.intValue == current.源值.intValue) {
                                    int branchTarget = current.C.constant;

                                    current.instructionIndex = branchTarget;

                                    current.instructionIndex--;
                                }

                                break;

                            /*
                             * OPCODE_JUMP_IF_NOT_EQUAL
                             * 不等跳转指令
                             */
                            case 21:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.readThirdOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // 目标值 3 with 源值 5 takes the branch here; equal values fall
                                // through.
                                if (current.目标值.intValue != current.源值.intValue) {
                                    int branchTarget = current.C.constant;

                                    current.instructionIndex = branchTarget;

                                    current.instructionIndex--;
                                }

                                break;

                            /*
                             * OPCODE_JUMP_IF_GREATER
                             * 大于跳转指令
                             */
                            case 22:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.readThirdOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // 目标值 is the left side: 5 against 3 jumps, 3 against 5 does not.
                                if (current.目标值.intValue > current.源值.intValue) {
                                    int branchTarget = current.C.constant;

                                    current.instructionIndex = branchTarget;

                                    current.instructionIndex--;
                                }

                                break;

                            /*
                             * OPCODE_JUMP_IF_SMALL
                             * 小于跳转指令
                             */
                            case 23:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.readThirdOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // 目标值 3 against 5 jumps; equal values fall through.
                                if (current.目标值.intValue < current.源值.intValue) {
                                    int branchTarget = current.C.constant;

                                    current.instructionIndex = branchTarget;

                                    current.instructionIndex--;
                                }

                                break;

                            /*
                             * OPCODE_JUMP_IF_GREATER_OR_EQUAL
                             * 大于等于跳转指令
                             */
                            case 24:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.readThirdOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // Equal values jump here, as do 5 against 3.
                                if (current.目标值.intValue >= current.源值.intValue) {
                                    int branchTarget = current.C.constant;

                                    current.instructionIndex = branchTarget;

                                    current.instructionIndex--;
                                }

                                break;

                            /*
                             * OPCODE_JUMP_IF_LESS_OR_EQUAL
                             * 小于等于跳转指令
                             */
                            case 25:
                                current.readFirstOp();
                                current.readSecondOp();
                                current.readThirdOp();
                                current.resolveFirst();
                                current.resolveSecond();

                                // Equal values jump here, as do 3 against 5.
                                if (current.目标值.intValue <= current.源值.intValue) {
                                    int branchTarget = current.C.constant;

                                    current.instructionIndex = branchTarget;

                                    current.instructionIndex--;
                                }

                                break;

                            /*
                             * OPCODE_PUSH
                             * 压栈指令
                             */
                            case 26:
                                current.readFirstOp();
                                current.resolveFirst();

                                // Copies type, intValue, numberValue and strValue into a new
                                // ScriptValue, so later changes to 目标值 do not reach the entry
                                // pushed onto 值堆.
                                ScriptValue source = current.目标值;

                                ScriptValue target = new ScriptValue();
                                target.type = source.type;
                                target.intValue = source.intValue;
                                target.numberValue = source.numberValue;
                                target.strValue = source.strValue;
                                current.值堆.addElement(target);
                                break;

                            /*
                             * OPCODE_POP
                             * 出栈指令
                             */
                            case 27:
                                current.readFirstOp();
                                // The popped value replaces 源值 itself rather than being copied
                                // into it, and no resolve call runs before storeResult.
                                current.源值 = current.popValue();
                                current.storeResult();
                                break;

                            /*
                             * OPCODE_ENTER_FUNCTION
                             * 进入函数指令
                             */
                            case 28:
                                current.readFirstOp();
                                current.enterFunction(current.A.argIndex);

                                // Keeps whatever instructionIndex enterFunction leaves by cancelling the
                                // loop increment.
                                current.instructionIndex--;
                                break;

                            /*
                             * OPCODE_LEAVE_FUNCTION
                             * 离开函数指令
                             */
                            case 29:
                                // Depth drops before the test, so leaving while at depth 1 reaches
                                // 0 and ends the frame. From depth 2 it reaches 1 and resumes the
                                // caller.
                                current.调用深度--;

                                if (current.调用深度 < 1) {
                                    current.state = 3;
                                    // Index 0 becomes -1 at the decrement below and 0 again at the
                                    // loop increment; the loop then exits because state is 3.
                                    current.instructionIndex = 0;
                                    current.codeLength = 0;
                                    current.栈顶 = scripts[current.所属脚本].entryCount;
                                } else {
                                    // Drops the callee's frame first so 栈顶 points back at
                                    // the saved script slot. The three saved values are then
                                    // removed as well, undoing the pushes of OPCODE_CALL_FUNCTION.
                                    current.栈顶 -= current.frameSize;

                                    // With 栈顶 at 13 after the frame is dropped, the script slot is
                                    // read from 13, the function index from 12 and the call
                                    // position from 11, leaving 栈顶 at 10.
                                    int idx = current.槽堆[current.栈顶].intValue;
                                    int fn = current.槽堆[current.栈顶 - 1].intValue;
                                    int returnPosition = current.槽堆[current.栈顶 - 2].intValue;

                                    current.栈顶 -= 3;

                                    current.currentFunction = scripts[idx].functions[fn];
                                    current.frameSize = current.currentFunction.frameSize;
                                    current.当前帧 = idx;
                                    current.所属脚本 = idx;
                                    current.当前函数索引 = fn;
                                    // The return lands after the call: a call at instruction 7
                                    // gives 8 here, 7 after the decrement below, and 8 again after
                                    // the loop increment.
                                    current.instructionIndex = returnPosition + 1;
                                    current.codeLength = scripts[idx].functions[fn].instructions.length;
                                    current.state = 2;
                                }

                                current.instructionIndex--;
                                break;

                            /*
                             * OPCODE_CALL_COMMAND
                             * 调用脚本命令指令
                             */
                            case 30:
                                current.readFirstOp();

                                int commandDelimiter;

                                // A command with no underscore goes, whole, to the frame's own
                                // 命令执行器.
                                if ((commandDelimiter = current.A.stringSlot.indexOf("_")) == -1) {
                                    current.命令执行器.handleCommand(current, current.A.stringSlot);
                                } else {
                                    // Only the first underscore splits: "ui_show_all" gives
                                    // handler "ui" and command "show_all".
                                    String handlerName = current.A.stringSlot.substring(0, commandDelimiter);
                                    String commandName = current.A.stringSlot.substring(commandDelimiter + 1,
                                            current.A.stringSlot.length());

                                    ScriptRuntime runtime = getInstance();

                                    CommandHandler handler;

                                    // A handler name with no registered handler is skipped without
                                    // any message.
                                    if ((handler = (CommandHandler) runtime.handlers.get(handlerName)) != null)
                                        handler.handleCommand(current, commandName);
                                }

                                break;

                            /*
                             * OPCODE_WAIT
                             * 等待指令
                             */
                            case 31:
                                current.readFirstOp();
                                current.resolveFirst();

                                // A zero or negative wait still ends only on a later execute call,
                                // once the clock has moved past the stored timeStamp.
                                int timeInterval = current.目标值.intValue;

                                // The loop increment still runs after this case, so when the wait
                                // ends execution resumes just after it: a wait at instruction 4
                                // resumes at 5.
                                current.state = 1;
                                current.timeStamp = System.currentTimeMillis();
                                current.waitTime = timeInterval;
                                break;

                            /*
                             * OPCODE_CALL_FUNCTION
                             * 调用其他脚本中的函数，当前位置压入栈中以便返回
                             */
                            case 38:
                                current.readFirstOp();

                                String calleeScript = current.A.scriptName;
                                String calleeFunction = current.A.varName;

                                if (current.调用深度 > 0) {
                                    // At depth 0 nothing is saved, so returning from the first
                                    // function ends the frame instead of resuming a caller.
                                    // Otherwise three slots are pushed: from the top down, the
                                    // script slot, the function index and the position of this
                                    // call. OPCODE_LEAVE_FUNCTION reads them back in that order.
                                    // With 栈顶 at 10 they land in 13, 12 and 11.
                                    current.栈顶 += 3;

                                    current.槽堆[current.栈顶].intValue = current.当前帧;
                                    current.槽堆[current.栈顶 - 1].intValue = current.当前函数索引;
                                    current.槽堆[current.栈顶 - 2].intValue = current.instructionIndex;
                                }

                                // findScript takes the bare name and adds the "/" prefix and ".s"
                                // suffix itself, while loadScript needs the full resource path
                                // built here.
                                int scriptIndex = findScript(calleeScript);
                                // A callee freed since the caller loaded it (its last frame was
                                // released) is loaded again, as loadScript loads it with the caller.
                                if (scriptIndex == -1)
                                    scriptIndex = loadScript("/" + calleeScript + ".s");

                                int functionIndex = scripts[scriptIndex].findFunctionIndex(calleeFunction);

                                current.currentFunction = scripts[scriptIndex].functions[functionIndex];
                                // 栈顶 moves past the callee's frameSize
                                // slots, and the same amount is subtracted
                                // again when the function returns.
                                current.栈顶 += current.currentFunction.frameSize;
                                current.当前帧 = scriptIndex;
                                current.frameSize = current.currentFunction.frameSize;
                                current.调用深度++;
                                current.所属脚本 = scriptIndex;
                                current.当前函数索引 = functionIndex;
                                current.instructionIndex = 0;
                                current.codeLength = scripts[scriptIndex].functions[functionIndex].instructions.length;
                                current.state = 2;

                                // The callee always starts at instruction 0: the index goes 0, -1,
                                // then 0 after the loop increment.
                                current.instructionIndex--;
                                break;

                            default:
                                // An unknown opcode is logged and skipped; the frame continues
                                // with the next instruction.
                                DebugLog.log("没有此命令");
                                break;
                        }

                        // Every instruction ends here by moving to the next one, so handlers that
                        // set instructionIndex themselves subtract one first to cancel this step. For a
                        // jump to instruction 5, instructionIndex becomes 5, then 4, then 5 again here.
                        current.instructionIndex++;
                    }

                    break;
            }
        }

    }

    /*
     * 加载脚本文件
     */
    public static int loadScript(String fileName) {
        // Scripts are keyed by their full resource path, such as "/name.s".
        String target = fileName;
        int foundIndex = -1;

        // A script already loaded under this path is returned without being read again. Because
        // scriptName is set before the file is parsed and before referenced scripts are loaded,
        // two scripts that name each other do not recurse without end.
        for (int idx = 0; idx < scriptSlots; idx++) {
            if (scripts[idx] != null && scripts[idx].scriptName != null) {
                if (scripts[idx].scriptName.equals(target)) {
                    foundIndex = idx;
                    break;
                }
            }
        }

        if (foundIndex >= 0)
            return foundIndex;

        int scriptSlot = -1;

        // Takes the lowest free slot.
        for (int idx = 0; idx < scriptSlots; idx++) {
            if (!scriptUsed[idx]) {
                scriptSlot = idx;
                break;
            }
        }

        // With all script slots taken nothing is loaded; openFrame then returns null.
        if (scriptSlot == -1)
            return -1;

        scripts[scriptSlot] = new Context();
        Context scriptCtx = scripts[scriptSlot];

        // Slot numbers stay below scriptSlots, 100, so they fit in a byte.
        scripts[scriptSlot].slotIndex = (byte) scriptSlot;
        scriptUsed[scriptSlot] = true;

        scriptCtx.scriptName = target;

        try {
            // The leading "/" makes Class.getResourceAsStream resolve the path from the classpath
            // root.
            scriptCtx.inputStream = scriptCtx.getClass().getResourceAsStream(target);
            scriptCtx.dataInput = new DataInputStream(scriptCtx.inputStream);

            // A missing resource leaves the slot marked used and named, with no functions and no other
            // tables, and its index is still returned.
            if (scriptCtx.inputStream == null) {
                System.out.println("脚本" + target + "没有找到");
                scriptCtx.functions = new ResourceEntry[0];
                return scriptSlot;
            }

            // Everything is read in big-endian order through DataInputStream. The layout is: the
            // string count and strings; the constant count, with a text and an int per entry;
            // entryCount; parameter names; local names. Then, for each function: its name, its
            // frameSize, its instruction count, and each instruction as an int length followed by
            // that many bytes.
            int stringCount = scriptCtx.dataInput.readInt();

            scriptCtx.stringTable = new String[stringCount];

            for (int idx = 0; idx < stringCount; idx++)
                scriptCtx.stringTable[idx] = scriptCtx.dataInput.readUTF();

            int constantCount = scriptCtx.dataInput.readInt();

            // Each constant entry reads only a text and an int into its TextEntry; its ScriptValue
            // is created empty and nothing from the file is put into it here.
            scriptCtx.constantValues = new ScriptValue[constantCount];
            scriptCtx.bindings = new TextEntry[constantCount];

            for (int idx = 0; idx < constantCount; idx++) {
                scriptCtx.constantValues[idx] = new ScriptValue();
                scriptCtx.bindings[idx] = new TextEntry(scriptCtx);

                scriptCtx.bindings[idx].text = scriptCtx.dataInput.readUTF();
                scriptCtx.bindings[idx].index = scriptCtx.dataInput.readInt();
            }

            // entryCount becomes the starting 栈顶 of every frame opened on this script, and the
            // value 栈顶 returns to when a frame finishes.
            scriptCtx.entryCount = scriptCtx.dataInput.readInt();

            int paramCount = scriptCtx.dataInput.readInt();

            scriptCtx.paramNames = new String[paramCount];

            for (int idx = 0; idx < paramCount; idx++)
                scriptCtx.paramNames[idx] = scriptCtx.dataInput.readUTF();

            int localCount = scriptCtx.dataInput.readInt();

            scriptCtx.localNames = new String[localCount];

            for (int idx = 0; idx < localCount; idx++)
                scriptCtx.localNames[idx] = scriptCtx.dataInput.readUTF();

            int functionCount = scriptCtx.dataInput.readInt();

            scriptCtx.functions = new ResourceEntry[functionCount];

            for (int idx = 0; idx < functionCount; idx++) {
                scriptCtx.functions[idx] = new ResourceEntry();
                scriptCtx.functions[idx].name = scriptCtx.dataInput.readUTF();
                scriptCtx.functions[idx].frameSize = scriptCtx.dataInput.readInt();

                int instructionCount = scriptCtx.dataInput.readInt();

                // Instructions are kept as separate byte arrays of their own lengths, which
                // execute indexes by instructionIndex.
                scriptCtx.functions[idx].instructions = new byte[instructionCount][];

                for (int fi = 0; fi < instructionCount; fi++) {
                    int instructionLength = scriptCtx.dataInput.readInt();

                    scriptCtx.functions[idx].instructions[fi] = new byte[instructionLength];

                    for (int bi = 0; bi < instructionLength; bi++)
                        scriptCtx.functions[idx].instructions[fi][bi] = scriptCtx.dataInput.readByte();
                }
            }

            // On success the stream is closed and both stream references are dropped.
            scriptCtx.inputStream.close();

            scriptCtx.dataInput = null;
            scriptCtx.inputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
            // A truncated or malformed file is kept as an empty script, as a missing one is, and
            // its stream is closed.
            scriptCtx.stringTable = new String[0];
            scriptCtx.functions = new ResourceEntry[0];
            try {
                scriptCtx.inputStream.close();
            } catch (Exception closeError) {
            }
            scriptCtx.dataInput = null;
            scriptCtx.inputStream = null;
        }

        // Every string table entry is taken as another script name to load: "foo" becomes
        // "/foo.s". Their slot indexes are discarded. After a parse failure the table is empty, so
        // nothing further is loaded.
        int stringCount = scriptCtx.stringTable.length;

        for (int idx = 0; idx < stringCount; idx++) {
            target = "/" + scriptCtx.stringTable[idx] + ".s";

            loadScript(target);
        }

        return scriptSlot;
    }

    /*
     * 查找脚本
     */
    public static int findScript(String scriptName) {
        // Builds the same "/name.s" path that loadScript stores, so findScript("foo") matches a
        // script loaded as "/foo.s". Unused slots are skipped before their names are read.
        String target = "/" + scriptName + ".s";

        for (int idx = 0; idx < scriptSlots; idx++) {
            if (scriptUsed[idx] && scripts[idx].scriptName.equals(target))
                return idx;
        }

        return -1;
    }

    /*
     * 释放栈帧
     */
    public static void releaseFrame(ScriptContext frame, boolean forceRelease) {
        // The frame is found through its own frameSlot, and its owning script through 所属脚本.
        if (frame == null)
            return;

        int scriptIndex = frame.所属脚本;

        int frameIndex = frame.frameSlot;

        // If the frame in this slot is still running (state 2), nothing is released unless forced.
        if (!forceRelease && frames[frameIndex] != null && frames[frameIndex].state == 2)
            return;

        // The frame slot is freed and emptied in one step, so openFrame's reuse scan can no longer
        // return this frame.
        frameUsed[frameIndex] = false;
        frames[frameIndex] = null;

        // Each released frame takes one reference from its script: a refCount of 2 drops to 1 and
        // the script stays; 1 drops to 0, which frees the slot. A later findScript then returns
        // -1, so a call into that script loads it again.
        if (scripts[scriptIndex] != null) {
            scripts[scriptIndex].refCount--;

            if (scripts[scriptIndex].refCount == 0) {
                scriptUsed[scriptIndex] = false;
                scripts[scriptIndex] = null;
            }
        }
    }

    /*
     * 释放指定栈帧之外的其他栈帧
     */
    public static void releaseFramesExcept(ScriptContext except) {
        // Keeps only the given frame and the script that owns it. Scripts that frame calls into
        // are freed too and are loaded again when a call reaches them.
        int size = scripts.length;

        for (int idx = 0; idx < size; idx++) {
            if (except.所属脚本 == idx)
                continue;

            scriptUsed[idx] = false;
            scripts[idx] = null;
        }

        size = frames.length;

        for (int idx = 0; idx < size; idx++) {
            if (except.frameSlot == idx)
                continue;

            frameUsed[idx] = false;
            frames[idx] = null;
        }

        // One frame is left referring to the kept script, so its refCount is set to 1, whatever it
        // was before.
        if (scripts[except.所属脚本] != null) {
            Context ctx = scripts[except.所属脚本];
            ctx.refCount = 1;
        }
    }

    /*
     * 释放所有栈帧
     */
    public static void clearAll() {
        // Frees every script and frame slot without consulting the refCount values.
        int size = scripts.length;

        for (int idx = 0; idx < size; idx++) {
            scriptUsed[idx] = false;
            scripts[idx] = null;
        }

        size = frames.length;

        for (int idx = 0; idx < size; idx++) {
            frameUsed[idx] = false;
            frames[idx] = null;
        }
    }

    /**
     * Loads or finds the script, then looks for a frame already bound to the same script and to a
     * handler that equals the given one.
     */
    public final ScriptContext openFrame(String scriptName, CommandHandler handler) {
        int scriptIndex = loadScript(scriptName);

        if (scriptIndex != -1) {
            for (int idx = 0; idx < frameSlots; idx++) {
                if (frames[idx] != null) {
                    ScriptContext ctx = frames[idx];

                    if (ctx.frameSlot == idx) {
                        if (ctx.所属脚本 == scriptIndex && frames[idx].命令执行器.equals(handler)) {
                            // A reused frame does not add to the script's refCount,
                            // since it was already counted when first opened.
                            frameUsed[idx] = true;

                            // The reused frame is returned as it stands, with its current state
                            // and position; no 重置 is applied.
                            return frames[idx];
                        }
                    }
                }
            }
        }

        // The lowest free frame slot is picked; this scan runs even when the script could not be
        // loaded.
        int idx = -1;

        for (int slot = 0; slot < frameSlots; slot++) {
            if (!frameUsed[slot]) {
                idx = slot;

                break;
            }
        }

        // With every script slot or every frame slot in use, no frame is opened.
        if (scriptIndex == -1 || idx == -1)
            return null;

        frameUsed[idx] = true;

        Context ctx = scripts[scriptIndex];

        // Counts this frame as a reference, so releaseFrame can free the script when its last
        // frame goes.
        ctx.refCount++;

        ScriptContext newFrame = new ScriptContext(handler);
        newFrame.脚本名 = ctx.scriptName;
        newFrame.所属脚本 = ctx.slotIndex;
        newFrame.重置();
        // The frame's stack starts at entryCount, the same base the run loop restores when code
        // ends.
        newFrame.栈顶 = ctx.entryCount;

        frames[idx] = newFrame;

        // frameSlot records the frame's own slot. releaseFrame and the reuse scan in openFrame both
        // rely on it.
        frames[idx].frameSlot = idx;

        // Replaces the value copied from slotIndex with the int slot index.
        frames[idx].所属脚本 = scriptIndex;

        return frames[idx];
    }

    private static ScriptContext[] frames;
    /**
     * Fixed frame capacity; openFrame returns null when every slot is taken.
     */
    private static int frameSlots = 250;
    private static boolean[] frameUsed;
    /**
     * Indexed by script slot; a freed slot holds null until loadScript fills it again.
     */
    public static Context[] scripts;
    private static ScriptRuntime instance;
    /**
     * Fixed script capacity; loadScript returns -1 when every slot is taken.
     */
    private static int scriptSlots = 100;
    private static boolean[] scriptUsed;
    /**
     * Held by the single instance rather than statically; filled through register and read by
     * OPCODE_CALL_COMMAND through getInstance.
     */
    private Hashtable handlers;
    /**
     * Checked only at the start of execute; frames keep their state while it is set.
     */
    private static boolean paused = false;
}
