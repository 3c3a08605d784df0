package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.Main;
import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.ServerConnection;
import com.quavovia.Roshan.StringResources;

/**
 * AlertDialog - a full-screen form of FormItem rows (MainCanvas.dialog and altForm). The
 * constructor builds the rows of one screen; labels and values are string-table texts, so the
 * canvas finds rows and actions by comparing them with StringResources.get(id).
 */
public class AlertDialog {
    /** record - the server's registration data for form 30 (key 2 goes with the sign-up). */
    public static ProfileRecord record;
    /** chatPanel - the contact list whose groups fill the group dropdown of forms 52 and 57. */
    public static ChatPanel chatPanel;

    /** screenId - the screen this form was built for. */
    public int screenId;
    /** returnScreen - where the info page opened from this form goes back to. */
    public int returnScreen;
    public String title;
    /** items - the rows, FormItem. */
    public Vector items = new Vector();

    /** Index of the focused row. */
    private int focus;
    /** Pixel offset of the rows scrolled out at the top. */
    private int scroll;
    /** Row tops and heights, and the height of all rows, from layout(). */
    private int[] ys;
    private int[] hs;
    private int total;

    public AlertDialog(String title, int screenId, String extra) {
        this.title = title;
        this.screenId = screenId;
        returnScreen = screenId;
        String ok = StringResources.get(80);
        switch (screenId) {
            case 8:
                // an invitation: its text, two options and what to do with it
                add(FormItem.STATIC, extra, null);
                add(FormItem.CHECK, StringResources.get(15), StringResources.get(15)).checked = true;
                add(FormItem.CHECK, StringResources.get(282), StringResources.get(282)).checked = true;
                button(21);
                button(245);
                button(322);
                button(288);
                button(289);
                break;
            case 9:
                // contact details; the canvas fills the text rows by label
                field(FormItem.TEXT, 98);
                field(FormItem.TEXT, 187);
                field(FormItem.TEXT, 189);
                field(FormItem.TEXT, 199);
                field(FormItem.TEXT, 335);
                field(FormItem.TEXT, 19);
                field(FormItem.TEXT, 138);
                add(FormItem.BUTTON, ok, null);
                break;
            case 11:
                field(FormItem.TEXT, 206);
                add(FormItem.BUTTON, ok, null);
                link(140);
                break;
            case 13:
                // connection settings; the transport pair must be rows 6 and 7
                boolean http = Main.connectionMode == Main.httpMode;
                add(FormItem.STATIC, "", null);
                field(FormItem.ID, 279).value = http ? ServerConnection.httpUrl : ServerConnection.socketHost;
                add(FormItem.STATIC, "", null);
                field(FormItem.TEXT, 229).value = ServerConnection.socketPort;
                add(FormItem.STATIC, "", null);
                add(FormItem.STATIC, StringResources.get(88), null);
                check(299, !http);
                check(141, http);
                add(FormItem.BUTTON, ok, null);
                break;
            case 14:
            case 40:
                field(FormItem.PHONE, 189);
                add(FormItem.BUTTON, ok, null);
                break;
            case 15:
                // login; setValues fills user and password
                field(FormItem.ID, 318);
                field(FormItem.PASSWORD, 225);
                check(258, MainCanvas.getSetting(1) == 1);
                check(28, MainCanvas.getSetting(16) == 1);
                check(176, MainCanvas.getSetting(13) == 1);
                add(FormItem.BUTTON, ok, null);
                link(243);
                link(123);
                link(77);
                break;
            case 17:
                // a call: the canvas reads the two parties at rows 1 and 4, and drops the first
                // button after row 4 when the contact row stays
                add(FormItem.STATIC, "", null);
                field(FormItem.PICKER, 191);
                check(44, MainCanvas.getSetting(15) == 2);
                add(FormItem.STATIC, "", null);
                field(FormItem.PICKER, 192);
                button(69);
                button(45);
                link(140);
                break;
            case 22:
                // an IM account; extra is the IM's name, also the label of its checkbox
                field(FormItem.ID, 318);
                field(FormItem.PASSWORD, 225);
                if (extra != null) {
                    int s = extra.equals(StringResources.get(197)) ? 4 : extra.equals(StringResources.get(333)) ? 5
                            : extra.equals(StringResources.get(17)) ? 7 : extra.equals(StringResources.get(136)) ? 3 : 6;
                    add(FormItem.CHECK, extra, extra).checked = MainCanvas.getSetting(s) == 1;
                }
                add(FormItem.BUTTON, ok, null);
                break;
            case 23:
                field(FormItem.PHONE, 189);
                field(FormItem.TEXT, 204);
                add(FormItem.BUTTON, ok, null);
                break;
            case 30:
                // sign-up; the password is typed in clear here, so it is shown in clear too
                field(FormItem.ID, 318);
                field(FormItem.TEXT, 225);
                field(FormItem.PHONE, 189);
                field(FormItem.TEXT, 259);
                add(FormItem.CHECK, StringResources.get(339), "TC");
                add(FormItem.BUTTON, ok, null);
                link(140);
                break;
            case 41:
                button(110);
                button(254);
                button(290);
                break;
            case 43:
                button(175);
                button(244);
                break;
            case 52:
                field(FormItem.TEXT, 344);
                field(FormItem.PHONE, 189);
                groups();
                add(FormItem.BUTTON, ok, null);
                break;
            case 53:
                // alert settings: the canvas reads the boxes at rows 3 and 4 and the button label 1
                add(FormItem.STATIC, extra, null);
                add(FormItem.STATIC, "", null);
                add(FormItem.STATIC, "", null);
                check(285, false);
                check(294, false);
                button(1);
                add(FormItem.BUTTON, ok, null);
                break;
            case 54:
                button(181);
                button(305);
                break;
            case 56:
                field(FormItem.TEXT, 260);
                add(FormItem.BUTTON, ok, null);
                link(140);
                break;
            case 57:
                field(FormItem.ID, 318).value = extra;
                groups();
                check(282, false);
                add(FormItem.BUTTON, ok, null);
                break;
            default:
                // read-only pages (1, 12, 18, 35, 36, 49): the text given
                add(FormItem.STATIC, extra, null);
                break;
        }
        focus = 0;
        while (focus < items.size() - 1 && !item(focus).focusable()) {
            focus++;
        }
        if (!item(focus).focusable()) {
            focus = 0;
        }
    }

    private FormItem add(int type, String label, String value) {
        FormItem it = new FormItem(type, label == null ? "" : label, value);
        items.addElement(it);
        return it;
    }

    private FormItem field(int type, int label) {
        return add(type, StringResources.get(label), null);
    }

    private void button(int label) {
        add(FormItem.BUTTON, StringResources.get(label), null);
    }

    private void link(int label) {
        add(FormItem.LINK, StringResources.get(label), null);
    }

    /** A checkbox whose label and value are the same text. */
    private void check(int id, boolean on) {
        String s = StringResources.get(id);
        add(FormItem.CHECK, s, s).checked = on;
    }

    /** The group dropdown: "none" (213), "new" (83), then each group with its id as the value. */
    private void groups() {
        Vector g = chatPanel != null ? chatPanel.getGroups() : new Vector();
        Choice[] o = new Choice[g.size() + 2];
        o[0] = option(StringResources.get(213), StringResources.get(213));
        o[1] = option(StringResources.get(83), StringResources.get(83));
        for (int i = 0; i < g.size(); i++) {
            Contact c = (Contact) g.elementAt(i);
            o[i + 2] = option(c.groupName, String.valueOf(c.id));
        }
        FormItem it = field(FormItem.DROPDOWN, 16);
        it.options = o;
        it.selected = 0;
    }

    /** addGroup - a group made while the form is up joins the group dropdown, selected. */
    public void addGroup(String name, int id) {
        for (int i = 0; i < items.size(); i++) {
            FormItem it = item(i);
            if (it.type == FormItem.DROPDOWN && it.name.equals(StringResources.get(16))) {
                Choice[] o = new Choice[it.options.length + 1];
                System.arraycopy(it.options, 0, o, 0, it.options.length);
                o[it.options.length] = option(name, String.valueOf(id));
                it.options = o;
                it.selected = it.options.length - 1;
                applySelection(i);
            }
        }
    }

    private static Choice option(String label, String value) {
        return new Choice(-1, label, (byte) 1, value, -1, false, null, false);
    }

    private FormItem item(int i) {
        return (FormItem) items.elementAt(i);
    }

    public int size() {
        return items.size();
    }

    /** getSelected - the focused row. */
    public int getSelected() {
        return focus;
    }

    /** getType - the row's type (FormItem constants), -1 past the last row. */
    public int getType(int i) {
        return i >= 0 && i < items.size() ? item(i).type : -1;
    }

    /** getLabel - the row's label, "" when it has none. */
    public String getLabel(int i) {
        return item(i).name;
    }

    public String getValue(int i) {
        return item(i).value;
    }

    public void setValue(int i, String v) {
        item(i).value = v;
    }

    /** getDisplayValue - the text shown for the row: its display text, else its value. */
    public String getDisplayValue(int i) {
        FormItem it = item(i);
        return it.displayValue != null ? it.displayValue : it.value;
    }

    public void setDisplayValue(int i, String t) {
        item(i).displayValue = t;
    }

    /** isChecked - a checkbox is ticked, or a dropdown is open. */
    public boolean isChecked(int i) {
        return item(i).checked;
    }

    /** setChecked - ticks a checkbox, or opens/closes a dropdown. */
    public void setChecked(int i, boolean b) {
        FormItem it = item(i);
        if (it.type == FormItem.DROPDOWN && b && !it.checked) {
            it.opened = it.selected;
        }
        it.checked = b;
        if (it.type == FormItem.DROPDOWN && b) {
            layout();
            show(i);
        }
    }

    /** applySelection - takes the dropdown's highlighted option as its value and display text. */
    public void applySelection(int i) {
        FormItem it = item(i);
        if (it.selected >= 0) {
            it.value = it.options[it.selected].value;
            it.displayValue = it.options[it.selected].label;
        }
    }

    /** closeDropdown - cancel: closes the dropdown and returns to the option it was opened on. */
    public void closeDropdown(int i) {
        FormItem it = item(i);
        it.checked = false;
        if (it.opened >= 0) {
            it.selected = it.opened;
        }
    }

    /** setValues - fills the user id row (318) and the password row (225). */
    public void setValues(String user, String password) {
        String u = StringResources.get(318);
        String p = StringResources.get(225);
        for (int i = 0; i < items.size(); i++) {
            FormItem it = item(i);
            if (it.name.equals(u)) {
                it.value = user;
            } else if (it.name.equals(p)) {
                it.value = password;
            }
        }
    }

    /** removeItem - drops a row; the focus stays on a row that can take it. */
    public void removeItem(int i) {
        items.removeElementAt(i);
        if (focus > i || focus >= items.size()) {
            focus--;
        }
        if (focus < 0) {
            focus = 0;
        }
        for (int j = focus; j < items.size(); j++) {
            if (item(j).focusable()) {
                focus = j;
                break;
            }
        }
    }

    /** focusNext - next focusable row, next option of an open dropdown, or scrolls the text. */
    public void focusNext() {
        move(1);
    }

    /** focusPrevious - previous focusable row or option, or scrolls the text back. */
    public void focusPrevious() {
        move(-1);
    }

    private void move(int d) {
        layout();
        int lh = line();
        FormItem it = items.size() > 0 ? item(focus) : null;
        if (it != null && it.type == FormItem.DROPDOWN && it.checked) {
            int s = it.selected + d;
            if (s >= 0 && s < it.options.length) {
                it.selected = s;
            }
            int oy = ys[focus] + 2 * lh + 6 + it.selected * lh;
            if (oy < scroll) {
                scroll = oy;
            } else if (oy + lh > scroll + view()) {
                scroll = oy + lh - view();
            }
            return;
        }
        int i = focus + d;
        while (i >= 0 && i < items.size() && !item(i).focusable()) {
            i += d;
        }
        if (i >= 0 && i < items.size() && (d > 0 ? ys[i] <= scroll + view() : ys[i] + hs[i] >= scroll)) {
            focus = i;
            show(i);
        } else {
            // nothing to focus in reach: scroll the text one line
            scroll += d * lh;
        }
        clamp();
    }

    /** Scrolls so that row i is in view (its top, when it is taller than the view). */
    private void show(int i) {
        if (ys[i] + hs[i] > scroll + view()) {
            scroll = ys[i] + hs[i] - view();
        }
        if (ys[i] < scroll) {
            scroll = ys[i];
        }
        clamp();
    }

    private void clamp() {
        if (scroll > total - view()) {
            scroll = total - view();
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    private static int line() {
        return MainCanvas.smallFont.getHeight() + 2;
    }

    private static int bar() {
        return MainCanvas.boldFont.getHeight() + 4;
    }

    /** Height of the row area below the title bar. */
    private static int view() {
        return MainCanvas.screenHeight - bar() - 4;
    }

    private static int width() {
        return MainCanvas.screenWidth - 16;
    }

    /** Computes the top and height of every row. */
    private void layout() {
        int n = items.size();
        int lh = line();
        ys = new int[n];
        hs = new int[n];
        int y = 0;
        for (int i = 0; i < n; i++) {
            FormItem it = item(i);
            int h;
            switch (it.type) {
                case FormItem.STATIC:
                    h = it.name.length() == 0 ? lh / 2 : wrap(it.name, width()).size() * lh + 2;
                    break;
                case FormItem.CHECK:
                    h = wrap(it.name, width() - 14).size() * lh + 2;
                    break;
                case FormItem.BUTTON:
                    h = lh + 8;
                    break;
                case FormItem.LINK:
                    h = wrap(it.name, width()).size() * lh + 2;
                    break;
                default:
                    h = 2 * lh + 8;
                    if (it.type == FormItem.DROPDOWN && it.checked) {
                        h += it.options.length * lh + 2;
                    }
                    break;
            }
            ys[i] = y;
            hs[i] = h;
            y += h;
        }
        total = y;
    }

    /** Splits text into lines no wider than w, at spaces where it can and at line breaks. */
    private static Vector wrap(String s, int w) {
        Font f = MainCanvas.smallFont;
        Vector v = new Vector();
        int n = s.length();
        int start = 0;
        while (start < n) {
            int end = start;
            int brk = -1;
            int x = 0;
            while (end < n) {
                char c = s.charAt(end);
                x += f.charWidth(c);
                if (c == '\n' || x > w) {
                    break;
                }
                if (c == ' ') {
                    brk = end;
                }
                end++;
            }
            if (end < n && s.charAt(end) != '\n') {
                if (brk > start) {
                    end = brk;
                } else if (end == start) {
                    end++;
                }
            }
            v.addElement(s.substring(start, end));
            start = end < n && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
        }
        return v;
    }

    /** Draws the form over the whole screen: title bar, the rows in view, scroll marks. */
    public void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        Font f = MainCanvas.smallFont;
        int lh = line();
        int th = bar();
        layout();
        clamp();
        g.setClip(0, 0, w, h);
        StringResources.fillBackground(g, 0, 0, w, h);
        g.setColor(StringResources.getColor(4));
        g.fillRect(0, 0, w, th);
        g.setFont(MainCanvas.boldFont);
        g.setColor(StringResources.getColor(3));
        if (title != null) {
            g.drawString(MainCanvas.fitText(title, w - 8, g), 4, 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(f);
        g.setClip(0, th, w, h - th);
        for (int i = 0; i < items.size(); i++) {
            int y = th + 2 + ys[i] - scroll;
            if (y + hs[i] > th && y < h) {
                row(g, item(i), i == focus, y, hs[i], lh);
            }
        }
        g.setColor(StringResources.getColor(3));
        if (scroll > 0) {
            Element.mark(g, w - 8, th + 3, 0);
        }
        if (scroll + view() < total) {
            Element.mark(g, w - 8, h - 7, 1);
        }
        g.setClip(0, 0, w, h);
    }

    /** Draws one row at y; the focused row sits on the highlight bar. */
    private void row(Graphics g, FormItem it, boolean on, int y, int rh, int lh) {
        int w = MainCanvas.screenWidth;
        on = on && it.focusable();
        int fg = StringResources.getColor(3);
        if (on && it.type != FormItem.BUTTON) {
            g.setColor(StringResources.getColor(4));
            g.fillRect(2, y, w - 12, rh - 1);
        }
        switch (it.type) {
            case FormItem.STATIC:
            case FormItem.LINK:
            case FormItem.CHECK: {
                int x = 4;
                if (it.type == FormItem.CHECK) {
                    int b = (lh - 9) / 2;
                    g.setColor(StringResources.getColor(1));
                    g.fillRect(x, y + b, 9, 9);
                    g.setColor(StringResources.getColor(2));
                    g.drawRect(x, y + b, 9, 9);
                    if (it.checked) {
                        g.setColor(StringResources.getColor(3));
                        g.drawLine(x + 2, y + b + 4, x + 4, y + b + 7);
                        g.drawLine(x + 4, y + b + 7, x + 7, y + b + 2);
                    }
                    x += 14;
                }
                Vector v = wrap(it.name, width() - x + 4);
                g.setColor(fg);
                for (int k = 0; k < v.size(); k++) {
                    String s = (String) v.elementAt(k);
                    int ly = y + 1 + k * lh;
                    g.drawString(s, x, ly, Graphics.TOP | Graphics.LEFT);
                    if (it.type == FormItem.LINK) {
                        g.drawLine(x, ly + lh - 3, x + g.getFont().stringWidth(s), ly + lh - 3);
                    }
                }
                break;
            }
            case FormItem.BUTTON: {
                int bw = Math.min(g.getFont().stringWidth(it.name) + 16, w - 16);
                int x = (w - 8 - bw) / 2;
                g.setColor(on ? StringResources.getColor(4) : StringResources.getColor(1));
                g.fillRect(x, y + 2, bw, lh + 3);
                g.setColor(StringResources.getColor(2));
                g.drawRect(x, y + 2, bw, lh + 3);
                g.setColor(fg);
                g.drawString(MainCanvas.fitText(it.name, bw - 8, g), w / 2 - 4, y + 3, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default: {
                // a field: its label, then a box with the value
                g.setColor(fg);
                g.drawString(MainCanvas.fitText(it.name, width(), g), 4, y + 1, Graphics.TOP | Graphics.LEFT);
                int by = y + lh + 2;
                int bw = w - 18;
                g.setColor(StringResources.getColor(1));
                g.fillRect(5, by, bw, lh + 2);
                g.setColor(StringResources.getColor(2));
                g.drawRect(5, by, bw, lh + 2);
                String s = it.shown();
                int right = bw - 4;
                g.setColor(StringResources.getColor(3));
                if (it.type == FormItem.DROPDOWN) {
                    Element.mark(g, bw - 5, by + lh / 2 - 1, 1);
                    right -= 10;
                }
                if (s != null) {
                    g.drawString(MainCanvas.fitText(s, right, g), 8, by + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (it.type == FormItem.DROPDOWN && it.checked) {
                    int oy = by + lh + 4;
                    g.setColor(StringResources.getColor(1));
                    g.fillRect(5, oy, bw, it.options.length * lh + 1);
                    g.setColor(StringResources.getColor(2));
                    g.drawRect(5, oy, bw, it.options.length * lh + 1);
                    for (int k = 0; k < it.options.length; k++) {
                        if (k == it.selected) {
                            g.setColor(StringResources.getColor(4));
                            g.fillRect(6, oy + 1 + k * lh, bw - 1, lh);
                        }
                        g.setColor(fg);
                        g.drawString(MainCanvas.fitText(it.options[k].label, bw - 8, g), 8, oy + 2 + k * lh, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
        }
    }
}
