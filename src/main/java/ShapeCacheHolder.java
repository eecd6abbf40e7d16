/**
 * Texts of the map's two sub-screens, read once by the map loader (screen 108) and dropped when
 * the map (104) is left.
 */
public final class ShapeCacheHolder {
    /** First text id of the item names; item n is ITEM_NAMES + n (items 0 to 25). */
    static final int ITEM_NAMES = 570362885;
    /** Item names by item id. */
    public static String[] names;
    /** Labels: level, max HP, stat 11, stat 14, spells, item, collection title, unknown item. */
    public static String[] labels;

    public static void build() {
        names = new String[PanelData.tierIndex.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = StringTable.text(ITEM_NAMES + i);
        }
        labels = new String[] {
            StringTable.text(570360113), StringTable.text(570360205),
            StringTable.text(570360688), StringTable.text(570360268),
            StringTable.text(570362881), StringTable.text(570362882),
            StringTable.text(570362883), StringTable.text(570362884)
        };
    }

    public static void release() {
        names = null;
        labels = null;
    }
}
