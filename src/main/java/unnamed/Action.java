package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * Action - a popup message page on MainCanvas.pageStack: a title and word-wrapped body lines.
 * The type only decides the soft keys MainCanvas gives it (1-9, 21, 40).
 */
public class Action {
    public int type;
    public String title;
    /** Body, already wrapped to the box width. */
    private Vector lines = new Vector();
    /** First visible line. */
    private int top;

    public Action(int type, String title) {
        this.type = type;
        this.title = title;
    }

    /** Replaces the body. */
    public void setMessage(String text) {
        lines.removeAllElements();
        top = 0;
        addLine(text);
    }

    /** Appends text to the body, wrapped. */
    public void addLine(String line) {
        wrap(line, MainCanvas.smallFont, MainCanvas.screenWidth - 20, lines);
    }

    /** Lines of the body that fit in the box. */
    private int visible() {
        int n = (MainCanvas.screenHeight - 16 - MainCanvas.boldFont.getHeight() - 6) / MainCanvas.smallFont.getHeight();
        return n < 1 ? 1 : n;
    }

    public boolean moveUp() {
        if (top > 0) {
            top--;
            return true;
        }
        return false;
    }

    public boolean moveDown() {
        if (top + visible() < lines.size()) {
            top++;
            return true;
        }
        return false;
    }

    /** Draws the opaque box, centred, moved down by offset. */
    public void paint(Graphics g, int offset) {
        Font f = MainCanvas.smallFont;
        Font b = MainCanvas.boldFont;
        int lh = f.getHeight();
        int th = b.getHeight() + 4;
        int vis = Math.min(visible(), lines.size());
        int w = MainCanvas.screenWidth - 12;
        int h = th + vis * lh + 6;
        int x = 6;
        int y = (MainCanvas.screenHeight - h) / 2 + offset;
        Element.box(g, x, y, w, h, th, title, b);
        if (top > 0) {
            Element.mark(g, x + w - 9, y + 4, 0);
        }
        if (top + vis < lines.size()) {
            Element.mark(g, x + w - 9, y + h - 7, 1);
        }
        g.setColor(StringResources.getColor(3));
        g.setFont(f);
        for (int i = 0; i < vis; i++) {
            g.drawString((String) lines.elementAt(top + i), x + 6, y + th + 3 + i * lh, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Splits text into lines no wider than w: at '\n', at spaces, and inside words longer than a
     * line. Null adds nothing.
     */
    static void wrap(String text, Font f, int w, Vector out) {
        if (text == null) {
            return;
        }
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            int pos = start;
            do {
                int cut = end;
                while (cut > pos + 1 && f.substringWidth(text, pos, cut - pos) > w) {
                    int sp = text.lastIndexOf(' ', cut - 1);
                    cut = sp > pos ? sp : cut - 1;
                }
                out.addElement(text.substring(pos, cut));
                pos = cut;
                while (pos < end && text.charAt(pos) == ' ') {
                    pos++;
                }
            } while (pos < end);
            start = end + 1;
        }
    }
}
