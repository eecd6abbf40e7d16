import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font made from a long spec. A spec whose top byte is 0x02 packs an image id (high 32 bits)
 * and a data id (low 32 bits): a bitmap font whose glyphs stand side by side in the image; the
 * data resource /d/<id>.txt gives "chars=" (the glyphs in image order), "widths=" (their widths,
 * comma separated) and "height=". Any other spec is a MIDP system font: the low 16 bits are
 * face|style|size and bits 16-39 the RGB colour of the text.
 * Control characters take no room and draw nothing, except char 2, which is 1 px wide.
 */
public final class BitmapFont {
    private Font font;
    private int color;
    private Image glyphs;
    private String chars;
    private int[] glyphX;
    private int[] glyphW;
    private int height;

    public BitmapFont(long spec) {
        if ((int) (spec >>> 56) == 2) {
            glyphs = StringTable.loadResource((int) (spec >>> 32));
            Hashtable d = new Hashtable();
            StringBuffer b = new StringBuffer();
            try {
                java.io.InputStream in = getClass().getResourceAsStream("/d/" + (int) spec + ".txt");
                for (int c; (c = in.read()) >= 0;) {
                    if (c != '\r') {
                        b.append((char) c);
                    }
                }
                in.close();
            } catch (Exception ex) {
            }
            String s = b.append('\n').toString();
            for (int p = 0, e; (e = s.indexOf('\n', p)) >= 0; p = e + 1) {
                int q = s.indexOf('=', p);
                if (q > p && q < e) {
                    d.put(s.substring(p, q), s.substring(q + 1, e));
                }
            }
            chars = (String) d.get("chars");
            height = Integer.parseInt(((String) d.get("height")).trim());
            glyphX = new int[chars.length()];
            glyphW = new int[chars.length()];
            String w = d.get("widths") + ",";
            for (int i = 0, x = 0, p = 0; i < glyphW.length; i++) {
                int e = w.indexOf(',', p);
                glyphX[i] = x;
                x += glyphW[i] = Integer.parseInt(w.substring(p, e).trim());
                p = e + 1;
            }
        } else {
            int f = (int) spec;
            font = Font.getFont(f & 0x60, f & 7, f & 0x18);
            color = (int) (spec >> 16) & 0xFFFFFF;
            height = font.getHeight();
        }
    }

    public int lineHeight() {
        return height;
    }

    public int charWidth(char c) {
        if (c == '\u0002') {
            return 1;
        }
        if (c < ' ') {
            return 0;
        }
        if (font != null) {
            return font.charWidth(c);
        }
        int i = chars.indexOf(c);
        return i < 0 ? glyphW[0] : glyphW[i];
    }

    public int stringWidth(String s) {
        return width(s.toCharArray(), 0, s.length());
    }

    private int width(char[] s, int off, int len) {
        int w = 0;
        while (--len >= 0) {
            w += charWidth(s[off++]);
        }
        return w;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        char[] c = s.toCharArray();
        drawRun(g, c, 0, c.length, x, y, anchor);
    }

    public void drawChars(Graphics g, char[] s, int x, int y, int anchor) {
        drawRun(g, s, 0, s.length, x, y, anchor);
    }

    /** Draws len chars of s from off inside the clip rectangle, then restores the old clip. */
    public void drawCharsClipped(Graphics g, char[] s, int off, int len, int x, int y,
            int clipX, int clipY, int clipW, int clipH, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        drawRun(g, s, off, len, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    private void drawRun(Graphics g, char[] s, int off, int len, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, off, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, off, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.BASELINE) != 0 && font != null) {
            y -= font.getBaselinePosition();
        }
        int old = g.getColor();
        if (font != null) {
            g.setFont(font);
            g.setColor(color);
        }
        for (int end = off + len; off < end; off++) {
            char c = s[off];
            if (c >= ' ') {
                if (font != null) {
                    g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    int i = chars.indexOf(c);
                    if (i >= 0) {
                        g.drawRegion(glyphs, glyphX[i], 0, glyphW[i], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            x += charWidth(c);
        }
        g.setColor(old);
    }

    /**
     * Breaks text into lines at '\n' and, where a line is wider than maxWidth, at the last
     * space (or inside a word that does not fit alone). Returns {chars, line starts, line
     * lengths, line widths}; the '\n' and the spaces at a break belong to no line.
     */
    public char[][] wrapText(String text, int maxWidth) {
        char[] c = text.toCharArray();
        char[] start = new char[c.length + 1];
        char[] count = new char[c.length + 1];
        char[] widths = new char[c.length + 1];
        int n = 0;
        int p = 0;
        while (p < c.length) {
            int w = 0;
            int e = p;
            int brk = -1;
            while (e < c.length && c[e] != '\n') {
                int cw = charWidth(c[e]);
                if (w + cw > maxWidth && e > p) {
                    if (brk > p && c[e] != ' ') {
                        e = brk;
                    }
                    break;
                }
                if (c[e] == ' ') {
                    brk = e;
                }
                w += cw;
                e++;
            }
            int next = e;
            while (e > p && c[e - 1] == ' ') {
                e--;
            }
            if (next < c.length && c[next] == ' ') {
                while (next < c.length && c[next] == ' ') {
                    next++;
                }
            } else if (next < c.length && c[next] == '\n') {
                next++;
            }
            start[n] = (char) p;
            count[n] = (char) (e - p);
            widths[n++] = (char) width(c, p, e - p);
            p = next;
        }
        char[][] r = new char[][] { c, new char[n], new char[n], new char[n] };
        System.arraycopy(start, 0, r[1], 0, n);
        System.arraycopy(count, 0, r[2], 0, n);
        System.arraycopy(widths, 0, r[3], 0, n);
        return r;
    }
}
