/*
 * Base state for a skill effect on the battle screen: a position, a main action sprite, optional
 * effect and look sprites, and flags that drive its life. update advances the action each tick
 * unless the screen is paused. draw, called separately, first burns off delayTicks, then queues
 * the action at a depth chosen by priority, and ends the effect once a pending end meets a
 * finished animation. Subclasses may override setAction, update and draw.
 */
package unnamed;

public abstract class SkillEffect {
    public int posX;
    public int posY;
    public boolean stopped;
    public byte layer;
    public byte hitWidth;
    public byte hitHeight;
    public int offsetX;
    public int offsetY;
    public byte direction;
    public boolean mirrored;
    public byte facing;
    public boolean noCollision;
    public Sprite action;
    public String effectName;
    public String effectVariant;
    public Sprite effectAction;
    public Sprite lookAction;
    public int frameDelay;
    public int frameRepeat;
    public boolean animating;
    public boolean finished;
    public boolean pendingEnd;
    public byte actionIndex;
    public byte nextAction;
    public byte delayTicks;
    public byte effectIndex;
    public byte lookIndex;
    public byte lookStep;
    public byte phase;
    public int holdFrames;
    public int repeatCount;
    public int moveDelta;
    public int priority;
    public String lookName;
    public String lookVariant;
    public boolean hasLook;
    public boolean visible;

    public SkillEffect() {
        stopped = false;
        // hitWidth and hitHeight start at 10, and the indices start at -1, which stands for "none set".
        hitWidth = 10;
        hitHeight = 10;
        direction = -1;
        noCollision = false;
        frameDelay = 0;
        frameRepeat = 0;
        animating = true;
        finished = false;
        pendingEnd = false;
        effectIndex = -1;
        lookIndex = -1;
        lookStep = -1;
        phase = 0;
        holdFrames = 0;
        hasLook = false;
        visible = true;
    }

    public final void setEffectFrame(int frameIndex) {
        if (effectAction != null) {
            effectAction.setActionIndex(frameIndex);
        } else {
            DebugLog.log("seteffAction wrong: null");
        }
    }

    public final void setFrameTiming(int delay, int repeat) {
        frameDelay = delay;
        frameRepeat = repeat;
    }

    public final void setOffset(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void setLookOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setAction(Sprite sprite) {
        action = sprite;
    }

    /**
     * An index at or past the action count is ignored entirely, and an index equal to the current
     * one returns without updating actionIndex; with a null action the index is still recorded.
     */
    public final void setActionIndex(int index) {
        if (action != null) {
            if (index >= action.getActionCount()) {
                return;
            }
            if (action.getActionIndex() == index) {
                return;
            }
            action.setActionIndex(index);
        }
        actionIndex = (byte) index;
    }

    public void update() {
        if (ScreenCanvas.paused) {
            return;
        }
        if (animating && action != null) {
            action.advance();
        }
    }

    public void draw(int x, int y) {
        if (finished) {
            return;
        }
        // The delay counts draw calls, not update calls, and nothing is drawn while it runs.
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }
        if (animating && action != null) {
            // Priority 0 gives depth 2000, 1 gives -1, a priority above y is used as is, otherwise
            // y - priority; at y 300, priority 50 gives 250 and priority 400 gives 400.
            if (priority == 0) {
                action.draw(x, y, 2000);
            } else if (priority == 1) {
                action.draw(x, y, -1);
            } else if (priority > y) {
                action.draw(x, y, priority);
            } else {
                action.draw(x, y, y - priority);
            }
            // A pending end waits for the animation to finish, then switches to nextAction or
            // marks the effect finished so later draws return at once; the constructor leaves
            // nextAction at 0, not -1.
            if (pendingEnd && action.isFinished()) {
                if (nextAction != -1) {
                    action.setActionIndex(nextAction);
                } else {
                    finished = true;
                }
                pendingEnd = false;
            }
        }
    }

    public final void setLook(String lookKey, String lookType) {
        lookName = lookKey;
        lookVariant = lookType;
        // A null look name clears the look; otherwise the sprite is fetched from DrawQueue by name
        // and variant.
        if (lookName == null) {
            lookAction = null;
            hasLook = false;
            return;
        }
        hasLook = true;
        lookAction = DrawQueue.getSprite(lookName, lookVariant);
    }

    /**
     * lookStep records the code only when a look sprite exists; otherwise the call only logs.
     */
    public final void setLookIndex(int lookCode) {
        if (lookAction != null) {
            lookStep = (byte) lookCode;
            lookAction.setActionIndex(lookCode);
        } else {
            DebugLog.log("setLookAction wrong: null");
        }
    }
}
