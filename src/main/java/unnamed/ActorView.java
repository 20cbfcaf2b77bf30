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

    public ActorView(Sprite sprite) {
        action = new Sprite(sprite);
    }

    public final void playAction(int act) {
        if (action != null) {
            action.play(act);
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
            offsetY = target.getPosY() - target.actorSprite.getFrameHeight() / 2;
        }
    }

    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setActionFrame(int frame) {
        if (action != null) {
            action.setActionIndex(frame);
        }
    }
}
