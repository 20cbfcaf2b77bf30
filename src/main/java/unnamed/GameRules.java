package unnamed;

/**
 * Battle rules that a paid offer can change. The defaults are neutral.
 */
public final class GameRules {
    /** Set when the party may fight on after a defeat; a mode 0 battle clears it when it starts. */
    public static boolean resumeBattle;
    /** Multipliers for the experience and gold a won battle gives. */
    public static int expRate = 1;
    public static int goldRate = 1;
}
