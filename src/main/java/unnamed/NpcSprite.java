/*
 * Moves and animates a script-driven map character, and update runs one movement mode per tick,
 * chosen by routeState: a route of two-letter steps, goTo steering, straight moveTo, a walk along
 * facing through the battle, or standing still. Script commands in handleCommand set targets and
 * modes. When a caller asks to wait, its script context is stopped and stored as routeCallback,
 * then set running again when the goTo, moveTo or route mode finishes. Idle ticks run the saunter
 * patrol, which loads stored routes through loadRoute with a countdown between them. resetState
 * turns walking actions into standing ones and returns routeState to 0.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

/**
 * NPC 精灵，同时实现脚本命令处理接口。
 * 支持巡逻（saunter）、goTo/moveTo 移动、预定义路线（setRoute）。
 */
public class NpcSprite extends SkillEffect implements CommandHandler {
    /** 本 NPC 绑定的对话脚本 */
    public ScriptContext talkScript;
    /** initKSpriteX 完成后通知的脚本 */
    public ScriptContext onDoneScript;
    /** NPC ID */
    public short npcId;
    /** 预设动作索引，resetState 时应用 */
    private int pendingFace;
    /** pendingFace 是否有效 */
    private boolean hasPendingFace;
    /** 关联的脚本名 */
    public String scriptName;
    /** 路线移动结束的回调脚本 */
    private ScriptContext routeCallback;
    /** 移动状态：0=空闲/巡逻 1=预定义路线 2=goTo 3=moveTo 4=按朝向经地图移动 5=静止 */
    private int routeState;
    /** 目标 tile X 坐标 */
    private int tileX;
    /** 目标 tile Y 坐标 */
    private int tileY;
    /** 每步 X 移动距离（像素），默认 8 */
    public int stepX;
    /** 每步 Y 移动距离（像素），默认 8 */
    public int stepY;
    /** 预定义路线指令数组 */
    private String[] routeSteps;
    /** 当前路线步骤索引 */
    private int routeIndex;
    /** 路线阶段：1=解析下一步 2=移动中 */
    private int routePhase;
    /** 移动前保存的方向 */
    private byte savedDir;
    /** NPC 精灵帧配置路径（.sprite） */
    public static String SPRITE_PATH = "/npcpic1/zhujue1.sprite";
    /** NPC 精灵帧图片路径（.png） */
    public static String IMAGE_PATH = "/npcpic1/zhujue1.png";
    /** 移动目标像素坐标 X */
    private int targetX;
    /** 移动目标像素坐标 Y */
    private int targetY;
    /** 完成后应切换到的 action 索引 */
    private int facing2;
    /** 临时脚本触发点是否已设置 */
    public boolean tempScriptSet;
    /** 临时脚本触发点 X */
    public int tempSiteX;
    /** 临时脚本触发点 Y */
    public int tempSiteY;
    /** GoTo 寻路模式标志 */
    private boolean goToMode;
    /** 被玩家阻挡时暂存的朝向，-1 表示无 */
    private byte queuedDir;
    /** 是否可对话（false 时无法触发对话） */
    public boolean canTalk;
    /** 是否启用巡逻（saunter） */
    public boolean saunterActive;
    /** 巡逻路线点列表 [路线指令, 可选目标索引数组, ...] */
    public Vector saunterPoints;
    /** 各巡逻路线的等待回合数（负数表示走完后沿原路返回） */
    public byte[] saunterPauses;
    /** 当前巡逻倒计时 */
    private byte saunterTimer;
    /** 当前巡逻目标索引 */
    private byte saunterIndex;
    /** 当前路线是否已走过返回段 */
    private boolean saunterWaiting;

    /**
     * Speed defaults to 8 pixels per tick on both axes, half a 16-pixel tile. queuedDir -1 marks
     * that no facing is stored, and hitWidth 14 gives the 7-pixel arrival tolerance goTo uses on
     * X.
     */
    public NpcSprite() {
        this.stepX = 8;
        this.stepY = 8;
        this.queuedDir = (byte)-1;
        this.saunterWaiting = true;
        this.scriptName = "";
        this.hasPendingFace = false;
        this.canTalk = true;
        this.layer = 1;
        this.hitWidth = 14;
    }

    /** 设置路线状态 */
    public final void setRouteState(final int state) {
        this.routeState = state;
    }

    /** 设置重置状态时应切换到的动作 */
    public final void setPendingFace(final int face, final boolean b) {
        // The face takes effect on the next resetState, which applies it before mapping walking
        // actions to standing ones.
        this.pendingFace = face;
        this.hasPendingFace = true;
    }

    /** 绘制 NPC 精灵，并在其上方附加绘制 159 号图像 */
    public final void draw(final int x, final int y) {
        super.draw(x, y);
        // The extra image is queued only while the sprite is shown, not finished and has an
        // action, since its position is taken from that action.
        if (this.visible && !this.finished && this.action != null) {
            // The extra image is queued one depth below the sprite (y - 1) and centred above the
            // action's anchor: half the image height plus 2 pixels higher.
            DrawQueue.queueTransformedSprite(159, this.action.getX(), this.action.getY() - DrawQueue.getImageHeight(159) / 2 - 2, 17, 0, y - 1);
        }
    }

    @Override
    public final void update() {
        // Returning before super.update while paused freezes the base animation as well as
        // movement.
        if (ScreenCanvas.paused) {
            return;
        }
        if (this.finished) {
            return;
        }
        super.update();
        // Action indices used below: 0 to 3 stand facing down, left, up and right, and 4 to 7 walk
        // the same ways. facing 0 to 3 means up, down, left and right, as the pixel steps in case
        // 2 show.
        switch (this.routeState) {
            case 1: {
                this.advanceRoute();
                break;
            }
            case 2: {
                // Each goTo tick first steps one stepX or stepY in the current facing and only
                // then picks the next facing. The first step therefore follows whatever way the
                // NPC faced when the command arrived.
                this.mirrored = true;
                switch (this.facing) {
                    case 0: {
                        this.setActionIndex(6);
                        this.posY -= stepY;
                        break;
                    }
                    case 1: {
                        this.setActionIndex(4);
                        this.posY += stepY;
                        break;
                    }
                    case 2: {
                        this.setActionIndex(5);
                        this.posX -= stepX;
                        break;
                    }
                    case 3: {
                        this.setActionIndex(7);
                        this.posX += stepX;
                        break;
                    }
                }
                if (this.goToMode) {
                    // goTo steers one axis at a time, X first. It counts X as reached within
                    // hitWidth/2 pixels (hitWidth is 14, so 7) and Y within hitHeight/2, so the final
                    // position can stop short of the exact target.
                    if (this.posX - this.targetX <= -(this.hitWidth / 2)) {
                        // Example: target X 168 and posX 150 give -18, which is at most -7, so the
                        // facing turns right. Two more 8-pixel steps reach 166, where -2 is inside
                        // the tolerance, and Y is checked next.
                        this.facing = 3;
                    }
                    else if (this.posX - this.targetX > this.hitWidth / 2) {
                        this.facing = 2;
                    }
                    else if (this.posY - this.targetY <= -(this.hitHeight / 2)) {
                        this.facing = 1;
                    }
                    else if (this.posY - this.targetY > this.hitHeight / 2) {
                        this.facing = 0;
                    }
                    else {
                        // On arrival goToMode is cleared and resetState sets routeState back to 0;
                        // then the NPC turns to the facing2 action read by the goTo command.
                        this.goToMode = false;
                        this.resetState();
                        this.setActionIndex(this.facing2);
                    }
                    if (!this.mirrored) {
                        this.resetState();
                    }
                }
                // Once goToMode is off, the waiting script, if any, is resumed and its reference
                // dropped, so it is not resumed a second time.
                if (!this.goToMode) {
                    System.out.println(new StringBuffer().append("移动到了位置").append(this.routeState).toString());
                    if (this.routeCallback != null) {
                        this.routeCallback.running = true;
                        this.routeCallback = null;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // moveTo moves both axes in the same tick, so paths run diagonally until one axis
                // is met. min and max clamp each step so the position lands exactly on the target:
                // posX 50, target 56 and step 8 give 56, not 58.
                if (this.posX < this.targetX) {
                    this.posX = (short)Math.min(this.posX + this.stepX, this.targetX);
                }
                else if (this.posX > this.targetX) {
                    this.posX = (short)Math.max(this.posX - this.stepX, this.targetX);
                }
                if (this.posY < this.targetY) {
                    this.posY = (short)Math.min(this.targetY, this.posY + this.stepY);
                }
                else if (this.posY > this.targetY) {
                    this.posY = (short)Math.max(this.targetY, this.posY - this.stepY);
                }
                // routeState is cleared before resetState, which clears it again; as in goTo, the
                // callback is released and its reference dropped, so no later route releases it.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.routeState = 0;
                    if (this.routeCallback != null) {
                        this.routeCallback.running = true;
                        this.routeCallback = null;
                    }
                    this.resetState();
                    this.setActionIndex(this.facing2);
                    break;
                }
                break;
            }
            case 4: {
                // This mode has no end test. Each tick steps along facing through the battle's
                // moveSprite. While mirrored is false and direction is not -1, it adds a second
                // step on the other axis, with direction 2 meaning left and 0 meaning up. It keeps
                // going until routeState is changed.
                switch (this.facing) {
                    case 0: {
                        this.setActionIndex(6);
                        BeginMidlet.battle.moveSprite(this, 0, -this.stepY);
                        if (this.mirrored || this.direction == -1) {
                            break;
                        }
                        this.setActionIndex((this.direction == 2) ? 5 : 7);
                        BeginMidlet.battle.moveSprite(this, (this.direction == 2) ? (-this.stepX) : this.stepX, 0);
                        break;
                    }
                    case 1: {
                        this.setActionIndex(4);
                        BeginMidlet.battle.moveSprite(this, 0, this.stepY);
                        if (this.mirrored || this.direction == -1) {
                            break;
                        }
                        this.setActionIndex((this.direction == 2) ? 5 : 7);
                        BeginMidlet.battle.moveSprite(this, (this.direction == 2) ? (-this.stepX) : this.stepX, 0);
                        break;
                    }
                    case 2: {
                        this.setActionIndex(5);
                        BeginMidlet.battle.moveSprite(this, -this.stepX, 0);
                        if (this.mirrored || this.direction == -1) {
                            break;
                        }
                        this.setActionIndex((this.direction == 0) ? 6 : 4);
                        BeginMidlet.battle.moveSprite(this, 0, (this.direction == 0) ? (-this.stepY) : this.stepY);
                        break;
                    }
                    case 3: {
                        this.setActionIndex(7);
                        BeginMidlet.battle.moveSprite(this, this.stepX, 0);
                        if (this.mirrored || this.direction == -1) {
                            break;
                        }
                        this.setActionIndex((this.direction == 0) ? 6 : 4);
                        BeginMidlet.battle.moveSprite(this, 0, (this.direction == 0) ? (-this.stepY) : this.stepY);
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Standing still: nothing moves and no callback is released.
                break;
            }
            case 0: {
                // Patrol counts down only while idle in state 0. loadRoute switches to state 1 and
                // the route's end calls resetState, so the pause runs after each route finishes.
                // The short-circuit means the timer is decremented only when saunterActive is set.
                if (this.saunterActive && --this.saunterTimer <= 0) {
                    byte[] links;
                    // saunterPoints holds pairs: the route string at index 2n and the byte array
                    // of linked point indices at 2n + 1. A random link that differs from the
                    // current point is taken at once; otherwise the reverse or next-point branches
                    // below decide.
                    if ((links = (byte[])this.saunterPoints.elementAt((this.saunterIndex << 1) + 1)).length > 0) {
                        final byte next;
                        if ((next = links[UiUtil.randomBelow(links.length)]) != this.saunterIndex) {
                            this.saunterIndex = next;
                            this.loadRoute((String)this.saunterPoints.elementAt(this.saunterIndex << 1));
                            this.saunterTimer = (byte)Math.abs(this.saunterPauses[this.saunterIndex]);
                            this.saunterWaiting = false;
                            break;
                        }
                    }
                    // A negative pause walks the route back once before moving on. saunterWaiting
                    // records that the return leg has been loaded, so forward and reverse legs
                    // alternate.
                    if (this.saunterPauses[this.saunterIndex] < 0 && !this.saunterWaiting) {
                        // 反转路线：倒序并把每步方向取反
                        final String forward;
                        final int length = (forward = (String)this.saunterPoints.elementAt(this.saunterIndex << 1)).length();
                        final StringBuffer sb = new StringBuffer();
                        // Pairs are read from the end, letter at i - 1 and count at i, so "U2R3"
                        // becomes "L3D2". Lowercase letters turn into uppercase opposites, and any
                        // other letter passes through unchanged.
                        for (int i = length - 1; i >= 0; i -= 2) {
                            char c = forward.charAt(i - 1);
                            switch (c) {
                                case 85:
                                case 117: {
                                    c = 68;
                                    break;
                                }
                                case 68:
                                case 100: {
                                    c = 85;
                                    break;
                                }
                                case 82:
                                case 114: {
                                    c = 76;
                                    break;
                                }
                                case 76:
                                case 108: {
                                    c = 82;
                                    break;
                                }
                            }
                            sb.append(c);
                            sb.append(forward.charAt(i));
                        }
                        this.loadRoute(sb.toString());
                        this.saunterTimer = (byte)Math.abs(this.saunterPauses[this.saunterIndex]);
                        this.saunterWaiting = true;
                        break;
                    }
                    // Otherwise the next point in order is loaded, wrapping to 0 past the last
                    // pause entry.
                    ++this.saunterIndex;
                    if (this.saunterIndex >= this.saunterPauses.length) {
                        this.saunterIndex = 0;
                    }
                    this.loadRoute((String)this.saunterPoints.elementAt(this.saunterIndex << 1));
                    this.saunterTimer = (byte)Math.abs(this.saunterPauses[this.saunterIndex]);
                    this.saunterWaiting = false;
                    break;
                }
                break;
            }
        }
    }

    /** 加载并启动预定义路线 */
    private void loadRoute(final String route) {
        // An odd-length route is dropped without a message and routeState is left as it was, so a
        // patrol just waits out the next pause.
        final int length;
        if ((length = route.length()) % 2 != 0) {
            return;
        }
        final int stepCount = length / 2;
        this.routeSteps = new String[stepCount];
        for (int i = 0; i < stepCount; ++i) {
            // Each step is two characters, a direction letter and a tile count: "U2R3" gives
            // {"U2", "R3"}.
            this.routeSteps[i] = route.substring(i << 1, (i << 1) + 2);
        }
        this.routeIndex = 0;
        this.routePhase = 1;
        // The facing at load time is restored when the route ends. routeCallback is not touched,
        // so a waiting script set earlier stays waiting.
        this.savedDir = this.facing;
        this.routeState = 1;
    }

    /** 推进路线状态机一步 */
    private void advanceRoute() {
        if (this.routePhase == 1) {
            // At the end of the route, facing goes back to savedDir, resetState returns routeState
            // to 0 and the waiting script resumes; on layer 3 this also clears Battle.blocking.
            // routeSteps is released, so a new route has to be loaded before state 1 runs again.
            if (this.routeIndex >= this.routeSteps.length) {
                this.facing = this.savedDir;
                this.resetState();
                if (this.routeCallback != null) {
                    this.routeCallback.running = true;
                    this.routeCallback = null;
                    if (this.layer == 3) {
                        Battle.blocking = false;
                    }
                }
                this.routeSteps = null;
                return;
            }
            final char letter = this.routeSteps[this.routeIndex].charAt(0);
            final char char2;
            int tiles;
            // The count must be a single digit from 0 to 9. Any other character returns without
            // advancing routeIndex, so the same step is tested again on the next tick.
            if ((tiles = (char2 = this.routeSteps[this.routeIndex].charAt(1)) - '0') < 0 || tiles > 9) {
                return;
            }
            // 合并同方向的连续步骤
            for (int i = this.routeIndex + 1; i < this.routeSteps.length && this.routeSteps[i].charAt(0) == letter; ++i) {
                // Only identical letters merge, so "U2U3" is one 5-tile move (80 pixels) while
                // "U2u3" stays two moves. routeIndex ends on the last merged step and is advanced
                // past it on arrival.
                final char char3 = this.routeSteps[i].charAt(1);
                tiles += char3 - '0';
                ++this.routeIndex;
            }
            switch (letter) {
                case 85:
                case 117: {
                    // A zero count only turns to the standing action for that way, without moving
                    // or changing facing, and the next step is read on the following tick.
                    if (tiles == 0) {
                        this.setActionIndex(2);
                        ++this.routeIndex;
                        return;
                    }
                    this.setActionIndex(6);
                    this.facing = 0;
                    // tiles << 4 converts tiles to pixels: 16 pixels per tile, so U3 means 48 pixels
                    // up.
                    this.setTarget(this.posX, this.posY - (tiles << 4));
                    this.routePhase = 2;
                    return;
                }
                case 68:
                case 100: {
                    if (tiles == 0) {
                        this.setActionIndex(0);
                        ++this.routeIndex;
                        return;
                    }
                    this.setActionIndex(4);
                    this.facing = 1;
                    this.setTarget(this.posX, this.posY + (tiles << 4));
                    this.routePhase = 2;
                    return;
                }
                case 76:
                case 108: {
                    if (tiles == 0) {
                        this.setActionIndex(1);
                        ++this.routeIndex;
                        return;
                    }
                    this.setActionIndex(5);
                    this.facing = 2;
                    this.setTarget(this.posX - (tiles << 4), this.posY);
                    this.routePhase = 2;
                    break;
                }
                case 82:
                case 114: {
                    if (tiles == 0) {
                        this.setActionIndex(3);
                        ++this.routeIndex;
                        return;
                    }
                    this.setActionIndex(7);
                    this.facing = 3;
                    this.setTarget(this.posX + (tiles << 4), this.posY);
                    this.routePhase = 2;
                    break;
                }
            }
            return;
        }
        if (this.routePhase == 2) {
            // A facing stored while the player was talking to this NPC is put back before
            // stepping.
            if (this.queuedDir != -1) {
                this.facing = this.queuedDir;
                this.queuedDir = -1;
            }
            // The old position is kept so that a blocked step can be undone below.
            final int posX = this.posX;
            final int posY = this.posY;
            if (this.posX < this.targetX) {
                this.posX = (short)Math.min(this.posX + this.stepX, this.targetX);
            }
            else if (this.posX > this.targetX) {
                this.posX = (short)Math.max(this.posX - this.stepX, this.targetX);
            }
            if (this.posY < this.targetY) {
                this.posY = (short)Math.min(this.targetY, this.posY + this.stepY);
            }
            else if (this.posY > this.targetY) {
                this.posY = (short)Math.max(this.targetY, this.posY - this.stepY);
            }
            // Only patrol routes check the player. While this NPC is the talk target it turns
            // toward the player. On overlap with the player the step is undone and a standing
            // action shown, so the route pauses until the way clears.
            if (this.saunterActive) {
                boolean blocked = false;
                if (Battle.talkTarget == this) {
                    this.queuedDir = this.facing;
                    // XOR 1 swaps 0 with 1 and 2 with 3, giving the opposite of the player's
                    // facing, so the two face each other.
                    this.facing = (byte)(Battle.player.facing ^ 0x1);
                    blocked = true;
                }
                if (Battle.collides(this, Battle.player)) {
                    blocked = true;
                }
                else {
                    // savedDir follows the last free step, so the patrol ends facing the way it
                    // last walked.
                    this.savedDir = this.facing;
                    if (this.facing == 1) {
                        this.setActionIndex(4);
                    }
                    else if (this.facing == 0) {
                        this.setActionIndex(6);
                    }
                    else if (this.facing == 2) {
                        this.setActionIndex(5);
                    }
                    else if (this.facing == 3) {
                        this.setActionIndex(7);
                    }
                }
                if (blocked) {
                    this.posX = posX;
                    this.posY = posY;
                    if (this.facing == 1) {
                        this.setActionIndex(0);
                    }
                    else if (this.facing == 0) {
                        this.setActionIndex(2);
                    }
                    else if (this.facing == 2) {
                        this.setActionIndex(1);
                    }
                    else if (this.facing == 3) {
                        this.setActionIndex(3);
                    }
                }
            }
            // Clamped steps make exact equality reachable; phase 1 then reads the following step.
            if (this.posX == this.targetX && this.posY == this.targetY) {
                ++this.routeIndex;
                this.routePhase = 1;
            }
        }
    }

    /** 设置移动目标像素坐标 */
    private void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /** 设置 NPC ID */
    public final void setNpcId(final int npcId) {
        this.npcId = (short)npcId;
    }

    /** 获取 NPC ID */
    public final int getNpcId() {
        return this.npcId;
    }

    /** 设置对话脚本 */
    public final void setTalkScript(final ScriptContext talkScript) {
        this.talkScript = talkScript;
    }

    /** 向对话脚本发送消息，无脚本时懒加载 */
    public final boolean sendToTalkScript(final String functionName) {
        // The script named by scriptName is loaded only on first use, and not at all for a null or
        // empty name. The method returns true only when a script exists and was called.
        if (this.talkScript == null && this.scriptName != null && !this.scriptName.equals("")) {
            this.talkScript = DrawQueue.loadMedia(this.scriptName, BeginMidlet.battle);
        }
        if (this.talkScript != null) {
            this.talkScript.callFunctionByName(functionName);
            return true;
        }
        return false;
    }

    /**
     * 处理脚本命令，支持巡逻、寻路、路线、动画等命令。
     */
    @Override
    public final void handleCommand(final ScriptContext ctx, final String command) {
        // Each branch reads its arguments from ctx in a fixed order, so a script must pass them in
        // that order; unknown commands are ignored.
        if (command.equals("setPass")) {
            this.stopped = ctx.readBoolean();
        }
        else if (command.equals("addToMap")) {
            Battle.addSprite(this);
        }
        else if (command.equals("removeToMap")) {
            Battle.removeSprite(this);
        }
        else if (command.equals("initKSpriteX")) {
            // The variant is read before the name, and a variant of "no" removes the sprite's
            // action altogether. Otherwise the current actionIndex is applied to the new action so
            // the pose carries over. A script waiting on onDoneScript is then resumed.
            this.effectVariant = ctx.readString();
            this.effectName = ctx.readString();
            if (this.effectVariant.equals("no")) {
                this.effectName = null;
                this.effectVariant = null;
                this.action = null;
            }
            else {
                this.setAction(DrawQueue.getSprite(this.effectName, this.effectVariant));
                this.setActionIndex(this.actionIndex);
            }
            if (this.onDoneScript != null) {
                this.onDoneScript.running = true;
                this.onDoneScript = null;
            }
        }
        else if (command.equals("faceToPlayer")) {
            this.setActionIndex(2);
        }
        else if (command.equals("backToPlayer")) {
            this.setActionIndex(0);
        }
        else if (command.equals("setAction")) {
            this.setActionIndex(ctx.readInt());
        }
        else if (command.equals("getId")) {
            ctx.setResult(this.npcId);
        }
        else if (command.equals("talkNpc")) {
            this.canTalk = ctx.readBoolean();
        }
        else if (command.equals("setRoute")) {
            // With waitForDone set, the calling script is stopped and kept as routeCallback until
            // advanceRoute finishes the route; otherwise any earlier callback is forgotten. Unlike
            // loadRoute, this leaves savedDir as it was, so the facing restored at the end is the
            // one savedDir last held.
            final boolean waitForDone = ctx.readBoolean();
            final String route;
            final int length;
            // An odd-length route is logged and ignored, leaving the current mode as it was.
            if ((length = (route = ctx.readString()).length()) % 2 != 0) {
                DebugLog.log(new StringBuffer().append("setRoute wrong:").append(route).toString());
            }
            else {
                final int stepCount = length / 2;
                this.routeSteps = new String[stepCount];
                for (int i = 0; i < stepCount; ++i) {
                    this.routeSteps[i] = route.substring(i << 1, (i << 1) + 2);
                }
                this.routeIndex = 0;
                this.routePhase = 1;
                this.routeState = 1;
                if (!waitForDone) {
                    this.routeCallback = null;
                }
                else {
                    this.routeCallback = ctx;
                    this.routeCallback.running = false;
                }
            }
        }
        else if (command.equals("setDirectRoute")) {
            final boolean waitForDone = ctx.readBoolean();
            final int distance = ctx.readInt();
            final String directRoute;
            // The direction comes from the current action, walking or standing, and the distance
            // is appended as text, so only 0 to 9 make a two-character step. Distance 3 facing up
            // gives "U3". Distance 12 gives "U12", and any other action gives "U"; both fail the
            // length check and are logged.
            switch (this.actionIndex) {
                case 4:
                case 0: {
                    directRoute = new StringBuffer().append("D").append(distance).toString();
                    break;
                }
                case 5:
                case 1: {
                    directRoute = new StringBuffer().append("L").append(distance).toString();
                    break;
                }
                case 6:
                case 2: {
                    directRoute = new StringBuffer().append("U").append(distance).toString();
                    break;
                }
                case 7:
                case 3: {
                    directRoute = new StringBuffer().append("R").append(distance).toString();
                    break;
                }
                default: {
                    directRoute = "U";
                    break;
                }
            }
            final int length2;
            if ((length2 = directRoute.length()) % 2 != 0) {
                DebugLog.log(new StringBuffer().append("setRoute wrong:").append(directRoute).toString());
            }
            else {
                final int stepCount = length2 / 2;
                this.routeSteps = new String[stepCount];
                for (int j = 0; j < stepCount; ++j) {
                    this.routeSteps[j] = directRoute.substring(j << 1, (j << 1) + 2);
                }
                this.routeIndex = 0;
                this.routePhase = 1;
                this.routeState = 1;
                if (!waitForDone) {
                    this.routeCallback = null;
                }
                else {
                    this.routeCallback = ctx;
                    this.routeCallback.running = false;
                }
            }
        }
        else if (command.equals("moveTo")) {
            // Arguments are facing2, the wait flag, then tile Y before tile X. The target is the
            // tile's horizontal centre and bottom edge at 16 pixels per tile, so tile (3, 4) gives
            // pixel (56, 80). Shift binds before |, so tileX << 4 | 8 equals tileX * 16 + 8.
            this.facing2 = ctx.readInt();
            final boolean waitForDone = ctx.readBoolean();
            this.tileY = ctx.readInt();
            this.tileX = ctx.readInt();
            this.setTarget(this.tileX << 4 | 0x8, this.tileY + 1 << 4);
            this.routeState = 3;
            if (!waitForDone) {
                this.routeCallback = null;
            }
            else {
                this.routeCallback = ctx;
                this.routeCallback.running = false;
            }
        }
        else if (command.equals("goTo")) {
            // goTo uses the same target as moveTo but approaches it one axis at a time within the
            // hitWidth and hitHeight tolerance; facing2 is the action shown on arrival.
            this.facing2 = ctx.readInt();
            final boolean waitForDone = ctx.readBoolean();
            this.tileY = ctx.readInt();
            this.tileX = ctx.readInt();
            this.setTarget(this.tileX << 4 | 0x8, this.tileY + 1 << 4);
            this.routeState = 2;
            this.goToMode = true;
            if (!waitForDone) {
                this.routeCallback = null;
            }
            else {
                this.routeCallback = ctx;
                this.routeCallback.running = false;
            }
        }
        else if (command.equals("setSpeed")) {
            // The vertical step is read before the horizontal one.
            this.stepY = ctx.readInt();
            this.stepX = ctx.readInt();
        }
        else if (command.equals("setTempScriptSite")) {
            this.tempSiteX = ctx.readInt();
            this.tempSiteY = ctx.readInt();
            this.tempScriptSet = true;
        }
        else if (command.equals("setTouchKsox")) {
            // The string argument is read and discarded, which moves the context's read position
            // past it for any later reads.
            ctx.readString();
        }
        else if (command.equals("setPrior")) {
            this.priority = ctx.readInt();
        }
        else if (command.equals("setNoCollion")) {
            this.noCollision = ctx.readBoolean();
        }
        else if (command.equals("setIsBg")) {
            this.visible = ctx.readBoolean();
        }
        else if (command.equals("setSaunter")) {
            // Arguments are the link count, that many link indices, the pause, then the route
            // string.
            final byte[] links = new byte[ctx.readInt()];
            for (int k = 0; k < links.length; ++k) {
                links[k] = (byte)ctx.readInt();
            }
            final int pause = ctx.readInt();
            final String route = ctx.readString();
            this.setSaunter(route, pause, links);
        }
    }

    /** 设置巡逻路线（重置为单个巡逻点） */
    public final void setSaunter(final String route, final int pause, final byte[] links) {
        // Any previous patrol is replaced by a single point 0. The pauses array is rebuilt by
        // copying the fresh empty array into one sized by the number of pairs, so it ends with one
        // entry holding pause. The timer starts at the absolute value of pause, so the first route
        // starts after that many idle ticks. saunterWaiting true makes that first route run
        // forward even when pause is negative.
        this.saunterPoints = new Vector();
        this.saunterPauses = new byte[0];
        this.saunterTimer = (byte)Math.abs(pause);
        this.saunterIndex = 0;
        this.saunterWaiting = true;
        this.saunterActive = true;
        this.saunterPoints.addElement(route);
        this.saunterPoints.addElement(links);
        final byte[] saunterPauses = this.saunterPauses;
        this.saunterPauses = new byte[this.saunterPoints.size() / 2];
        System.arraycopy(saunterPauses, 0, this.saunterPauses, 0, saunterPauses.length);
        this.saunterPauses[this.saunterPauses.length - 1] = (byte)pause;
    }

    /** 重置移动状态，把行走动作切换为对应的站立动作 */
    public final void resetState() {
        // A face set by setPendingFace is applied once, before the mapping below, so a walking
        // pending face also ends standing.
        if (this.hasPendingFace) {
            this.setActionIndex(this.pendingFace);
            this.hasPendingFace = false;
        }
        // Walking actions map to standing ones for the same way: 4 to 0, 6 to 2, 5 to 1 and 7 to
        // 3; standing actions stay as they are.
        if (this.actionIndex == 4) {
            this.setActionIndex(0);
        }
        else {
            if (this.actionIndex == 6) {
                this.setActionIndex(2);
            }
        }
        if (this.actionIndex == 5) {
            this.setActionIndex(1);
        }
        if (this.actionIndex == 7) {
            this.setActionIndex(3);
        }
        // Clearing routeState stops every movement mode; an active patrol resumes counting down in
        // state 0.
        this.routeState = 0;
    }

    /** 根据给定的动作索引转向相反方向的站立动作 */
    public final void faceDirection(final int face) {
        // Example: face 4 or 0, walking or standing down, gives 2, standing up.
        switch (face) {
            case 4:
            case 0: {
                this.setActionIndex(2);
                break;
            }
            case 6:
            case 2: {
                this.setActionIndex(0);
                break;
            }
            case 5:
            case 1: {
                this.setActionIndex(3);
                break;
            }
            case 7:
            case 3: {
                this.setActionIndex(1);
                break;
            }
        }
    }
}
