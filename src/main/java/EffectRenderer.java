import javax.microedition.lcdui.Graphics;

// The main-menu screen (backdrop, the menu box rising into place, rows and highlight), the
// scrolling text box (help and about texts, the battle story) and the board's page-change cue.
public final class EffectRenderer {
    private static final int RISE_MS = 300;
    public static int mode;   // 1 while the menu box rises after reset(), else 0
    private static int riseTime;
    private static int firstRow;  // first menu row shown
    private static char[][] lines; // text box: wrapped text (chars, starts, lengths, widths)
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxFlags;
    private static int scroll;    // text box scroll in pixels
    private static int repeat;    // ticks a scroll key has been held
    private static boolean active; // page-change cue on (board shown)

    // The main menu was just built: its box rises into place again.
    public static void reset() {
        mode = 1;
        riseTime = 0;
        firstRow = 0;
    }

    public static void update(int dt) {
        if (mode == 1 && (riseTime += dt) >= RISE_MS) {
            mode = 0;
        }
    }

    // State 19: backdrop, then the menu of GameStateMachine.script in its op-1 box, the
    // highlighted row on a bar, arrows where rows are scrolled out.
    public static void paint(Graphics g) {
        GameEngine.paintBackdrop(g);
        Object[] s = GameStateMachine.script;
        String[] rows = (String[]) s[2];
        int[] b = (int[]) s[3];
        BitmapFont font = ScrollableMenu.screenBuffer;
        int lh = font.lineHeight();
        int w = b[2];
        int h = b[3];
        int x = b[0] - w / 2;
        int y = b[1] - h / 2;
        if (mode == 1) {
            y += (GameContext.screenHeight - y) * (RISE_MS - riseTime) / RISE_MS;
        }
        int n = Math.min((h - 4) / lh, rows.length);
        int sel = ScrollableMenu.selected;
        if (sel < firstRow) {
            firstRow = sel;
        } else if (sel >= firstRow + n) {
            firstRow = sel - n + 1;
        }
        PanelPainter.drawPanel(g, x, y, w, h, 6, 6, 0x121025, 0x4B459F, 1, 1);
        int top = y + (h - n * lh) / 2;
        g.setColor(0xF2B700);
        g.fillRect(x + 3, top + (sel - firstRow) * lh, w - 6, lh);
        for (int i = 0; i < n; i++) {
            font.drawText(g, rows[firstRow + i], GameContext.centerX, top + i * lh, 17);
        }
        g.setColor(0xF2B700);
        if (firstRow > 0) {
            arrow(g, GameContext.centerX, y - 2, -4);
        }
        if (firstRow + n < rows.length) {
            arrow(g, GameContext.centerX, y + h + 2, 4);
        }
    }

    private static void arrow(Graphics g, int x, int tipY, int dir) {
        g.fillTriangle(x - 5, tipY - dir, x + 5, tipY - dir, x, tipY);
    }

    // Lays out the texts (one paragraph each) in a scrolling box; flags bit 2 centres a text
    // shorter than the box vertically.
    public static void setText(String[] texts, int x, int y, int w, int h, int flags) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(texts[i]);
            }
        }
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        boxFlags = flags;
        scroll = 0;
        lines = ScrollableMenu.screenBuffer.wrapText(sb.toString(), w - 4);
    }

    // setText with text ids.
    public static void setTextIds(int[] ids, int x, int y, int w, int h, int flags, int unused) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = StringTable.text(ids[i]);
        }
        setText(texts, x, y, w, h, flags);
    }

    // Scrolls the text box a line per up/down press, and on while the key is held.
    public static void scrollText() {
        if (lines == null) {
            return;
        }
        int lh = ScrollableMenu.screenBuffer.lineHeight();
        int step = 0;
        if (KeyState.isHeld(384)) {
            if (KeyState.isPressed(384) || ++repeat > 10 && repeat % 3 == 0) {
                step = KeyState.isHeld(256) ? -lh : lh;
            }
        } else {
            repeat = 0;
        }
        int max = lines[1].length * lh - (boxH - 4);
        scroll = Math.max(0, Math.min(max, scroll + step));
    }

    public static void update() {
        scrollText();
    }

    // Draws the text box on a rounded background (corner arc, colour rgb).
    public static void paintText(Graphics g, int arc, int rgb) {
        if (lines == null) {
            return;
        }
        BitmapFont font = ScrollableMenu.screenBuffer;
        int lh = font.lineHeight();
        Background.resetClip(g);
        g.setColor(rgb);
        g.fillRoundRect(boxX, boxY, boxW, boxH, arc, arc);
        int cx = boxX + 2;
        int cy = boxY + 2;
        int cw = boxW - 4;
        int ch = boxH - 4;
        int textH = lines[1].length * lh;
        int y = cy - scroll;
        if ((boxFlags & 2) != 0 && textH < ch) {
            y += (ch - textH) / 2;
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines[1].length; i++, y += lh) {
            if (y + lh > cy && y < cy + ch) {
                font.drawCharsClipped(g, lines[0], lines[1][i], lines[2][i], cx, y, cx, cy, cw, ch, 20);
            }
        }
        Background.resetClip(g);
        g.setColor(0xF2B700);
        if (scroll > 0) {
            arrow(g, boxX + boxW / 2, boxY - 2, -4);
        }
        if (scroll < textH - ch) {
            arrow(g, boxX + boxW / 2, boxY + boxH + 2, 4);
        }
    }

    public static void draw(Graphics g, int arc, int rgb) {
        paintText(g, arc, rgb);
    }

    public static void release() {
        lines = null;
    }

    // Board screen: between start() and stop(), playEffect() gives a short vibration when the
    // page changes.
    public static void start() {
        active = true;
    }

    public static void stop() {
        active = false;
    }

    public static void playEffect() {
        if (active) {
            GameContext.display.vibrate(80);
        }
    }
}
