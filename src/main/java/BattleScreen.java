import javax.microedition.lcdui.Graphics;

// Class responsible for managing and rendering battle results/summary screens
public final class BattleScreen {

    private static Sprite[] hudSprites = new Sprite[3]; // HUD sprites; indices 1 and 2 are loaded
    private static Animation panel; // Panel painted at the screen centre
    
    // String labels of the result rows
    private static String firstLabel; // Label of the first value row
    private static String secondLabel; // Label of the second value row
    private static String thirdLabel; // Label of the third value row
    private static String fourthLabel; // Label put before the stage number
    private static String fifthLabel; // Label shown beside the score gain
    
    private static String[] valueTexts = new String[3]; // Texts of the three value rows

    // Game State and Control
    private static boolean inMenu; // Set while the battle menu is shown
    public static boolean skipMode; // Selects the alternative result flow

    // Animation and Result Panels
    private static Animation mainPanel; // Panel for the main result animation
    private static Animation bonusPanel; // Panel shown in phase three
    private static Sprite[] itemSprites; // Icons shown next to the item gains

    // Animation Phases (State Machine)
    private static int PHASE_ONE = 1; // Main animation
    private static int PHASE_TWO = 2; // Score and item gains
    private static int PHASE_THREE = 3; // Bonus panel
    private static int PHASE_FOUR = 4; // Result finished
    private static int phase; // Current animation phase
    
    // Calculated reward values
    private static short bonusScore; // Score gain between the old and the new stage
    private static short[] bonusItems = new short[4]; // Item gains between the old and the new stage
    private static boolean hasBonus; // Set when the new stage changes the flag column

    private static int matchCount; // Number of board cells in state 3
    private static int panelX; // Resource pair of the first side panel
    private static int panelY;
    private static int panelFrame; // Frame of the first side panel
    private static int bonusX; // Resource pair of the second side panel
    private static int bonusY;
    private static int bonusFrame; // Frame of the second side panel

    private static boolean showingOverlay; // Set when the battle menu opens after the result
    private static int textX; // X-coordinate for the animation viewport
    private static int textY; // Y-coordinate for the animation viewport
    private static int textW; // Width of the animation viewport
    private static int textH; // Height of the animation viewport
    private static boolean panelFlagA; // Flag passed to the first side panel
    private static boolean panelFlagB; // Flag passed to the second side panel

    // 处理输入并返回要执行的命令（0 表示没有命令）。
    public static int handleInput(int delta) {
        // In phase three, once the main animation is finished, update the bonus panel
        if (phase == PHASE_THREE) {
            if (mainPanel.isFinished()) {
                bonusPanel.advance(delta);
            }
        }

        // If the battle menu is open
        if (inMenu) {
            int cmd = BattleMenu.handleInput(delta);

            if (cmd == 108) {
                return cmd;
            } else if (cmd == 121) {
                return cmd;
            }
        } else {
            // Normal animation/input handling
            mainPanel.advance(delta); // Update the main animation panel
            PanelData.panels[0].advance(delta); // Update the first side panel
            PanelData.panels[1].advance(delta); // Update the second side panel

            if (KeyState.isHeld(16777216)) {
                GameEngine.sceneChanged = true;

                if (GameEngine.continueAvailable) {
                    return 40;
                }

                // State machine progression logic
                if (phase == PHASE_ONE) {
                    // Move on once the main animation is finished
                    if (mainPanel.isFinished()) {
                        phase = PHASE_TWO;
                    }
                } else if (phase == PHASE_TWO) {
                    // Show the bonus panel only if there is a bonus
                    phase = hasBonus ? PHASE_THREE : PHASE_FOUR;
                } else if (phase == PHASE_THREE) {
                    // Move on once the bonus panel is finished
                    if (bonusPanel.isFinished()) {
                        phase = PHASE_FOUR;
                    }
                } else if (phase == 0) {
                    short oldLevel = BattleStats.params[12];
                    
                    BattleStats.bankGains(); 
                    
                    // If the stage has been updated, calculate the earned rewards
                    if (oldLevel != BattleStats.params[12]) {
                        short newLevel = BattleStats.params[12];
                        
                        // 计算新旧阶段之间分数和奖励的差值
                        bonusScore = (short) (BattleStats.levels[newLevel][BattleStats.COL_HP]
                                - BattleStats.levels[oldLevel][BattleStats.COL_HP]);
                        bonusItems[0] = (short) (BattleStats.levels[newLevel][BattleStats.COL_GAUGES]
                                - BattleStats.levels[oldLevel][BattleStats.COL_GAUGES]);
                        bonusItems[1] = bonusItems[0];
                        bonusItems[2] = bonusItems[0];
                        bonusItems[3] = bonusItems[0];
                        
                        // A change in the flag column adds the bonus phase
                        hasBonus = BattleStats.levels[newLevel][BattleStats.COL_SLOTS] != BattleStats.levels[oldLevel][BattleStats.COL_SLOTS];
                        
                        phase = PHASE_ONE; // Start the reward sequence
                    }
                }

                if (phase == 0 || phase == PHASE_FOUR) {
                    if (!skipMode) {
                        // Update the board position
                        if (BattleStats.params[0] > 0) {
                            if (BoardState.currentPlayer() == 3 
                                    && BoardState.cursorPos == BoardState.slotCount(BoardState.currentPlayer())) {
                                BoardState.selectSlot(3, 5);
                            } else {
                                BoardState.requestRefresh(); // Move along the board
                            }
                        }
                        
                        // Check for reaching the final board stage
                        if (BoardState.currentPlayer() == 3 
                                && BoardState.cursorPos == BoardState.stepTable[3].length - 2 
                                && BattleStats.params[0] > 0) {
                            BoardState.loopDone = true;
                        }
                        
                        // No battle menu follows: leave the screen
                        if (!showingOverlay) {
                            GameEngine.resetGame();
                            
                            if (BoardState.currentPlayer() == 3 
                                    && BoardState.cursorPos == BoardState.slotCount(BoardState.currentPlayer()) 
                                    && BattleStats.params[0] > 0) {
                                return 121;
                            }
                            
                            return 108;
                        } else {
                            // Open the battle menu
                            inMenu = true;
                            BattleMenu.open();
                        }
                    } else {
                        if (BattleStats.params[0] <= 0) {
                            GameEngine.resetGame();
                            return 108;
                        }
                        
                        // Mark the region as state 2
                        BoardState.routeState[BoardState.currentPlayer()][0] = 2;
                        
                        inMenu = true;
                        BattleMenu.open();
                    }
                }
            }
            EffectRenderer.update(); // Update effects
        }
        return 0;
    }

    // Main rendering function (onscreen only)
    public static void paint(Graphics gc) {
        if (inMenu) {
            BattleMenu.paint(gc); // Render the battle menu
        } else {
            Background.fill(gc, 0xE5002A); // Fill background
            panel.paintAt(gc, GameContext.centerX, GameContext.centerY);

            int x = GameContext.centerX - GameContext.screenWidth / 30 - hudSprites[1].getWidth() / 2;
            int y = GameContext.centerY - GameContext.screenHeight / 30 - hudSprites[1].getHeight() / 2 + 22;
            
            int x1 = GameContext.centerX;
            int y1 = GameContext.centerY;
            int width = Animation.frameBounds[4] / 2 - GameContext.screenWidth / 16;
            int height = 1 + GameStateMachine.screenBuffer.lineHeight();
            int margin = (hudSprites[1].getHeight() + GameStateMachine.screenBuffer.lineHeight()) / 10;
            int x2 = x1 + width / 5 + 1;
            int x3 = x1 + width;
            
            PanelData.panels[0].paintAt(gc, x, y - 9);
            GameStateMachine.screenBuffer.drawText(gc, fourthLabel + (BattleStats.params[12] + 1), x, y1, 17);

            // Draw the three value rows
            String[] labels = { firstLabel, secondLabel, thirdLabel };
            for (int i = 0; i < labels.length; i++) {
                if (firstLabel.length() > 4) {
                    int gy = 0;
                    int y2 = y1 - hudSprites[1].getHeight() + margin + i * (height + margin);
                    
                    PanelPainter.drawPanel(gc, x1, y2, width, height, 3, 3, 0x121025, 0x4B459F, 1, 1);
                    GameStateMachine.screenBuffer.drawText(gc, labels[i], x2 + 5, y2 + height / 2, 3);
                    GameStateMachine.screenBuffer.drawText(gc, valueTexts[i], x3 - -2, y2 + height / 2, 10);
                } else {
                    int gy = 0;
                    int y2 = y1 - hudSprites[1].getHeight() + margin + i * (height + margin);
                    
                    PanelPainter.drawPanel(gc, x1, y2, width, height, 3, 3, 0x121025, 0x4B459F, 1, 1);
                    GameStateMachine.screenBuffer.drawText(gc, labels[i], x2 + 1, y2 + height / 2, 3);
                    GameStateMachine.screenBuffer.drawText(gc, valueTexts[i], x3 - 2, y2 + height / 2, 10);
                }
            }

            // Display the result text
            if (BattleStats.params[0] <= 0) {
                GameEngine.defaultFont.drawText(gc, StringTable.text(570360231), GameContext.centerX, 12, 17);
            } else if (BattleStats.opponentParams[0] <= 0) {
                GameEngine.defaultFont.drawText(gc, StringTable.text(570360895), GameContext.centerX, 12, 17);
            }

            // Lower panel with the animation sequence
            x = GameContext.centerX - Animation.frameBounds[4] / 2 + GameContext.screenWidth / 20;
            width = GameContext.screenWidth - (x << 1);
            y = GameContext.centerY + GameStateMachine.screenBuffer.lineHeight() + GameContext.screenHeight / 20;
            height = GameContext.screenHeight * 7 / 8 - y;
            PanelPainter.drawPanel(gc, x, y, width, height, 6, 6, 0x3E0101, 0xFFEFCF, 2, 2);
            gc.setColor(0);
            gc.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 6, 6);
            gc.setClip(x + 6, y + 6, width - 12, height - 12);
            
            int cy = y + 4 + (height - 8) / 2;
            hudSprites[2].draw(gc, x + width * 6 / 7, cy, 3);
            PanelData.panels[1].setTransform(2);
            PanelData.panels[1].paintAt(gc, x + width * 6 / 7, cy - 9);
            Background.resetClip(gc);
            EffectRenderer.draw(gc, 6, 0);
            
            if (phase >= PHASE_ONE) {
                mainPanel.paintAt(gc, GameContext.centerX, GameContext.centerY);
            }

            // -- Text/Item Info Display --
            if (mainPanel.isFinished()) {
                if (phase == PHASE_ONE) {
                    GameEngine.defaultFont.drawText(gc, StringTable.text(570360872), GameContext.centerX, GameContext.centerY, 3);
                } else if (phase == PHASE_TWO) {
                    // Score gain and item gains
                    GameEngine.defaultFont.drawText(gc, fifthLabel, GameContext.centerX - 10, GameContext.centerY - GameEngine.defaultFont.lineHeight() - 7, 10);
                    GameEngine.smallFont.drawText(gc, "+ " + bonusScore, GameContext.centerX + 10, GameContext.centerY - GameEngine.defaultFont.lineHeight() - 7, 6);
                    y1 = GameContext.centerY - 1 - 9;
                    
                    // Display items
                    for (int i = 0; i < 4; i++) {
                        itemSprites[i].draw(gc, GameContext.centerX - 10, y1, 10);
                        GameEngine.smallFont.drawText(gc, "+ " + bonusItems[i], GameContext.centerX + 10, y1, 6);
                        y1 += itemSprites[0].getHeight() + 3 + 3; // Offset for next item row
                    }
                } else if (phase == PHASE_THREE) {
                    bonusPanel.paintAt(gc, GameContext.centerX, GameContext.centerY);
                }
            }
        }
        GameEngine.paintTiles(gc);
    }
    
    // Resource loading/initialization step logic
    public static void loadStep() {
        // Load game assets step-by-step, each step completed in one call.
        if (ScrollableMenu.scrollTarget == 0) {
            (itemSprites = new Sprite[4])[0] = new Sprite(StringTable.loadResource(33555052), 1);
            firstLabel = StringTable.text(570360526);
            ScrollableMenu.scrollTarget = 5;
        } else if (ScrollableMenu.scrollTarget == 5) {
            itemSprites[1] = new Sprite(StringTable.loadResource(33554999), 1);
            secondLabel = StringTable.text(570360688);
            thirdLabel = StringTable.text(570360268);
            ScrollableMenu.scrollTarget = 10;
        } else if (ScrollableMenu.scrollTarget == 10) {
            fourthLabel = StringTable.text(570360113);
            itemSprites[2] = new Sprite(StringTable.loadResource(33555342), 1);
            itemSprites[3] = new Sprite(StringTable.loadResource(33555535), 1);
            ScrollableMenu.scrollTarget = 15;
        } else if (ScrollableMenu.scrollTarget == 15) {
            fifthLabel = StringTable.text(570360205);
            hudSprites[1] = new Sprite(StringTable.loadResource(33555415), 1);
            hudSprites[2] = new Sprite(StringTable.loadResource(33555127), 1);
            ScrollableMenu.scrollTarget = 20;
        } else if (ScrollableMenu.scrollTarget == 20) {
            // Resource pair for the main panel
            AnimationCache.acquire(7, 0);
            ScrollableMenu.scrollTarget = 25;
        } else if (ScrollableMenu.scrollTarget == 25) {
            (mainPanel = new Animation(7, 0)).playAnimation(0, false);
            mainPanel.reset();
            ScrollableMenu.scrollTarget = 30;
        } else if (ScrollableMenu.scrollTarget == 30) {
            // Resource pair for the centre and bonus panels
            AnimationCache.acquire(2, 0);
            ScrollableMenu.scrollTarget = 35;
        } else if (ScrollableMenu.scrollTarget == 35) {
            (panel = new Animation(2, 0)).playAnimation(0, false);
            panel.reset();
            ScrollableMenu.scrollTarget = 40;
        } else if (ScrollableMenu.scrollTarget == 40) {
            (bonusPanel = new Animation(2, 0)).playAnimation(1, false);
            bonusPanel.reset();
            phase = 0; // Back to the first phase
            ScrollableMenu.scrollTarget = 50;
        } else if (ScrollableMenu.scrollTarget == 50) {
            // 选择两个侧面板的资源对和帧。
            panelFlagA = true;
            panelFlagB = true;
            PanelData.panels = new Animation[2];
            
            if (BattleStats.params[0] <= 0) {
                if (BattleStats.params[15] == 25 && !BoardState.loopDone) {
                    AnimationCache.acquire(PanelData.panelPosA[BattleStats.hero][0], PanelData.panelPosA[BattleStats.hero][1]);
                    panelX = PanelData.panelPosA[BattleStats.hero][0];
                    panelY = PanelData.panelPosA[BattleStats.hero][1];
                    panelFrame = PanelData.panelFrameB[BattleStats.hero][1];
                    panelFlagA = false;
                } else {
                    AnimationCache.acquire(PanelData.panelPosB[BattleStats.hero][0], PanelData.panelPosB[BattleStats.hero][1]);
                    panelX = PanelData.panelPosB[BattleStats.hero][0];
                    panelY = PanelData.panelPosB[BattleStats.hero][1];
                    panelFrame = PanelData.panelFrameA[BattleStats.hero][1];
                    panelFlagA = false;
                }
                
                if (0 <= BattleStats.opponentCharacter && BattleStats.opponentCharacter <= 3) {
                    AnimationCache.acquire(PanelData.panelPosA[BattleStats.opponentCharacter][0], PanelData.panelPosA[BattleStats.opponentCharacter][1]);
                    bonusX = PanelData.panelPosA[BattleStats.opponentCharacter][0];
                    bonusY = PanelData.panelPosA[BattleStats.opponentCharacter][1];
                    bonusFrame = PanelData.panelFrameB[BattleStats.opponentCharacter][0];
                    panelFlagB = true;
                } else {
                    AnimationCache.acquire(PanelData.panelPosB[BattleStats.opponentCharacter][0], PanelData.panelPosB[BattleStats.opponentCharacter][1]);
                    bonusX = PanelData.panelPosB[BattleStats.opponentCharacter][0];
                    bonusY = PanelData.panelPosB[BattleStats.opponentCharacter][1];
                    bonusFrame = PanelData.panelFrameA[BattleStats.opponentCharacter][0];
                    panelFlagB = true;
                }
            } else {
                if (BattleStats.params[15] == 25 && !BoardState.loopDone) {
                    AnimationCache.acquire(PanelData.panelPosA[BattleStats.hero][0], PanelData.panelPosA[BattleStats.hero][1]);
                    panelX = PanelData.panelPosA[BattleStats.hero][0];
                    panelY = PanelData.panelPosA[BattleStats.hero][1];
                    panelFrame = PanelData.panelFrameB[BattleStats.hero][0];
                    panelFlagB = true;
                } else {
                    AnimationCache.acquire(PanelData.panelPosB[BattleStats.hero][0], PanelData.panelPosB[BattleStats.hero][1]);
                    panelX = PanelData.panelPosB[BattleStats.hero][0];
                    panelY = PanelData.panelPosB[BattleStats.hero][1];
                    panelFrame = PanelData.panelFrameA[BattleStats.hero][0];
                    panelFlagB = true;
                }
                AnimationCache.acquire(PanelData.panelPosB[BattleStats.opponentCharacter][0], PanelData.panelPosB[BattleStats.opponentCharacter][1]);
                bonusX = PanelData.panelPosB[BattleStats.opponentCharacter][0];
                bonusY = PanelData.panelPosB[BattleStats.opponentCharacter][1];
                bonusFrame = PanelData.panelFrameA[BattleStats.opponentCharacter][1];
                panelFlagB = false;
            }
            ScrollableMenu.scrollTarget = 55;
        } else if (ScrollableMenu.scrollTarget == 55) {
            // -- Creating the side panels --
            PanelData.panels[0] = new Animation(panelX, panelY);
            PanelData.panels[0].playAnimation(panelFrame, panelFlagA);
            ScrollableMenu.scrollTarget = 58;
        } else if (ScrollableMenu.scrollTarget == 58) {
            
            PanelData.panels[1] = new Animation(bonusX, bonusY);
            PanelData.panels[1].playAnimation(bonusFrame, panelFlagB);
            ScrollableMenu.scrollTarget = 60;
        } else if (ScrollableMenu.scrollTarget == 60) {
            // Calculate the row values
            if (BattleStats.params[0] > 0) {
                if (BoardState.slotStates[BoardState.currentPlayer()][BoardState.cursorPos] != 3) {
                    // Count the board cells in state 3
                    matchCount = 0;
                    for (int i = 0; i < 4; i++) {
                        for (int gx = 0; gx < BoardState.slotStates[i].length; gx++) {
                            if (BoardState.slotStates[i][gx] == 3) {
                                ++matchCount;
                            }
                        }
                    }
                    // Add the table values for that count
                    BattleStats.params[11] += BoardState.costTable[matchCount][0];
                    BattleStats.params[14] += BoardState.costTable[matchCount][1];
                } else if (skipMode) {
                    // Add the table values selected by the region data
                    int e = BoardState.currentPlayer();
                    BattleStats.params[11] += BoardState.costTable[BoardState.routeState[e][4]][0];
                    BattleStats.params[14] += BoardState.costTable[BoardState.routeState[e][4]][1];
                }
                
                // Extra value for stages of type 14
                short stage = BattleStats.params[15];
                if (BattleStats.typeOf(stage) == 14) {
                    BattleStats.params[14] += BattleStats.bonusTable[stage][1];
                }
            } else {
                BattleStats.params[14] = 0;
                BattleStats.params[11] = 0;
            }
            
            panel.refresh();
            
            // Prepare the row texts
            valueTexts[0] = GameEngine.formatElapsed();
            valueTexts[1] = "" + BattleStats.params[11];
            valueTexts[2] = "" + BattleStats.params[14];
            
            // Calculate coordinates and size for the main animation viewport
            textX = GameContext.centerX - Animation.frameBounds[4] / 2 + GameContext.screenWidth / 16;
            textW = GameContext.screenWidth - 2 * textX;
            int x1 = textX + textW * 10 / 11;
            int y1 = 0;
            textW = x1 - textX - 38 - 1;
            textY = GameContext.centerY + GameStateMachine.screenBuffer.lineHeight() + GameContext.screenHeight / 23;
            textH = GameContext.screenHeight * 7 / 8 - textY;
            textX += 6; // Offset for border/padding
            textY += 6;
            textW -= 12;
            textH -= 12;
            ScrollableMenu.scrollTarget = 70;
        } else if (ScrollableMenu.scrollTarget == 70) {
            // -- Starting the effect text --
            if (!GameEngine.continueAvailable) {
                if (BattleStats.params[0] > 0) {
                    if (BoardState.altSlots[BoardState.currentPlayer()] == BoardState.cursorPos) {
                        EffectRenderer.setTextIds(new int[] { FrameTables.frameIds[BoardState.currentPlayer()][BattleStats.hero + 4][2] }, textX, textY, textW, textH, 2, 1);
                    } else {
                        int[] frames = FrameTables.cellFrames[BoardState.currentPlayer()][BoardState.cursorPos];
                        EffectRenderer.setTextIds(new int[] { frames[frames.length - 2] }, textX, textY, textW, textH, 2, 1);
                    }
                } else {
                    if (BoardState.altSlots[BoardState.currentPlayer()] == BoardState.cursorPos) {
                        EffectRenderer.setTextIds(new int[] { FrameTables.frameIds[BoardState.currentPlayer()][BattleStats.hero + 4][3] }, textX, textY, textW, textH, 2, 1);
                    } else {
                        int[] e = FrameTables.cellFrames[BoardState.currentPlayer()][BoardState.cursorPos];
                        EffectRenderer.setTextIds(new int[] { e[e.length - 1] }, textX, textY, textW, textH, 2, 1);
                    }
                }
            } else {
                if (BattleStats.params[0] > 0) {
                    EffectRenderer.setTextIds(new int[] { FrameTables.cellFrames[0][0][2] }, textX, textY, textW, textH, 2, 1);
                } else {
                    EffectRenderer.setTextIds(new int[] { FrameTables.cellFrames[0][0][3] }, textX, textY, textW, textH, 2, 1);
                }
            }
            ScrollableMenu.scrollTarget = 80;
        } else if (ScrollableMenu.scrollTarget == 80) {
            // -- Setting up the battle menu --
            inMenu = false;
            showingOverlay = false;
            
            if (!skipMode) {
                if (BattleStats.params[0] > 0
                        && BoardState.slotStates[BoardState.currentPlayer()][BoardState.cursorPos] != 3) {
                    if (matchCount < BoardState.adjacency.length) {
                        int caCount = -1;
                        
                        // On the region's checkpoint cell outside region 3, pick the first missing item
                        if (BoardState.slotCount(BoardState.currentPlayer()) == BoardState.cursorPos && BoardState.currentPlayer() != 3) {
                            if (!BattleStats.hasItem(22)) {
                                caCount = 22;
                            } else if (!BattleStats.hasItem(23)) {
                                caCount = 23;
                            } else if (!BattleStats.hasItem(24)) {
                                caCount = 24;
                            }
                        }
                        
                        if (BoardState.adjacency[matchCount].length > 0) {
                            BattleMenu.setTarget(BoardState.adjacency[matchCount][0], BoardState.adjacency[matchCount][1], caCount);
                            showingOverlay = true;
                        } else if (caCount != -1) {
                            BattleMenu.setTarget(-1, -1, caCount); // Item only
                            showingOverlay = true;
                        }
                    }
                }
            } else {
                if (BattleStats.params[0] > 0) {
                    showingOverlay = true;
                    BattleMenu.setTarget(BoardState.routeState[BoardState.currentPlayer()][3], -1, -1);
                }
            }
            
            ScrollableMenu.scrollTarget = 100;
            Pacer.pace(50L);
        }
    }

    // Unloads resources when no longer needed
    public static void unload() {
        for (int i = 0; i < 3; i++) {
            hudSprites[i] = null;
        }

        // Unload resource pairs
        AnimationCache.release(7, 0); // Main panel
        AnimationCache.release(panelX, panelY); // First side panel
        AnimationCache.release(bonusX, bonusY); // Second side panel
        AnimationCache.release(2, 0); // Centre and bonus panels
        
        // Nullify object references
        panel = null;
        mainPanel = null;
        bonusPanel = null;
        itemSprites = null;
        PanelData.panels = null;
        BattleMenu.reset(); // Reset the battle menu
        EffectRenderer.release(); // Release effects
    }
}
