/*
 * Draws the battle HUD from static state: two footer rows (the opponent's above, the player's at
 * the bottom), each with a portrait, four stat bars and four piece slots, plus board markers, move
 * arrows, a fill bar and count animations. Draw helpers queue numbers into entries through
 * recordEntry, and drawHud prints them later in one pass. advance(delta) moves animation timers
 * according to GameEngine.gameState, and the draw methods only read that state. The load* and
 * init* methods create sprites and acquire AnimationCache sets. createBuffer then runs reset,
 * which reads fillBar, levelSprite, footerSprite, countBars and panels, so those must exist first.
 * release gives the sets back and drops the references.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PanelData {
	
	/**
	 * Resource ids for cachedIcons, matched by index; loadAllSprites loads entry i into
	 * cachedIcons[i], so both arrays must keep the same length of 15.
	 */
	public static final int[] iconIds = {
			33554995, 33555099, 33555338, 33555383, 33555578, 33554964, 33554826, 33555090,
			33555309, 33555190, 33555121, 33555057, 33555058, 33555059, 33554970
	};
	
	public static final int[] tierIndex = {
			0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12, 13, 14
	};
	
	/**
	 * Filled only by loadAllSprites and emptied by releaseIcons or unloadAllSprites; between those
	 * calls every entry is null.
	 */
	public static Sprite[] cachedIcons = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};
	/**
	 * One resource id per pieceSprites index (33 entries), always reached through pieceTypeMap,
	 * never by a raw piece type.
	 */
	private static final int[] pieceImageIds = {
			33555339, 33554819, 33555539, 33555586, 33555434, 33555433, 33555436, 33555435,
			33555438, 33555437, 33555440, 33555439, 33555441, 33555017, 33555015, 33555016,
			33555018, 33554756, 33554754, 33554755, 33554759, 33554760, 33554757, 33554758,
			33554778, 33554779, 33554728, 33554731, 33554732, 33554729, 33554730, 33554733,
			33554734
	};

	/**
	 * One row per slot group from pieceSlot (0..3): the first two values are the
	 * AnimationCache/Animation arguments, the third is the animation index passed to setAnimation.
	 */
	private static final int[][] slotTable = {
		{ 1, 0, 0},
		{ 1, 0, 2},
		{ 1, 0, 1},
		{ 1, 0, 3},
	};
	
	/**
	 * Created lazily by initSlotBars, one per group, and shared by every piece type in that group;
	 * stays null for groups no slot uses.
	 */
	private static Animation[] slotBars = { null, null, null, null };
	
	/**
	 * Indexed by pieceTypeMap output; an entry is non-null only after loadPieceSprites or
	 * loadAllSprites has loaded it.
	 */
	public static Sprite[] pieceSprites = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };
	/**
	 * Maps piece types 0..19 to a slot group in runs of five, e.g. type 7 gives group 1; any type
	 * above 19 throws ArrayIndexOutOfBoundsException here.
	 */
	private static int[] pieceSlot = {
			0, 0, 0, 0, 0,
			1, 1, 1, 1, 1,
			2, 2, 2, 2, 2,
			3, 3, 3, 3, 3
	};
	/**
	 * Piece type to sprite index: types 0..19 collapse in runs of five onto 0..3, and types 20..48
	 * map one-to-one onto 4..32, e.g. type 12 gives 2 and type 25 gives 9.
	 */
	public static final int[] pieceTypeMap = {
			0, 0, 0, 0, 0,
			1, 1, 1, 1, 1,
			2, 2, 2, 2, 2,
			3, 3, 3, 3, 3,
			4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
			19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32
	};
	/**
	 * Sentinel in slotState meaning no flash is pending for that slot.
	 */
	private static byte noSlot = -1;
	/**
	 * Per player slot flash state: 0 draws slotFrameActive for one frame, 1 draws slotFrame for
	 * one frame and then returns to noSlot; advance sets 0 when a piece becomes ready.
	 */
	private static byte[] slotState = new byte[4];
	
	private static Sprite labelA;
	private static Sprite labelB;
	private static Sprite cursorSprite;
	private static Sprite cursorSpriteB;
	public static Sprite  titleSprite;
	public static Sprite footerSprite;
	private static Sprite panelSprite;
	public static Sprite slotFrame;
	private static Sprite slotFrameActive;
	private static Sprite slotEmpty;
	private static Sprite slotLocked;
	private static Sprite slotNumbers[];
	private static Sprite[] statSprites;
	private static Sprite[] statSpritesAlt;
	public static Sprite levelSprite;
	private static Sprite levelSpriteB;
	private static Sprite valueLabel;

	/**
	 * Nine rows of (cache argument, cache argument, animation index); countBars and countValues
	 * are sized from this table, but the loops elsewhere hard-code indices 0..8.
	 */
	private static int[][] countSpecs = {
			{  0, 0, 5 },
			{  0, 0, 5 },
			{  0, 0, 0 },
			{  0, 0, 4 },
			{  0, 0, 3 },
			{  0, 0, 2 },
			{  0, 0, 1 },
			{  0, 0, 7 },
			{  0, 0, 6 }
	};

	private static Animation[] countBars;
	/**
	 * Elapsed time for each count animation; a value at or above its bar's duration counts as
	 * finished, and drawCount stops painting it.
	 */
	private static int[] countValues;

	private static Animation arrowBar;
	/**
	 * Accumulated only in states 1 and 20, then replayed into arrowBar from a reset so the arrow
	 * frame matches the total elapsed time.
	 */
	private static int fillTicks;
	private static int fillTotal;
	private static Animation timerBarA;
	private static Animation timerBarB;

	/**
	 * Portrait animation arguments for indices 0..3; panelFrameB holds {idle, reaction} animation
	 * indices for the same entries.
	 */
	public static final int[][] panelPosA = {{12, 0}, {10, 0}, {14, 0}, {16, 0}};
	public static final int[][] panelFrameB = {{0, 1},{0, 1},{0, 1},{0, 1}};
	
	/**
	 * Portrait animation arguments for 23 characters indexed by hero or opponentCharacter;
	 * panelFrameA, row for row, gives the {idle, reaction} animation indices.
	 */
	public static final int[][] panelPosB = {
			{11, 0},
			{ 9, 0},
			{13, 0},
			{15, 0},
			{17, 0},
			{20, 0},
			{18, 0},
			{21, 0},
			{27, 0},
			{19, 0},
			{26, 0},
			{23, 0},
			{24, 0},
			{22, 0},
			{30, 0},
			{28, 0},
			{29, 0},
			{12, 0},
			{10, 0},
			{14, 0},
			{16, 0},
			{25, 0},
			{31, 0},
	};

	public static final int[][] panelFrameA = {
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
			{0, 1},
	};
	
	/**
	 * panels[0] is the player's portrait and panels[1] the opponent's; initPanelA allocates the
	 * array, so it must run before initPanelB.
	 */
	public static Animation[] panels;

	private static Animation fillBar;
	/**
	 * Fill progress from 0 to fillBar's duration; fillY is interpolated from it between fillYStart
	 * and fillYBase, and fillX is set by layoutFill.
	 */
	private static int fillValue;
	private static int fillX;
	private static int fillY;
	private static int fillYBase;
	private static int fillYStart;
	/**
	 * Pixel origin of the board grid, computed in reset; each cell is 24 px, so cell (col,row) is
	 * centred at boardX+col*24+12, boardY+row*24+12.
	 */
	public static int boardX;
	public static int boardY;
	public static Image buffer;

	/**
	 * -1 means no highlight; otherwise the elapsed time of the active slot-group animation,
	 * counted up in state 11.
	 */
	private static int pendingCount;
	/**
	 * Row for the state-11 highlight: 0 selects the player's lower row, any other value the
	 * opponent's upper row.
	 */
	private static int selectedLevel;
	private static int panelY;
	/**
	 * Remaining time of a portrait's reaction animation; 0 means the portrait is idling.
	 */
	private static int timerA;
	private static int timerB;

	/**
	 * Last seen ready flag per player slot, so the slotState flash starts only on the change to
	 * ready, not on every tick.
	 */
	private static boolean[] slotHasPiece = new boolean[4];

	/**
	 * True only for piece types whose Pieces.getCategory is 0, 5, 10 or 15; initSlotBars uses it
	 * to decide which slots need a slot-group animation.
	 */
	private static boolean isBlankType(int type) {
		int cat = Pieces.getCategory(type);
		if (cat != 0 && cat != 5 && cat != 15 && cat != 10) return false;
		return true;
	}

	/**
	 * Each row is {x, y, anchor, value}. The table holds 38 rows, so more than 38 recordEntry
	 * calls without entryCount going back to zero throw ArrayIndexOutOfBoundsException.
	 */
	public static int entryCount;
	private static int[][] entries = new int[38][4];
	private static String titleText;
	private static String labelTextA;
	private static String labelTextB;

	/**
	 * Appends one number for drawHud to print later, so numbers are drawn after the sprites and
	 * sit on top of them.
	 */
	private static void recordEntry(int value, int x, int y, int anchor) {
		entries[entryCount][0] = x;
		entries[entryCount][1] = y;
		entries[entryCount][2] = anchor;
		entries[entryCount][3] = value;
		entryCount++;
	}

	/**
	 * Lays out the four stat rows inside panelSprite's area, 5 px in from each edge, with spacing
	 * a quarter of the inner height. With a panel height of 60 and footerY 200: yStart 145, yEnd
	 * 195, spacing 12, rows at 151, 163, 175 and 187. Each alt sprite is cropped to
	 * width*progress[i+2]/charData[i+6]; with width 40, progress 3 and maximum 8 it is 15 px wide.
	 * A zero maximum throws ArithmeticException.
	 */
	private static void drawStats(Graphics g, int footerY, short[] charData, short[] progress) {
		int x = GameContext.screenWidth - panelSprite.getWidth() + 5;
		int yEnd = footerY - 5;
		int yStart = footerY - panelSprite.getHeight() + 5;
		int spacing = (yEnd - yStart) >> 2;
		int curY = yStart + (spacing >> 1);
		int i = 0;
		for (; i < statSprites.length; i++) {
			GameEngine.drawSprite(statSprites[i], x, curY, 6);
			GameEngine.drawSpriteAt(statSpritesAlt[i], (statSpritesAlt[i].getWidth() * progress[i + 2]) / charData[i + 6], statSpritesAlt[i].getHeight(), x + (statSprites[i].getWidth() - statSpritesAlt[i].getWidth()) / 2, curY, 6);
			recordEntry(progress[i + 2], GameContext.screenWidth - 5, curY, Graphics.RIGHT|Graphics.VCENTER);
			curY += spacing;
		}
	}

	/**
	 * Tiles footerSprite in 28 px steps, centred on centerX, using enough tiles to cover the
	 * screen width. A width of 240 gives 8 tiles with remainder 16, so 9 tiles (252 px), and with
	 * centerX 120 the first tile starts at -6.
	 */
	private static void drawFooter(Graphics g, int y) {
		int tileCount = (GameContext.screenWidth / 28) + ((GameContext.screenWidth % 28) != 0 ? 1 : 0);
		int startX = GameContext.centerX - ((tileCount * 28) >> 1);
		int i = 0;
		for (; i < tileCount; i++) {
			GameEngine.drawSprite(footerSprite, startX, y, Graphics.LEFT|Graphics.BOTTOM);
			startX += 28;
		}
	}

	/**
	 * Splits the width between x=58 and panelSprite into four equal columns. With width 240 and a
	 * panel width of 80, usable is 102, slotW is 25 and the centres are 70, 95, 120 and 145. The
	 * first charData[18] columns show slot contents and the rest show slotLocked. y is the top of
	 * the number column, and the piece is drawn half a frame height above it.
	 */
	private static void drawSlots(Graphics g, int footerY, short[] charData, byte[] slots, boolean showFrames) {
		int usableWidth = GameContext.screenWidth - panelSprite.getWidth() - 58;
		int slotW = usableWidth >> 2;
		int x = 58 + (slotW >> 1);
		int y = (footerY - 3) - (statSprites[0].getHeight() << 1);
		int i = 0;
		for (; i < charData[18]; i++) {
			if (slots[i] != -1) {
				if (showFrames) {
					// A pending flash plays over two draws: the active frame, then the normal
					// frame, after which the slot falls back to the steady display below.
					if (slotState[i] != noSlot) {
						if (slotState[i] == 0) {
							GameEngine.drawSprite(slotFrameActive, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
							slotState[i]++;
						} else if (slotState[i] == 1) {
							GameEngine.drawSprite(slotFrame, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
							slotState[i] = noSlot;
						}
					} else {
						// Steady display: a ready piece gets slotFrame and any other piece gets
						// slotEmpty as its background.
						if (Pieces.isReady(slots[i]))
							GameEngine.drawSprite(slotFrame, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
						else
							GameEngine.drawSprite(slotEmpty, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
					}
				} else
					GameEngine.drawSprite(slotEmpty, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);

				// Depends on loadPieceSprites having loaded this type's sprite index; otherwise a
				// null sprite reaches drawSprite.
				int slotIdx = pieceTypeMap[slots[i]];
				GameEngine.drawSprite(pieceSprites[slotIdx], x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
				PieceRenderer.drawOverlay(g, slots[i], 0, x, y - (slotFrame.getHeight() >> 1));
				if (showFrames) {
					// Only the player's row (showFrames) shows charge values; -1 means the piece
					// has none and nothing is queued.
					int descIdx = Pieces.getChargeValue(slots[i]);
					if (-1 != descIdx)
						recordEntry(descIdx, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
				}
				// Stats 0..3 that are non-zero stack downward, one slotNumbers height plus 1 px
				// apart, so zero stats leave no gap; each value is queued at its label's vertical
				// centre.
				int activeCount = 0;
				for (int j = 0; j <= 3; j++) {
					if (Pieces.pieceStats[slots[i]][j] != 0) {
						int lx = y + 1 + activeCount * (slotNumbers[0].getHeight() + 1);
						GameEngine.drawSprite(slotNumbers[j], x, lx, Graphics.HCENTER|Graphics.TOP);
						lx += (slotNumbers[0].getHeight() >> 1);
						recordEntry(Pieces.pieceStats[slots[i]][j], x, lx, Graphics.HCENTER|Graphics.VCENTER);
						activeCount++;
					}
				}
			} else
				GameEngine.drawSprite(slotEmpty, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
			x += slotW;
		}
		// i carries on from the loop above, so only the columns from charData[18] up to 4 are
		// drawn locked.
		for (; i < 4; i++) {
			GameEngine.drawSprite(slotLocked, x, y - (slotFrame.getHeight() >> 1), Graphics.HCENTER|Graphics.VCENTER);
			x += slotW;
		}
	}
	
	/**
	 * Draws the top strip, whose bottom edge is 74 px (21+53) above the screen bottom, with
	 * titleSprite placed just right of levelSprite.
	 */
	public static void drawTop(Graphics g) {
		int topY = GameContext.screenHeight - 21 - 53;
		GameEngine.drawSprite(levelSprite, 0, topY, Graphics.LEFT|Graphics.BOTTOM);
		GameEngine.drawSprite(levelSpriteB, GameContext.screenWidth, topY, Graphics.BOTTOM|Graphics.RIGHT);
		GameEngine.drawSprite(titleSprite, levelSprite.getWidth(), topY, Graphics.BOTTOM|Graphics.LEFT);
	}
	
	/**
	 * Draws the opponent's row first, its bottom edge sitting a titleSprite height above the top
	 * strip (192 px when titleSprite is null), and then the player's row 21 px above the screen
	 * bottom. Cursor and panel sprites are centred 26 px above each row's bottom. Only the
	 * player's slots pass showFrames, so flashes and charge numbers appear only there.
	 */
	public static void drawPanels(Graphics g) {
		int footerBaseY;
		int footerY;
		footerBaseY = GameContext.screenHeight - 21 - 53 - (titleSprite == null ? 192 : titleSprite.getHeight());
		footerY = footerBaseY - 26;
		drawFooter(g, footerBaseY);
		GameEngine.drawSprite(cursorSprite, 20, footerY, Graphics.HCENTER|Graphics.VCENTER);
		GameEngine.drawSprite(panelSprite, GameContext.screenWidth, footerY, Graphics.VCENTER|Graphics.RIGHT);
		drawStats(g, footerBaseY, BattleStats.opponentParams, BattleStats.opponentValues);
		drawSlots(g, footerBaseY, BattleStats.opponentParams, Pieces.opponentSlots, false);
		footerBaseY = GameContext.screenHeight - 21;
		footerY = footerBaseY - 26;
		drawFooter(g, footerBaseY);
		GameEngine.drawSprite(cursorSpriteB, 20, footerY, Graphics.HCENTER|Graphics.VCENTER);
		GameEngine.drawSprite(panelSprite, GameContext.screenWidth, footerY, Graphics.VCENTER|Graphics.RIGHT);
		drawStats(g, footerBaseY, BattleStats.params, BattleStats.playerValues);
		drawSlots(g, footerBaseY, BattleStats.params, Pieces.playerSlots, true);
	}
	
	/**
	 * paintOverlay always runs. The cell marker is drawn only in states 0, 10, 18 and 20; for
	 * example cursorCell 0x23 centres it at boardX+84, boardY+60.
	 */
	public static void drawCursor(Graphics g) {
		GameEngine.paintOverlay(g);
		
		switch (GameEngine.gameState) {
		default:
			return;
			
		case 0:
		case 10:
		case 18:
		case 20:
			break;
		}

		// State 20 shows the marker only while moveTimer is below 500, state 18 always, and state
		// 0 only outside selecting mode; tutorials never show it, and timerBarA or timerBarB is
		// chosen by whose turn it is.
		if (!GameEngine.isTutorial && ((GameEngine.gameState == 20 && GameEngine.moveTimer < 500) || GameEngine.gameState == 18 || (GameEngine.gameState == 0 && !GameEngine.selectingMode))) {

			// a cell index keeps the column in its low nibble and the row above it
			if (GameEngine.playerTurn)
				timerBarA.paintAt(g, (boardX + ((GameBoard.cursorCell & 0xf) * 24) + 12), (boardY + ((GameBoard.cursorCell >>> 4) * 24) + 12));
			else
				timerBarB.paintAt(g, (boardX + ((GameBoard.cursorCell & 0xf) * 24) + 12), (boardY + ((GameBoard.cursorCell >>> 4) * 24) + 12));

			return;
		}
	}
	
	public static void drawHud(Graphics g) {
		int i = 0;
		
		// Flushes the numbers queued by drawStats and drawSlots, printing "~" when the recorded
		// value is -1.
		for (; i < entryCount; i++) {
			if (entries[i][3] != -1) {
				GameEngine.bigFont.drawText(g, "" + entries[i][3], entries[i][0], entries[i][1], entries[i][2]);
			} else {
				GameEngine.bigFont.drawText(g, "~", entries[i][0], entries[i][1], entries[i][2]);
			}
		}
		
		// While a reaction timer runs, the portrait is rewound and advanced to duration minus
		// remaining time, e.g. duration 600 with 150 left shows the frame at 450.
		int objectYBase = GameContext.screenHeight - 21 - 38;
		int partyYBase = GameContext.screenHeight - 21 - 53 - (titleSprite == null ? 192 : titleSprite.getHeight()) - 38;
		if (timerA > 0) {
			panels[0].reset();
			panels[0].advance(panels[0].getDuration() - timerA);
		}
		panels[0].paintAt(g, 20, objectYBase);
		if (timerB > 0) {
			panels[1].reset();
			panels[1].advance(panels[1].getDuration() - timerB);
		}
		panels[1].paintAt(g, 20, partyYBase);

		// Repeats drawSlots' column geometry for the player's row (footer at screenHeight-21) to
		// centre timerBarA on Pieces.selectedSlot.
		if (GameEngine.selectingMode) {
			int usableWidth = GameContext.screenWidth - panelSprite.getWidth() - 58;
			int slotW = usableWidth >> 2;
			int x = 58 + (slotW >> 1);
			int y = (GameContext.screenHeight - 21 - 3) - (statSprites[0].getHeight() << 1);
			x += slotW * Pieces.selectedSlot;
			y -= slotFrame.getHeight() >> 1;
			timerBarA.paintAt(g, x, y);
		}

		// Scales the opponent's value to a 45 px bar. A non-zero value always shows at least 1 px
		// (1 of 100 gives 0, raised to 1), and a value above the maximum that lands on 45 is drawn
		// as 44, so a full bar appears only when the value equals the maximum.
		int partyBarWidth = ((BattleStats.opponentValues[0] * 45) / BattleStats.opponentParams[1]);
		if (BattleStats.opponentValues[0] != 0) {
			if (partyBarWidth == 0)
				partyBarWidth = 1;
			if (BattleStats.opponentValues[0] != BattleStats.opponentParams[1] && partyBarWidth == 45)
				partyBarWidth = 44;
		}
		int YPadding = 0;
		// Centres the opponent's bar half a labelA height above the stack of overlay, footer and
		// title heights, measured up from the screen bottom.
		int partyTop = (GameContext.screenHeight - GameStateMachine.overlayImage.getHeight() - footerSprite.getHeight() - titleSprite.getHeight()) - (labelA.getHeight() / 2);
		labelA.draw(g, -2, partyTop, Graphics.LEFT|Graphics.VCENTER);
		// Centres the 45 px bar inside labelA; the number starts and valueLabel ends at
		// partyBarX+22, so the two meet at that point.
		int partyBarX = (-2 + ((labelA.getWidth() - 45) >> 1));
		labelB.drawRegion(g, 0, 0, partyBarWidth, labelB.getHeight(), partyBarX, partyTop, Graphics.LEFT|Graphics.VCENTER);
		GameEngine.bigFont.drawText(g, "" + BattleStats.opponentValues[0], partyBarX + 22, partyTop, Graphics.LEFT|Graphics.VCENTER);
		valueLabel.draw(g, partyBarX + 22, partyTop, Graphics.RIGHT|Graphics.VCENTER);

		// The player's bar uses the same geometry, 6 px up from the bottom row line, and its width
		// is not clamped the way the opponent's is.
		partyTop = GameContext.screenHeight - 21;
		YPadding = 6;
		labelA.draw(g, -2, partyTop - YPadding, Graphics.LEFT|Graphics.VCENTER);
		int objectBarWidth = (BattleStats.playerValues[0] * 45) / BattleStats.params[1];
		partyBarX = (-2 + ((labelA.getWidth() - 45) >> 1));
		labelB.drawRegion(g, 0, 0, objectBarWidth, labelB.getHeight(), partyBarX, partyTop - YPadding, Graphics.LEFT|Graphics.VCENTER);
		valueLabel.draw(g, partyBarX + 22, partyTop - YPadding, Graphics.RIGHT|Graphics.VCENTER);
		GameEngine.bigFont.drawText(g, "" + BattleStats.playerValues[0], partyBarX + 22, partyTop - YPadding, Graphics.LEFT|Graphics.VCENTER);
		// titleText is loaded by initArrow and is drawn at three quarters of the screen width,
		// along the bottom edge.
		GameEngine.tinyFont.drawText(g, "" + titleText + ": " + BattleStats.getStat(14), GameContext.centerX + (GameContext.centerX >> 1), GameContext.screenHeight + 3, Graphics.LEFT|Graphics.BOTTOM);
		
		// In state 11 the active piece's group animation is rebuilt at pendingCount and painted on
		// the row that setHighlight selected, 26 px above that row's bottom.
		if (GameEngine.gameState == 11) {

			if (selectedLevel == 0) {
				panelY = GameContext.screenHeight - 21;
			} else {
				panelY = GameContext.screenHeight - 21 - 53 - (titleSprite == null ? 192 : titleSprite.getHeight());
			}
			panelY -= 26;

			int s = pieceSlot[Pieces.activePiece];

			slotBars[s].reset();
			slotBars[s].advance(pendingCount);
			slotBars[s].paintAt(g, 20, panelY);
		}
		
		// Painted wherever stepFill or layoutFill last positioned it.
		fillBar.paint(g);
	}
	
	public static void drawLabels(Graphics g) {
		// Stat 12 is shown plus one, while stat 11 is shown as stored.
		GameEngine.tinyFont.drawText(g, "" + labelTextA + ": " + BattleStats.getStat(11), GameContext.centerX, GameContext.screenHeight + 3, Graphics.HCENTER|Graphics.BOTTOM);
		GameEngine.tinyFont.drawText(g, "" + labelTextB + ": " + (1 + BattleStats.getStat(12)), (GameContext.centerX >> 1) - 10, GameContext.screenHeight + 3, Graphics.HCENTER|Graphics.BOTTOM);
	}

	/**
	 * Draws arrows 19 px from the centre of pendingCell (column in the low nibble, row above it),
	 * only toward neighbours that lie inside GameBoard.rows by GameBoard.cols.
	 */
	public static void drawArrows(Graphics g) {
		int x = GameBoard.pendingCell & 0xf;
		int y = GameBoard.pendingCell >>> 4;
		int objectX = boardX + (x * 24) + 12;
		int objectY = boardY + (y * 24) + 12;

		if (y > 0) {
			arrowBar.setTransform(0);
			arrowBar.paintAt(g, objectX, objectY - 19);
		}

		if (y < GameBoard.rows - 1) {
			arrowBar.setTransform(3);
			arrowBar.paintAt(g, objectX, objectY + 19);
		}

		if (x > 0) {
			arrowBar.setTransform(6);
			arrowBar.paintAt(g, objectX - 19, objectY);
		}

		if (x < GameBoard.cols - 1) {
			arrowBar.setTransform(5);
			arrowBar.paintAt(g, objectX + 19, objectY);
		}
	}

	/**
	 * -1 cancels the highlight and leaves selectedLevel unchanged; any other value restarts the
	 * count at 0 and picks the row.
	 */
	public static final void setHighlight(int slot) {
		if (slot == -1) {
			pendingCount = -1;
			return;
		} else
			pendingCount = 0;
		selectedLevel = slot;
	}

	/**
	 * Done when the highlight is cancelled or pendingCount has reached the full duration of the
	 * active piece's group animation.
	 */
	public static final boolean isHighlightDone() {
		if (pendingCount == -1)
			return true;
		int s = pieceSlot[Pieces.activePiece];
		if (pendingCount >= slotBars[s].getDuration()) {
			return true;
		}
		return false;
	}

	/**
	 * Per-tick update: state-specific animation progress first, then board markers, cursor bars,
	 * portrait reactions and slot readiness.
	 */
	public static void advance(int delta) {

		switch (GameEngine.gameState) {
		case 1:
		case 20:
			fillTicks += delta;
			fillTotal += delta;
			arrowBar.reset();
			arrowBar.advance(fillTicks);
			break;

		// Each unfinished count bar gains delta and is clamped to its duration, e.g. duration 300,
		// value 280 and delta 40 give 300; finished bars are left alone.
		case 5:
		case 8:
			for (int i = 0; i <= 8; i++) {
				if (countValues[i] < countBars[i].getDuration()) {
					countValues[i] += delta;
					if (countValues[i] > countBars[i].getDuration())
						countValues[i] = countBars[i].getDuration();
					countBars[i].reset();
					countBars[i].advance(countValues[i]);
				}
			}
			break;

		case 11: {
			pendingCount += delta;
			break;
		}

		default:
			break;
		}

		// Board markers animate in every state.
		for (int i = 0; i < GameBoard.markerSprites.length; i++)
			GameBoard.markerSprites[i].advance(delta);

		// The cursor timer bars advance only in states 10, 0 and 18, so they freeze elsewhere.
		switch (GameEngine.gameState) {
		case 10:
		case 0:
		case 18:
			timerBarA.advance(delta);
			timerBarB.advance(delta);
			break;
		default:
			break;
		}

		// When a reaction timer runs out, the portrait goes back to its looping idle animation;
		// with no timer running, the portrait just plays on.
		if (timerA > 0) {
			timerA -= delta;
			if (timerA <= 0) {
				timerA = 0;
				// The hero's frame table is chosen by the same params[15] test that reset uses.
				if (BattleStats.params[15] != 25)
					panels[0].playAnimation(panelFrameA[BattleStats.hero][0], true);
				else
					panels[0].playAnimation(panelFrameB[BattleStats.hero][0], true);
			}
		} else
			panels[0].advance(delta);

		if (timerB > 0) {
			timerB -= delta;
			if (timerB <= 0) {
				timerB = 0;
				panels[1].playAnimation(panelFrameA[BattleStats.opponentCharacter][0], true);
			}
		} else
			panels[1].advance(delta);
		
		// Starts a reaction when value 0 exceeds parameter 0 and none is running; the timer takes
		// the reaction's full duration, and the reaction fires again each time it ends while the
		// condition still holds.
		if (BattleStats.playerValues[0] > BattleStats.params[0] && timerA <= 0) {
			if (BattleStats.params[15] != 25)
				panels[0].setAnimation(panelFrameA[BattleStats.hero][1]);
			else
				panels[0].setAnimation(panelFrameB[BattleStats.hero][1]);
			timerA = panels[0].getDuration();
		}

		if (BattleStats.opponentValues[0] > BattleStats.opponentParams[0] && timerB <= 0) {
			panels[1].setAnimation(panelFrameA[BattleStats.opponentCharacter][1]);
			timerB = panels[1].getDuration();
		}

		// On a change to ready, slotState becomes 0 so drawSlots plays its two-frame flash. The
		// else belongs to the inner if, so a -1 slot leaves its flag untouched.
		for (int j=0; j<BattleStats.params[18]; j++) {
			if (Pieces.playerSlots[j] != -1)
			if (Pieces.isReady(Pieces.playerSlots[j])) {
				if (!slotHasPiece[j]) {
					slotHasPiece[j] = true;
					slotState[j] = 0;
				}
			} else {
				slotHasPiece[j] = false;
			}
		}
		
	}

	/**
	 * The direction comes from GameEngine.playerTurn: it fills toward the duration or drains toward 0. The
	 * up flag only picks which end counts as done. While PieceRenderer.busy is set, nothing moves
	 * and false is returned.
	 */
	public static boolean stepFill(int delta, boolean up) {
		if (PieceRenderer.busy)
			return false;
		if (GameEngine.playerTurn) {
			if (fillValue < fillBar.getDuration()) {
				fillValue += delta;
				if (fillValue > fillBar.getDuration())
					fillValue = fillBar.getDuration();
			}
		} else {
			if (fillValue > 0) {
				fillValue -= delta;
				if (fillValue < 0)
					fillValue = 0;
			}
		}
		// Linear interpolation: with fillYStart 100, fillYBase 180 and fillValue 50 of duration
		// 200, fillY = 100 + 80*50/200 = 120.
		fillY = fillYStart + (((fillYBase - fillYStart) * fillValue) / fillBar.getDuration());
		fillBar.reset();
		fillBar.advance(fillValue);
		fillBar.setPosition(fillX, fillY);
		if (up) {
			if (fillValue >= fillBar.getDuration())
				return true;
			return false;
		} else {
			if (fillValue <= 0)
				return true;
			return false;
		}
	}

	/**
	 * true parks the bar on its last frame at fillYBase, near the player's row; false parks it on
	 * its first frame at fillYStart, below the opponent's row. Both read Animation.frameBounds as
	 * left by the frame just set, and reset calls false and then true so both anchors are stored.
	 */
	private static void layoutFill(boolean cast) {

		if (cast) {
			fillBar.reset();
			fillBar.advance(fillBar.getDuration());
			fillBar.stop();
			fillY = fillYBase = (GameContext.screenHeight - 21 - 26 - 38) - (Animation.frameBounds[5] >> 1);
			fillX = Animation.frameBounds[4] >> 2;
			fillBar.setPosition(fillX, fillY);
		} else {
			fillBar.reset();
			fillBar.stop();
			fillY = fillYStart = (GameContext.screenHeight - 21 - 53 - (titleSprite == null ? 192 : titleSprite.getHeight())) - 26 + 38 + (Animation.frameBounds[5] >> 1);
			fillX = Animation.frameBounds[4] >> 2;
			fillBar.setPosition(fillX, fillY);
		}
	}

	/**
	 * Zero restarts that count animation: advance grows it in states 5 and 8, and drawCount paints
	 * it until it reaches its duration.
	 */
	public static void clearCount(int n) {
		countValues[n] = 0;
	}

	public static void clearAllCounts() {
		for (int i = 0; i < countValues.length; i++)
			countValues[i] = 0;
	}

	/**
	 * True once all nine count values have reached their durations; reset sets them there, so this
	 * holds until a clear.
	 */
	public static boolean allCountsFull() {
		for (int i = 0; i <= 8; i++)
			if (countValues[i] < countBars[i].getDuration())
				return false;
		return true;
	}

	/**
	 * Paints only while the count animation is unfinished.
	 */
	public static final void drawCount(Graphics g, int x, int y, int n) {
		if (countValues[n] < countBars[n].getDuration())
			countBars[n].paintAt(g, x, y);
	}

	public static void loadPanelSprites() {
		labelA = new Sprite(StringTable.loadResource(33555579), 1);
		labelB = new Sprite(StringTable.loadResource(33555356), 1);
		valueLabel = new Sprite(StringTable.loadResource(33555599), 1);
	}

	/**
	 * Creates each slot-group animation once for the player's first params[18] slots and for all
	 * opponent slots whose type passes isBlankType; the AnimationCache set is acquired only when a
	 * group is first created.
	 */
	public static void initSlotBars() {
		for (int i = 0; i < BattleStats.params[18]; i++) {
			if (!isBlankType(Pieces.playerSlots[i]))
				continue;
			int s = pieceSlot[ Pieces.playerSlots[i] ];
			if (null == slotBars[s]) {
				AnimationCache.acquire(slotTable[s][0], slotTable[s][1]);
				slotBars[s] = new Animation(slotTable[s][0], slotTable[s][1]);
				slotBars[s].setAnimation(slotTable[s][2]);
				slotBars[s].setLooping(true);
			}
		}
		for (int i = 0; i < Pieces.opponentSlots.length; i++) {
			if (!isBlankType(Pieces.opponentSlots[i]))
				continue;
			int s = pieceSlot[ Pieces.opponentSlots[i] ];
			if (null == slotBars[s]) {
				AnimationCache.acquire(slotTable[s][0], slotTable[s][1]);
				slotBars[s] = new Animation(slotTable[s][0], slotTable[s][1]);
				slotBars[s].setAnimation(slotTable[s][2]);
				slotBars[s].setLooping(true);
			}
		}
	}

	/**
	 * Builds the nine count animations as non-looping; they need AnimationCache sets held until
	 * release gives them back.
	 */
	public static void initSlots() {
		countBars = new Animation[countSpecs.length];
		countValues = new int[countSpecs.length];
		for (int i = 0; i <= 8; i++) {
			AnimationCache.acquire(countSpecs[i][0], countSpecs[i][1]);
			countBars[i] = new Animation(countSpecs[i][0], countSpecs[i][1]);
			countBars[i].setAnimation(countSpecs[i][2]);
			countBars[i].setLooping(false);
		}
	}
	
	/**
	 * Besides the arrow animation, loads titleText for drawHud.
	 */
	public static void initArrow() {
		AnimationCache.acquire(5, 0);
		arrowBar = new Animation(5, 0);
		arrowBar.setLooping(true);
		arrowBar.setAnimation(2);
		titleText = StringTable.text(570360268);
	}
	
	/**
	 * The player portrait uses panelPosB with panelFrameA when a continue is available, when
	 * params[15] is not 25 or when BoardState.loopDone is set; otherwise it uses panelPosA with
	 * panelFrameB. release repeats the same test.
	 */
	public static void initPanelA() {
		
		panels = new Animation[2];

		if (GameEngine.continueAvailable) {

			AnimationCache.acquire(panelPosB[BattleStats.hero][0], panelPosB[BattleStats.hero][1]);
			panels[0] = new Animation(panelPosB[BattleStats.hero][0], panelPosB[BattleStats.hero][1]);
			panels[0].playAnimation(panelFrameA[BattleStats.hero][0], true);

		} else if (BattleStats.params[15] != 25 || BoardState.loopDone) {

			AnimationCache.acquire(panelPosB[BattleStats.hero][0], panelPosB[BattleStats.hero][1]);
			panels[0] = new Animation(panelPosB[BattleStats.hero][0], panelPosB[BattleStats.hero][1]);
			panels[0].playAnimation(panelFrameA[BattleStats.hero][0], true);

		} else {

			AnimationCache.acquire(panelPosA[BattleStats.hero][0], panelPosA[BattleStats.hero][1]);
			panels[0] = new Animation(panelPosA[BattleStats.hero][0], panelPosA[BattleStats.hero][1]);
			panels[0].playAnimation(panelFrameB[BattleStats.hero][0], true);

		}
	}
	
	/**
	 * Opponents 0..3 use panelPosA with panelFrameB and others use panelPosB with panelFrameA.
	 * panels must already be allocated by initPanelA, and reset and advance index panelFrameA by
	 * opponentCharacter whichever branch was taken.
	 */
	public static void initPanelB() {
		labelTextA = StringTable.text(570360688);
		labelTextB = StringTable.text(570360113);
		if (0 <= BattleStats.opponentCharacter && BattleStats.opponentCharacter <= 3) {

			AnimationCache.acquire(panelPosA[BattleStats.opponentCharacter][0], panelPosA[BattleStats.opponentCharacter][1]);
			panels[1] = new Animation(panelPosA[BattleStats.opponentCharacter][0], panelPosA[BattleStats.opponentCharacter][1]);
			panels[1].playAnimation(panelFrameB[BattleStats.opponentCharacter][0], true);

		} else {

			AnimationCache.acquire(panelPosB[BattleStats.opponentCharacter][0], panelPosB[BattleStats.opponentCharacter][1]);
			panels[1] = new Animation(panelPosB[BattleStats.opponentCharacter][0], panelPosB[BattleStats.opponentCharacter][1]);
			panels[1].playAnimation(panelFrameA[BattleStats.opponentCharacter][0], true);

		}
	}
	
	/**
	 * Non-looping fill animation on the shared (5,0) set; stepFill and layoutFill drive its frame
	 * by hand.
	 */
	public static void initFillBar() {
		AnimationCache.acquire(5, 0);
		fillBar = new Animation(5, 0);
		fillBar.setAnimation(1);
		fillBar.setLooping(false);
	}
	
	/**
	 * Both cursor bars loop on the shared (5,0) set, with animations 3 and 4.
	 */
	public static void initTimers() {
		AnimationCache.acquire(5, 0);
		timerBarA = new Animation(5, 0);
		timerBarA.playAnimation(3, true);
		timerBarB = new Animation(5, 0);
		timerBarB.playAnimation(4, true);
	}
	
	public static void loadTopSprites() {
		titleSprite = new Sprite(StringTable.loadResource(33555328), 1);
		cursorSprite = new Sprite(StringTable.loadResource(33555127), 1);
		cursorSpriteB = new Sprite(StringTable.loadResource(33555415), 1);
		panelSprite = new Sprite(StringTable.loadResource(33555585), 1);

		slotNumbers = new Sprite[4];
		slotNumbers[0] = new Sprite(StringTable.loadResource(33555052), 1);
		slotNumbers[1] = new Sprite(StringTable.loadResource(33554999), 1);
		slotNumbers[2] = new Sprite(StringTable.loadResource(33555342), 1);
		slotNumbers[3] = new Sprite(StringTable.loadResource(33555535), 1);
	}
	
	/**
	 * slotFrame and statSprites[0] also set the slot geometry in drawSlots and drawHud, so they
	 * must be loaded before any drawing.
	 */
	public static void loadBottomSprites() {
		slotFrame = new Sprite(StringTable.loadResource(33555087), 1);
		slotFrameActive = new Sprite(StringTable.loadResource(33554978), 1);
		slotEmpty = new Sprite(StringTable.loadResource(33555082), 1);
		slotLocked = new Sprite(StringTable.loadResource(33555349), 1);

		statSprites = new Sprite[4];
		statSprites[0] = new Sprite(StringTable.loadResource(33555241), 1);
		statSprites[1] = new Sprite(StringTable.loadResource(33555503), 1);
		statSprites[2] = new Sprite(StringTable.loadResource(33555229), 1);
		statSprites[3] = new Sprite(StringTable.loadResource(33555135), 1);

		statSpritesAlt = new Sprite[4];
		statSpritesAlt[0] = new Sprite(StringTable.loadResource(33555019), 1);
		statSpritesAlt[1] = new Sprite(StringTable.loadResource(33554949), 1);
		statSpritesAlt[2] = new Sprite(StringTable.loadResource(33555429), 1);
		statSpritesAlt[3] = new Sprite(StringTable.loadResource(33555165), 1);
	}
	
	/**
	 * Picks the strip and footer resources by BoardState.currentPlayer(); any value other than 0,
	 * 1 or 2 gets the last set.
	 */
	public static void loadLevelSprites() {
		int n;
		int nx;
		int bot;
		switch (BoardState.currentPlayer()) {
		case 0:
			n = 33555295;
			nx = 33555289;
			bot = 33554862;
			break;
			
		case 1:
			n = 33554945;
			nx = 33554950;
			bot = 33555206;
			break;
			
		case 2:
			n = 33555219;
			nx = 33555222;
			bot = 33555163;
			break;

		default:
			n = 33555348;
			nx = 33555350;
			bot = 33555044;
			break;
		}
		
		levelSprite = new Sprite(StringTable.loadResource(n), 1);
		levelSpriteB = new Sprite(StringTable.loadResource(nx), 1);
		footerSprite = new Sprite(StringTable.loadResource(bot), 9);
	}
	
	/**
	 * reset reads fillBar, levelSprite, footerSprite, countBars, panels and
	 * GameStateMachine.overlayImage, so all of those must be loaded first.
	 */
	public static void createBuffer() {
		buffer = Image.createImage(GameContext.screenWidth, GameContext.screenHeight);
		reset();
	}
	
	/**
	 * Count values start at their durations so no count animation shows until clearCount, and the
	 * fill bar starts full. boardY puts the grid 2 px above footer and overlay; with a 320 px
	 * screen, overlay 20, footer 28 and 8 rows, it is 320-20-28-192-2 = 78.
	 */
	public static void reset() {
		fillTicks = fillTotal = 0;
		fillValue = fillBar.getDuration();
		for (int i=0; i < slotState.length; i++)
			slotState[i] = noSlot;
		boardX = levelSprite.getWidth() + 3;
		boardY = GameContext.screenHeight - GameStateMachine.overlayImage.getHeight() - footerSprite.getHeight() - (GameBoard.rows * 24) - 2;
		for (int i=0; i < countBars.length; i++) countValues[i]=countBars[i].getDuration();
		layoutFill(false);
		layoutFill(true);
		pendingCount=0;
		if (BattleStats.params[15] != 25)
			panels[0].setAnimation(panelFrameA[BattleStats.hero][0]);
		else
			panels[0].setAnimation(panelFrameB[BattleStats.hero][0]);
		panels[1].setAnimation(panelFrameA[BattleStats.opponentCharacter][0]);
		timerA = timerB = 0;
	}
	
	/**
	 * Repeats the branch tests of initPanelA and initPanelB to release the same portrait sets, so
	 * hero, opponentCharacter, params[15], continueAvailable and loopDone must be unchanged since
	 * those calls.
	 */
	public static void release() {
		if (GameEngine.continueAvailable || BattleStats.params[15] != 25 || BoardState.loopDone) {
			AnimationCache.release(panelPosB[BattleStats.hero][0], panelPosB[BattleStats.hero][1]);
		} else {
			AnimationCache.release(panelPosA[BattleStats.hero][0], panelPosA[BattleStats.hero][1]);
		}
		if (0 <= BattleStats.opponentCharacter && BattleStats.opponentCharacter <= 3) {
			AnimationCache.release(panelPosA[BattleStats.opponentCharacter][0], panelPosA[BattleStats.opponentCharacter][1]);
		} else {
			AnimationCache.release(panelPosB[BattleStats.opponentCharacter][0], panelPosB[BattleStats.opponentCharacter][1]);
		}
		panels = null;
		labelA = null;
		labelB = null;
		valueLabel = null;
		footerSprite = null;
		cursorSprite = null;
		cursorSpriteB = null;
		titleSprite = null;
		panelSprite = null;
		slotFrame = null;
		slotFrameActive = null;
		slotEmpty = null;
		slotLocked = null;
		slotNumbers = null;
		statSprites = null;
		statSpritesAlt = null;
		levelSprite = null;
		levelSpriteB = null;
		countBars = null;
		timerBarA = null;
		timerBarB = null;
		buffer = null;
		for (int i=0; i < slotBars.length; i++) {
			slotBars[i] = null;
		}
		for (int i=0; i <= 8; i++) {
			AnimationCache.release(countSpecs[i][0], countSpecs[i][1]);
		}
		AnimationCache.release(5, 0);
		for (int i=0; i < slotTable.length; i++)
			AnimationCache.release(slotTable[i][0], slotTable[i][1]);
	}
	
	public static void releaseIcons() {
		for (int i = 0; i < cachedIcons.length; i++)
			cachedIcons[i] = null;
	}
	
	/**
	 * Loads only the sprite indices used by occupied slots on either side; types sharing an index
	 * reload the same sprite and overwrite it.
	 */
	public static void loadPieceSprites() {
		int count = BattleStats.params[18];
		for (int i = 0; i < count; i++) {
			if (Pieces.playerSlots[i] != -1)
				pieceSprites[ pieceTypeMap[Pieces.playerSlots[i]] ] = new Sprite(StringTable.loadResource(pieceImageIds[ pieceTypeMap[Pieces.playerSlots[i]] ]), 1);
		}
		count = BattleStats.opponentParams[18];
		for (int i = 0; i < count; i++) {
			if (Pieces.opponentSlots[i] != -1)
				pieceSprites[ pieceTypeMap[Pieces.opponentSlots[i]] ] = new Sprite(StringTable.loadResource(pieceImageIds[ pieceTypeMap[Pieces.opponentSlots[i]] ]), 1);
		}
	}
	
	/**
	 * Loads every piece sprite and icon regardless of the slots in use.
	 */
	public static void loadAllSprites() {
		for (int i = 0; i < pieceSprites.length; i++)
			pieceSprites[i] = new Sprite(StringTable.loadResource(pieceImageIds[i]), 1);
		for (int i = 0; i < cachedIcons.length; i++)
			cachedIcons[i] = new Sprite(StringTable.loadResource(iconIds[i]), 1);
	}
	
	/**
	 * Drops every piece sprite and icon, leaving both arrays all null.
	 */
	public static void unloadAllSprites() {
		for (int i = 0; i < pieceSprites.length; i++)
			pieceSprites[i] = null;
		for (int i = 0; i < cachedIcons.length; i++)
			cachedIcons[i] = null;
	}
}
