import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Resource access by packed id (top byte type: 0x21 text, 0x02 image, 0x25 int array).
 * Texts and int arrays come from /texts.txt and /arrays.txt (UTF-8 lines "id=value"; in a
 * text, a backslash-n stands for a newline). Images come from /i/<id>.png and are kept in
 * cache until released or until a loader clears the cache.
 */
public final class StringTable {
    /** Loaded resources by Integer id; the staged loaders clear it before they run. */
    public static Hashtable cache = new Hashtable();
    /** Texts of the menu style -1 (none of the present menus uses it). */
    public static String[] cachedTexts;
    /** Resources preloaded by load() so far (the loading bar counts them). */
    public static int extraCount;
    /** Set while the loader thread reads one-time images; those are not kept in cache. */
    public static boolean loading;

    private static Hashtable table;

    public static void init() {
        table = new Hashtable();
        read("/texts.txt");
        read("/arrays.txt");
    }

    private static void read(String name) {
        try {
            InputStream in = StringTable.class.getResourceAsStream(name);
            byte[] buf = new byte[4096];
            int n = 0;
            for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
                if ((n += r) == buf.length) {
                    byte[] b = new byte[n * 2];
                    System.arraycopy(buf, 0, b, 0, n);
                    buf = b;
                }
            }
            in.close();
            String s = new String(buf, 0, n, "UTF-8");
            for (int p = 0, e; p < s.length(); p = e + 1) {
                if ((e = s.indexOf('\n', p)) < 0) {
                    e = s.length();
                }
                String line = s.substring(p, e);
                int q = line.indexOf('=');
                if (q > 0) {
                    StringBuffer v = new StringBuffer();
                    for (int i = q + 1; i < line.length(); i++) {
                        char c = line.charAt(i);
                        if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                            c = '\n';
                            i++;
                        }
                        if (c != '\r') {
                            v.append(c);
                        }
                    }
                    table.put(new Integer(Integer.parseInt(line.substring(0, q).trim())), v.toString());
                }
            }
        } catch (Exception ex) {
        }
    }

    /** The text of id, or null for the sentinel 0x7FFF and for unknown ids. */
    public static String text(int id) {
        if (table == null) {
            init();
        }
        return (String) table.get(new Integer(id));
    }

    public static int[] getIntArray(int id) {
        String s = text(id);
        if (s == null) {
            return null;
        }
        int n = s.length() == 0 ? 0 : 1;
        for (int i = s.indexOf(','); i >= 0; i = s.indexOf(',', i + 1)) {
            n++;
        }
        int[] a = new int[n];
        for (int i = 0, p = 0; i < n; i++) {
            int e = s.indexOf(',', p);
            if (e < 0) {
                e = s.length();
            }
            a[i] = Integer.parseInt(s.substring(p, e).trim());
            p = e + 1;
        }
        return a;
    }

    /** The image of id from /i/<id>.png, or null if there is none. */
    public static Image loadResource(int id) {
        Integer key = new Integer(id);
        Image img = (Image) cache.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/i/" + id + ".png");
            } catch (Exception ex) {
                return null;
            }
            if (!loading) {
                cache.put(key, img);
            }
        }
        return img;
    }

    public static void releaseResource(int id) {
        cache.remove(new Integer(id));
    }

    /** Preloads the images of ids into cache, counting each one into extraCount. */
    public static void load(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            loadResource(ids[i]);
            extraCount++;
        }
    }
}
