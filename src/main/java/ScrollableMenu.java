import javax.microedition.lcdui.Graphics;

public final class ScrollableMenu {
    public static BitmapFont screenBuffer;
    
    // Display modes
    // 1 = item list, 2 = text, 3 = progress bar, 4 = sprite, 5 = numbered list, 6 = finished
    public static int mode;
    
    // Progress bar fields (mode 3)
    public static int scrollTarget;
    public static int scrollPosition;
    
    // Content data fields
    private static Sprite provider;
    private static Object[] items;
    public static int[] itemCodes;
    private static int[] itemNumbers;
    private static int timeout;
    private static int frameTicks;
    
    // Title text fields
    private static char[] title;
    private static char[] subtitle;
    private static char[][] titleLines;
    
    // Menu list fields
    public static int selected;
    private static char[][] wrappedLines;
    private static int visibleLines;
    private static int contentHeight;
    private static int scrollOffset;
    private static int repeatTimer;
    
    // Layout control fields
    private static int boundsX;
    private static int boundsY;
    private static int boundsWidth;
    private static int boundsHeight;
    private static int layoutFlags;
    private static int[] layoutResult = new int[2];
    public static boolean ready;
    public static boolean painted = true;
    private static boolean firstLayout = true;
    
    public static boolean optionFlag = false;

    public static void setMode(int newMode) {
        ready = false;
        mode = newMode;
        
        if (firstLayout) {
            boundsX = 0;
            boundsY = 0;
            boundsWidth = GameContext.screenWidth;
            boundsHeight = GameContext.screenHeight;
            layoutFlags = 0;
        } else {
            firstLayout = true;
        }
        
        provider = null;
        items = null;
        wrappedLines = null;
        scrollTarget = 0;
        setTitles(null, null);
    }
    
    public static void showItems(String[] itemList, int availableMask, String titleText, String subtitleText) {
        setMode(1);
        Object[] result = MaskSelector.selectByMask(itemList, availableMask);
        items = (Object[]) result[0];
        itemCodes = (int[]) result[1];
        selected = 0;
        setTitles(titleText, subtitleText);
        buildContent();
    }
    
    private static void setTitles(String h1, String h2) {
        title = null;
        subtitle = null;
        if (h1 != null) {
            title = h1.toCharArray();
        }
        if (h2 != null) {
            subtitle = h2.toCharArray();
        }
        if (title != null) {
            titleLines = screenBuffer.wrapText(String.valueOf(title), GameContext.screenWidth);
        }
    }
    
    public static void showText(String text, String titleText) {
        setMode(2);
        items = new String[]{text};
        setTitles(titleText, null);
        buildContent();
    }
    
    public static void showMessage(String message) {
        setMode(3);
        timeout = 0;
        setTitles(message, null);
        buildContent();
    }
    
    public static void showProvider(Sprite prov) {
        setMode(4);
        provider = prov;
        timeout = 3000;
        buildContent();
    }
    
    public static void showNumberedItems(String[] names, int[] numbers) {
        setMode(5);
        items = names;
        itemNumbers = numbers;
        setTitles(null, null);
        buildContent();
    }
    
    private static void buildContent() {
        String text = null;
        switch (mode) {
            case 1:
                StringBuffer buffer = new StringBuffer(200);
                for (int i = 0; i < items.length; i++) {
                    String name = (String) items[i];
                    if (name.equals("+-*/")) {
                        name = GameStateMachine.menuTexts[3];
                    }
                    buffer.append('\u000B').append(name).append('\n');
                }
                text = buffer.toString();
                break;
            case 2:
                text = (String) items[0];
                break;
            case 3:
                relayout(boundsWidth, boundsHeight);
                break;
            case 4:
                relayout(provider.getWidth(), provider.getHeight());
                break;
            case 5:
                text = buildNumberedList();
                break;
            default:
                break;
        }
        
        if (text != null) {
            layoutText(text);
        }
        ready = true;
    }
    
    private static String buildNumberedList() {
        int spaceWidth = screenBuffer.charWidth(' ');
        StringBuffer buffer = new StringBuffer(200);
        String[] numberStrings = new String[itemNumbers.length];
        int maxIndexWidth = 0;
        
        for (int i = 0; i < itemNumbers.length; i++) {
            numberStrings[i] = String.valueOf(i + 1);
            maxIndexWidth = Math.max(maxIndexWidth, screenBuffer.stringWidth(numberStrings[i]));
        }
        
        int prefixWidth = maxIndexWidth + screenBuffer.stringWidth(". ");
        
        for (int i = 0; i < itemNumbers.length; i++) {
            String valueStr = String.valueOf(itemNumbers[i]);
            int totalSpaceWidth = boundsWidth - 4 - 4 - 1 - prefixWidth 
                - screenBuffer.stringWidth((String) items[i]) - screenBuffer.stringWidth(valueStr);
            int padWidth = maxIndexWidth - screenBuffer.stringWidth(numberStrings[i]);
            
            while (--padWidth >= 0) {
                buffer.append('\u0002');
            }
            
            buffer.append(numberStrings[i]).append(". ").append(items[i]);
            
            int fullSpaces = totalSpaceWidth / spaceWidth;
            totalSpaceWidth -= fullSpaces * spaceWidth;
            
            while (--fullSpaces >= 0) {
                buffer.append(' ');
            }
            while (--totalSpaceWidth >= 0) {
                buffer.append('\u0002');
            }
            
            buffer.append(valueStr).append('\n');
        }
        return buffer.toString();
    }
    
    private static void layoutText(String text) {
        if (text != null) {
            wrappedLines = screenBuffer.wrapText(text, boundsWidth - 4 - 4);
            int lineCount = wrappedLines[1].length;
            visibleLines = Math.min(lineCount, (boundsHeight - 4) / screenBuffer.lineHeight());
            contentHeight = lineCount * screenBuffer.lineHeight();
            scrollOffset = 0;
            
            int maxWidth = 0;
            if ((layoutFlags & 0x40) != 0) {
                for (int i = 0; i < wrappedLines[3].length; i++) {
                    maxWidth = Math.max(wrappedLines[3][i], maxWidth);
                }
            } else {
                maxWidth = boundsWidth;
            }
            relayout(maxWidth + 4 + 4, visibleLines * screenBuffer.lineHeight() + 4);
        }
    }
    
    public static void selectItem(int index) {
        if (mode == 1) {
            selected = (index + items.length) % items.length;
            
            if (contentHeight > boundsHeight - 4) {
                int lineHeight = screenBuffer.lineHeight();
                int offsetMod = scrollOffset % lineHeight;
                int offsetDiv = scrollOffset / lineHeight;
                if (offsetMod > 0) {
                    offsetDiv++;
                }
                
                int visibleStart = offsetDiv;
                int visibleEnd = offsetDiv + (
                    visibleLines - ((lineHeight - offsetMod) % lineHeight 
                    > (boundsHeight - 4) % lineHeight ? 2 : 1));
                
                if (selected < visibleStart) {
                    scrollOffset = selected * lineHeight;
                } else if (selected > visibleEnd) {
                    scrollOffset = (selected + 1) * lineHeight - (boundsHeight - 4);
                }
            }
        }
    }
    
    public static void update(int delta) {
        if (!ready) {
            return;
        }
        
        frameTicks += delta;
        boolean anyKeyDown = KeyState.pressed != 0;
        boolean upPressed = KeyState.isPressed(256);
        boolean downPressed = KeyState.isPressed(128);
        
        if (GameStateMachine.state == 26 || GameStateMachine.state == 27) {
            if (GameStateMachine.state == 27 && GameContext.optionToggleEnabled && KeyState.isPressed(2048)) {
                optionFlag = !optionFlag;
            }
            EffectRenderer.scrollText();
        } else {
            // Handle repeat input for held keys
            if (KeyState.isHeld(384)) {
                if (upPressed || downPressed) {
                    repeatTimer = 500;
                } else if ((repeatTimer -= delta) <= 0) {
                    if (KeyState.isHeld(256)) {
                        upPressed = true;
                    } else if (KeyState.isHeld(128)) {
                        downPressed = true;
                    }
                    repeatTimer = 150;
                }
            }
            
            int contentLimit = boundsHeight - 4;
            
            switch (mode) {
                case 1:
                    boolean handled = false;
                    if (upPressed) {
                        selectItem(selected - 1);
                        handled = true;
                    } else if (downPressed) {
                        selectItem(selected + 1);
                        handled = true;
                    }
                    
                    if (GameStateMachine.state == 19) {
                        EffectRenderer.update(delta);
                    }
                    
                    if (handled) {
                        return;
                    }
                    break;
                case 3:
                    if (scrollPosition < scrollTarget) {
                        scrollPosition += 4;
                        if (scrollPosition > scrollTarget) {
                            scrollPosition = scrollTarget;
                        }
                    }
                    break;
                case 4:
                    if (!TimedTransition.isRunning()) {
                        TimedTransition.start(0, timeout);
                    } else if (TimedTransition.advance(0, delta) || anyKeyDown) {
                        mode = 6;
                    }
                    break;
                case 2:
                case 5:
                    if (contentHeight > contentLimit) {
                        int lineHeight = screenBuffer.lineHeight();
                        if (upPressed) {
                            scrollOffset = Math.max(0, scrollOffset - lineHeight);
                        } else if (downPressed) {
                            scrollOffset = Math.min(contentHeight - (boundsHeight - 4), 
                                scrollOffset + lineHeight);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    public static void paint(Graphics g) {
        if (!ready) {
            return;
        }
        
        // Draw background for specific states
        switch (GameStateMachine.state) {
            case 19:
                EffectRenderer.paint(g);
                return;
            case 5:
            case 8:
            case 9:
            case 28:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 40:
            case 106:
            case 108:
            case 109:
            case 111:
            case 112:
            case 114:
            case 124:
            case 125:
            case 126:
            case 127:
                Background.fill(g, 0x151C4C);
                break;
            case 24:
            case 30:
                GameEngine.paintBackdrop(g);
                break;
            case 26:
                GameEngine.paintBackdrop(g);
                GameEngine.defaultFont.drawText(g, StringTable.text(570360281), 
                    GameContext.centerX, 2, 17);
                EffectRenderer.paintText(g, 3, 0x151C4C);
                return;
            case 27:
                GameEngine.paintBackdrop(g);
                GameEngine.defaultFont.drawText(g, StringTable.text(570360085), 
                    GameContext.centerX, 2, 17);
                EffectRenderer.paintText(g, 3, 0x151C4C);
                return;
            default:
                break;
        }
        
        if (!painted) {
            Pacer.sleep(85L);
            return;
        }
        
        int x = boundsX;
        int y = boundsY;
        int w = boundsWidth;
        int h = boundsHeight;
        
        // Draw menu background
        if ((GameStateMachine.state < 19 && mode == 3) || 19 == GameStateMachine.state
            || 30 == GameStateMachine.state
            || 24 == GameStateMachine.state || 26 == GameStateMachine.state
            || 27 == GameStateMachine.state || 31 == GameStateMachine.state
            || 104 == GameStateMachine.state || 105 == GameStateMachine.state
            || 32 == GameStateMachine.state || 34 == GameStateMachine.state
            || 28 == GameStateMachine.state || 112 == GameStateMachine.state
            || 109 == GameStateMachine.state || 108 == GameStateMachine.state
            || 111 == GameStateMachine.state || 106 == GameStateMachine.state
            || 114 == GameStateMachine.state || 40 == GameStateMachine.state
            || 33 == GameStateMachine.state || 5 == GameStateMachine.state
            || 8 == GameStateMachine.state || 9 == GameStateMachine.state
            || 36 == GameStateMachine.state || 124 == GameStateMachine.state
            || 125 == GameStateMachine.state || 126 == GameStateMachine.state
            || 127 == GameStateMachine.state) {
            // Skip background drawing for these states
        } else {
            Background.fill(g, 0);
        }
        
        int contentX2;
        int contentY2;
        int contentWidth;
        int contentHeight;
        
        // Draw titles above the box, bottom line first
        if (ScrollableMenu.title != null || ScrollableMenu.subtitle != null) {
            int lineHeight = screenBuffer.lineHeight() + 2;
            int centerX = x + (w >> 1);
            int titleY = y;
            
            if (ScrollableMenu.subtitle != null) {
                titleY -= lineHeight;
                screenBuffer.drawChars(g, ScrollableMenu.subtitle, centerX, titleY, 
                    17);
            }
            
            if (ScrollableMenu.title != null) {
                for (int i = 0; i < titleLines[2].length; i++) {
                    screenBuffer.drawCharsClipped(g, titleLines[0], 
                        titleLines[1][titleLines[2].length - 1 - i], 
                        titleLines[2][titleLines[2].length - 1 - i], 
                        centerX, titleY -= lineHeight, 
                        0, 0, GameContext.screenWidth, GameContext.screenHeight, 
                        17);
                }
            }
        }
        
        // Adjust content area for text modes
        if (mode != 4 && mode != 3) {
            contentX2 = y + 2;
            contentY2 = h - 4;
            contentWidth = x + 2;
            contentHeight = w - 4;
        } else {
            contentX2 = y;
            contentY2 = h;
            contentWidth = x;
            contentHeight = w;
        }
        
        g.setClip(contentWidth, contentX2, contentHeight, contentY2);
        
        switch (mode) {
            case 1:
                int highlightWidth = contentHeight;
                if (ScrollableMenu.contentHeight > contentY2) {
                    highlightWidth -= 4;
                }
                
                switch (GameStateMachine.state) {
                    case 19:
                        break;
                    default:
                        g.setColor(0xF2B700);
                        g.fillRect(contentWidth, contentX2 
                            + selected * screenBuffer.lineHeight() - scrollOffset, 
                            highlightWidth, screenBuffer.lineHeight());
                        break;
                }
                // Falls through to draw the item text
            case 2:
            case 5:
                if (wrappedLines != null) {
                    int lineHeight;
                    int firstLine;
                    int lastLine;
                    
                    if (ScrollableMenu.contentHeight > contentY2) {
                        // Scroll bar size, computed but never drawn
                        int thumbLength = Math.max(0x0A, 
                            (contentY2 << 0x0A) / ScrollableMenu.contentHeight * contentY2 >> 0x0A);
                        int thumbPos = 0;
                        int thumbY = 0;
                    } else {
                        contentWidth += 2;
                    }
                    
                    lineHeight = screenBuffer.lineHeight();
                    int subLineOffset = scrollOffset % lineHeight;
                    int lineY = contentX2 - subLineOffset;
                    firstLine = scrollOffset / lineHeight;
                    lastLine = firstLine + visibleLines;
                    
                    if (subLineOffset > 0) {
                        lastLine++;
                    }
                    if (wrappedLines[1].length > visibleLines 
                        && (lineHeight - subLineOffset) % lineHeight < contentY2 % lineHeight) {
                        lastLine++;
                    }
                    
                    // Draw each visible line
                    for (int line = firstLine; line < lastLine; line++) {
                        boolean showText = true;
                        int align = 20;
                        int charOffset = 0;
                        int lineX = contentWidth;
                        
                        // Parse control characters at line start
                        char[] chars = wrappedLines[0];
                        char[] startIdx = wrappedLines[1];
                        char[] visibleChars = wrappedLines[2];
                        boolean hasControlChars = false;
                        
                        while (!hasControlChars) {
                            switch (chars[startIdx[line] + charOffset]) {
                                case '\u0003':
                                    showText = frameTicks % 500 < 250;
                                    break;
                                case '\u000B':
                                    align = 17;
                                    lineX = contentWidth + (contentHeight >> 1) 
                                        - (contentHeight % 2 << 1);
                                    break;
                                case '\f':
                                    align = 24;
                                    lineX += boundsWidth - 4 - 4;
                                    break;
                                default:
                                    hasControlChars = true;
                                    break;
                            }
                            if (!hasControlChars) {
                                charOffset++;
                            }
                        }
                        
                        if (showText) {
                            screenBuffer.drawCharsClipped(g, chars, 
                                startIdx[line] + charOffset, 
                                visibleChars[line] - charOffset, 
                                lineX, lineY, 
                                contentWidth, contentX2, 
                                contentHeight, contentY2, 
                                align);
                        }
                        
                        lineY += lineHeight;
                    }
                }
                break;
            case 3:
                if (GameStateMachine.state == 13 || GameStateMachine.state == 40) {
                    return;
                }
                
                g.setColor(0x151C4C);
                g.fillRect(contentWidth, contentX2, contentHeight - 1, contentY2 - 1);
                g.setColor(0xF2B700);
                g.drawRect(contentWidth, contentX2, contentHeight - 1, contentY2 - 1);
                
                if (scrollPosition > 90) {
                    g.fillRect(contentWidth + 2, contentX2 + 2, 
                        contentHeight - 4, contentY2 - 4);
                } else {
                    g.fillRect(contentWidth + 2, contentX2 + 2, 
                        (contentHeight - 4) * scrollPosition / 100, contentY2 - 4);
                }
                
                painted = true;
                break;
            case 4:
                if (GameStateMachine.frameIndex == 2) {
                    provider.draw(g, GameContext.centerX, 0, 17);
                    
                    if (GameContext.flags[2] && frameTicks % 800 > 400) {
                        String loadingText = StringTable.text(570360089);
                        int textWidth = GameEngine.smallFont.stringWidth(loadingText);
                        int textHeight = GameEngine.smallFont.lineHeight();
                        
                        int oldColor = g.getColor();
                        g.setColor(0);
                        g.fillRect(GameContext.centerX - textWidth / 2 - 3, 
                            (GameContext.screenHeight << 2) / 5 - textHeight / 2 - 3, 
                            textWidth + 6, textHeight + 6);
                        g.setColor(oldColor);
                        
                        GameEngine.smallFont.drawText(g, StringTable.text(570360089), 
                            GameContext.centerX, (GameContext.screenHeight << 2) / 5, 3);
                    }
                } else {
                    provider.draw(g, contentWidth, contentX2);
                }
                break;
        }
    }
    
    public static void setBounds(int x, int y, int w, int h, int flags) {
        ready = false;
        boundsX = x;
        boundsY = y;
        boundsWidth = w;
        boundsHeight = h;
        layoutFlags = flags;
        
        // Layout horizontal axis
        layoutAxis(boundsX, boundsWidth, GameContext.screenWidth, 
            (layoutFlags & 0x10) != 0, 
            (layoutFlags & 2) != 0, 
            (layoutFlags & 0x100) != 0, 
            (layoutFlags & 0x40) != 0);
        boundsX = layoutResult[0];
        boundsWidth = layoutResult[1];
        
        // Layout vertical axis
        layoutAxis(boundsY, boundsHeight, GameContext.screenHeight, 
            (layoutFlags & 0x20) != 0, 
            (layoutFlags & 8) != 0, 
            (layoutFlags & 0x200) != 0, 
            (layoutFlags & 0x80) != 0);
        boundsY = layoutResult[0];
        boundsHeight = layoutResult[1];
        
        firstLayout = false;
    }
    
    private static void relayout(int newContentWidth, int newContentHeight) {
        // Relayout based on new content dimensions
        layoutInner(boundsX, boundsWidth, newContentWidth, 
            (layoutFlags & 0x10) != 0, 
            (layoutFlags & 2) != 0, 
            (layoutFlags & 0x40) != 0);
        boundsX = layoutResult[0];
        boundsWidth = layoutResult[1];
        
        layoutInner(boundsY, boundsHeight, newContentHeight, 
            (layoutFlags & 0x20) != 0, 
            (layoutFlags & 8) != 0, 
            (layoutFlags & 0x80) != 0);
        boundsY = layoutResult[0];
        boundsHeight = layoutResult[1];
        
        layoutFlags = 0;
    }
    
    private static void layoutAxis(int pos, int size, int canvasSize, 
                                   boolean center, boolean end, 
                                   boolean fullSize, boolean contentBased) {
        if (fullSize || contentBased) {
            if (center) {
                size = canvasSize;
            } else if (end) {
                size = pos;
            } else {
                size = canvasSize - pos;
            }
        }
        
        if (center) {
            pos -= size >> 1;
        } else if (end) {
            pos -= size;
        }
        
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }
    
    private static void layoutInner(int pos, int size, int contentSize, 
                                    boolean center, boolean end, boolean content) {
        if (content) {
            if (center) {
                pos += size - contentSize >> 1;
            } else if (end) {
                pos = size - contentSize;
            }
            size = contentSize;
        }
        
        layoutResult[0] = pos;
        layoutResult[1] = size;
    }
}
