import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one animation of a bank (see AnimationCache): the frame shown follows the time given
 * to advance. A looping animation wraps its time; any other one holds its last frame once the
 * time reaches its duration.
 */
public final class Animation {
    /**
     * Filled by refresh and stop with the current frame's bounds, relative to the draw point:
     * [0] left, [1] top, [2] right, [3] bottom, [4] width, [5] height.
     */
    public static int[] frameBounds = new int[6];

    private int[][] frames;
    private Image[][] images;
    private int anim;
    private int time;
    private boolean looping;
    private int transform;
    private int posX;
    private int posY;

    public Animation(int bank, int idx) {
        Object[] b = AnimationCache.get(bank, idx);
        frames = (int[][]) b[0];
        images = (Image[][]) b[1];
    }

    /** Selects animation a from its start. */
    public void setAnimation(int a) {
        anim = a;
        time = 0;
    }

    public void playAnimation(int a, boolean loop) {
        setAnimation(a);
        looping = loop;
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    public void advance(int ms) {
        int d = getDuration();
        time += ms;
        if (time >= d) {
            time = looping && d > 0 ? time % d : d;
        }
    }

    public void reset() {
        time = 0;
    }

    /** The time the animation takes once through, in ms. */
    public int getDuration() {
        int d = 0;
        for (int i = 5; i < frames[anim].length; i += 6) {
            d += frames[anim][i];
        }
        return d;
    }

    public boolean isFinished() {
        return !looping && time >= getDuration();
    }

    /** Sets the MIDP Sprite.TRANS_* transform the frames are drawn with. */
    public void setTransform(int t) {
        transform = t;
    }

    /** Holds the current frame: the animation stops looping and its bounds are refreshed. */
    public void stop() {
        looping = false;
        refresh();
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public void paint(Graphics g) {
        paintAt(g, posX, posY);
    }

    public void paintAt(Graphics g, int x, int y) {
        int f = frame();
        Image img = f < 0 ? null : images[anim][f];
        if (img != null) {
            int[] r = box(frames[anim][f * 6 + 1], frames[anim][f * 6 + 2], img.getWidth(), img.getHeight(), new int[6]);
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x + r[0], y + r[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public void refresh() {
        int f = frame();
        if (f >= 0) {
            int[] d = frames[anim];
            box(d[f * 6 + 1], d[f * 6 + 2], d[f * 6 + 3], d[f * 6 + 4], frameBounds);
        }
    }

    /** The index of the frame shown at the current time, or -1 if the animation has none. */
    private int frame() {
        int[] d = frames[anim];
        int t = time;
        int f = 0;
        while (f * 6 + 11 < d.length && (t -= d[f * 6 + 5]) >= 0) {
            f++;
        }
        return d.length == 0 ? -1 : f;
    }

    /** The box (x,y,w,h) after the transform, into r as in frameBounds. */
    private int[] box(int x, int y, int w, int h, int[] r) {
        int t = transform;
        if (t >= 4) {
            int s = x;
            x = y;
            y = s;
            s = w;
            w = h;
            h = s;
        }
        if ((t < 4 ? t & 2 : t & 1) != 0) {
            x = -x - w;
        }
        if ((t < 4 ? t & 1 : t & 2) != 0) {
            y = -y - h;
        }
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
        r[4] = w;
        r[5] = h;
        return r;
    }
}
