import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game canvas. Its thread is the game loop (about 50 ms a frame); key events become
// KeyState bits; paint draws the state machine and then the soft-key labels.
public final class GameDisplay extends Canvas implements Runnable {
    private static final Font LABEL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public void run() {
        Thread me = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (GameContext.loop == me) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            last = now;
            KeyState.beginTick();
            try {
                GameStateMachine.update(dt);
            } catch (Exception e) {
                e.printStackTrace();
            }
            KeyState.endTick();
            repaint();
            serviceRepaints();
            if (GameStateMachine.state == 39) {
                GameContext.loop = null;
                SoundManager.stopAll();
                MIDlet m = (MIDlet) GameContext.midlet;
                if (GameContext.savedText != null) {
                    try {
                        m.platformRequest(GameContext.savedText);
                    } catch (Exception e) {
                    }
                }
                m.notifyDestroyed();
                return;
            }
            long wait = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        GameStateMachine.paint(g);
        g.setClip(0, 0, w, h);
        int labels = KeyState.softLabels;
        drawLabel(g, (labels & 10) != 0 ? KeyState.labelBack : null, 2, h - 1, Graphics.LEFT | Graphics.BOTTOM);
        drawLabel(g, (labels & 4) != 0 ? KeyState.labelOk : (labels & 1) != 0 ? KeyState.labelSelect : null,
                w - 2, h - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static void drawLabel(Graphics g, char[] text, int x, int y, int anchor) {
        if (text != null) {
            g.setFont(LABEL_FONT);
            g.setColor(0);
            g.drawChars(text, 0, text.length, x + 1, y + 1, anchor);
            g.setColor(0xFFFFFF);
            g.drawChars(text, 0, text.length, x, y, anchor);
        }
    }

    protected void keyPressed(int code) {
        KeyState.press(bits(code));
    }

    protected void keyReleased(int code) {
        KeyState.release(bits(code));
    }

    // Leaving the screen pauses a running match (GameEngine screen 101 opens the pause menu).
    protected void hideNotify() {
        GameEngine.busy = true;
    }

    // Soft keys (-6 left, -7 right), 1/3/7/9/# for the extra commands, the game actions for the
    // rest. FIRE also acts as the right soft key (menus select with it); in the match (soft-key
    // label 8) the left soft key also pauses.
    private int bits(int code) {
        switch (code) {
            case -6:
                return (KeyState.softLabels & 8) != 0 ? 8388608 | 2097152 : 8388608;
            case -7:
                return 16777216;
            case KEY_NUM1:
                return 2048;
            case KEY_NUM3:
                return 8192;
            case KEY_NUM7:
                return 131072;
            case KEY_NUM9:
                return 524288;
            case KEY_POUND:
                return 2097152;
        }
        int action = 0;
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 256;
            case DOWN:
                return 128;
            case LEFT:
                return 64;
            case RIGHT:
                return 32;
            case FIRE:
                return 16 | 16777216;
        }
        return 0;
    }
}
