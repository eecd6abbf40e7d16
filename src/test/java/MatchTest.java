import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The match (screen 101) as a user plays it from the main menu's quick battle, driven with keys
// through GameStateMachine and GameEngine.updateState; boards are set after the match starts.
// Then the rules the match rests on: line finding, new boards, the opponent's pick.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    static final int UP = 256, DOWN = 128, LEFT = 64, RIGHT = 32, FIRE = 16, PAUSE = 2097152, BACK = 8388608, OK = 16777216;
    static final short[] P = BattleStats.params, O = BattleStats.opponentParams;
    // No line; swapping (2,7) with (3,7) lines up three 3s, and the fall then lines up three 4s.
    static final String[] B = {"57685768", "68576857", "75867586", "86758675", "57685768", "68576857", "54476586", "33437685"};

    @BeforeClass
    public static void start() throws Exception {
        Host.toMainMenu();
        quickBattle();
    }

    static void quickBattle() {
        assertTrue(Host.select(570360194));
        Host.frame(OK);
        assertTrue(Host.until(101, 200));
    }

    static int gs() {
        return GameEngine.gameState;
    }

    static void set(String[] rows) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                GameBoard.cells[y][x] = (byte) (rows[y].charAt(x) - '0');
            }
        }
    }

    // The board where no swap makes a line.
    static void stuck() {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                GameBoard.cells[y][x] = (byte) (3 + (x + y) % 3);
            }
        }
    }

    static boolean run(int state, int max) {
        for (int i = 0; i < max && gs() != state; i++) {
            Host.frame(0);
        }
        return gs() == state;
    }

    // Runs to the player's input state (a stunned player first sits out its turns).
    static void toPlayer() {
        for (int i = 0; i < 3000 && !(gs() == 0 && GameEngine.playerTurn && !GameUi.inTransition && GameEngine.counters[0] == 0); i++) {
            Host.frame(0);
        }
        assertEquals(0, gs());
        if (GameEngine.selectingMode) {
            Host.frame(UP);
        }
    }

    // Moves the board cursor to column x, row y with the arrow keys.
    static void cursor(int x, int y) {
        while (GameBoard.cursorX() != x) {
            Host.frame(GameBoard.cursorX() < x ? RIGHT : LEFT);
        }
        while (GameBoard.cursorY() != y) {
            Host.frame(GameBoard.cursorY() < y ? DOWN : UP);
        }
    }

    static void swap(int x, int y, int dir) {
        cursor(x, y);
        Host.frame(FIRE);
        assertEquals(1, gs());
        Host.frame(dir);
    }

    static int gauges(short[] s) {
        return s[2] + s[3] + s[4] + s[5];
    }

    static String board() {
        String s = "";
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                s += GameBoard.cells[y][x];
            }
        }
        return s;
    }

    @Test
    public void a_quickBattleOpensTheMatchWithBothSidesAndTheCursor() {
        assertEquals(0, gs());
        assertTrue(GameEngine.playerTurn);
        assertTrue(P[0] > 0 && P[0] == P[1] && O[0] > 0 && O[0] == O[1]);
        assertEquals(0, gauges(P) + gauges(O));
        assertEquals(P[0], BattleStats.playerValues[0]); // the HUD's numbers
        assertEquals(O[0], BattleStats.opponentValues[0]);
        assertEquals(0x70, GameBoard.cursorCell);
        Host.frame(UP);
        Host.frame(RIGHT);
        assertEquals(0x61, GameBoard.cursorCell);
    }

    @Test
    public void b_aSwapThatMakesALineClearsItTheCellsFallNewOnesFillAndLinesCascade() {
        set(B);
        swap(2, 7, RIGHT);
        assertTrue(run(3, 20)); // the slide
        assertEquals("43", "" + GameBoard.cells[7][3] + GameBoard.cells[7][2]);
        Host.frame(0);
        assertEquals(5, gs());
        assertTrue(GameBoard.revealed[7][0] && GameBoard.revealed[7][1] && GameBoard.revealed[7][2] && !GameBoard.revealed[7][3]);
        assertEquals(3, P[2]); // three 3s fill the first gauge of the side that moved
        assertTrue(run(6, 40));
        assertEquals("5444", board().substring(56, 60)); // row 6 fell onto row 7
        assertEquals("685", board().substring(48, 51)); // row 5 onto row 6
        assertEquals(24, GameBoard.moveCount); // three columns moved or new
        assertEquals(GameBoard.targetY[7][0] - 24, GameBoard.cellY[7][0]);
        assertTrue(run(5, 40)); // the cascade
        assertTrue(GameBoard.revealed[7][1] && GameBoard.revealed[7][2] && GameBoard.revealed[7][3]);
        assertTrue(P[3] >= 3);
        assertTrue(run(7, 200));
        assertEquals(0, gauges(O));
    }

    @Test
    public void c_aSwapThatMakesNoLineSlidesBackAndThePlayerLosesTheTurn() {
        toPlayer();
        set(B);
        swap(0, 0, RIGHT);
        assertTrue(run(4, 20));
        assertTrue(run(15, 20));
        assertEquals(String.join("", B), board());
        assertTrue(run(10, 40));
        assertFalse(GameEngine.playerTurn);
    }

    @Test
    public void d_theOpponentSwapsToMakeALineAndTheTurnComesBack() {
        O[2] = O[3] = O[4] = O[5] = 0; // nothing to pay for a piece: it swaps
        int hp = P[0];
        assertTrue(run(20, 40));
        assertEquals(GameBoard.cursorCell, GameEngine.fromCell);
        assertTrue(run(3, 60));
        Host.frame(0);
        assertEquals(5, gs()); // a line, not the slide back
        assertTrue(run(7, 300));
        assertTrue(gauges(O) + O[11] + O[14] > 0 || P[0] < hp); // credited to the opponent
        toPlayer();
    }

    @Test
    public void e_anItemIsChosenOnceItsGaugesAreFullAndTakesEffect() {
        set(B);
        cursor(0, 7);
        Host.frame(DOWN); // into the item bar
        assertTrue(GameEngine.selectingMode);
        Host.frame(LEFT); // the bar wraps to its last slot, a blast
        int type = ItemMenu.cells[3];
        P[2] = P[3] = P[4] = P[5] = 0;
        Host.frame(FIRE);
        assertEquals(0, gs()); // the gauges do not pay for it yet
        for (int i = 2; i < 6; i++) {
            P[i] = P[i + 4];
        }
        Host.frame(FIRE);
        assertEquals(18, gs());
        short[] cost = Pieces.pieceStats[type];
        assertEquals(P[6] + P[7] + P[8] + P[9] - cost[0] - cost[1] - cost[2] - cost[3], gauges(P)); // paid
        cursor(3, 3);
        Host.frame(FIRE);
        assertEquals(5, gs());
        int n = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                n += GameBoard.revealed[y][x] ? 1 : 0;
            }
        }
        assertTrue(GameBoard.revealed[3][3] && n >= 8);
        assertTrue(run(7, 300));
        toPlayer();
    }

    @Test
    public void f_aBoardWithNoSwapLeftIsWipedAndRefilled() {
        stuck();
        P[2] = O[2] = 5;
        GameEngine.counters[0] = 1; // a stun: the turn ends at once
        Host.frame(0);
        Host.frame(0);
        assertEquals(8, gs());
        assertTrue(GameBoard.revealed[0][0] && GameBoard.revealed[7][7]);
        assertEquals(0, gauges(P) + gauges(O));
        assertTrue(run(9, 100));
        assertTrue(GameBoard.cellY[7][7] < GameBoard.targetY[7][7]); // the new board falls in
        assertTrue(run(7, 100));
        assertTrue(GameBoard.hasMove());
        Host.frame(0);
        assertEquals(15, gs()); // and the turn passes
    }

    @Test
    public void g_whenASidesHpIsGoneTheMatchEndsAndTheResultsLoad() {
        toPlayer();
        set(B);
        GameBoard.cells[7][0] = GameBoard.cells[7][1] = GameBoard.cells[7][3] = 1;
        O[0] = 1;
        swap(2, 7, RIGHT);
        assertTrue(run(5, 40));
        assertEquals(0, O[0]);
        Host.frames(10);
        assertTrue(GameUi.inTransition); // the banner holds the match
        assertEquals(101, GameStateMachine.state);
        assertTrue(Host.until(124, 40));
        assertTrue(Host.until(110, 200));
        Host.frame(OK);
        assertTrue(Host.until(19, 100));
    }

    @Test
    public void h_pauseResumesRestartsOpensSoundAndHelpAndQuits() {
        quickBattle();
        String b = board();
        Host.frame(PAUSE);
        assertEquals(30, GameStateMachine.state);
        assertEquals(570360647, Host.label()); // resume
        Host.frame(OK);
        assertTrue(Host.until(101, 5));
        assertEquals(b, board());
        int[][] sub = {{570360790, 24}, {570360281, 26}};
        for (int i = 0; i < 2; i++) {
            Host.frame(PAUSE);
            assertTrue(Host.select(sub[i][0]));
            Host.frame(OK);
            assertTrue(Host.until(sub[i][1], 5));
            Host.frame(BACK);
            assertTrue(Host.until(30, 5));
            Host.frame(BACK);
            assertTrue(Host.until(101, 5));
        }
        P[2] = 5;
        O[0] = 1;
        Host.frame(PAUSE);
        assertTrue(Host.select(570360167)); // restart, then yes
        Host.frame(OK);
        assertTrue(Host.until(31, 5));
        assertTrue(Host.select(570360843));
        Host.frame(OK);
        assertTrue(Host.until(101, 5));
        assertEquals(0, gs());
        assertEquals(0, P[2]);
        assertEquals(O[1], O[0]);
        Host.frame(PAUSE);
        assertTrue(Host.select(570360101)); // main menu, then yes
        Host.frame(OK);
        assertTrue(Host.until(31, 5));
        assertTrue(Host.select(570360843));
        Host.frame(OK);
        assertTrue(Host.until(19, 100));
    }

    // Row 0 as given over the stuck board; the length of the line found through column x, 0 if none.
    static int line(String row, int x) {
        stuck();
        for (int i = 0; i < 8; i++) {
            GameBoard.cells[0][i] = (byte) (row.charAt(i) - '0');
        }
        return GameBoard.isInLine(x, 0, false, true) ? GameBoard.pathLength : 0;
    }

    @Test
    public void r_linesAreRunsOfThreeOfAKindAcrossOrDownWildCellsJoinAndFourGiveAnotherMove() {
        assertEquals(3, line("66686786", 1));
        assertArrayEquals(new byte[] {0, 1, 2}, java.util.Arrays.copyOf(GameBoard.path, 3));
        assertEquals(1, Opponent.mode);
        assertEquals(4, line("87777686", 4));
        assertEquals(0, Opponent.mode);
        assertEquals(3, line("10186786", 2)); // 0 and 1 are one kind
        assertEquals(3, line("72786786", 0)); // the wild cell joins
        assertEquals(0, line("77867868", 0));
        assertEquals(0, line("27686786", 0));
        GameBoard.cells[1][0] = GameBoard.cells[2][0] = 6;
        GameBoard.cells[0][0] = 2;
        assertTrue(GameBoard.isInLine(0, 2, false, true)); // down
        stuck();
        assertFalse(GameBoard.hasMove());
    }

    @Test
    public void s_newBoardsHaveNoLineAndASwapThatMakesOne() {
        for (int k = 0; k < 20; k++) {
            if (k % 2 == 0) {
                GameBoard.clearBoard();
            } else {
                GameBoard.startSlide();
            }
            for (int i = 0; i < 64; i++) {
                assertFalse(GameBoard.isInLine(i & 7, i >> 3, true, false));
            }
            assertTrue(GameBoard.hasMove());
        }
    }

    @Test
    public void t_theOpponentThinksThenPicksOnlySwapsThatMakeALine() {
        O[2] = O[3] = O[4] = O[5] = 0;
        for (int k = 0; k < 10; k++) {
            set(B);
            for (int i = 0; i < 11; i++) {
                assertEquals(-1, Opponent.nextPick());
            }
            int[] p = Opponent.pairs[Opponent.nextPick()];
            GameBoard.moveBetween(p[0], p[1], p[2], p[3]);
            assertTrue(GameBoard.isInLine(p[0], p[1], true, false) || GameBoard.isInLine(p[2], p[3], true, false));
        }
    }
}
