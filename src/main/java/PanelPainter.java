import javax.microedition.lcdui.Graphics;

// Rounded two-colour panels.
public final class PanelPainter {
    // A rounded box (x, y, w, h, corner arcW x arcH) in borderRgb, and inside it, inset by bx and
    // by, one in fillRgb; borderRgb shows as a border bx/by pixels wide.
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int arcW, int arcH,
            int borderRgb, int fillRgb, int bx, int by) {
        g.setColor(borderRgb);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        g.setColor(fillRgb);
        g.fillRoundRect(x + bx, y + by, w - 2 * bx, h - 2 * by, arcW, arcH);
    }
}
