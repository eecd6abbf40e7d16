import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The animation banks, read from /a/<bank>_<index>.txt and counted by acquire/release.
 * A bank file has one line per animation, "<animation>=<frame>;<frame>;...", where a frame is
 * "<image id or -> <x> <y> <w> <h> <ms>": the image drawn with its top-left at (x,y) from the
 * draw point, the frame bounds (x,y,w,h) and the time it shows. Lines starting with # are
 * comments. An Animation keeps the data it was made from, so a release never breaks one.
 */
public final class AnimationCache {
    private static Hashtable banks = new Hashtable();

    /** Starts with no bank held; each bank is read on its first acquire. */
    public static void clear() {
        banks.clear();
    }

    public static void acquire(int bank, int idx) {
        ((int[]) get(bank, idx)[2])[0]++;
    }

    /** Drops the bank once its count is used up; releasing a bank not held does nothing. */
    public static void release(int bank, int idx) {
        Integer key = new Integer(bank << 16 | idx);
        Object[] b = (Object[]) banks.get(key);
        if (b != null && --((int[]) b[2])[0] <= 0) {
            banks.remove(key);
        }
    }

    /** {int[][] frames per animation (6 ints a frame), Image[][] images, int[] {count}}. */
    static Object[] get(int bank, int idx) {
        Integer key = new Integer(bank << 16 | idx);
        Object[] b = (Object[]) banks.get(key);
        if (b == null) {
            int[][] frames = new int[64][];
            int n = 0;
            StringBuffer s = new StringBuffer();
            try {
                InputStream in = AnimationCache.class.getResourceAsStream("/a/" + bank + "_" + idx + ".txt");
                for (int c; (c = in.read()) >= 0;) {
                    s.append((char) c);
                }
                in.close();
            } catch (Exception ex) {
            }
            s.append('\n');
            int[] v = new int[256];
            for (int p = 0, e; (e = indexOf(s, '\n', p)) >= 0; p = e + 1) {
                if (s.charAt(p) == '#') {
                    continue;
                }
                int a = -1;
                n = 0;
                for (int i = p, t = -1, neg = 1; i <= e; i++) {
                    char c = s.charAt(i);
                    if (c >= '0' && c <= '9') {
                        t = (t < 0 ? 0 : t * 10) + c - '0';
                        continue;
                    }
                    if (c == '-') {
                        neg = -1;
                        continue;
                    }
                    if (t >= 0 || neg < 0) {
                        if (a < 0) {
                            a = t;
                        } else {
                            v[n++] = t < 0 ? -1 : t * neg;
                        }
                    }
                    t = -1;
                    neg = 1;
                }
                if (a >= 0) {
                    if (a >= frames.length) {
                        int[][] f = new int[a * 2][];
                        System.arraycopy(frames, 0, f, 0, frames.length);
                        frames = f;
                    }
                    System.arraycopy(v, 0, frames[a] = new int[n], 0, n);
                }
            }
            Image[][] images = new Image[frames.length][];
            for (int a = 0; a < frames.length; a++) {
                if (frames[a] == null) {
                    frames[a] = new int[0];
                }
                images[a] = new Image[frames[a].length / 6];
                for (int f = 0; f < images[a].length; f++) {
                    if (frames[a][f * 6] >= 0) {
                        images[a][f] = StringTable.loadResource(frames[a][f * 6]);
                    }
                }
            }
            banks.put(key, b = new Object[] { frames, images, new int[1] });
        }
        return b;
    }

    private static int indexOf(StringBuffer s, char c, int from) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }
}
