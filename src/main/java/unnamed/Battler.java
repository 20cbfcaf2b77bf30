/*
 * Holds a battle unit's stats, a buff list that addBuff keeps at two entries or fewer, a queue of
 * floating numbers and six HP-change trail slots, and leaves per-frame behaviour to subclasses
 * through onUpdate and onDraw. Several stat adders clamp at zero, while addCurHp and addCurMp also
 * cap at the maximum and record the applied change in lastDamage or lastMpDelta. setHpChange picks
 * digit style and spacing from the sign of the change and, when it is nonzero, calls rebuildBars
 * to start a trail in the first free slot. queueEffect appends four ints per number, and
 * updateEffects, called once per frame, draws them and counts them down. loadSkill reads one
 * SkillTable row into a new entry on skillQueue, and getFirstSkill reads the front of that queue.
 */
package unnamed;

import java.util.Vector;

/**
 * Base class for battle units: stats, buffs, floating damage numbers
 * and the trails drawn when the unit's HP changes.
 */
public abstract class Battler {
    int index;
    public int charSpacing;
    public int charHeight;
    public String name;
    /**
     * Its length sets how many weights setFrameWeights makes; null gives a single weight holding
     * the whole frame count.
     */
    byte[] hitFrames = null;
    byte statusMarker = -1;
    public boolean labelSet = false;
    /**
     * Kept at 0 or above by setTurnValue and addTurnValue.
     */
    public int turnValue;
    public int baseTurnValue;
    protected Sprite actorSprite;
    protected Sprite skillEffect;
    protected short modelId;
    protected String baseName;
    protected int posX;
    protected int posY;
    public int unitWidth;
    public int damage;
    public int remainingFrames;
    protected int stepPhase;
    public String imageName;
    protected int state;
    /**
     * removeFirstStep drops the front entry by copying into a shorter array, so the array must not
     * be null.
     */
    int[] pathSteps;
    protected String label;
    protected int stateId;
    /**
     * addCurHp keeps this between 0 and maxHp; setCurHp caps it only from above.
     */
    protected int curHp;
    protected int curMp;
    protected int maxHp;
    protected int maxMp;
    protected int level;
    protected int element;
    protected int agility;
    protected int hit;
    protected int velocity;
    protected int baseDefense;
    protected int knockback;
    protected int attackMax;
    public int zOrder;
    /**
     * Written only by setHpChange; rebuildBars copies it into the trail slot it picks.
     */
    private int hpChange;
    protected int attackRange;
    /**
     * buffIds, buffTurns and buffValues are parallel: index i of each describes one buff. All
     * three are null when buffCount is 0.
     */
    private int[] buffIds;
    private int[] buffTurns;
    private int[] buffValues;
    private int buffCount;
    private boolean visible;
    /**
     * Starts at 70 and is returned by getHitRate.
     */
    protected int hitRate = 70;
    public int attackPower;
    public int comboCount;
    public int damageTotal;
    protected int defense;
    /**
     * Six trail slots share an index across barX, barValues, barTrail, barY and barTrailOffsets; a
     * barValues entry of 0 marks its slot as free for rebuildBars.
     */
    int[] barX = new int[6];
    int[] barValues = new int[6];
    int[][] barTrail = new int[6][];
    private int[] barY = new int[6];
    private int[][] barTrailOffsets = new int[6][];
    /**
     * Slot picked by the latest rebuildBars call.
     */
    int barSlot;
    /**
     * Set together with baseY only by setPosition, not by setPosX or setPosY; rebuildBars anchors
     * new trails to this point.
     */
    int baseX;
    int baseY;
    /**
     * Holds SkillTable entries; loadSkill appends to the end and getFirstSkill reads index 0
     * without removing it.
     */
    Vector skillQueue;
    public int dataIndex;
    protected int targetIndex;
    boolean isCasting;
    boolean isHit;
    /**
     * Filled by setFrameWeights with one weight per hit frame.
     */
    short[] animWeights = null;
    /**
     * Four ints per entry: type, the base y for drawing, the number shown, and a countdown that
     * starts at 15. An entry whose number is 0 counts as finished.
     */
    int[] effectQueue = new int[0];
    int img_bond_width;
    int img_bond_height;
    /**
     * clearStatus resets this and the next two bytes to -1.
     */
    byte statusByte = -1;
    byte statusByte2 = -1;
    byte statusByte3 = -1;
    int moveX;
    int moveY;
    int biasX;
    int biasY;
    int rangeX;
    int rangeY;
    int offsetX;
    int offsetY;
    /**
     * resetModifiers clears the movement offsets whenever this is 0 or below and then sets it to
     * -1, so once it is non-positive every later call clears them again.
     */
    byte moveTimer = -1;
    byte modifierTimer;
    int scaleX;
    int scaleY;
    byte motionState;
    byte motionFlag;
    int directionX = 0;
    int directionY = 0;
    /**
     * Static, so all Battler instances share one array; each initSlots call replaces it.
     */
    private static short[] slotAngles;
    public int expTotal;
    int hpDmgRatio;
    int mpDmgRatio;
    int hitBonus;
    int evadeBonus;
    public int weaponAttack;
    public int defenseBonus;
    public int speedBonus;
    int rangeBonus;
    public int lastMpDelta;
    public int lastDamage;
    /**
     * Shared by every queued number: queueEffect clears it, and updateEffects sets it when any
     * entry's countdown reaches 10. It is passed on to drawDigit.
     */
    boolean mirrored;
    /**
     * Set to 15 each time rebuildBars starts a trail.
     */
    int ringTimer;
    /**
     * Static across all units: updateEffects sets it while drawing digits and clears it when the
     * last entry's countdown ends.
     */
    public static boolean effectActive;
    public boolean frozen;
    public int priority;
    private Sprite hitEffect;
    /**
     * 0 for damage, 2 for critical damage and 1 for healing, as chosen by setHpChange.
     */
    public byte digitStyle;
    int spriteOffX;
    int spriteOffY;
    /** 1 hero, 2 monster, 3 summon. */
    public int kind;
    /** Ticks before the hit reaction starts. */
    public int waitTicks;
    /** 4 while stunned; 3 or more skips the turn. */
    public int statusState;
    /** Turns left before timeoutAction runs; 0 means no limit. */
    public int turnLimit;
    /** 1 makes the actor escape when turnLimit runs out. */
    public int timeoutAction;
    public int fadeTicks;
    public boolean turnDone;
    public boolean evaded;
    /** Set when a reflected hit lands during the model 10 attack; the hurt frame follows it. */
    public boolean pendingHit;
    public int animId;
    public int pendingFlag;
    public int knockX;
    public int knockY;
    public static boolean dangerFlash;
    boolean shifted;
    int shakeX;
    byte biasTimer = -1;
    protected int spirit;
    public int weaponMagic;
    public boolean ignoreDefense;
    public boolean ignoreMagic;
    int lightBonus;
    int darkBonus;
    int waterBonus;
    int fireBonus;
    private boolean escaped;

    public final int getAttackRange() {
        return this.attackRange;
    }

    public final void setTargetIndex(int i) {
        this.targetIndex = i;
    }

    /**
     * Drops every trail, so the next HP change fills slot 0 again; trails still in progress
     * vanish.
     */
    public final void resetBars() {
        this.barX = new int[6];
        this.barValues = new int[6];
        this.barTrail = new int[6][];
        this.barY = new int[6];
        this.barTrailOffsets = new int[6][];
    }

    /**
     * Clamps at zero but has no upper bound; turnValue can grow past any maximum.
     */
    public final void addTurnValue(int delta) {
        this.turnValue += delta;
        if (this.turnValue <= 0) {
            this.turnValue = 0;
        }
    }
    
    /**
     * Splits framesCount across the hit frames: each gets framesCount / len, and the last gets
     * what is left so the weights add up to the input. Example: 10 frames over 3 hit frames gives
     * 3, 3 and 4. With hitFrames null the whole count becomes one weight, and an empty hitFrames
     * array makes the division throw ArithmeticException.
     */
    public final void setFrameWeights(int framesCount) {
        if (this.hitFrames == null) {
            animWeights = new short[]{ (short)framesCount };
            return;
        }
        int len = this.hitFrames.length;
        animWeights = new short[len];
        int perank = framesCount / len;
        for (int i = 0; i < len; i++) {
            if (i == len - 1) {
                animWeights[i] = (short)framesCount;
            } else {
                animWeights[i] = (short)perank;
                framesCount -= perank;
            }
        }
    }

    public final int getDefense() {
        return this.defense;
    }

    /**
     * Appends one entry of four ints. The number starts at its base y with a countdown of 15, and
     * mirrored is cleared so the shared flip state restarts for all entries.
     */
    public final void queueEffect(int type, int variety, int value) {
        effectQueue = UiUtil.appendInt(effectQueue, type);
        effectQueue = UiUtil.appendInt(effectQueue, variety);
        effectQueue = UiUtil.appendInt(effectQueue, value);
        effectQueue = UiUtil.appendInt(effectQueue, 15);
        mirrored = false;
    }

    /**
     * Draws each queued number digit by digit, rising 3 pixels per frame as its countdown runs
     * from 15 down. An entry is marked done by zeroing its value. The queue is emptied only when
     * the last entry is done and no earlier one is still rising, so earlier finished entries stay
     * in the array until then.
     */
    public final void updateEffects() {
        char[] arr;
        if (effectQueue.length == 0) {
            return;
        }
        // Entry i starts at index i << 2, so (i << 2) + 2 is its number and (i << 2) + 3 is its
        // countdown.
        int count = effectQueue.length / 4;
        boolean rising = false;
        for (int i = 0; i < count; i++) {
            if (effectQueue[(i << 2) + 2] != 0) {
                rising = true;
                int pw;
                pw = (arr = String.valueOf(effectQueue[(i << 2) + 2]).toCharArray()).length;
                // shift the number left so it stays inside the screen
                int off = 40;
                if (posX + moveX - 40 + charSpacing * (pw - 1) >= ScreenCanvas.canvasWidth - 20) {
                    // Example: posX + moveX = 300, charSpacing 18, three digits and canvasWidth
                    // 300 give a right edge of 296, which is at least 280, so off = 296 - 300 + 20
                    // + 40 = 56. The digits then start at 244 and the last one sits at 280, 20
                    // pixels inside the edge.
                    off = posX + moveX - 40 + charSpacing * (pw - 1) - ScreenCanvas.canvasWidth + 20 + 40;
                }
                for (int j = 0; j < pw; j++) {
                	effectActive = true;
                    UiUtil.drawDigit(arr[j] - 48, posX + moveX - off + charSpacing * j,
                            effectQueue[(i << 2) + 1]
                                    - (15 - effectQueue[(i << 2) + 3]) * 3, charSpacing, charHeight,
                            digitStyle, mirrored);
                }
                effectQueue[(i << 2) + 3]--;
                // Reached five frames after the entry was queued. Because mirrored is shared, this
                // flips every number drawn after it as well.
                if (effectQueue[(i << 2) + 3] == 10) {
                    mirrored = true;
                }
                // A number is drawn at countdowns 15 down to 0, sixteen frames in all, and it is
                // finished once the countdown drops to -1.
                if (effectQueue[(i << 2) + 3] < 0) {
                    effectQueue[(i << 2) + 2] = 0;
                    if (i == count - 1) {
                        effectQueue = new int[0];
                        effectActive = false;
                    }
                }
            } else if (i == count - 1 && !rising) {
                effectQueue = new int[0];
            }
        }
    }

    /**
     * A negative or zero value stores 0.
     */
    public final void setTurnValue(int value) {
        this.turnValue = value;
        if (this.turnValue <= 0) {
            this.turnValue = 0;
        }
    }

    public final void addBaseTurnValue(int delta) {
        this.baseTurnValue += delta;
        if (this.baseTurnValue <= 0) {
            this.baseTurnValue = 0;
        }
    }

    public final void addAttack(int delta) {
        this.attackPower += delta;
        if (this.attackPower < 0) {
            this.attackPower = 0;
        }
    }

    /**
     * Changes the attack value read by getEvade, clamped at zero like the other stats.
     */
    public final void adjustAttack(int delta) {
        this.agility += delta;
        if (this.agility < 0) {
            this.agility = 0;
        }
    }

    public int getAttack() {
        return this.attackPower;
    }

    public final void setSpeed(int value) {
        this.velocity = value;
    }

    public final int getSpeed() {
        return this.velocity;
    }

    public final void addSpeed(int delta) {
        this.velocity += delta;
        if (this.velocity < 0) {
            this.velocity = 0;
        }
    }

    public final void setAnimation(Sprite a) {
        this.skillEffect = a;
    }

    /**
     * Stores the image index from DrawQueue.findIndex. getCollisionSize compares it with 10, 13
     * and 14 to scale the sprite size.
     */
    public final void setModel(String imageName) {
        this.modelId = DrawQueue.findIndex(imageName);
    }

    public final int getModelId() {
        return this.modelId;
    }

    public final int getElement() {
        return this.element;
    }

    public final int getId() {
        return this.stateId;
    }

    public final void setVisible(boolean what) {
        this.visible = what;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final int getHitRate() {
        return this.hitRate;
    }

    /**
     * Removes pathSteps[0] by copying the rest into an array one shorter. An empty array is left
     * as it is, and a single step leaves an empty array.
     */
    public final void removeFirstStep() {
        int[] a;
        if ((a = this.pathSteps).length > 0) {
            this.pathSteps = new int[a.length - 1];
            if (a.length > 1) {
                System.arraycopy(a, 1, this.pathSteps, 0, this.pathSteps.length);
            }
        }
    }

    /**
     * Returns -1 when the unit has no actor sprite.
     */
    public final int getAnimFrame() {
        if (this.actorSprite != null) {
            return this.actorSprite.getFrame();
        }
        return -1;
    }

    public final void clearStatus() {
        this.statusByte = -1;
        this.statusByte2 = -1;
        this.statusByte3 = -1;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void setPosX(int posX) {
        this.posX = posX;
    }

    public final void setPosY(int posY) {
        this.posY = posY;
    }

    /**
     * Also records baseX and baseY, the anchor rebuildBars uses for new HP trails; setPosX and
     * setPosY move the unit without changing that anchor.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.baseX = x;
        this.baseY = y;
    }

    /**
     * Models 13 and 14 scale the sprite size to two thirds and model 10 to half. Example: size
     * 30 gives 20 and 15. With no sprite the height of the baseName image is used, or 0.
     */
    public final int getCollisionSize() {
        if (this.actorSprite != null) {
            // Shifting left before dividing by 3 keeps the truncation to a single step, for
            // example 31 gives 62 / 3 = 20.
            return (this.modelId == 13
                || this.modelId == 14) ? (this.actorSprite.getCollisionSize() << 1) / 3
            : this.modelId == 10 ? this.actorSprite.getCollisionSize() / 2
                : this.actorSprite.getCollisionSize();
        } else if (this.baseName != null) {
            return DrawQueue.getImageHeight(DrawQueue.findIndex(this.baseName));
        } else {
            return 0;
        }
    }

    /**
     * Uses the same fallback order as getCollisionSize (sprite, then the baseName image height,
     * then 0) but applies no per-model scaling.
     */
    public final int getBodySize() {
        if (this.actorSprite != null) {
            return this.actorSprite.getBodySize();
        } else if (this.baseName != null) {
            return DrawQueue.getImageHeight(DrawQueue.findIndex(this.baseName));
        } else {
            return 0;
        }
    }

    /**
     * Marks the start of an approach, as castSkill does with motionState 5 after setRange.
     */
    public final void startMove() {
        this.motionState = 5;
    }

    /**
     * Any nonzero n marks the turn as done; only 0 clears it.
     */
    public final void markTurn(int n) {
        this.turnDone = n != 0;
    }

    public final void setEscaped(boolean escaped) {
        this.escaped = escaped;
    }

    public final boolean hasEscaped() {
        return this.escaped;
    }

    public final void setDirection(int x, int y) {
        this.directionX = x;
        this.directionY = y;
    }

    public final void setScale(int x, int y) {
        this.scaleX = 15;
        this.scaleY = 15;
    }

    /**
     * Offsets add up across calls until resetModifiers clears them.
     */
    public final void moveBy(int dx, int dy) {
        this.moveX += dx;
        this.moveY += dy;
    }

    public final void setRange(int x, int y) {
        this.rangeX = x;
        this.rangeY = y;
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void addBias(int x, int y) {
        this.biasX += x;
        this.biasY += y;
    }

    /**
     * Resets movement-related modifiers when their countdown timers reach zero.
     */
    public final void resetModifiers() {
        // The moveTimer branch clears offsets but keeps direction and motionState. If both timers
        // are 0 or below, both branches run in one call.
        if (this.moveTimer <= 0) {
            this.moveTimer = -1;
            this.moveX = 0;
            this.moveY = 0;
            this.biasX = 0;
            this.biasY = 0;
            this.rangeX = 0;
            this.rangeY = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.spriteOffX = 0;
            this.spriteOffY = 0;
        }
        // modifierTimer is not changed here, so while it stays at 0 or below, every call also
        // resets direction and sets motionState to -1.
        if (this.modifierTimer <= 0) {
            this.moveX = 0;
            this.moveY = 0;
            this.biasX = 0;
            this.biasY = 0;
            this.rangeX = 0;
            this.rangeY = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.directionX = 0;
            this.directionY = 0;
            this.motionState = -1;
            this.spriteOffX = 0;
            this.spriteOffY = 0;
        }
    }

    /**
     * Fills the shared static array with 0, 60, 120, 180, 240 and 300.
     */
    public final void initSlots() {
        slotAngles = new short[6];
        for (int i = 0; i < slotAngles.length; i++) {
            slotAngles[i] = (short) (i * 60);
        }
    }

    /**
     * Reads the buff arrays directly, so idx must be below buffCount; with no buffs the arrays are
     * null and the read throws NullPointerException.
     */
    public final int getBuffId(int idx) {
        return this.buffIds[idx];
    }

    public final int getBuffTurns(int i) {
        return this.buffTurns[i];
    }

    /**
     * Lowers the turns of the buff at index by exactly one.
     */
    public final void decrementBuffTurn(int index, int delta) {
        this.buffTurns[index]--;
    }

    public final int getBuffValue(int i) {
        return this.buffValues[i];
    }

    /**
     * Returns 0 for a missing buff, the same result as a buff stored with value 0.
     */
    public final int findBuffValue(int buff) {
        for (int i = 0; i < this.buffCount; i++) {
            if (buff == this.buffIds[i]) {
                return this.buffValues[i];
            }
        }
        return 0;
    }

    /**
     * Lowers the turns of the matching buff by one. Nothing here removes a buff whose turns reach
     * 0; callers must use removeBuff or removeBuffAt.
     */
    public final void decrementBuff(int buff, int delta) {
        for (int i = 0; i < this.buffCount; i++) {
            if (buff == this.buffIds[i]) {
                this.buffTurns[i]--;
            }
        }
    }
    
    public final int getBuffCount() {
    	return this.buffCount;
    }
    
    public final int findBuffTurns(int buff) {
        for (int i = 0; i < this.buffCount; i++) {
            if (buff == this.buffIds[i]) {
                return this.buffTurns[i];
            }
        }
        return 0;
    }

    /**
     * Re-adding an id removes its old entry first, so it moves to the end with the new turns and
     * value. When two buffs remain, index 0, the oldest, is dropped. Examples: [8, 1] plus 5 gives
     * [1, 5], and [8, 1] plus 8 gives [1, 8].
     */
    public final void addBuff(int buff, int turns, int value) {
        for (int i = 0; i < this.buffCount; i++) {
            if (buff == this.buffIds[i]) {
                removeBuffAt(i);
                break;
            }
        }
        if (this.buffCount >= 2) {
            removeBuffAt(0);
        }
        // When the list was empty these are null, but the copy loop then runs zero times and never
        // reads them.
        int[] oldIds = this.buffIds;
        int[] oldTurns = this.buffTurns;
        int[] oldValues = this.buffValues;
        this.buffCount++;
        this.buffIds = new int[this.buffCount];
        this.buffTurns = new int[this.buffCount];
        this.buffValues = new int[this.buffCount];
        for (int i = 0; i < this.buffCount - 1; i++) {
            this.buffIds[i] = oldIds[i];
            this.buffTurns[i] = oldTurns[i];
            this.buffValues[i] = oldValues[i];
        }
        this.buffIds[this.buffCount - 1] = buff;
        this.buffTurns[this.buffCount - 1] = turns;
        this.buffValues[this.buffCount - 1] = value;
    }

    /**
     * Assumes 0 <= index < buffCount. When the list becomes empty the arrays are left null rather than
     * zero-length.
     */
    public final void removeBuffAt(int index) {
        int[] oldIds = this.buffIds;
        int[] oldTurns = this.buffTurns;
        int[] oldValues = this.buffValues;
        this.buffCount--;
        this.buffIds = null;
        this.buffTurns = null;
        this.buffValues = null;
        if (this.buffCount > 0) {
            this.buffIds = new int[this.buffCount];
            this.buffTurns = new int[this.buffCount];
            this.buffValues = new int[this.buffCount];
            // Entries before index keep their place, and those after it shift down by one:
            // removing index 0 from [8, 1] leaves [1].
            for (int i = 0; i < index; i++) {
                this.buffIds[i] = oldIds[i];
                this.buffTurns[i] = oldTurns[i];
                this.buffValues[i] = oldValues[i];
            }
            for (int i = index; i < this.buffCount; i++) {
                this.buffIds[i] = oldIds[i + 1];
                this.buffTurns[i] = oldTurns[i + 1];
                this.buffValues[i] = oldValues[i + 1];
            }
            return;
        }
        // Only reached when the count fell to 0 or below; calling this on an empty list takes the
        // count to -1, and this puts it back to 0.
        this.buffCount = 0;
    }

    /**
     * Clears the buff list.
     */
    public final void clearBuffs() {
        this.buffCount = 0;
        this.buffIds = null;
        this.buffTurns = null;
        this.buffValues = null;
    }

    /**
     * Removes only the first entry with this id and does nothing when none matches.
     */
    public final void removeBuff(int buff) {
        for (int old = 0; old < this.buffCount; old++) {
            if (buff == this.buffIds[old]) {
                removeBuffAt(old);
                return;
            }
        }
    }

    /**
     * lastDamage records only the applied change: an overheal is trimmed,
     * so +50 at 80/100 records 20. A negative clamp at 0 is not subtracted.
     */
    public final void addCurHp(int delta) {
        // A zero delta leaves lastDamage at the previous call's value.
        if (delta != 0) {
            this.lastDamage = delta;
        }
        this.curHp += delta;
        if (this.curHp > this.maxHp) {
            this.lastDamage -= this.curHp - this.maxHp;
            this.curHp = this.maxHp;
        }
        if (this.curHp < 0) {
            this.curHp = 0;
        }
    }

    public final void addHpBonus(int delta) {
        this.hpDmgRatio += delta;
    }

    public final void addDefense(int delta) {
        this.mpDmgRatio += delta;
    }

    public final void addEvade(int delta) {
        this.evadeBonus += delta;
    }

    public final void addHit(int delta) {
        this.hitBonus += delta;
    }

    /**
     * Works like addCurHp but on curMp. lastMpDelta is trimmed when the value goes past maxMp,
     * not when it drops below 0.
     */
    public final void addCurMp(int delta) {
        if (delta != 0) {
            this.lastMpDelta = delta;
        }
        this.curMp += delta;
        if (this.curMp > this.maxMp) {
            this.lastMpDelta -= this.curMp - this.maxMp;
            this.curMp = this.maxMp;
        }
        if (this.curMp < 0) {
            this.curMp = 0;
        }
    }

    /**
     * Only lowering the maximum pulls curHp down to it; raising it leaves curHp as it was, so
     * 80/100 plus 20 gives 80/120.
     */
    public final void addMaxHp(int delta) {
        this.maxHp += delta;
        if (delta < 0 && this.curHp > this.maxHp) {
            this.curHp = this.maxHp;
        }
    }

    public final void addMaxMp(int delta) {
        this.maxMp += delta;
        if (delta < 0 && this.curMp > this.maxMp) {
            this.curMp = this.maxMp;
        }
    }

    public final void addCritical(int delta) {
        this.baseDefense += delta;
        if (this.baseDefense < 0) {
            this.baseDefense = 0;
        }
    }

    public final void addResist(int delta) {
        this.knockback += delta;
        if (this.knockback < 0) {
            this.knockback = 0;
        }
    }

    public final void addSpeedBonus(int delta) {
        this.hit += delta;
        if (this.hit < 0) {
            this.hit = 0;
        }
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getCurHp() {
        return this.curHp;
    }

    public final int getCurMp() {
        return this.curMp;
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final int getMaxMp() {
        return this.maxMp;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Unlike addCurHp, this does not clamp at 0 and does not update lastDamage.
     */
    public final void setCurHp(int hp) {
        this.curHp = hp;
        if (this.curHp > this.maxHp) {
            this.curHp = this.maxHp;
        }
    }

    public final void setCurMp(int mp) {
        this.curMp = mp;
        if (this.curMp > this.maxMp) {
            this.curMp = this.maxMp;
        }
    }

    public final void setMaxHp(int hp) {
        this.maxHp = hp;
    }

    public final void setMaxMp(int mp) {
        this.maxMp = mp;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getEvade() {
        return this.agility;
    }

    public final int getHit() {
        return this.hit;
    }

    public final int getCritical() {
        return this.baseDefense;
    }

    public int getResist() {
        return this.knockback;
    }

    public final void incrementCount(int i) {
        this.rangeBonus++;
    }

    public final void setEvade(int value) {
        this.agility = value;
    }

    public final void setHit(int value) {
        this.hit = value;
    }

    public final void setCritical(int value) {
        this.baseDefense = value;
    }

    public final int getHpChange() {
        return this.hpChange;
    }

    /**
     * A negative hpChange picks a larger digit size when criticalHit is set. Zero keeps the previous
     * sizes and adds no trail; any nonzero value starts a new trail.
     */
    public final void setHpChange(int value) {
        this.hpChange = value;
        if (value < 0) {
            // BattleCanvas.criticalHit is a static flag read at the moment of the call. Example:
            // -120 during a critical hit gives style 2 with 22 by 20 digit cells, and without it
            // style 0 with 18 by 16.
            if (BattleCanvas.criticalHit) {
                this.digitStyle = 2;
                this.charSpacing = 22;
                this.charHeight = 20;
            } else {
                this.digitStyle = 0;
                this.charSpacing = 18;
                this.charHeight = 16;
            }
        } else if (value > 0) {
            this.digitStyle = 1;
            this.charSpacing = 18;
            this.charHeight = 16;
        }
        if (this.hpChange != 0) {
            rebuildBars();
        }
    }

    /**
     * Restarts stepPhase at 0 along with the new state. State 3 also hides the buff icons in
     * drawBuffIcons.
     */
    public final void setFrameIndex(int i) {
        this.state = i;
        this.stepPhase = 0;
    }

    public final int getFrameIndex() {
        return this.state;
    }

    public abstract void onUpdate();

    public abstract void onDraw();

    /**
     * Column reads whose results are discarded still run, so a bad numeric cell throws
     * NumberFormatException before the entry is queued. skillQueue must be set, or the last step
     * throws.
     */
    public final void loadSkill(int id) {
    	SkillTable f = new SkillTable();
        f.skillId = id;
        Integer.parseInt(SkillTable.lookupColumn(String.valueOf(id), 2));
        f.side = SkillTable.getSideIndex(id);
        f.baseValue = SkillTable.getColumn6Text(id);
        String[] saProjIds = UiUtil.splitByChar(SkillTable.lookupColumn(String.valueOf(id), 10), ',');
        UiUtil.parseByteArray(saProjIds);
        f.targetType = SkillTable.getColumn9Int(id);
        // Column 10 may list several ids split by ','; the first one picks the animation.
        f.animation = Integer.parseInt(saProjIds[0].trim());
        f.effectIds = SkillTable.getColumn2Digits(id);
        f.duration = Integer.parseInt(SkillTable.lookupColumn(String.valueOf(id), 12));
        f.mpCosts = SkillTable.getColumn11Parts(id);
        SkillTable.getColumn14Text(id);
        f.effectTags = SkillTable.getColumn8Text(id);
        f.targetCount = SkillTable.getColumn3Int(id);
        String[] sa = UiUtil.splitByChar(SkillTable.lookupColumn(String.valueOf(id), 13), '|');
        // Column 13 is split on '|': "30|3" gives amountText "30" and buffTurns 3, while "30"
        // gives buffTurns 0.
        f.amountText = sa[0];
        sa = UiUtil.splitByChar(SkillTable.lookupColumn(String.valueOf(id), 13), '|');
        // The buff turns are read only when column 13 has exactly two parts split by '|'.
        f.buffTurns = sa.length == 2 ? Integer.parseInt(sa[1]) : 0;
        UiUtil.init();
        this.skillQueue.addElement(f);
    }

    /**
     * Reads the front entry without removing it and returns null when the queue is empty.
     */
    public final SkillTable getFirstSkill() {
        if (this.skillQueue.size() > 0) {
            return (SkillTable) this.skillQueue.elementAt(0);
        }
        return null;
    }

    /**
     * Maps buff ids 8, 1, 5, 2 and 3 to icon columns 0 to 4, each 13 pixels wide, in sheet 66; id
     * 5 reads from source x 26. One buff is drawn at x, and two are drawn at x - 8 and x + 8. The
     * hit effect advances and draws only when at least one buff is shown.
     */
    public final void drawBuffIcons(int x, int y) {
        if (this.state == 3) {
            return;
        }
        if (this.buffCount > 0) {
            int imgId = -1;
            int imgId2 = -1;
            if (this.buffCount == 1) {
                if (this.buffIds[0] == 8) {
                    imgId = 0;
                } else if (this.buffIds[0] == 1) {
                    imgId = 1;
                } else if (this.buffIds[0] == 5) {
                    imgId = 2;
                } else if (this.buffIds[0] == 2) {
                    imgId = 3;
                } else if (this.buffIds[0] == 3) {
                    imgId = 4;
                }
                DrawQueue.queueSheetSprite(66, x, y, imgId * 13, 0, 13, 13, 20, 0, 2000);
            } else if (this.buffCount == 2) {
                if (this.buffIds[0] == 8) {
                    imgId = 0;
                } else if (this.buffIds[0] == 1) {
                    imgId = 1;
                } else if (this.buffIds[0] == 5) {
                    imgId = 2;
                } else if (this.buffIds[0] == 2) {
                    imgId = 3;
                } else if (this.buffIds[0] == 3) {
                    imgId = 4;
                }
                DrawQueue.queueSheetSprite(66, x - 8, y, imgId * 13, 0, 13, 13, 20, 0, 2000);
                if (this.buffIds[1] == 8) {
                    imgId2 = 0;
                } else if (this.buffIds[1] == 1) {
                    imgId2 = 1;
                } else if (this.buffIds[1] == 5) {
                    imgId2 = 2;
                } else if (this.buffIds[1] == 2) {
                    imgId2 = 3;
                } else if (this.buffIds[1] == 3) {
                    imgId2 = 4;
                }
                DrawQueue.queueSheetSprite(66, x + 8, y, imgId2 * 13, 0, 13, 13, 20, 0, 2000);
            }
            if (this.hitEffect != null) {
                this.hitEffect.advance();
                this.hitEffect.draw(this.posX, this.posY, 5000);
            }
        }
    }

    /**
     * Rewinds the new effect to frame 0; drawBuffIcons then advances and draws it at the unit's
     * position.
     */
    public final void setHitEffect(Sprite a) {
        this.hitEffect = a;
        if (this.hitEffect != null) {
            this.hitEffect.setFrame(0);
        }
    }

    /**
     * Picks the first slot whose value is 0. If all six are in use, barSlot stays 0 and slot 0 is
     * overwritten. Within this class only resetBars frees slots.
     */
    public final void rebuildBars() {
        if (this.hpChange != 0) {
            this.barSlot = 0;
            for (int i = 0; i < this.barValues.length; i++) {
                if (this.barValues[i] == 0) {
                    this.barSlot = i;
                    break;
                }
            }
            this.barValues[this.barSlot] = this.hpChange;
            this.barTrail[this.barSlot] = new int[16];
            this.barTrailOffsets[this.barSlot] = new int[16];
            for (int i = 0; i < this.barTrail[this.barSlot].length; i++) {
                // The trail starts 20 pixels left of the anchor and two thirds of the collision
                // size above it. Example: baseY 200 and size 30 give a start y of 180 and points
                // 180, 177, and so on up to 135 for the sixteenth point.
                this.barX[this.barSlot] = this.baseX + this.spriteOffX - 20;
                this.barY[this.barSlot] = this.baseY + this.spriteOffY - (getCollisionSize() << 1) / 3;
                this.barTrail[this.barSlot][i] = (this.barY[this.barSlot] - i * 3);
                this.barTrailOffsets[this.barSlot][i] = 0;
            }
            this.ringTimer = 15;
        }
    }
}
