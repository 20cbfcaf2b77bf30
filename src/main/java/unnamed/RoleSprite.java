/*
 * Loads one battle unit's sprites, stats and attack slots from a row of the shared role table,
 * then places it on screen, animates it each tick, draws it and picks its actions. loadRole must
 * run first, because layout reads the name and model it sets, and onUpdate and randomAttack index
 * animIndices and the attack slots it fills. onUpdate drives a per-state animation machine through
 * stepPhase, waitTicks, statusMarker and hitIndex. onDraw counts down the move and bias timers,
 * applies each pending change once, and queues the sprite at a depth. randomAttack fills the skill
 * queue and hands targets to the battle canvas. release drops the unit's references.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

/**
 * Battle unit whose data is loaded from the role database
 * (/gamedb/role.db).
 */
public final class RoleSprite extends Battler {

    private String spriteName;
    private String spritePath;
    /**
     * loadRole fills both slot pairs from a single number as {value / 100, value % 100}, so 1203
     * gives {12, 3}; randomAttack treats a 0 entry as empty.
     */
    private int[] attackSlots;         // 攻击栏1
    private int[] attackSlotsAlt;      // 攻击栏2
    
    /**
     * Read from role column 4.
     */
    int gold;
    /**
     * randomAttack picks hero targets from this array, so it must be set before that call; release
     * sets it to null.
     */
    Hero[] livingHeroes;
    /**
     * Target pool for skills of target type 3 that hit one target.
     */
    RoleSprite[] allies;
    /**
     * layout sets this to baseY minus (collision size + 2); it is passed to queueSprite when the
     * unit has no sprite.
     */
    private int healthBarX;
    /**
     * layout sets this to collision size + 4; state 8 overwrites it, setting 1 once the death
     * animation has finished.
     */
    private int healthBarWidth;
    public int speed;
    /**
     * Entry 0 is the resting action, entry 1 the state-5 move, entry 2 the state-3 hit reaction
     * and entry 3 the state 1 and 2 action; the array stays empty until loadRole fills it.
     */
    private int[] animIndices = new int[0];
    private Sprite dieSprite;
    /**
     * Actions that state 5 plays in order, one per finished animation; when the array is empty,
     * state 5 uses the four-step move instead.
     */
    private byte[] hitAnimFrames = new byte[0];
    /**
     * The first entry is the state-13 action; when the array is empty, state 13 plays
     * animIndices[0].
     */
    private byte[] specialFrames = new byte[0];
    /**
     * Index of the next hitAnimFrames entry; state 5 resets it to 0 after the last entry.
     */
    private byte hitIndex;
    /**
     * Shared by every instance and loaded on the first lookupRole call.
     */
    public static ResourceTable roleDb;
    String roleName;
    /**
     * A rank of 99 multiplies HP by ten in loadRole.
     */
    int rank;
    int exp;
    int reach;
    int curLevel;
    int speedBase;
    String dropTable;
    int lineupSlot;
    /**
     * Zero draws at fixed depth 2000; any other value draws at baseY + offsetY - layerOffset.
     */
    int layerOffset;
    int attackChance;
    int armor;

    /**
     * Creates a RoleSprite with an empty skill queue and unit type 2.
     */
    public RoleSprite() {
        // Starts with an empty skill queue, which randomAttack refills through loadSkill.
        pathSteps = new int[0];
        skillQueue = new Vector<>();
        kind = 2;
    }

    /**
     * Loads a role from the role database: sprites, stats, animation
     * indices and attack slots.
     *
     * @param roleId role id, used as the lookup key
     */
    public final void loadRole(int roleId) {
        // The id is also the row key: id 7 looks up the row "7", and the columns read are 11 and
        // 12 for the sprite, 19 for the name.
        this.stateId = roleId;
        String roleKey = String.valueOf(roleId);
        spriteName = lookupRole(roleKey, 11);
        spritePath = lookupRole(roleKey, 12);
        name = lookupRole(roleKey, 19);
        // Animation indices from role.db col 18
        animIndices = UiUtil.parseIntArray(UiUtil.splitByChar(lookupRole(roleKey, 18), ','));
        // Some element types use fixed animation indices
        if (name != null) {
            // findIndex is called again for each branch; a name that matches none of 14, 10 or 13
            // keeps the column-18 indices.
            if (DrawQueue.findIndex(name) == 14) {
                animIndices = new int[]{1, 1, 2, 3};
                hitAnimFrames = new byte[]{4, 1};
                specialFrames = new byte[]{0};
            } else if (DrawQueue.findIndex(name) == 10) {
                animIndices = new int[]{0, 2, 4, 2};
                specialFrames = new byte[]{0};
            } else if (DrawQueue.findIndex(name) == 13) {
                animIndices = new int[]{0, 1, 3, 2};
            }
        }
        // Load the battle sprite and the death sprite
        this.actorSprite = DrawQueue.getSprite(spriteName + ".sprite", spritePath);
        this.dieSprite = DrawQueue.getSprite("/fightUI/die.sprite",
            "/fightUI/die.png");
        // Read core stats from role.db
        roleName = lookupRole(roleKey, 1);
        // Integer.parseInt throws NumberFormatException when a column is not a number, or when
        // lookupRole returns null for an unknown key.
        maxHp = Integer.parseInt(lookupRole(roleKey, 5));
        curHp = maxHp;
        // curMp takes maxMp as it stands before this load. Rank 99 then multiplies the HP by 10.
        curMp = maxMp;
        rank = Integer.parseInt(lookupRole(roleKey, 2));
        // For example, column-5 HP 500 becomes maxHp and curHp 5000.
        if (rank == 99) {
            maxHp *= 10; curHp = maxHp;
        }
        exp = Integer.parseInt(lookupRole(roleKey, 10));
        attackPower = Integer.parseInt(lookupRole(roleKey, 6));
        defense = Integer.parseInt(lookupRole(roleKey, 7));
        hitRate = Integer.parseInt(lookupRole(roleKey, 16));
        reach = Integer.parseInt(lookupRole(roleKey, 17));
        knockback = Integer.parseInt(lookupRole(roleKey, 8));
        level = Integer.parseInt(lookupRole(roleKey, 9));
        // curLevel starts equal to level.
        curLevel = level;
        speedBase = 0;
        // Columns 15 and 8 are parsed here without being stored
        Integer.parseInt(lookupRole(roleKey, 15));
        attackRange = Integer.parseInt(lookupRole(roleKey, 13));
        Integer.parseInt(lookupRole(roleKey, 8));
        gold = Integer.parseInt(lookupRole(roleKey, 4));
        dropTable = lookupRole(roleKey, 20);
        speed = Integer.parseInt(lookupRole(roleKey, 3));
        // Column 3 seeds the turn value and the base turn value, as Hero's fixed 40 does.
        turnValue = speed;
        baseTurnValue = speed;
        baseDefense = Integer.parseInt(lookupRole(roleKey, 21));
        agility = Integer.parseInt(lookupRole(roleKey, 22));

        // Columns 14 and 15 each pack two slot ids: 1203 splits into 12 and 3, and 5 splits into 0
        // and 5.
        int a1 = Integer.parseInt(lookupRole(roleKey, 14));
        int a2 = Integer.parseInt(lookupRole(roleKey, 15));
        attackSlots = new int[]{a1 / 100, a1 % 100};
        attackSlotsAlt = new int[]{a2 / 100, a2 % 100};
    }

    /**
     * Returns the reach stat.
     *
     * @return reach stat value
     */
    public final int getAttack() {
        // Returns reach, taken from column 17, and not attackPower.
        return reach;
    }

    /**
     * Places the unit on screen by lineup slot and layout side, then
     * caches its anchor point and bar values.
     *
     * @param slot  lineup slot
     * @param side  layout set (1, 2 or 3)
     */
    public final void layout(int slot, int side) {
        // lineupSlot is stored before setModel so the model id below reflects this role's name.
        lineupSlot = slot;
        setModel(name);
        // With width 240, rightHalf is 120 + 48 - 3 = 165; with height 320, py is 160 - 16 = 144.
        int rightHalf = ScreenCanvas.canvasWidth / 2 + ScreenCanvas.canvasWidth / 5 - 3;
        int py = ScreenCanvas.canvasHeight / 2 - ScreenCanvas.canvasHeight / 20;
        // Side 1 places a single unit; models 14 and 3 sit 30 lower and model 10 sits 30 further
        // right.
        if (side == 1) {
            if (getModelId() == 14 || getModelId() == 3) {
                setPosition(rightHalf + 20, py + 40 + 30);
            } else if (getModelId() == 10) {
                setPosition(rightHalf + 20 + 30, py + 40);
            } else {
                setPosition(rightHalf + 20, py + 40);
            }
        } else if (side == 2) {
            // Side 2 handles only slots 3 and 4; any other slot keeps its current position.
            if (slot == 3) {
                setPosition(rightHalf + 10, py + 20);
            } else if (slot == 4) {
                setPosition(rightHalf + 20 + 10, py + 40 + 20);
            }
        } else if (side == 3) {
            // Side 3 steps each slot 20 right and 40 down: with the numbers above, slot 3 is at
            // (165,144), slot 4 at (185,184) and slot 5 at (205,224).
            if (slot == 3) {
                setPosition(rightHalf, py);
            } else if (slot == 4) {
                setPosition(rightHalf + 20, py + 40);
            } else if (slot == 5) {
                setPosition(rightHalf + 20 + 20, py + 40 + 40);
            }
        }
        // baseX and baseY are the anchor that onDraw adds offsetX, offsetY and shakeX to.
        baseX = getPosX();
        baseY = getPosY();
        healthBarX = baseY - (getCollisionSize() + 2);
        healthBarWidth = getCollisionSize() + 4;
        rebuildBars();
        UiUtil.randomRange(0, 20);
    }

    /**
     * Per-frame logic update: advances the sprites, the timers and the
     * state machine.
     */
    public final void onUpdate() {
        if (actorSprite != null) {
            // The skill effect advances only in states 1 and 2, the same states in which onDraw
            // draws it.
            if (skillEffect != null
                    && (state == 1 || state == 2)) {
                skillEffect.advance();
            }
            actorSprite.advance();
        }
        // When this timer reaches 0, onDraw resets the modifiers.
        if (modifierTimer > 0) {
            modifierTimer--;
        }
        if (hitFrames != null) {
            // statusMarker -1 means the hit sequence has not started, so the first delay is loaded.
            if (statusMarker == -1) {
                statusMarker = 0;
                waitTicks = hitFrames[statusMarker];
            }
        }
        // waitTicks decrements only while positive, so -1 stays put and marks no pending wait for
        // state 3.
        if (waitTicks > 0) {
            waitTicks--;
        }
        switch (state) {
              // States 1 and 2 start action animIndices[3] on their first tick and return to rest
              // at frame index 0 when it finishes; model 10 instead runs a fixed 15-tick dash.
              case 1:
                stepPhase++;
                if (stepPhase == 1) {
                    actorSprite.setActionIndex(animIndices[3]);
                }
                if (getModelId() == 10) {
                    // Model 10 jumps to the far edge at tick 10 and then steps back
                    // (baseX-width)/5 per tick. E.g. baseX 165 on width 240 gives -15 per tick,
                    // until tick 15 resets.
                    if (stepPhase == 10) {
                        // The offset moves the drawn point to the right edge, since baseX +
                        // offsetX equals canvasWidth.
                        offsetX = ScreenCanvas.canvasWidth - baseX;
                        setDirection(((baseX - ScreenCanvas.canvasWidth) / 5), 0);
                    }
                    if (stepPhase == 15) {
                        actorSprite.setActionIndex(animIndices[0]);
                        resetModifiers();
                        setFrameIndex(0);
                        stepPhase = 0;

                        // A hit queued during the dash is taken right after the reset: frame index
                        // 3 with a 2-tick wait.
                        if (pendingHit) {
                            pendingHit = false;
                            waitTicks = 2;
                            setFrameIndex(3);
                        }
                    }
                    // Model 10 moves every tick of its dash, by whatever direction is currently
                    // set.
                    moveBy(directionX, directionY);
                    break;
                }
                // Other models stay in this state until the sprite reports its action finished.
                if (actorSprite.isFinished()) {
                    actorSprite.setActionIndex(animIndices[0]);
                    resetModifiers();
                    setFrameIndex(0);
                    stepPhase = 0;
                }
                break;
              case 2:
                stepPhase++;
                if (stepPhase == 1) {
                    actorSprite.setActionIndex(animIndices[3]);
                }
                if (getModelId() == 10) {
                    if (stepPhase == 10) {
                        offsetX = ScreenCanvas.canvasWidth - baseX;
                        setDirection(((baseX - ScreenCanvas.canvasWidth) / 5), 0);
                    }
                    if (stepPhase == 15) {
                        actorSprite.setActionIndex(animIndices[0]);
                        resetModifiers();
                        setFrameIndex(0);
                        stepPhase = 0;

                        if (pendingHit) {
                            pendingHit = false;
                            waitTicks = 2;
                            setFrameIndex(3);
                        }
                    }
                    moveBy(directionX, directionY);
                    break;
                }
                if (actorSprite.isFinished()) {
                    setFrameIndex(0);
                    resetModifiers();
                    actorSprite.setActionIndex(animIndices[0]);
                    stepPhase = 0;
                }
                break;
              case 3:
                // While shifted, the hit reaction is cancelled and the unit returns straight to
                // rest.
                if (shifted) {
                    setFrameIndex(0);
                    stepPhase = 0;
                     actorSprite.setActionIndex(animIndices[0]);
                     break;
                }
                // When the wait reaches 0, the hit action starts; setting -1 stops it from
                // restarting on the next tick.
                if (waitTicks == 0) {
                    actorSprite.setActionIndex(animIndices[2]);
                    waitTicks = -1;
                }
                // On frame 2 of the hit action, the number effect is queued: the per-hit
                // animWeights entry during a multi-hit sequence, otherwise the pending HP change,
                // which is then zeroed so it shows once.
                if (actorSprite.getActionIndex() == animIndices[2]
                        && actorSprite.getFrame() == 2) {
                    if (animWeights != null
                            && statusMarker != -1) {
                        queueEffect((baseX - 20),
                                (baseY - getCollisionSize() / 2), animWeights[statusMarker]);
                    } else if (getHpChange() != 0) {
                        queueEffect((baseX - 20),
                                (baseY - getCollisionSize() / 2),
                                getHpChange());
                        setHpChange(0);
                    }
                }
                if (actorSprite.isFinished()
                        && actorSprite.getActionIndex() == animIndices[2]) {
                    // For example, with hitFrames {3,4} the unit waits 3 ticks, plays the hit,
                    // rests 4 ticks, plays it again, then ends at the last entry; a zero entry
                    // leaves waitTicks at -1 and ends the sequence at once.
                    if (hitFrames != null) {
                        if (statusMarker
                                < hitFrames.length - 1) {
                            statusMarker++;
                            if (hitFrames[statusMarker] > 0) {
                                waitTicks
                                        = hitFrames[statusMarker];
                                actorSprite
                                        .setActionIndex(animIndices[0]);
                            }
                        } else {
                            waitTicks = -1;
                        }
                    }
                    // waitTicks is -1 here when the sequence is over, and also when hitFrames is
                    // null, since the hit start set it to -1.
                    if (waitTicks == -1) {
                        // A unit at or below 0 HP goes to frame index 8 with its buffs cleared
                        // instead of returning to rest.
                        if (getCurHp() <= 0) {
                            setFrameIndex(8);
                            clearBuffs();
                        } else {
                            setFrameIndex(0);
                            stepPhase = 0;
                            actorSprite.setActionIndex(animIndices[0]);
                        }
                        resetModifiers();
                    }
                }
                break;
              case 5:
                stepPhase++;
                // hitIndex walks hitAnimFrames one entry per finished animation, moving half of
                // rangeX between entries. It is reset to 0 after the last entry.
                if (hitAnimFrames.length != 0) {
                    // stepPhase returns to 0 after each finished entry, so the next tick starts
                    // the next entry.
                    if (stepPhase == 1) {
                        if (hitAnimFrames.length
                                > hitIndex) {
                            actorSprite
                              .setActionIndex(hitAnimFrames[hitIndex]);
                        }
                        hitIndex++;
                    }

                    if (actorSprite.isFinished()) {
                        if (hitAnimFrames.length
                                > hitIndex) {
                            stepPhase = 0;
                            // Between entries the unit moves half of rangeX but the whole of
                            // rangeY.
                            moveBy((rangeX / 2),
                                    rangeY);
                        } else {
                            actorSprite.setActionIndex(animIndices[0]);
                            setFrameIndex(0);
                            stepPhase = 0;
                            hitIndex = 0;
                        }
                    }
                } else {
                    // On ticks 1 to 4 the unit moves a quarter of rangeX and rangeY per tick; on
                    // tick 5 it returns to rest.
                    if (stepPhase == 1) {
                        actorSprite
                        .setActionIndex(animIndices[1]);
                    }
                    // Four quarter steps approximate rangeX, e.g. 10/4 gives 2, so the total is 8.
                    if (stepPhase <= 4) {
                        moveBy((rangeX / 4),
                                (rangeY / 4));
                    }

                    if (stepPhase > 4) {
                        actorSprite.setActionIndex(animIndices[0]);
                        setFrameIndex(0);
                        stepPhase = 0;
                    }
                }
                break;
            case 6:
                // Ticks 1 to 3 move back a quarter step with rangeY negated, and tick 4 ends the
                // state; rangeX 12 gives 3 per tick, 9 in total.
                stepPhase++;
                if (stepPhase == 1) {
                    actorSprite.setActionIndex(animIndices[0]);
                }
                if (stepPhase == 4) {
                    setFrameIndex(0);
                    stepPhase = 0;
                } else {
                    moveBy((rangeX / 4),
                            -(rangeY / 4));
                }
                break;
            case 7:
                // Buffs are cleared on every tick spent in state 7.
                clearBuffs();
                break;
            case 8:
                // Switch to the death sprite
                healthBarWidth = 0;
                if (healthBarWidth < 1) {
                    actorSprite = dieSprite;
                    clearBuffs();
                    actorSprite.setActionIndex(0);
                    // Once the death animation has finished, the sprite switches to action 1 at
                    // frame index 7.
                    if (actorSprite.isFinished()) {
                        setFrameIndex(7);
                        actorSprite.setActionIndex(1);
                        healthBarWidth = 1;
                    }
                }
                break;
              case 13:
                // State 13 plays specialFrames[0], or the resting action when specialFrames is
                // empty, and returns to rest when that action finishes.
                stepPhase++;
                if (stepPhase == 1) {
                    if (specialFrames.length != 0) {
                        actorSprite.setActionIndex(specialFrames[0]);
                    } else {
                        actorSprite.setActionIndex(animIndices[0]);
                    }
                }
                if (actorSprite.isFinished()) {
                    actorSprite.setActionIndex(animIndices[0]);
                    setFrameIndex(0);
                    stepPhase = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts down the move and bias timers, applies whichever reaches 0, then queues the sprite,
     * skill effect and buff icons for drawing.
     */
    public final void onDraw() {
        // Both timers decrement only while positive, so -1 means idle.
        if (moveTimer > 0) {
            moveTimer--;
        }
        if (biasTimer > 0) {
            biasTimer--;
        }
        // Modifiers are cleared once modifierTimer runs out, except during state 5 movement.
        if (modifierTimer <= 0 && state != 5) {
            resetModifiers();
        }
        // Move timer ran out: apply the pending move and clear the range
        if (moveTimer == 0) {
            moveTimer = -1;
            moveBy(rangeX, rangeY);
            setRange(0, 0);
        }
        // Bias timer ran out: apply the pending bias
        if (biasTimer == 0) {
            biasTimer = -1;
            addBias(scaleX, scaleY);
        }
        // A shifted unit is drawn 30 pixels to the right of its normal spot.
        if (shifted) {
            shakeX = 30;
        } else {
            shakeX = 0;
        }

        if (actorSprite != null) {
            // State 7 draws at the bare anchor, ignoring offsets and shake.
            if (state == 7) {
                actorSprite.draw((baseX),
                        (baseY), 2000);
            } else {
                if (skillEffect != null
                        && (state == 1 || state == 2)) {
                    skillEffect.draw(
                        (baseX + offsetX + shakeX),
                        (baseY + offsetY), 3000);
                }

                if (state != 1 && state != 2) {
                    if (DrawQueue.findIndex(name) == 10) {
                        layerOffset = 0;
                    }
                } else {
                    if (DrawQueue.findIndex(name) == 10) {
                        layerOffset = -2000;
                    }
                }

                // A non-zero offset draws at depth baseY+offsetY-layerOffset. Model 10 uses
                // -2000 only while in states 1 or 2.
                if (layerOffset != 0) {
                    actorSprite.draw(
                            (baseX + offsetX + shakeX),
                            (baseY + offsetY),
                            baseY + offsetY - layerOffset);
                } else {
                    actorSprite.draw(
                            (baseX + offsetX + shakeX),
                            (baseY + offsetY), 2000);
                }
                
                // An extra transformed sprite is queued at the same drawn point as the unit.
                DrawQueue.queueTransformedSprite(
                        159,
                        (baseX + offsetX + shakeX),
                        (baseY + offsetY), 3, 0, 10);
            }
        } else {
            // No sprite: draw the image instead
            if (imageName != null) {
                // Without a sprite, the image is looked up by name and drawn with the healthBarX
                // and healthBarWidth values from layout.
                short imageIndex = DrawQueue.findIndex(imageName);
                DrawQueue.queueSprite(
                        (imageIndex),
                        (baseX + offsetX + shakeX),
                           (baseY + offsetY),
                           0, healthBarX,
                           (ScreenCanvas.canvasWidth),
                           healthBarWidth, 33);
            }
        }

        updateEffects();

        // Draw status indicators when not in mode 1
        if (actorSprite != null && BeginMidlet.battleCanvas.getMode() != 1) {
            drawBuffIcons(
                    (baseX + offsetX + shakeX),
                    (baseY + offsetY - actorSprite.getHeight()) - 10);
        }
    }

    /**
     * Returns the last queued skill; on an empty queue, Vector.elementAt(-1) throws
     * ArrayIndexOutOfBoundsException.
     */
    private SkillTable peekAction() {
        int idx = skillQueue.size() - 1;
        return (SkillTable) skillQueue.elementAt(idx);
    }

    /**
     * Picks and triggers a random attack.
     *
     * 70% chance of using the primary attack slot. A non-zero slot
     * loads that skill and picks its targets from the skill's values;
     * otherwise a plain attack on one random hero is made.
     */
    public final void randomAttack() {
        // A pick below 70 out of 0 to 99 uses attackSlots; the rest use attackSlotsAlt.
        int pick = UiUtil.randomBelow(100);
        int aid = 0;
        if (pick < 70) {
            // 从攻击栏1中随机获取攻击动作
            pick = UiUtil.randomBelow(attackSlots.length);
            // A zero slot falls back to the first non-zero slot: with slots {0,7} and pick 0 the
            // result is 7; if every slot is 0, aid stays 0 and a plain attack is made.
            if (attackSlots[pick] == 0) {
                for (int k = 0; k < attackSlots.length; k++) {
                    if (attackSlots[k] != 0) {
                        pick = k;
                        break;
                    }
                }
            }
            aid = attackSlots[pick];
        } else {
            // 从攻击栏2中随机获取动作
            pick = UiUtil.randomBelow(attackSlotsAlt.length);
            if (attackSlotsAlt[pick] == 0) {
                for (int k = 0; k < attackSlotsAlt.length; k++) {
                    if (attackSlotsAlt[k] != 0) {
                        pick = k;
                        break;
                    }
                }
            }
            aid = attackSlotsAlt[pick];
        }
        if (aid != 0) {
            // Only the loaded skill stays queued, so getFirstSkill and peekAction agree.
            skillQueue.removeAllElements();
            loadSkill(aid);

            // Choose the targets of the loaded skill
            SkillTable act = peekAction();
            int targetCount = act.targetCount;
            Hero[] targets;

            int targetType = peekAction().targetType;
            switch (targetType) {
                case 0:
                    if (targetCount == 1) {
                        // one random hero
                        pick = UiUtil.randomBelow(livingHeroes.length);
                        BeginMidlet.battleCanvas.addTarget(livingHeroes[pick]);
                        break;
                    }
                    if (targetCount == 2) {
                        // two different random heroes
                        if (targetCount >= livingHeroes.length) {
                            BeginMidlet.battleCanvas.addTargetList(livingHeroes);
                            break;
                        }
                        targets = new Hero[2];
                        int last = -1;
                        for (int k = 0; k < targets.length; k++) {
                            // Each draw is repeated while it equals the previous pick, so the two
                            // targets differ.
                            do {
                                pick = UiUtil.randomBelow(livingHeroes.length);
                            } while (last == pick);
                            last = pick;
                            targets[k] = livingHeroes[pick];
                        }
                        BeginMidlet.battleCanvas.addTargetList(targets);
                        break;
                    }
                    // Any other target count for type 0 targets every living hero.
                    BeginMidlet.battleCanvas.addTargetList(livingHeroes);
                    break;
                case 1: // all heroes
                    BeginMidlet.battleCanvas.addTargetList(livingHeroes);
                    break;
                case 3: // one random ally
                    // Only targetCount 1 sets a target in this case. Other counts set none.
                    if (targetCount == 1) {
                        pick = UiUtil.randomBelow(allies.length);
                        BeginMidlet.battleCanvas.addTarget(allies[pick]);
                    }
                    break;
                default:
                    break;
            }

            // A skill action uses frame index 2 and a plain attack uses frame index 1, each after
            // clearStatus.
            clearStatus();
            setFrameIndex(2);
        } else {
            // Plain attack on one random hero
            BeginMidlet.battleCanvas
                    .addTarget(livingHeroes[UiUtil.randomBelow(livingHeroes.length)]);
            clearStatus();
            setFrameIndex(1);
        }
    }

    /**
     * Releases cached references.
     *
     * Sets {@code livingHeroes}, {@code allies}, {@code skillQueue},
     * {@code actorSprite}, {@code skillEffect} and {@code imageName} to
     * null after emptying the queue, replaces {@code effectQueue} with
     * an empty array, and calls {@link #resetBars()}.
     */
    public final void release() {
        // After this, skillQueue is null, so peekAction or randomAttack would throw
        // NullPointerException.
        this.livingHeroes = null;
        this.allies = null;
        // The queue is emptied before the reference is dropped.
        skillQueue.removeAllElements();
        this.skillQueue = null;
        this.actorSprite = null;
        this.skillEffect = null;
        this.imageName = null;
        this.effectQueue = new int[0];
        this.resetBars();
    }

    /**
     * Returns column col of the row whose key matches, or null for an unknown key; a col past the
     * row's end throws ArrayIndexOutOfBoundsException.
     */
    private static String lookupRole(String key, int col) {
        String[] rec = null;
        String result = null;
        if (roleDb == null) {
            try {
                roleDb = ResourceTable.load("/gamedb/role.db");
            } catch (Exception e) {
                // If loading fails, roleDb stays null and the getRowByKey call below throws
                // NullPointerException.
                e.printStackTrace();
            }
        }
        rec = roleDb.getRowByKey(key);
        if (rec != null) {
            result = rec[col];
        }
        return result;
    }
}
