import javax.microedition.lcdui.Graphics;

/**
 * The hero's record, opened on the map with key 8192 (BoardState.inScreenA): level, maximum HP,
 * the four gauge maxima, the two battle totals, the spells in the unlocked slots and the item worn.
 * The back key closes it.
 */
public final class ScreenA {
    private static String title; // the hero's name

    public static void activate() {
        title = StringTable.text(BattleStats.names[BattleStats.hero]);
    }

    public static void update(int delta) {
        if (KeyState.isPressed(8388608)) {
            BoardState.inScreenA = false;
        }
    }

    public static void paint(Graphics g) {
        BitmapFont f = GameEngine.defaultFont;
        String[] l = ShapeCacheHolder.labels;
        short[] p = BattleStats.params;
        int lh = f.lineHeight() + 3;
        int half = GameContext.centerX;
        Background.fill(g, 0x151C4C);
        ShapeBuilder.box(g, 8, 6, GameContext.screenWidth - 16, GameContext.screenHeight - 21 - 12);
        int x = 20;
        int w = GameContext.screenWidth - 40;
        int y = 14;
        f.drawText(g, title, half, y, 17);
        y += lh + 2;
        f.drawText(g, l[0] + ": " + (BattleStats.getStat(12) + 1), x, y, 20);
        f.drawText(g, l[1] + ": " + p[1], half, y, 20);
        y += lh;
        f.drawText(g, l[2] + ": " + BattleStats.getStat(11), x, y, 20);
        f.drawText(g, l[3] + ": " + BattleStats.getStat(14), half, y, 20);
        y += lh + (lh >> 1);
        // The four gauge maxima in one row, each after its icon.
        for (int i = 0; i < 4; i++) {
            Sprite s = ShapeBuilder.icons[i];
            int cx = x + i * w / 4;
            s.draw(g, cx, y, 6);
            f.drawText(g, "" + p[6 + i], cx + s.getWidth() + 2, y, 6);
        }
        y += lh;
        f.drawText(g, l[4], x, y, 20);
        y += lh;
        // Slots up to params[18] are unlocked; empty ones show an outline.
        int size = Math.min(w / 4, 2 * lh);
        for (int i = 0; i < 4; i++) {
            int cx = x + i * w / 4;
            if (i < p[18] && ItemMenu.cells[i] != -1) {
                PanelData.pieceSprites[PanelData.pieceTypeMap[ItemMenu.cells[i]]].draw(g, cx + (size >> 1), y + (size >> 1), 3);
            } else {
                g.setColor(i < p[18] ? 0x4B459F : 0x3E0101);
                g.drawRect(cx + 1, y + 1, size - 3, size - 3);
            }
        }
        y += size + 4;
        f.drawText(g, l[5] + ":", x, y, 20);
        if (p[15] >= 0) {
            Sprite s = PanelData.cachedIcons[PanelData.tierIndex[p[15]]];
            int tx = x + f.stringWidth(l[5] + ": ");
            s.draw(g, tx, y + (lh >> 1), 6);
            f.drawText(g, ShapeCacheHolder.names[p[15]], tx + s.getWidth() + 2, y, 20);
        }
        GameEngine.paintTiles(g);
    }
}
