import javax.microedition.lcdui.Graphics;

// Rounded two-colour panels.
public final class PanelPainter {
    // A rounded box (x, y, w, h, corner arcW x arcH) in rgbA, and inside it, inset by bx and by,
    // one in rgbB; rgbA shows as a border bx/by pixels wide.
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int arcW, int arcH,
            int rgbA, int rgbB, int bx, int by) {
        g.setColor(rgbA);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
        g.setColor(rgbB);
        g.fillRoundRect(x + bx, y + by, w - 2 * bx, h - 2 * by, arcW, arcH);
    }
}
