/**
 * The pieces (items) of the slot bars. Types 0..19 are four groups of five levels that act on
 * the fighters (group 0 strikes, 1 heals, 2 stuns, 3 drains); their category is the group's first
 * type, and using one plays the group's animation over the user's portrait. Types 20..48 act on
 * the board; their category is the type itself. Each piece costs the amounts in pieceStats from
 * the user's four gauges.
 */
public final class Pieces {
    /** The player's slots; the same array as ItemMenu.cells. -1 = empty. */
    public static byte[] playerSlots = ItemMenu.cells;
    /** The opponent's slots. -1 = empty. */
    public static byte[] opponentSlots = new byte[] {-1, -1, -1, -1};
    public static short[][] pieceStats = new short[49][4];
    /** The piece whose animation state 11 plays; always below 20. */
    public static int activePiece;
    /** The highlighted slot of the player's bar. */
    public static int selectedSlot;

    /** What a board piece (type - 20) does: the gameState choose returns, and its argument. */
    static final byte[] KIND = {5, 5, 5, 5, 5, 5, 5, 18, 18, 18, 18, 8, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5};
    /** Purge (5): the kind removed. Blast (18): the shape. Convert (3): from << 4 | to. */
    static final byte[] ARG = {1, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 0, 0x13, 0x14, 0x15, 0x16, 0x31, 0x41, 0x51, 0x61, 0x38, 0x48, 0x58, 0x68, 0x37, 0x47, 0x57, 0x67, 2};

    static {
        for (int t = 0; t < 49; t++) {
            if (t < 20) {
                int g = t / 5;
                int l = t % 5;
                pieceStats[t][g] = (short) (g == 2 ? 7 + 3 * l : 4 + g + 2 * l);
            } else {
                pieceStats[t][t & 3] = (short) (KIND[t - 20] == 3 ? 6 + (t % 3) * 2 : 8 + (t % 3) * 2);
            }
        }
    }

    /** The gameState a piece leads to: 11 for types 0..19, else its board action. */
    static int kindOf(int type) {
        return type < 20 ? 11 : KIND[type - 20];
    }

    /** Strength of a fighter piece: damage, healing, turns stunned or damage per turn. */
    static int power(int type) {
        int l = type % 5;
        switch (type / 5) {
            case 0: return 5 + 3 * l;
            case 1: return 8 + 4 * l;
            case 2: return 1 + l / 2;
            default: return 2 + l;
        }
    }

    public static int getCategory(int type) {
        return type < 0 || type >= 20 ? type : type / 5 * 5;
    }

    /** Number shown on the player's slot, -1 for none. */
    public static int getChargeValue(byte type) {
        return type < 20 ? power(type) : -1;
    }

    /** True when the player's gauges pay for the piece. */
    public static boolean isReady(byte type) {
        return affordable(type, BattleStats.params);
    }

    static boolean affordable(int type, short[] s) {
        for (int j = 0; j < 4; j++) {
            if (s[j + 2] < pieceStats[type][j]) return false;
        }
        return true;
    }
}
