import javax.microedition.lcdui.Graphics;

/**
 * The hero's record, opened on the map with key 8192 (BoardState.inScreenA): level, maximum HP,
 * the four gauge maxima, the two battle totals, the spells in the unlocked slots and the item worn.
 * The back key closes it.
 */
public final class ScreenA {
    private static String title; // the hero's name

    public static void activate() {
        title = StringTable.text(BattleStats.names[BattleStats.trackIndex]);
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
        int lh = f.lineHeight() + 4;
        Background.fill(g, 0x151C4C);
        int x = 8;
        int w = GameContext.screenWidth - 16;
        int y = 6;
        ShapeBuilder.box(g, x, y, w, GameContext.screenHeight - 21 - 12);
        f.drawText(g, title, GameContext.centerX, y += 8, 17);
        y += lh + 4;
        x += 12;
        f.drawText(g, l[0] + ": " + (BattleStats.getStat(12) + 1), x, y, 20);
        f.drawText(g, l[1] + ": " + p[1], GameContext.centerX, y, 20);
        y += lh;
        f.drawText(g, l[2] + ": " + BattleStats.getStat(11), x, y, 20);
        f.drawText(g, l[3] + ": " + BattleStats.getStat(14), GameContext.centerX, y, 20);
        y += lh + 4;
        // The four gauges: icon and maximum, two per row.
        for (int i = 0; i < 4; i++) {
            int cx = i % 2 == 0 ? x : GameContext.centerX;
            int cy = y + (i / 2) * lh;
            Sprite s = ShapeBuilder.icons[i];
            s.draw(g, cx, cy + (lh >> 1), 6);
            f.drawText(g, "" + p[6 + i], cx + s.getWidth() + 4, cy + (lh >> 1), 6);
        }
        y += 2 * lh + 4;
        f.drawText(g, l[4], x, y, 20);
        y += lh;
        // Slots up to params[18] are unlocked; empty ones show an outline.
        int slotW = (w - 24) / 4;
        for (int i = 0; i < 4; i++) {
            int cx = x + i * slotW + (slotW >> 1);
            int cy = y + (slotW >> 1);
            if (i < p[18] && ItemMenu.cells[i] != -1) {
                PanelData.pieceSprites[PanelData.pieceTypeMap[ItemMenu.cells[i]]].draw(g, cx, cy, 3);
            } else {
                g.setColor(i < p[18] ? 0x4B459F : 0x3E0101);
                g.drawRect(cx - (slotW >> 1) + 2, y + 2, slotW - 4, slotW - 4);
            }
        }
        y += slotW + 4;
        f.drawText(g, l[5] + ":", x, y, 20);
        if (p[15] >= 0) {
            Sprite s = PanelData.cachedIcons[PanelData.tierIndex[p[15]]];
            int tx = x + f.stringWidth(l[5] + ": ");
            s.draw(g, tx, y + (lh >> 1), 6);
            f.drawText(g, ShapeCacheHolder.names[p[15]], tx + s.getWidth() + 4, y, 20);
        }
        GameEngine.paintTiles(g);
    }
}
