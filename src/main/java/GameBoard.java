import java.util.Random;

/**
 * The match board: rows x cols cells of 24 px holding values 0..8. Values 0 and 1 are one kind
 * (the enemy-hitting kind, 0 the stronger), 2 is wild and matches any kind, 3..6 fill the four
 * gauges, 7 and 8 are the two battle gains. Cells pack as row << 4 | col. A line is a run of 3 or
 * more cells of one kind through a cell, across or down.
 */
public final class GameBoard {
    public static int rows = 8;
    public static int cols = 8;
    public static byte[][] cells = new byte[8][8];
    public static boolean[][] revealed = new boolean[8][8];
    /** Absolute pixel y of each cell's top while cells fall, and where they come to rest. */
    public static int[][] cellY = new int[8][8];
    public static int[][] targetY = new int[8][8];
    public static int slideSpeed;
    public static byte cursorCell;
    public static byte pendingCell = -1;
    /** Cells moved by the last swap or fall; state 3 checks only these. */
    public static byte[] moveCells = new byte[64];
    public static int moveCount;
    /** Cells of the line(s) the last isInLine found. */
    public static byte[] path = new byte[80];
    public static int pathLength;
    /** Direction passed to pickDirection when a wipe starts: -1 drops any pending pick. */
    public static int anchor = -1;
    public static Sprite[] cellSprites;
    /** [0] draws a wild cell, [1] marks a value-0 cell. */
    public static PieceRenderer[] markerSprites;

    static Random rnd = new Random();
    /** Up, down, left, right, as pickAt and pickDirection number them. */
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {-1, 1, 0, 0};
    /** Refill odds: wild and value 0 are rare. */
    private static final byte[] BAG = {0, 1, 1, 1, 1, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 8, 8, 8};
    private static final int CELL_IMAGES = 33556992;

    static int rand(int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    static int kind(int v) {
        return v == 0 ? 1 : v;
    }

    private static boolean fits(int x, int y, int k) {
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return false;
        }
        int c = cells[y][x];
        return c == 2 || (c >= 0 && kind(c) == k);
    }

    /**
     * Length of the longest line through (x, y), 0 if none. With fill, every cell of every line
     * goes into path, and each wild cell in a line is noted in MatchTracker with the line's kind.
     */
    static int lineAt(int x, int y, boolean fill) {
        int v = cells[y][x];
        int best = 0;
        if (fill) {
            pathLength = 0;
        }
        for (int d = 0; d < 4; d++) {
            int k;
            if (v != 2) {
                if (d > 0 || v < 0) break;
                k = kind(v);
            } else {
                // a wild cell takes the kind of each neighbour in turn
                int nx = x + DX[d];
                int ny = y + DY[d];
                if (nx < 0 || ny < 0 || nx >= cols || ny >= rows || cells[ny][nx] == 2 || cells[ny][nx] < 0) continue;
                k = kind(cells[ny][nx]);
            }
            for (int axis = 0; axis < 2; axis++) {
                int dx = 1 - axis;
                int dy = axis;
                int a = 1;
                while (fits(x - a * dx, y - a * dy, k)) a++;
                int b = 1;
                while (fits(x + b * dx, y + b * dy, k)) b++;
                int n = a + b - 1;
                if (n < 3) continue;
                if (n > best) best = n;
                if (!fill) continue;
                for (int i = 1 - a; i < b; i++) {
                    int cx = x + i * dx;
                    int cy = y + i * dy;
                    path[pathLength++] = (byte) (cy << 4 | cx);
                    if (cells[cy][cx] == 2) {
                        MatchTracker.note(cy, cx, k);
                    }
                }
            }
        }
        return best;
    }

    /** True when cell (x, y) is in a line; path and pathLength then hold the line(s). */
    public static boolean isInLine(int x, int y, boolean probe, boolean setMode) {
        int n = lineAt(x, y, !probe);
        if (n < 3) {
            return false;
        }
        // a line of 4 or more earns its side another move
        if (setMode) {
            Opponent.mode = n >= 4 ? 0 : 1;
        }
        return true;
    }

    /** Best line length a swap of (x1, y1) with (x2, y2) would make; the board is left as it was. */
    static int swapGain(int x1, int y1, int x2, int y2) {
        moveBetween(x1, y1, x2, y2);
        int n = Math.max(lineAt(x1, y1, false), lineAt(x2, y2, false));
        moveBetween(x1, y1, x2, y2);
        return n;
    }

    /** True when some swap of two neighbours makes a line. */
    public static boolean hasMove() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (x + 1 < cols && swapGain(x, y, x + 1, y) >= 3) return true;
                if (y + 1 < rows && swapGain(x, y, x, y + 1) >= 3) return true;
            }
        }
        return false;
    }

    private static boolean anyLine() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (lineAt(x, y, false) >= 3) return true;
            }
        }
        return false;
    }

    static byte randomCell(Random r) {
        return BAG[(r.nextInt() >>> 1) % BAG.length];
    }

    /** A new board with no line on it and at least one swap that makes one. */
    private static void fill(Random r) {
        do {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    cells[y][x] = -1;
                }
            }
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    int tries = 0;
                    do {
                        cells[y][x] = randomCell(r);
                    } while (lineAt(x, y, false) >= 3 && ++tries < 30);
                }
            }
        } while (anyLine() || !hasMove());
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                revealed[y][x] = false;
            }
        }
        pendingCell = -1;
    }

    /** Puts every cell at rest on its row, or (above) one board height higher. */
    private static void place(boolean above) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                targetY[y][x] = PanelData.boardY + y * 24;
                cellY[y][x] = targetY[y][x] - (above ? rows * 24 : 0);
            }
        }
    }

    /** Loader step: cell sprites and the two marker animations. */
    public static void setup() {
        cellSprites = new Sprite[9];
        for (int i = 0; i < 9; i++) {
            // value 2 has no sprite of its own; its marker draws it
            if (i != 2) {
                cellSprites[i] = new Sprite(StringTable.loadResource(CELL_IMAGES + i), 1);
            }
        }
        markerSprites = new PieceRenderer[] {new PieceRenderer(5, 0, 5), new PieceRenderer(5, 0, 6)};
    }

    /** Releases what setup loaded. */
    public static void release() {
        if (markerSprites != null) {
            AnimationCache.release(5, 0);
            AnimationCache.release(5, 0);
        }
        markerSprites = null;
        cellSprites = null;
    }

    /** Fresh board at the start of a match. */
    public static void clearBoard() {
        fill(rnd);
        place(false);
        cursorCell = (byte) ((rows - 1) << 4);
    }

    /** The tutorial's board, the same every time. */
    public static void reset() {
        fill(new Random(7L));
        place(false);
        cursorCell = (byte) ((rows - 1) << 4);
    }

    /** After a wipe: a fresh board that falls in from above. */
    public static void startSlide() {
        fill(rnd);
        place(true);
    }

    /**
     * Removes the revealed cells, lets the cells above fall and fills the gaps from the top. Every
     * cell that moved or is new goes into moveCells, with its old (or above-board) y in cellY.
     */
    public static void collapse() {
        int top = PanelData.boardY;
        moveCount = 0;
        for (int x = 0; x < cols; x++) {
            int w = rows - 1;
            for (int y = rows - 1; y >= 0; y--) {
                if (revealed[y][x]) continue;
                cells[w][x] = cells[y][x];
                cellY[w][x] = top + y * 24;
                if (w != y) {
                    moveCells[moveCount++] = (byte) (w << 4 | x);
                }
                w--;
            }
            for (int y = w; y >= 0; y--) {
                cells[y][x] = randomCell(rnd);
                cellY[y][x] = top + (y - w - 1) * 24;
                moveCells[moveCount++] = (byte) (y << 4 | x);
            }
            for (int y = 0; y < rows; y++) {
                targetY[y][x] = top + y * 24;
                revealed[y][x] = false;
            }
        }
    }

    public static void moveBetween(int x1, int y1, int x2, int y2) {
        byte t = cells[y1][x1];
        cells[y1][x1] = cells[y2][x2];
        cells[y2][x2] = t;
    }

    public static byte cellIndex(int row, int col) {
        return (byte) (row << 4 | col);
    }

    public static void setCursor(int row, int col) {
        cursorCell = cellIndex(row, col);
    }

    public static int cursorX() {
        return cursorCell & 15;
    }

    public static int cursorY() {
        return cursorCell >>> 4;
    }

    /**
     * Moves the cursor one cell (0 up, 1 down, 2 left, 3 right). Returns 2 when up is pressed on
     * the top row and 3 when down is pressed on the bottom row; the cursor then stays.
     */
    public static int pickAt(int dir) {
        int x = cursorX() + DX[dir];
        int y = cursorY() + DY[dir];
        if (y < 0) return 2;
        if (y >= rows) return 3;
        if (x >= 0 && x < cols) {
            setCursor(y, x);
        }
        return 0;
    }

    /**
     * Swaps the picked cell with its neighbour in direction dir: sets up the slide and returns
     * state 2. -1 when that neighbour is off the board. dir -1 drops the pick and returns state 0.
     */
    public static int pickDirection(int dir) {
        if (dir < 0) {
            pendingCell = -1;
            return 0;
        }
        int x = (pendingCell & 15) + DX[dir];
        int y = (pendingCell >>> 4) + DY[dir];
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return -1;
        }
        GameEngine.fromCell = pendingCell;
        GameEngine.toCell = cellIndex(y, x);
        GameEngine.animProgress = 0;
        GameEngine.moveStep = 0;
        return 2;
    }
}
