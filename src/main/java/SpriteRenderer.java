import javax.microedition.lcdui.Graphics;

/**
 * Queues sprite draws and paints them, in order, onto the target on flush.
 */
public final class SpriteRenderer {
    private static Sprite[] sprites = new Sprite[64];
    private static int[] args = new int[64 * 5];
    private static int count;
    private static Graphics target;
    private static int viewW;
    private static int viewH;

    /** Queues the (0,0,w,h) part of img at (x,y) with anchor; w or h of 0 draws nothing. */
    public static void draw(Sprite img, int w, int h, int x, int y, int anchor) {
        if (count == sprites.length) {
            Sprite[] s = new Sprite[count * 2];
            System.arraycopy(sprites, 0, s, 0, count);
            sprites = s;
            int[] a = new int[count * 10];
            System.arraycopy(args, 0, a, 0, count * 5);
            args = a;
        }
        sprites[count] = img;
        int i = count++ * 5;
        args[i] = w;
        args[i + 1] = h;
        args[i + 2] = x;
        args[i + 3] = y;
        args[i + 4] = anchor;
    }

    public static void setTarget(Graphics g) {
        target = g;
    }

    /** The view is cols x rows tiles of 8 px from the top-left; flush draws only inside it. */
    public static void setView(int cols, int rows) {
        viewW = cols * 8;
        viewH = rows * 8;
    }

    public static void flush() {
        if (viewW > 0) {
            target.setClip(0, 0, viewW, viewH);
        }
        for (int n = 0; n < count; n++) {
            int i = n * 5;
            sprites[n].drawRegion(target, 0, 0, args[i], args[i + 1], args[i + 2], args[i + 3], args[i + 4]);
            sprites[n] = null;
        }
        count = 0;
    }

    public static void reset() {
        while (count > 0) {
            sprites[--count] = null;
        }
    }

    public static void release() {
        reset();
        target = null;
    }
}
