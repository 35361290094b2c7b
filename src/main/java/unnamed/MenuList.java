/*
 * Draws and drives a vertical menu with a title row above a scrolling window of item rows, where
 * one highlighted item moves with the up and down keys and is reported to an EventListener on
 * confirm. Each group in choiceIds holds label indices: entry 0 is the title and entries 1 onward
 * are the items. setImages must run before setLayout, which reads the panel images. open must run
 * before paint or key handling, because it builds the per-row styles and the visible count. Ids
 * that belong to an option list cycle through that list on confirm instead, and their positions
 * persist in the "opt" record.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuList extends Widget {

    private static final int MENU_GAP = 5;

    /**
     * Row panel images indexed by row style; the field is static, so every MenuList shares them.
     */
    public static Sprite[] panelImages;

    /**
     * Text for each label id stored in choiceIds; a null entry draws no text.
     */
    public String[] labels;
    public int[] rowFonts;
    /**
     * Heights indexed by row style, filled by setLayout; paint adds them up to place each row.
     */
    public int[] rowHeights;

    public int[][] choiceIds;
    /**
     * Index of the highlighted item in the open group; moveCursor keeps it in 1..length-1, so the
     * title is never selected.
     */
    public int selected;
    /**
     * Row style for each entry of the open group: 2 for the title, 1 for the selected item, 0 for
     * the rest.
     */
    public int[] itemRows;

    public EventListener listener;

    /**
     * Stays -1 until the first open, so that call always rebuilds the rows.
     */
    public int groupIndex;
    /**
     * A value of -1 turns the cursor box off.
     */
    public int cursorColor;

    public int visibleCount;
    /**
     * Width of the cursor box, set by setImages.
     */
    public int highlightWidth;
    /**
     * First item index drawn below the title; in wrap mode it can be 0, which paint shows as the
     * last item.
     */
    public int scrollStart;

    public boolean wrap;

    /**
     * For each option, the ids it cycles through; savedIndices holds the current position in each
     * one.
     */
    public byte[][] optionValues;
    public byte[] savedIndices;

    /**
     * For each of the two icon slots: column, row, width, height and a fill color, where -1 means
     * none.
     */
    public int[][] iconArgs;
    public Sprite[] icons;

    public MenuList(int x, int y, int width, int height) {
        super(x, y, width, height);
        this.rowFonts = new int[3];
        this.choiceIds = null;
        this.groupIndex = -1;
        this.selected = 1;
        this.rowHeights = new int[3];
        this.scrollStart = 1;
        this.wrap = false;
        this.iconArgs = new int[2][];
        this.icons = new Sprite[2];
    }

    public final void setImages(Sprite[] images) {
        panelImages = images;
        // The cursor box starts where the selected-style panel ends, so it gets the rest of the
        // width; for example, width 120 with a 16-pixel panel gives 104.
        highlightWidth = this.width - (panelImages != null ? panelImages[1].width : 0);
    }

    public final void setLayout(int titleFont, int plainFont, int selectedFont, int cursorColor) {
        this.cursorColor = cursorColor;
        // The fonts are stored per row style: 0 plain, 1 selected, 2 title.
        rowFonts[0] = plainFont;
        rowFonts[1] = selectedFont;
        rowFonts[2] = titleFont;
        // A plain or selected row is as tall as the taller of its font and its panel image; for
        // example, a 12-pixel font with a 14-pixel panel gives 14, while the title gets font
        // height plus MENU_GAP, such as 12 + 5 = 17.
        rowHeights[0] = Math.max(FontUtil.getFontHeight(plainFont), panelImages[0].height);
        rowHeights[1] = Math.max(FontUtil.getFontHeight(selectedFont), panelImages[1].height);
        rowHeights[2] = FontUtil.getFontHeight(titleFont) + MENU_GAP;
    }

    public final void setIcon(int index, Sprite icon, int col, int row, int w, int h, int color) {
        iconArgs[index] = new int[]{col, row, w, h, color};
        icons[index] = icon;
    }

    /**
     * Icons are drawn first, then the title, then visibleCount item rows, each placed below the
     * previous one by the height of its style.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < 2; i++) {
            int[] params = iconArgs[i];
            // A slot with an image is tiled; a slot without one falls back to a colored box unless
            // its color is -1, and only the first slot passes true to drawBox.
            if (icons[i] != null) {
                GfxUtil.tileImage(g, icons[i], x + params[0], y + params[1], params[2], params[3]);
            } else if (params != null && params[4] != -1) {
                GfxUtil.drawBox(g, params[4], x + params[0], y + params[1], params[2], params[3], i == 0);
            }
        }

        int y = this.y;
        // The total includes the title entry, so the item indices run from 1 to total - 1.
        int total = choiceIds[groupIndex].length;

        // row -1 is the title line
        for (int row = -1; row < visibleCount; row++) {
            int align = 2;
            int textAnchor = 0;
            int highlightW;
            int x2;
            int idx;

            if (row == -1) {
                idx = 0;
                // The title is centered on the menu, draws no panel, and keeps style 2 because
                // align is not reassigned on this branch.
                textAnchor = 1;
                x2 = this.x + width / 2;
                highlightW = 0;
            } else {
                idx = scrollStart + row;
                // In wrap mode, indices past the end continue from the first item; with total 5,
                // index 5 becomes 1 and index 6 becomes 2.
                if (idx >= total && wrap) {
                    idx = 1 + idx % total;
                }

                // Index 0 occurs only when scrollStart is 0 in wrap mode; it shows the last item
                // above item 1, so the selection sits in the middle row.
                if (idx == 0) idx = total - 1;
                align = itemRows[idx];

                // The panel image sits at the left edge and the text starts right after it.
                panelImages[align].draw(g, this.x, y);

                x2 = this.x;
                highlightW = panelImages[align].width;
            }

            int x = x2 + highlightW;

            if (idx == selected && cursorColor != -1) {
                // The box is offset by one pixel up and left and always uses the selected-row
                // height.
                GfxUtil.drawBox(g, cursorColor, x - 1, y - 1, highlightWidth, rowHeights[1], true);
            }

            String label;
            if ((label = labels[choiceIds[groupIndex][idx]]) != null) {
                FontUtil.drawStringPlain(g, label, rowFonts[align], x, y, textAnchor);
            }

            y += rowHeights[align];
        }

        dirty = false;
    }

    /**
     * Recomputes scrollStart so the selected item stays visible with one neighbor shown where
     * possible, and marks the menu for repaint.
     */
    private void updateScroll() {
        dirty = true;

        if (wrap) {
            if (visibleCount == 1) {
                // With a single visible row, that row is the selection.
                scrollStart = selected;
                return;
            }

            // Starting one row above the selection places it on the second row; for selected 1
            // this gives 0, which paint shows as the last item.
            scrollStart = selected - 1;
            if (scrollStart < choiceIds[groupIndex].length) return;

            scrollStart = choiceIds[groupIndex].length - 1;
        } else {
            if (selected <= scrollStart) {
                // When the selection reaches or passes the top, one item above it stays in view,
                // except for item 1, which goes to the top; for example, scrollStart 3 with
                // selected 3 becomes 2.
                scrollStart = selected - (selected == 1 ? 0 : 1);
                return;
            }

            // No scroll is needed while at least one visible row remains below the selection.
            if (selected < scrollStart + visibleCount - 1) return;

            // The selection moves to the second-to-last row, or to the last row if it is the final
            // item; with visibleCount 4 and selected 4, scrollStart becomes 4 - 4 + 2 = 2.
            scrollStart = selected - visibleCount + (selected == choiceIds[groupIndex].length - 1 ? 1 : 2);
        }
    }

    /**
     * Returns null for an out-of-range id; otherwise it selects the first item and returns this
     * menu.
     */
    public final MenuList open(int id, EventListener listener) {
        if (id < 0 || id >= choiceIds.length) return null;
        this.listener = listener;

        if (groupIndex != id) {
            groupIndex = id;

            final int last = choiceIds[groupIndex].length - 1;
            itemRows = new int[last + 1];
            itemRows[0] = 2;
            // The old group's selection may lie past the new group's rows.
            selected = 1;

            // One selected-height row plus as many plain rows as fit below the title; for example,
            // height 100, title 20, selected 18 and plain 16 gives (100 - 20 - 18 + 16) / 16 = 4.
            int budget = this.height - rowHeights[2] - rowHeights[1];
            budget += rowHeights[0];
            visibleCount = Math.min(budget / rowHeights[0], last);

            wrap = false;
            // visibleCount never exceeds the item count, so this turns on wrapping only for a
            // 3-row window over more than 3 items.
            if (visibleCount == 3 && last != 3) {
                wrap = true;
            }
        }

        // Runs on every open, even for the same group, so the cursor always starts at the first
        // item.
        moveCursor(1);
        view.setText(null, GfxUtil.okLabel);

        return this;
    }

    public final void onKey(int event) {
        switch (event) {
            case -7:
            case -5:
            case Canvas.KEY_NUM5:
                dirty = true;

                // If the confirmed id is the current value of an option list, that option moves to
                // its next value and the menu stays open.
                if (optionValues != null) {
                    for (int i = 0; i < optionValues.length; i++) {
                        byte val = optionValues[i][savedIndices[i]];
                        if (val == choiceIds[groupIndex][selected]) {
                            // Positions wrap around; with values {9, 10} at position 0, the id 9
                            // becomes 10, and the next confirm on 10 turns it back to 9.
                            savedIndices[i] = (byte) ((savedIndices[i] + 1) % optionValues[i].length);
                            replaceValue(choiceIds[groupIndex][selected], optionValues[i][savedIndices[i]]);
                            GfxUtil.saveRecord(savedIndices, "opt");
                            // By this point the selected entry already holds the new id, so the
                            // listener receives the new value.
                            listener.onEvent(-5, choiceIds[groupIndex][selected], null);
                            return;
                        }
                    }
                }

                view.setText(null, null);
                // An ordinary item reports its label id, the open group and this menu as the
                // source.
                listener.onEvent(choiceIds[groupIndex][selected], groupIndex, this);
                break;

            case -2:
            case Canvas.KEY_NUM8:
                moveCursor(selected + 1);
                break;

            case -1:
            case Canvas.KEY_NUM2:
                moveCursor(selected - 1);
                break;

            default:
                break;
        }
    }

    // Replaces all occurrences of oldVal with newVal in choiceIds
    private void replaceValue(int oldVal, int newVal) {
        // Every group is searched, not only the open one, so the new id and its label appear
        // wherever the old id was listed.
        for (int i = 0; i < choiceIds.length; i++) {
            for (int j = 0; j < choiceIds[i].length; j++) {
                if (choiceIds[i][j] == oldVal) {
                    choiceIds[i][j] = newVal;
                }
            }
        }
    }

    // Returns the currently selected option value for the given index
    public final int getValue(int index) {
        // Requires setValues to have run; it returns the id at the option's saved position.
        return optionValues[index][savedIndices[index]];
    }

    /**
     * Must run after setChoices, because saved positions are applied by replacing each option's
     * first value inside choiceIds.
     */
    public final void setValues(byte[][] values) {
        optionValues = values;
        savedIndices = GfxUtil.loadRecord("opt");

        if (savedIndices == null) {
            // With no saved record, every option starts at position 0, and those positions are
            // stored at once.
            savedIndices = new byte[values.length];
            GfxUtil.saveRecord(savedIndices, "opt");
        } else {
            for (int i = 0; i < savedIndices.length; i++) {
                if (savedIndices[i] != 0) {
                    // The ids in choiceIds start out as each option's first value, so a nonzero
                    // saved position swaps in the saved value.
                    replaceValue(values[i][0], values[i][savedIndices[i]]);
                }
            }
        }
    }

    /**
     * Resetting groupIndex to -1 makes the next open rebuild even for the same id.
     */
    public final void setChoices(int[][] choices) {
        choiceIds = choices;
        groupIndex = -1;
        selected = 0;
    }

    /**
     * Clears the old row's style before moving, then wraps; with length 5, index 0 becomes 4 and
     * index 5 becomes 1.
     */
    private void moveCursor(int index) {
        itemRows[selected] = 0;
        selected = index;

        if (selected < 1) {
            selected = choiceIds[groupIndex].length - 1;
        }
        if (selected >= choiceIds[groupIndex].length) {
            selected = 1;
        }

        itemRows[selected] = 1;
        updateScroll();
    }
}
