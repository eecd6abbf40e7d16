import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The results screen (124 -> 110, BattleScreen) after quick and campaign battles, driven with keys
// through GameStateMachine and GameEngine. A battle is decided by setting a side's HP to 0 during
// the match.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {
    static final int BACK = 8388608, OK = 16777216;
    static final short[] P = BattleStats.params;

    @BeforeClass
    public static void start() throws Exception {
        Host.toMainMenu();
    }

    // True when the screen's top strip shows just this title on the results' red ground.
    static boolean title(int textId) {
        int w = GameContext.screenWidth, h = GameEngine.defaultFont.lineHeight();
        Image shown = Image.createImage(w, GameContext.screenHeight), want = Image.createImage(w, 12 + h);
        GameStateMachine.paint(shown.getGraphics());
        Graphics g = want.getGraphics();
        g.setColor(0xE5002A);
        g.fillRect(0, 0, w, 12 + h);
        GameEngine.defaultFont.drawText(g, StringTable.text(textId), GameContext.centerX, 12, 17);
        int[] a = new int[w * h], b = new int[w * h];
        shown.getRGB(a, 0, w, 0, 12, w, h);
        want.getRGB(b, 0, w, 0, 12, w, h);
        return Arrays.equals(a, b);
    }

    // BattleScreen's phase: 0 the results, 1 "Level up!", 2 the gains, 3 the bonus, 4 done.
    static int phase() throws Exception {
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("phase");
        f.setAccessible(true);
        return f.getInt(null);
    }

    // Plays a battle from the menu or the map to its results; a side given 0 loses its HP.
    static void battle(int hp, int foeHp, int frames) {
        for (int i = 0; i < 400 && GameStateMachine.state != 101; i++) {
            int s = GameStateMachine.state;
            Host.frame(s == 104 || s == 113 || s >= 116 && s <= 122 ? OK : 0);
        }
        Host.frames(frames);
        P[0] = (short) (hp == 0 ? 0 : P[0]);
        BattleStats.opponentParams[0] = (short) (foeHp == 0 ? 0 : BattleStats.opponentParams[0]);
        assertTrue(Host.until(110, 200));
    }

    static void toMap() {
        assertTrue(Host.until(104, 200));
        Host.frames(60);
    }

    @Test
    public void a_quickBattleWonShowsVictoryAndTimeAndConfirmGoesToTheMainMenu() {
        assertTrue(Host.select(570360194));
        Host.frame(OK);
        battle(1, 0, 40);
        assertTrue(title(570360895));
        assertEquals("00:03", GameEngine.formatElapsed()); // 40 frames and the 1.5 s banner
        Host.frame(OK);
        assertTrue(Host.until(19, 100));
    }

    @Test
    public void b_aMatchWithBothSidesDownIsADefeat() {
        assertTrue(Host.select(570360194));
        Host.frame(OK);
        battle(0, 0, 1);
        assertTrue(title(570360231));
        assertFalse(title(570360895));
        Host.frame(OK);
        assertTrue(Host.until(19, 100));
    }

    // Confirms the results of a won campaign battle through a level-up if one shows: "Level up!"
    // until a key, the gains, and the bonus phase when the slot count grows. Returns 0 without a
    // level-up, else 1, or 2 with the bonus phase.
    static int confirm() throws Exception {
        int level = P[12], hp = P[1], slots = P[18];
        Host.frame(OK);
        if (P[12] == level) {
            assertEquals(0, phase());
            return 0;
        }
        assertEquals(BattleStats.levels[P[12]][BattleStats.COL_HP] - BattleStats.levels[level][BattleStats.COL_HP], P[1] - hp);
        assertEquals(1, phase());
        Host.frames(20);
        assertEquals(1, phase());
        Host.frame(OK);
        assertEquals(2, phase());
        Host.frames(20);
        Host.frame(OK);
        assertEquals(P[18] != slots ? 3 : 4, phase());
        for (int i = 0; i < 40 && phase() == 3; i++) {
            Host.frame(OK);
        }
        assertEquals(4, phase());
        return P[18] != slots ? 2 : 1;
    }

    // The first open slot of the region.
    static int open() {
        byte[] s = BoardState.slotStates[0];
        int i = 0;
        while (i < s.length - 1 && s[i] != 1) {
            i++;
        }
        return i;
    }

    // Wins the first open slot, back to the map; returns what confirm() saw.
    static int winOpen() throws Exception {
        BoardState.cursorPos = open();
        battle(1, 0, 1);
        int seen = confirm();
        for (int i = 0; i < 2 && GameStateMachine.state == 110; i++) {
            Host.frame(OK); // the reward dialog, if any
        }
        toMap();
        return seen;
    }

    @Test
    public void c_aCampaignWinBanksItsGainsAndTheMapShowsTheSlotCleared() throws Exception {
        assertTrue(Host.select(570360774));
        Host.frame(OK);
        assertTrue(Host.until(115, 100));
        Host.frame(BACK);
        assertTrue(SaveTest.reach(107, OK)); // through the intro
        Host.frame(OK);
        Host.frames(5);
        Host.frame(OK);
        assertEquals(0, BattleStats.hero);
        battle(1, 0, 1);
        assertEquals(BoardState.costTable[0][0], P[11]); // the first clear's gains
        assertEquals(BoardState.costTable[0][1], P[14]);
        int a = P[10] + P[11], b = P[13] + P[14];
        confirm();
        assertEquals(a, P[10]); // banked
        assertEquals(b, P[13]);
        assertEquals(0, P[11] + P[14]);
        assertEquals(110, GameStateMachine.state); // the reward dialog
        assertTrue(BattleStats.hasItem(14));
        Host.frame(OK);
        toMap();
        assertEquals(3, BoardState.slotStates[0][0]);
    }

    @Test
    public void d_aCampaignLossBanksNothingAndLeavesTheSlotOpen() {
        int slot = open(), a = P[10], b = P[13];
        BoardState.cursorPos = slot;
        battle(0, 9, 1);
        assertEquals(0, P[11] + P[14]);
        Host.frame(OK);
        assertEquals(a, P[10]);
        assertEquals(b, P[13]);
        toMap();
        assertEquals(1, BoardState.slotStates[0][slot]);
    }

    @Test
    public void e_levelUpsShowAndOneThatAddsASlotPlaysTheBonusPhase() throws Exception {
        int seen = 0;
        while (seen < 2 && BoardState.slotStates[0][open()] == 1) {
            seen = Math.max(seen, winOpen());
        }
        assertEquals(2, seen);
    }

    @Test
    public void f_theRouteBattleAwardsTheRoutesItemAndClosesTheRoute() throws Exception {
        byte[] route = BoardState.routeState[0];
        while (route[0] == 0) {
            winOpen(); // the route opens by slot 3 at the latest
        }
        assertFalse(BattleStats.hasItem(route[3]));
        BoardState.cursorPos = route[2];
        battle(1, 0, 1);
        assertEquals(BoardState.costTable[route[4]][0], P[11]);
        Host.frame(OK);
        assertTrue(BattleStats.hasItem(route[3]));
        assertEquals(2, route[0]);
        Host.frame(OK);
        toMap();
    }
}
