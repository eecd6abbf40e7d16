import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Global context: the MIDlet, its display and canvas, the screen size, the game-loop thread,
// the loader task slot, and the switches and limits read from the application properties.
public final class GameContext {
    public static Object midlet;
    public static Display display;
    public static Object displayable;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static boolean repaintRequested;
    public static Object[] runnables = new Object[1]; // [0] = the loader task while it runs
    public static int runCount;
    // [0] link to more games offered, [2] demo (trial) mode
    public static boolean[] flags = new boolean[3];
    public static boolean cheatsEnabled;
    public static boolean optionToggleEnabled;
    public static boolean skipFlag;
    public static boolean bonusClaimed;
    public static int elapsed;   // ms played in the demo since the last time-out
    public static int timeLimit; // demo play time in ms, 0 = none
    public static int timerSet;  // demo play count, 0 = none
    public static int timeLeft;  // plays left (mirrors coins)
    public static int coins;     // plays left, kept in record slot 2
    public static int maxPieces; // demo limit of cleared board slots, 0 = none
    public static int score;
    public static String statusText;
    public static String moreGamesUrl;
    public static String savedText;
    public static String headline;
    public static String infoText;
    public static String helpText;
    public static String labelText;
    public static String footerText;
    public static String creditsText;
    static GameDisplay canvas;
    static Thread loop;

    public static GameDisplay createCanvas() {
        canvas = new GameDisplay();
        display = Display.getDisplay((MIDlet) midlet);
        displayable = canvas;
        setSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void setFullscreen(boolean on) {
        canvas.setFullScreenMode(on);
    }

    public static void setSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        centerX = w / 2;
        centerY = h / 2;
    }

    // Starts the game loop, or a new one after onPause.
    public static void onResume() {
        if (loop == null) {
            loop = new Thread(canvas);
            loop.start();
            SoundManager.resumeMusic();
        }
    }

    public static void onPause() {
        loop = null;
        SoundManager.stop(true);
    }

    // Runs GameMIDlet.run (the resource loader) on its own thread; runnables[0] is set before
    // the thread starts, so state 13 waits for it.
    public static void beginLoad() {
        runnables[0] = midlet;
        new Thread((Runnable) midlet).start();
    }

    // Reads the switches and limits from the application properties (JAD or manifest). With
    // none set this is the full version without cheats.
    public static void init() {
        flags[0] = "true".equals(property("More-Games"));
        moreGamesUrl = property("More-Games-URL");
        flags[2] = "true".equals(property("Demo-Mode"));
        // the debug keys would pass the demo's limits: off while the demo mode is on
        cheatsEnabled = !flags[2] && "true".equals(property("Cheats-Enabled"));
        timeLimit = number("Demo-Time-Limit") * 1000;
        timerSet = number("Demo-Play-Limit");
        maxPieces = number("Demo-Max-Pieces");
        score = number("Demo-Score");
        statusText = property("Demo-Buy-URL");
        headline = property("Demo-Headline");
        infoText = property("Demo-Info-Text");
        helpText = property("Demo-Help-Text");
        labelText = property("Demo-Label-Text");
        footerText = property("Demo-Footer-Text");
        if (timerSet != 0) {
            byte[] left = ItemLoader.read(2, 1);
            coins = left == null ? timerSet : left[0];
            timeLeft = coins;
        }
        byte[] settings = ItemLoader.read(0, 1);
        if (settings != null) {
            SoundManager.musicOn = settings[0] != 0;
            SoundManager.sfxOn = settings[1] != 0;
        }
    }

    // Stores the sound settings (record slot 0).
    public static void saveSettings() {
        ItemLoader.write(0, ItemLoader.read(0, 1) == null ? 0 : 1, new byte[] {
                (byte) (SoundManager.musicOn ? 1 : 0), (byte) (SoundManager.sfxOn ? 1 : 0) });
    }

    // End of a scene change: the demo play count follows the coins spent, and the memory of the
    // scene just left is collected.
    public static void finishFrame() {
        if (timerSet != 0) {
            timeLeft = coins;
        }
        System.gc();
    }

    private static String property(String key) {
        return ((GameMIDlet) midlet).getPropertyOr(key, null);
    }

    private static int number(String key) {
        try {
            return Integer.parseInt(property(key));
        } catch (Exception e) {
            return 0;
        }
    }
}
