package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.ServerConnection;
import com.quavovia.Roshan.StringResources;

/**
 * ChatPanel - the contact list of screen 10: the own status row (type 8), the portal link (6)
 * when there is a portal, then every group (0) followed by its contacts (1), online first.
 * The network hands in changes with update/remove; they wait in a queue until the panel's
 * thread, paint or reset applies them. The panel object is the lock of all of it.
 */
public class ChatPanel implements Runnable {
    private static ChatPanel panel;
    private MainCanvas canvas;
    /** Stored group rows and contacts. */
    private Vector groups = new Vector();
    private Vector contacts = new Vector();
    /** Queued changes: a Contact to add or replace, or an int[] {type, id} to remove. */
    private Vector pending = new Vector();
    /** All rows in display order; vis[0..count) are the indexes of the rows shown. */
    private Vector rows = new Vector();
    private int[] vis = new int[0];
    private int count;
    private int selected;
    /** First shown row, as a position in vis. */
    private int top;
    private Contact own = new Contact(null, 8, 1, 0);
    private Contact link = new Contact(null, 6, 1, 0);

    public ChatPanel(MainCanvas canvas) {
        this.canvas = canvas;
        panel = this;
        // the group dropdown of forms 52 and 57 lists this panel's groups
        AlertDialog.chatPanel = this;
        relayout();
    }

    public void start() {
        new Thread(this).start();
    }

    /** Applies queued changes shortly after they arrive and repaints the list when it shows. */
    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    if (pending.isEmpty()) {
                        wait();
                    }
                }
                // a short pause lets a burst of presence packets go in as one change
                Thread.sleep(200L);
                synchronized (this) {
                    applyPending();
                    relayout();
                }
                if (MainCanvas.currentScreen == 10) {
                    canvas.requestRepaint(2);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /** update - queues a group (type 0) or contact (1) row: added, or replacing the one with its id. */
    public synchronized void update(Contact c) {
        pending.addElement(c);
        notify();
    }

    /** remove - queues the removal of the group (type 0) or contact (1) with this id. */
    public synchronized void remove(int type, int id) {
        pending.addElement(new int[] {type, id});
        notify();
    }

    private static int indexIn(Vector v, int id) {
        for (int i = 0; i < v.size(); i++) {
            if (((Contact) v.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /** getPendingCount - the number of queued changes not yet applied. */
    public synchronized int getPendingCount() {
        return pending.size();
    }

    /** applyPending - applies the queued changes to the stored rows (relayout shows them). */
    public synchronized void applyPending() {
        for (int i = 0; i < pending.size(); i++) {
            Object o = pending.elementAt(i);
            if (o instanceof Contact) {
                Contact c = (Contact) o;
                Vector v = c.type == 0 ? groups : contacts;
                if (c.type == 0) {
                    // a group row carries its own id as its group
                    c.groupId = c.id;
                }
                int k = indexIn(v, c.id);
                if (k < 0) {
                    // a new group opens; a replaced one keeps its state
                    c.expanded |= c.type == 0;
                    v.addElement(c);
                } else {
                    if (c.type == 0) {
                        c.expanded = ((Contact) v.elementAt(k)).expanded;
                    }
                    v.setElementAt(c, k);
                }
            } else {
                int[] r = (int[]) o;
                Vector v = r[0] == 0 ? groups : contacts;
                int k = indexIn(v, r[1]);
                if (k >= 0) {
                    v.removeElementAt(k);
                }
            }
        }
        pending.removeAllElements();
    }

    /** relayout - rebuilds the rows from the stored data; the selected row stays selected. */
    public synchronized void relayout() {
        Contact sel = selected < rows.size() ? (Contact) rows.elementAt(selected) : null;
        rows.removeAllElements();
        int[] v = new int[groups.size() + contacts.size() + 2];
        int n = 0;
        v[n++] = 0;
        rows.addElement(own);
        if (MainCanvas.portalUrl != null) {
            v[n++] = 1;
            rows.addElement(link);
        }
        boolean[] used = new boolean[contacts.size()];
        for (int g = 0; g <= groups.size(); g++) {
            Contact group = g < groups.size() ? (Contact) groups.elementAt(g) : null;
            if (group != null) {
                v[n++] = rows.size();
                rows.addElement(group);
                group.memberCount = 0;
            }
            int first = rows.size();
            // contacts of no known group come last, without a header
            for (int i = 0; i < contacts.size(); i++) {
                Contact c = (Contact) contacts.elementAt(i);
                if (!used[i] && (group == null || c.groupId == group.id)) {
                    used[i] = true;
                    int k = rows.size();
                    while (k > first && before(c, (Contact) rows.elementAt(k - 1))) {
                        k--;
                    }
                    rows.insertElementAt(c, k);
                    if (group != null) {
                        group.memberCount++;
                    }
                }
            }
            if (group == null || group.expanded) {
                for (int i = first; i < rows.size(); i++) {
                    v[n++] = i;
                }
            }
        }
        vis = v;
        count = n;
        int s = sel == null ? -1 : rows.indexOf(sel);
        if (s < 0) {
            s = Math.min(selected, rows.size() - 1);
        }
        // a row inside a closed group passes the selection to its header
        while (s > 0 && pos(s) < 0) {
            s--;
        }
        selected = s;
    }

    /** Online contacts first, then by name. */
    private static boolean before(Contact a, Contact b) {
        if ((a.presence != 99) != (b.presence != 99)) {
            return a.presence != 99;
        }
        return a.getLabel().toLowerCase().compareTo(b.getLabel().toLowerCase()) < 0;
    }

    /** Position of row in vis, or -1 when it is hidden. */
    private int pos(int row) {
        for (int i = 0; i < count; i++) {
            if (vis[i] == row) {
                return i;
            }
        }
        return -1;
    }

    /** reset - brings the rows up to date before a form that lists the groups is built. */
    public synchronized void reset() {
        applyPending();
        relayout();
    }

    /** clear - drops every group, contact and queued change (logout). */
    public static void clear() {
        if (panel == null) {
            return;
        }
        synchronized (panel) {
            panel.groups.removeAllElements();
            panel.contacts.removeAllElements();
            panel.pending.removeAllElements();
            panel.selected = 0;
            panel.top = 0;
            panel.relayout();
        }
    }

    /** getContact - the row at index row (0..size()-1). */
    public synchronized Contact getContact(int row) {
        return (Contact) rows.elementAt(row);
    }

    /** getSelected - index of the highlighted row. */
    public synchronized int getSelected() {
        return selected;
    }

    /** size - the number of rows, those inside closed groups included. */
    public synchronized int size() {
        return rows.size();
    }

    /** indexOf - the row of the contact with this user name, or -1. */
    public synchronized int indexOf(String userName) {
        for (int i = 0; i < rows.size(); i++) {
            Contact c = (Contact) rows.elementAt(i);
            if (c.type == 1 && c.userName != null && c.userName.equals(userName)) {
                return i;
            }
        }
        return -1;
    }

    /** getGroups - the group rows. */
    public synchronized Vector getGroups() {
        Vector v = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            v.addElement(groups.elementAt(i));
        }
        return v;
    }

    /** setExpanded - opens or closes the group at row. */
    public synchronized void setExpanded(boolean open, int row) {
        ((Contact) rows.elementAt(row)).expanded = open;
        relayout();
    }

    /** lastIndex - the last row shown from row on. */
    public synchronized int lastIndex(int row) {
        return count == 0 ? row : Math.max(row, vis[count - 1]);
    }

    private int rowHeight() {
        return Math.max(MainCanvas.boldFont.getHeight(), 12) + 4;
    }

    private int page() {
        return Math.max(1, (MainCanvas.screenHeight - MainCanvas.contentTop) / rowHeight());
    }

    /** Selects the row at position p of vis, kept inside the list. */
    private void go(int p) {
        selected = vis[Math.max(0, Math.min(count - 1, p))];
    }

    /** moveUp - the row above; from the first row round to the last. */
    public synchronized boolean moveUp() {
        int p = pos(selected);
        go(p > 0 ? p - 1 : count - 1);
        return true;
    }

    /** moveDown - the row below; from the last row round to the first. */
    public synchronized boolean moveDown() {
        int p = pos(selected);
        go(p < count - 1 ? p + 1 : 0);
        return true;
    }

    public void pageUp() {
        synchronized (this) {
            go(pos(selected) - page());
        }
        canvas.requestRepaint(2);
    }

    public void pageDown() {
        synchronized (this) {
            go(pos(selected) + page());
        }
        canvas.requestRepaint(2);
    }

    public void jumpToTop() {
        synchronized (this) {
            go(0);
        }
        canvas.requestRepaint(2);
    }

    public void jumpToBottom() {
        synchronized (this) {
            go(count - 1);
        }
        canvas.requestRepaint(2);
    }

    /** paint - the rows below the tab bar; partial redraws only the selected row. */
    public synchronized void paint(Graphics g, boolean partial) {
        if (!pending.isEmpty() || (MainCanvas.portalUrl != null) != rows.contains(link)) {
            applyPending();
            relayout();
        }
        own.displayName = MainCanvas.userName != null ? MainCanvas.userName : ServerConnection.credentials[0];
        own.statusText = MainCanvas.statusMessage;
        own.presence = MainCanvas.presenceStatus;
        link.displayName = StringResources.get(104);
        int w = MainCanvas.screenWidth;
        int y0 = MainCanvas.contentTop;
        int h = MainCanvas.screenHeight - y0;
        int rh = rowHeight();
        int page = page();
        int p = pos(selected);
        if (p < top) {
            top = p;
        }
        if (p >= top + page) {
            top = p - page + 1;
        }
        top = Math.max(0, Math.min(top, count - page));
        g.setClip(0, y0, w, h);
        if (!partial) {
            StringResources.fillBackground(g, 0, y0, w, h);
        }
        int rw = count > page ? w - 4 : w;
        for (int i = top; i < count && i < top + page; i++) {
            if (!partial || vis[i] == selected) {
                drawRow(g, vis[i], y0 + (i - top) * rh, rw, rh);
            }
        }
        if (!partial && count > page) {
            int bh = Math.max(6, h * page / count);
            g.setColor(StringResources.getColor(2));
            g.fillRect(w - 3, y0 + (h - bh) * top / (count - page), 2, bh);
        }
        g.setClip(0, 0, w, MainCanvas.screenHeight);
    }

    private void drawRow(Graphics g, int r, int y, int w, int rh) {
        Contact c = (Contact) rows.elementAt(r);
        g.setColor(StringResources.getColor(r == selected ? 4 : 1));
        g.fillRect(0, y, w, rh);
        g.setColor(StringResources.getColor(3));
        Font f = c.type == 1 ? MainCanvas.smallFont : MainCanvas.boldFont;
        int x = 3;
        int ty = y + (rh - f.getHeight()) / 2;
        String extra = null;
        if (c.type == 0 || c.type == 6) {
            // open group: down triangle; closed group and link: right triangle
            int my = y + rh / 2;
            if (c.expanded) {
                g.fillTriangle(x, my - 2, x + 7, my - 2, x + 3, my + 2);
            } else {
                g.fillTriangle(x + 1, my - 4, x + 1, my + 4, x + 5, my);
            }
            x += 11;
            if (c.type == 0) {
                int on = 0;
                // contacts follow their header, online ones first
                for (int i = r + 1; i < rows.size() && ((Contact) rows.elementAt(i)).type == 1
                        && ((Contact) rows.elementAt(i)).presence != 99 && i <= r + c.memberCount; i++) {
                    on++;
                }
                extra = new StringBuffer(" (").append(on).append('/').append(c.memberCount).append(')').toString();
            }
        } else {
            if (c.type == 1) {
                x += 8;
            }
            Image img = StringResources.getImage(icon(c.presence));
            g.drawImage(img, x, y + (rh - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x += img.getWidth() + 3;
            if (!StringResources.isEmpty(c.statusText)) {
                extra = " - " + c.statusText;
            }
        }
        g.setFont(f);
        String s = MainCanvas.fitText(c.getLabel(), w - x - 2, g);
        g.drawString(s, x, ty, Graphics.TOP | Graphics.LEFT);
        x += f.stringWidth(s);
        if (extra != null && x < w - 12) {
            g.setFont(MainCanvas.smallFont);
            g.setColor(StringResources.getColor(2));
            g.drawString(MainCanvas.fitText(extra, w - x - 2, g), x, y + (rh - MainCanvas.smallFont.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** icon - the image id of a presence: the ids of the presence menu (1: 8, 4: 9, 3: 10, 99: 11). */
    public static int icon(int presence) {
        return presence == 4 ? 9 : presence == 3 ? 10 : presence == 99 ? 11 : 8;
    }
}
