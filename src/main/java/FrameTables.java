/**
 * Story text ids for the scenes before a battle and for the results screen.
 * cellFrames[region][slot] = {text before the battle..., win text, loss text}.
 * frameIds[region][hero] = the region's intro (scene 118); frameIds[region][hero + 4] = the
 * region's alt-slot battle for that hero: {before, before, win, loss}.
 */
public final class FrameTables {
    public static final int[][][] cellFrames = new int[4][][];
    public static final int[][][] frameIds = new int[4][8][];

    static {
        int t = 570362946; // one text per slot, 29 in map order
        for (int r = 0; r < 4; r++) {
            int n = BoardState.slotStates[r].length;
            cellFrames[r] = new int[n][];
            for (int c = 0; c < n; c++) {
                cellFrames[r][c] = r == 0 && c == 0
                        ? new int[] { t++, 570362975, 570362938 + r, 570362942 + r }
                        : new int[] { t++, 570362938 + r, 570362942 + r };
            }
            int[] intro = { 570362913 + r };
            for (int h = 0; h < 4; h++) {
                frameIds[r][h] = intro;
                frameIds[r][h + 4] = new int[] { 570362922 + r, 570362926 + h, 570362930 + h, 570362934 + h };
            }
        }
    }
}
