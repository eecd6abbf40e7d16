import java.util.Random;

// Pauses between pieces of work, and random numbers.
public final class Pacer {
    private static final Random RANDOM = new Random();

    // Gives the other threads time between loading steps.
    public static void pace(long ms) {
        sleep(ms);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // lo <= result < hi
    public static int random(int lo, int hi) {
        return lo + (RANDOM.nextInt() >>> 1) % (hi - lo);
    }
}
