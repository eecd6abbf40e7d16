/**
 * Remembers, for one check pass, which kind each wild cell (value 2) was matched as, so that
 * the vanish animation and the gains of that kind also apply to it. Cells pack as row << 4 | col.
 */
public final class MatchTracker {
    private static byte[] kindAt = new byte[128];

    /** Starts a check pass: no wild cell is matched yet. */
    public static void begin() {
        for (int i = 0; i < kindAt.length; i++) {
            kindAt[i] = -1;
        }
    }

    static void note(int row, int col, int kind) {
        kindAt[row << 4 | col] = (byte) kind;
    }

    /** The kind the wild cell at (row, col) was matched as in this pass, or -1. */
    public static int matchedKind(int row, int col) {
        return kindAt[row << 4 | col];
    }

    /** Load step of the match loaders. */
    public static void finish() {
        begin();
    }

    public static void resetAll() {
        begin();
    }
}
