// The score table shown by state 21: names and values.
public final class SplashAssets {
    public static String[] labels;
    public static int[] numbers;

    static {
        clear();
    }

    public static void clear() {
        labels = new String[5];
        numbers = new int[5];
        for (int i = 0; i < 5; i++) {
            labels[i] = StringTable.text(570362112); // empty entry
        }
    }
}
