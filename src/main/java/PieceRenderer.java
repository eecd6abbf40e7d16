import javax.microedition.lcdui.Graphics;

/**
 * Animated marks for the match: an instance wraps one looping Animation (the board markers,
 * GameBoard.markerSprites), and the static part flashes the slot of a piece that was just used.
 * While that flash runs, busy holds the turn indicator (PanelData.stepFill) in place.
 */
public final class PieceRenderer {
    public static boolean busy;
    private static int flashType = -1;
    private static int flashTicks;
    private final Animation anim;

    PieceRenderer(int bank, int index, int animation) {
        AnimationCache.acquire(bank, index);
        anim = new Animation(bank, index);
        anim.playAnimation(animation, true);
    }

    public void draw(Graphics g, int x, int y) {
        anim.paintAt(g, x, y);
    }

    public void advance(int delta) {
        anim.advance(delta);
    }

    /** Starts the flash over the slot holding type; it lasts 12 match ticks. */
    static void startFlash(int type) {
        flashType = type;
        flashTicks = 12;
        busy = true;
    }

    /** One match tick (BattleStats.update). */
    static void tickFlash() {
        if (flashTicks > 0 && --flashTicks == 0) {
            flashType = -1;
            busy = false;
        }
    }

    static void stopFlash() {
        flashTicks = 0;
        flashType = -1;
        busy = false;
    }

    /** Drawn over a slot's piece sprite; only the piece being used gets the flash mark. */
    public static void drawOverlay(Graphics g, int type, int unused, int x, int y) {
        if (type == flashType && (flashTicks & 2) != 0 && GameBoard.markerSprites != null) {
            GameBoard.markerSprites[1].draw(g, x, y);
        }
    }
}
