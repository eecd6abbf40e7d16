import javax.microedition.lcdui.Graphics;

/**
 * The reward dialog after a won battle (BattleScreen, screen 110): up to two reward items and a
 * key item, or a route's reward. open() puts them into the player's items; the confirm key closes
 * it and leads back to the map loader (108), or to the ending (121) after region 3's last slot.
 */
public final class BattleMenu {
    private static int[] items = new int[3]; // item ids 0 to 25
    private static int count;
    private static Sprite[] icons;
    private static String[] names;
    private static String title;

    public static void setTarget(int a, int b, int keyItem) {
        count = 0;
        if (a != -1) items[count++] = a;
        if (b != -1) items[count++] = b;
        if (keyItem != -1) items[count++] = keyItem;
    }

    public static void open() {
        title = StringTable.text(570362880);
        icons = new Sprite[count];
        names = new String[count];
        for (int i = 0; i < count; i++) {
            int id = items[i];
            if (!BattleStats.hasItem(id)) {
                byte[] owned = BattleStats.stepFlags;
                for (int j = 0; j < owned.length; j++) {
                    if (owned[j] == -1) {
                        owned[j] = (byte) id;
                        break;
                    }
                }
            }
            icons[i] = new Sprite(StringTable.loadResource(PanelData.iconIds[PanelData.tierIndex[id]]), 1);
            names[i] = StringTable.text(ShapeCacheHolder.ITEM_NAMES + id);
        }
    }

    public static int handleInput(int delta) {
        if (!KeyState.isPressed(16777216)) {
            return 0;
        }
        GameEngine.sceneChanged = true;
        GameEngine.resetGame();
        if (BoardState.currentPlayer() == 3 && BoardState.cursorPos == BoardState.slotCount(3)
                && BattleStats.params[0] > 0) {
            return 121;
        }
        return 108;
    }

    public static void paint(Graphics g) {
        BitmapFont f = GameEngine.defaultFont;
        int row = f.lineHeight() + 6;
        for (int i = 0; i < count; i++) {
            row = Math.max(row, icons[i].getHeight() + 6);
        }
        int w = GameContext.screenWidth * 7 / 8;
        int h = f.lineHeight() + 20 + count * row;
        int x = GameContext.centerX - (w >> 1);
        int y = GameContext.centerY - (h >> 1);
        Background.fill(g, 0xE5002A);
        ShapeBuilder.box(g, x, y, w, h);
        f.drawText(g, title, GameContext.centerX, y + 8, 17);
        y += f.lineHeight() + 14;
        for (int i = 0; i < count; i++) {
            int cy = y + i * row + (row >> 1);
            icons[i].draw(g, x + 12, cy, 6);
            f.drawText(g, names[i], x + 18 + icons[i].getWidth(), cy, 6);
        }
        GameEngine.paintTiles(g);
    }

    public static void reset() {
        count = 0;
        icons = null;
        names = null;
    }
}
