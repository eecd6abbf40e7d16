import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen effects and helpers. In the match (screen 101): layer A is the idle move hint (it shakes
 * a legal swap through shakeMode and the shake cells), layer B the flash of a found line, layer C
 * the popups and the end-of-match banner. Screen 123: the intro story. Screen 107: the text box
 * that holds the hero-select info or the per-hero prompt.
 */
public final class GameUi {
    public static Sprite[] fxSprites;
    /** True while a popup or the end-of-match banner holds input and the opponent. */
    public static boolean inTransition;
    /** 0 off, 1 hint found and resting, 2 the two hint cells shake (GameEngine.drawUnit). */
    public static int shakeMode;
    public static int shakeRow;
    public static int shakeCol;
    public static int shakeRow2;
    public static int shakeCol2;
    public static int introStep;
    /** The hero shown when the prompt was last left; SelectScreen.build starts there. */
    public static int savedIndex;

    private static final int HINT_DELAY = 6000;
    private static final int INTRO_TEXT = 570362624;
    private static final int INTRO_PAGES = 4;
    private static int idleTime;
    private static int flashTime;
    private static int popup = -1;
    private static int popupTime;
    private static int chain;
    private static String bannerText;
    private static int bannerTime;
    private static String[] introLines;
    private static int introTicks;
    private static int introLength;
    private static String[] boxLines;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxAlign;
    private static int boxGap;
    private static int boxOpen;

    // ---- match layers ----

    public static void tickLayerA(int delta) {
        if ((idleTime += delta) < HINT_DELAY) {
            return;
        }
        if (shakeMode == 0 && !findSwap()) {
            idleTime = 0;
            return;
        }
        shakeMode = (idleTime - HINT_DELAY) % 1600 < 500 ? 2 : 1;
    }

    public static void tickLayerB(int delta) {
        if (flashTime > 0) {
            flashTime -= delta;
        }
        if (GameEngine.gameState != 0) {
            stopTicks();
        }
    }

    public static void tickLayerC(int delta) {
        if (popup >= 0 && (popupTime += delta) > 800) {
            popup = -1;
        }
        if (GameEngine.gameState == 0 || GameEngine.gameState == 10) {
            chain = 0;
        }
        inTransition = popup == 5 || bannerText != null;
    }

    public static void drawLayerA(Graphics g) {
        if (shakeMode == 2) {
            cellFrame(g, shakeRow, shakeCol, 0xF2B700);
            cellFrame(g, shakeRow2, shakeCol2, 0xF2B700);
        }
    }

    public static void drawLayerB(Graphics g) {
        if (flashTime > 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(PanelData.boardX - 1, PanelData.boardY - 1, GameBoard.cols * 24 + 1, GameBoard.rows * 24 + 1);
            g.drawRect(PanelData.boardX - 2, PanelData.boardY - 2, GameBoard.cols * 24 + 3, GameBoard.rows * 24 + 3);
        }
    }

    public static void drawLayerC(Graphics g) {
        int cx = PanelData.boardX + GameBoard.cols * 12;
        int cy = PanelData.boardY + GameBoard.rows * 12;
        if (popup >= 0) {
            fxSprites[popup].draw(g, cx, cy - popupTime / 40, 3);
        }
        if (bannerText != null) {
            int w = GameEngine.smallFont.stringWidth(bannerText) + 16;
            int h = GameEngine.smallFont.lineHeight() + 8;
            plate(g, cx - w / 2, cy - h / 2, w, h, 2, 0x411347);
            GameEngine.smallFont.drawText(g, bannerText, cx, cy, 3);
        }
    }

    /** Any key: the idle time restarts and the hint stops. */
    public static void stopTicks() {
        idleTime = 0;
        shakeMode = 0;
    }

    public static void resetLayerA() {
        stopTicks();
    }

    /**
     * Returns 2 once a side's HP (params[0] player, opponentParams[0] opponent) is gone and the
     * banner has shown for 1.5 s, 1 while it shows, else 0.
     */
    public static int checkKnockout(int step) {
        if (bannerText == null) {
            if (BattleStats.params[0] > 0 && BattleStats.opponentParams[0] > 0) {
                return 0;
            }
            bannerText = StringTable.text(BattleStats.params[0] <= 0 ? 570360231 : 570360895);
            bannerTime = 0;
            inTransition = true;
        }
        return (bannerTime += step) < 1500 ? 1 : 2;
    }

    /** A match that gives another turn. */
    public static void showExtraTurn() {
        showPopup(5);
    }

    /** A line was found; from the second in one turn a combo popup shows. */
    public static void flashScreen() {
        flashTime = 150;
        if (++chain >= 2 && popup != 5) {
            showPopup(chain > 6 ? 4 : chain - 2);
        }
    }

    private static void showPopup(int n) {
        popup = n;
        popupTime = 0;
    }

    public static void resetFx() {
        popup = -1;
        flashTime = 0;
        chain = 0;
        bannerText = null;
        inTransition = false;
    }

    public static void reloadLayers() {
        resetFx();
        stopTicks();
    }

    public static void stopAnims() {
        reloadLayers();
    }

    public static void startFx() {
        resetFx();
    }

    public static void stopFx() {
        resetFx();
    }

    /** Loader step: the banner texts go into the text cache for the match. */
    public static void loadLayers() {
        StringTable.text(570360895);
        StringTable.text(570360231);
    }

    public static void clearLayers() {
        reloadLayers();
    }

    public static void clearEffects() {
        clearLayers();
    }

    /**
     * Looks for a swap of two neighbours that makes a line, by the board's own rule, and puts it
     * in shakeRow/shakeCol and shakeRow2/shakeCol2. The board is left as it was.
     */
    static boolean findSwap() {
        for (int r = 0; r < GameBoard.rows; r++) {
            for (int c = 0; c < GameBoard.cols; c++) {
                for (int d = 0; d < 2; d++) {
                    shakeRow = r;
                    shakeCol = c;
                    shakeRow2 = r + d;
                    shakeCol2 = c + 1 - d;
                    if (shakeRow2 < GameBoard.rows && shakeCol2 < GameBoard.cols && (lineAfterSwap(r, c) || lineAfterSwap(shakeRow2, shakeCol2))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True when the cell at (r,c) is in a line once the trial swap is made; the swap is undone. */
    static boolean lineAfterSwap(int r, int c) {
        GameBoard.moveBetween(shakeCol, shakeRow, shakeCol2, shakeRow2);
        boolean line = GameBoard.isInLine(c, r, true, false);
        GameBoard.moveBetween(shakeCol, shakeRow, shakeCol2, shakeRow2);
        return line;
    }

    /** A 2 px frame on the board cell at row r, column c. */
    static void cellFrame(Graphics g, int r, int c, int rgb) {
        g.setColor(rgb);
        g.drawRect(PanelData.boardX + c * 24, PanelData.boardY + r * 24, 23, 23);
        g.drawRect(PanelData.boardX + c * 24 + 1, PanelData.boardY + r * 24 + 1, 21, 21);
    }

    /** A filled box with a gold border of the given thickness. */
    static void plate(Graphics g, int x, int y, int w, int h, int border, int rgb) {
        g.setColor(0xF2B700);
        g.fillRect(x, y, w, h);
        g.setColor(rgb);
        g.fillRect(x + border, y + border, w - 2 * border, h - 2 * border);
    }

    /** Splits text into lines no wider than width; a newline always breaks. */
    static String[] wrap(String text, int width) {
        Vector out = new Vector();
        BitmapFont f = GameEngine.smallFont;
        int p = 0;
        int n = text.length();
        while (p < n) {
            int end = p;
            int cut = -1;
            while (end < n && text.charAt(end) != '\n' && f.stringWidth(text.substring(p, end + 1)) <= width) {
                if (text.charAt(end) == ' ') {
                    cut = end;
                }
                end++;
            }
            if (end < n && text.charAt(end) != '\n' && text.charAt(end) != ' ' && cut > p) {
                end = cut;
            } else if (end == p && end < n && text.charAt(end) != '\n') {
                end++;
            }
            out.addElement(text.substring(p, end));
            p = end < n && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] a = new String[out.size()];
        out.copyInto(a);
        return a;
    }

    // ---- intro story, screen 123 ----

    public static void startIntro() {
        introStep = 0;
        introLines = null;
    }

    /** Right soft or fire shows the whole page, then turns it; after the last page hero select 106 follows. */
    public static int updateIntro() {
        if (introLines == null) {
            introLines = wrap(StringTable.text(INTRO_TEXT + introStep), GameContext.screenWidth - 2 * GameEngine.panelSprite.getWidth() - 16);
            introTicks = 0;
            introLength = 0;
            for (int i = 0; i < introLines.length; i++) {
                introLength += introLines[i].length();
            }
        }
        introTicks++;
        if (KeyState.isPressed(16777216) || KeyState.isPressed(16)) {
            if (introTicks * 2 < introLength) {
                introTicks = introLength;
            } else if (++introStep < INTRO_PAGES) {
                introLines = null;
            } else {
                GameEngine.sceneChanged = true;
                return 106;
            }
        }
        return 0;
    }

    public static void endIntro() {
        introLines = null;
    }

    /** Night sky with twinkling stars, and the story page written out letter by letter. */
    public static void drawSky(Graphics g) {
        int w = GameContext.screenWidth;
        int h = GameContext.screenHeight;
        for (int i = 0; i < 8; i++) {
            g.setColor(0x151C4C + i * 0x040608);
            g.fillRect(0, h / 2 + i * h / 16, w, h / 16 + 1);
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 24; i++) {
            if ((introTicks / 6 + i) % 7 != 0) {
                g.fillRect((i * 97 + 13) % w, 20 + i * 53 % (h / 2), 1 + i % 2, 1 + i % 2);
            }
        }
        if (introLines == null) {
            return;
        }
        int lh = GameEngine.smallFont.lineHeight() + 2;
        int y = h - 30 - introLines.length * lh;
        int shown = introTicks * 2;
        for (int i = 0; i < introLines.length && shown > 0; i++) {
            String s = introLines[i];
            GameEngine.smallFont.drawText(g, shown < s.length() ? s.substring(0, shown) : s, w / 2, y + i * lh, 17);
            shown -= s.length();
        }
        if (shown >= 0 && (introTicks & 8) == 0) {
            arrow(g, w - GameEngine.panelSprite.getWidth() - 10, h - 30);
        }
    }

    /** A small downward triangle: press to go on. */
    static void arrow(Graphics g, int x, int y) {
        g.setColor(0xF2B700);
        g.fillTriangle(x - 4, y - 4, x + 4, y - 4, x, y + 1);
    }

    // ---- main menu and hero select, screens 19 and 107 ----

    public static void closeMenu() {
        boxLines = null;
        SelectScreen.promptOpen = false;
    }

    public static void scrollLeft() {
        SelectScreen.scrollDir = -1;
        SelectScreen.animTimer = 0;
    }

    public static void scrollRight() {
        SelectScreen.scrollDir = 1;
        SelectScreen.animTimer = 0;
    }

    /** One browse tick: the info box opens further. */
    public static void advanceCursor() {
        if (boxOpen < 4) {
            boxOpen++;
        }
    }

    /** The prompt opens, then left soft gives 0 (back), right soft or fire 1 (confirm), else -1. */
    public static int pollPrompt() {
        if (boxOpen < 4) {
            boxOpen++;
            return -1;
        }
        if (KeyState.isPressed(8388608)) {
            return 0;
        }
        return KeyState.isPressed(16777216) || KeyState.isPressed(16) ? 1 : -1;
    }

    /**
     * Posts a box of width w, centred on centerX and on y, holding the title (when not empty) and
     * the lines; align takes the Graphics HCENTER bit.
     */
    public static void postText(String title, String[] lines, int w, int y, int align) {
        Vector v = new Vector();
        if (title.length() > 0) {
            v.addElement(title);
        }
        for (int i = 0; i < lines.length; i++) {
            v.addElement(lines[i]);
        }
        setBox(v, GameContext.centerX - w / 2, y, w, 0, align, 2);
        boxY = y - boxH / 2;
    }

    /** Posts a box at x,y of w x h holding the texts of textIds; align as Graphics anchors, gap px between lines. */
    public static void postTextIds(int[] textIds, int x, int y, int w, int h, int align, int gap) {
        Vector v = new Vector();
        for (int i = 0; i < textIds.length; i++) {
            v.addElement(StringTable.text(textIds[i]));
        }
        setBox(v, x, y, w, h, align, gap);
    }

    private static void setBox(Vector texts, int x, int y, int w, int h, int align, int gap) {
        Vector v = new Vector();
        for (int i = 0; i < texts.size(); i++) {
            String[] l = wrap((String) texts.elementAt(i), w - 12);
            for (int j = 0; j < l.length; j++) {
                v.addElement(l[j]);
            }
        }
        boxLines = new String[v.size()];
        v.copyInto(boxLines);
        boxGap = gap;
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h > 0 ? h : boxLines.length * (GameEngine.smallFont.lineHeight() + gap) + 12;
        boxAlign = align;
        boxOpen = 0;
    }

    public static void drawBox(Graphics g, int border) {
        drawBoxColor(g, border, 0x411347);
    }

    /** Draws the posted box: it grows from its middle line while opening, then shows its text. */
    public static void drawBoxColor(Graphics g, int border, int rgb) {
        if (boxLines == null) {
            return;
        }
        int h = boxH * boxOpen / 4;
        int y = boxY + (boxH - h) / 2;
        plate(g, boxX, y, boxW, h < 2 * border ? 2 * border : h, border, rgb);
        if (boxOpen < 4) {
            return;
        }
        int lh = GameEngine.smallFont.lineHeight() + boxGap;
        int ty = (boxAlign & Graphics.VCENTER) != 0 ? boxY + (boxH - boxLines.length * lh) / 2 : boxY + 6;
        for (int i = 0; i < boxLines.length; i++) {
            if ((boxAlign & Graphics.HCENTER) != 0) {
                GameEngine.smallFont.drawText(g, boxLines[i], boxX + boxW / 2, ty + i * lh, 17);
            } else {
                GameEngine.smallFont.drawText(g, boxLines[i], boxX + 6, ty + i * lh, 20);
            }
        }
    }

    public static void closeBox() {
        boxOpen = 0;
    }

    public static void releaseBox() {
        boxLines = null;
    }
}
