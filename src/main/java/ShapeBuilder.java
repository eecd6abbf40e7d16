import javax.microedition.lcdui.Graphics;

/**
 * Sprites of the map's two sub-screens (ScreenA and ShapeDrawer). The map loader (screen 108)
 * builds them in its last step and leaving the map (104) drops them.
 */
public final class ShapeBuilder {
    /** The four resource icons, the same images the results screen shows beside its gains. */
    public static Sprite[] icons;

    public static void beginShapes() {
        icons = new Sprite[4];
        icons[0] = new Sprite(StringTable.loadResource(SelectScreen.BADGES[0]), 1);
        icons[1] = new Sprite(StringTable.loadResource(SelectScreen.BADGES[1]), 1);
        icons[2] = new Sprite(StringTable.loadResource(SelectScreen.BADGES[2]), 1);
        icons[3] = new Sprite(StringTable.loadResource(SelectScreen.BADGES[3]), 1);
    }

    public static void endShapes() {
        icons = null;
    }

    /** The framed black box both sub-screens and the scenes draw their content in. */
    static void box(Graphics g, int x, int y, int w, int h) {
        PanelPainter.drawPanel(g, x, y, w, h, 6, 6, 0x3E0101, 0xFFEFCF, 2, 2);
        g.setColor(0);
        g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 6, 6);
    }
}
