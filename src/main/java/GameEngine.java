/*
 * Drives a MIDP board battle in which two cells trade places and lines of matching kinds are
 * cleared, along with the loaders, select screen and menus around it. updateState takes a
 * millisecond delta, switches on GameStateMachine.state, and returns the next outer state or 0 to
 * stay. In state 101 it runs a second machine on gameState that takes a turn from input through
 * the swap animation, the line check, the collapse and the item menus. paintScreen and
 * paintOverlay draw whatever the current states need, and onEnterState releases resources and
 * clears sceneChanged. All of this is shared through static fields here and in the other classes,
 * so a loader must finish before the tick and paint code use the boards and sprites it builds.
 * saveGame and loadGame write and read one record at matching byte offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    /**
     * Set true whenever updateState moves to another outer scene, such as on a knockout or a
     * select-screen exit. It is cleared again at the end of onEnterState.
     */
    public static boolean sceneChanged = false;
    /**
     * Every handleKeyInput call clears this. While it is true, the state-101 tick skips the battle
     * step and takes the push-state branch instead, the same as when key mask 2097152 is held.
     */
    public static boolean busy = false;
    /**
     * Set when a collapse slide started from state 6 finishes. If state 3 then finds no line, it
     * clears the flag and ends the turn in state 7 instead of swapping back through state 4.
     */
    private static boolean pendingAnim = false;
    /**
     * Sub-state of a running battle, read by the state-101 tick, renderGame and paintOverlay.
     * Values 0 to 20 are used, and both state 105 and the tutorial loader set it to 0.
     */
    public static int gameState;
    /**
     * Pixel offset of the two swapping units, from 0 to 24. Cells are 24 pixels apart, so at 24
     * each unit has reached the other's cell.
     */
    public static int animProgress;
    /**
     * Both ends of the swap being animated, in the packed form that stepMoveAnimation unpacks.
     * State 10 fills them from Opponent.pairs, and states 2 and 4 animate them.
     */
    public static byte fromCell;
    public static byte toCell;
    /**
     * Speed of the swap animation in pixels per tick. stepMoveAnimation raises it by 1 per call up
     * to 5, and the code starting each new animation resets it to 0.
     */
    public static byte moveStep;
    /**
     * True while the side steered from state 0 acts. The menu states 14 and 15 set it from
     * returnFlag when their menu closes.
     */
    public static boolean playerTurn;
    /**
     * Set in state 3 when a line is found while Opponent.mode is 0. State 7 uses it up and skips
     * the item menu that time.
     */
    public static boolean pendingAlert;
    /**
     * True while the direction keys in states 0 and 18 move ItemMenu's cursor instead of the board
     * cursor; fire then picks a menu entry.
     */
    public static boolean selectingMode;
    /**
     * This and returnFlag give where states 14 and 15 go when ItemMenu.getChoice returns -1, and
     * the playerTurn value restored then.
     */
    private static int returnState;
    private static boolean returnFlag;
    /**
     * State 100 uses this to route to the resume loader 111. Leaving state 101 calls
     * BattleStats.start only when it is false.
     */
    public static boolean continueAvailable;
    /**
     * Battle time in milliseconds. It grows only on ticks where state 101 actually runs the
     * battle, state 105 zeroes it, and formatElapsed shows it.
     */
    private static long elapsedMillis;
    /**
     * Held true while loadGame runs, and left true when no saved record exists. Command 100 also
     * sets it, and starting a new game from the select screen clears it.
     */
    public static boolean needsReload;
    /**
     * Set when loader 109, 111 or 114 finishes. onEnterState uses it up, releasing board, panel
     * and renderer resources once.
     */
    private static boolean pendingRestore;
    /**
     * Read only in state 100. When neither a resume nor the tutorial applies, a true value sends
     * the game through resetGame to loader 108, and a false value sends it to state 123.
     */
    public static boolean showIntro;
    /**
     * Routes state 100 to the tutorial loader. While set, renderGame skips the GameUi layers,
     * revealed-cell counts and arrows, drawUnit skips the shake, and state 0 skips the layer A
     * tick.
     */
    public static boolean isTutorial;
    public static boolean isFinalLevel;
    /**
     * Set on the pendingAlert path of state 7. States 12 and 13 clear it and skip ItemMenu.showFor
     * once.
     */
    private static boolean returnFromDialog;
    /**
     * initResources builds smallFont and tinyFont from the same constant, and points defaultFont
     * at the smallFont object.
     */
    public static BitmapFont smallFont;
    public static BitmapFont bigFont;
    public static BitmapFont tinyFont;
    public static BitmapFont defaultFont;
    /**
     * hudBarSprite, panelSprite and borderSprite make up the frame that paintHud draws.
     */
    public static Sprite hudBarSprite;
    public static Sprite panelSprite;
    private static Sprite borderSprite;
    public static boolean soundEnabled;
    /**
     * Milliseconds the Opponent's chosen pair has been on show in state 20. renderGame draws the
     * arrows only while the value is between 500 and 1000.
     */
    public static int moveTimer;
    /**
     * Set by menu choice 3 in state 0. If state 3 then finds no line, the turn goes to state 7
     * instead of the swap-back.
     */
    private static boolean pendingEnd;
    /**
     * Extra passes through state 7. In state 0 or 18, a non-zero counters[0] is decremented by one
     * and sends the battle to state 7 before any input is read; counters[1] does the same in state
     * 10 before the Opponent picks. State 105 zeroes both.
     */
    public static int counters[] = new int[2];
    /**
     * Index 0 drains BattleStats.params[3] in state 14, index 1 drains BattleStats.opponentParams[3] in
     * state 15. Each drains by 2 per tick until it reaches 0.
     */
    public static boolean gaugeDraining[] = new boolean[2];

    /**
     * Pads to at least two digits: 7 gives "07" and 42 gives "42".
     */
    private static final String padNumber(long value) {
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return new StringBuffer().append("").append(value).toString();
    }

    // clamps at 59:59 once a full hour has passed
    public static String formatElapsed() {
        // Past the hour test, hours is always 0, so minutes equals totalMinutes and the seconds
        // field is totalSeconds minus minutes times 60. Example: 125000 ms gives 125 seconds and 2
        // minutes, so the result is "02:05".
        long hours;
        if ((hours = (elapsedMillis / 3600000L)) > 0L) {
            return "59:59";
        }
        long totalSeconds = elapsedMillis / 1000L;
        long totalMinutes = elapsedMillis / 60000L;
        long minutes = totalMinutes - hours * 60L;
        return new StringBuffer().append(padNumber(minutes)).append(":").append(padNumber(totalSeconds - hours * 3600L - minutes * 60L)).toString();
    }

    /**
     * Sets every revealed flag true. In states 5 and 8, renderGame and paintOverlay skip revealed
     * cells in their unit and marker passes, and outside the tutorial renderGame draws a count
     * over each revealed cell instead.
     */
    private static void markAllCellsVisible() {
        for (int r2 = 0; r2 < GameBoard.revealed.length; ++r2) {
            for (int c2 = 0; c2 < GameBoard.revealed[r2].length; ++c2) {
                GameBoard.revealed[r2][c2] = true;
            }
        }
    }

    // cells pack the column in the low nibble and the row in the high nibble
    private static boolean stepMoveAnimation() {
        // Returns false while the swap slides and true once the cells have been exchanged.
        // Starting from moveStep 0 and animProgress 0, the progress runs 1, 3, 6, 10, 15, 20, then
        // 25 clamped to 24. The eighth call finds 24, calls GameBoard.moveBetween and returns
        // true. Callers change gameState on true, so moveBetween runs once per animation.
        moveStep = (byte)(moveStep < 5 ? moveStep + 1 : moveStep);
        if (animProgress < 24) {
            if ((animProgress += moveStep) > 24) {
                animProgress = 24;
            }
            return false;
        }
        // moveBetween takes the column before the row for each end.
        GameBoard.moveBetween(fromCell & 15, fromCell >>> 4, toCell & 15, toCell >>> 4);
        return true;
    }

    /**
     * Hands the sprite to SpriteRenderer.draw at its full size. renderGame flushes SpriteRenderer
     * into PanelData.buffer only after all board and panel drawing, so these sprites end up under
     * everything drawn on the Graphics afterwards.
     */
    public static final void drawSprite(Sprite img, int x, int y, int anchor) {
        SpriteRenderer.draw(img, img.getWidth(), img.getHeight(), x, y, anchor);
    }

    public static final void drawSpriteAt(Sprite img, int w2, int h2, int x, int y, int anchor) {
        SpriteRenderer.draw(img, w2, h2, x, y, anchor);
    }

    /**
     * Kind 2 draws nothing here, in drawUnitAt or in the slide pass of states 6 and 9. Outside the
     * tutorial, when GameUi.shakeMode is 2, the cells at the two shake positions get a random
     * offset with a random sign on each axis. The offset is picked fresh every frame, so those
     * cells tremble.
     */
    private static final void drawUnit(Graphics g2, int state, int r2, int c2) {
        if (state == 2) {
            return;
        }
        int jx = 0;
        int jy = 0;
        if (!isTutorial && GameUi.shakeMode == 2 && ((r2 == GameUi.shakeRow && c2 == GameUi.shakeCol) || (r2 == GameUi.shakeRow2 && c2 == GameUi.shakeCol2))) {
            int sign = Pacer.random(0, 2) == 0 ? 1 : -1;
            jx = Pacer.random(0, 2) * sign;
            int sign2 = Pacer.random(0, 2) == 0 ? 1 : -1;
            jy = Pacer.random(0, 2) * sign2;
        }
        // Cells are 24 pixels square, so boardX + c2 * 24 + 12 is the centre of column c2; column
        // 2 gives boardX + 60. Anchor 3 is HCENTER | VCENTER in MIDP Graphics terms, which centres
        // the sprite on that point.
        drawSpriteAt(GameBoard.cellSprites[state], GameBoard.cellSprites[state].getWidth(), GameBoard.cellSprites[state].getHeight(), PanelData.boardX + c2 * 24 + 12 + jx, PanelData.boardY + r2 * 24 + 12 + jy, 3);
    }

    /**
     * Draws without the shake, shifted by ox and oy. renderGame uses it for the two swapping
     * cells.
     */
    private static final void drawUnitAt(int state, int r2, int c2, int ox, int oy) {
        if (state == 2) {
            return;
        }
        drawSpriteAt(GameBoard.cellSprites[state], GameBoard.cellSprites[state].getWidth(), GameBoard.cellSprites[state].getHeight(), PanelData.boardX + c2 * 24 + 12 + ox, PanelData.boardY + r2 * 24 + 12 + oy, 3);
    }

    private static final void drawAllUnits(Graphics g2) {
        for (int r2 = 0; r2 < GameBoard.rows; ++r2) {
            for (int c2 = 0; c2 < GameBoard.cols; ++c2) {
                GameEngine.drawUnit(g2, GameBoard.cells[r2][c2], r2, c2);
            }
        }
    }

    /**
     * Board units go through SpriteRenderer into PanelData.buffer, and the buffer is then copied
     * to the screen. Cursor, HUD, GameUi layers, counts, arrows and labels are drawn straight onto
     * g2 afterwards, so they appear on top. The gameState switch chooses which units are drawn and
     * whether the arrows show.
     */
    private static void renderGame(Graphics g2) {
        boolean showMarkers = false;
        PanelData.drawTop(g2);
        switch (gameState) {
            case 2: 
            case 4: {
                int fromCol = fromCell & 15;
                int fromRow = fromCell >>> 4;
                int toCol = toCell & 15;
                int toRow = toCell >>> 4;
                // A shared column means a vertical swap. The unit in the higher-numbered row moves
                // up by animProgress and the other moves down; at 24 each sits on the other's
                // cell, which is where moveBetween then puts them. Different columns work the same
                // way horizontally.
                if (fromCol == toCol) {
                    if (fromRow > toRow) {
                        GameEngine.drawUnitAt(GameBoard.cells[fromRow][fromCol], fromRow, fromCol, 0, -animProgress);
                        GameEngine.drawUnitAt(GameBoard.cells[toRow][toCol], toRow, toCol, 0, animProgress);
                    } else {
                        GameEngine.drawUnitAt(GameBoard.cells[fromRow][fromCol], fromRow, fromCol, 0, animProgress);
                        GameEngine.drawUnitAt(GameBoard.cells[toRow][toCol], toRow, toCol, 0, -animProgress);
                    }
                } else if (fromCol > toCol) {
                    GameEngine.drawUnitAt(GameBoard.cells[fromRow][fromCol], fromRow, fromCol, -animProgress, 0);
                    GameEngine.drawUnitAt(GameBoard.cells[toRow][toCol], toRow, toCol, animProgress, 0);
                } else {
                    GameEngine.drawUnitAt(GameBoard.cells[fromRow][fromCol], fromRow, fromCol, animProgress, 0);
                    GameEngine.drawUnitAt(GameBoard.cells[toRow][toCol], toRow, toCol, -animProgress, 0);
                }
                // Every other cell is drawn in place. Skipping the two swapping cells keeps them
                // from being drawn a second time without their offset.
                for (int r2 = 0; r2 < GameBoard.rows; ++r2) {
                    for (int c2 = 0; c2 < GameBoard.cols; ++c2) {
                        if (r2 == fromRow && c2 == fromCol || r2 == toRow && c2 == toCol) continue;
                        GameEngine.drawUnit(g2, GameBoard.cells[r2][c2], r2, c2);
                    }
                }
                break;
            }
            case 11: 
            case 13: 
            case 12: 
            case 14: 
            case 15: 
            case 17: 
            case 16: 
            case 3: 
            case 7: 
            case 0: 
            case 10: 
            case 19: 
            case 18: {
                GameEngine.drawAllUnits(g2);
                break;
            }
            case 5: 
            case 8: {
                // Revealed cells are left out of the unit pass. Outside the tutorial, their counts
                // are drawn later, over the flushed buffer.
                for (int r3 = 0; r3 < GameBoard.rows; ++r3) {
                    for (int c3 = 0; c3 < GameBoard.cols; ++c3) {
                        if (GameBoard.revealed[r3][c3]) continue;
                        GameEngine.drawUnit(g2, GameBoard.cells[r3][c3], r3, c3);
                    }
                }
                break;
            }
            case 1: {
                GameEngine.drawAllUnits(g2);
                // In state 1, the arrows from PanelData.drawArrows show over the board.
                showMarkers = true;
                break;
            }
            case 6: 
            case 9: {
                // During the collapse slide, each unit is drawn at its animated GameBoard.cellY
                // instead of at its row position; the column still comes from boardX.
                for (int r4 = 0; r4 < GameBoard.rows; ++r4) {
                    for (int c4 = 0; c4 < GameBoard.cols; ++c4) {
                        if (GameBoard.cells[r4][c4] == 2) continue;
                        GameEngine.drawSpriteAt(GameBoard.cellSprites[GameBoard.cells[r4][c4]], GameBoard.cellSprites[GameBoard.cells[r4][c4]].getWidth(), GameBoard.cellSprites[GameBoard.cells[r4][c4]].getHeight(), PanelData.boardX + c4 * 24 + 12, GameBoard.cellY[r4][c4] + 12, 3);
                    }
                }
                break;
            }
            case 20: {
                GameEngine.drawAllUnits(g2);
                // State 20 shows the Opponent's pick with arrows only while moveTimer is between
                // 500 and 1000 ms.
                if (moveTimer >= 500 && moveTimer <= 1000) {
                    showMarkers = true;
                }
            }
        }
        // entryCount is reset every frame before drawPanels runs.
        PanelData.entryCount = 0;
        PanelData.drawPanels(g2);
        int screenWidth = GameContext.screenWidth;
        int tileW = GameStateMachine.overlayImage.getWidth();
        // Rounds up so the strip covers the full width. A width of 240 with 64-pixel tiles gives 3
        // + 1 = 4 tiles, each drawn bottom-left at the screen's bottom edge.
        int overlayTileCount = screenWidth / tileW + (screenWidth % tileW != 0 ? 1 : 0);
        for (int t2 = 0; t2 < overlayTileCount; ++t2) {
            GameEngine.drawSprite(GameStateMachine.overlayImage, t2 * tileW, GameContext.screenHeight, 36);
        }
        // The flush comes after every SpriteRenderer call of this frame and before the buffer is
        // copied, so the board, panels and strip passed to SpriteRenderer are in the buffer when
        // g2 receives it.
        SpriteRenderer.setTarget(PanelData.buffer.getGraphics());
        SpriteRenderer.flush();
        g2.drawImage(PanelData.buffer, 0, 0, 0);
        PanelData.drawCursor(g2);
        PanelData.drawHud(g2);
        // The tutorial skips the three GameUi layers, the revealed-cell counts and the arrows.
        if (!isTutorial) {
            GameUi.drawLayerA(g2);
            GameUi.drawLayerB(g2);
            GameUi.drawLayerC(g2);
            if (gameState == 8 || gameState == 5) {
                for (int r5 = 0; r5 < GameBoard.rows; ++r5) {
                    for (int i2 = 0; i2 < GameBoard.cols; ++i2) {
                        if (!GameBoard.revealed[r5][i2]) continue;
                        PanelData.drawCount(g2, PanelData.boardX + i2 * 24 + 12, PanelData.boardY + r5 * 24 + 12, GameBoard.cells[r5][i2]);
                    }
                }
            }
            if (showMarkers) {
                PanelData.drawArrows(g2);
            }
        }
        PanelData.drawLabels(g2);
    }

    /**
     * Applies a menu command code from 100 to 127. Codes not listed do nothing beyond clearing
     * busy. Codes 106, 111, 114 and 127 go through resetGame, which opens the message box and
     * leaves scrollTarget and scrollPosition at 0 for the next loader.
     */
    public static void handleKeyInput(int command) {
        busy = false;
        switch (command) {
            // Acts only while TouchState.pointerDown holds: it calls ItemLoader.load(4) and sets
            // needsReload. Otherwise it only clears ScrollableMenu.ready.
            case 100: {
                ScrollableMenu.ready = false;
                if (TouchState.pointerDown) {
                    ItemLoader.load(4);
                    needsReload = true;
                    return;
                }
                break;
            }
            case 101: {
                ScrollableMenu.ready = false;
                ScrollableMenu.painted = false;
                KeyState.setState(8);
                GameUi.stopFx();
                return;
            }
            case 104: {
                ScrollableMenu.ready = false;
                KeyState.setState(3);
                GameUi.stopFx();
                return;
            }
            case 106: {
                GameEngine.resetGame();
                return;
            }
            case 107: {
                ScrollableMenu.ready = false;
                KeyState.setState(3);
                return;
            }
            case 110: {
                KeyState.setState(1);
                GameUi.startFx();
                return;
            }
            case 111: {
                GameEngine.resetGame();
                return;
            }
            case 113: {
                KeyState.setState(1);
                return;
            }
            case 114: {
                GameEngine.resetGame();
                return;
            }
            // Clears touch input and the board before KeyState goes to state 3.
            case 115: {
                ScrollableMenu.ready = false;
                ScrollableMenu.painted = false;
                TouchState.clearTouch();
                GameBoard.reset();
                if (isFinalLevel) {
                    KeyState.setState(3);
                    return;
                }
                KeyState.setState(3);
                return;
            }
            // Codes 116 to 122 differ only in the stage picked: 116 uses 0, 117 uses 7, 118 uses
            // 4, 119 uses 2, 120 uses 3, 121 uses 5 and 122 uses 6. Each one runs selectStage and
            // then the same seven StageData init calls in the same order before KeyState goes to
            // 1.
            case 116: {
                StageData.selectStage(0);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            case 117: {
                StageData.selectStage(7);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            case 118: {
                StageData.selectStage(4);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            case 119: {
                StageData.selectStage(2);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            case 120: {
                StageData.selectStage(3);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            case 121: {
                StageData.selectStage(5);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            case 122: {
                StageData.selectStage(6);
                StageData.initTiles();
                StageData.initEnemies();
                StageData.initItems();
                StageData.initDoors();
                StageData.initTriggers();
                StageData.initText();
                StageData.initCamera();
                ScrollableMenu.ready = false;
                KeyState.setState(1);
                return;
            }
            // Starts GameUi's intro, clears ScrollableMenu.ready and plays a sound with its second
            // argument set to true.
            case 123: {
                KeyState.setState(1);
                GameUi.startIntro();
                ScrollableMenu.ready = false;
                SoundManager.playSound(184550124, true);
                break;
            }
            case 124: {
                KeyState.setState(0);
                return;
            }
            case 127: {
                GameEngine.resetGame();
                KeyState.setState(0);
                return;
            }
        }
    }

    /**
     * Opens the centred ScrollableMenu message with one text entry and zeroes scrollTarget and
     * scrollPosition. The staged loaders in updateState start at scrollTarget 0, so this call lets
     * the next loader run from its first step. State 100 calls it before loader 108, and the
     * select screen calls it before any exit.
     */
    public static void resetGame() {
        KeyState.setState(0);
        ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY, GameContext.centerX, 10, 48);
        ScrollableMenu.showMessage(StringTable.text(570360126));
        ScrollableMenu.scrollTarget = 0;
        ScrollableMenu.scrollPosition = 0;
        ScrollableMenu.painted = true;
    }

    /**
     * Each setupPage method looks up three StringTable entries and discards the results, so only
     * what StringTable.text does internally has any effect. The loaders call one of these per
     * step, which spreads the work over several calls.
     */
    private static void setupPageOne() {
        StringTable.text(570360647);
        StringTable.text(570360167);
        StringTable.text(570360281);
    }

    private static void setupPageTwo() {
        StringTable.text(570360790);
        StringTable.text(570360101);
        StringTable.text(570360825);
    }

    private static void setupPageThree() {
        StringTable.text(570360843);
        StringTable.text(570360821);
        StringTable.text(570360659);
    }

    private static void setupPageFour() {
        StringTable.text(570360563);
        StringTable.text(570360797);
        StringTable.text(570360099);
    }

    /**
     * Takes the elapsed milliseconds and returns the outer state to move to, or 0 to stay; any
     * exception thrown inside also returns 0. The loader states each do one step per call, advance
     * ScrollableMenu.scrollTarget, and then wait for scrollPosition to read 100.
     */
    public static int updateState(int delta) {
        try {
            int result = 0;
            int next;
            switch (GameStateMachine.state) {
                // Routes entry in priority order: a resumable battle goes to loader 111, the
                // tutorial to 114, showIntro to 108 after resetGame, and anything else to 123.
                // This is the only case that leaves through next.
                case 100: {
                    int target;
                    if (continueAvailable) {
                        target = 111;
                    } else if (isTutorial) {
                        target = 114;
                    } else if (showIntro) {
                        target = 108;
                        GameEngine.resetGame();
                    } else {
                        target = 123;
                    }
                    GameUi.introStep = 0;
                    sceneChanged = true;
                    next = target;
                    break;
                }
                case 101: {
                    // The battle advances only when mask 2097152 is not pressed and busy is false.
                    // Otherwise control drops to the branch after this block, which pushes state
                    // 101 and returns 30.
                    if (!KeyState.isPressed(2097152) && !busy) {
                        GameUi.tickLayerC(delta);
                        int step = delta;
                        // Timers, stats, panels and layer B advance before any input is read. A
                        // knockout reported by checkKnockout therefore ends the tick at once: it
                        // opens the message box through resetGame and returns 124.
                        elapsedMillis += (long)delta;
                        BattleStats.update();
                        PanelData.advance(step);
                        GameUi.tickLayerB(step);
                        if (GameUi.checkKnockout(step) == 2) {
                            sceneChanged = true;
                            GameEngine.resetGame();
                            return 124;
                        }
                        // Keys are read once per tick. The if-chain in state 0 handles only the
                        // first pressed key in the order up, down, left, right, fire, and state 1
                        // uses the same order.
                        boolean upPressed = KeyState.isPressed(256);
                        boolean downPressed = KeyState.isPressed(128);
                        boolean leftPressed = KeyState.isPressed(64);
                        boolean rightPressed = KeyState.isPressed(32);
                        boolean firePressed = KeyState.isPressed(16);
                        switch (gameState) {
                            // State 0 takes board and menu input, and state 18 aims a placement
                            // with the same cursor code. Layer A ticks only in state 0 outside the
                            // tutorial.
                            case 0: 
                            case 18: {
                                if (0 == gameState && !isTutorial) {
                                    GameUi.tickLayerA(step);
                                }
                                if (counters[0] != 0) {
                                    counters[0]--;
                                    gameState = 7;
                                    break;
                                }
                                // With cheats enabled, three masks either zero params[0], zero
                                // opponentParams[0], or copy params[6..9] into params[2..5]. Only
                                // the first pressed of them applies.
                                if (GameContext.cheatsEnabled) {
                                    if (KeyState.isPressed(524288)) {
                                        BattleStats.params[0] = 0;
                                    } else if (KeyState.isPressed(8192)) {
                                        BattleStats.opponentParams[0] = 0;
                                    } else if (KeyState.isPressed(131072)) {
                                        BattleStats.params[2] = BattleStats.params[6];
                                        BattleStats.params[3] = BattleStats.params[7];
                                        BattleStats.params[4] = BattleStats.params[8];
                                        BattleStats.params[5] = BattleStats.params[9];
                                    }
                                }
                                // No cursor or fire input is taken while GameUi.inTransition is
                                // true.
                                if (GameUi.inTransition) break;
                                if (upPressed) {
                                    GameUi.stopTicks();
                                    if (!selectingMode) {
                                        // In state 0, pickAt(0) returning 2 hands the cursor to
                                        // ItemMenu at row 0, column 0; in state 18 the cursor
                                        // never leaves the board. From the menu, poll(0) returning
                                        // 2 hands the cursor back to the board's last row, column
                                        // 0, and clears pendingCell so no half-made pick survives.
                                        int picked = GameBoard.pickAt(0);
                                        if (picked == 2 && gameState != 18) {
                                            selectingMode = true;
                                            ItemMenu.cursorRow = 0;
                                            ItemMenu.cursorCol = 0;
                                        }
                                        break;
                                    }
                                    if (2 == ItemMenu.poll(0)) {
                                        selectingMode = false;
                                        GameBoard.pendingCell = -1;
                                        GameBoard.setCursor(GameBoard.rows - 1, 0);
                                    }
                                    break;
                                }
                                if (downPressed) {
                                    GameUi.stopTicks();
                                    if (!selectingMode) {
                                        // Mirrors the up key: pickAt(1) returning 3 enters the
                                        // menu, and poll(1) returning 3 goes back to row 0, column
                                        // 0 of the board.
                                        int picked = GameBoard.pickAt(1);
                                        if (gameState != 18 && picked == 3) {
                                            selectingMode = true;
                                            ItemMenu.cursorRow = 0;
                                            ItemMenu.cursorCol = 0;
                                        }
                                        break;
                                    }
                                    if (3 == ItemMenu.poll(1)) {
                                        selectingMode = false;
                                        GameBoard.pendingCell = -1;
                                        GameBoard.setCursor(0, 0);
                                    }
                                    break;
                                }
                                // Left and right only move within the board or within the menu;
                                // they never switch between the two.
                                if (leftPressed) {
                                    GameUi.stopTicks();
                                    if (!selectingMode) {
                                        GameBoard.pickAt(2);
                                        break;
                                    }
                                    ItemMenu.poll(2);
                                    break;
                                }
                                if (rightPressed) {
                                    GameUi.stopTicks();
                                    if (!selectingMode) {
                                        GameBoard.pickAt(3);
                                        break;
                                    }
                                    ItemMenu.poll(3);
                                    break;
                                }
                                if (!firePressed) break;
                                GameUi.stopTicks();
                                if (selectingMode) {
                                    // Menu cells are four per row, so row 1, column 2 reads
                                    // ItemMenu.cells[6]. choose returns the next gameState for the
                                    // chosen item. The values 11, 18, 5, 8 and 3 are acted on; any
                                    // other value keeps the current state with the menu still
                                    // open.
                                    int choice = ItemMenu.choose(ItemMenu.cells[ItemMenu.cursorCol + (ItemMenu.cursorRow << 2)], true);
                                    if (choice == 11) {
                                        gameState = 11;
                                        break;
                                    }
                                    if (choice == 18) {
                                        // Choice 18 aims a placement: the board cursor restarts at
                                        // 0,0 with no pending cell, and input returns to the
                                        // board.
                                        gameState = choice;
                                        GameBoard.setCursor(0, 0);
                                        GameBoard.pendingCell = -1;
                                        selectingMode = false;
                                        break;
                                    }
                                    if (choice == 5) {
                                        gameState = 5;
                                        PanelData.clearAllCounts();
                                        BattleStats.applyClear();
                                        break;
                                    }
                                    if (choice == 8) {
                                        // Choice 8 reveals every cell and clears all counts. State
                                        // 8 then draws each cell's count and waits for the counts
                                        // to fill before the slide.
                                        gameState = 8;
                                        GameEngine.markAllCellsVisible();
                                        PanelData.clearAllCounts();
                                        break;
                                    }
                                    if (choice != 3) break;
                                    gameState = 3;
                                    pendingEnd = true;
                                    break;
                                }
                                // In state 18, fire places the item under the board cursor and
                                // then clears the board exactly as menu choice 5 does.
                                if (gameState == 18) {
                                    ItemMenu.placeAt(GameBoard.cursorX(), GameBoard.cursorY());
                                    gameState = 5;
                                    PanelData.clearAllCounts();
                                    BattleStats.applyClear();
                                    break;
                                }
                                // The first fire on the board remembers the cursor cell and moves
                                // to state 1 to pick a direction. While a cell is already pending,
                                // fire does nothing here.
                                if (GameBoard.pendingCell != -1) break;
                                GameBoard.pendingCell = GameBoard.cursorCell;
                                gameState = 1;
                                break;
                            }
                            case 1: {
                                // pickDirection receives 0 to 3 for the direction keys and -1 for
                                // fire. A result of -1 keeps state 1, and any other result becomes
                                // the new gameState.
                                int nextState = -1;
                                if (upPressed) {
                                    nextState = GameBoard.pickDirection(0);
                                } else if (downPressed) {
                                    nextState = GameBoard.pickDirection(1);
                                } else if (leftPressed) {
                                    nextState = GameBoard.pickDirection(2);
                                } else if (rightPressed) {
                                    nextState = GameBoard.pickDirection(3);
                                } else if (firePressed) {
                                    nextState = GameBoard.pickDirection(-1);
                                }
                                if (nextState == -1) break;
                                gameState = nextState;
                                break;
                            }
                            case 2: {
                                // Once the swap is done, both of its ends are queued as the only
                                // cells for state 3 to test.
                                if (GameEngine.stepMoveAnimation()) {
                                    GameBoard.moveCount = 2;
                                    GameBoard.moveCells[0] = fromCell;
                                    GameBoard.moveCells[1] = toCell;
                                    gameState = 3;
                                }
                                break;
                            }
                            // Resolves lines after a swap, a collapse or an item. All revealed
                            // flags are cleared first, so only the cells found on this pass get
                            // counts drawn.
                            case 3: {
                                GameBoard.pendingCell = -1;
                                for (int ri = 0; ri < GameBoard.revealed.length; ++ri) {
                                    for (int ci = 0; ci < GameBoard.revealed[ri].length; ++ci) {
                                        GameBoard.revealed[ri][ci] = false;
                                    }
                                }
                                boolean foundTarget = false;
                                MatchTracker.begin();
                                boolean anyMoved = false;
                                boolean hitEnemy = false;
                                for (int k2 = 0; k2 < GameBoard.moveCount; ++k2) {
                                    int col = GameBoard.moveCells[k2] & 15;
                                    int row = GameBoard.moveCells[k2] >>> 4;
                                    // isInLine takes the column first, then the row. When it
                                    // returns true, the loop reads GameBoard.path and pathLength,
                                    // which hold the line's cells in packed form, and marks each
                                    // of them revealed.
                                    if (!GameBoard.isInLine(col, row, false, true)) continue;
                                    if (Opponent.mode == 0) {
                                        GameUi.showExtraTurn();
                                        pendingAlert = true;
                                    }
                                    for (int pi = 0; pi < GameBoard.pathLength; ++pi) {
                                        GameBoard.revealed[GameBoard.path[pi] >>> 4][GameBoard.path[pi] & 15] = true;
                                    }
                                    // Clears the count for this cell's kind. For kind 2 it also
                                    // clears the count of MatchTracker.matchedKind, unless that
                                    // returns -1. hitEnemy records whether any lined-up cell is
                                    // kind 1, for the hit cue.
                                    PanelData.clearCount(GameBoard.cells[row][col]);
                                    if (GameBoard.cells[row][col] == 2) {
                                        int gi;
                                        if ((gi = MatchTracker.matchedKind(row, col)) != -1) {
                                            PanelData.clearCount(gi);
                                        }
                                        foundTarget = true;
                                    }
                                    anyMoved = true;
                                    if (GameBoard.cells[row][col] != 1) continue;
                                    hitEnemy = true;
                                }
                                // When no tested cell was kind 2, rows and columns 0 to 7 are
                                // scanned, and the first revealed kind-2 cell clears count 2 once.
                                if (!foundTarget) {
                                    search: for (int ri2 = 0; ri2 < 8; ++ri2) {
                                        for (int ci2 = 0; ci2 < 8; ++ci2) {
                                            if (!GameBoard.revealed[ri2][ci2] || GameBoard.cells[ri2][ci2] != 2) continue;
                                            PanelData.clearCount(2);
                                            break search;
                                        }
                                    }
                                }
                                // Any line leads to state 5, which waits for the counts to fill
                                // before the collapse. The hit cue plays only on the player's
                                // turn.
                                if (anyMoved) {
                                    if (playerTurn) {
                                        BattleStats.playHitCue(hitEnemy);
                                    }
                                    gameState = 5;
                                    BattleStats.applyClear();
                                    GameUi.flashScreen();
                                    break;
                                }
                                // With no line, the path depends on how state 3 was reached. After
                                // a collapse or menu choice 3, the turn goes on to state 7. After
                                // a plain swap, state 4 replays the animation with the same
                                // fromCell and toCell, so moveBetween runs a second time with the
                                // same arguments.
                                if (pendingAnim || pendingEnd) {
                                    pendingEnd = false;
                                    pendingAnim = false;
                                    gameState = 7;
                                    break;
                                }
                                gameState = 4;
                                moveStep = 0;
                                animProgress = 0;
                                break;
                            }
                            case 4: {
                                // State 4 always continues to menu 1 and then state 12, whatever
                                // playerTurn was.
                                if (GameEngine.stepMoveAnimation()) {
                                    returnState = 12;
                                    returnFlag = false;
                                    gameState = 15;
                                    ItemMenu.open();
                                }
                                break;
                            }
                            case 5: {
                                // Waits for every count to fill. Then GameBoard.collapse runs and
                                // the slide begins at speed 0 in state 6.
                                if (PanelData.allCountsFull()) {
                                    GameBoard.collapse();
                                    GameBoard.slideSpeed = 0;
                                    gameState = 6;
                                }
                                break;
                            }
                            case 6: 
                            case 9: {
                                // Each tick moves every cell still above its targetY down by
                                // slideSpeed, clamped at the target, and then the speed grows by
                                // 2. A 24-pixel drop moves 0, 2, 4, 6 and 8 pixels, then 10
                                // clamped to 4, finishing on the sixth tick. allDone stays false
                                // on any tick in which a cell was still short of its target.
                                boolean allDone = true;
                                for (int si = 0; si < GameBoard.cellY.length; ++si) {
                                    for (int sj = 0; sj < GameBoard.cellY[si].length; ++sj) {
                                        if (GameBoard.cellY[si][sj] >= GameBoard.targetY[si][sj]) continue;
                                        GameBoard.cellY[si][sj] += GameBoard.slideSpeed;
                                        if (GameBoard.cellY[si][sj] > GameBoard.targetY[si][sj]) {
                                            GameBoard.cellY[si][sj] = GameBoard.targetY[si][sj];
                                        }
                                        allDone = false;
                                    }
                                }
                                GameBoard.slideSpeed += 2;
                                if (!allDone) break;
                                // A collapse from state 5 returns to state 3 to look for new
                                // lines, with pendingAnim set so a miss ends the turn instead of
                                // swapping back. The slide from state 8 ends the turn in state 7.
                                if (gameState == 6) {
                                    pendingAnim = true;
                                    gameState = 3;
                                    break;
                                }
                                gameState = 7;
                                break;
                            }
                            // Hands the turn over. playerTurn is true while the side steered from
                            // state 0 acts and false while Opponent acts. The 14/15 menus restore
                            // it from returnFlag, so a player turn ends through 15, 12, 10 with
                            // playerTurn false, and an Opponent turn through 14, 13, 0 with playerTurn
                            // true.
                            case 7: {
                                // Once no swap makes a line, the turn ends in state 8
                                // instead. Every cell is marked revealed, which keeps them all out
                                // of the unit pass; outside the tutorial renderGame draws them
                                // through drawSelected.
                                if (!GameBoard.hasMove()) {
                                    PanelData.clearAllCounts();
                                    gameState = 8;
                                    BattleStats.clearGauges();
                                    GameEngine.markAllCellsVisible();
                                    break;
                                }
                                if (!playerTurn) {
                                    // pendingAlert skips the menu and goes back to the same side
                                    // without flipping playerTurn: 12 leads to 10 and 13 leads to 0.
                                    if (pendingAlert) {
                                        gameState = 12;
                                        returnFromDialog = true;
                                        pendingAlert = false;
                                        break;
                                    }
                                    // On the Opponent's side, menu side 0 opens in state 14 and
                                    // later returns to state 13 with playerTurn true.
                                    returnState = 13;
                                    returnFlag = true;
                                    gameState = 14;
                                    ItemMenu.open();
                                    break;
                                }
                                if (pendingAlert) {
                                    gameState = 13;
                                    returnFromDialog = true;
                                    pendingAlert = false;
                                    break;
                                }
                                // On the player's side, menu side 1 opens in state 15 and later
                                // returns to state 12 with playerTurn false.
                                returnState = 12;
                                returnFlag = false;
                                gameState = 15;
                                ItemMenu.open();
                                break;
                            }
                            case 8: {
                                // Waits for the counts to fill. Then pickDirection is called with
                                // GameBoard.anchor, its result ignored, and startSlide begins the
                                // slide in state 9.
                                if (PanelData.allCountsFull()) {
                                    gameState = 9;
                                    GameBoard.slideSpeed = 0;
                                    GameBoard.pickDirection(GameBoard.anchor);
                                    GameBoard.startSlide();
                                }
                                break;
                            }
                            case 10: {
                                // The Opponent's turn. Nothing happens during a GameUi transition,
                                // and a non-zero counters[1] forces a pass through state 7 first.
                                if (GameUi.inTransition) break;
                                if (counters[1] != 0) {
                                    counters[1]--;
                                    gameState = 7;
                                    break;
                                }
                                int idx;
                                // An index of -1 means there is no pair. Otherwise fromCell and
                                // toCell are built with cellIndex from entries 1,0 and 3,2 of the
                                // pair, and the cursor and pendingCell are moved to fromCell.
                                // State 20 then shows the pick for 1000 ms before the swap starts
                                // in state 2.
                                if ((idx = Opponent.nextPick()) != -1) {
                                    animProgress = 0;
                                    fromCell = GameBoard.cellIndex(Opponent.pairs[idx][1], Opponent.pairs[idx][0]);
                                    toCell = GameBoard.cellIndex(Opponent.pairs[idx][3], Opponent.pairs[idx][2]);
                                    moveStep = 0;
                                    moveTimer = 0;
                                    GameBoard.cursorCell = fromCell;
                                    GameBoard.pendingCell = fromCell;
                                    gameState = 20;
                                    break;
                                }
                                // Without a pair, Opponent.outcome picks an item effect. Outcomes
                                // 11 and 5 act as the player's menu choices of the same number do.
                                // Outcome 18 aims at a random row and column for state 19, which
                                // places the item there.
                                if (Opponent.outcome == 11) {
                                    gameState = 11;
                                    break;
                                }
                                if (Opponent.outcome == 18) {
                                    gameState = 19;
                                    GameBoard.setCursor(Pacer.random(0, GameBoard.rows), Pacer.random(0, GameBoard.cols));
                                    GameBoard.pendingCell = -1;
                                    break;
                                }
                                if (Opponent.outcome != 5) break;
                                gameState = 5;
                                PanelData.clearAllCounts();
                                BattleStats.applyClear();
                                break;
                            }
                            case 11: {
                                // As in state 7, playerTurn decides which menu side runs and who
                                // acts next.
                                if (PanelData.isHighlightDone()) {
                                    if (playerTurn) {
                                        returnState = 12;
                                        returnFlag = false;
                                        gameState = 15;
                                    } else {
                                        returnState = 13;
                                        returnFlag = true;
                                        gameState = 14;
                                    }
                                    ItemMenu.open();
                                }
                                break;
                            }
                            case 12: {
                                // stepFill runs every tick until it reports done. State 12 then
                                // hands the turn to the Opponent's logic in state 10, and state 13
                                // returns it to input in state 0. ItemMenu.showFor is skipped when
                                // returnFromDialog is set.
                                if (!PanelData.stepFill(step, false)) break;
                                gameState = 10;
                                if (returnFromDialog) {
                                    returnFromDialog = false;
                                    break;
                                }
                                ItemMenu.showFor(1);
                                break;
                            }
                            case 13: {
                                if (!PanelData.stepFill(step, true)) break;
                                gameState = 0;
                                if (returnFromDialog) {
                                    returnFromDialog = false;
                                    break;
                                }
                                ItemMenu.showFor(0);
                                break;
                            }
                            case 14: {
                                if (gaugeDraining[0]) {
                                    BattleStats.params[3] -= 2;
                                    if (BattleStats.params[3] <= 0) {
                                        gaugeDraining[0] = false;
                                        BattleStats.params[3] = 0;
                                    }
                                }
                                // -1 closes the menu and restores the return state and playerTurn.
                                // Any other choice is applied unless a transition runs, and state
                                // 16 then bounces back here on the next tick.
                                int picked = ItemMenu.getChoice(0);
                                if (-1 == picked) {
                                    gameState = returnState;
                                    playerTurn = returnFlag;
                                    break;
                                }
                                if (!GameUi.inTransition) {
                                    ItemMenu.setChoice(0, picked);
                                }
                                gameState = 16;
                                break;
                            }
                            case 15: {
                                if (gaugeDraining[1]) {
                                    BattleStats.opponentParams[3] -= 2;
                                    if (BattleStats.opponentParams[3] <= 0) {
                                        gaugeDraining[1] = false;
                                        BattleStats.opponentParams[3] = 0;
                                    }
                                }
                                int picked = ItemMenu.getChoice(1);
                                if (-1 == picked) {
                                    gameState = returnState;
                                    playerTurn = returnFlag;
                                    break;
                                }
                                if (!GameUi.inTransition) {
                                    ItemMenu.setChoice(1, picked);
                                }
                                gameState = 17;
                                break;
                            }
                            // States 16 and 17 only send control back to menu states 14 and 15,
                            // which leaves one tick without a menu poll.
                            case 16: {
                                gameState = 14;
                                break;
                            }
                            case 17: {
                                gameState = 15;
                                break;
                            }
                            case 19: {
                                // The automatic form of fire in state 18: it places the item at
                                // the cursor that state 10 chose, then clears the board as state 5
                                // does.
                                ItemMenu.placeAt(GameBoard.cursorX(), GameBoard.cursorY());
                                gameState = 5;
                                PanelData.clearAllCounts();
                                BattleStats.applyClear();
                                break;
                            }
                            case 20: {
                                // moveTimer adds each tick's milliseconds. At 40 ms ticks it
                                // passes 1000 on the 26th tick, reaching 1040, and the swap begins
                                // in state 2.
                                if ((moveTimer += step) <= 1000) break;
                                gameState = 2;
                                break;
                            }
                        }
                        // Returning 0 keeps the outer state at 101.
                        return 0;
                    }
                    // Leaving the battle: pushState runs with 101 in GameStateMachine.state, and
                    // the saved value is then written back. Sounds stop and 30 is returned.
                    // BattleStats.start runs only when no resume is pending.
                    int savedState = GameStateMachine.state;
                    GameStateMachine.state = 101;
                    GameStateMachine.pushState();
                    GameStateMachine.state = savedState;
                    result = 30;
                    if (!continueAvailable) {
                        BattleStats.start();
                    }
                    SoundManager.stopAll();
                    return result;
                }
                case 104: {
                    return BoardState.updateGame(delta);
                }
                // Resets every battle flag and counter, then each module, before the battle starts
                // in state 101. Loaders 109 and 111 finish by coming here.
                case 105: {
                    pendingAnim = false;
                    playerTurn = true;
                    gameState = 0;
                    pendingAlert = false;
                    selectingMode = false;
                    elapsedMillis = 0L;
                    pendingEnd = false;
                    GameEngine.counters[0] = 0;
                    GameEngine.counters[1] = 0;
                    GameEngine.gaugeDraining[0] = false;
                    GameEngine.gaugeDraining[1] = false;
                    returnFromDialog = false;
                    GameBoard.clearBoard();
                    MatchTracker.resetAll();
                    Opponent.reset();
                    BattleStats.resetAll();
                    ItemMenu.clear();
                    PanelData.reset();
                    GameUi.stopTicks();
                    GameUi.resetFx();
                    GameUi.resetLayerA();
                    GameUi.reloadLayers();
                    SpriteRenderer.reset();
                    return 101;
                }
                case 106: {
                    // Step 0 only moves scrollTarget to 99, so one call passes with no work. Step
                    // 99 builds the select screen. The state then waits for scrollPosition to read
                    // 100 before moving to 107.
                    if (ScrollableMenu.scrollTarget == 0) {
                        ScrollableMenu.scrollTarget = 99;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 99) {
                        SelectScreen.build();
                        ScrollableMenu.scrollTarget = 100;
                        return result;
                    }
                    if (ScrollableMenu.scrollPosition == 100) {
                        result = 107;
                    }
                    return result;
                }
                case 107: {
                    int target;
                    // With the confirm prompt up, pollPrompt answers: 0 backs out to browsing, 1
                    // starts a new game for the shown index, and anything else waits.
                    if (SelectScreen.promptOpen) {
                        int answer;
                        if ((answer = GameUi.pollPrompt()) == 0) {
                            // Backing out posts four text lines in a box twice the frame width,
                            // centred horizontally and starting one frame height below the centre.
                            // The prompt is closed and the shown index is kept in
                            // GameUi.savedIndex.
                            int[] lineIds = new int[]{570360684, 570360687, 570360651, 570360220};
                            int iconW = SelectScreen.frame.getWidth();
                            int iconH = SelectScreen.frame.getHeight();
                            GameUi.postTextIds(lineIds, GameContext.centerX - iconW, GameContext.centerY + iconH, iconW << 1, GameContext.centerY - 26 - 3 - iconH - 6, 3, 1);
                            SelectScreen.promptOpen = false;
                            GameUi.savedIndex = SelectScreen.currentIndex;
                            target = 0;
                        } else if (answer == 1) {
                            // A confirmed pick sets up a new game for the shown hero. It sets
                            // level 0, zeroes params 16 and 10, and sets params 13 to 29999 only
                            // when cheats are on. Every item cell and queue slot becomes -1 except
                            // the first, which becomes 0, params 17 and 18 come from levels row 0,
                            // and stepFlags become -1 except entry 0. The board is reset and the
                            // battle started before loader 108 runs.
                            int selected = SelectScreen.currentIndex;
                            BattleStats.params[16] = 0;
                            BattleStats.params[15] = -1;
                            BattleStats.params[17] = 0;
                            BattleStats.params[18] = 1;
                            BattleStats.hero = selected;
                            BattleStats.params[15] = -1;
                            BattleStats.params[13] = GameContext.cheatsEnabled ? (short) 29999 : (short) 0;
                            BattleStats.params[10] = 0;
                            BattleStats.setLevel(0);
                            // The hero's name entry is looked up and the result discarded, as
                            // loadGame also does.
                            StringTable.text(BattleStats.names[BattleStats.hero]);
                            for (int i3 = 0; i3 < ItemMenu.cells.length; ++i3) {
                                ItemMenu.cells[i3] = -1;
                            }
                            ItemMenu.queue[0] = 0;
                            for (int i4 = 1; i4 < ItemMenu.queue.length; ++i4) {
                                ItemMenu.queue[i4] = -1;
                            }
                            ItemMenu.cells[0] = 0;
                            ItemMenu.cells[1] = -1;
                            ItemMenu.cells[2] = -1;
                            ItemMenu.cells[3] = -1;
                            BattleStats.params[17] = BattleStats.levels[0][BattleStats.COL_SLOTS];
                            BattleStats.params[18] = BattleStats.levels[0][BattleStats.COL_SLOTS];
                            for (int i5 = 0; i5 < BattleStats.stepFlags.length; ++i5) {
                                BattleStats.stepFlags[i5] = -1;
                            }
                            BattleStats.stepFlags[0] = 0;
                            BattleStats.params[16] = 0;
                            needsReload = false;
                            BoardState.resetGame();
                            BattleStats.start();
                            target = 108;
                        } else {
                            target = 0;
                        }
                    } else {
                        // scrollDir flips sign each time more than 300 ms have gathered, which
                        // bounces the scroll arrows by 2 pixels each way in paintScreen.
                        if ((SelectScreen.animTimer += delta) > 300) {
                            SelectScreen.scrollDir = (byte)(-SelectScreen.scrollDir);
                            SelectScreen.animTimer = 0;
                        }
                        if (KeyState.isPressed(64)) {
                            GameUi.scrollLeft();
                            // The four entries wrap around: from 0, left gives (0 - 1 + 4) % 4 =
                            // 3. A slideStep of -1 starts the portrait's three-frame slide in
                            // paintScreen.
                            SelectScreen.currentIndex = (SelectScreen.currentIndex - 1 + 4) % 4;
                            SelectScreen.slideStep = -1;
                            GameUi.advanceCursor();
                            SelectScreen.portraits[SelectScreen.currentIndex].animate(delta);
                            target = 0;
                        } else if (KeyState.isPressed(32)) {
                            GameUi.scrollRight();
                            SelectScreen.currentIndex = (SelectScreen.currentIndex + 1) % 4;
                            SelectScreen.slideStep = -1;
                            GameUi.advanceCursor();
                            SelectScreen.portraits[SelectScreen.currentIndex].animate(delta);
                            target = 0;
                        } else if (KeyState.isPressed(16777216)) {
                            // Confirm posts the text for the shown index and opens the prompt,
                            // which pollPrompt answers on later ticks.
                            int[] selectionTextIds = new int[]{570360939, 570360350, 570360569, 570360209};
                            GameUi.postText("", new String[]{StringTable.text(selectionTextIds[SelectScreen.currentIndex])}, GameContext.screenWidth - 2, GameContext.centerY, 0);
                            SelectScreen.promptOpen = true;
                            GameUi.advanceCursor();
                            SelectScreen.portraits[SelectScreen.currentIndex].animate(delta);
                            target = 0;
                        } else if (KeyState.isPressed(8388608)) {
                            // Back leaves for state 40.
                            sceneChanged = true;
                            target = 40;
                        } else {
                            GameUi.advanceCursor();
                            SelectScreen.portraits[SelectScreen.currentIndex].animate(delta);
                            target = 0;
                        }
                    }
                    result = target;
                    // Any exit raises sceneChanged and calls resetGame, so the next loader starts
                    // from scrollTarget 0.
                    if (target != 0) {
                        sceneChanged = true;
                        GameEngine.resetGame();
                    }
                    return result;
                }
                case 108: {
                    // The first entry for a stage that is not yet cleared marks it as cleared and
                    // goes to 118 instead; the loader runs on a later entry.
                    if (!BoardState.levelCleared[BoardState.stage]) {
                        BoardState.levelCleared[BoardState.stage] = true;
                        sceneChanged = true;
                        return 118;
                    }
                    // Runs one load step per call, keyed on scrollTarget: 0, 33, 35, 38, 43, 49,
                    // 53, 58, 75, then 100. After that the state waits for scrollPosition to read
                    // 100 and goes to 104. Each key must equal the value the previous step set, or
                    // the chain stops advancing.
                    if (ScrollableMenu.scrollTarget == 0) {
                        StringTable.cache.clear();
                        PanelData.loadAllSprites();
                        ScrollableMenu.scrollTarget = 33;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 33) {
                        BoardState.activate();
                        ScrollableMenu.scrollTarget = 35;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 35) {
                        BoardState.initFonts();
                        ScrollableMenu.scrollTarget = 38;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 38) {
                        BoardState.initButtons();
                        ScrollableMenu.scrollTarget = 43;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 43) {
                        BoardState.initScore();
                        ScrollableMenu.scrollTarget = 49;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 49) {
                        BoardState.initLabels();
                        ScrollableMenu.scrollTarget = 53;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 53) {
                        BoardState.initImages();
                        ScrollableMenu.scrollTarget = 58;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 58) {
                        BoardState.refreshState();
                        ScrollableMenu.scrollTarget = 75;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 75) {
                        ShapeBuilder.beginShapes();
                        ShapeCacheHolder.build();
                        ItemMenu.reset();
                        ScrollableMenu.scrollTarget = 100;
                        return result;
                    }
                    if (ScrollableMenu.scrollPosition == 100) {
                        result = 104;
                    }
                    return result;
                }
                case 109: {
                    if (ScrollableMenu.scrollTarget == 0) {
                        // With flags[2] set and the bonus not yet claimed, the bonus is marked as
                        // claimed, one coin is taken, and the new coin count is written as a
                        // one-byte record 2. The second write argument is 0 when no record 2
                        // exists yet and 1 otherwise, as in saveGame.
                        if (GameContext.flags[2] && !GameContext.bonusClaimed && GameContext.flags[2]) {
                            GameContext.bonusClaimed = true;
                            GameContext.coins--;
                            byte[] data = new byte[]{(byte)GameContext.coins};
                            ItemLoader.write(2, ItemLoader.read(2, 1) == null ? 0 : 1, data);
                        }
                        StringTable.cache.clear();
                        // The renderer view is one eighth of the screen in each dimension, for
                        // example 30 by 40 on a 240 by 320 screen.
                        SpriteRenderer.setView(GameContext.screenWidth / 8, GameContext.screenHeight / 8);
                        GameBoard.setup();
                        ScrollableMenu.scrollTarget = 10;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 10) {
                        GameEngine.setupPageOne();
                        ScrollableMenu.scrollTarget = 20;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 20) {
                        GameEngine.setupPageTwo();
                        BattleStats.setCampaignOpponent();
                        ScrollableMenu.scrollTarget = 30;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 30) {
                        GameEngine.setupPageThree();
                        ItemMenu.layout();
                        ScrollableMenu.scrollTarget = 40;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 40) {
                        GameEngine.setupPageFour();
                        ScrollableMenu.scrollTarget = 50;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 50) {
                        GameUi.clearLayers();
                        GameUi.loadLayers();
                        MatchTracker.finish();
                        PanelData.loadPieceSprites();
                        ScrollableMenu.scrollTarget = 60;
                        return result;
                    }
                    // Step 60 does no work; it only takes one call before the panel sprites load.
                    if (ScrollableMenu.scrollTarget == 60) {
                        ScrollableMenu.scrollTarget = 63;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 63) {
                        PanelData.loadPanelSprites();
                        ScrollableMenu.scrollTarget = 65;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 65) {
                        PanelData.initSlotBars();
                        ScrollableMenu.scrollTarget = 67;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 67) {
                        PanelData.initSlots();
                        ScrollableMenu.scrollTarget = 70;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 70) {
                        PanelData.initArrow();
                        ScrollableMenu.scrollTarget = 72;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 72) {
                        PanelData.initPanelA();
                        ScrollableMenu.scrollTarget = 74;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 74) {
                        PanelData.initPanelB();
                        ScrollableMenu.scrollTarget = 78;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 78) {
                        PanelData.initFillBar();
                        ScrollableMenu.scrollTarget = 83;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 83) {
                        PanelData.initTimers();
                        ScrollableMenu.scrollTarget = 87;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 87) {
                        PanelData.loadTopSprites();
                        ScrollableMenu.scrollTarget = 90;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 90) {
                        PanelData.loadBottomSprites();
                        ScrollableMenu.scrollTarget = 93;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 93) {
                        PanelData.loadLevelSprites();
                        ScrollableMenu.scrollTarget = 96;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 96) {
                        PanelData.createBuffer();
                        GameUi.stopAnims();
                        ScrollableMenu.scrollTarget = 100;
                        return result;
                    }
                    // When loading is done, the battle is reset in state 105, and pendingRestore
                    // is set for onEnterState.
                    if (ScrollableMenu.scrollPosition == 100) {
                        result = 105;
                        pendingRestore = true;
                    }
                    return result;
                }
                case 110: {
                    return BattleScreen.handleInput(delta);
                }
                // Resume loader. It runs the same steps as 109, but with BattleStats.prepareResume
                // before GameBoard.setup, no coin step, and no BattleStats.setCampaignOpponent or
                // ItemMenu.layout.
                case 111: {
                    // Unlike 109, step 0 here also unloads all panel sprites, and the board is set
                    // up only after BattleStats.prepareResume, in the step keyed 20.
                    if (ScrollableMenu.scrollTarget == 0) {
                        StringTable.cache.clear();
                        PanelData.unloadAllSprites();
                        SpriteRenderer.setView(GameContext.screenWidth / 8, GameContext.screenHeight / 8);
                        ScrollableMenu.scrollTarget = 10;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 10) {
                        GameEngine.setupPageOne();
                        ScrollableMenu.scrollTarget = 20;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 20) {
                        BattleStats.prepareResume();
                        GameBoard.setup();
                        ScrollableMenu.scrollTarget = 30;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 30) {
                        GameEngine.setupPageTwo();
                        ScrollableMenu.scrollTarget = 40;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 40) {
                        GameEngine.setupPageThree();
                        ScrollableMenu.scrollTarget = 55;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 55) {
                        GameEngine.setupPageFour();
                        ScrollableMenu.scrollTarget = 58;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 58) {
                        GameUi.clearLayers();
                        GameUi.loadLayers();
                        MatchTracker.finish();
                        PanelData.loadPieceSprites();
                        ScrollableMenu.scrollTarget = 60;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 60) {
                        ScrollableMenu.scrollTarget = 63;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 63) {
                        PanelData.loadPanelSprites();
                        ScrollableMenu.scrollTarget = 65;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 65) {
                        PanelData.initSlotBars();
                        ScrollableMenu.scrollTarget = 67;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 67) {
                        PanelData.initSlots();
                        ScrollableMenu.scrollTarget = 70;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 70) {
                        PanelData.initArrow();
                        ScrollableMenu.scrollTarget = 72;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 72) {
                        PanelData.initPanelA();
                        ScrollableMenu.scrollTarget = 74;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 74) {
                        PanelData.initPanelB();
                        ScrollableMenu.scrollTarget = 78;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 78) {
                        PanelData.initFillBar();
                        ScrollableMenu.scrollTarget = 83;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 83) {
                        PanelData.initTimers();
                        ScrollableMenu.scrollTarget = 87;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 87) {
                        PanelData.loadTopSprites();
                        ScrollableMenu.scrollTarget = 90;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 90) {
                        PanelData.loadBottomSprites();
                        ScrollableMenu.scrollTarget = 93;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 93) {
                        PanelData.loadLevelSprites();
                        ScrollableMenu.scrollTarget = 96;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 96) {
                        PanelData.createBuffer();
                        GameUi.stopAnims();
                        ScrollableMenu.scrollTarget = 100;
                        return result;
                    }
                    if (ScrollableMenu.scrollPosition == 100) {
                        result = 105;
                        pendingRestore = true;
                    }
                    return result;
                }
                case 112: {
                    // Spends one call at step 0, then waits for scrollPosition to read 100 before
                    // loading stage 1 and going to 113.
                    if (ScrollableMenu.scrollTarget == 0) {
                        ScrollableMenu.scrollTarget = 100;
                        return result;
                    }
                    if (ScrollableMenu.scrollPosition == 100) {
                        StageData.selectStage(1);
                        StageData.initTiles();
                        StageData.initEnemies();
                        StageData.initItems();
                        StageData.initDoors();
                        StageData.initTriggers();
                        StageData.initText();
                        StageData.initCamera();
                        ScrollableMenu.ready = false;
                        result = 113;
                    }
                    return result;
                }
                case 113: {
                    return StageData.updateStage(delta);
                }
                case 114: {
                    // The tutorial loader. It runs the same panel steps as 109, but three
                    // TouchState steps, BattleStats.prepareTutorial and ItemMenu.setupTutorial
                    // replace the campaign steps, and GameUi.stopAnims is not called. It ends in
                    // 115 and sets gameState to 0 itself, because state 105 is not passed through.
                    if (ScrollableMenu.scrollTarget == 0) {
                        StringTable.cache.clear();
                        PanelData.unloadAllSprites();
                        SpriteRenderer.setView(GameContext.screenWidth / 8, GameContext.screenHeight / 8);
                        GameBoard.setup();
                        ScrollableMenu.scrollTarget = 10;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 10) {
                        TouchState.loadStep1();
                        ScrollableMenu.scrollTarget = 13;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 13) {
                        TouchState.loadStep2();
                        ScrollableMenu.scrollTarget = 16;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 16) {
                        TouchState.loadStep3();
                        ScrollableMenu.scrollTarget = 20;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 20) {
                        BattleStats.prepareTutorial();
                        ScrollableMenu.scrollTarget = 30;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 30) {
                        ItemMenu.setupTutorial();
                        ScrollableMenu.scrollTarget = 40;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 40) {
                        ScrollableMenu.scrollTarget = 50;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 50) {
                        MatchTracker.finish();
                        PanelData.loadPieceSprites();
                        ScrollableMenu.scrollTarget = 60;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 60) {
                        ScrollableMenu.scrollTarget = 63;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 63) {
                        PanelData.loadPanelSprites();
                        ScrollableMenu.scrollTarget = 65;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 65) {
                        PanelData.initSlotBars();
                        ScrollableMenu.scrollTarget = 67;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 67) {
                        PanelData.initSlots();
                        ScrollableMenu.scrollTarget = 70;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 70) {
                        PanelData.initArrow();
                        ScrollableMenu.scrollTarget = 72;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 72) {
                        PanelData.initPanelA();
                        ScrollableMenu.scrollTarget = 74;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 74) {
                        PanelData.initPanelB();
                        ScrollableMenu.scrollTarget = 78;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 78) {
                        PanelData.initFillBar();
                        ScrollableMenu.scrollTarget = 83;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 83) {
                        PanelData.initTimers();
                        ScrollableMenu.scrollTarget = 87;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 87) {
                        PanelData.loadTopSprites();
                        ScrollableMenu.scrollTarget = 90;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 90) {
                        PanelData.loadBottomSprites();
                        ScrollableMenu.scrollTarget = 93;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 93) {
                        PanelData.loadLevelSprites();
                        ScrollableMenu.scrollTarget = 96;
                        return result;
                    }
                    if (ScrollableMenu.scrollTarget == 96) {
                        PanelData.createBuffer();
                        ScrollableMenu.scrollTarget = 100;
                        return result;
                    }
                    if (ScrollableMenu.scrollPosition == 100) {
                        result = 115;
                        gameState = 0;
                        pendingRestore = true;
                    }
                    return result;
                }
                case 115: {
                    // The tutorial tick advances stats and panels only; the gameState machine of
                    // state 101 does not run here. TouchState.update's return value becomes the
                    // outer state result.
                    BattleStats.update();
                    PanelData.advance(delta);
                    return TouchState.update(delta);
                }
                case 116: 
                case 117: 
                case 118: 
                case 119: 
                case 120: 
                case 121: 
                case 122: {
                    return StageData.updateStage(delta);
                }
                case 123: {
                    return GameUi.updateIntro();
                }
                case 124: {
                    // BattleScreen loads one step per call until scrollPosition reads 100, and
                    // then the game goes to 110.
                    if (ScrollableMenu.scrollPosition == 100) {
                        ScrollableMenu.ready = false;
                        return 110;
                    }
                    BattleScreen.loadStep();
                    return result;
                }
                default: {
                    return result;
                }
            }
            return next;
        }
        catch (Exception ex) {
            // A failure anywhere in the tick keeps the current outer state.
            return 0;
        }
    }

    /**
     * Draws the current outer state onto g2. States without a case draw nothing, and any exception
     * ends the frame quietly.
     */
    public static void paintScreen(Graphics g2) {
        try {
            switch (GameStateMachine.state) {
                case 101: {
                    GameEngine.renderGame(g2);
                    break;
                }
                case 104: {
                    BoardState.drawGame(g2);
                    break;
                }
                case 107: {
                    Graphics g3 = g2;
                    // With the prompt open, only the backdrop and the box are drawn. Otherwise the
                    // select screen is laid out around the screen centre.
                    Background.fill(g2, 0x83358D);
                    if (SelectScreen.promptOpen) {
                        GameEngine.paintBackdrop(g3);
                        GameUi.drawBox(g3, 3);
                    } else {
                        int fw = SelectScreen.frame.getWidth();
                        int fh = SelectScreen.frame.getHeight();
                        // hw and hh are half sizes: the outer panel is 2*hw by 2*hh and centred,
                        // and the inner panel is inset by 3 pixels. Example: a frame width of 40
                        // and centerY of 160 give hw 46 and hh 134, a 92 by 268 panel starting 26
                        // pixels from the top.
                        int hw = fw + 6;
                        int hh = GameContext.centerY - 26;
                        int hcx = GameContext.centerX - hw;
                        int hcy = GameContext.centerY - hh;
                        g3.setColor(0x553E7F);
                        g3.fillRect(hcx, hcy, hw << 1, hh << 1);
                        int iw = fw + 3;
                        int icx = GameContext.centerX - iw;
                        int ih2 = hh - 3;
                        int icy = GameContext.centerY - ih2;
                        g3.setColor(0x5F9AD6);
                        g3.fillRect(icx, icy, iw << 1, ih2 << 1);
                        // The frame sprite is drawn four times at the centre with anchors 40, 24,
                        // 36 and 20. In MIDP Graphics terms these are the four corner
                        // combinations, so the four copies meet at the centre.
                        SelectScreen.frame.draw(g3, GameContext.centerX, GameContext.centerY, 40);
                        SelectScreen.frame.drawScaled(g3, GameContext.centerX, GameContext.centerY, 24, 1);
                        SelectScreen.frame.drawScaled(g3, GameContext.centerX, GameContext.centerY, 36, 2);
                        SelectScreen.frame.drawScaled(g3, GameContext.centerX, GameContext.centerY, 20, 3);
                        // nFill counts the middle tiles that fit between two end caps across the
                        // inner width. An odd count shifts the start by half a tile so the row
                        // stays centred. Example: an inner width of 86, caps of 8 and tiles of 10
                        // give 7 tiles, starting at centerX - 30 - 5 - 8 = centerX - 43.
                        int nFill = ((iw << 1) - (SelectScreen.rightEnd.getWidth() << 1)) / SelectScreen.rightMid.getWidth();
                        boolean rOdd = nFill % 2 == 1;
                        int iby = icy + 3;
                        // Clipped to the upper half of the inner panel.
                        g3.setClip(icx, iby, iw << 1, ih2);
                        int px = GameContext.centerX - SelectScreen.rightMid.getWidth() * (nFill >> 1) - (rOdd ? SelectScreen.rightMid.getWidth() >> 1 : 0) - SelectScreen.rightEnd.getWidth();
                        int py = GameContext.centerY - fh;
                        int py2 = py - SelectScreen.rightEnd.getHeight();
                        SelectScreen.rightEnd.drawScaled(g3, px, py, 36, 2);
                        px += SelectScreen.rightEnd.getWidth();
                        for (int i2 = 0; i2 < nFill; ++i2) {
                            SelectScreen.rightMid.draw(g3, px, py, 36);
                            px += SelectScreen.rightMid.getWidth();
                        }
                        SelectScreen.rightEnd.drawScaled(g3, px, py, 36, 0);
                        Background.resetClip(g3);
                        // The header takes the larger of the two y values, so it never sits above
                        // the inner panel's top edge plus 3.
                        int hy = py2 > iby ? py2 : iby;
                        SelectScreen.header.draw(g3, GameContext.centerX, hy, 40);
                        SelectScreen.header.drawScaled(g3, GameContext.centerX, hy, 36, 2);
                        // The shift binds after the subtraction, so this is ((fw - 6) * 2 - 2 *
                        // end width) / middle width.
                        int nSide = ((fw - 6 << 1) - (SelectScreen.leftEnd.getWidth() << 1)) / SelectScreen.leftMid.getWidth();
                        boolean sOdd = nSide % 2 == 1;
                        int listLeft = GameContext.centerX - SelectScreen.leftMid.getWidth() * (nSide >> 1) - (sOdd ? SelectScreen.leftMid.getWidth() >> 1 : 0) - SelectScreen.leftEnd.getWidth();
                        int lx2 = listLeft;
                        int ly = hy - (SelectScreen.header.getHeight() >> 1) + 38;
                        SelectScreen.leftEnd.draw(g3, lx2, ly, 6);
                        lx2 += SelectScreen.leftEnd.getWidth();
                        for (int i3 = 0; i3 < nSide; ++i3) {
                            SelectScreen.leftMid.draw(g3, lx2, ly, 6);
                            lx2 += SelectScreen.leftMid.getWidth();
                        }
                        SelectScreen.leftEnd.drawScaled(g3, lx2, ly, 6, 2);
                        SelectScreen.listTop = hy - (SelectScreen.header.getHeight() >> 1);
                        SelectScreen.footer.draw(g3, GameContext.centerX, SelectScreen.listTop + 38, 3);
                        SelectScreen.portraits[SelectScreen.currentIndex].draw(g3, GameContext.centerX + SelectScreen.slideStep * 19, SelectScreen.listTop + 38 - 9);
                        // After a slideStep of -1, the portrait is drawn at -19 pixels, then at
                        // +19, then centred, one frame each.
                        if (SelectScreen.slideStep == -1) {
                            SelectScreen.slideStep = 1;
                        } else if (SelectScreen.slideStep == 1) {
                            SelectScreen.slideStep = 0;
                        }
                        // The scroll arrows sit 3 pixels in from each end of the list strip and
                        // move outward by twice scrollDir. Their positions are stored on
                        // SelectScreen every frame.
                        SelectScreen.scrollY = ly - 7;
                        SelectScreen.leftScrollX = listLeft + 3;
                        SelectScreen.rightScrollX = listLeft + (SelectScreen.leftEnd.getWidth() << 1) + nSide * SelectScreen.leftMid.getWidth() - 3;
                        SelectScreen.scrollBar.drawScaled(g3, SelectScreen.rightScrollX + (SelectScreen.scrollDir << 1), SelectScreen.scrollY, 24, 5);
                        SelectScreen.scrollBar.drawScaled(g3, SelectScreen.leftScrollX - (SelectScreen.scrollDir << 1), SelectScreen.scrollY, 20, 6);
                        int jx5 = listLeft;
                        int jy2 = ly + (SelectScreen.leftMid.getHeight() >> 1) + 1;
                        // The gap is half the space between the strip and the frame, and the rows
                        // start half a gap below the strip. The left rows show heroBaseStats
                        // columns 6 and 7, and the right rows columns 8 and 9, for the shown
                        // index.
                        int gapIcons = GameContext.centerY - fh - 1 - jy2 >> 1;
                        int baseIcons = jy2 + (gapIcons >> 1);
                        for (int i4 = 0; i4 < 2; ++i4) {
                            SelectScreen.rowIcon.draw(g3, jx5, baseIcons + gapIcons * i4, 6);
                            SelectScreen.rowArrows[i4].draw(g3, jx5 + 21, baseIcons + gapIcons * i4, 3);
                            SelectScreen.rowBadges[i4].draw(g3, jx5 + 21, baseIcons + gapIcons * i4, 3);
                            GameEngine.smallFont.drawText(g3, new StringBuffer().append("").append(BattleStats.heroBaseStats[SelectScreen.currentIndex][i4 + 6]).toString(), jx5 + 43 + 2, baseIcons + gapIcons * i4, 6);
                        }
                        jx5 = listLeft + (SelectScreen.leftEnd.getWidth() << 1) + nSide * SelectScreen.leftMid.getWidth();
                        for (int i5 = 0; i5 < 2; ++i5) {
                            SelectScreen.rowIcon.draw(g3, jx5, baseIcons + gapIcons * i5, 10);
                            SelectScreen.rowArrows[i5 + 2].draw(g3, jx5 - 21, baseIcons + gapIcons * i5, 3);
                            SelectScreen.rowBadges[i5 + 2].draw(g3, jx5 - 21, baseIcons + gapIcons * i5, 3);
                            GameEngine.smallFont.drawText(g3, new StringBuffer().append("").append(BattleStats.heroBaseStats[SelectScreen.currentIndex][i5 + 6 + 2]).toString(), jx5 - 43 - 2, baseIcons + gapIcons * i5, 10);
                        }
                        int py3 = SelectScreen.listTop + 76;
                        // Centres the lower icon halfway between listTop + 76 and the top of the
                        // frame.
                        py3 += (GameContext.centerY - SelectScreen.frame.getHeight() - py3) / 2;
                        SelectScreen.centerIcon.draw(g3, GameContext.centerX, py3, 3);
                        SelectScreen.footerIcon.draw(g3, GameContext.centerX, py3, 3);
                        GameEngine.smallFont.drawText(g3, new StringBuffer().append("").append(BattleStats.heroBaseStats[SelectScreen.currentIndex][1]).toString(), GameContext.centerX, py3, 6);
                        SelectScreen.bottomIcon.draw(g3, GameContext.centerX, py3, 10);
                        GameUi.drawBoxColor(g3, 3, 0x411347);
                        GameEngine.smallFont.drawText(g3, StringTable.text(BattleStats.names[SelectScreen.currentIndex]), GameContext.centerX, GameContext.centerY, 3);
                        GameEngine.defaultFont.drawText(g3, StringTable.text(570360076), GameContext.centerX, 0, 17);
                    }
                    // The bottom strip is drawn last in both branches.
                    GameEngine.paintTiles(g2);
                    break;
                }
                case 110: {
                    BattleScreen.paint(g2);
                    break;
                }
                case 111: {
                    break;
                }
                case 113: {
                    StageData.paint(g2);
                    break;
                }
                case 115: {
                    GameEngine.renderGame(g2);
                    TouchState.paint(g2);
                    break;
                }
                case 116: 
                case 117: 
                case 118: 
                case 119: 
                case 120: 
                case 121: 
                case 122: {
                    StageData.paint(g2);
                    break;
                }
                case 123: {
                    Background.fill(g2, 0x151C4C);
                    GameUi.drawSky(g2);
                    GameEngine.paintHud(g2);
                    break;
                }
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Runs on a state change. Sound is stopped and the players released unless the current state
     * is 15. The first switch, on oldState, releases the battle resources when oldState is 19 and
     * pendingRestore is set. The second switch, on GameStateMachine.state, frees what that state's
     * code loads, such as the select screen's sprites for 107. sceneChanged is cleared last.
     */
    public static void onEnterState(int oldState) {
        if (GameStateMachine.state != 15) {
            SoundManager.stopAll();
            SoundManager.releasePlayers();
        }
        switch (oldState) {
            case 19: {
                if (pendingRestore) {
                    GameBoard.release();
                    PanelData.release();
                    PanelData.unloadAllSprites();
                    SpriteRenderer.release();
                    BattleScreen.unload();
                    pendingRestore = false;
                }
                break;
            }
        }
        switch (GameStateMachine.state) {
            case 19: {
                GameUi.closeMenu();
                break;
            }
            case 101: {
                // These are released only on the first arrival after a loader, because
                // pendingRestore is cleared here.
                if (pendingRestore) {
                    GameBoard.release();
                    PanelData.release();
                    SpriteRenderer.release();
                    GameUi.clearEffects();
                    pendingRestore = false;
                }
                break;
            }
            case 104: {
                BoardState.release();
                ShapeCacheHolder.release();
                ShapeBuilder.endShapes();
                PanelData.releaseIcons();
                PanelData.unloadAllSprites();
                break;
            }
            case 107: {
                GameUi.closeBox();
                // Releases the AnimationCache entries for the four PanelData.panelPosA pairs, then
                // drops every SelectScreen sprite reference.
                for (int i2 = 0; i2 <= 3; ++i2) {
                    AnimationCache.release(PanelData.panelPosA[i2][0], PanelData.panelPosA[i2][1]);
                }
                SelectScreen.portraits = null;
                SelectScreen.leftEnd = null;
                SelectScreen.leftMid = null;
                SelectScreen.rightEnd = null;
                SelectScreen.rightMid = null;
                SelectScreen.frame = null;
                SelectScreen.header = null;
                SelectScreen.footer = null;
                SelectScreen.rowBadges = null;
                SelectScreen.rowArrows = null;
                SelectScreen.rowIcon = null;
                SelectScreen.footerIcon = null;
                SelectScreen.centerIcon = null;
                SelectScreen.scrollBar = null;
                SelectScreen.bottomIcon = null;
                GameUi.releaseBox();
                break;
            }
            case 110: {
                BattleScreen.unload();
                break;
            }
            case 113: {
                StageData.unload();
                break;
            }
            case 115: {
                TouchState.releaseTouch();
                GameBoard.release();
                PanelData.release();
                SpriteRenderer.release();
                break;
            }
            case 116: 
            case 117: 
            case 118: 
            case 119: 
            case 120: 
            case 121: 
            case 122: {
                StageData.unload();
                break;
            }
            case 123: {
                GameUi.endIntro();
                break;
            }
        }
        sceneChanged = false;
        GameContext.finishFrame();
    }

    private static int combineBytes(byte high, byte low2) {
        // Joins two bytes into an unsigned 16-bit value; masking low2 with 255 stops sign
        // extension. Example: 0x01 and (byte) 0xF4 give 0x1F4, which is 500. loadGame casts the
        // result to short, so values from 0x8000 up come back negative, as they were when saved.
        return high << 8 & 65280 | low2 & 255;
    }

    /**
     * Record layout, big-endian where two bytes: byte 0 hero; 1-2 params[1]; 3-6
     * params[6..9]; 7-8 params[10]; 9-10 params[13]; 11-14 params[15..18]; then queue, cells,
     * stepFlags and the board bytes. loadGame reads the same offsets, so both must change
     * together.
     */
    public static void saveGame() {
        // The second write argument is 0 when no record 4 exists and 1 otherwise.
        int existing = ItemLoader.read(4, 1) == null ? 0 : 1;
        byte[] boardData = BoardState.saveState();
        // The record holds 15 header bytes, one byte per queue, cells and stepFlags entry, and
        // then the board bytes. For example, a queue of 4, 16 cells, 8 flags and a 100-byte board
        // would need 143 bytes.
        byte[] data = new byte[15 + ItemMenu.queue.length + ItemMenu.cells.length + BattleStats.stepFlags.length + boardData.length];
        data[0] = (byte)BattleStats.hero;
        data[1] = (byte)(BattleStats.params[1] >> 8);
        data[2] = (byte)BattleStats.params[1];
        // Single-byte fields keep only the low 8 bits, and loadGame sign-extends them. The hero
        // and params 6 to 9 and 15 to 18 therefore survive a save and load only for values from
        // -128 to 127.
        data[3] = (byte)BattleStats.params[6];
        data[4] = (byte)BattleStats.params[7];
        data[5] = (byte)BattleStats.params[8];
        data[6] = (byte)BattleStats.params[9];
        data[7] = (byte)(BattleStats.params[10] >> 8);
        data[8] = (byte)BattleStats.params[10];
        data[9] = (byte)(BattleStats.params[13] >> 8);
        data[10] = (byte)BattleStats.params[13];
        data[11] = (byte)BattleStats.params[15];
        data[12] = (byte)BattleStats.params[16];
        data[13] = (byte)BattleStats.params[17];
        data[14] = (byte)BattleStats.params[18];
        for (int i2 = 0; i2 < ItemMenu.queue.length; ++i2) {
            data[i2 + 15] = ItemMenu.queue[i2];
        }
        int off = 15 + ItemMenu.queue.length;
        for (int i3 = 0; i3 < ItemMenu.cells.length; ++i3) {
            data[i3 + off] = ItemMenu.cells[i3];
        }
        off += ItemMenu.cells.length;
        for (int i4 = 0; i4 < BattleStats.stepFlags.length; ++i4) {
            data[i4 + off] = BattleStats.stepFlags[i4];
        }
        off += BattleStats.stepFlags.length;
        for (int i5 = 0; i5 < boardData.length; ++i5) {
            data[i5 + off] = boardData[i5];
        }
        ItemLoader.write(4, existing, data);
    }

    public static void loadGame() {
        // If no record is found, needsReload stays true and nothing else changes.
        needsReload = true;
        byte[] data = ItemLoader.read(4, 1);
        if (data == null) {
            return;
        }
        BattleStats.hero = data[0];
        BattleStats.params[1] = (short)GameEngine.combineBytes(data[1], data[2]);
        BattleStats.params[6] = data[3];
        BattleStats.params[7] = data[4];
        BattleStats.params[8] = data[5];
        BattleStats.params[9] = data[6];
        BattleStats.params[10] = (short)GameEngine.combineBytes(data[7], data[8]);
        BattleStats.params[13] = (short)GameEngine.combineBytes(data[9], data[10]);
        BattleStats.params[15] = data[11];
        BattleStats.params[16] = data[12];
        BattleStats.params[17] = data[13];
        BattleStats.params[18] = data[14];
        StringTable.text(BattleStats.names[BattleStats.hero]);
        for (int i2 = 0; i2 < ItemMenu.queue.length; ++i2) {
            ItemMenu.queue[i2] = data[i2 + 15];
        }
        int off = 15 + ItemMenu.queue.length;
        for (int i3 = 0; i3 < ItemMenu.cells.length; ++i3) {
            ItemMenu.cells[i3] = data[off + i3];
        }
        off += ItemMenu.cells.length;
        for (int i4 = 0; i4 < BattleStats.stepFlags.length; ++i4) {
            BattleStats.stepFlags[i4] = data[off + i4];
        }
        off += BattleStats.stepFlags.length;
        // Exactly BoardState.saveSize bytes go to loadState, starting where saveGame appended the
        // output of BoardState.saveState; the two sizes have to agree.
        byte[] boardData = new byte[BoardState.saveSize];
        for (int i5 = 0; i5 < boardData.length; ++i5) {
            boardData[i5] = data[off + i5];
        }
        BoardState.loadState(boardData);
        needsReload = false;
        // BattleStats.start runs only after a record has been applied.
        BattleStats.start();
    }

    public static void initResources() {
        // AnimationCache is cleared before any sprite loads.
        AnimationCache.clear();
        hudBarSprite = new Sprite(StringTable.loadResource(33555448), 5);
        panelSprite = new Sprite(StringTable.loadResource(33554744), 5);
        borderSprite = new Sprite(StringTable.loadResource(33555589), 5);
        GameStateMachine.overlayImage = new Sprite(StringTable.loadResource(33554982), 1);
        new Sprite(StringTable.loadResource(33555456), 1);
        // defaultFont and both screenBuffer fields receive this same smallFont object, not copies,
        // while tinyFont is a separate object built from the same constant.
        smallFont = new BitmapFont(-65528L);
        bigFont = new BitmapFont(144119173855839173L);
        tinyFont = new BitmapFont(-65528L);
        GameEngine.defaultFont = smallFont;
        GameStateMachine.screenBuffer = smallFont;
        ScrollableMenu.screenBuffer = smallFont;
        GameUi.fxSprites = new Sprite[6];
        GameUi.fxSprites[0] = new Sprite(StringTable.loadResource(33555141), 1);
        GameUi.fxSprites[1] = new Sprite(StringTable.loadResource(33555144), 1);
        GameUi.fxSprites[2] = new Sprite(StringTable.loadResource(33555145), 1);
        GameUi.fxSprites[3] = new Sprite(StringTable.loadResource(33555142), 1);
        GameUi.fxSprites[4] = new Sprite(StringTable.loadResource(33555143), 1);
        GameUi.fxSprites[5] = new Sprite(StringTable.loadResource(33555148), 1);
    }

    /**
     * Uses the same rounding-up tiling as renderGame's strip, but draws straight onto g2 with
     * Sprite.draw instead of through SpriteRenderer.
     */
    public static void paintTiles(Graphics g2) {
        int screenWidth = GameContext.screenWidth;
        int tileW = GameStateMachine.overlayImage.getWidth();
        int tileCount = screenWidth / tileW + (screenWidth % tileW != 0 ? 1 : 0);
        for (int t2 = 0; t2 < tileCount; ++t2) {
            GameStateMachine.overlayImage.draw(g2, t2 * tileW, GameContext.screenHeight, 36);
        }
    }

    private static void paintHud(Graphics g2) {
        // The side panels start half a panel height above the bottom of the HUD bar, plus 2, so
        // the two overlap; footerY is 21 pixels above the screen bottom. Each side column stacks a
        // panel, a red fill and a border, and the right column is drawn with mode 2 and right
        // anchors.
        int headerY = GameEngine.hudBarSprite.getHeight() - (GameEngine.panelSprite.getHeight() >> 1) + 2;
        int footerY = GameContext.screenHeight - 21;
        int midH = footerY - headerY;
        GameEngine.panelSprite.draw(g2, 0, headerY, 20);
        g2.setColor(0x94000A);
        g2.fillRect(0, headerY + GameEngine.panelSprite.getHeight(), GameEngine.panelSprite.getWidth(), midH - GameEngine.panelSprite.getHeight() - GameEngine.borderSprite.getHeight());
        GameEngine.borderSprite.draw(g2, 0, footerY, 36);
        GameEngine.panelSprite.drawScaled(g2, GameContext.screenWidth, headerY, 24, 2);
        g2.setColor(0x94000A);
        g2.fillRect(GameContext.screenWidth - GameEngine.panelSprite.getWidth(), headerY + GameEngine.panelSprite.getHeight(), GameEngine.panelSprite.getWidth(), midH - GameEngine.panelSprite.getHeight() - GameEngine.borderSprite.getHeight());
        GameEngine.borderSprite.drawScaled(g2, GameContext.screenWidth, footerY, 40, 2);
        // Bar tiles spread out from centerX in both directions, ceil(centerX / width) tiles per
        // side, alternating modes 0 and 2 so neighbouring tiles differ. Example: a centerX of 120
        // with 32-pixel tiles gives 4 tiles each way.
        int tileCount = GameContext.centerX / GameEngine.hudBarSprite.getWidth() + (GameContext.centerX % GameEngine.hudBarSprite.getWidth() != 0 ? 1 : 0);
        for (int t2 = 0; t2 < tileCount; ++t2) {
            GameEngine.hudBarSprite.drawScaled(g2, GameContext.centerX - t2 * GameEngine.hudBarSprite.getWidth(), 0, 24, t2 % 2 == 0 ? 0 : 2);
            GameEngine.hudBarSprite.drawScaled(g2, GameContext.centerX + t2 * GameEngine.hudBarSprite.getWidth(), 0, 20, t2 % 2 == 0 ? 2 : 0);
        }
        GameEngine.paintTiles(g2);
    }

    public static void paintBackdrop(Graphics g2) {
        Background.fill(g2, 0x151C4C);
        GameEngine.paintHud(g2);
    }

    /**
     * Draws marker sprite 0 on a kind-2 cell and marker 1 on a kind-0 cell, and nothing for any
     * other kind. The marker is placed at the cell centre plus the given swap offset.
     */
    private static void drawCursor(Graphics g2, int state, int r2, int c2, int ox, int oy) {
        int markerIdx = -1;
        if (state == 2) {
            markerIdx = 0;
        } else if (state == 0) {
            markerIdx = 1;
        }
        if (markerIdx == -1) {
            return;
        }
        GameBoard.markerSprites[markerIdx].draw(g2, PanelData.boardX + c2 * 24 + 12 + ox, PanelData.boardY + r2 * 24 + 12 + oy);
    }

    private static void drawMarkers(Graphics g2) {
        for (int r2 = 0; r2 < GameBoard.rows; ++r2) {
            for (int c2 = 0; c2 < GameBoard.cols; ++c2) {
                int markerIdx = -1;
                if (GameBoard.cells[r2][c2] == 2) {
                    markerIdx = 0;
                } else if (GameBoard.cells[r2][c2] == 0) {
                    markerIdx = 1;
                }
                if (markerIdx == -1) continue;
                GameBoard.markerSprites[markerIdx].draw(g2, PanelData.boardX + c2 * 24 + 12, PanelData.boardY + r2 * 24 + 12);
            }
        }
    }

    /**
     * A marker pass that follows renderGame's per-state choice of cells. Swapping cells move with
     * animProgress, revealed cells are skipped in states 5 and 8, and states 6 and 9 follow cellY
     * inside a clip. Unlike renderGame, state 20 always gets markers, and state 1 uses the same
     * all-cells pass as the static states.
     */
    public static void paintOverlay(Graphics g2) {
        switch (gameState) {
            case 1: {
                GameEngine.drawMarkers(g2);
                break;
            }
            case 2: 
            case 4: {
                int fromCol = fromCell & 15;
                int fromRow = fromCell >>> 4;
                int toCol = toCell & 15;
                int toRow = toCell >>> 4;
                if (fromCol == toCol) {
                    if (fromRow > toRow) {
                        GameEngine.drawCursor(g2, GameBoard.cells[fromRow][fromCol], fromRow, fromCol, 0, -animProgress);
                        GameEngine.drawCursor(g2, GameBoard.cells[toRow][toCol], toRow, toCol, 0, animProgress);
                    } else {
                        GameEngine.drawCursor(g2, GameBoard.cells[fromRow][fromCol], fromRow, fromCol, 0, animProgress);
                        GameEngine.drawCursor(g2, GameBoard.cells[toRow][toCol], toRow, toCol, 0, -animProgress);
                    }
                } else if (fromCol > toCol) {
                    GameEngine.drawCursor(g2, GameBoard.cells[fromRow][fromCol], fromRow, fromCol, -animProgress, 0);
                    GameEngine.drawCursor(g2, GameBoard.cells[toRow][toCol], toRow, toCol, animProgress, 0);
                } else {
                    GameEngine.drawCursor(g2, GameBoard.cells[fromRow][fromCol], fromRow, fromCol, animProgress, 0);
                    GameEngine.drawCursor(g2, GameBoard.cells[toRow][toCol], toRow, toCol, -animProgress, 0);
                }
                for (int r2 = 0; r2 < GameBoard.rows; ++r2) {
                    for (int c2 = 0; c2 < GameBoard.cols; ++c2) {
                        if (r2 == fromRow && c2 == fromCol || r2 == toRow && c2 == toCol) continue;
                        GameEngine.drawCursor(g2, GameBoard.cells[r2][c2], r2, c2, 0, 0);
                    }
                }
                break;
            }
            case 11: 
            case 13: 
            case 12: 
            case 14: 
            case 15: 
            case 17: 
            case 16: 
            case 3: 
            case 7: 
            case 0: 
            case 10: 
            case 20: 
            case 19: 
            case 18: {
                GameEngine.drawMarkers(g2);
                break;
            }
            case 5: 
            case 8: {
                for (int r3 = 0; r3 < GameBoard.rows; ++r3) {
                    for (int c3 = 0; c3 < GameBoard.cols; ++c3) {
                        if (GameBoard.revealed[r3][c3]) continue;
                        GameEngine.drawCursor(g2, GameBoard.cells[r3][c3], r3, c3, 0, 0);
                    }
                }
                break;
            }
            case 6: 
            case 9: {
                int spriteH = PanelData.titleSprite.getHeight();
                int spriteW = PanelData.titleSprite.getWidth();
                // The clip is spriteH pixels tall and ends where the bottom bar and overlay strip
                // begin.
                int clipY = GameContext.screenHeight - GameStateMachine.overlayImage.getHeight() - PanelData.footerSprite.getHeight() - spriteH;
                // The clip starts at the level sprite's right edge and is as wide as the title
                // sprite.
                g2.setClip(PanelData.levelSprite.getWidth(), clipY, spriteW, spriteH);
                for (int r4 = 0; r4 < GameBoard.rows; ++r4) {
                    for (int c4 = 0; c4 < GameBoard.cols; ++c4) {
                        int markerIdx = -1;
                        if (GameBoard.cells[r4][c4] == 2) {
                            markerIdx = 0;
                        } else if (GameBoard.cells[r4][c4] == 0) {
                            markerIdx = 1;
                        }
                        if (markerIdx == -1) continue;
                        GameBoard.markerSprites[markerIdx].draw(g2, PanelData.boardX + c4 * 24 + 12, GameBoard.cellY[r4][c4] + 12);
                    }
                }
                // Resets the clip so that drawing after this pass is not cut.
                Background.resetClip(g2);
            }
        }
    }
}
