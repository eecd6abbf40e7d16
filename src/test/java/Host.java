import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Test host: starts GameMIDlet once in MicroEmulator (headless, 240x320, record stores in memory), so that
// lcdui works as on the phone, then stops the MIDlet's own loop. Each test runs the frames itself
// the way GameDisplay's loop does: keys in, GameStateMachine.update, paint.
final class Host {
    private static Image screen;

    static void boot() throws Exception {
        boot(null);
    }

    // With a JAD file, its properties reach the MIDlet's getAppProperty (each test class runs in
    // a JVM of its own, so each boots once).
    static synchronized void boot(String jad) throws Exception {
        if (screen != null) {
            return;
        }
        String[] args = { "--rms", "memory", "--appclassloader", "system", "--device", "device/screen240x320.xml" };
        if (jad != null) {
            args = new String[] { args[0], args[1], args[2], args[3], args[4], args[5], "--propertiesjad", jad };
        }
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "GameMIDlet";
        Headless.main(all);
        for (int i = 0; i < 200 && GameContext.loop == null; i++) {
            Thread.sleep(20);
        }
        GameContext.onPause();
        Thread.sleep(200);
        screen = Image.createImage(GameContext.screenWidth, GameContext.screenHeight);
    }

    // Boots, answers the sound question and runs splash and loading up to the main menu.
    static void toMainMenu() throws Exception {
        boot();
        until(31, 100);
        frame(16777216);
        until(19, 3000);
    }

    // One frame of 50 ms with the given keys pressed in it.
    static void frame(int keys) {
        KeyState.press(keys);
        KeyState.beginTick();
        GameStateMachine.update(50);
        KeyState.endTick();
        KeyState.release(keys);
        Graphics g = screen.getGraphics();
        GameStateMachine.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame(0);
        }
    }

    // Runs frames until the state machine is in the given state; false when it never gets there.
    // The loader runs on its own thread, so each frame gives it a moment.
    static boolean until(int state, int maxFrames) {
        for (int i = 0; i < maxFrames && GameStateMachine.state != state; i++) {
            frame(0);
            Thread.yield();
            if (GameContext.runnables[0] != null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
        }
        return GameStateMachine.state == state;
    }

    // The label id under the menu cursor.
    static int label() {
        Object[] s = GameStateMachine.script;
        return ((int[]) s[0])[((int[]) s[1])[3]];
    }

    // Moves the menu cursor down until the given label is under it; false when it is not shown.
    static boolean select(int label) {
        for (int i = 0; i < 12 && label() != label; i++) {
            frame(128);
            frames(1);
        }
        return label() == label;
    }
}
