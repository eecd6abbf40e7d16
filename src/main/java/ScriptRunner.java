// Runs the data-described menus of GameStateMachine on ScrollableMenu.
// A script is Object[6]: [0] int[] label keys (full list, menu order), [1] int[]
// {visible mask, enabled mask, text style, cursor as a full-list index}, [2] String[] texts of
// the visible rows, [3] int[] layout {x, y, w, h, flags} of op 1, [5] int[] title keys or null.
// Ops: 0 create and show (script argument null), 1 layout for the next op 0, 2 paint (nothing
// beyond ScrollableMenu's drawing), 3 tick (the cursor follows ScrollableMenu's selection).
public final class ScriptRunner {
    private static int[] layout;
    private static Object[] shown; // the script ScrollableMenu shows

    public static Object[] run(int id, int op, Object[] args, Object[] script) {
        switch (op) {
            case 0: {
                Object[] s = new Object[6];
                s[0] = args[0];
                s[1] = args[1];
                s[5] = args[2];
                s[3] = layout;
                int[] ctl = (int[]) s[1];
                String[] texts = (String[]) GameStateMachine.resolveTexts(id, 0, s);
                String[] titles = (String[]) GameStateMachine.resolveTexts(id, 1, s);
                ScrollableMenu.showItems(texts, ctl[0],
                        titles == null ? null : titles[0], titles == null ? null : titles[1]);
                int[] codes = ScrollableMenu.itemCodes;
                String[] rows = new String[codes.length];
                int k = 0;
                for (int i = 0; i < codes.length; i++) {
                    rows[i] = texts[codes[i]];
                    if (codes[i] == ctl[3]) {
                        k = i;
                    }
                }
                s[2] = rows;
                // A hidden cursor item falls back to the first visible one.
                ScrollableMenu.selectItem(k);
                ctl[3] = codes[k];
                shown = s;
                return s;
            }
            case 1: {
                layout = (int[]) args[0];
                ScrollableMenu.setBounds(layout[0], layout[1], layout[2], layout[3], layout[4]);
                return null;
            }
            case 3:
                if (script == shown && ScrollableMenu.mode == 1) {
                    ((int[]) script[1])[3] = ScrollableMenu.itemCodes[ScrollableMenu.selected];
                }
                return null;
        }
        return null;
    }
}
