import javax.microedition.lcdui.Graphics;

// Full-screen fills and clip resets.
public final class Background {
    public static void fill(Graphics g, int rgb) {
        resetClip(g);
        g.setColor(rgb);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
    }

    // Ends a clipped section: the clip is the whole screen again.
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameContext.screenWidth, GameContext.screenHeight);
    }

    // The boot screens have no backdrop art; only the clip is reset.
    public static void drawBackdrop(Graphics g) {
        resetClip(g);
    }
}
