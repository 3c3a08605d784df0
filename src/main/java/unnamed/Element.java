package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * Element - a popup menu of Choice rows, stacked on MainCanvas.menuStack. The page parser also
 * uses it for a page's side soft-key menus (position) and hotkey bindings (name, items of Hotkey).
 */
public class Element {
    /** Menu kind (see the select switch in MainCanvas). */
    public int type;
    public String title;
    /** Rows in display order: Choice, or Hotkey for a hotkey binding. */
    public Vector items = new Vector();
    /** Index of the focused row. */
    public int selected;
    /** "LEFT" or "RIGHT" on a page's side soft-key menu. */
    public String position = "";
    /** "NUM" or "FIRE" on a page's hotkey binding. */
    public String name = "";
    /** First visible row. */
    private int top;

    public Element(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void addItem(int icon, String label, byte state, String value, int id, boolean hasSubmenu, String shortcut) {
        addItem(icon, label, state, value, id, hasSubmenu, shortcut, false);
    }

    /** groupEnd draws a separator after the row. */
    public void addItem(int icon, String label, byte state, String value, int id, boolean hasSubmenu, String shortcut, boolean groupEnd) {
        items.addElement(new Choice(icon, label, state, value, id, hasSubmenu, shortcut, groupEnd));
    }

    /** A link row, as copied from a page's side menu. */
    public void addItem(int id, String label, String url) {
        items.addElement(new Choice(id, label, url, items.size()));
    }

    /** Inserts a row at position 0..size(); the rows after it move down. */
    public void insertItem(int icon, int position, String label, byte state, String value, int id, boolean hasSubmenu, String shortcut, boolean groupEnd) {
        items.insertElementAt(new Choice(icon, label, state, value, id, hasSubmenu, shortcut, groupEnd), position);
    }

    /** Called once the rows are added: focus goes to the first enabled row, scrolling resets. */
    public void finish() {
        selected = 0;
        for (int i = 0; i < items.size(); i++) {
            if (row(i).state == 1) {
                selected = i;
                break;
            }
        }
        top = 0;
        scroll();
    }

    public int size() {
        return items.size();
    }

    private Choice row(int i) {
        return (Choice) items.elementAt(i);
    }

    /** True when row i cannot be acted on: disabled, or no such row. */
    public boolean isHeader(int i) {
        return i < 0 || i >= items.size() || row(i).state != 1;
    }

    public String getLabel(int i) {
        return row(i).label;
    }

    public String getUrl(int i) {
        return row(i).url;
    }

    public int getId(int i) {
        return row(i).id;
    }

    public String getTitle() {
        return title;
    }

    /** Replaces the heading set by the constructor. */
    public void setHeader(String header) {
        title = header;
    }

    /** True when the focused row opens another menu. */
    public boolean canOpen() {
        return !isHeader(selected) && row(selected).hasSubmenu;
    }

    public void moveUp() {
        if (items.size() > 0) {
            selected = selected > 0 ? selected - 1 : items.size() - 1;
            scroll();
        }
    }

    public void moveDown() {
        if (items.size() > 0) {
            selected = selected < items.size() - 1 ? selected + 1 : 0;
            scroll();
        }
    }

    public void pageUp() {
        selected -= visible();
        if (selected < 0) {
            selected = 0;
        }
        scroll();
    }

    public void pageDown() {
        selected += visible();
        if (selected > items.size() - 1) {
            selected = items.size() > 0 ? items.size() - 1 : 0;
        }
        scroll();
    }

    /** Rows that fit below the title in a box at y = 2. */
    private int visible() {
        int n = (MainCanvas.screenHeight - 2 - MainCanvas.boldFont.getHeight() - 9) / (MainCanvas.smallFont.getHeight() + 2);
        return n < 1 ? 1 : n;
    }

    /** Keeps the focused row in view. */
    private void scroll() {
        int vis = visible();
        if (selected < top) {
            top = selected;
        } else if (selected >= top + vis) {
            top = selected - vis + 1;
        }
        if (top > items.size() - vis) {
            top = Math.max(0, items.size() - vis);
        }
    }

    /** Draws the menu box at x, y; only the focused (top) menu shows its highlight. */
    public void paint(Graphics g, int x, int y, boolean focused) {
        Font f = MainCanvas.smallFont;
        Font b = MainCanvas.boldFont;
        int n = items.size();
        int rh = f.getHeight() + 2;
        int th = b.getHeight() + 4;
        int vis = Math.min(visible(), n);
        if (top > n - vis) {
            top = Math.max(0, n - vis);
        }
        int w = b.stringWidth(title == null ? "" : title) + 18;
        for (int i = 0; i < n; i++) {
            Choice c = row(i);
            int cw = 12 + f.stringWidth(c.label) + icon(c, null, 0, 0, 0);
            if (c.value != null) {
                cw += f.stringWidth(c.value) + 6;
            }
            if (c.shortcut != null) {
                cw += f.stringWidth(c.shortcut) + 6;
            }
            if (c.hasSubmenu) {
                cw += 8;
            }
            w = Math.max(w, cw);
        }
        w = Math.min(w, MainCanvas.screenWidth - x - 3);
        int h = th + vis * rh + 5;
        box(g, x, y, w, h, th, title, b);
        int text = StringResources.getColor(3);
        if (top > 0) {
            mark(g, x + w - 8, y + 4, 0);
        }
        if (top + vis < n) {
            mark(g, x + w - 8, y + th - 6, 1);
        }
        g.setFont(f);
        for (int i = top; i < top + vis; i++) {
            Choice c = row(i);
            int ry = y + th + 2 + (i - top) * rh;
            if (focused && i == selected) {
                g.setColor(StringResources.getColor(4));
                g.fillRect(x + 2, ry, w - 4, rh - 1);
            }
            int left = x + 4 + icon(c, g, x + 4, ry, rh);
            int right = x + w - 4;
            g.setColor(c.state != 1 ? grey() : text);
            if (c.hasSubmenu) {
                mark(g, right - 3, ry + rh / 2 - 3, 2);
                right -= 8;
            }
            if (c.shortcut != null) {
                g.drawString(c.shortcut, right, ry + 1, Graphics.TOP | Graphics.RIGHT);
                right -= f.stringWidth(c.shortcut) + 6;
            }
            if (c.value != null) {
                g.drawString(MainCanvas.fitText(c.value, right - left, g), right, ry + 1, Graphics.TOP | Graphics.RIGHT);
                right -= Math.min(f.stringWidth(c.value), right - left) + 6;
            }
            g.drawString(MainCanvas.fitText(c.label, right - left, g), left, ry + 1, Graphics.TOP | Graphics.LEFT);
            if (c.groupEnd && i < n - 1) {
                g.setColor(StringResources.getColor(2));
                g.drawLine(x + 4, ry + rh - 1, x + w - 5, ry + rh - 1);
            }
        }
    }

    /** Draws the row's icon when g is given; returns the width it takes (0 for none). */
    private static int icon(Choice c, Graphics g, int x, int y, int rh) {
        if (c.icon < 0) {
            return 0;
        }
        Image img = StringResources.getImage(c.icon);
        if (img == null) {
            return 0;
        }
        if (g != null) {
            g.drawImage(img, x, y + (rh - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        return img.getWidth() + 3;
    }

    /** Greyed text: halfway between the theme text and background colours. */
    static int grey() {
        int a = StringResources.getColor(3);
        int b = StringResources.getColor(1);
        return ((a & 0xFEFEFE) >> 1) + ((b & 0xFEFEFE) >> 1);
    }

    /** A popup's box: background, frame, the title in bold and the line under it at th. */
    static void box(Graphics g, int x, int y, int w, int h, int th, String title, Font b) {
        g.setClip(x, y, w, h);
        StringResources.fillBackground(g, x, y, w, h);
        StringResources.drawFrame(g, x, y, 2, w, h);
        g.setColor(StringResources.getColor(3));
        g.setFont(b);
        if (title != null) {
            g.drawString(MainCanvas.fitText(title, w - 16, g), x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(StringResources.getColor(2));
        g.drawLine(x + 2, y + th, x + w - 3, y + th);
    }

    /** Small triangle marker at x, y: dir 0 up, 1 down, 2 right. */
    static void mark(Graphics g, int x, int y, int dir) {
        if (dir == 0) {
            g.fillTriangle(x, y + 4, x + 6, y + 4, x + 3, y);
        } else if (dir == 1) {
            g.fillTriangle(x, y, x + 6, y, x + 3, y + 4);
        } else {
            g.fillTriangle(x, y, x, y + 6, x + 4, y + 3);
        }
    }
}
