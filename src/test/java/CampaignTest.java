import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The campaign as a user meets it: intro, hero select, the map (BoardState), its story scenes
// and sub-screens, battles won and lost, region after region to the ending; driven with keys
// through GameStateMachine, GameEngine and BoardState. Battles are decided by setting a side's
// HP to 0 during the match.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    static final int UP = 256, DOWN = 128, LEFT = 64, RIGHT = 32, BACK = 8388608, OK = 16777216;

    @BeforeClass
    public static void start() throws Exception {
        Host.toMainMenu();
    }

    // Runs frames until the screen is reached, confirming story pages and results on the way.
    static boolean reach(int state) {
        for (int i = 0; i < 900 && GameStateMachine.state != state; i++) {
            int s = GameStateMachine.state;
            Host.frame(s == 110 || s == 113 || s >= 116 && s <= 123 ? OK : 0);
        }
        return GameStateMachine.state == state;
    }

    // From the map: fights the slot under the cursor and wins it, back to the map (or on to the
    // ending).
    static void win() {
        Host.frame(OK);
        assertTrue(reach(101));
        BattleStats.opponentParams[0] = 0;
        assertTrue(reach(110));
        while (GameStateMachine.state == 110) {
            Host.frame(OK);
        }
        if (GameStateMachine.state != 121) {
            assertTrue(reach(104));
            Host.frames(60); // reveal animations
        }
    }

    // Wins every open slot of the current region, first open slot first.
    static void clearRegion() {
        byte[] s = BoardState.slotStates[BoardState.currentPlayer()];
        for (int i = 0; i < s.length && GameStateMachine.state == 104; i++) {
            if (s[i] == 1) {
                BoardState.cursorPos = i;
                win();
                i = -1;
            }
        }
    }

    // From the last slot right to the exit and on into the next region, after its story.
    static void nextRegion() {
        Host.frame(RIGHT);
        Host.frame(RIGHT);
        assertTrue(Host.until(118, 5));
        assertTrue(reach(104));
        Host.frames(60);
    }

    // The region's slot states, e.g. "31000000": 0 hidden, 1 open, 2 being revealed, 3 cleared.
    static String states(int region) {
        String s = "";
        for (int i = 0; i < BoardState.slotStates[region].length; i++) {
            s += BoardState.slotStates[region][i];
        }
        return s;
    }

    @Test
    public void a_newGameShowsTutorialThenIntroThenHeroSelectWhereLeftSoftGoesBack() {
        assertTrue(Host.select(570360774));
        Host.frame(OK);
        assertTrue(Host.until(115, 100));
        Host.frame(BACK); // skips the tutorial, as its end does
        assertTrue(Host.until(123, 5));
        Host.frames(10);
        assertEquals(123, GameStateMachine.state); // the story waits for the player
        assertTrue(reach(107));
        int first = SelectScreen.currentIndex;
        Host.frame(RIGHT);
        assertEquals((first + 1) % 4, SelectScreen.currentIndex);
        Host.frame(LEFT);
        Host.frame(LEFT);
        assertEquals((first + 3) % 4, SelectScreen.currentIndex);
        Host.frame(OK);
        assertTrue(SelectScreen.promptOpen); // the prompt asks
        Host.frames(5);
        Host.frame(BACK);
        assertFalse(SelectScreen.promptOpen);
        assertEquals(107, GameStateMachine.state);
        Host.frame(BACK);
        assertTrue(Host.until(19, 50));
    }

    @Test
    public void b_yesStartsTheCampaignInTheHerosFirstRegion() {
        assertTrue(Host.select(570360774));
        Host.frame(OK);
        assertTrue(Host.until(115, 100));
        Host.frame(BACK); // skips the tutorial
        assertTrue(reach(107));
        while (SelectScreen.currentIndex != 3) {
            Host.frame(RIGHT);
        }
        Host.frame(OK);
        Host.frames(5);
        Host.frame(OK);
        assertTrue(Host.until(118, 20)); // the region's story first
        assertTrue(reach(104));
        assertEquals(3, BattleStats.hero);
        assertEquals(2, BoardState.currentPlayer()); // hero 3 starts in region 2
        assertEquals(0, BoardState.cursorPos);
        Host.frames(40);
        assertEquals("10000000", states(2));
    }

    @Test
    public void c_dpadKeepsToRevealedSlotsAndASlotPlaysItsSceneThenTheBattle() {
        int[] keys = { UP, DOWN, LEFT, RIGHT };
        for (int i = 0; i < 4; i++) {
            Host.frame(keys[i]);
            assertEquals(0, BoardState.cursorPos);
        }
        Host.frame(OK);
        assertTrue(Host.until(113, 50));
        Host.frames(5);
        assertEquals(113, GameStateMachine.state); // the scene waits for the player
        assertTrue(reach(101));
    }

    @Test
    public void d_aWinClearsTheSlotRevealsItsLinksAndIsSaved() {
        BattleStats.opponentParams[0] = 0;
        assertTrue(reach(104));
        Host.frames(60);
        assertEquals("31000000", states(2)); // slot 0 links to slot 1 only
        Host.frame(UP); // slot 4, hidden
        Host.frame(RIGHT); // slot 3, hidden
        assertEquals(0, BoardState.cursorPos);
        Host.frame(DOWN);
        assertEquals(1, BoardState.cursorPos);
        BoardState.slotStates[2][0] = 1;
        GameEngine.loadGame(); // as at the next start
        assertEquals("32000000", states(2)); // saved on entering the map, with slot 1's reveal queued
        Host.frames(30);
    }

    @Test
    public void e_keys8192And2048OpenTheMapsTwoScreensAndLeftSoftClosesThem() {
        int[] keys = { 8192, 2048 };
        for (int k = 0; k < 2; k++) {
            Host.frame(keys[k]);
            assertTrue(Host.until(116 + k, 5)); // the first press explains the screen
            assertTrue(reach(104));
            for (int n = 0; n < 2; n++) {
                Host.frames(2);
                assertTrue(k == 0 ? BoardState.inScreenA : BoardState.inScreenB);
                Host.frame(BACK);
                assertFalse(BoardState.inScreenA || BoardState.inScreenB);
                assertEquals(104, GameStateMachine.state);
                Host.frame(keys[k]); // later presses open it at once
            }
            Host.frame(BACK);
        }
    }

    @Test
    public void f_leftSoftOnTheMapReturnsToTheMainMenu() {
        Host.frame(BACK);
        assertTrue(Host.until(19, 100));
        assertTrue(Host.select(570360643)); // continue
        Host.frame(OK);
        assertTrue(reach(104));
        assertEquals("31000000", states(2));
    }

    @Test
    public void g_theLastSlotOpensTheNextRegionInTheHerosOrder() {
        clearRegion();
        assertEquals("33333333", states(2));
        assertTrue(BoardState.slotStates[0][0] > 0); // hero 3: regions 2, 0, 1, 3
        assertEquals(0, BoardState.slotStates[1][0]);
        nextRegion();
        assertEquals(0, BoardState.currentPlayer());
    }

    @Test
    public void h_clearingTheLastRegionShowsTheEnding() {
        for (int r = 0; r < 2; r++) { // regions 0 and 1
            clearRegion();
            nextRegion();
        }
        assertEquals(3, BoardState.currentPlayer());
        clearRegion();
        assertEquals(121, GameStateMachine.state);
        String hero = SaveTest.snapshot();
        assertTrue(reach(19));
        assertEquals("333333", states(3));
        assertEquals(hero, SaveTest.snapshot()); // the hero as it finished, not a new game's
        assertTrue(Host.select(570360643)); // continue: the map saves
        Host.frame(OK);
        assertTrue(reach(104));
        GameEngine.loadGame();
        assertEquals(hero, SaveTest.snapshot());
    }
}
