/*
 * Runs a map of four boards of slots: it tracks which slots are unreached, being revealed,
 * revealed or completed, animates the dotted paths that reveal newly reachable slots, moves a
 * cursor between slots, two exits and two buttons, and hands control to other scenes through
 * numeric return codes. selectSlot changes slot states and queues reveal animations in
 * pendingSlots and pendingCounts; updateGame advances them through drawPaths(0, ...), drawGame
 * paints them through drawPaths(1, ...) and empties the queues once nothing is running, and
 * navigation and selection input are read only while the current board's queues are empty. The
 * init methods must run before drawing: initFonts first, because the others reuse scoreText, and
 * initImages before refreshState, because buildPaths reads slotPositions. resetGame starts a new
 * map, refreshState applies pending changes and then saves, and saveState and loadState move the
 * shared static state through a fixed 103-byte layout.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All map state lives in static fields, so every method reads and writes the same arrays and there
 * is one map for the whole program.
 */
public final class BoardState {
    /**
     * Background fill per board, indexed by currentPlayer(); each value has a full alpha byte in
     * front of the RGB colour.
     */
    private static final int[] backgroundColors = new int[] {
            0xFF38100A,
            0xFF005014,
            0xFF38100A,
            0xFF191A30
    };
    /**
     * Set by activate and cleared by release, so release tears down only after an activate and
     * only once per activate.
     */
    private static boolean built;
    /**
     * Maps a board index to the scoreText animation id painted at screen centre as that board's
     * art; boards 1 and 2 swap ids, the others map to themselves.
     */
    private static int[] colorOrder = new int[] {
            0,
            2,
            1,
            3
    };
    /**
     * One row per value of BattleStats.hero, giving the order in which boards are visited; stage
     * indexes into the row, so currentPlayer() is the board at the current stage. Every row lists
     * each of the four boards once and ends with board 3.
     */
    private static int[][] turnOrder = new int[][] {
            {
                    0,
                    1,
                    2,
                    3
            },
            {
                    1,
                    2,
                    0,
                    3
            },
            {
                    0,
                    1,
                    2,
                    3
            },
            {
                    2,
                    0,
                    1,
                    3
            }
    };
    /**
     * Whether a board has been entered; the first selectSlot on a board builds its paths and
     * queues its entry, while later calls complete slots instead.
     */
    private static boolean[] visited = new boolean[4];
    /**
     * Per board, one state per slot: 0 not reached, 2 being revealed by a running animation, 1
     * revealed, 3 completed; both 1 and 3 can be picked. Row lengths 7, 8, 8 and 6 fix each
     * board's slot count and part of the save layout.
     */
    public static byte[][] slotStates = new byte[][] {
            new byte[7],
            new byte[8],
            new byte[8],
            new byte[6]
    };
    /**
     * One special slot for each of boards 0 to 2 only; picking it the first time returns 119, and
     * it is drawn with animations 7 and 8. Board 3 has no entry, so every read of this array first
     * checks player != 3.
     */
    private static int[] targetSlots = new int[] {
            4,
            5,
            5
    };
    /**
     * A second special slot per board; picking it returns 120 the first time and 122 afterwards on
     * boards 0 to 2, and always 122 on board 3.
     */
    public static int[] altSlots = new int[] {
            5,
            6,
            6,
            4
    };
    /**
     * Per board, per slot, the slots that completing that slot reveals. The last slot of each
     * board is its exit slot, slotCount() is the row length minus one, and slots with empty lists
     * reveal nothing. Each target appears once per board, which lets buildPaths store a board's
     * paths under the target index.
     */
    private static int[][][] slotLinks = new int[][][] {
            {
                    {
                            1,
                            4
                    },
                    {
                            2
                    },
                    {
                            3,
                            5
                    },
                    {
                            6
                    },
                    new int[0],
                    new int[0],
                    new int[0]
            },
            {
                    {
                            1,
                            5
                    },
                    {
                            2
                    },
                    {
                            3
                    },
                    {
                            4,
                            6
                    },
                    {
                            7
                    },
                    new int[0],
                    new int[0],
                    new int[0]
            },
            {
                    {
                            1
                    },
                    {
                            2,
                            5
                    },
                    {
                            3,
                            6
                    },
                    {
                            4
                    },
                    {
                            7
                    },
                    new int[0],
                    new int[0],
                    new int[0]
            },
            {
                    {
                            1
                    },
                    {
                            2
                    },
                    {
                            3
                    },
                    {
                            4
                    },
                    {
                            5
                    },
                    new int[0]
            }
    };
    public static final int[][] adjacency = new int[][] {
            {
                    0,
                    14
            },
            new int[0],
            {
                    7,
                    -1
            },
            new int[0],
            new int[0],
            new int[0],
            {
                    15,
                    -1
            },
            {
                    10,
                    19
            },
            new int[0],
            {
                    2,
                    -1
            },
            new int[0],
            {
                    11,
                    -1
            },
            new int[0],
            new int[0],
            {
                    18,
                    -1
            },
            {
                    3,
                    -1
            },
            new int[0],
            {
                    16,
                    -1
            },
            new int[0],
            {
                    12,
                    -1
            },
            new int[0],
            {
                    4,
                    -1
            },
            {
                    5,
                    13
            },
            {
                    17,
                    -1
            },
            {
                    8,
                    -1
            },
            new int[0],
            new int[0],
            {
                    6,
                    -1
            },
            new int[0]
    };
    public static final int[][][] stepTable = new int[][][] {
            {
                    {
                            10,
                            0,
                            3
                    },
                    {
                            13,
                            0,
                            0
                    },
                    {
                            15,
                            1,
                            2
                    },
                    {
                            10,
                            1,
                            0
                    },
                    {
                            6,
                            2,
                            4
                    },
                    {
                            2,
                            2,
                            1
                    },
                    {
                            11,
                            2,
                            5
                    }
            },
            {
                    {
                            12,
                            0,
                            3
                    },
                    {
                            15,
                            0,
                            0
                    },
                    {
                            13,
                            1,
                            4
                    },
                    {
                            6,
                            1,
                            1
                    },
                    {
                            21,
                            1,
                            1
                    },
                    {
                            16,
                            1,
                            0
                    },
                    {
                            1,
                            2,
                            2
                    },
                    {
                            7,
                            2,
                            0
                    }
            },
            {
                    {
                            14,
                            0,
                            4
                    },
                    {
                            21,
                            0,
                            2
                    },
                    {
                            15,
                            1,
                            1
                    },
                    {
                            16,
                            1,
                            0
                    },
                    {
                            22,
                            1,
                            0
                    },
                    {
                            8,
                            1,
                            3
                    },
                    {
                            3,
                            2,
                            1
                    },
                    {
                            4,
                            2,
                            0
                    }
            },
            {
                    {
                            11,
                            0,
                            3
                    },
                    {
                            7,
                            0,
                            4
                    },
                    {
                            4,
                            1,
                            5
                    },
                    {
                            9,
                            1,
                            1
                    },
                    {
                            23,
                            2,
                            0
                    },
                    {
                            5,
                            4,
                            0
                    }
            }
    };
    public static final short[][] costTable = new short[][] {
            {
                    20,
                    280
            },
            {
                    20,
                    280
            },
            {
                    25,
                    280
            },
            {
                    25,
                    310
            },
            {
                    30,
                    310
            },
            {
                    30,
                    310
            },
            {
                    35,
                    360
            },
            {
                    35,
                    360
            },
            {
                    35,
                    360
            },
            {
                    38,
                    440
            },
            {
                    45,
                    440
            },
            {
                    45,
                    440
            },
            {
                    52,
                    560
            },
            {
                    66,
                    560
            },
            {
                    75,
                    560
            },
            {
                    80,
                    760
            },
            {
                    95,
                    760
            },
            {
                    115,
                    760
            },
            {
                    140,
                    1110
            },
            {
                    165,
                    1110
            },
            {
                    195,
                    1110
            },
            {
                    240,
                    1500
            },
            {
                    295,
                    1500
            },
            {
                    350,
                    1500
            },
            {
                    380,
                    2000
            },
            {
                    410,
                    2000
            },
            {
                    440,
                    2000
            },
            {
                    500,
                    2000
            },
            {
                    500,
                    2000
            }
    };
    /**
     * Index into turnOrder[BattleStats.hero], 0 being the first board; updateGame moves it by one
     * when the cursor crosses an exit, and resetGame, loadState and the reset path of refreshState
     * set it to 0.
     */
    public static int stage;
    /**
     * Copies of the frame bounds of the two bottom buttons taken from Animation.frameBounds
     * entries 0, 1, 4 and 5; element 3 is used as the button height when placing the buttons and
     * the cursor above them.
     */
    private static int[] leftButtonBounds = new int[4];
    private static int[] rightButtonBounds = new int[4];
    /**
     * Cursor location on the current board: 0 to slotCount() is a slot, -1 the left exit,
     * slotLinks[board].length the right exit, and length + 1 and length + 2 the left and right
     * buttons.
     */
    public static int cursorPos;
    /**
     * Set by resetGame so that the next refreshState opens the start board instead of rebuilding
     * existing paths.
     */
    private static boolean needsReset;
    /**
     * Shared animation reused for board art, slot icons and reveal effects; every use sets its
     * animation id first, so whatever it held after the previous use does not matter.
     */
    private static Animation scoreText;
    private static Animation cursorSprite;
    /**
     * Draws the left and right exit arrows with animation 14.
     */
    private static Animation counterText;
    private static Animation leftButton;
    private static Animation rightButton;
    /**
     * Set by requestRefresh; the next refreshState then completes the slot under the cursor.
     */
    private static boolean refreshPending;
    /**
     * Horizontal inset of the exit arrows from each screen edge: half of frameBounds[4] for
     * animation 14, set in initScore.
     */
    private static int midX;
    /**
     * Running sum of update deltas; it drives the frame of whichever exit arrow the cursor is on.
     */
    private static int elapsedTicks;
    /**
     * While either flag is set, updateGame and drawGame hand the whole step to the matching
     * sub-screen and skip the map.
     */
    public static boolean inScreenA;
    public static boolean inScreenB;
    /**
     * Requests set from outside; the next updateGame or drawGame, whichever runs first, activates
     * the screen once and clears the request.
     */
    public static boolean requestScreenA;
    public static boolean requestScreenB;
    /**
     * One-shot flags: the first key press or slot pick returns a scene code and sets the flag, and
     * later ones open the screen or fall through to other checks. All of them are saved.
     */
    private static boolean hintShown;
    private static boolean bonusTaken;
    private static boolean extraTaken;
    private static boolean endFlag;
    public static boolean loopDone;
    /**
     * Indexed by stage, not by board: the first arrival at each stage returns 118 and later
     * arrivals do not.
     */
    public static boolean[] levelCleared = new boolean[4];
    /**
     * Dot drawn along every path; markerSprite is drawn at the tip of a path that is still
     * growing.
     */
    private static Sprite dotSprite;
    private static Sprite markerSprite;
    /**
     * Per board, per slot, the screen position of the slot, computed by initImages from animation
     * frame bounds and read when paths are sampled and icons painted.
     */
    private static int[][][] slotPositions = new int[4][][];
    /**
     * Exit-path state for boards 0 to 2, indexed by channel-1 path id (1 runs up, 2 runs right): 0
     * not queued, 2 queued and growing, 1 finished and then drawn every frame by drawGame. The
     * shown code only indexes it for boards 0 to 2.
     */
    private static byte[][] blockedFlags = new byte[][] {
            new byte[3],
            new byte[3],
            new byte[3]
    };
    /**
     * Sampled path points by [board][channel][slot or path id][point][x or y]; channel 0 holds
     * each slot's incoming reveal path and channel 1 the exit paths. Filled by buildPaths and
     * freed by release.
     */
    private static int[][][][][] pathPoints = new int[4][2][][][];
    /**
     * Number of valid points in each pathPoints list; 0 means the list has no path.
     */
    private static int[][][] pathLengths = new int[4][2][];
    /**
     * Reveal queue per board and channel, up to three ids valid below pendingCounts: slot ids on
     * channel 0, and on channel 1 path ids, where id 0 is the start board's slot-0 animation.
     */
    private static byte[][][] pendingSlots = new byte[4][2][3];
    /**
     * Per queue entry: [0] counts the points revealed so far and grows by one per update; [1] is
     * the time spent in the end animation and grows by delta. selectSlot zeroes it, and it is not
     * saved.
     */
    private static short[][][][] pathProgress = new short[4][2][3][2];
    /**
     * Live entries per board and channel; drawGame resets both to 0 once drawPaths reports nothing
     * running, and updateGame reads input only when both are 0.
     */
    private static byte[][] pendingCounts = new byte[4][2];
    /**
     * Per board: [0] route phase (0 waiting, 1 active), [1] the goal slot, [2] the slot that gets
     * the arrow marker, [4] the completed-slot count minus one taken at activation. resetGame
     * rewrites entries 0 to 2.
     */
    public static byte[][] routeState = new byte[][] {
            {
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 1,
                    (byte) 0
            },
            {
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 9,
                    (byte) 0
            },
            {
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 21,
                    (byte) 0
            },
            {
                    (byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 20,
                    (byte) 0
            }
    };
    /**
     * Per board, the slots a route goal and marker are drawn from; resetGame picks the goal from
     * the last three entries of the row.
     */
    private static final int[][] routeSlots = new int[][] {
            {
                    0,
                    1,
                    2,
                    3,
                    6
            },
            {
                    0,
                    1,
                    2,
                    3,
                    4,
                    7
            },
            {
                    0,
                    1,
                    2,
                    3,
                    4,
                    7
            },
            {
                    0,
                    1,
                    2,
                    3,
                    4,
                    5
            }
    };
    /**
     * Looping arrow painted over slot routeState[2] while that board's route is active and the
     * slot is completed.
     */
    private static Animation arrowSprite;
    /**
     * Per board, rows 0 to 3 are the left exit, right exit, left button and right button, and row
     * 4 + s is slot s; columns are up, down, left, right. An entry names its target the same way
     * (4 + s for a slot, 0 to 3 for the others) or is -1 for no move; e.g. on board 0 at slot 0
     * (row 4) up gives 9, which is slot 5.
     */
    private static final int[][][] navTable = new int[][][] {
            {
                    {
                            -1,
                            -1,
                            -1,
                            4
                    },
                    {
                            -1,
                            -1,
                            8,
                            -1
                    },
                    {
                            4,
                            -1,
                            -1,
                            -1
                    },
                    {
                            4,
                            -1,
                            -1,
                            -1
                    },
                    {
                            9,
                            -1,
                            0,
                            5
                    },
                    {
                            6,
                            -1,
                            4,
                            8
                    },
                    {
                            7,
                            5,
                            9,
                            1
                    },
                    {
                            -1,
                            9,
                            0,
                            10
                    },
                    {
                            5,
                            -1,
                            4,
                            1
                    },
                    {
                            7,
                            4,
                            0,
                            6
                    },
                    {
                            -1,
                            6,
                            7,
                            1
                    }
            },
            {
                    {
                            -1,
                            -1,
                            -1,
                            4
                    },
                    {
                            -1,
                            -1,
                            8,
                            -1
                    },
                    {
                            4,
                            -1,
                            -1,
                            -1
                    },
                    {
                            4,
                            -1,
                            -1,
                            -1
                    },
                    {
                            -1,
                            5,
                            0,
                            9
                    },
                    {
                            4,
                            6,
                            0,
                            7
                    },
                    {
                            5,
                            -1,
                            0,
                            10
                    },
                    {
                            9,
                            6,
                            5,
                            8
                    },
                    {
                            11,
                            10,
                            7,
                            1
                    },
                    {
                            -1,
                            7,
                            4,
                            11
                    },
                    {
                            8,
                            -1,
                            6,
                            1
                    },
                    {
                            -1,
                            8,
                            9,
                            1
                    }
            },
            {
                    {
                            -1,
                            -1,
                            -1,
                            4
                    },
                    {
                            -1,
                            -1,
                            9,
                            -1
                    },
                    {
                            4,
                            -1,
                            -1,
                            -1
                    },
                    {
                            4,
                            -1,
                            -1,
                            -1
                    },
                    {
                            8,
                            5,
                            0,
                            7
                    },
                    {
                            4,
                            -1,
                            0,
                            6
                    },
                    {
                            7,
                            -1,
                            5,
                            9
                    },
                    {
                            8,
                            6,
                            4,
                            10
                    },
                    {
                            -1,
                            4,
                            0,
                            11
                    },
                    {
                            10,
                            -1,
                            6,
                            1
                    },
                    {
                            11,
                            9,
                            7,
                            1
                    },
                    {
                            -1,
                            10,
                            8,
                            1
                    }
            },
            {
                    {
                            -1,
                            -1,
                            -1,
                            4
                    },
                    {
                            -1,
                            -1,
                            -1,
                            -1
                    },
                    {
                            6,
                            -1,
                            -1,
                            -1
                    },
                    {
                            7,
                            -1,
                            -1,
                            -1
                    },
                    {
                            -1,
                            5,
                            0,
                            9
                    },
                    {
                            4,
                            6,
                            0,
                            8
                    },
                    {
                            5,
                            -1,
                            0,
                            7
                    },
                    {
                            8,
                            -1,
                            6,
                            -1
                    },
                    {
                            9,
                            7,
                            5,
                            -1
                    },
                    {
                            -1,
                            8,
                            4,
                            -1
                    }
            }
    };
    /**
     * Animation id for each board's exit slot, also shown on the growing exit-slot path.
     */
    private static final int[] iconIds = new int[] {
            11,
            12,
            13,
            10
    };
    /**
     * StringTable ids of the title drawn at the top for each board.
     */
    private static final int[] titleCodes = new int[] {
            570360257,
            570360263,
            570360723,
            570360390
    };
    /**
     * Bytes written by saveState: 4 visited flags, 29 slot states, 24 queued ids, 8 queue counts,
     * 9 exit flags, 20 route bytes and 9 one-shot flags, 103 in all; saveState and loadState must
     * keep this order.
     */
    public static final int saveSize = 4 + (slotStates[0].length + slotStates[1].length + slotStates[2].length + slotStates[3].length) + 24 + 8 + 9 + 20 + 8 + 1;

    /**
     * Board shown now: the stage-th entry of the hero's board order.
     */
    public static final int currentPlayer() {
        return turnOrder[BattleStats.hero][stage];
    }

    /**
     * True once slot 0 of board 3 has any non-zero state, revealed or not.
     */
    private static boolean isBonusUnlocked() {
        return slotStates[3][0] >= 1;
    }

    /**
     * First board in the hero's order; it has no left exit, and its slot 0 gets an effect instead
     * of an incoming path.
     */
    private static int startSlot() {
        return turnOrder[BattleStats.hero][0];
    }

    /**
     * Index of a board's exit slot; e.g. board 0's slotLinks row has 7 entries, so its exit slot
     * is 6.
     */
    public static final int slotCount(int player) {
        return slotLinks[player].length - 1;
    }

    /**
     * Scans the hero's order for index and returns the entry after it, or -1 for board 3 or for a
     * board missing from the row. Board 3 is tested first because every row ends with it, so the
     * entry after it would lie past the end of the row.
     */
    private static int nextSlot(int index) {
        if (index == 3) {
            return -1;
        }
        int current;
        for (current = 0; current < turnOrder[BattleStats.hero].length && turnOrder[BattleStats.hero][current] != index; current++);
        return current == turnOrder[BattleStats.hero].length ? -1 : turnOrder[BattleStats.hero][current + 1];
    }

    /**
     * Scans the hero's order from the end and returns the entry before index, or -1 if index is
     * missing. The cursor reaches the left exit only on boards other than the start board, so in
     * the callers the match is never at the first position.
     */
    private static int prevSlot(int index) {
        int current;
        for (current = turnOrder[BattleStats.hero].length - 1; current >= 0 && turnOrder[BattleStats.hero][current] != index; current--);
        return current == -1 ? -1 : turnOrder[BattleStats.hero][current - 1];
    }

    /**
     * Defers work to refreshState: the next call completes the slot under the cursor.
     */
    public static void requestRefresh() {
        refreshPending = true;
    }

    /**
     * Advances a board in one of three ways. The first call for a board builds its paths, queues
     * the slot-0 entry and sets slot 0 to state 2. Later calls mark slot branch as completed; for
     * the exit slot they queue the rightward exit path and then select slot 0 of the next board,
     * and for any other slot they queue reveal paths to its linked slots.
     */
    public static void selectSlot(int index, int branch) {
        // Restarts every queue entry of this board so that queued paths grow from their first
        // point again.
        for (int i = 0; i < pathProgress[index].length; i++) {
            for (int j = 0; j < pathProgress[index][i].length; j++) {
                pathProgress[index][i][j][0] = 0;
                pathProgress[index][i][j][1] = 0;
            }
        }
        if (!visited[index]) {
            visited[index] = true;
            buildPaths(index);
            // On the start board the entry is channel-1 id 0, which only plays an effect over slot
            // 0; elsewhere it is channel-0 slot 0, whose path runs in from the left screen edge.
            if (index == startSlot()) {
                pendingSlots[index][1][0] = 0;
                pendingCounts[index][1]++;
            } else {
                pendingSlots[index][0][0] = 0;
                pendingCounts[index][0]++;
            }
            // State 2 keeps slot 0 out of drawGame's icon loop until drawPaths finishes its
            // animation and sets it to 1.
            slotStates[index][0] = 2;
            return;
        }
        slotStates[index][branch] = 3;
        // branch equals slotCount only for the exit slot.
        if (branch == slotCount(index)) {
            int next;
            // The third board in the hero's order adds to its channel-1 count while the other
            // boards set it to 1; both write the exit path at position 0.
            if (index == turnOrder[BattleStats.hero][2]) {
                // Flag 1 means the exit path has already finished, so neither it nor the next
                // board is queued again.
                if (blockedFlags[index][2] == 1) {
                    return;
                }
                pendingSlots[index][1][0] = 2;
                pendingCounts[index][1]++;
                // Flag 2 keeps the path eligible for drawPaths, which sets 1 once the path is
                // fully drawn.
                blockedFlags[index][2] = 2;
            } else {
                // Completing board 3's exit slot stops here: it has no exit path and no next
                // board.
                if (index == 3) {
                    return;
                }
                if (blockedFlags[index][2] == 1) {
                    return;
                }
                pendingSlots[index][1][0] = 2;
                pendingCounts[index][1] = 1;
                blockedFlags[index][2] = 2;
            }
            // Opens the next board; on its first visit this builds its paths and queues its entry,
            // and on a visited board it marks its slot 0 completed instead.
            if ((next = nextSlot(index)) != -1) {
                selectSlot(next, 0);
            }
            return;
        }
        // Queues a channel-0 reveal for each linked slot. The first target already reached ends
        // the whole method, so targets after it are not queued; e.g. completing slot 0 of board 0
        // queues slots 1 and 4 when both are unreached, but queues nothing if slot 1 is already
        // revealed.
        for (int i = 0; i < slotLinks[index][branch].length; i++) {
            int target = slotLinks[index][branch][i];

            if (slotStates[index][target] >= 1) {
                return;
            }
            // Appends after any entries still queued; the queue has room for three.
            pendingSlots[index][0][pendingCounts[index][0]] = (byte) target;
            pendingCounts[index][0]++;
            slotStates[index][target] = 2;
        }
    }

    // op 0 advances the path animations, any other op draws them; returns whether any is still running
    private static boolean drawPaths(int op, Graphics g, int delta) {
        // Set whenever a queued entry still needs frames; when drawGame sees false it empties both
        // queues, which lets updateGame read input again.
        boolean isDrawing = false;
        int player = currentPlayer();
        byte count;
        // Channel 0, the reveal paths into slots: an entry is live only while its slot is in state
        // 2, and once the end animation sets the slot to 1 the entry is skipped.
        if ((count = pendingCounts[player][0]) != 0) {
            for (int i = 0; i < count; i++) {
                byte slot = pendingSlots[player][0][i];

                if (slotStates[player][slot] == 2) {
                    isDrawing = true;
                    int[][] pts = pathPoints[player][0][slot];
                    // First phase: the path grows by one sampled point per update call, whatever
                    // delta is.
                    if (pathProgress[player][0][i][0] < pathLengths[player][0][slot]) {
                        if (op == 0) {
                            pathProgress[player][0][i][0]++;
                            continue;
                        } else {
                            int j;
                            // Dots at every revealed point except the newest, then the marker at
                            // the newest; e.g. progress 3 draws dots at points 0 and 1 and the
                            // marker at point 2, and progress 0 skips the loop and puts the marker
                            // at point 0.
                            for (j = 0; j < pathProgress[player][0][i][0] - 1; j++) {
                                dotSprite.draw(g, pts[j][0], pts[j][1], 3);
                            }
                            markerSprite.draw(g, pts[j][0], pts[j][1], 3);
                            // While the path is still growing, only the exit slot shows an icon
                            // (its board icon); other slots show nothing yet.
                            if (slot != slotStates[player].length - 1) {
                                continue;
                            }
                            scoreText.setAnimation(iconIds[player]);
                            scoreText.reset();
                        }
                    } else if (op == 0) {
                        pathProgress[player][0][i][1] += delta;
                        continue;
                    } else {
                        int j;
                        for (j = 0; j < pathProgress[player][0][i][0] - 1; j++) {
                            dotSprite.draw(g, pts[j][0], pts[j][1], 3);
                        }
                        markerSprite.draw(g, pts[j][0], pts[j][1], 3);
                        // Special slots on boards 0 to 2 use animation 9, ordinary slots 6 and the
                        // exit slot its board icon.
                        if (player != 3 && slot == targetSlots[player]) {
                            scoreText.setAnimation(9);
                        } else if (player != 3 && slot == altSlots[player]) {
                            scoreText.setAnimation(9);
                        } else if (slot != slotStates[player].length - 1) {
                            scoreText.setAnimation(6);
                        } else {
                            scoreText.setAnimation(iconIds[player]);
                        }
                        // The animation is rewound and advanced by the stored time on every draw,
                        // so its frame depends only on [1]; when [1] reaches the duration the slot
                        // becomes revealed (state 1) and the entry goes idle.
                        scoreText.reset();
                        scoreText.setLooping(false);
                        scoreText.advance(pathProgress[player][0][i][1]);
                        if (pathProgress[player][0][i][1] >= scoreText.getDuration()) {
                            slotStates[player][slot] = 1;
                        }
                    }
                    scoreText.paintAt(g, slotPositions[player][slot][0], slotPositions[player][slot][1]);
                }
            }
        }
        byte pendingCount;
        // Channel 1: id 0 is the start board's slot-0 effect, ids 1 and 2 are the exit paths from
        // the exit slot.
        if ((pendingCount = pendingCounts[player][1]) != 0) {
            for (int i = 0; i < pendingCount; i++) {
                byte target;
                if ((target = pendingSlots[player][1][i]) == 0) {
                    // Plays animation 6 over slot 0 and sets slot 0 to 1 once the stored time
                    // reaches the duration; no path is drawn.
                    if (slotStates[player][0] == 2) {
                        isDrawing = true;
                        if (op == 0) {
                            pathProgress[player][1][i][1] += delta;
                        } else {
                            scoreText.setAnimation(6);
                            scoreText.reset();
                            scoreText.setLooping(false);
                            scoreText.advance(pathProgress[player][1][i][1]);
                            if (pathProgress[player][1][i][1] >= scoreText.getDuration()) {
                                slotStates[player][0] = 1;
                            }
                            scoreText.paintAt(g, slotPositions[player][0][0], slotPositions[player][0][1]);
                        }
                    }
                } else if (blockedFlags[player][target] != 1) {
                    isDrawing = true;
                    int[][] pts = pathPoints[player][1][target];
                    if (pathProgress[player][1][i][0] < pathLengths[player][1][target]) {
                        if (op == 0) {
                            pathProgress[player][1][i][0]++;
                        } else {
                            g.setColor(0xffffff);
                            int j;
                            for (j = 0; j < pathProgress[player][1][i][0] - 1; j++) {
                                dotSprite.draw(g, pts[j][0], pts[j][1], 3);
                            }
                            markerSprite.draw(g, pts[j][0], pts[j][1], 3);
                        }
                    } else {
                        // Reached in either op once all points are shown, so the path stops
                        // counting as running and the next draw reports it idle.
                        blockedFlags[player][target] = 1;
                    }
                }
            }
        }
        return isDrawing;
    }

    /**
     * Samples every path of a board from the current slotPositions, so it must run after
     * initImages and again after release, which frees the arrays.
     */
    private static void buildPaths(int index) {
        // Room for 30 points per path; sampleLine keeps every 11th pixel step, which caps a path's
        // longer axis at 340 pixels.
        pathPoints[index][0] = new int[slotLinks[index].length][30][2];
        pathLengths[index][0] = new int[slotLinks[index].length];
        for (int i = 0; i < slotLinks[index].length; i++) {
            for (int j = 0; j < slotLinks[index][i].length; j++) {
                int x1 = slotPositions[index][i][0];
                int y1 = slotPositions[index][i][1];
                int x2 = slotPositions[index][slotLinks[index][i][j]][0];
                int y2 = slotPositions[index][slotLinks[index][i][j]][1];

                // Stored under the target slot, so each slot owns the path that reveals it and
                // drawGame draws it according to that slot's state.
                pathLengths[index][0][slotLinks[index][i][j]] = sampleLine(pathPoints[index][0][slotLinks[index][i][j]], x1, y1, x2, y2);
            }
        }
        // Boards other than the start board get a horizontal path from x 0 to slot 0 at slot 0's
        // height; on the start board slot 0 keeps length 0.
        if (index != startSlot()) {
            pathLengths[index][0][0] = sampleLine(pathPoints[index][0][0], 0, slotPositions[index][0][1], slotPositions[index][0][0], slotPositions[index][0][1]);
        }
        // Index 0 of channel 1 gets no path, since drawPaths handles id 0 as an animation.
        pathPoints[index][1] = new int[3][30][2];
        pathLengths[index][1] = new int[3];
        // Path 1 runs straight up from the exit slot to the top edge.
        pathLengths[index][1][1] = sampleLine(pathPoints[index][1][1], slotPositions[index][slotCount(index)][0], slotPositions[index][slotCount(index)][1], slotPositions[index][slotCount(index)][0], 0);
        // Path 2 runs straight right from the exit slot to the screen's right edge.
        pathLengths[index][1][2] = sampleLine(pathPoints[index][1][2], slotPositions[index][slotCount(index)][0], slotPositions[index][slotCount(index)][1], GameContext.screenWidth, slotPositions[index][slotCount(index)][1]);
    }

    /**
     * Starts a new map: clears the visited flags, the one-shot flags, every slot state and exit
     * flag, picks a fresh route per board, and sets needsReset so that the next refreshState opens
     * the start board.
     */
    public static void resetGame() {
        stage = 0;
        visited[0] = false;
        visited[1] = false;
        visited[2] = false;
        visited[3] = false;
        hintShown = false;
        endFlag = false;
        levelCleared[0] = false;
        levelCleared[1] = false;
        levelCleared[2] = false;
        levelCleared[3] = false;
        bonusTaken = false;
        extraTaken = false;
        loopDone = false;
        int i;
        // Walks the hero's order, which lists all four boards, so every slotStates row is cleared.
        for (i = 0; i < turnOrder[BattleStats.hero].length; i++) {
            int player = turnOrder[BattleStats.hero][i];
            for (int j = 0; j < slotStates[player].length; j++) {
                slotStates[player][j] = 0;
            }
        }
        for (i = 0; i < blockedFlags.length; i++) {
            for (int j = 0; j < blockedFlags[i].length; j++) {
                blockedFlags[i][j] = 0;
            }
        }
        for (i = 0; i < routeSlots.length; i++) {
            int r;
            // The goal index r is drawn with Pacer.random between length - 3 and length - 1 and
            // the marker index between 0 and r, so the marker comes from entries up to the goal's;
            // phase 0 then waits for the goal.
            r = Pacer.random(routeSlots[i].length - 3, routeSlots[i].length - 1);
            routeState[i][1] = (byte) routeSlots[i][r];
            routeState[i][2] = (byte) routeSlots[i][Pacer.random(0, r)];
            routeState[i][0] = 0;
        }
        needsReset = true;
    }

    /**
     * Runs one logic step and returns 0 to stay on the map, or a scene code for the caller; every
     * non-zero return except 33 also sets GameEngine.sceneChanged. Any return before the end skips
     * the animation advance at the bottom.
     */
    public static int updateGame(int delta) {
        // With cheats on, key 524288 sets every slot on every board to revealed.
        if (GameContext.cheatsEnabled && KeyState.isPressed(524288)) {
            for (int p = 0; p < 4; p++) {
                for (int slot = 0; slot < slotStates[p].length; slot++) {
                    slotStates[p][slot] = 1;
                }
            }
        }
        // Requests are consumed here or in drawGame, whichever runs first.
        if (requestScreenA) {
            inScreenA = true;
            requestScreenA = false;
            ScreenA.activate();
        }
        if (requestScreenB) {
            inScreenB = true;
            requestScreenB = false;
            ShapeDrawer.activate();
        }
        // A sub-screen takes the whole step, so the map's own animations do not advance meanwhile.
        if (inScreenA) {
            ScreenA.update(delta);
            return 0;
        }
        if (inScreenB) {
            ShapeDrawer.update(delta);
            return 0;
        }
        boolean push = KeyState.isPressed(16777216);
        boolean pop = KeyState.isPressed(8388608);
        int player = currentPlayer();
        // Navigation and selection wait until no reveal is queued for the current board; drawGame
        // empties the queues after the last animation ends.
        if (pendingCounts[player][0] == 0 && pendingCounts[player][1] == 0) {
            boolean goLeftNoSplit = KeyState.isPressed(64);
            boolean goRightNoSplit = KeyState.isPressed(32);
            boolean goUpNoSplit = KeyState.isPressed(256);
            boolean goDownNoSplit = KeyState.isPressed(128);
            int navPlayer = currentPlayer();
            int direction = -1;
            int nextSlot2 = -1;
            // Column index into navTable (0 up, 1 down, 2 left, 3 right); if several directions
            // are pressed, only the first in the order left, right, up, down counts.
            if (goLeftNoSplit) {
                direction = 2;
            } else if (goRightNoSplit) {
                direction = 3;
            } else if (goUpNoSplit) {
                direction = 0;
            } else if (goDownNoSplit) {
                direction = 1;
            }
            if (direction != -1) {
                // On a slot, row 4 + cursorPos gives the target.
                if (0 <= cursorPos && cursorPos <= slotCount(navPlayer)) {
                    nextSlot2 = navTable[navPlayer][4 + cursorPos][direction];
                } else if (-1 == cursorPos) {
                    // On the left exit, left goes to the previous board only if its slot 0 has
                    // been reached, and the cursor lands on that board's exit slot; other
                    // directions use row 0.
                    if (goLeftNoSplit) {
                        int prev;
                        if ((prev = prevSlot(navPlayer)) != -1 && slotStates[prev][0] >= 1) {
                            stage--;
                            EffectRenderer.playEffect();
                            cursorPos = slotLinks[currentPlayer()].length - 1;
                        }
                    } else {
                        nextSlot2 = navTable[navPlayer][0][direction];
                    }
                } else if (cursorPos == slotLinks[navPlayer].length) {
                    // On the right exit, right goes to the next board if its slot 0 has been
                    // reached (board 3 also needs isBonusUnlocked), and the cursor lands on slot
                    // 0; other directions use row 1.
                    if (goRightNoSplit) {
                        int next;
                        if ((next = nextSlot(navPlayer)) != -1 && slotStates[next][0] >= 1) {
                            if (next == 3) {
                                if (isBonusUnlocked()) {
                                    cursorPos = 0;
                                    stage++;
                                    EffectRenderer.playEffect();
                                    // levelCleared is indexed by the new stage, so going back and
                                    // forward again returns 118 only the first time.
                                    if (!levelCleared[stage]) {
                                        levelCleared[stage] = true;
                                        GameEngine.sceneChanged = true;
                                        return 118;
                                    }
                                }
                            } else {
                                cursorPos = 0;
                                stage++;
                                EffectRenderer.playEffect();
                                if (!levelCleared[stage]) {
                                    levelCleared[stage] = true;
                                    GameEngine.sceneChanged = true;
                                    return 118;
                                }
                            }
                        }
                    } else {
                        nextSlot2 = navTable[navPlayer][1][direction];
                    }
                } else if (cursorPos == slotLinks[navPlayer].length + 1) {
                    nextSlot2 = navTable[navPlayer][2][direction];
                } else if (cursorPos == slotLinks[navPlayer].length + 2) {
                    nextSlot2 = navTable[navPlayer][3][direction];
                }
                // Applies the target: a slot only if it is revealed or completed, the left exit
                // except on the start board, the right exit except on board 3, and the buttons
                // always. E.g. board 0, cursor on slot 0, up gives 9, so cursorPos becomes 5 if
                // slot 5 is not 0.
                if (4 <= nextSlot2 && nextSlot2 <= 4 + slotCount(navPlayer)) {
                    if (slotStates[navPlayer][nextSlot2 - 4] >= 1) {
                        cursorPos = nextSlot2 - 4;
                    }
                } else if (nextSlot2 == 0) {
                    if (navPlayer != startSlot()) {
                        cursorPos = -1;
                    }
                } else if (nextSlot2 == 1) {
                    if (navPlayer != 3) {
                        cursorPos = slotLinks[navPlayer].length;
                    }
                } else if (nextSlot2 == 2) {
                    cursorPos = slotLinks[navPlayer].length + 1;
                } else if (nextSlot2 == 3) {
                    cursorPos = slotLinks[navPlayer].length + 2;
                }
            }
            // Key 8388608 leaves the map with code 40 after BattleStats.keepFighter.
            if (pop) {
                BattleStats.keepFighter();
                GameEngine.sceneChanged = true;
                return 40;
            }
            // Key 8192 opens screen A, but the first press in a game returns 116 instead; key 2048
            // does the same for ShapeDrawer with 117.
            if (KeyState.isPressed(8192)) {
                if (!hintShown) {
                    hintShown = true;
                    GameEngine.sceneChanged = true;
                    return 116;
                }
                ScreenA.activate();
                inScreenA = true;
            } else if (KeyState.isPressed(2048)) {
                if (!endFlag) {
                    endFlag = true;
                    GameEngine.sceneChanged = true;
                    return 117;
                }
                ShapeDrawer.activate();
                inScreenB = true;
            } else if (push) {
                // The same board change as pressing right on the right exit, including the 118
                // return on a first arrival.
                if (cursorPos == slotLinks[player].length) {
                    int next;
                    if ((next = nextSlot(player)) != -1 && slotStates[next][0] >= 1) {
                        if (next == 3) {
                            if (isBonusUnlocked()) {
                                cursorPos = 0;
                                stage++;
                                EffectRenderer.playEffect();
                                if (!levelCleared[stage]) {
                                    levelCleared[stage] = true;
                                    GameEngine.sceneChanged = true;
                                    return 118;
                                }
                            }
                        } else {
                            cursorPos = 0;
                            stage++;
                            EffectRenderer.playEffect();
                            if (!levelCleared[stage]) {
                                levelCleared[stage] = true;
                                GameEngine.sceneChanged = true;
                                return 118;
                            }
                        }
                    }
                } else if (cursorPos == -1) {
                    int prev;
                    // Goes to the previous board if its slot 0 has been reached; the effect plays
                    // even when the board does not change.
                    if ((prev = prevSlot(player)) != -1 && slotStates[prev][0] >= 1) {
                        stage--;
                        cursorPos = slotLinks[currentPlayer()].length - 1;
                    }
                    EffectRenderer.playEffect();
                } else if (cursorPos == slotLinks[player].length + 1) {
                    KeyState.clear(8192);
                } else if (cursorPos == slotLinks[player].length + 2) {
                    KeyState.clear(2048);
                } else if (slotStates[player][cursorPos] == 1 || slotStates[player][cursorPos] == 3) {
                    // With GameContext.flags[2] set and a non-zero maxPieces, the number of
                    // completed slots is capped.
                    if (GameContext.flags[2] && GameContext.maxPieces != 0) {
                        // count placed pieces; re-entering an already placed slot is always allowed
                        int placed = 0;
                        boolean limitReached = false;
                        // E.g. maxPieces 5 with five completed slots elsewhere and the cursor on a
                        // revealed slot gives placed 5 and returns 33; if the cursor slot is
                        // itself completed, the scan breaks out before the test and limitReached
                        // stays false.
                        countPlaced:
                        {
                            for (int p = 0; p < 4; p++) {
                                for (int slot = 0; slot < slotStates[p].length; slot++) {
                                    if (slotStates[p][slot] == 3) {
                                        if (player == p && slot == cursorPos) {
                                            break countPlaced;
                                        }
                                        placed++;
                                    }
                                }
                            }
                            limitReached = placed >= GameContext.maxPieces;
                        }
                        if (limitReached) {
                            return 33;
                        }
                    }
                    GameEngine.sceneChanged = true;
                    // skipMode is set only when this board's route is active and the cursor is on
                    // its marked slot, which is already completed.
                    if (routeState[player][0] == 1 && routeState[player][2] == cursorPos && slotStates[player][routeState[player][2]] == 3) {
                        BattleScreen.skipMode = true;
                    } else {
                        BattleScreen.skipMode = false;
                    }
                    // targetSlots has three entries, so board 3 checks only its alt slot.
                    if (player != 3) {
                        // The target slot returns 119 once per game; after that it falls through
                        // to the alt-slot check and then to the engine reset.
                        if (targetSlots[player] == cursorPos && !bonusTaken) {
                            bonusTaken = true;
                            return 119;
                        }
                        if (altSlots[player] == cursorPos) {
                            if (!extraTaken) {
                                extraTaken = true;
                                return 120;
                            }
                            return 122;
                        }
                    } else if (altSlots[player] == cursorPos) {
                        return 122;
                    }
                    // Every other pick resets the game engine and returns 112.
                    GameEngine.sceneChanged = true;
                    GameEngine.resetGame();
                    return 112;
                }
            }
        }
        // Reached only when no input returned early: advances the buttons, cursor, arrows and,
        // through drawPaths op 0, the queued reveals.
        leftButton.advance(delta);
        rightButton.advance(delta);
        cursorSprite.advance(delta);
        drawPaths(0, null, delta);
        elapsedTicks += delta;
        arrowSprite.advance(delta);
        return 0;
    }

    /**
     * Paints the active sub-screen or the current board. The board layers, in order, are
     * background, board art, running reveals, finished exit paths, settled reveal paths, slot
     * icons, exit-slot icon, exit arrows, route marker, buttons, cursor, title and engine tiles.
     */
    public static void drawGame(Graphics g) {
        if (requestScreenA) {
            inScreenA = true;
            requestScreenA = false;
            ScreenA.activate();
        }
        int i;
        if (requestScreenB) {
            inScreenB = true;
            requestScreenB = false;
            ShapeDrawer.activate();
        }
        if (inScreenA) {
            ScreenA.paint(g);
            return;
        } else if (inScreenB) {
            ShapeDrawer.paint(g);
            return;
        } else {
            int player = currentPlayer();
            Background.fill(g, backgroundColors[player]);
            // The stage lookup here equals currentPlayer(), so the art always matches the
            // background.
            scoreText.setAnimation(colorOrder[turnOrder[BattleStats.hero][stage]]);
            scoreText.paintAt(g, GameContext.centerX, GameContext.centerY);
            // drawPaths(1, ...) draws the reveals and also ends them by setting slot states to 1;
            // when nothing is left running both queues are emptied, which unblocks input.
            if (!drawPaths(1, g, 0)) {
                pendingCounts[player][0] = 0;
                pendingCounts[player][1] = 0;
            }
            // Exit paths 1 and 2 that have finished stay visible; board 3 has no exit-path flags.
            if (player != 3) {
                for (i = 1; i < blockedFlags[player].length; i = (short) (i + 1)) {
                    if (blockedFlags[player][i] == 1) {
                        for (int j = 0; j < pathLengths[player][1][i]; j = (short) (j + 1)) {
                            int cx = pathPoints[player][1][i][j][0];
                            int cy = pathPoints[player][1][i][j][1];
                            dotSprite.draw(g, cx, cy, 3);
                        }
                    }
                }
            }
            // Incoming paths of slots in state 1 or 3; state-2 slots are drawn by drawPaths, and
            // slot 0 has a path only on boards other than the start board.
            for (i = 0; i < slotPositions[player].length; i = (short) (i + 1)) {
                if (slotStates[player][i] != 2 && slotStates[player][i] >= 1) {
                    int r;
                    if (i == 0) {
                        if (player != startSlot()) {
                            for (r = 0; r < pathLengths[player][0][i]; r = (short) (r + 1)) {
                                int cx = pathPoints[player][0][0][r][0];
                                int cy = pathPoints[player][0][0][r][1];
                                dotSprite.draw(g, cx, cy, 3);
                            }
                        }
                    } else {
                        for (r = 0; r < pathLengths[player][0][i]; r = (short) (r + 1)) {
                            int cx = pathPoints[player][0][i][r][0];
                            int cy = pathPoints[player][0][i][r][1];
                            dotSprite.draw(g, cx, cy, 3);
                        }
                    }
                }
            }
            // Slot icons: special slots use 7 when revealed and 8 when completed, other slots 4
            // and 5; state-0 slots are skipped, and the exit slot is left to the code below.
            for (i = 0; i < slotPositions[player].length; i = (short) (i + 1)) {
                if (slotStates[player][i] != 2) {
                    if (player != 3 && i == targetSlots[player]) {
                        if (slotStates[player][i] == 1) {
                            scoreText.setAnimation(7);
                        } else {
                            scoreText.setAnimation(8);
                        }
                        if (slotStates[player][i] >= 1) {
                            scoreText.paintAt(g, slotPositions[player][i][0], slotPositions[player][i][1]);
                        }
                    } else if (player != 3 && i == altSlots[player]) {
                        if (slotStates[player][i] == 1) {
                            scoreText.setAnimation(7);
                        } else {
                            scoreText.setAnimation(8);
                        }
                        if (slotStates[player][i] >= 1) {
                            scoreText.paintAt(g, slotPositions[player][i][0], slotPositions[player][i][1]);
                        }
                    } else if (i < slotPositions[player].length - 1) {
                        if (slotStates[player][i] == 1) {
                            scoreText.setAnimation(4);
                        } else {
                            scoreText.setAnimation(5);
                        }
                        if (slotStates[player][i] >= 1) {
                            scoreText.paintAt(g, slotPositions[player][i][0], slotPositions[player][i][1]);
                        }
                    }
                }
            }
            // The exit slot shows its board icon in every state except 2, when drawPaths shows it
            // instead.
            if (slotStates[player][slotPositions[player].length - 1] == 0) {
                scoreText.setAnimation(iconIds[player]);
                scoreText.reset();
                scoreText.paintAt(g, slotPositions[player][slotPositions[player].length - 1][0], slotPositions[player][slotPositions[player].length - 1][1]);
            } else if (slotStates[player][slotPositions[player].length - 1] == 1 || slotStates[player][slotPositions[player].length - 1] == 3) {
                scoreText.setAnimation(iconIds[player]);
                scoreText.reset();
                scoreText.paintAt(g, slotPositions[player][slotPositions[player].length - 1][0], slotPositions[player][slotPositions[player].length - 1][1]);
            }
            // Exit arrows: the one under the cursor plays from elapsedTicks while the others are
            // reset to their first frame; the left uses transform 2 and the right 0. The right
            // arrow is never drawn on board 3, and the left one is skipped on the start board when
            // the cursor is elsewhere.
            if (cursorPos == -1) {
                counterText.playAnimation(14, true);
                counterText.reset();
                counterText.advance(elapsedTicks);
                counterText.setTransform(2);
                counterText.paintAt(g, midX, GameContext.centerY);
                if (player != 3) {
                    counterText.setTransform(0);
                    counterText.reset();
                    counterText.paintAt(g, GameContext.screenWidth - midX, GameContext.centerY);
                }
            } else if (cursorPos == slotLinks[player].length) {
                counterText.playAnimation(14, true);
                counterText.reset();
                if (player != startSlot()) {
                    counterText.setTransform(2);
                    counterText.paintAt(g, midX, GameContext.centerY);
                }
                if (player != 3) {
                    counterText.setTransform(0);
                    counterText.advance(elapsedTicks);
                    counterText.paintAt(g, GameContext.screenWidth - midX, GameContext.centerY);
                }
            } else {
                counterText.playAnimation(14, true);
                counterText.reset();
                if (player != startSlot()) {
                    counterText.setTransform(2);
                    counterText.paintAt(g, midX, GameContext.centerY);
                }
                if (player != 3) {
                    counterText.setTransform(0);
                    counterText.reset();
                    counterText.paintAt(g, GameContext.screenWidth - midX, GameContext.centerY);
                }
            }
            // Route marker over slot routeState[2], only while the route is active and that slot
            // is completed.
            if (routeState[player][0] == 1 && slotStates[player][routeState[player][2]] == 3) {
                arrowSprite.paintAt(g, slotPositions[player][routeState[player][2]][0], slotPositions[player][routeState[player][2]][1]);
            }
            // Buttons sit at one and three quarters of the width, at a y of 21 pixels plus half
            // their height above the bottom.
            leftButton.paintAt(g, GameContext.centerX >> 1, GameContext.screenHeight - 21 - (leftButtonBounds[3] >> 1));
            rightButton.paintAt(g, GameContext.centerX * 3 / 2, GameContext.screenHeight - 21 - (rightButtonBounds[3] >> 1));
            // The cursor is hidden while reveals are queued. Over a slot it is raised by a twelfth
            // of the screen width, and over a button it sits a full button height above the
            // 21-pixel margin; on the exits only the animated arrow marks the cursor.
            if (pendingCounts[player][0] == 0 && pendingCounts[player][1] == 0) {
                if (cursorPos >= 0 && cursorPos < slotPositions[player].length) {
                    cursorSprite.paintAt(g, slotPositions[player][cursorPos][0], slotPositions[player][cursorPos][1] - GameContext.screenWidth / 12);
                } else if (cursorPos == slotPositions[player].length + 1) {
                    cursorSprite.paintAt(g, GameContext.centerX >> 1, GameContext.screenHeight - 21 - leftButtonBounds[3]);
                } else if (cursorPos == slotPositions[player].length + 2) {
                    cursorSprite.paintAt(g, GameContext.centerX + (GameContext.centerX >> 1), GameContext.screenHeight - 21 - rightButtonBounds[3]);
                }
            }
            // Title at top centre, 4 pixels down; 17 is the value of Graphics.HCENTER |
            // Graphics.TOP.
            GameEngine.defaultFont.drawText(g, StringTable.text(titleCodes[player]), GameContext.centerX, 4, 17);
            GameEngine.paintTiles(g);
            return;
        }
    }

    // Bresenham walk from (x1, y1) to (x2, y2), storing every 11th point; returns the number stored
    private static int sampleLine(int[][] arr, int x1, int y1, int x2, int y2) {
        // cnt counts steps since the last stored point; idx is the next free entry and becomes the
        // result.
        int cnt = 0;
        int idx = 0;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        int dx2 = dx << 1;
        int dy2 = dy << 1;
        // The step is 0 on an axis with no change, so horizontal and vertical lines work.
        int stepX = x2 > x1 ? 1 : x2 == x1 ? 0 : -1;
        int stepY = y2 > y1 ? 1 : y2 == y1 ? 0 : -1;
        // Walks the longer axis one pixel per step and moves on the shorter axis when the error
        // term is positive; e.g. (0, 0) to (100, 30) takes 100 steps and stores 9 points, at steps
        // 11, 22, up to 99. The start point is never stored, and equal end points store nothing
        // and return 0.
        if (dx >= dy) {
            int err = dy2 - dx;
            int errStep = dy2 - dx2;
            while (dx-- != 0) {
                if (err <= 0) {
                    err += dy2;
                } else {
                    err += errStep;
                    y1 += stepY;
                }
                x1 += stepX;
                // The array is not bounds-checked here; arrays from buildPaths hold 30 points,
                // enough for a longer axis of 340 steps.
                if (++cnt > 10) {
                    cnt = 0;
                    arr[idx][0] = x1;
                    arr[idx][1] = y1;
                    idx++;
                }
            }
        } else {
            // Same walk with the axes swapped, for lines steeper than 45 degrees.
            int err = dx2 - dy;
            int errStep = dx2 - dy2;
            while (dy-- != 0) {
                if (err <= 0) {
                    err += dx2;
                } else {
                    err += errStep;
                    x1 += stepX;
                }
                y1 += stepY;
                if (++cnt > 10) {
                    cnt = 0;
                    arr[idx][0] = x1;
                    arr[idx][1] = y1;
                    idx++;
                }
            }
        }
        return idx;
    }

    /**
     * Pairs with release: starts the effect renderer and sets built so that release will tear
     * down.
     */
    public static void activate() {
        EffectRenderer.start();
        built = true;
    }

    /**
     * Acquires animation set 3, 0 and creates the two shared text animations; must run before
     * initButtons and initScore, which both use scoreText.
     */
    public static void initFonts() {
        AnimationCache.acquire(3, 0);
        scoreText = new Animation(3, 0);
        counterText = new Animation(3, 0);
    }

    /**
     * Creates the looping cursor with animation 18, then refreshes scoreText on the slot animation
     * 4.
     */
    public static void initButtons() {
        cursorSprite = new Animation(3, 0);
        cursorSprite.playAnimation(18, true);
        scoreText.setAnimation(4);
        scoreText.refresh();
    }

    /**
     * Refreshes scoreText on animation 14 so Animation.frameBounds describes that frame, and reads
     * midX at once, before another refresh replaces the shared bounds.
     */
    public static void initScore() {
        scoreText.setAnimation(14);
        scoreText.refresh();
        midX = Animation.frameBounds[4] / 2;
        arrowSprite = new Animation(3, 0);
        arrowSprite.playAnimation(15, true);
    }

    /**
     * Each button copies frameBounds right after its own refresh, because frameBounds is shared
     * and the next refresh overwrites it.
     */
    public static void initLabels() {
        rightButton = new Animation(3, 0);
        rightButton.playAnimation(17, true);
        rightButton.refresh();
        rightButtonBounds[0] = Animation.frameBounds[0];
        rightButtonBounds[1] = Animation.frameBounds[1];
        rightButtonBounds[2] = Animation.frameBounds[4];
        rightButtonBounds[3] = Animation.frameBounds[5];

        leftButton = new Animation(3, 0);
        leftButton.playAnimation(16, true);
        leftButton.refresh();

        leftButtonBounds[0] = Animation.frameBounds[0];
        leftButtonBounds[1] = Animation.frameBounds[1];
        leftButtonBounds[2] = Animation.frameBounds[4];
        leftButtonBounds[3] = Animation.frameBounds[5];
    }

    /**
     * Loads the two path sprites and computes every slot's screen position: for each board it
     * steps one animation through that board's frame ids and adds each frame's bounds 0 and 1 to
     * the screen centre.
     */
    public static void initImages() {
        int i;
        dotSprite = new Sprite(StringTable.loadResource(33554904), 1);
        markerSprite = new Sprite(StringTable.loadResource(33554894), 1);
        int[][] loadRequest = new int[][]{
                {
                        3,
                        0
                },
                {
                        3,
                        0
                },
                {
                        3,
                        0
                },
                {
                        3,
                        0
                }
        };
        // One frame id per slot, so each row's length matches that board's slotLinks row.
        int[][] offsets = new int[][]{
                {
                        19,
                        20,
                        21,
                        22,
                        23,
                        24,
                        25
                },
                {
                        26,
                        27,
                        28,
                        29,
                        30,
                        31,
                        32,
                        33
                },
                {
                        40,
                        41,
                        42,
                        43,
                        44,
                        45,
                        46,
                        47
                },
                {
                        34,
                        35,
                        36,
                        37,
                        38,
                        39
                }
        };
        // Rebuilt on each call, so slot positions follow the current screen centre; buildPaths
        // must run afterwards for the paths to match.
        slotPositions = new int[4][][];
        for (int j = 0; j < 4; j++) {
            slotPositions[j] = new int[slotLinks[j].length][2];
            AnimationCache.acquire(loadRequest[j][0], loadRequest[j][1]);
            Animation panel = new Animation(loadRequest[j][0], loadRequest[j][1]);
            for (i = 0; i < slotLinks[j].length; i++) {
                panel.setAnimation(offsets[j][i]);
                panel.refresh();
                slotPositions[j][i][0] = GameContext.centerX + Animation.frameBounds[0];
                slotPositions[j][i][1] = GameContext.centerY + Animation.frameBounds[1];
            }
        }
    }

    /**
     * Applies queued map changes, then saves and leaves any sub-screen. After resetGame it only
     * opens the start board; otherwise it rebuilds paths for visited boards, completes the cursor
     * slot if requestRefresh was called, and updates each board's route.
     */
    public static void refreshState() {
        if (needsReset) {
            selectSlot(startSlot(), 0);
            stage = 0;
            cursorPos = 0;
            needsReset = false;
        } else {
            // Rebuilt because release frees the paths and initImages may have moved the slots.
            for (int i = 0; i < visited.length; i = (byte) (i + 1)) {
                if (visited[i]) {
                    buildPaths(i);
                }
            }
            if (refreshPending) {
                refreshPending = false;
                // Completes the slot under the cursor and queues reveals of its links, or the next
                // board's entry for the exit slot.
                selectSlot(currentPlayer(), cursorPos);
            }
            for (int i = 0; i < routeState.length; i++) {
                // Phase 0 activates once the highest completed slot index reaches the goal; e.g.
                // goal 5 with slots 0, 2 and 5 completed activates. With no slot completed best
                // stays -1 and nothing changes.
                if (routeState[i][0] == 0) {
                    byte best = -1;
                    int j = -1;
                    while (j++ < slotStates[i].length - 1) {
                        if (slotStates[i][j] == 3) {
                            best = (byte) j;
                        }
                    }
                    if (best >= routeState[i][1]) {
                        routeState[i][0] = 1;
                        byte k = 0;
                        for (int l = 0; l < 4; l++) {
                            for (int m = 0; m < slotStates[l].length; m++) {
                                if (slotStates[l][m] == 3) {
                                    k++;
                                }
                            }
                        }
                        // Decremented once after counting every completed slot on every board;
                        // e.g. seven completed slots store 6.
                        k--;
                        routeState[i][4] = k;
                    }
                } else if (routeState[i][0] == 1) {
                    // Phase 1 finds the highest completed slot that appears in routeSlots, passing
                    // over completed slots missing from the row, and draws a new marker from the
                    // entries up to it; with none found the marker stays.
                    byte routeIdx = 0;
                    int idx;
                    for (idx = slotStates[i].length - 1; idx >= 0; idx--) {
                        if (slotStates[i][idx] == 3) {
                            for (routeIdx = (byte) (routeSlots[i].length - 1); routeIdx >= 0 && routeSlots[i][routeIdx] != idx; routeIdx--) {
                            }
                            if (routeIdx != -1) {
                                break;
                            }
                        }
                    }
                    if (idx != -1) {
                        // routeIdx is the position of that slot in routeSlots, so the marker is
                        // drawn with Pacer.random from 0 to routeIdx + 1.
                        routeState[i][2] = (byte) routeSlots[i][Pacer.random(0, routeIdx + 1)];
                    }
                }
            }
        }
        // Saves on both paths, after the changes above.
        GameEngine.saveGame();
        inScreenA = false;
        inScreenB = false;
    }

    /**
     * Frees the shared sprites and per-board geometry once per activate; slot states, queues and
     * routes are kept, so initImages and buildPaths must run again before the map is drawn.
     */
    public static void release() {
        if (built) {
            EffectRenderer.stop();
            AnimationCache.release(3, 0);
            int i = 0;
            scoreText = null;
            cursorSprite = null;
            counterText = null;
            arrowSprite = null;
            leftButton = null;
            rightButton = null;
            dotSprite = null;
            markerSprite = null;
            for (int j = 0; j < 4; j++) {
                for (i = 0; i < 2; i++) {
                    pathPoints[j][i] = null;
                }
                slotPositions[j] = null;
                for (i = 0; i < pathLengths[j].length; i++) {
                    pathLengths[j][i] = null;
                }
            }
            built = false;
        }
    }

    /**
     * Writes the map state in the fixed order that loadState reads back; pathProgress, stage and
     * cursorPos are not part of it.
     */
    public static byte[] saveState() {
        byte[] save = new byte[saveSize];
        int idx = 0;

        save[idx++] = (byte) (visited[0] ? 1 : 0);
        save[idx++] = (byte) (visited[1] ? 1 : 0);
        save[idx++] = (byte) (visited[2] ? 1 : 0);
        save[idx++] = (byte) (visited[3] ? 1 : 0);
        // Rows of 7, 8, 8 and 6 slot states, 29 bytes.
        for (int j = 0; j < slotStates.length; j++) {
            for (int k = 0; k < slotStates[j].length; k++) {
                save[idx++] = slotStates[j][k];
            }
        }
        // Four boards by two channels by three ids, 24 bytes.
        for (int j = 0; j < pendingSlots.length; j++) {
            for (int m = 0; m < pendingSlots[j].length; m++) {
                for (int n = 0; n < pendingSlots[j][m].length; n++) {
                    save[idx++] = pendingSlots[j][m][n];
                }
            }
        }
        // Two counts per board, 8 bytes.
        for (int j = 0; j < 4; j++) {
            for (int m = 0; m < pendingCounts[j].length; m++) {
                save[idx++] = pendingCounts[j][m];
            }
        }
        for (int j = 0; j < blockedFlags.length; j++) {
            for (int k = 0; k < blockedFlags[j].length; k++) {
                save[idx++] = blockedFlags[j][k];
            }
        }
        for (int j = 0; j < routeState.length; j++) {
            for (int k = 0; k < routeState[j].length; k++) {
                save[idx++] = routeState[j][k];
            }
        }
        save[idx++] = (byte) (hintShown ? 1 : 0);
        save[idx++] = (byte) (bonusTaken ? 1 : 0);
        save[idx++] = (byte) (extraTaken ? 1 : 0);
        save[idx++] = (byte) (loopDone ? 1 : 0);
        save[idx++] = (byte) (levelCleared[0] ? 1 : 0);
        save[idx++] = (byte) (levelCleared[1] ? 1 : 0);
        save[idx++] = (byte) (levelCleared[2] ? 1 : 0);
        save[idx++] = (byte) (levelCleared[3] ? 1 : 0);
        // The last byte, at index saveSize - 1.
        save[idx] = (byte) (endFlag ? 1 : 0);
        return save;
    }

    /**
     * Reads the saveState layout in the same order, so state must hold at least saveSize bytes.
     * Queued reveals are restored but keep the current pathProgress, and refreshState rebuilds the
     * visited boards' paths.
     */
    public static void loadState(byte[] state) {
        int idx = 0;
        visited[0] = state[idx++] == 1;
        visited[1] = state[idx++] == 1;
        visited[2] = state[idx++] == 1;
        visited[3] = state[idx++] == 1;
        for (int j = 0; j < slotStates.length; j++) {
            for (int k = 0; k < slotStates[j].length; k++) {
                slotStates[j][k] = state[idx++];
            }
        }
        for (int j = 0; j < pendingSlots.length; j++) {
            for (int m = 0; m < pendingSlots[j].length; m++) {
                for (int n = 0; n < pendingSlots[j][m].length; n++) {
                    pendingSlots[j][m][n] = state[idx++];
                }
            }
        }
        for (int j = 0; j < 4; j++) {
            for (int m = 0; m < pendingCounts[j].length; m++) {
                pendingCounts[j][m] = state[idx++];

            }
        }
        for (int j = 0; j < blockedFlags.length; j++) {
            for (int k = 0; k < blockedFlags[j].length; k++) {
                blockedFlags[j][k] = state[idx++];
            }
        }
        for (int j = 0; j < routeState.length; j++) {
            for (int k = 0; k < routeState[j].length; k++) {
                routeState[j][k] = state[idx++];
            }
        }
        hintShown = state[idx++] == 1;
        bonusTaken = state[idx++] == 1;
        extraTaken = state[idx++] == 1;
        loopDone = state[idx++] == 1;
        levelCleared[0] = state[idx++] == 1;
        levelCleared[1] = state[idx++] == 1;
        levelCleared[2] = state[idx++] == 1;
        levelCleared[3] = state[idx++] == 1;
        endFlag = state[idx] == 1;
        // Any load returns the view to the first board's first slot.
        stage = 0;
        cursorPos = 0;
    }
}
