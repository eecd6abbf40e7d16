/**
 * The player's item bar and the use of pieces by either side, plus the effects that act at the
 * start of a side's turn (states 14/15). Side 0 is the player (BattleStats.params), side 1 the
 * opponent (BattleStats.opponentParams).
 */
public final class ItemMenu {
    /** The player's four slots (piece types, -1 empty), also Pieces.playerSlots; saved with the campaign. */
    public static byte[] cells = new byte[] {-1, -1, -1, -1};
    /** The pieces the player owns, -1 = none; saved with the campaign. */
    public static byte[] queue = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int cursorRow;
    public static int cursorCol;

    /** Per side: damage per turn and turns left of up to four lasting effects. */
    private static int[][] effPower = new int[2][4];
    private static int[][] effTurns = new int[2][4];
    private static int[] effNext = new int[2];
    /** Shape of the targeting piece waiting for placeAt. */
    private static int pendingShape = -1;

    /**
     * Moves inside the bar (0 up, 1 down, 2 left, 3 right; left and right wrap over the unlocked
     * slots). Returns 2 when leaving upward and 3 when leaving downward, else 0.
     */
    public static int poll(int dir) {
        int n = Math.max(1, Math.min(BattleStats.params[18], 4));
        if (dir < 2) {
            cursorCol = 0;
            Pieces.selectedSlot = 0;
            return dir == 0 ? 2 : 3;
        }
        cursorCol = (cursorCol + (dir == 2 ? n - 1 : 1)) % n;
        Pieces.selectedSlot = cursorCol;
        return 0;
    }

    private static void unmark() {
        for (int y = 0; y < GameBoard.rows; y++) {
            for (int x = 0; x < GameBoard.cols; x++) {
                GameBoard.revealed[y][x] = false;
            }
        }
        MatchTracker.begin();
    }

    /**
     * Uses piece type for the player (byPlayer) or the opponent and returns the next gameState:
     * 11 fighter piece (already applied), 18 choose a cell for placeAt, 5 clear the marked cells,
     * 8 wipe the board, 3 re-check the changed cells. 0 when the slot is empty or the gauges do
     * not pay for it. The cost is taken from the user's gauges.
     */
    public static int choose(int type, boolean byPlayer) {
        short[] me = byPlayer ? BattleStats.params : BattleStats.opponentParams;
        short[] foe = byPlayer ? BattleStats.opponentParams : BattleStats.params;
        if (type < 0 || !Pieces.affordable(type, me)) {
            return 0;
        }
        for (int j = 0; j < 4; j++) {
            me[j + 2] -= Pieces.pieceStats[type][j];
        }
        PieceRenderer.startFlash(type);
        int kind = Pieces.kindOf(type);
        int side = byPlayer ? 0 : 1;
        if (kind == 11) {
            int p = Pieces.power(type);
            switch (type / 5) {
                case 0:
                    foe[0] = (short) Math.max(0, foe[0] - p);
                    break;
                case 1:
                    me[0] = (short) Math.min(me[1], me[0] + p);
                    break;
                case 2:
                    GameEngine.counters[1 - side] += p;
                    break;
                default:
                    // drains the foe's second gauge at its next turn start and hurts it each turn
                    GameEngine.gaugeDraining[1 - side] = true;
                    addEffect(1 - side, p, 3);
            }
            Pieces.activePiece = type;
            PanelData.setHighlight(side);
            return 11;
        }
        int arg = Pieces.ARG[type - 20];
        if (kind == 18) {
            pendingShape = arg;
            if (byPlayer) {
                // the cursor leaves the bar; GameEngine brings it back to slot 0, so the highlight goes there too
                cursorCol = Pieces.selectedSlot = 0;
            }
        } else if (kind == 5) {
            unmark();
            for (int y = 0; y < GameBoard.rows; y++) {
                for (int x = 0; x < GameBoard.cols; x++) {
                    if (GameBoard.kind(GameBoard.cells[y][x]) == arg) GameBoard.revealed[y][x] = true;
                }
            }
        } else if (kind == 3) {
            GameBoard.moveCount = 0;
            for (int y = 0; y < GameBoard.rows; y++) {
                for (int x = 0; x < GameBoard.cols; x++) {
                    if (GameBoard.kind(GameBoard.cells[y][x]) == arg >> 4) {
                        GameBoard.cells[y][x] = (byte) (arg & 15);
                        GameBoard.moveCells[GameBoard.moveCount++] = GameBoard.cellIndex(y, x);
                    }
                }
            }
        }
        return kind;
    }

    /**
     * Marks the cells hit by the waiting targeting piece at column x, row y: shape 0 the 3x3
     * block, 1 the row, 2 the column, 3 row and column.
     */
    public static void placeAt(int x, int y) {
        unmark();
        for (int r = 0; r < GameBoard.rows; r++) {
            for (int c = 0; c < GameBoard.cols; c++) {
                int dx = Math.abs(c - x);
                int dy = Math.abs(r - y);
                boolean hit;
                switch (pendingShape) {
                    case 0: hit = dx <= 1 && dy <= 1; break;
                    case 1: hit = dy == 0; break;
                    case 2: hit = dx == 0; break;
                    default: hit = dx == 0 || dy == 0;
                }
                GameBoard.revealed[r][c] = hit;
            }
        }
        pendingShape = -1;
    }

    private static void addEffect(int side, int power, int turns) {
        int i = 0;
        while (i < 3 && effTurns[side][i] > 0) i++;
        effPower[side][i] = power;
        effTurns[side][i] = turns;
    }

    /** Starts a pass over the lasting effects of both sides. */
    public static void open() {
        effNext[0] = 0;
        effNext[1] = 0;
    }

    /** Next lasting effect of side in this pass, or -1 when all have acted. */
    public static int getChoice(int side) {
        while (effNext[side] < 4) {
            int i = effNext[side]++;
            if (effTurns[side][i] > 0) return i;
        }
        return -1;
    }

    /** Lets effect i act on side: it loses its damage in HP and one turn. */
    public static void setChoice(int side, int i) {
        short[] s = side == 0 ? BattleStats.params : BattleStats.opponentParams;
        s[0] = (short) Math.max(0, s[0] - effPower[side][i]);
        effTurns[side][i]--;
    }

    /** The turn has passed to side: the bar cursor goes back to the first slot. */
    public static void showFor(int side) {
        cursorRow = 0;
        cursorCol = 0;
        Pieces.selectedSlot = 0;
        if (side == 1) {
            Opponent.think = 0;
        }
    }

    /** Match reset: no lasting effects, no waiting piece, no flash. */
    public static void clear() {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 4; i++) {
                effTurns[s][i] = 0;
            }
        }
        pendingShape = -1;
        cursorRow = 0;
        cursorCol = 0;
        Pieces.selectedSlot = 0;
        PieceRenderer.stopFlash();
    }

    /** Map loader: the bar keeps only the unlocked slots, and pieces learnt since fill the empty ones. */
    public static void reset() {
        for (int i = BattleStats.params[18]; i < 4; i++) {
            cells[i] = -1;
        }
        clear();
        layout();
    }

    /** Campaign battle loader: empty unlocked slots take owned pieces that are not in the bar yet. */
    public static void layout() {
        for (int q = 0; q < queue.length; q++) {
            int t = queue[q];
            boolean held = t < 0;
            for (int i = 0; i < 4; i++) {
                held |= cells[i] == t;
            }
            for (int i = 0; i < BattleStats.params[18] && !held; i++) {
                if (cells[i] < 0) {
                    cells[i] = (byte) t;
                    held = true;
                }
            }
        }
    }

    /** The tutorial's bar: a strike, a heal, a purge and a blast. */
    public static void setupTutorial() {
        cells[0] = 0;
        cells[1] = 5;
        cells[2] = 20;
        cells[3] = 27;
    }
}
