package unnamed;

/**
 * Flow state shared with the paid-offer screen: phase is set to 2 when an offer ends, and the
 * offer types in codes are shown with the matching label of labels before their note.
 */
public final class GameFlow {
    /** Kept with the offer flags in the message store. */
    public int score;
    public static int phase;
    public static int[] codes = {2, 3, 4, 5, 6, 7, 8};
    /**
     * labels[i] belongs to codes[i], so both arrays must keep the same length and order.
     */
    public static String[] labels = {"购买银两：", "购买经验：", "购买双倍：", "神兵套装：", "完美炼器：", "降妖伏魔：", "原地复活："};
}
