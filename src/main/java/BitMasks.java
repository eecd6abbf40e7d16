// Single-bit masks and packing of boolean lists into bit masks.
public final class BitMasks {
    public static final int[] masks = new int[32];

    static {
        for (int i = 0; i < 32; i++) {
            masks[i] = 1 << i;
        }
    }

    public static int pack(boolean[] flags) {
        int m = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                m |= masks[i];
            }
        }
        return m;
    }
}
