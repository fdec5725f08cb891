import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of rows: a menu when enabled (a cursor moves over the items and getSelected gives the
 * chosen one), a text box or message box otherwise (up and down scroll the lines, and tick
 * scrolls them by itself). Only rows rows show at once; the rest scroll into view. An item may
 * hold several lines separated by '\n'.
 */
public class MenuWidget {
    /** Fill of a bordered box. */
    static final int BOX_COLOR = 9919281;
    /** Bar under the selected item. */
    static final int CURSOR_COLOR = 16567206;
    /** Frames the box takes to open after activate(). */
    static final int OPEN_FRAMES = 3;
    /** Frames between two automatic scroll steps: about 1.2 s at 80 ms a frame. */
    static final int SCROLL_FRAMES = 15;
    String[] items;
    Image icons;
    Image frame;
    int baseX;
    int baseY;
    int x;
    int y;
    int rows;
    int width;
    int height;
    int rowHeight;
    int iconWidth;
    int padX;
    int padY;
    /** Text colour. */
    int color = 16777215;
    /** 2: lines start at the left; otherwise they are centred. */
    int align;
    /** The cursor, and the automatic scroll of a text, start over past the last item. */
    boolean wrap = true;
    /** Shows the close mark: the right soft key closes the box. */
    boolean closable;
    /** The items are choices with a cursor; false makes them lines of text. */
    boolean enabled = true;
    /** The cursor is drawn as a bar; false colours only the chosen item's text. */
    boolean selectable = true;
    /** 0 open, 1 opening (see activate). */
    int mode;
    boolean bordered;
    boolean arranged;
    int selected;
    int top;
    int openTick;
    int scrollTick;

    public MenuWidget(String[] items, Image frame, int x, int y, int rows, int width, int rowHeight) {
        this(items, null, frame, x, y, rows, width, rowHeight, 0, 16777215);
    }

    /**
     * icons is a strip of square frames, one per item, drawn in an iconWidth column left of the
     * text.
     */
    public MenuWidget(String[] items, Image icons, Image frame, int x, int y, int rows, int width, int rowHeight,
            int iconWidth, int color) {
        this.items = items;
        this.icons = icons;
        this.frame = frame;
        this.x = baseX = x;
        this.y = baseY = y;
        this.rows = rows;
        this.width = width;
        this.rowHeight = rowHeight;
        this.iconWidth = iconWidth;
        this.color = color;
        height = rows * rowHeight;
    }

    /**
     * Widens the box to its widest line.
     */
    public void measure() {
        for (int i = 0; i < items.length; i++) {
            String[] lines = GameCanvas.wrapText(items[i], 9999);
            for (int j = 0; j < lines.length; j++) {
                width = Math.max(width, iconWidth + BaseCanvas.font.stringWidth(lines[j]));
            }
        }
        height = rows * rowHeight;
        if (arranged) {
            arrange();
        }
    }

    /**
     * A box placed at 0 is centred on that axis, vertically within the view above the HUD.
     */
    public void arrange() {
        arranged = true;
        x = baseX == 0 ? BaseCanvas.screenWidth - width - 2 * padX >> 1 : baseX;
        y = baseY == 0 ? Math.max(0, BaseCanvas.viewHeight - height - 2 * padY >> 1) : baseY;
    }

    public void setPadding(int padX, int padY) {
        this.padX = padX;
        this.padY = padY;
        if (arranged) {
            arrange();
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /**
     * Opens the box over the next OPEN_FRAMES draws.
     */
    public void activate() {
        mode = 1;
        openTick = 0;
    }

    /**
     * Up (1, KEY_NUM2) and down (2, KEY_NUM8) move the cursor, or scroll a text by one line.
     */
    public void handleKey(int key) {
        int step;
        if (key == 1 || key == Canvas.KEY_NUM2) {
            step = -1;
        } else if (key == 2 || key == Canvas.KEY_NUM8) {
            step = 1;
        } else {
            return;
        }
        if (enabled) {
            selected += step;
            if (selected < 0) {
                selected = wrap ? items.length - 1 : 0;
            } else if (selected >= items.length) {
                selected = wrap ? 0 : items.length - 1;
            }
            if (selected < top) {
                top = selected;
            } else if (selected >= top + rows) {
                top = selected - rows + 1;
            }
        } else {
            scrollTo(top + step);
        }
    }

    private void scrollTo(int line) {
        top = Math.max(0, Math.min(line, items.length - rows));
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Scrolls a text longer than the box a line every SCROLL_FRAMES frames; at the end it starts
     * over when wrap is set, else it stays.
     */
    public void tick() {
        if (!enabled && items.length > rows && ++scrollTick >= SCROLL_FRAMES) {
            scrollTick = 0;
            if (top >= items.length - rows) {
                if (wrap) {
                    top = 0;
                }
            } else {
                top++;
            }
        }
    }

    public void draw(Graphics graphics) {
        int boxW = width + 2 * padX;
        int boxH = height + 2 * padY;
        if (mode == 1 && ++openTick >= OPEN_FRAMES) {
            mode = 0;
        }
        if (bordered && frame != null) {
            int shownH = mode == 0 ? boxH : boxH * openTick / OPEN_FRAMES;
            GameCanvas.drawNinePatch(graphics, frame, x, y + (boxH - shownH >> 1), boxW, shownH, true, BOX_COLOR);
        }
        if (mode != 0) {
            return;
        }
        int fontH = BaseCanvas.font.getHeight();
        for (int row = 0; row < rows && top + row < items.length; row++) {
            int item = top + row;
            int rowY = y + padY + row * rowHeight;
            int textColor = color;
            if (enabled && item == selected) {
                if (selectable) {
                    graphics.setColor(CURSOR_COLOR);
                    graphics.fillRect(x + padX, rowY, width, rowHeight);
                    textColor = 0;
                } else {
                    textColor = CURSOR_COLOR;
                }
            }
            if (icons != null) {
                int iconH = icons.getHeight();
                GameCanvas.drawFrameFromSheet(graphics, icons, x + padX + (iconWidth - iconH >> 1),
                        rowY + (rowHeight - iconH >> 1), item, iconH, iconH, 0);
            }
            String[] lines = GameCanvas.wrapText(items[item], 9999);
            int textY = rowY + Math.max(0, Math.min(4, rowHeight - fontH * lines.length >> 1));
            graphics.setColor(textColor);
            for (int i = 0; i < lines.length; i++) {
                int textX = x + padX + iconWidth;
                if (align != 2) {
                    textX += width - iconWidth - BaseCanvas.font.stringWidth(lines[i]) >> 1;
                }
                graphics.drawString(lines[i], textX, textY + i * fontH, 20);
            }
        }
        // Arrows at the right edge tell that more rows lie above or below.
        graphics.setColor(color);
        int arrowX = x + boxW - padX - 4;
        if (top > 0) {
            graphics.fillTriangle(arrowX, y + padY, arrowX - 4, y + padY + 4, arrowX + 4, y + padY + 4);
        }
        if (top + rows < items.length) {
            graphics.fillTriangle(arrowX, y + boxH - padY, arrowX - 4, y + boxH - padY - 4, arrowX + 4,
                    y + boxH - padY - 4);
        }
        if (closable && GameCanvas.clsImg != null) {
            graphics.drawImage(GameCanvas.clsImg, x + boxW, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
