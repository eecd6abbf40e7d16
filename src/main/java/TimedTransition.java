// Timers in slots: slot 0 times ScrollableMenu's images, slot 1 the splash steps.
public final class TimedTransition {
    private static final int[] duration = new int[2];
    private static final int[] elapsed = new int[2];
    private static final boolean[] running = new boolean[2];

    public static void reset() {
        for (int i = 0; i < 2; i++) {
            duration[i] = elapsed[i] = 0;
            running[i] = false;
        }
    }

    public static void start(int slot, int ms) {
        duration[slot] = ms;
        elapsed[slot] = 0;
        running[slot] = true;
    }

    // Adds dt; true once the slot's time is up.
    public static boolean tick(int slot, int dt) {
        return (elapsed[slot] += dt) >= duration[slot];
    }

    // Like tick, and a slot whose time is up stops.
    public static boolean advance(int slot, int dt) {
        if (tick(slot, dt)) {
            running[slot] = false;
            return true;
        }
        return false;
    }

    public static boolean isRunning() {
        return running[0];
    }
}
