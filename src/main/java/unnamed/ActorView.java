package unnamed;

/**
 * Wraps its own Sprite built from the one passed in, positioned by an offset.
 */
public final class ActorView {
    Sprite action;
    int offsetX;
    int offsetY;
    byte shadowLayer;
    byte glowLayer;
    byte tintLayer;
    private Battler target;
    int zOrder;
    /** Ticks before the effect starts; while positive it neither plays nor draws. */
    int startDelay;
    /** Movement per tick. */
    int dx;
    int dy;
    /** Ticks the effect stays after its action has finished. */
    int linger;

    public ActorView(Sprite sprite) {
        action = new Sprite(sprite);
    }

    public final void playAction(int act) {
        if (action != null) {
            action.setActionIndex(act);
        }
    }

    /**
     * A null battler clears the target but leaves the previous offset in place.
     */
    public final void setTarget(Battler battler) {
        target = battler;
        if (target != null) {
            // Anchor at the target's x and half its sprite height above its y.
            offsetX = target.getPosX();
            offsetY = target.getPosY() - target.actorSprite.getHeight() / 2;
        }
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setStartDelay(int ticks) {
        startDelay = ticks;
    }
}
