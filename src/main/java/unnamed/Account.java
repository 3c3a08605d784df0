package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * Account - one chat tab: a private chat (type 1) with a contact, a group chat (2) or a chat
 * room (3). Holds the conversation, laid out into lines as the messages come in, and paints it
 * on screen 6. Callers add messages under the board's lock; painting locks the account.
 */
public class Account {
    /** index - the tab to go back to when the page tab closes; 0 = the contacts. */
    public static int index = 0;
    /** Id of a group chat or room; null for a private chat. */
    public String chatId;
    /** The partner of a private chat (for a group chat or room, the row it was opened from). */
    public Contact contact;
    private int type;
    private int imType;
    /** Laid-out lines: Object[] {Vector of String / Image runs, Integer theme colour key, Font}. */
    private Vector lines = new Vector();
    /** First line shown; follow keeps the newest line in view. */
    private int top;
    private boolean follow = true;

    /** A chat with c on network imType; type 1 private, 2 group chat, 3 room (id = c's user name or name). */
    public Account(Contact c, int imType, int type) {
        this.contact = c;
        this.imType = imType;
        this.type = type;
        if (type != 1) {
            chatId = c.userName != null ? c.userName : c.displayName;
        }
    }

    public int getType() {
        return type;
    }

    public int getImType() {
        return imType;
    }

    /** getContactId - the partner's server contact id, -1 when there is none. */
    public int getContactId() {
        return type == 1 && contact.id > 0 ? contact.id : -1;
    }

    /** getDestination - the partner's address on the chat's network, else the user name. */
    public String getDestination() {
        String a = contact.getAddress(imType);
        return a != null ? a : contact.userName;
    }

    public String getUserName() {
        return type == 1 ? contact.userName : null;
    }

    public String getEmail() {
        return type == 1 ? contact.email : null;
    }

    public String getMobile() {
        return type == 1 ? contact.mobile : null;
    }

    public String getAlias() {
        return type == 1 ? contact.displayName : null;
    }

    public String getNickname() {
        return type == 1 ? contact.fullName : null;
    }

    /** getTitle - the tab's name: the partner's name, or the chat id. */
    public String getTitle() {
        return type == 1 ? contact.getLabel() : chatId;
    }

    /**
     * addMessage - appends a line. kind 0 = own, 1 = received (sender in colour), anything else a
     * notice without sender. formatted is Clock.format's Vector of text runs and Integer picker
     * items, or null for plain text. style is the content type (1 text, 2 photo, 5 link).
     */
    public synchronized void addMessage(int kind, String sender, String text, Object formatted, short style) {
        Font b = MainCanvas.boldFont;
        Font f = MainCanvas.smallFont;
        int w = MainCanvas.screenWidth - 8;
        if (kind == 0 || kind == 1) {
            wrap(sender == null ? "" : sender + ":", b, w, kind == 0 ? 2 : 3);
        }
        if (formatted instanceof Vector) {
            Vector v = (Vector) formatted;
            Vector runs = new Vector();
            for (int i = 0; i < v.size(); i++) {
                Object o = v.elementAt(i);
                if (o instanceof Integer) {
                    // a picker item: its image, or its code while the image is not loaded
                    int k = ((Integer) o).intValue();
                    o = DataStore.image(k);
                    if (o == null) {
                        o = k < DataStore.pickerCodes.size() ? DataStore.pickerCodes.elementAt(k) : "";
                    }
                }
                runs.addElement(o);
            }
            wrap(runs, f, w, kind > 1 ? 2 : 3);
        } else {
            wrap(text == null ? "" : text, f, w, kind > 1 ? 2 : 3);
        }
        // a long chat keeps its newest 200 lines
        while (lines.size() > 200) {
            lines.removeElementAt(0);
            top = Math.max(0, top - 1);
        }
        if (follow) {
            top = Math.max(0, lines.size() - fit(lines.size(), -1));
        }
    }

    /** Breaks runs (a String, or a Vector of String and Image) into lines of width w, in theme colour color. */
    private void wrap(Object runs, Font f, int w, int color) {
        Vector in = runs instanceof Vector ? (Vector) runs : new Vector();
        if (!(runs instanceof Vector)) {
            in.addElement(runs);
        }
        Vector line = new Vector();
        int x = 0;
        for (int i = 0; i < in.size(); i++) {
            Object o = in.elementAt(i);
            if (o instanceof Image) {
                int iw = ((Image) o).getWidth();
                if (x > 0 && x + iw > w) {
                    x = flush(line, f, color);
                    line = new Vector();
                }
                line.addElement(o);
                x += iw;
                continue;
            }
            String s = o.toString();
            int p = 0;
            while (p < s.length()) {
                // the next word with the spaces after it
                int e = p;
                while (e < s.length() && s.charAt(e) != ' ' && s.charAt(e) != '\n') {
                    e++;
                }
                while (e < s.length() && s.charAt(e) == ' ') {
                    e++;
                }
                if (e == p) {
                    e++;
                }
                String word = s.substring(p, e);
                int ww = f.stringWidth(word.trim());
                if (x > 0 && x + ww > w) {
                    x = flush(line, f, color);
                    line = new Vector();
                }
                // a word wider than the line is cut where it fills the line
                while (ww > w && word.length() > 1) {
                    int k = word.length() - 1;
                    while (k > 1 && f.stringWidth(word.substring(0, k)) > w) {
                        k--;
                    }
                    line.addElement(word.substring(0, k));
                    x = flush(line, f, color);
                    line = new Vector();
                    word = word.substring(k);
                    ww = f.stringWidth(word.trim());
                }
                if (word.charAt(0) == '\n') {
                    x = flush(line, f, color);
                    line = new Vector();
                } else {
                    line.addElement(word);
                    x += f.stringWidth(word);
                }
                p = e;
            }
        }
        if (!line.isEmpty()) {
            flush(line, f, color);
        }
    }

    private int flush(Vector line, Font f, int color) {
        lines.addElement(new Object[] {line, new Integer(color), f});
        return 0;
    }

    private static int height(Object[] line) {
        int h = ((Font) line[2]).getHeight();
        Vector runs = (Vector) line[0];
        for (int i = 0; i < runs.size(); i++) {
            if (runs.elementAt(i) instanceof Image) {
                h = Math.max(h, ((Image) runs.elementAt(i)).getHeight());
            }
        }
        return h + 1;
    }

    /** How many lines fit the content area going forward from line i (dir 1) or back from before it (-1). */
    private int fit(int i, int dir) {
        int room = MainCanvas.screenHeight - MainCanvas.contentTop - 4;
        int n = 0;
        for (int k = dir > 0 ? i : i - 1; k >= 0 && k < lines.size(); k += dir) {
            room -= height((Object[]) lines.elementAt(k));
            if (room < 0) {
                break;
            }
            n++;
        }
        return Math.max(1, n);
    }

    /** scrollUp - one line back; false at the first line. */
    public synchronized boolean scrollUp() {
        if (top == 0) {
            return false;
        }
        top--;
        follow = false;
        return true;
    }

    /** scrollDown - one line on; false once the last line shows. */
    public synchronized boolean scrollDown() {
        if (top + fit(top, 1) >= lines.size()) {
            return false;
        }
        top++;
        follow = top + fit(top, 1) >= lines.size();
        return true;
    }

    /** paint - the conversation below the tab bar, from line top on. */
    public synchronized void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int y = MainCanvas.contentTop;
        int h = MainCanvas.screenHeight - y;
        g.setClip(0, y, w, h);
        StringResources.fillBackground(g, 0, y, w, h);
        y += 2;
        for (int k = top; k < lines.size() && y < MainCanvas.screenHeight; k++) {
            Object[] line = (Object[]) lines.elementAt(k);
            int lh = height(line);
            g.setColor(StringResources.getColor(((Integer) line[1]).intValue()));
            g.setFont((Font) line[2]);
            Vector runs = (Vector) line[0];
            int x = 4;
            for (int i = 0; i < runs.size(); i++) {
                Object o = runs.elementAt(i);
                if (o instanceof Image) {
                    g.drawImage((Image) o, x, y + lh - 1, Graphics.BOTTOM | Graphics.LEFT);
                    x += ((Image) o).getWidth();
                } else {
                    g.drawString((String) o, x, y + lh - 1, Graphics.BOTTOM | Graphics.LEFT);
                    x += ((Font) line[2]).stringWidth((String) o);
                }
            }
            y += lh;
        }
        if (top > 0 || y >= MainCanvas.screenHeight) {
            g.setColor(StringResources.getColor(2));
            int my = MainCanvas.contentTop + 2;
            if (top > 0) {
                g.fillTriangle(w - 8, my + 4, w - 2, my + 4, w - 5, my);
            }
            if (top + fit(top, 1) < lines.size()) {
                my = MainCanvas.screenHeight - 6;
                g.fillTriangle(w - 8, my, w - 2, my, w - 5, my + 4);
            }
        }
        g.setClip(0, 0, w, MainCanvas.screenHeight);
    }
}
