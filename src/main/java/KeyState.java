// Key bits: 256 up, 128 down, 64 left, 32 right, 16 fire, 8388608 left soft, 16777216 right
// soft, 2048/8192/131072/524288 extra commands, 2097152 pause. Key events collect new presses
// in latch; each game tick hands them over as pressed (beginTick) and drops them (endTick).
public final class KeyState {
    private static final int SOFT = 8388608 | 16777216;
    public static int pressed; // keys newly pressed this tick
    public static int latch;   // presses not yet handed to a tick
    private static int held;   // keys down now
    static int softLabels;     // soft-key labels: 1 select, 2 back, 4 ok, 8 in-match
    public static char[] labelOk;
    public static char[] labelBack;
    public static char[] labelSelect;
    public static char[] labelCancel;
    public static char[] labelEmpty;

    static synchronized void press(int bits) {
        latch |= bits;
        held |= bits;
    }

    static synchronized void release(int bits) {
        held &= ~bits;
    }

    static synchronized void beginTick() {
        pressed = latch;
        latch = 0;
    }

    static void endTick() {
        pressed = 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    // Held keys; the soft keys count once per press, as they are commands.
    public static boolean isHeld(int mask) {
        return ((held & ~SOFT | pressed) & mask) != 0;
    }

    public static synchronized void clear() {
        pressed = latch = held = 0;
    }

    public static synchronized void clear(int mask) {
        pressed &= ~mask;
        latch &= ~mask;
        held &= ~mask;
    }

    public static void setState(int labels) {
        softLabels = labels;
    }
}
