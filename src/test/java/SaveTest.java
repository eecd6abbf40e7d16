import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Save, continue and erase, driven with keys through GameStateMachine and GameEngine; the record
// stores live in memory for the whole class, so a second start finds what the first one saved.
// Booted without application properties, so it also holds the full-version menu (no demo).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static final int DOWN = 128, LEFT_SOFT = 8388608, RIGHT_SOFT = 16777216;
    static final int CONTINUE = 570360643, NEW_GAME = 570360774, EXIT = 570360841;

    @BeforeClass
    public static void start() throws Exception {
        Host.toMainMenu();
    }

    // Labels the main menu shows, in order.
    static String shown() {
        StringBuffer b = new StringBuffer();
        int[] labels = (int[]) GameStateMachine.script[0];
        for (int i = 0; i < ScrollableMenu.itemCodes.length; i++) {
            b.append(labels[ScrollableMenu.itemCodes[i]]).append(' ');
        }
        return b.toString();
    }

    // Presses key every fourth frame until the state is reached.
    static boolean reach(int state, int key) {
        for (int i = 0; i < 600 && GameStateMachine.state != state; i++) {
            Host.frame(i % 4 == 0 ? key : 0);
        }
        return GameStateMachine.state == state;
    }

    // The next start of the program, with the record stores kept: the boot flow runs again from
    // its first state (it reads the save in state 13) up to the main menu.
    static void restart() {
        BattleStats.hero = 0;
        BattleStats.params[10] = BattleStats.params[13] = 0;
        BoardState.resetGame();
        GameEngine.needsReload = false;
        GameContext.bonusClaimed = false; // no demo play spent yet in this run
        GameStateMachine.state = 2;
        assertTrue(Host.until(31, 100));
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(19, 3000));
    }

    // Answers the open dialog: yes or no.
    static void answer(boolean yes) {
        assertEquals(31, GameStateMachine.state);
        if (yes) {
            Host.frame(DOWN);
        }
        Host.frame(RIGHT_SOFT);
    }

    static String snapshot() {
        StringBuffer b = new StringBuffer("hero " + BattleStats.hero + " stats ");
        for (int i = 0; i < BattleStats.params.length; i++) {
            b.append(i == 0 ? "" : BattleStats.params[i] + ",");
        }
        for (int p = 0; p < 4; p++) {
            b.append(" slots ");
            for (int i = 0; i < BoardState.slotStates[p].length; i++) {
                b.append(BoardState.slotStates[p][i]);
            }
        }
        for (int i = 0; i < ItemMenu.cells.length; i++) {
            b.append(" " + ItemMenu.cells[i]);
        }
        return b.toString();
    }

    @Test
    public void a_noSaveNoContinueAndTheFullMenu() {
        assertTrue(GameEngine.needsReload);
        assertEquals("570360774 570360194 570360122 570360790 570360281 570360085 570360841 ", shown());
    }

    // New game, tutorial skipped, the second hero, one won battle, quit: the next start shows
    // Continue, and Continue opens the map as it was left.
    @Test
    public void b_quitThenContinueOpensTheSameMap() {
        assertTrue(Host.select(NEW_GAME));
        Host.frame(RIGHT_SOFT);
        assertTrue(reach(115, 0)); // no save: no question, no demo screen 32
        Host.frame(LEFT_SOFT);
        assertTrue(reach(107, RIGHT_SOFT)); // through the intro
        Host.frame(32);
        assertTrue(reach(104, RIGHT_SOFT));
        assertNotNull("entering the map saves", ItemLoader.read(4, 1));
        assertTrue(reach(101, RIGHT_SOFT));
        for (int i = 0; i < 40; i++) {
            Host.frame(8192); // the cheat key does nothing without Cheats-Enabled
        }
        assertTrue(GameStateMachine.state == 101 && BattleStats.opponentParams[0] > 0);
        BattleStats.opponentParams[0] = 0; // the opponent is beaten (playing it out is impractical here)
        assertTrue(reach(104, RIGHT_SOFT));
        assertTrue(reach(19, LEFT_SOFT)); // once the newly opened slot has been shown
        String left = snapshot();
        assertTrue(left, left.indexOf(" slots 31") > 0);
        assertTrue(Host.select(EXIT));
        Host.frame(RIGHT_SOFT);
        answer(true);
        assertEquals(39, GameStateMachine.state);
        restart();
        assertEquals(CONTINUE, Host.label());
        Host.frame(RIGHT_SOFT);
        assertTrue(reach(104, 0));
        assertEquals(left, snapshot());
    }

    @Test
    public void c_newGameOverASaveAsksAndYesErasesIt() {
        byte[] save = ItemLoader.read(4, 1);
        assertTrue(reach(19, LEFT_SOFT));
        assertTrue(Host.select(NEW_GAME));
        Host.frame(RIGHT_SOFT);
        answer(false);
        assertTrue(Host.until(19, 5));
        assertArrayEquals(save, ItemLoader.read(4, 1));
        Host.frame(RIGHT_SOFT);
        answer(true);
        assertNull(ItemLoader.read(4, 1));
        assertTrue(reach(115, 0));
        Host.frame(LEFT_SOFT);
        assertTrue(reach(107, RIGHT_SOFT)); // through the intro
        Host.frame(LEFT_SOFT); // back to the menu before a hero is chosen
        assertTrue(Host.until(19, 300));
        assertFalse(shown().indexOf("" + CONTINUE) >= 0);
        assertTrue(Host.select(EXIT));
        Host.frame(RIGHT_SOFT);
        answer(true);
        assertNull("quitting with nothing loaded writes no save", ItemLoader.read(4, 1));
        restart();
        assertTrue(GameEngine.needsReload);
        assertFalse(shown().indexOf("" + CONTINUE) >= 0);
    }
}
