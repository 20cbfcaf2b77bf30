package unnamed;

/**
 * Key state shared by all screens. ScreenCanvas writes keyMask (held keys, bit 0 set while no key
 * is held) and pendingKeys (keys pressed since the last frame); update turns the pending keys into
 * lastKey once a frame, so a press is seen by exactly one frame even when it is released at once.
 */
public final class KeyState {

    /**
     * Bit i stands for keyCodes[i]: 1-10 the digits '0'..'9', 11 '*', 12 '#', 13-19 the absolute
     * values of up, down, left, right, fire, left soft and right soft.
     */
    public static int[] keyCodes = {
        0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Bit 0 is set because no key is held before the first key event.
     */
    public static int keyMask = 1;
    public static int pendingKeys;
    /** Keys pressed this frame; a screen may clear it to use the press up. */
    public static int lastKey;

    /** Called once a frame, before the screens read their keys. */
    public static void update() {
        // Copying before clearing lets each press made between frames reach lastKey for exactly
        // this frame.
        lastKey = pendingKeys;
        pendingKeys = 0;
    }

    /** True in the frame after one of the masked keys went down. */
    public static boolean isPressed(int mask) {
        return (lastKey & mask) != 0;
    }

    /** True in every frame while one of the masked keys is held, and in the frame of a press. */
    public static boolean isHeld(int mask) {
        // Adding lastKey makes a key released within the same frame still count as held.
        return ((keyMask | lastKey) & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return lastKey != 0;
    }
}
