/**
 * The fighters' numbers and the level table. params is the player, opponentParams the opponent,
 * both in one layout: [0] HP, [1] max HP, [2..5] the four gauges with their maxima in [6..9], [10]
 * banked experience, [11] experience won in this match, [12] level, [13] banked gold, [14] gold won
 * in this match, [15] worn item (bonusTable row, -1 none), [17]/[18] slot count. playerValues and
 * opponentValues are the numbers on screen, which update() moves toward the real ones.
 */
public final class BattleStats {
    public static short[] params = new short[19];
    public static short[] opponentParams = new short[19];
    public static short[] playerValues = new short[19];
    public static short[] opponentValues = new short[19];
    public static int hero;
    public static int opponentCharacter;
    /** Hero name texts. */
    public static final int[] names = {570362368, 570362369, 570362370, 570362371};
    /** Hero base stats in the params layout: [1] HP, [6..9] gauge maxima. */
    public static final short[][] heroBaseStats = {
        {0, 60, 0, 0, 0, 0, 20, 16, 16, 14},
        {0, 52, 0, 0, 0, 0, 16, 20, 14, 18},
        {0, 68, 0, 0, 0, 0, 14, 16, 20, 16},
        {0, 56, 0, 0, 0, 0, 18, 14, 16, 20}
    };
    public static final int COL_HP = 1;
    public static final int COL_GAUGES = 2;
    /** Column of the slot count. */
    public static final int COL_SLOTS = 3;
    /** Per level: experience needed, HP added, gauge maxima added, slots. */
    public static final short[][] levels = new short[20][4];
    /** Owned items (bonusTable rows, 0..25), -1 = none; saved with the campaign. */
    public static byte[] stepFlags = new byte[26];
    /** Per item: its type (typeOf) and value; type 14 adds its value to the gold of a won battle. */
    public static final short[][] bonusTable = new short[26][2];

    /** The campaign fighter kept while a tutorial or quick battle uses params. */
    private static short[] saved = new short[19];
    private static byte[] savedCells = new byte[4];
    private static int savedHero;
    private static final byte[][] SETS = {{0, 20}, {5, 27, 21}, {10, 22, 28}, {15, 1, 29, 23}, {2, 11, 24, 30}, {4, 9, 14, 26}};

    static {
        for (int l = 0, xp = 0; l < 20; l++) {
            levels[l][0] = (short) xp;
            xp += 50 + 20 * l;
            levels[l][COL_HP] = (short) (6 * l);
            levels[l][COL_GAUGES] = (short) (2 * l);
            levels[l][COL_SLOTS] = (short) (l < 2 ? 1 : l < 5 ? 2 : l < 9 ? 3 : 4);
        }
        for (int i = 0; i < 26; i++) {
            bonusTable[i][0] = (short) (i < 20 ? i / 5 * 5 : i < 22 ? 14 : i < 25 ? 22 : 25);
        }
        bonusTable[20][1] = 60;
        bonusTable[21][1] = 120;
    }

    static int levelFor(int xp) {
        int l = 0;
        while (l < 19 && levels[l + 1][0] <= xp) l++;
        return l;
    }

    /** Player stat n; 11 and 14 are the totals, banked plus won in this match. */
    public static int getStat(int n) {
        return n == 11 ? params[10] + params[11] : n == 14 ? params[13] + params[14] : params[n];
    }

    public static boolean hasItem(int id) {
        for (int i = 0; i < stepFlags.length; i++) {
            if (stepFlags[i] == id) return true;
        }
        return false;
    }

    public static int typeOf(short id) {
        return id < 0 ? -1 : bonusTable[id][0];
    }

    /** Gives the player the hero's stats at level lv, at full HP. */
    public static void setLevel(int lv) {
        short[] base = heroBaseStats[hero];
        params[12] = (short) lv;
        params[1] = (short) (base[1] + levels[lv][COL_HP]);
        for (int i = 6; i < 10; i++) {
            params[i] = (short) (base[i] + levels[lv][COL_GAUGES]);
        }
        params[17] = params[18] = levels[lv][COL_SLOTS];
        params[0] = params[1];
    }

    /** Banks the match's gains and raises the level (HP, gauge maxima, slots) as the table says. */
    public static void bankGains() {
        params[10] = (short) Math.min(32767, params[10] + params[11]);
        params[13] = (short) Math.min(32767, params[13] + params[14]);
        params[11] = params[14] = 0;
        int old = params[12];
        int lv = levelFor(params[10]);
        if (lv != old) {
            params[1] += levels[lv][COL_HP] - levels[old][COL_HP];
            for (int i = 6; i < 10; i++) {
                params[i] += levels[lv][COL_GAUGES] - levels[old][COL_GAUGES];
            }
            params[17] = params[18] = levels[lv][COL_SLOTS];
            // each new level teaches a piece: odd levels a fighter piece, even ones a board piece
            for (int l = old + 1; l <= lv; l++) {
                learn(l % 2 == 1 ? ((hero + l / 2) & 3) * 5 + l / 4 : 20 + (hero * 7 + l) % 29);
            }
            params[12] = (short) lv;
        }
    }

    private static void learn(int type) {
        byte[] q = ItemMenu.queue;
        for (int i = 0; i < q.length; i++) {
            if (q[i] == type) return;
            if (q[i] < 0) {
                q[i] = (byte) type;
                return;
            }
        }
    }

    /** The campaign fighter is set (new game, loaded game, paused battle): level from experience, then kept. */
    public static void start() {
        params[12] = (short) levelFor(params[10]);
        keepFighter();
    }

    /** Keeps a copy of the campaign fighter (hero, stats, item bar). */
    public static void keepFighter() {
        System.arraycopy(params, 0, saved, 0, 19);
        System.arraycopy(ItemMenu.cells, 0, savedCells, 0, 4);
        savedHero = hero;
    }

    /** Puts the kept campaign fighter back after a tutorial or quick battle. */
    public static void restoreFighter() {
        System.arraycopy(saved, 0, params, 0, 19);
        System.arraycopy(savedCells, 0, ItemMenu.cells, 0, 4);
        hero = savedHero;
    }

    /** One match tick: the shown numbers move a quarter of the way (at least 1) to the real ones. */
    public static void update() {
        ease(playerValues, params);
        ease(opponentValues, opponentParams);
        PieceRenderer.tickFlash();
    }

    private static void ease(short[] shown, short[] real) {
        for (int i = 0; i < 19; i++) {
            int d = real[i] - shown[i];
            if (d != 0) {
                shown[i] += d / 4 != 0 ? d / 4 : d > 0 ? 1 : -1;
            }
        }
    }

    /** Match start: full HP, empty gauges, no gains yet, shown numbers equal to the real ones. */
    public static void resetAll() {
        for (int k = 0; k < 2; k++) {
            short[] s = k == 0 ? params : opponentParams;
            s[0] = s[1];
            s[2] = s[3] = s[4] = s[5] = 0;
            s[11] = s[14] = 0;
        }
        System.arraycopy(params, 0, playerValues, 0, 19);
        System.arraycopy(opponentParams, 0, opponentValues, 0, 19);
    }

    /** The board had no move left and is wiped: both sides lose their gauges. */
    public static void clearGauges() {
        for (int i = 2; i < 6; i++) {
            params[i] = 0;
            opponentParams[i] = 0;
        }
    }

    /** The player's line hit the enemy: a short cue. */
    public static void playHitCue(boolean hit) {
        if (hit) {
            SoundManager.playSound(184550095, false);
        }
    }

    /**
     * A clear begins: the side on the move (GameEngine.playerTurn: the player) gets what the
     * revealed cells give. Value 0 hits the other side for 5 and value 1 for 2, 3..6 fill gauges
     * 2..5 up to their maxima, 7 adds experience and 8 gold to this match's gains. A wild cell
     * counts as the kind it was matched as.
     */
    public static void applyClear() {
        short[] me = GameEngine.playerTurn ? params : opponentParams;
        short[] foe = GameEngine.playerTurn ? opponentParams : params;
        for (int r = 0; r < GameBoard.rows; r++) {
            for (int c = 0; c < GameBoard.cols; c++) {
                if (!GameBoard.revealed[r][c]) continue;
                int v = GameBoard.cells[r][c];
                if (v == 2) v = MatchTracker.matchedKind(r, c);
                if (v == 0 || v == 1) {
                    foe[0] = (short) Math.max(0, foe[0] - (v == 0 ? 5 : 2));
                } else if (v >= 3 && v <= 6) {
                    if (me[v - 1] < me[v + 3]) me[v - 1]++;
                } else if (v == 7) {
                    me[11]++;
                } else if (v == 8) {
                    me[14] += 3;
                }
            }
        }
    }

    /** Opponent who (0..22) at strength tier with piece set set; types 0..19 come first. */
    private static void setOpponent(int who, int tier, int set) {
        opponentCharacter = who;
        opponentParams[12] = (short) tier;
        opponentParams[1] = (short) (44 + 14 * tier + 3 * (who & 3));
        for (int i = 0; i < 4; i++) {
            opponentParams[6 + i] = (short) (16 + 4 * tier + ((who + i) & 3));
        }
        byte[] s = SETS[set];
        for (int i = 0; i < 4; i++) {
            int t = i < s.length ? s[i] : -1;
            Pieces.opponentSlots[i] = (byte) (t >= 0 && t < 20 ? t / 5 * 5 + Math.min(4, t % 5 + tier) : t);
        }
        opponentParams[17] = opponentParams[18] = (short) s.length;
        opponentParams[0] = opponentParams[1];
    }

    /** Campaign battle: the opponent of the map slot the player stands on. */
    public static void setCampaignOpponent() {
        int[] slot = BoardState.stepTable[BoardState.currentPlayer()][BoardState.cursorPos];
        setOpponent(slot[0] - 1, slot[1], slot[2]);
    }

    /** Quick battle: a random hero at a random low level against a random opponent. */
    public static void prepareResume() {
        hero = GameBoard.rand(4);
        int lv = GameBoard.rand(6);
        setLevel(lv);
        params[10] = levels[lv][0];
        params[15] = -1;
        params[17] = params[18] = 4;
        int l = lv / 2;
        ItemMenu.cells[0] = (byte) (hero * 5 + l);
        ItemMenu.cells[1] = (byte) (((hero + 1) & 3) * 5 + l);
        ItemMenu.cells[2] = (byte) (20 + GameBoard.rand(7));
        ItemMenu.cells[3] = (byte) (27 + GameBoard.rand(4));
        setOpponent(GameBoard.rand(23), l, GameBoard.rand(6));
    }

    /** Tutorial: hero 0 at level 1 with all four slots, against a weak opponent. */
    public static void prepareTutorial() {
        hero = 0;
        setLevel(0);
        params[10] = 0;
        params[15] = -1;
        params[17] = params[18] = 4;
        setOpponent(4, 0, 0);
        resetAll();
    }
}
