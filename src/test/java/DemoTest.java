import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The demo (trial) as a user meets it, with a JAD that sets its properties: the demo's menu, its
// intro screen 32, the time limit, the play count and the cap on map slots, each ending in the
// demo-over screen 33 with the demo texts; the link to more games; the cheat switch stays off in
// the demo. Uses SaveTest's key helpers.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    static final int LEFT_SOFT = 8388608, RIGHT_SOFT = 16777216, PLAY_DEMO = 570360784, BUY = 570360207;
    static final String URL = "http://example.com/buy", MORE = "http://example.com/more";

    @BeforeClass
    public static void start() throws Exception {
        File jad = File.createTempFile("demo", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("Demo-Mode: true\nDemo-Time-Limit: 3\nDemo-Play-Limit: 2\nDemo-Max-Pieces: 1\n"
                + "Demo-Score: 7\nDemo-Buy-URL: " + URL + "\nMore-Games: true\nMore-Games-URL: " + MORE
                + "\nCheats-Enabled: true\n").getBytes());
        out.close();
        Host.boot(jad.getPath());
        Host.until(31, 100);
        Host.frame(RIGHT_SOFT);
        Host.until(19, 3000);
    }

    // Play demo: screen 32 with the limits, then the game up to the first match.
    static String playDemo() throws Exception {
        assertTrue(Host.select(PLAY_DEMO));
        Host.frame(RIGHT_SOFT);
        assertEquals(32, GameStateMachine.state);
        String text = shownText();
        Host.frame(RIGHT_SOFT);
        assertTrue(SaveTest.reach(115, 0));
        Host.frame(LEFT_SOFT);
        assertTrue(SaveTest.reach(104, RIGHT_SOFT));
        assertTrue(SaveTest.reach(101, RIGHT_SOFT));
        return text;
    }

    // The text of a text screen (ScrollableMenu.showText).
    static String shownText() throws Exception {
        Field f = ScrollableMenu.class.getDeclaredField("items");
        f.setAccessible(true);
        return (String) ((Object[]) f.get(null))[0];
    }

    @Test
    public void a_menuShowsTheDemoItems() {
        assertEquals("570360207 570360784 570360122 570360546 570360790 570360281 570360085 570360841 ", SaveTest.shown());
    }

    @Test
    public void b_playDemoShowsTheLimitsThenTheGame() throws Exception {
        String text = playDemo();
        assertTrue(text, text.indexOf("Time limit: 3 seconds\nYour score: 7\nPlays left: 2") > 0);
        assertEquals(1, GameContext.coins);
        assertEquals(1, ItemLoader.read(2, 1)[0]); // the play is counted in the record store
    }

    @Test
    public void c_pastTheTimeLimitTheMatchEndsIn33WithTheDemoTexts() throws Exception {
        Host.frames(55);
        assertEquals(101, GameStateMachine.state);
        assertTrue(Host.until(33, 10));
        String text = shownText();
        assertTrue(text, text.startsWith(GameContext.infoText) && text.indexOf(GameContext.helpText) > 0
                && text.endsWith(GameContext.footerText));
    }

    // The time-out leaves 33 with nothing to pop: Back leads to the main menu, and Select on the
    // demo-over screen leaves the game for the buy link.
    @Test
    public void d_demoOverScreenHasAWayOut() {
        Host.frame(LEFT_SOFT);
        assertTrue(Host.until(19, 300));
        assertTrue(Host.select(BUY));
        Host.frame(RIGHT_SOFT);
        assertEquals(33, GameStateMachine.state);
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(39, 5));
        assertEquals(URL, GameContext.savedText);
    }

    // The next start: the last play, one battle won, then a second map slot is over the cap,
    // Cheats-Enabled notwithstanding.
    @Test
    public void e_playsAndMapSlotsAreCapped() throws Exception {
        SaveTest.restart();
        assertTrue(playDemo().endsWith("Plays left: 1"));
        assertEquals(0, GameContext.coins);
        BattleStats.opponentParams[0] = 0; // the opponent is beaten
        assertTrue(SaveTest.reach(124, 0));
        assertTrue(SaveTest.reach(104, RIGHT_SOFT));
        Host.frame(524288); // key 9 would open every slot, but the demo leaves the cheats off
        for (int i = 0; i < 200 && GameStateMachine.state == 104; i++) {
            Host.frame(i % 4 == 0 ? 32 | RIGHT_SOFT : 0); // to the next slot, once it is shown
        }
        assertEquals(33, GameStateMachine.state); // straight from the map, no battle
    }

    @Test
    public void f_withNoPlaysLeftPlayDemoEndsIn33() {
        SaveTest.restart();
        assertTrue(Host.select(PLAY_DEMO));
        Host.frame(RIGHT_SOFT);
        assertEquals(33, GameStateMachine.state);
    }

    @Test
    public void g_moreGamesAsksThenLeavesForTheLink() {
        Host.frame(LEFT_SOFT);
        assertTrue(Host.until(19, 5));
        assertTrue(Host.select(570360546));
        Host.frame(RIGHT_SOFT);
        SaveTest.answer(true);
        assertTrue(Host.until(39, 5));
        assertEquals(MORE, GameContext.savedText);
    }
}
