import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a region of one, drawn with the MIDP anchors and transforms.
 */
public final class Sprite {
    private Image image;
    private int srcX;
    private int width;
    private int height;

    public Sprite(Image img) {
        image = img;
        width = img.getWidth();
        height = img.getHeight();
    }

    /**
     * flags names the transforms the sprite is drawn with (1, 5, 9). Graphics.drawRegion
     * applies any transform at draw time, so nothing has to be prepared for them.
     */
    public Sprite(Image img, int flags) {
        this(img);
    }

    /** The w x h region of src starting at column x of its top row. */
    public Sprite(Sprite src, int x, int w, int h) {
        image = src.image;
        srcX = src.srcX + x;
        width = w;
        height = h;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void draw(Graphics g, int x, int y) {
        drawRegion(g, 0, 0, width, height, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        drawRegion(g, 0, 0, width, height, x, y, anchor);
    }

    /** Draws with transform, a Sprite.TRANS_* value of javax.microedition.lcdui.game. */
    public void drawScaled(Graphics g, int x, int y, int anchor, int transform) {
        g.drawRegion(image, srcX, 0, width, height, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws the w x h part at (sx,sy); the part is cut to the sprite, and an empty one draws nothing. */
    public void drawRegion(Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor) {
        if (w > width - sx) {
            w = width - sx;
        }
        if (h > height - sy) {
            h = height - sy;
        }
        if (w > 0 && h > 0) {
            g.drawRegion(image, srcX + sx, sy, w, h, 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
