import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The story scenes. GameEngine picks one per screen (116 -> 0, 117 -> 7, 118 -> 4, 119 -> 2,
 * 120 -> 3, 121 -> 5, 122 -> 6, and 112 -> 1 for screen 113) and runs the init calls in order.
 * The scene shows its texts page by page; the confirm key turns the page, and after the last one
 * updateStage returns the next screen: the map loader (108) after the map scenes 0, 4 and 7, the
 * campaign battle loader (109) before a battle (1, 2, 3, 6), the main menu (40) after the ending.
 */
public final class StageData {
    private static int stage;
    private static int region;
    private static int hero;
    private static int color;     // backdrop
    private static String title;  // heading: the hero's name
    private static int[] texts;   // text ids, one page or more each
    private static int next;      // screen after the last page
    private static Vector pages;  // String[] of lines per page
    private static int page;
    private static int boxX, boxY, boxW, boxH;

    private static final int[] COLORS = { 0x38100A, 0x005014, 0x38100A, 0x191A30 };

    public static void selectStage(int n) {
        stage = n;
        region = BoardState.currentPlayer();
        hero = BattleStats.hero;
    }

    /** Backdrop: the region's colour, night blue for the ending. */
    public static void initTiles() {
        color = stage == 5 ? 0x151C4C : COLORS[region];
    }

    /** Heading: the hero's name. */
    public static void initEnemies() {
        title = StringTable.text(BattleStats.names[hero]);
    }

    /** Back to the first page. */
    public static void initItems() {
        page = 0;
        pages = new Vector();
    }

    /** Where the scene leads. */
    public static void initDoors() {
        next = stage == 5 ? 40 : stage == 0 || stage == 4 || stage == 7 ? 108 : 109;
    }

    /**
     * Scenes 0 and 7 come once, on the first press of the map's key 8192 or 2048: the map opens
     * that sub-screen (ScreenA or ShapeDrawer) as soon as it is back.
     */
    public static void initTriggers() {
        if (stage == 0) {
            BoardState.requestScreenA = true;
        } else if (stage == 7) {
            BoardState.requestScreenB = true;
        }
    }

    public static void initText() {
        switch (stage) {
            case 0: texts = new int[] { 570362911 }; break;
            case 7: texts = new int[] { 570362912 }; break;
            case 4: texts = FrameTables.frameIds[region][hero]; break;
            case 5: texts = new int[] { 570362917, 570362918, 570362919 }; break;
            default: {
                // Before a battle: the slot's texts without the two results texts at the end,
                // after the one-time line of the first target (2) or alt slot (3).
                int[] f = BoardState.altSlots[region] == BoardState.cursorPos
                        ? FrameTables.frameIds[region][hero + 4] : FrameTables.cellFrames[region][BoardState.cursorPos];
                int extra = stage == 2 ? 570362920 : stage == 3 ? 570362921 : 0;
                int k = extra != 0 ? 1 : 0;
                texts = new int[f.length - 2 + k];
                texts[0] = extra;
                System.arraycopy(f, 0, texts, k, f.length - 2);
            }
        }
    }

    /** Text box in the lower part of the screen, and the texts cut into its pages. */
    public static void initCamera() {
        BitmapFont font = GameEngine.defaultFont;
        int lh = font.lineHeight();
        boxX = 8;
        boxW = GameContext.screenWidth - 16;
        boxH = GameContext.screenHeight * 2 / 5;
        boxY = GameContext.screenHeight - 21 - 6 - boxH;
        int perPage = Math.max(1, (boxH - 16) / lh);
        for (int i = 0; i < texts.length; i++) {
            char[][] l = font.wrapText(StringTable.text(texts[i]), boxW - 20);
            for (int j = 0; j < l[1].length; j += perPage) {
                String[] p = new String[Math.min(perPage, l[1].length - j)];
                for (int k = 0; k < p.length; k++) {
                    p[k] = new String(l[0], l[1][j + k], l[2][j + k]);
                }
                pages.addElement(p);
            }
        }
    }

    public static int updateStage(int delta) {
        if (!KeyState.isPressed(16777216) || ++page < pages.size()) {
            return 0;
        }
        GameEngine.sceneChanged = true;
        if (next != 40) {
            GameEngine.resetGame();
        } else {
            BattleStats.keepFighter(); // the menu (40) puts back this copy: keep the hero as it finished
        }
        return next;
    }

    public static void paint(Graphics g) {
        BitmapFont font = GameEngine.defaultFont;
        Background.fill(g, color);
        font.drawText(g, title, GameContext.centerX, boxY - font.lineHeight() - 6, 17);
        ShapeBuilder.box(g, boxX, boxY, boxW, boxH);
        if (page < pages.size()) {
            String[] p = (String[]) pages.elementAt(page);
            for (int i = 0; i < p.length; i++) {
                font.drawText(g, p[i], boxX + 10, boxY + 8 + i * font.lineHeight(), 20);
            }
        }
        GameEngine.paintTiles(g);
    }

    public static void unload() {
        pages = null;
        texts = null;
        title = null;
    }
}
