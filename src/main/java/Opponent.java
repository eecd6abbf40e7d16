/**
 * The computer side. Each call of nextPick in state 10 either keeps thinking (-1, outcome 0),
 * uses one of its pieces (-1, outcome = the gameState ItemMenu.choose gave: 11, 18 or 5), or
 * returns the index in pairs of the swap it makes. It swaps only where a line forms, preferring
 * lines that hit the player, fill the gauges its pieces need, or earn another move.
 */
public final class Opponent {
    /** {x1, y1, x2, y2} of each swap found. */
    public static int[][] pairs = new int[112][4];
    public static int outcome;
    /** Set by GameBoard.isInLine: 0 when the line found is 4 or longer (another move), else 1. */
    public static int mode = 1;
    /** Ticks spent thinking on this move. */
    static int think;

    public static void reset() {
        mode = 1;
        outcome = 0;
        think = 0;
    }

    /** Worth of a line of value v for the opponent. */
    private static int worth(int v) {
        if (v == 0 || v == 1) return 6;
        if (v >= 3 && v <= 6) {
            // a gauge the opponent's pieces use and that is not full
            for (int i = 0; i < 4; i++) {
                int t = Pieces.opponentSlots[i];
                if (t >= 0 && Pieces.pieceStats[t][v - 3] > 0 && BattleStats.opponentParams[v - 1] < BattleStats.opponentParams[v + 3]) return 5;
            }
            return 2;
        }
        return 3;
    }

    public static int nextPick() {
        outcome = 0;
        if (++think < 12) {
            return -1;
        }
        think = 0;
        // a piece it can pay for is used a third of the time
        for (int i = 0; i < BattleStats.opponentParams[18]; i++) {
            int t = Pieces.opponentSlots[i];
            if (t >= 0 && Pieces.affordable(t, BattleStats.opponentParams) && GameBoard.rand(3) == 0) {
                outcome = ItemMenu.choose(t, false);
                return -1;
            }
        }
        int n = 0;
        int best = -1;
        int bestScore = -1;
        for (int y = 0; y < GameBoard.rows; y++) {
            for (int x = 0; x < GameBoard.cols; x++) {
                for (int d = 0; d < 2; d++) {
                    int x2 = x + 1 - d;
                    int y2 = y + d;
                    if (x2 >= GameBoard.cols || y2 >= GameBoard.rows) continue;
                    int len = GameBoard.swapGain(x, y, x2, y2);
                    if (len < 3) continue;
                    // the value that lands in a line decides the worth
                    GameBoard.moveBetween(x, y, x2, y2);
                    int v = GameBoard.lineAt(x, y, false) >= 3 ? GameBoard.cells[y][x] : GameBoard.cells[y2][x2];
                    GameBoard.moveBetween(x, y, x2, y2);
                    // weaker opponents (low tier) often miss the best swap
                    int score = worth(v == 2 ? 3 : v) * len + (len >= 4 ? 20 : 0) + GameBoard.rand(4 + 30 / (1 + BattleStats.opponentParams[12]));
                    pairs[n][0] = x;
                    pairs[n][1] = y;
                    pairs[n][2] = x2;
                    pairs[n][3] = y2;
                    if (score > bestScore) {
                        bestScore = score;
                        best = n;
                    }
                    n++;
                }
            }
        }
        return best;
    }
}
