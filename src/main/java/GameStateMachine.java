/*
 * Runs the non-game screens of the MIDlet as a numbered state machine. Each frame, update reads
 * the keys, turns the soft keys and the highlighted menu label into a target state number, and
 * runs per-state logic such as the splash animation and the staged loading bar. handleState then
 * performs the exit action of the old state, routes or redirects the target, performs the entry
 * action of the new state and stores it in state. Numbers of 100 and above hand update, input and
 * paint to GameEngine. Menus and dialogs are ScriptRunner data kept in script, and a stack of
 * state-plus-cursor entries backs the Back key.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Splash, menu and loading flow controller: handleState() enters a state, update() runs
// its logic and paint() draws it.
public final class GameStateMachine {
    /**
     * Current menu or dialog data returned by ScriptRunner op 0. update reads the item label keys
     * from row 0 and the cursor from slot 3 of row 1. While it is null, update and paint skip
     * every script call.
     */
    public static Object[] script;
    /**
     * Slot 0 holds the raw dialog message, and entering state 31 splits it into slots 1 and 2.
     * resolveTexts maps a negative text key -k to menuTexts[k], so the dialog's header keys -1 and
     * -2 show those two slots.
     */
    public static final String[] menuTexts = new String[4];
    /**
     * Starts at 2, the first boot step. Values below 100 are handled in this class and values of
     * 100 and above are delegated to GameEngine.
     */
    public static int state = 2;
    public static BitmapFont screenBuffer;
    private static int menuReturnState = 1; // state reached when the dialog's other choice is picked
    private static String menuInput; // text inserted into the tips / status message
    public static int returnState;          // state reached when choice 570360843 is picked
    private static int[] stateStack = new int[10]; // saved states, cursor in the high 16 bits
    /**
     * Number of live entries in stateStack. Entering 19, 28, 34, 37, 39, 40 or any state of 100 or
     * more resets it to zero, which empties the Back history.
     */
    private static int stackTop = 0;
    /**
     * Position paint draws currentImage at during states 10 to 12. update resets it to logoX/logoY
     * every frame, so only state 10 moves it.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Centred logo position, computed when state 10 is entered.
     */
    private static int logoX;
    private static int logoY;
    private static int animTick;            // splash animation time / frame counter
    private static int finalY;              // horizontal distance the logo slides in from the right
    private static int pieceHeight;         // margin above the logo, also the bounce height
    /**
     * Logo sprite created in state 6. It is nulled when the splash ends in states 13 and 14, so
     * later states must not draw it.
     */
    private static Sprite splashImage;
    private static Sprite currentImage;
    /**
     * Reused twice: state 10 fills it with three logo frames, and loadResources replaces it with
     * the loaded frames plus one spare last slot. State 15 then steps through that second set and
     * nulls the array when done.
     */
    private static Sprite[] splashFrames;
    /**
     * Progress counters for state 13, which sets the bar target to (StringTable.extraCount +
     * loadedCount) * 100 / (totalLoadCount + 1). With extraCount 0, 22 loaded and a total of 44,
     * that gives 2200 / 45 = 48.
     */
    private static int loadedCount;
    private static int totalLoadCount;
    public static int frameIndex;         // current frame in the splash sequence
    public static Sprite overlayImage;
    /**
     * Set when frame 2 of the post-load sequence starts the looping track. Entering state 19 then
     * skips starting it a second time and clears the flag.
     */
    private static boolean introSkipped;
    private static int menuSelection;      // mask of the enabled main menu items
    private static boolean resumeFromPause; // main menu was already built while loading
    private static int pauseTimer;          // ms spent in the sound menu, limits the sample sound

    /**
     * Runs one frame of logic. The menu updates first and the keys are read. States of 100 and
     * above go to GameEngine; otherwise the soft keys and then the per-state switch pick a
     * transition. Zero means stay, and any other value is applied through handleState before the
     * script update runs.
     */
    public static void update(int dt) {
        ScrollableMenu.update(dt);
        boolean pressed = KeyState.pressed != 0;
        int scrollMode = ScrollableMenu.mode;
        // The two key masks give the left soft key, used as Back, and the right soft key, used to
        // confirm the highlighted item.
        boolean leftSoft = KeyState.isHeld(8388608);
        boolean rightSoft = KeyState.isHeld(16777216);
        int transition = 0;
        // Resetting the draw position each frame means any offset only lasts while state 10 keeps
        // recomputing it.
        drawX = logoX;
        drawY = logoY;
        if (state >= 100) {
            transition = GameEngine.updateState(dt);
            // In state 101 with flag 2 set, play time accumulates. Once it passes a positive
            // timeLimit, state 33 is forced and the counter restarts; a limit of 0 never triggers.
            // With a limit of 60000 and 50 ms frames, the switch happens on frame 1201, when
            // elapsed reaches 60050.
            if (GameContext.flags[2] && state == 101) {
                GameContext.elapsed += dt;
                if (GameContext.timeLimit > 0 && GameContext.elapsed > GameContext.timeLimit) {
                    transition = 33;
                    GameContext.elapsed = 0;
                }
            }
        } else {
            if (leftSoft) {
                // With saved entries, transition 1 makes handleState pop the stack. With no
                // history, the main menu opens the confirmation dialog leading to 39, and state 33
                // goes back to the loading sequence.
                if (stackTop > 0) {
                    transition = 1;
                } else if (state == 19) {
                    menuTexts[0] = StringTable.text(570360822);
                    returnState = 39;
                    transition = 31;
                    // The main menu is saved explicitly here because this Back path does not reach
                    // the push done after the select handling.
                    pushState();
                    SoundManager.stopMusic();
                } else if (state == 33) {
                    transition = 40;
                }
            }
            if (rightSoft && script != null) {
                // selected is the cursor index kept in row 1, and label is the text key of the
                // highlighted item in row 0.
                int selected = ((int[]) script[1])[3];
                int label = ((int[]) script[0])[selected];
                switch (state) {
                    case 19:
                        // These flags are cleared before every main-menu choice, so only the
                        // branch taken sets them for the new game.
                        ScrollableMenu.ready = false;
                        ScrollableMenu.painted = false;
                        GameEngine.showIntro = false;
                        TouchState.pointerDown = false;
                        GameEngine.isFinalLevel = false;
                        // Each game-starting branch sets GameEngine's mode flags and targets 28,
                        // and handleState's routing for 28 chooses the real destination.
                        if (label == 570360122) {
                            GameEngine.continueAvailable = false;
                            GameEngine.isTutorial = true;
                            GameEngine.resetGame();
                            BattleStats.start();
                            GameEngine.soundEnabled = true;
                            transition = 28;
                            EffectRenderer.mode = 0;
                        } else if (label == 570360774 || label == 570360784) {
                            if (GameEngine.needsReload) {
                                transition = 28;
                            } else if (GameContext.flags[2]) {
                                transition = 28;
                            } else {
                                menuTexts[0] = StringTable.text(570360150);
                                returnState = 28;
                                transition = 31;
                            }
                            TouchState.pointerDown = true;
                            GameEngine.continueAvailable = false;
                            GameEngine.isTutorial = !(GameContext.timerSet != 0 && GameContext.timeLeft <= 0);
                            GameEngine.isFinalLevel = true;
                            GameEngine.resetGame();
                        } else if (label == 570360643) {
                            GameEngine.continueAvailable = false;
                            GameEngine.resetGame();
                            BattleStats.restoreFighter();
                            GameEngine.showIntro = true;
                            transition = 28;
                            GameEngine.isTutorial = false;
                            EffectRenderer.mode = 0;
                        } else if (label == 570360194) {
                            GameEngine.continueAvailable = true;
                            BattleStats.start();
                            transition = 28;
                            GameEngine.isTutorial = false;
                            EffectRenderer.mode = 0;
                        } else if (label == 570360197) {
                            transition = 21;
                        } else if (label == 570360790) {
                            transition = 24;
                            // Starting the sound menu at 1000 means that after one frame of
                            // accumulation in state 24, the sample sound in applySoundSetting may
                            // already play.
                            pauseTimer = 1000;
                        } else if (label == 570360281) {
                            transition = 26;
                        } else if (label == 570360207) {
                            transition = 33;
                        } else if (label == 570360085) {
                            transition = 27;
                        } else if (label == 570360546) {
                            transition = 35;
                        } else if (GameContext.flags[2] && label == -3) {
                            transition = 33;
                        } else {
                            menuTexts[0] = StringTable.text(570360822);
                            returnState = 39;
                            transition = 31;
                        }
                        // Setting this makes handleState call GameEngine.onEnterState for the
                        // state being entered.
                        GameEngine.sceneChanged = true;
                        break;
                    case 24: // sound settings
                        // This label asks for confirmation and returns to 25, which reloads items
                        // and pops back. The other two labels toggle a sound flag and rebuild the
                        // menu in place at the same cursor, so the transition stays 0 and nothing
                        // is pushed.
                        if (label == 570360501) {
                            menuTexts[0] = StringTable.text(570360624);
                            returnState = 25;
                            transition = 31;
                        } else {
                            if (label == 570360563) {
                                applySoundSetting(false);
                            }
                            if (label == 570360277) {
                                applySoundSetting(true);
                            }
                            showMenu(-5, selected);
                        }
                        break;
                    // This is the pause menu built on entering 30. Its first item matches none of
                    // the labels below and resumes with 101.
                    case 30: // pause menu
                        if (label == 570360167) {
                            // The confirmation text is the item's own label followed by a question
                            // mark, and confirming leads to 105.
                            menuTexts[0] = StringTable.text(570360167) + "?";
                            returnState = 105;
                            transition = 31;
                        } else if (label == 570360281) {
                            transition = 26;
                        } else if (label == 570360790) {
                            transition = 24;
                            pauseTimer = 1000;
                        } else if (label == 570360101) {
                            menuTexts[0] = StringTable.text(570360825);
                            // Confirming leaves to 33 when flag 2 is set, and otherwise to the
                            // loading sequence 40.
                            returnState = GameContext.flags[2] ? 33 : 40;
                            transition = 31;
                        } else {
                            transition = 101;
                        }
                        // Clearing keys stops the same press from acting again in the state being
                        // entered.
                        KeyState.clear();
                        break;
                }
                // Every menu choice that moves on saves the current state and cursor, so Back
                // returns to the same item. Targets of 100 and above clear the stack again in
                // handleState.
                if (transition != 0) {
                    pushState();
                }
                // States whose confirm key simply moves on. Because state is not yet changed here,
                // this second switch reacts to the current screen, not to a target picked above.
                switch (state) {
                    case 21:
                        transition = 40;
                        break;
                    case 34:
                        transition = 33;
                        break;
                    case 33:
                        transition = 37;
                        break;
                    case 31:
                        // Choosing label 570360843 leads to returnState; any other choice leads to
                        // menuReturnState, which is 1 (pop) unless the dialog's caller set it. For
                        // the first dialog, opened by 7, the same test is remembered as
                        // musicEnabled.
                        transition = label == 570360843 ? returnState : menuReturnState;
                        musicEnabled = label == 570360843;
                        break;
                    case 32:
                        SoundManager.stopMusic();
                        // The summary screen goes straight to GameEngine state 100 when a reload
                        // is needed or flag 2 is set; otherwise it confirms first.
                        if (GameEngine.needsReload
                                || GameContext.flags[2]) {
                            transition = 100;
                        } else {
                            menuTexts[0] = StringTable.text(570360150);
                            returnState = 100;
                            transition = 31;
                        }
                        break;
                }
            }
            // Per-state logic that runs whether or not a soft key was pressed.
            switch (state) {
                case 2:
                    // Setting state directly, without handleState, lets one frame paint the
                    // placeholder screen before the heavier initialisation in state 4.
                    state = 4;
                    break;
                case 4:
                    StringTable.init();
                    GameContext.setFullscreen(false);
                    // The screen size is taken from the Displayable before GameContext.init runs.
                    GameContext.setSize(((Displayable) GameContext.displayable).getWidth(),
                            ((Displayable) GameContext.displayable).getHeight());
                    GameContext.init();
                    ScrollableMenu.setMode(0);
                    ScrollableMenu.screenBuffer = screenBuffer = new BitmapFont(-65528L);
                    transition = 6;
                    break;
                // Loads the string table and the logo, prepares a sound, builds the soft-key
                // labels and the font, and initialises engine resources. When the application
                // property reads "true", the logo and the sound dialog are skipped and loading
                // starts at 13; otherwise state 7 asks the sound question.
                case 6:
                    StringTable.load(StringTable.getIntArray(621478153));
                    splashImage = new Sprite(StringTable.loadResource(33555064));
                    // The resource is released right after the Sprite is built from it.
                    StringTable.releaseResource(33555064);
                    SoundManager.prepare(184550396);
                    KeyState.labelOk = StringTable.text(570360330).toCharArray();
                    KeyState.labelBack = StringTable.text(570360956).toCharArray();
                    KeyState.labelSelect = StringTable.text(570360372).toCharArray();
                    KeyState.labelCancel = StringTable.text(570360655).toCharArray();
                    KeyState.labelEmpty = "".toCharArray();
                    ScrollableMenu.screenBuffer = screenBuffer = new BitmapFont(0L);
                    GameEngine.initResources();
                    transition = "true".equals(((MIDlet) GameContext.midlet)
                            .getAppProperty("Glu-Skip-Sound-And-GluLogo")) ? 13 : 7;
                    break;
                // Both states are reached from the dialog opened by 7: 8 via its returnState and 9
                // via its menuReturnState. Either way musicEnabled decides musicOn, and sfxOn is
                // turned off when music is on.
                case 8:
                case 9:
                    SoundManager.musicOn = musicEnabled;
                    if (musicEnabled) {
                        SoundManager.sfxOn = false;
                    }
                    transition = 10;
                    break;
                case 10: {
                    // Each frame adds at most 200 ms, so a long stall cannot jump past most of the
                    // animation. A key press skips to loading, and after 1500 ms the frame
                    // sequence of state 11 begins.
                    int t = animTick + Math.min(dt, 200);
                    animTick = t;
                    if (pressed) {
                        transition = 13;
                    } else if (t > 1500) {
                        transition = 11;
                    } else {
                        // phase runs from -250 to 249 every 500 ms, so phase squared over 62500
                        // goes from 1 down to 0 and back. drawY is therefore pieceHeight at the
                        // ends of each cycle and 0 in the middle: at t = 125, phase is -125 and
                        // drawY is pieceHeight / 4.
                        int phase = t % 500 - 250; // bounce the logo up and down
                        drawY = pieceHeight * (phase * phase) / 62500;
                        // drawX slides linearly from screenWidth at t = 0 to screenWidth - finalY
                        // at t = 1500, which is the centred logoX. With a width of 240 and a logo
                        // 120 wide, finalY is 180 and the logo ends at x 60.
                        drawX = GameContext.screenWidth - finalY
                                + finalY * (1500 - t) / 1500; // settle from the right
                        currentImage = splashFrames[0];
                    }
                    break;
                }
                case 11:
                    if (pressed) {
                        transition = 13;
                    } else {
                        // animTick was reset on entry and now counts frames, advancing whenever
                        // the channel-1 timer reports a tick. Once it runs past the last frame,
                        // state 12 takes over.
                        if (TimedTransition.tick(1, dt)) {
                            animTick++;
                        }
                        if (animTick < splashFrames.length) {
                            currentImage = splashFrames[animTick];
                        } else {
                            transition = 12;
                        }
                    }
                    break;
                case 12:
                    // Shows the full logo until the 800 ms timer started on entry fires or a key
                    // is pressed.
                    if (pressed || TimedTransition.tick(1, dt)) {
                        transition = 13;
                    }
                    break;
                case 13:
                    // While runnables[0] is set, loading is taken as still running and the bar
                    // target follows the counters. Once it is null, the bar target is 100 and the
                    // flow moves to the logo wipe (14), or straight to the frame sequence (15)
                    // when the skip property is set.
                    if (GameContext.runnables[0] == null) {
                        ScrollableMenu.scrollTarget = 100;
                        if ("true".equals(((MIDlet) GameContext.midlet)
                                .getAppProperty("Glu-Skip-Sound-And-GluLogo"))) {
                            transition = 15;
                            splashImage = null;
                        } else {
                            transition = 14;
                        }
                    } else {
                        ScrollableMenu.scrollTarget = (StringTable.extraCount
                                + loadedCount) * 100
                                / (totalLoadCount + 1);
                    }
                    break;
                case 14:
                    // The 1000 ms timer was started on entry, and meanwhile animTick grows by dt
                    // so that paint thickens the wipe lines.
                    if (pressed || TimedTransition.tick(1, dt)) {
                        splashImage = null;
                        transition = 15;
                    } else {
                        animTick = animTick + dt;
                    }
                    break;
                case 15:
                    // Re-entering 15 makes handleState show the next frame. Each frame therefore
                    // stays up until the menu reports mode 6.
                    if (scrollMode == 6) {
                        transition = 15;
                    }
                    break;
                case 18:
                    transition = 40;
                    break;
                case 24:
                    pauseTimer += dt;
                    break;
                case 28:
                    SoundManager.stopMusic();
                    break;
                case 29:
                    // Settings are saved before the numbered list in 21 is shown again;
                    // handleState clears the stack when 21 is entered from 29.
                    GameContext.saveSettings();
                    transition = 21;
                    break;
                case 37:
                    // The text kept from state 35 is stored before moving to 39, which saves the
                    // game.
                    GameContext.savedText = menuInput;
                    transition = 39;
                    break;
                case 40:
                    // The loading bar is staged one step per frame: targets 10, 15, 20, 30, 40 and
                    // 94, with paint moving the bar 5 units per frame towards each target. At 94
                    // the main menu is built early, so entering 19 can show it without rebuilding.
                    if (ScrollableMenu.scrollTarget == 0) {
                        ScrollableMenu.scrollTarget = 10;
                    } else if (ScrollableMenu.scrollTarget == 10) {
                        ScrollableMenu.scrollTarget = 15;
                    } else if (ScrollableMenu.scrollTarget == 15) {
                        ScrollableMenu.scrollTarget = 20;
                    } else if (ScrollableMenu.scrollTarget == 20) {
                        ScrollableMenu.scrollTarget = 30;
                    } else if (ScrollableMenu.scrollTarget == 30) {
                        ScrollableMenu.scrollTarget = 40;
                    } else if (ScrollableMenu.scrollTarget == 40) {
                        ScrollableMenu.scrollTarget = 94;
                    } else if (ScrollableMenu.scrollTarget == 94) {
                        // build the main menu while the loading bar finishes
                        buildMenuPanel(
                                GameContext.centerX,
                                GameContext.screenHeight - GameContext.centerY / 2,
                                GameContext.centerX,
                                3 * GameEngine.smallFont.lineHeight() + 5,
                                48);
                        // Packs eleven enable flags in the same order as the label row below:
                        // index 0 only when no reload is needed and flag 2 is off, indices 1 and 2
                        // only with flag 2, indices 3 and 4 only without it, and index 6 only with
                        // flag 0.
                        menuSelection = BitMasks.pack(new boolean[] {
                                !GameEngine.needsReload && !GameContext.flags[2],
                                GameContext.flags[2],
                                GameContext.flags[2],
                                !GameContext.flags[2],
                                !GameContext.flags[2],
                                true,
                                GameContext.flags[0],
                                true,
                                true,
                                true,
                                true
                        });
                        // Row 1 carries the enable mask twice, the style value -2 (read as
                        // drawFlags by resolveTexts) and cursor 0. A fresh build therefore starts
                        // on the first enabled item.
                        script = ScriptRunner.run(0, 0,
                                new Object[] {
                                        new int[] {
                                                570360643,
                                                570360207,
                                                570360784,
                                                570360774,
                                                570360194,
                                                570360122,
                                                570360546,
                                                570360790,
                                                570360281,
                                                570360085,
                                                570360841
                                        },
                                        new int[] {
                                                menuSelection,
                                                menuSelection,
                                                -2,
                                                0
                                        },
                                        new int[] {
                                                0x7FFF,
                                                0x7FFF
                                        }
                                },
                                null);
                        // Keeps the prebuilt menu hidden until entering 19 with resumeFromPause
                        // sets ready again.
                        ScrollableMenu.ready = false;
                        ScrollableMenu.scrollTarget = 95;
                    } else if (ScrollableMenu.scrollTarget == 95) {
                        ScrollableMenu.scrollTarget = 97;
                    } else if (ScrollableMenu.scrollTarget == 97) {
                        ScrollableMenu.scrollTarget = 98;
                    } else if (ScrollableMenu.scrollTarget == 98) {
                        EffectRenderer.reset();
                        ScrollableMenu.scrollTarget = 99;
                    } else if (ScrollableMenu.scrollTarget == 99
                            && ScrollableMenu.scrollPosition == ScrollableMenu.scrollTarget) {
                        transition = 19;
                    }
                    break;
            }
        }
        if (transition != 0) {
            handleState(transition);
        }
        if (script != null) {
            // ScriptRunner op 3 advances the active menu by dt. It runs after the transition, so a
            // newly built menu gets this frame's update too.
            ScriptRunner.run(0, 3, new Object[] { new int[] { dt } }, script);
        }
    }

    /**
     * Answer to the first sound dialog, written when a dialog choice is confirmed and read in
     * states 8 and 9.
     */
    private static boolean musicEnabled;

    /**
     * Applies a transition in order: it notifies GameEngine if sceneChanged is set, runs the old
     * state's exit action, lets routing states replace s, runs the new state's entry action, and
     * finally stores s. Any target below 100 also refreshes the key flags and requests a repaint.
     */
    private static void handleState(int s) {
        if (GameEngine.sceneChanged) {
            GameEngine.onEnterState(s);
        }
        int sel = 0; // cursor restored when a saved state is popped
        // Exit actions run before the routing switch. Leaving 24 saves settings, and leaving the
        // dialog resets its text and both return states, so a routing case below may set up a
        // fresh dialog without losing its values.
        switch (state) {
            case 24:
                GameContext.saveSettings();
                break;
            case 31:
                menuTexts[0] = null;
                returnState = 0;
                menuReturnState = 1;
                break;
        }
        int finalFlags = 0;
        switch (s) {
            case 1: {
                // An entry holds the state in its low 16 bits and the cursor in its high bits.
                // Main menu 19 with cursor 3 is stored as 196627, which pops as state 19 and sel
                // 3; sel is then passed to the menu rebuilt below.
                int entry = stateStack[--stackTop];
                s = entry & 0xffff;
                sel = entry >>> 16;
                break;
            }
            // The first sound question becomes a generic dialog: its confirming choice leads to 8
            // and the other to 9.
            case 7:
                returnState = 8;
                menuReturnState = 9;
                menuTexts[0] = StringTable.text(570360200);
                s = 31;
                break;
            case 15:
                // While frames remain, the next one becomes currentImage and frameIndex advances.
                // When the index reaches 2, the sounds stop and the looping track starts. After
                // the last frame the array is dropped and the flow goes to the loading bar in
                // state 40.
                if (frameIndex < splashFrames.length) {
                    currentImage = splashFrames[frameIndex];
                    if (++frameIndex == 2) {
                        SoundManager.stop(false);
                        SoundManager.stop(false);
                        SoundManager.playSound(184550124, true);
                        introSkipped = true;
                    }
                    break;
                }
                splashFrames = null;
                frameIndex = 0;
                currentImage = null;
                s = 40;
                break;
            case 25:
                // Items 0 to 4 are reloaded and SplashAssets cleared, then s becomes 1 so the
                // recursive call at the end pops back to the saved screen.
                for (int i = 0; i < 5; i++) {
                    ItemLoader.load(i);
                }
                SplashAssets.clear();
                s = 1;
                break;
            case 28:
                // With flag 2, routing goes in this order: a timed-out run that is neither a
                // tutorial nor skipped shows 33 with the status text; the final level shows the
                // summary 32; a plain continue without intro, reload or tutorial confirms first;
                // anything else starts 100. Without flag 2, 28 always becomes 100.
                if (GameContext.flags[2]) {
                    if (!GameEngine.isTutorial && GameContext.timerSet != 0 && GameContext.timeLeft <= 0
                            && !GameContext.skipFlag) {
                        s = 33;
                        menuInput = GameContext.statusText;
                        break;
                    }
                    if (GameEngine.isFinalLevel) {
                        s = 32;
                        break;
                    }
                    if (!GameEngine.showIntro && !GameEngine.needsReload && !GameEngine.isTutorial) {
                        menuTexts[0] = StringTable.text(570360150);
                        returnState = 100;
                        s = 31;
                        break;
                    }
                    s = 100;
                    break;
                }
                s = 100;
                break;
            case 33:
                SoundManager.stopMusic();
                menuInput = GameContext.statusText;
                break;
            case 35:
                // With flag 0, menuInput takes moreGamesUrl and a dialog confirms before state 37
                // stores it. Otherwise state 36 shows a text built around menuInput.
                if (GameContext.flags[0]) {
                    menuInput = GameContext.moreGamesUrl;
                    menuTexts[0] = StringTable.text(570360839);
                    returnState = 37;
                    s = 31;
                    break;
                }
                s = 36;
                break;
        }
        if (s >= 100) {
            // GameEngine takes over, so the Back history is dropped and none of the menu entry
            // steps below run.
            stackTop = 0;
            GameEngine.handleKeyInput(s);
        } else {
            switch (s) {
                case 10: {
                    ScrollableMenu.ready = false;
                    // Frames 0 and 1 are Sprites built from the logo with the shown arguments, and
                    // frame 2 is the logo itself; states 10 and 11 index them.
                    int logoH = splashImage.getHeight();
                    splashFrames = new Sprite[3];
                    splashFrames[0] = new Sprite(splashImage, 0, 60, logoH);
                    splashFrames[1] = new Sprite(splashImage, 0, 79, logoH);
                    splashFrames[2] = splashImage;
                    animTick = 0;
                    // Addition binds tighter than the shift, so this is (screenWidth + logo width)
                    // / 2, the slide distance that ends at the centred logoX.
                    finalY = GameContext.screenWidth + splashImage.getWidth() >> 1;
                    // The vertical margin that centres the logo, used both as logoY and as the
                    // bounce height in state 10.
                    pieceHeight = (GameContext.screenHeight - logoH) / 2;
                    logoX = (GameContext.screenWidth - splashImage.getWidth()) / 2;
                    logoY = pieceHeight;
                    SoundManager.playSound(184550396, false);
                    break;
                }
                case 11:
                    animTick = 0;
                    drawX = logoX;
                    drawY = logoY;
                    TimedTransition.reset();
                    break;
                case 12:
                    currentImage = splashImage;
                    TimedTransition.start(1, 800);
                    break;
                case 13:
                    // The message area sits 10 pixels below the logo and one font line. Loading
                    // starts here, and update's state 13 watches runnables[0] to see when it ends.
                    ScrollableMenu.setBounds(GameContext.centerX,
                            logoY + splashImage.getHeight() + screenBuffer.lineHeight() + 10,
                            splashImage.getWidth(), 10, 16);
                    ScrollableMenu.showMessage(StringTable.text(570360126));
                    GameEngine.loadGame();
                    GameContext.beginLoad();
                    break;
                case 14:
                    animTick = 0;
                    ScrollableMenu.ready = false;
                    TimedTransition.start(1, 1000);
                    SoundManager.stopMusic();
                    SoundManager.playEffect(184550396);
                    break;
                case 15:
                    // currentImage can be null when the last frame slot was not filled by
                    // loadResources. In that case nothing is shown for that step.
                    if (currentImage != null) {
                        ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY, 0, 0, 240);
                        ScrollableMenu.showProvider(currentImage);
                    }
                    break;
                case 19:
                    // After the loading bar, the menu was already built at target 94, so it is
                    // only made visible. Otherwise the menu is rebuilt with the cursor popped from
                    // the stack.
                    if (resumeFromPause) {
                        resumeFromPause = false;
                        ScrollableMenu.ready = true;
                    } else {
                        GameEngine.sceneChanged = true;
                        GameEngine.onEnterState(19);
                        buildMenuPanel(
                                GameContext.centerX,
                                GameContext.screenHeight - GameContext.centerY / 2,
                                GameContext.centerX,
                                3 * GameEngine.smallFont.lineHeight() + 5,
                                48);
                        menuSelection = BitMasks.pack(new boolean[] {
                                !GameEngine.needsReload && !GameContext.flags[2],
                                GameContext.flags[2],
                                GameContext.flags[2],
                                !GameContext.flags[2],
                                !GameContext.flags[2],
                                true,
                                GameContext.flags[0],
                                true,
                                true,
                                true,
                                true
                        });
                        script = ScriptRunner.run(0, 0,
                                new Object[] {
                                        new int[] {
                                                570360643,
                                                570360207,
                                                570360784,
                                                570360774,
                                                570360194,
                                                570360122,
                                                570360546,
                                                570360790,
                                                570360281,
                                                570360085,
                                                570360841
                                        },
                                        new int[] {
                                                menuSelection,
                                                menuSelection,
                                                -2,
                                                sel
                                        },
                                        new int[] {
                                                0x7FFF,
                                                0x7FFF
                                        }
                                },
                                null);
                        EffectRenderer.reset();
                    }
                    // The looping track starts here only when frame 2 of the sequence has not
                    // already started it, and the flag is used up.
                    if (!introSkipped) {
                        SoundManager.playSound(184550124, true);
                    }
                    if (introSkipped) {
                        introSkipped = false;
                    }
                    GameContext.skipFlag = false;
                    menuInput = null;
                    finalFlags = 3;
                    stackTop = 0;
                    break;
                case 21:
                    ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY,
                            3 * GameContext.screenWidth / 4, 0, 176);
                    ScrollableMenu.showNumberedItems(SplashAssets.labels, SplashAssets.numbers);
                    // Coming from 29, after settings were saved, the Back history is dropped.
                    if (state == 29) {
                        stackTop = 0;
                        finalFlags = 1;
                    }
                    break;
                case 24:
                    showMenu(-5, sel);
                    finalFlags = 4;
                    break;
                case 26: {
                    ScrollableMenu.ready = true;
                    // The text box is a square of side min(width, height) minus two HUD bar
                    // heights, centred. On a 240x320 screen with a 20-pixel bar, it is 200x200 at
                    // (20, 60).
                    int w = Math.min(GameContext.screenWidth, GameContext.screenHeight);
                    int h = w;
                    String text = (String) GameMIDlet.properties.get(GameMIDlet.helpKey);
                    w -= GameEngine.hudBarSprite.getHeight() << 1;
                    h -= GameEngine.hudBarSprite.getHeight() << 1;
                    EffectRenderer.setText(new String[] { text }, GameContext.centerX - w / 2,
                            GameContext.centerY - h / 2, w, h, 2);
                    break;
                }
                case 27: {
                    String text = (String) GameMIDlet.properties.get(GameMIDlet.aboutKey);
                    ScrollableMenu.ready = true;
                    int w = Math.min(GameContext.screenWidth, GameContext.screenHeight);
                    int h = w;
                    w -= GameEngine.hudBarSprite.getHeight() << 1;
                    h -= GameEngine.hudBarSprite.getHeight() << 1;
                    EffectRenderer.setText(new String[] { text }, GameContext.centerX - w / 2,
                            GameContext.centerY - h / 2, w, h, 2);
                    break;
                }
                case 28:
                    stackTop = KeyState.latch = 0;
                    break;
                case 30: {
                    // Places the top of the pause panel two and a half small-font lines above the
                    // centre.
                    int topY = GameContext.centerY - 2 * GameEngine.smallFont.lineHeight()
                            - GameEngine.smallFont.lineHeight() / 2;
                    buildMenuPanel(
                            GameContext.centerX,
                            topY,
                            2 * GameContext.screenWidth / 3,
                            0,
                            148);
                    // Row 2 gives the panel's header keys, and the restored cursor sel sits in
                    // slot 3 of row 1.
                    script = ScriptRunner.run(0, 0,
                            new Object[] {
                                    new int[] {
                                            570360647,
                                            570360167,
                                            570360790,
                                            570360281,
                                            570360101
                                    },
                                    new int[] {
                                            31,
                                            31,
                                            -3,
                                            sel
                                    },
                                    new int[] {
                                            570360659,
                                            0x7FFF
                                    }
                            },
                            null);
                    finalFlags = 1;
                    break;
                }
                case 31: {
                    // "first|second" is split into the two dialog lines
                    String menu = menuTexts[0];
                    // The message is split at the first '|' (char 124). "Quit?|Progress is kept"
                    // gives the lines "Quit?" and "Progress is kept". Without a '|', the second
                    // line is null, and a null message leaves both lines null.
                    String[] choices = new String[2];
                    choices[0] = menu;
                    choices[1] = null;
                    if (menu != null) {
                        int sep = menu.indexOf(124);
                        if (sep != -1) {
                            choices[0] = menu.substring(0, sep);
                            choices[1] = menu.substring(sep + 1);
                        }
                    }
                    menuTexts[1] = choices[0];
                    menuTexts[2] = choices[1];
                    buildMenuPanel(GameContext.centerX, GameContext.centerY,
                            GameContext.screenWidth / 3, 0, 176);
                    // The two items are the keys that update compares against 570360843 to pick
                    // returnState or menuReturnState. The header keys -1 and -2 resolve to
                    // menuTexts[1] and [2].
                    script = ScriptRunner.run(0, 0,
                            new Object[] { new int[] { 570360821, 570360843 },
                                    new int[] { 3, 3, -6, sel },
                                    new int[] { -1, -2 } }, null);
                    finalFlags = 1;
                    break;
                }
                case 32: {
                    // The headline is cached in GameContext on first use. Each following line is
                    // added only when its value is positive; the time limit is shown in whole
                    // seconds, so 90000 ms shows as 90.
                    String text = GameContext.headline == null ? (GameContext.headline = StringTable
                            .text(570360741)) : GameContext.headline;
                    text = text + '\n';
                    if (GameContext.timeLimit > 0) {
                        text = text
                                + '\n'
                                + MessageFormatter.format(StringTable.text(570360278), new String[] {
                                        String.valueOf(GameContext.timeLimit / 1000)
                                });
                    }
                    if (GameContext.score > 0) {
                        text = text
                                + '\n'
                                + MessageFormatter.format(StringTable.text(570360389), new String[] {
                                        String.valueOf(GameContext.score)
                                });
                    }
                    if (GameContext.timerSet > 0) {
                        text = text
                                + '\n'
                                + MessageFormatter.format(StringTable.text(570360320), new String[] {
                                        String.valueOf(GameContext.timeLeft)
                                });
                    }
                    ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY, 0, 0, 240);
                    ScrollableMenu.showText(text, StringTable.text(570360089));
                    finalFlags = 1;
                    break;
                }
                case 33:
                    // the demo texts (loadResources fills them in demo mode), before Select leaves
                    ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY, 0, 0, 240);
                    ScrollableMenu.showText(GameContext.infoText + "\n\n" + GameContext.helpText + "\n\n"
                            + GameContext.footerText, GameContext.labelText);
                    finalFlags = 3;
                    break;
                case 34: {
                    // Every '|' in the credits text becomes a line break, and the Back history is
                    // dropped.
                    SoundManager.stopMusic();
                    String r = "|";
                    r = MessageFormatter.format(GameContext.creditsText, r, "\n");
                    ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY, 0, 0, 240);
                    ScrollableMenu.showText(r, null);
                    stackTop = 0;
                    finalFlags = 1;
                    break;
                }
                case 36: {
                    // '|' becomes a line break, then the placeholder %0s is replaced with
                    // menuInput.
                    String r = StringTable.text(570360419);
                    r = MessageFormatter.format(r, "|", "\n");
                    Object rows = null;
                    r = MessageFormatter.format(r, "%0s", menuInput);
                    ScrollableMenu.setBounds(GameContext.centerX, GameContext.centerY, 0, 0, 240);
                    ScrollableMenu.showText(r, null);
                    break;
                }
                case 37:
                case 39:
                    // Hides the menu, drops the history and saves the game unless a reload is
                    // pending.
                    ScrollableMenu.ready = false;
                    stackTop = 0;
                    if (!GameEngine.needsReload) {
                        GameEngine.saveGame();
                    }
                    break;
                case 40:
                    // Restarts the loading bar from 0 and sets resumeFromPause, so state 19 reuses
                    // the menu built at target 94.
                    GameEngine.sceneChanged = true;
                    GameEngine.onEnterState(19);
                    BattleStats.restoreFighter();
                    KeyState.setState(0);
                    ScrollableMenu.scrollTarget = 0;
                    ScrollableMenu.scrollPosition = 0;
                    resumeFromPause = true;
                    stackTop = 0;
                    break;
            }
            // Whenever saved states exist, 2 is added to the flags passed to KeyState.setState, on
            // top of whatever the entry case chose.
            if (stackTop > 0) {
                finalFlags |= 2;
            }
            KeyState.setState(finalFlags);
            ScrollableMenu.painted = true;
            GameContext.repaintRequested = true;
        }
        // A pop requested by routing (state 25) is carried out by a second call, which also runs
        // its own exit and entry steps. The return skips storing 1 as a state.
        if (s == 1) {
            handleState(s);
            return;
        }
        state = s;
    }

    /**
     * Draws the current screen. States of 100 and above are drawn by GameEngine, then the menu and
     * the script layer (op 2) go on top. State 40 returns early, so its loading bar is drawn
     * without the menu.
     */
    public static void paint(Graphics g) {
        if (state < 100) {
            switch (state) {
                case 2:
                case 4:
                case 6:
                    Background.drawBackdrop(g);
                    Background.fill(g, 0x151C4C);
                    g.setColor(0xFFFFFF);
                    // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the placeholder text is
                    // centred horizontally at mid-height.
                    g.drawString("...", GameContext.centerX, GameContext.screenHeight / 2, 17);
                    break;
                case 10:
                case 11:
                case 12:
                    // Requests another repaint every frame, so the animation keeps running.
                    GameContext.repaintRequested = true;
                    if (currentImage != null) {
                        currentImage.draw(g, drawX, drawY);
                    }
                    break;
                case 13:
                    GameContext.repaintRequested = true;
                    if (!"true".equals(((MIDlet) GameContext.midlet)
                            .getAppProperty("Glu-Skip-Sound-And-GluLogo"))) {
                        splashImage.draw(g, logoX, logoY);
                    }
                    break;
                case 14: {
                    GameContext.repaintRequested = true;
                    g.setColor(0);
                    splashImage.draw(g, logoX, logoY);
                    // Multiplication binds tighter than the shift, so this is logo height *
                    // animTick * 4 / 30000 + 1 lines per band. A 60-pixel logo at 500 ms gives 5
                    // lines in each of ten 6-pixel bands, and at 1000 ms it gives 9. The black
                    // lines wipe the logo band by band.
                    int lineH = (splashImage.getHeight() * animTick << 2) / 1000 / 10 / 3 + 1;
                    for (int col = 0; col < 10; col++) {
                        int w = splashImage.getWidth();
                        int top = drawY + splashImage.getHeight() * col / 10;
                        for (int line = 0; line < lineH; line++) {
                            g.drawLine(drawX, top + line, drawX + w, top + line);
                        }
                    }
                    break;
                }
                case 40: {
                    // The bar is centerX wide. Its fill is the inner width times scrollPosition /
                    // 100, and it is full once the position passes 80. With centerX 120 and
                    // position 50, the fill is 116 * 50 / 100 = 58 pixels.
                    Background.fill(g, 0x151C4C);
                    int barWidth = GameContext.centerX;
                    int barLeft = GameContext.centerX - barWidth / 2;
                    int barTop = GameContext.centerY - 5;
                    g.setColor(0x151C4C);
                    g.fillRect(barLeft, barTop, barWidth - 1, 9);
                    g.setColor(0xF2B700);
                    g.drawRect(barLeft, barTop, barWidth - 1, 9);
                    if (ScrollableMenu.scrollPosition > 80) {
                        g.fillRect(barLeft + 2, barTop + 2, barWidth - 4, 6);
                    } else {
                        g.fillRect(barLeft + 2, barTop + 2, (barWidth - 4) * ScrollableMenu.scrollPosition / 100, 6);
                    }
                    GameEngine.smallFont.drawText(
                            g, StringTable.text(570360126),
                            GameContext.centerX,
                            GameContext.centerY - 10,
                            33);
                    // The bar position only moves here, 5 units per painted frame, and is clamped
                    // to the target. update's state 40 waits for this, so progress depends on
                    // paint calls.
                    if (ScrollableMenu.scrollPosition < ScrollableMenu.scrollTarget
                            && (ScrollableMenu.scrollPosition += 5) > ScrollableMenu.scrollTarget) {
                        ScrollableMenu.scrollPosition = ScrollableMenu.scrollTarget;
                    }
                    return;
                }
            }
        } else {
            GameEngine.paintScreen(g);
        }
        ScrollableMenu.paint(g);
        if (script != null) {
            ScriptRunner.run(0, 2, new Object[] { g }, script);
        }
    }

    /**
     * Saves the current state with the cursor in the high 16 bits. It reads script row 1, so
     * script must be non-null when it is called.
     */
    public static void pushState() {
        stateStack[stackTop++] = state | (((int[]) script[1])[3] << 16); // push: state low, selection high
    }

    /**
     * The argument picks which flag to flip: false flips musicOn, true flips sfxOn, and the other
     * flag is kept. Turning sfx on resumes music. Flipping music off stops it, and flipping it on
     * plays the sample only when pauseTimer shows more than 1000 ms since the last one; the timer
     * is then reset.
     */
    private static void applySoundSetting(boolean newSfxOn) {
        boolean wasMusicOn = SoundManager.musicOn;
        boolean wasSfxOn = SoundManager.sfxOn;
        SoundManager.musicOn = !newSfxOn && !wasMusicOn || newSfxOn & wasMusicOn;
        SoundManager.sfxOn = newSfxOn && !wasSfxOn || !newSfxOn & wasSfxOn;
        if (newSfxOn && !wasSfxOn) {
            SoundManager.resumeMusic();
        } else if (!newSfxOn) {
            if (wasMusicOn) {
                SoundManager.stopMusic();
            } else if (Math.abs(pauseTimer) > 1000) {
                pauseTimer = 0;
                SoundManager.playSound(184550095, false);
            }
        }
    }
    
    /**
     * Sends the panel geometry and item style to ScriptRunner op 1 along with the current script.
     * Every caller here does this just before replacing script with a new op 0 result and ignores
     * the return value.
     */
    private static Object[] buildMenuPanel(int centerX, int y, int width, int height, int itemStyle) {
        return ScriptRunner.run(0, 1, new Object[] { new int[] { centerX, y, width, height, itemStyle } }, script);
    }
    
    private static void showMenu(int flags, int selection) {
        // Only the first of the three sound items is set in the mask. The style -5 makes
        // resolveTexts append on/off words to the first two labels.
        int mask = BitMasks.pack(new boolean[] { true, false, false });
        buildMenuPanel(GameContext.centerX, GameContext.centerY, 2 * GameContext.screenWidth / 3, 0, 176);
        script = ScriptRunner.run(0, 0,
                new Object[] { new int[] { 570360563, 570360277, 570360501 },
                               new int[] { mask, mask, -5, selection },
                               null }, null);
    }

    /**
     * Loads the post-loading frames while update's state 13 shows progress. Each loaded sprite
     * raises loadedCount, measured against a fixed total of 44. The spare last slot gets the large
     * splash image; if creating it throws, the slot stays null. Afterwards the credits text is
     * set, and under flag 2 the demo texts are filled in where still null.
     */
    public static void loadResources() {
        Pacer.pace(20L);
        int[] imageIds = StringTable.getIntArray(621478154);
        int[] resIds = StringTable.getIntArray(621478144);
        totalLoadCount = 44;
        loadedCount = 0;
        StringTable.load(imageIds);
        // The loading flag of StringTable is set only while the sprites are being created.
        StringTable.loading = true;
        splashFrames = new Sprite[resIds.length + 1];
        for (int i1 = 0; i1 < resIds.length; i1++) {
            splashFrames[i1] = new Sprite(StringTable.loadResource(resIds[i1]));
            loadedCount++;
            Pacer.pace(20L);
        }
        try {
            splashFrames[splashFrames.length - 1] = new Sprite(
                    Image.createImage("/splash_large.png"));
        } catch (Exception ex) {
        }
        StringTable.loading = false;
        GameContext.creditsText = StringTable.text(570360653);
        if (GameContext.flags[2]) {
            if (GameContext.headline == null) {
                GameContext.headline = StringTable.text(570360741);
            }
            if (GameContext.infoText == null) {
                GameContext.infoText = StringTable.text(570360146);
            }
            if (GameContext.helpText == null) {
                GameContext.helpText = StringTable.text(570360789);
            }
            if (GameContext.labelText == null) {
                GameContext.labelText = StringTable.text(570360293);
            }
            if (GameContext.footerText == null) {
                GameContext.footerText = StringTable.text(570360489);
            }
        }
    }

    public static Object[] resolveTexts(int id, int op, Object[] rows) {
        // Op 0 returns one display string per label key, and op 1 returns the two header strings
        // from row 5, or null when that row is null. Any other op returns null.
        if (op == 0) {
            int drawFlags = ((int[]) rows[1])[2];
            int[] keys = (int[]) rows[0];
            String[] texts = new String[keys.length];
            for (int i = 0; i < texts.length; i++) {
                String text = null;
                // Style -1 takes texts by index from StringTable.cachedTexts. Style -5 builds the
                // first two sound items as a label plus the on or off word for musicOn and sfxOn.
                // Any item still without text falls back to its key.
                if (drawFlags == -1) {
                    text = StringTable.cachedTexts[i];
                } else if (drawFlags == -5) {
                    if (i == 0) {
                        text = StringTable.text(570360563)
                                + " "
                                + (SoundManager.musicOn ? StringTable
                                        .text(570360797) : StringTable
                                        .text(570360099));
                    } else if (i == 1) {
                        text = StringTable.text(570360277)
                                + " "
                                + (SoundManager.sfxOn ? StringTable
                                                .text(570360797) : StringTable
                                                .text(570360099));
                    }
                }
                if (text == null) {
                    int k = keys[i];
                    // Non-negative keys come from StringTable, and a negative key -k takes
                    // menuTexts[k]; -2, for example, reads menuTexts[2], the dialog's second line.
                    text = k >= 0 ? StringTable.text(k) : menuTexts[-k];
                }
                texts[i] = text;
            }
            return texts;
        } else if (op == 1) {
            int[] keyRow = (int[]) rows[5];
            if (keyRow == null) {
                return null;
            }
            int k1 = keyRow[0];
            int k2 = keyRow[1];
            String r1 = k1 >= 0 ? StringTable.text(k1) : menuTexts[-k1];
            String r2 = k2 >= 0 ? StringTable.text(k2) : menuTexts[-k2];
            return new String[] { r1, r2 };
        } else {
            return null;
        }
    }
}
