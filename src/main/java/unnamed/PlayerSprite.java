package unnamed;

/**
 * The player on the field map: an NpcSprite moved by the keys (Battle.handleInput) instead of a
 * script, with the values the save keeps.
 */
public final class PlayerSprite extends NpcSprite {
    /** Sprite and image of the player, saved with the game. */
    public static String spritePath = NpcSprite.SPRITE_PATH;
    public static String imagePath = NpcSprite.IMAGE_PATH;
    /**
     * These names belong to one player and are separate from the static paths every PlayerSprite
     * shares.
     */
    public String spriteName;
    public String imageName;
    /** 0 while the player is free; 1 while a dialog, a scene or a map change holds it. */
    public int state;
    public int exp;
    public int gold;

    /** Starts facing down, as its first action (0) shows it. */
    public PlayerSprite() {
        this.facing = 1;
    }

    /**
     * Stored as given, with no range check.
     */
    public final void setExp(int exp) {
        this.exp = exp;
    }

    public final void setGold(int gold) {
        this.gold = gold;
    }
}
