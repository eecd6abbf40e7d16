import javax.microedition.lcdui.Graphics;

/**
 * The tutorial (screen 115): one guided move on the real board and HUD. The player moves the
 * cursor to a marked cell, picks it with fire, picks the direction of its marked neighbour, and
 * watches the line clear and the cells fall, as the match does it. Keys a hint does not ask for are
 * ignored; left soft skips the tutorial. Also holds pointerDown, the main menu's "new game chosen"
 * flag.
 */
public final class TouchState {
    public static boolean pointerDown;

    private static final int TEXT = 570362628;
    /** 0 welcome, 1 move the cursor, 2 press fire, 3 pick the direction, 4 the line clears, 5 done. */
    static int step;
    private static String[][] pages;
    private static int blink;
    static int fromRow;
    static int fromCol;
    static int toRow;
    static int toCol;
    static int dir;
    private static boolean cascade;

    /** Loader: the hint texts. */
    public static void loadStep1() {
        pages = new String[6][];
        for (int i = 0; i < 6; i++) {
            pages[i] = GameUi.wrap(StringTable.text(TEXT + i), GameBoard.cols * 24 - 20);
        }
    }

    public static void loadStep2() {
        GameEngine.playerTurn = true;
        GameEngine.selectingMode = false;
    }

    public static void loadStep3() {
        clearTouch();
    }

    /** Entering 115. */
    public static void clearTouch() {
        step = 0;
        blink = 0;
        cascade = false;
    }

    public static void releaseTouch() {
        pages = null;
    }

    public static int update(int delta) {
        blink += delta;
        boolean ok = KeyState.isPressed(16) || KeyState.isPressed(16777216);
        int key = KeyState.isPressed(256) ? 0 : KeyState.isPressed(128) ? 1 : KeyState.isPressed(64) ? 2 : KeyState.isPressed(32) ? 3 : -1;
        if (KeyState.isPressed(8388608)) {
            return finish();
        }
        switch (step) {
            case 0: {
                if (ok) {
                    chooseMove();
                }
                break;
            }
            case 1:
            case 2: {
                if (key >= 0) {
                    GameBoard.pickAt(key);
                } else if (KeyState.isPressed(16) && step == 2) {
                    GameBoard.pendingCell = GameBoard.cursorCell;
                    GameEngine.gameState = 1;
                    step = 3;
                    break;
                }
                step = GameBoard.cursorCell == (fromRow << 4 | fromCol) ? 2 : 1;
                break;
            }
            case 3: {
                if (key == dir && GameBoard.pickDirection(dir) == 2) {
                    GameEngine.fromCell = (byte) (fromRow << 4 | fromCol);
                    GameEngine.toCell = (byte) (toRow << 4 | toCol);
                    GameEngine.animProgress = 0;
                    GameEngine.moveStep = 0;
                    GameEngine.gameState = 2;
                    cascade = false;
                    step = 4;
                }
                break;
            }
            case 4: {
                playGuidedMove();
                break;
            }
            default: {
                if (ok) {
                    return finish();
                }
            }
        }
        return 0;
    }

    /** Finds the move to teach; with none the tutorial ends at once. */
    private static void chooseMove() {
        if (!GameUi.findSwap()) {
            step = 5;
            return;
        }
        // the marked cell is the one that moves into the line
        boolean second = !GameUi.lineAfterSwap(GameUi.shakeRow2, GameUi.shakeCol2);
        fromRow = second ? GameUi.shakeRow2 : GameUi.shakeRow;
        fromCol = second ? GameUi.shakeCol2 : GameUi.shakeCol;
        toRow = second ? GameUi.shakeRow : GameUi.shakeRow2;
        toCol = second ? GameUi.shakeCol : GameUi.shakeCol2;
        dir = toRow < fromRow ? 0 : toRow > fromRow ? 1 : toCol < fromCol ? 2 : 3;
        GameUi.shakeMode = 0;
        GameEngine.gameState = 0;
        GameBoard.pendingCell = -1;
        step = GameBoard.cursorCell == (fromRow << 4 | fromCol) ? 2 : 1;
    }

    /** The match states 2, 3, 4, 5 and 6 for the guided move, as GameEngine runs them in screen 101. */
    private static void playGuidedMove() {
        switch (GameEngine.gameState) {
            case 2:
            case 4: {
                GameEngine.moveStep = (byte) (GameEngine.moveStep < 5 ? GameEngine.moveStep + 1 : 5);
                if (GameEngine.animProgress < 24) {
                    if ((GameEngine.animProgress += GameEngine.moveStep) > 24) {
                        GameEngine.animProgress = 24;
                    }
                    break;
                }
                GameBoard.moveBetween(GameEngine.fromCell & 15, GameEngine.fromCell >>> 4, GameEngine.toCell & 15, GameEngine.toCell >>> 4);
                if (GameEngine.gameState == 4) {
                    // the board's rules took no line from the swap: it went back, and the lesson ends
                    GameEngine.gameState = 0;
                    step = 5;
                    break;
                }
                GameBoard.moveCount = 2;
                GameBoard.moveCells[0] = GameEngine.fromCell;
                GameBoard.moveCells[1] = GameEngine.toCell;
                GameEngine.gameState = 3;
                break;
            }
            case 3: {
                GameBoard.pendingCell = -1;
                for (int r = 0; r < GameBoard.revealed.length; r++) {
                    for (int c = 0; c < GameBoard.revealed[r].length; c++) {
                        GameBoard.revealed[r][c] = false;
                    }
                }
                MatchTracker.begin();
                boolean any = false;
                boolean hit = false;
                for (int k = 0; k < GameBoard.moveCount; k++) {
                    int col = GameBoard.moveCells[k] & 15;
                    int row = GameBoard.moveCells[k] >>> 4;
                    if (!GameBoard.isInLine(col, row, false, true)) {
                        continue;
                    }
                    for (int i = 0; i < GameBoard.pathLength; i++) {
                        GameBoard.revealed[GameBoard.path[i] >>> 4][GameBoard.path[i] & 15] = true;
                    }
                    PanelData.clearCount(GameBoard.cells[row][col]);
                    any = true;
                    hit |= GameBoard.cells[row][col] == 1;
                }
                if (any) {
                    BattleStats.playHitCue(hit);
                    BattleStats.applyClear();
                    GameEngine.gameState = 5;
                } else if (cascade) {
                    GameEngine.gameState = 0;
                    step = 5;
                } else {
                    GameEngine.moveStep = 0;
                    GameEngine.animProgress = 0;
                    GameEngine.gameState = 4;
                }
                break;
            }
            case 5: {
                if (PanelData.allCountsFull()) {
                    GameBoard.collapse();
                    GameBoard.slideSpeed = 0;
                    GameEngine.gameState = 6;
                }
                break;
            }
            case 6: {
                boolean done = true;
                for (int r = 0; r < GameBoard.cellY.length; r++) {
                    for (int c = 0; c < GameBoard.cellY[r].length; c++) {
                        if (GameBoard.cellY[r][c] < GameBoard.targetY[r][c]) {
                            GameBoard.cellY[r][c] += GameBoard.slideSpeed;
                            if (GameBoard.cellY[r][c] > GameBoard.targetY[r][c]) {
                                GameBoard.cellY[r][c] = GameBoard.targetY[r][c];
                            }
                            done = false;
                        }
                    }
                }
                GameBoard.slideSpeed += 2;
                if (done) {
                    cascade = true;
                    GameEngine.gameState = 3;
                }
                break;
            }
        }
    }

    /**
     * The end: the intro story and then hero select when the tutorial is part of a new game (the
     * tutorial wins over the intro, GameEngine screen 100), else the main menu.
     */
    private static int finish() {
        GameEngine.sceneChanged = true;
        // the campaign that follows is no tutorial: its matches draw the cursor and effect layers
        GameEngine.isTutorial = false;
        return GameEngine.isFinalLevel ? 123 : 40;
    }

    /** The cursor (the match HUD leaves it out in the tutorial), the marked cells and the hint box. */
    public static void paint(Graphics g) {
        boolean on = (blink / 250 & 1) == 0;
        if (step == 1 || step == 2) {
            GameUi.cellFrame(g, GameBoard.cursorCell >>> 4, GameBoard.cursorCell & 15, 0xFFFFFF);
            if (on) {
                GameUi.cellFrame(g, fromRow, fromCol, 0xF2B700);
            }
        } else if (step == 3) {
            GameUi.cellFrame(g, fromRow, fromCol, 0xFFFFFF);
            if (on) {
                GameUi.cellFrame(g, toRow, toCol, 0xF2B700);
            }
        }
        if (pages == null) {
            return;
        }
        String[] lines = pages[step];
        int lh = GameEngine.smallFont.lineHeight();
        int w = GameBoard.cols * 24 - 8;
        int h = lines.length * lh + 12;
        int x = PanelData.boardX + 4;
        // the box sits on rows 0-1, 3-4 or 6-7, the first band that holds neither the cursor nor
        // a marked cell (two rows can block at most two bands)
        int a = step > 0 && step < 5 ? fromRow : 9;
        int b = step == 1 || step == 2 ? GameBoard.cursorCell >>> 4 : a < 9 ? toRow : 9;
        int band = 0;
        while (band < 2 && (a / 3 == band && a % 3 < 2 || b / 3 == band && b % 3 < 2)) {
            band++;
        }
        int y = PanelData.boardY + band * 72 + 24 - h / 2;
        GameUi.plate(g, x, y, w, h, 2, 0x411347);
        for (int i = 0; i < lines.length; i++) {
            GameEngine.smallFont.drawText(g, lines[i], x + w / 2, y + 6 + i * lh, 17);
        }
        if ((step == 0 || step == 5) && on) {
            GameUi.arrow(g, x + w - 8, y + h - 4);
        }
    }
}
