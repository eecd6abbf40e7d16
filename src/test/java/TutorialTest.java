/*
 * Drives the tutorial frame by frame through Host and checks its progress in TouchState.step,
 * which runs from 0 to 5, along with GameBoard's cursor and cells and GameEngine.gameState. Each
 * test enters with enter(), which picks a menu label and waits for screen 115. toMarked() then
 * steers the cursor to the cell TouchState marks. Tests run in name order and share the screen
 * size set once in start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tutorial (screen 115) as a user meets it: from the main menu and from New game, driven
// with keys through GameStateMachine and GameEngine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static final int FIRE = 16, LEFT_SOFT = 8388608, RIGHT_SOFT = 16777216, PAUSE = 2097152;
    /**
     * Ordered up, down, left, right as toMarked uses them, so TouchState.dir indexes this array
     * directly.
     */
    static final int[] DIRS = {256, 128, 64, 32};

    @BeforeClass
    public static void start() throws Exception {
        Host.toMainMenu();
        GameContext.setSize(240, 320); // the match layout needs the tall screen
    }

    static void enter(int label) {
        assertTrue(Host.select(label));
        Host.frame(RIGHT_SOFT);
        // Up to 400 frames are allowed for the menu transition; step 0 is the first hint before
        // any key.
        assertTrue(Host.until(115, 400));
        assertEquals(0, TouchState.step);
    }

    // Arrows until the cursor is on the marked cell.
    static void toMarked() {
        // cursorCell packs the row in the high four bits and the column in the low four. Rows are
        // fixed before columns: from 0x13 (row 1, col 3) to a mark at row 4, col 3, DIRS[1] is
        // pressed three times.
        for (int i = 0; i < 16 && GameBoard.cursorCell != (TouchState.fromRow << 4 | TouchState.fromCol); i++) {
            int r = GameBoard.cursorCell >>> 4, c = GameBoard.cursorCell & 15;
            Host.frame(r > TouchState.fromRow ? DIRS[0] : r < TouchState.fromRow ? DIRS[1] : c > TouchState.fromCol ? DIRS[2] : DIRS[3]);
        }
        // Landing on the marked cell alone advances the step to 2, with no FIRE needed.
        assertEquals(2, TouchState.step);
    }

    // The screen colour at the middle of board cell (r, c).
    static int pixel(Image img, int r, int c) {
        int[] px = new int[1];
        // Cells are 24 pixels square from the board origin, so +12 hits the centre: column 2
        // samples boardX + 60.
        img.getRGB(px, 0, 1, PanelData.boardX + c * 24 + 12, PanelData.boardY + r * 24 + 12, 1, 1);
        // Drops the alpha byte so only the RGB colour is compared.
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void a_fromMenuHintsLeadThroughOneMoveBackToMenu() {
        enter(570360122);
        assertTrue("the board has a move to teach", GameBoard.hasMove());
        // Rows are cloned so the later comparison sees the board as it was before the move.
        byte[][] before = new byte[8][];
        for (int r = 0; r < 8; r++) {
            before[r] = (byte[]) GameBoard.cells[r].clone();
        }
        Host.frame(FIRE);
        assertEquals(1, TouchState.step);
        // the hint box covers neither the cursor nor the marked cell
        Image img = Image.createImage(240, 320);
        GameStateMachine.paint(img.getGraphics());
        assertTrue(pixel(img, GameBoard.cursorCell >>> 4, GameBoard.cursorCell & 15) != 0x411347);
        assertTrue(pixel(img, TouchState.fromRow, TouchState.fromCol) != 0x411347);
        toMarked();
        Host.frame(FIRE);
        assertEquals(3, TouchState.step);
        assertEquals(1, GameEngine.gameState);
        Host.frame(DIRS[TouchState.dir]);
        assertEquals(4, TouchState.step);
        // Step 4 lasts while the move plays out; idle frames run it to step 5.
        for (int i = 0; i < 300 && TouchState.step == 4; i++) {
            Host.frame(0);
        }
        assertEquals(5, TouchState.step);
        assertEquals(0, GameEngine.gameState);
        boolean changed = false;
        for (int r = 0; r < 8; r++) {
            changed |= !java.util.Arrays.equals(before[r], GameBoard.cells[r]);
        }
        assertTrue("the line was cleared and refilled", changed);
        Host.frame(FIRE);
        assertTrue(Host.until(19, 400));
        assertFalse(GameEngine.isTutorial);
    }

    @Test
    public void b_keysTheHintDoesNotAskForChangeNothing() {
        enter(570360122);
        // None of these keys is the one hint 0 waits for, so the step stays 0.
        int[] stray = {DIRS[0], DIRS[2], PAUSE, 524288, 8192, 131072};
        for (int i = 0; i < stray.length; i++) {
            Host.frame(stray[i]);
        }
        assertEquals(0, TouchState.step);
        Host.frame(RIGHT_SOFT);
        assertEquals(1, TouchState.step);
        Host.frame(FIRE);
        Host.frame(RIGHT_SOFT);
        Host.frame(PAUSE);
        assertEquals(1, TouchState.step);
        // FIRE away from the marked cell selects nothing.
        assertEquals(-1, GameBoard.pendingCell);
        toMarked();
        Host.frame(FIRE);
        // Kept to show that wrong directions and soft keys leave the marked cell unmoved.
        int cell = GameBoard.cells[TouchState.fromRow][TouchState.fromCol];
        for (int d = 0; d < 4; d++) {
            if (d != TouchState.dir) {
                Host.frame(DIRS[d]);
            }
        }
        Host.frame(FIRE);
        Host.frame(RIGHT_SOFT);
        assertEquals(3, TouchState.step);
        assertEquals(1, GameEngine.gameState);
        assertEquals(cell, GameBoard.cells[TouchState.fromRow][TouchState.fromCol]);
        Host.frame(DIRS[TouchState.dir]);
        for (int i = 0; i < 300 && TouchState.step == 4; i++) {
            // Keys pressed while the move plays out still let it finish at step 5.
            Host.frame(i % 2 == 0 ? FIRE : DIRS[i % 4]);
        }
        assertEquals(5, TouchState.step);
        Host.frame(DIRS[1]);
        assertEquals(115, GameStateMachine.state);
        Host.frame(FIRE);
        assertTrue(Host.until(19, 400));
    }

    @Test
    public void c_newGameTutorialSkippedLeadsToTheIntroThenHeroSelect() {
        enter(570360774);
        // LEFT_SOFT skips the tutorial.
        Host.frame(LEFT_SOFT);
        assertTrue(Host.until(123, 5)); // the intro story, as after the tutorial's end
        assertTrue(SaveTest.reach(107, RIGHT_SOFT));
        assertFalse(GameEngine.isTutorial);
    }
}
