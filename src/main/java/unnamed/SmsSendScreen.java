/*
 * Runs a script-driven paid-service screen in which handleInput, update and paint all branch on
 * one state field, set mostly by script commands through handleCommand. State 1 shows the note
 * and, on one key, sends a charge through SmsGateway, or on another key releases the script. State
 * 2 waits for an SmsSender started by the sendSMS command while the calling script is held, then
 * resumes it. State 4 shows a result title. showScreen loads the script session from pendingNote
 * on first use and calls a named function in it. Static flags and counters are saved through
 * SaveManager.saveMessages whenever a command changes them.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that shows a paid-service note and sends an SMS.
 * Driven by script commands passed to handleCommand.
 */
public final class SmsSendScreen extends SceneNode implements CommandHandler {

    /**
     * Set and read by scripts and saved along with the other static values.
     */
    public static int sentCount = 0;
    public static boolean bought = false;
    /**
     * Non-null only while state 2 waits on a send.
     */
    private SmsSender sender;
    public int type;

    private String smsData;
    private String smsAddress;
    private int state;
    /**
     * Outcome of the last sendSMS, returned to scripts by isSendTrue.
     */
    private boolean sent = false;
    private String noteTitle;
    private String noteText;
    /**
     * Label from GameFlow.labels whose code matches type; it is put before noteText in the display
     * and in the sent message.
     */
    private String prefix = "";
    /**
     * update skips this many ticks before checking the sender: 8 means the sender is first checked
     * on the ninth update.
     */
    private static int retryDelay = 8;
    /**
     * Static script session shared by sendSMS and showScreen; it is released and nulled when the
     * screen is left.
     */
    private static ScriptContext session;

    /**
     * Name passed to DrawQueue.loadMedia when showScreen first builds the session.
     */
    private static String pendingNote;
    public static boolean alive = false;
    public static boolean lq = false;
    public static int moneyBy = 1;
    public static int execBy = 1;

    // ========== Public methods ==========

    public final void setType(int newType) {
        type = newType;
    }

    public final void setState(int newState) {
        state = newState;
    }

    public final void handleInput() {
        switch (state) {
            case 1:
                if (KeyState.isPressed(262144)) {
                    // The charge code is "0" plus type, so type 1 gives "01" with amount 40; any
                    // other type uses amount 20.
                    BeginMidlet.chargeCode = "0" + type;
                    if (type == 1) {
                        BeginMidlet.chargeAmount = 40;
                    } else {
                        BeginMidlet.chargeAmount = 20;
                    }
                    // Both outcomes end in state 4 with GameFlow.phase 2, and only a successful
                    // send records the code and calls the "end" script function.
                    if (SmsGateway.send(
                        BeginMidlet.getInstance(),
                        ScreenCanvas.getInstance(),
                        prefix + noteText,
                        "102",
                        "14",
                        BeginMidlet.chargeCode,
                        "01",
                        BeginMidlet.chargeAmount)) {
                        SmsGateway.record(BeginMidlet.chargeCode, 0);
                        BeginMidlet.smsFinished();
                        noteTitle = "购买成功";
                        state = 4;
                        showScreen("end");
                        GameFlow.phase = 2;
                    } else {
                        BeginMidlet.smsFinished();
                        GameFlow.phase = 2;
                        noteTitle = "发送失败";
                        state = 4;
                    }
                } else if (KeyState.isPressed(524288)) {
                    // The back key releases the held session, turns auto battle off and notifies
                    // the listener with actionId.
                    ScriptRuntime.getInstance().releaseFrame(session, false);
                    session = null;
                    BattleCanvas.autoBattle = false;
                    GameFlow.phase = 2;
                    listener.invoke(actionId, 1, 0);
                }
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                if (KeyState.isPressed(524288)) {
                    // In state 4 the back key calls the script's "main" function.
                    showScreen("main");
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void update() {
        switch (state) {
            case 1:
                return;
            case 2:
                if (sender == null) {
                    return;
                } else if (retryDelay-- > 0) {
                    return;
                } else if (sender.finished) {
                    if (sender.failed) {
                        sent = false;
                        session.running = true;
                        if (sender.failed) {
                            sender = null;
                        }
                    } else {
                        sent = true;
                        session.running = true;
                        sender = null;
                    }
                } else {
                    return;
                }
                return;
            case 3:
                // State 3 calls "end" once and then idles in state 0.
                showScreen("end");
                state = 0;
                return;
            case 4:
                return;
            case 5:
                // State 5, set by the "resent" command, saves first and then shows "main".
                SaveManager.saveMessages();
                showScreen("main");
                state = 0;
                return;
            case 7:
                ScriptRuntime.getInstance().releaseFrame(session, false);
                session = null;
                BattleCanvas.autoBattle = false;
                GameFlow.phase = 2;
                listener.invoke(actionId, 1, 0);
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight);
        // A full-canvas rectangle is queued on every paint, under the state-specific text.
        DrawQueue.queueRect((byte) 1, 0, 0,
            ScreenCanvas.canvasWidth, ScreenCanvas.canvasHeight,
            true, 0, 0, 2000);
        switch (state) {
            case 1:
                g.setColor(16777215);
                if (noteText != null) {
                    // Text wraps inside a 20-pixel left margin and a width of canvasWidth - 40.
                    UiUtil.drawScrollingText(
                        prefix + noteText,
                        20, 10,
                        ScreenCanvas.canvasWidth - 40,
                        ScreenCanvas.canvasHeight - 30,
                        20, 16777215);
                }
                DrawQueue.queueText("点播", 2,
                    ScreenCanvas.canvasHeight, 36, 16777215, 2000);
                DrawQueue.queueText("返回",
                    ScreenCanvas.canvasWidth - 2,
                    ScreenCanvas.canvasHeight, 40, 16777215, 2000);
                return;
            case 2:
                DrawQueue.queueText("正在发送中...",
                    ScreenCanvas.canvasWidth / 2,
                    ScreenCanvas.canvasHeight / 2,
                    17, 16777215, 2000);
                return;
            case 3:
                return;
            case 4:
                g.setColor(16777215);
                {
                    int cw = ScreenCanvas.canvasWidth / 2;
                    int ch = ScreenCanvas.canvasHeight / 2;
                    if (noteTitle != null) {
                        DrawQueue.queueText(noteTitle, cw, ch,
                            17, 16777215, 2000);
                    }
                }
                DrawQueue.queueText("返回",
                    ScreenCanvas.canvasWidth - 2,
                    ScreenCanvas.canvasHeight - 2,
                    40, 16777215, 2000);
                return;
            default:
                return;
        }
    }

    public static void setPendingNote(String note) {
        pendingNote = note;
    }

    public final void showScreen(String resourceId) {
        // The session set by sendSMS is reused when present; otherwise it is loaded from
        // pendingNote.
        if (session == null) {
            session = DrawQueue.loadMedia(pendingNote, this);
        }
        session.callFunctionByName(resourceId);
    }

    // ========== CommandHandler interface ==========

    public final void handleCommand(ScriptContext ctx, String cmd) {
        // Commands are matched by exact name, and unknown names do nothing.
        if (cmd.equals("setNoteState")) {
            state = ctx.readInt();
        } else if (cmd.equals("resent")) {
            state = 5;
        } else if (cmd.equals("setSentNum")) {
            sentCount = ctx.readInt();
            SaveManager.saveMessages();
        } else if (cmd.equals("getSentNum")) {
            ctx.setResult(sentCount);
        } else if (cmd.equals("buyGame")) {
            bought = true;
            SaveManager.saveMessages();
        } else if (cmd.equals("filed")) {
            noteTitle = ctx.readString();
            state = 4;
        } else if (cmd.equals("isSendTrue")) {
            ctx.setResult(sent);
        } else if (cmd.equals("sendSMS")) {
            // Address is read first, then the data. ctx.running=false holds the script until update
            // sees the sender finish.
            smsAddress = ctx.readString();
            smsData = ctx.readString();
            retryDelay = 8;
            sender = new SmsSender(smsData, smsAddress);
            session = ctx;
            state = 2;
            ctx.running = false;
        } else if (cmd.equals("setNoteString")) {
            // Two leading ints are read and discarded so that the string argument comes next.
            ctx.readInt();
            ctx.readInt();
            noteText = ctx.readString();
            state = 1;
            prefix = "";
            // Every match overwrites prefix, so the last matching code wins, and no match leaves
            // prefix empty.
            for (int i = 0; i < GameFlow.codes.length; i++) {
                if (type == GameFlow.codes[i]) {
                    prefix = GameFlow.labels[i];
                }
            }
        } else if (cmd.equals("setType")) {
            // The cast keeps the low byte, so 300 becomes 44.
            type = (byte) ctx.readInt();
        } else if (cmd.equals("getType")) {
            ctx.setResult(type);
        } else if (cmd.equals("isAlive")) {
            alive = ctx.readBoolean();
            SaveManager.saveMessages();
        } else if (cmd.equals("getAlive")) {
            ctx.setResult(alive);
        } else if (cmd.equals("isLQ")) {
            lq = ctx.readBoolean();
            SaveManager.saveMessages();
        } else if (cmd.equals("getLQ")) {
            ctx.setResult(lq);
        } else if (cmd.equals("setMoneyBy")) {
            moneyBy = ctx.readInt();
            SaveManager.saveMessages();
        } else if (cmd.equals("getMoneyBy")) {
            ctx.setResult(moneyBy);
        } else if (cmd.equals("setExecBy")) {
            execBy = ctx.readInt();
            SaveManager.saveMessages();
        } else if (cmd.equals("getExecBy")) {
            ctx.setResult(execBy);
        }
    }
}
