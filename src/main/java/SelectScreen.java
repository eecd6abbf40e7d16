import javax.microedition.lcdui.Graphics;

/**
 * Hero select (screen 107): the browse state and the sprites GameEngine draws. The four portraits
 * are the heroes' animations (banks PanelData.panelPosA); GameEngine frees them and the
 * sprites when it leaves 107.
 */
public final class SelectScreen {
    /** True while the per-hero prompt is open. */
    public static boolean promptOpen;
    public static int currentIndex;
    public static int animTimer;
    /** +1 or -1; the side bars lean this way. */
    public static byte scrollDir = 1;
    /** -1, 1, 0: where the portrait slides in from after a browse step (set per paint). */
    public static int slideStep;
    public static int listTop;
    public static int scrollY;
    public static int leftScrollX;
    public static int rightScrollX;
    public static Sprite frame;
    public static Sprite header;
    public static Sprite footer;
    public static Sprite leftEnd;
    public static Sprite leftMid;
    public static Sprite rightEnd;
    public static Sprite rightMid;
    public static Sprite rowIcon;
    public static Sprite footerIcon;
    public static Sprite centerIcon;
    public static Sprite bottomIcon;
    public static Sprite scrollBar;
    public static Sprite[] rowBadges;
    public static Sprite[] rowArrows;
    public static SelectScreen[] portraits;

    /** The four gauge icons of the match HUD, one per stat row. */
    static final int[] BADGES = {33555052, 33554999, 33555342, 33555535};
    private Animation anim;

    public void animate(int ms) {
        anim.advance(ms);
    }

    public void draw(Graphics g, int x, int y) {
        anim.paintAt(g, x, y);
    }

    private static Sprite load(int id) {
        return new Sprite(StringTable.loadResource(id), 5);
    }

    /** The one load step of screen 106. */
    public static void build() {
        frame = load(33557248);
        header = load(33557249);
        footer = load(33557250);
        leftEnd = load(33557251);
        leftMid = load(33557252);
        rightEnd = load(33557253);
        rightMid = load(33557254);
        rowIcon = load(33557255);
        footerIcon = load(33557256);
        centerIcon = load(33557257);
        // the HP icon of the match HUD, beside the max HP in the centre
        bottomIcon = load(33555599);
        scrollBar = load(33557258);
        rowBadges = new Sprite[4];
        rowArrows = new Sprite[4];
        portraits = new SelectScreen[4];
        for (int i = 0; i < 4; i++) {
            rowBadges[i] = load(BADGES[i]);
            rowArrows[i] = load(33557259 + i);
            int bank = PanelData.panelPosA[i][0];
            int index = PanelData.panelPosA[i][1];
            AnimationCache.acquire(bank, index);
            SelectScreen s = portraits[i] = new SelectScreen();
            s.anim = new Animation(bank, index);
            s.anim.playAnimation(PanelData.panelFrameB[i][0], true);
        }
        currentIndex = GameUi.savedIndex;
        promptOpen = false;
        slideStep = 0;
        animTimer = 0;
        // the info box under the name plate, as GameEngine re-posts it when the prompt is left
        int w = frame.getWidth();
        int h = frame.getHeight();
        GameUi.postTextIds(new int[]{570360684, 570360687, 570360651, 570360220}, GameContext.centerX - w, GameContext.centerY + h, w << 1, GameContext.centerY - 26 - 3 - h - 6, 3, 1);
    }
}
