/*
 * Drives the front end through Host's frame loop, with the methods run in name order so that each
 * test starts on the screen the previous one left. They share one booted MIDlet and the static
 * GameStateMachine. The path goes from the sound question (state 31) to the main menu (19), then
 * into the sound (24), help (26) and about (27) screens and back. It ends with the quit question,
 * where answering yes leaves the game in state 39.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The front end as a user meets it: sound question, splash, loading, main menu, sound, help,
// about and quit, all driven with keys through GameStateMachine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Key bit masks as passed to Host.frame; RIGHT_SOFT confirms the item under the cursor and
     * LEFT_SOFT goes back.
     */
    static final int UP = 256, DOWN = 128, LEFT_SOFT = 8388608, RIGHT_SOFT = 16777216;

    @BeforeClass
    public static void start() throws Exception {
        // Boots without a JAD, so only the MIDlet's own properties apply; later calls return at
        // once.
        Host.boot();
    }

    @Test
    public void a_startAsksForSoundThenSplashLoadingAndMenu() {
        assertTrue("sound question", Host.until(31, 100));
        assertEquals(570360821, Host.label()); // "No" first
        Host.frame(DOWN); // onto "Yes"
        assertEquals(570360843, Host.label());
        Host.frame(RIGHT_SOFT);
        assertTrue(SoundManager.musicOn);
        // At 50 ms per frame, 2000 frames allow up to 100 seconds of splash and loading.
        assertTrue("main menu after splash and loading", Host.until(19, 2000));
        assertNotNull(GameStateMachine.script);
    }

    @Test
    public void b_menuCursorMovesOverVisibleItemsOnly() {
        int first = Host.label();
        Host.frame(DOWN);
        int second = Host.label();
        assertTrue(first != second);
        Host.frame(UP);
        assertEquals(first, Host.label());
        // Continue (570360643) is hidden without a save: the cursor never lands on it.
        for (int i = 0; i < 12; i++) {
            Host.frame(DOWN);
            assertTrue(Host.label() != 570360643);
        }
    }

    @Test
    public void c_soundSettingTogglesMusic() {
        assertTrue(Host.select(570360790));
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(24, 5));
        boolean before = SoundManager.musicOn;
        Host.frame(RIGHT_SOFT);
        // Each confirm flips the music flag, so two presses restore it and later tests see the
        // setting as booted.
        assertEquals(!before, SoundManager.musicOn);
        Host.frame(RIGHT_SOFT);
        assertEquals(before, SoundManager.musicOn);
        Host.frame(LEFT_SOFT);
        assertTrue(Host.until(19, 5));
    }

    @Test
    public void d_helpAndAboutShowTheirTexts() {
        assertNotNull(GameMIDlet.properties.get(GameMIDlet.helpKey));
        assertNotNull(GameMIDlet.properties.get(GameMIDlet.aboutKey));
        assertTrue(Host.select(570360281));
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(26, 5));
        Host.frame(LEFT_SOFT);
        assertTrue(Host.until(19, 5));
        assertTrue(Host.select(570360085));
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(27, 5));
        Host.frame(LEFT_SOFT);
        assertTrue(Host.until(19, 5));
    }

    @Test
    public void e_quitAsksNoReturnsYesEnds() {
        // Runs on the main menu because d_ returned there.
        Host.frame(LEFT_SOFT); // left soft on the main menu opens the quit question
        assertTrue(Host.until(31, 5));
        assertEquals(570360821, Host.label()); // "No" first
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(19, 5));
        assertTrue(Host.select(570360841));
        Host.frame(RIGHT_SOFT);
        assertTrue(Host.until(31, 5));
        Host.frame(DOWN);
        // DOWN moved the cursor from "No" to "Yes"; confirming reaches 39 within that frame, so no
        // until is needed.
        Host.frame(RIGHT_SOFT);
        assertEquals(39, GameStateMachine.state);
    }
}
