package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * Clock - the room list of screen 55 (tab type 8): rows of CommandAction, one of them selected.
 * MainCanvas shows an information row (type 2) while a page is asked for; the network fills the
 * rooms (type 1) and the commands (type 3), then sets enabled and lastUpdate.
 */
public class Clock {
    /** entries - the rows, CommandAction. */
    public Vector entries = new Vector();
    /** outgoing - requests still waiting for their answer; a disconnect waits until it is empty. */
    public Vector outgoing = new Vector();
    /** enabled - the rows are the server's list, not the placeholder. */
    public boolean enabled = false;
    /** modal - the list shows the offline notice; cancel is withheld. */
    public boolean modal = false;
    /** lastUpdate - when the list was filled (ms); a list older than 5 minutes is dropped. */
    public long lastUpdate;
    /** selected - index of the selected row. */
    public int selected = 0;
    /** First row on screen. */
    private int top;

    /** addItem - appends a row; the first room or command row after information rows is selected. */
    public void addItem(int type, String label, String value) {
        entries.addElement(new CommandAction(type, label, value));
        if (type != 2 && getAction(selected).type == 2) {
            selected = entries.size() - 1;
        }
    }

    public CommandAction getAction(int index) {
        return (CommandAction) entries.elementAt(index);
    }

    /** Selects the next room or command row upwards (dir -1) or downwards (dir 1). */
    private boolean step(int dir) {
        for (int i = selected + dir; i >= 0 && i < entries.size(); i += dir) {
            if (getAction(i).type != 2) {
                selected = i;
                return true;
            }
        }
        return false;
    }

    /** moveUp - true when the selection moved or the rows above it came into view. */
    public boolean moveUp() {
        if (step(-1)) {
            return true;
        }
        if (top > 0) {
            top = 0;
            return true;
        }
        return false;
    }

    public boolean moveDown() {
        return step(1);
    }

    public void pageUp() {
        for (int i = rows(); i > 0 && step(-1); i--) {
        }
    }

    public void pageDown() {
        for (int i = rows(); i > 0 && step(1); i--) {
        }
    }

    private static int rowHeight() {
        return MainCanvas.smallFont.getHeight() + 4;
    }

    /** Rows that fit below the tab bar. */
    private static int rows() {
        return Math.max(1, (MainCanvas.screenHeight - MainCanvas.contentTop - 4) / rowHeight());
    }

    /**
     * paint - the rows below the tab bar: information rows in bold, command rows with an arrow,
     * the selected row highlighted, arrows when rows are hidden above or below.
     */
    public void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int y0 = MainCanvas.contentTop;
        StringResources.fillBackground(g, 0, y0, w, MainCanvas.screenHeight - y0);
        int n = entries.size();
        int vis = rows();
        int rh = rowHeight();
        if (selected < top) {
            top = selected;
        } else if (selected >= top + vis) {
            top = selected - vis + 1;
        }
        Font f = MainCanvas.smallFont;
        for (int i = top; i < n && i < top + vis; i++) {
            CommandAction a = getAction(i);
            int y = y0 + 2 + (i - top) * rh;
            g.setFont(a.type == 2 ? MainCanvas.boldFont : f);
            if (i == selected && a.type != 2) {
                g.setColor(StringResources.getColor(4));
                g.fillRect(2, y, w - 4, rh - 1);
            }
            g.setColor(StringResources.getColor(3));
            int right = w - 10;
            if (a.type == 3) {
                Element.mark(g, w - 10, y + rh / 2 - 3, 2);
                right -= 8;
            }
            if (a.label != null) {
                g.drawString(MainCanvas.fitText(a.label, right - 6, g), 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(StringResources.getColor(2));
        if (top > 0) {
            Element.mark(g, w - 8, y0 + 2, 0);
        }
        if (top + vis < n) {
            Element.mark(g, w - 8, MainCanvas.screenHeight - 6, 1);
        }
    }

    /** getPickerChoice - the item chosen in the screen-7 picker, "" when none is. */
    public static String getPickerChoice() {
        return DataStore.choice == null ? "" : DataStore.choice;
    }

    /**
     * format - the text as a chat line shows it: a Vector of String runs and Integer picker
     * items (the index of a code of DataStore.pickerCodes found in the text); null when the
     * text holds no such code.
     */
    public static Vector format(String text) {
        Vector codes = DataStore.pickerCodes;
        Vector out = new Vector();
        boolean found = false;
        synchronized (codes) {
            int start = 0;
            for (int i = 0; i < text.length(); ) {
                int hit = -1;
                int len = 0;
                for (int k = 0; k < codes.size(); k++) {
                    String c = (String) codes.elementAt(k);
                    if (c.length() > len && text.startsWith(c, i)) {
                        hit = k;
                        len = c.length();
                    }
                }
                if (hit < 0) {
                    i++;
                } else {
                    if (i > start) {
                        out.addElement(text.substring(start, i));
                    }
                    out.addElement(new Integer(hit));
                    found = true;
                    i += len;
                    start = i;
                }
            }
            if (start < text.length()) {
                out.addElement(text.substring(start));
            }
        }
        return found ? out : null;
    }
}
