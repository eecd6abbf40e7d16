/*
 * Keeps one cursor over the item grid: update moves it with wrap-around and wears or removes
 * items, and paint lays the grid out from the screen size and colours each cell from that cursor
 * and BattleStats. activate puts the cursor back on item 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The collection, opened on the map with key 2048 (BoardState.inScreenB): every item 0 to 25 in
 * a grid, owned ones with their icon. The cursor names the item under it; confirm wears an owned
 * item (BattleStats.params[15]) or takes the worn one off. The back key closes it.
 */
public final class ShapeDrawer {
    private static final int COLS = 6;
    private static int cursor;

    public static void activate() {
        cursor = 0;
    }

    public static void update(int delta) {
        int n = PanelData.tierIndex.length;
        if (KeyState.isPressed(8388608)) {
            BoardState.inScreenB = false;
        } else if (KeyState.isPressed(64)) {
            // Adding n before the modulo keeps the operand non-negative, so with 26 items left
            // from 0 gives (0 + 25) % 26 = 25.
            cursor = (cursor + n - 1) % n;
        } else if (KeyState.isPressed(32)) {
            cursor = (cursor + 1) % n;
        } else if (KeyState.isPressed(256)) {
            // Up wraps over the whole list rather than the column: from item 2, (2 + 20) % 26 =
            // 22.
            cursor = (cursor + n - COLS) % n;
        } else if (KeyState.isPressed(128)) {
            cursor = (cursor + COLS) % n;
        } else if (KeyState.isPressed(16777216) && BattleStats.hasItem(cursor)) {
            // Only owned items respond; confirming the worn item stores -1, which takes it off.
            BattleStats.params[15] = (short) (BattleStats.params[15] == cursor ? -1 : cursor);
        }
    }

    public static void paint(Graphics g) {
        BitmapFont f = GameEngine.defaultFont;
        int lh = f.lineHeight();
        Background.fill(g, 0x151C4C);
        int x = 8;
        int w = GameContext.screenWidth - 16;
        ShapeBuilder.box(g, x, 6, w, GameContext.screenHeight - 21 - 12);
        f.drawText(g, ShapeCacheHolder.labels[6], GameContext.centerX, 14, 17);
        int top = 14 + lh + 8;
        // Rows round up: 26 items give (26 + 5) / 6 = 5 rows.
        int rows = (PanelData.tierIndex.length + COLS - 1) / COLS;
        // The smaller of the width and height fits keeps square cells inside the box, leaving a
        // line under the grid for the name.
        int cell = Math.min((w - 16) / COLS, (GameContext.screenHeight - 21 - 18 - lh - top) / rows);
        for (int i = 0; i < PanelData.tierIndex.length; i++) {
            int cx = GameContext.centerX - COLS * cell / 2 + (i % COLS) * cell;
            int cy = top + (i / COLS) * cell;
            if (BattleStats.hasItem(i)) {
                PanelData.cachedIcons[PanelData.tierIndex[i]].draw(g, cx + (cell >> 1), cy + (cell >> 1), 3);
            }
            // The cursor colour wins over the worn-item colour.
            g.setColor(i == cursor ? 0xFFEFCF : i == BattleStats.params[15] ? 0x4B459F : 0x3E0101);
            g.drawRect(cx + 1, cy + 1, cell - 3, cell - 3);
        }
        f.drawText(g, BattleStats.hasItem(cursor) ? ShapeCacheHolder.names[cursor] : ShapeCacheHolder.labels[7],
                GameContext.centerX, top + rows * cell + 4, 17);
        GameEngine.paintTiles(g);
    }
}
