package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * Board - the tab bar above contentTop. Tabs 0, 1 and 2 are fixed: contacts (type 1, screen 10),
 * grid (2, screen 50) and room list (8, screen 55). After them come the page tab (7, screen 48)
 * and the chat tabs (3 to 6, screen 6), in the order they were opened. Its thread blinks the
 * marks of marked tabs.
 */
public class Board implements Runnable {
    /** maxChats - no tab is added once entries holds more than this many tabs. */
    public static int maxChats = 8;
    /** limitWarned - the last tab asked for was refused over the limit, and the user was told. */
    public static boolean limitWarned = false;
    /** entries - the tabs (ListEntry), indexed by tab index. */
    public Vector entries = new Vector();
    /** current - index of the selected tab. */
    public int current = 0;
    /** menuOpen - the tab list covers the content area (paintMenu). */
    public boolean menuOpen = false;
    private MainCanvas canvas;
    /** Blink phase of the tab marks. */
    private boolean blink;
    /** First tab drawn in the bar, when not all fit. */
    private int first;

    /** contacts is the panel tab 0 shows; MainCanvas paints it itself. */
    public Board(MainCanvas canvas, ChatPanel contacts) {
        this.canvas = canvas;
        entries.addElement(new ListEntry(1, null));
        entries.addElement(new ListEntry(2, null));
        entries.addElement(new ListEntry(8, null));
    }

    /** start - starts the blink thread. */
    public void start() {
        new Thread(this).start();
    }

    /** Toggles the blink phase every 500 ms while a tab is marked and redraws the bar. */
    public void run() {
        while (true) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            boolean marked = false;
            synchronized (entries) {
                for (int i = 0; i < entries.size(); i++) {
                    marked |= entry(i).marked;
                }
            }
            if (marked || blink) {
                blink = marked && !blink;
                int s = MainCanvas.currentScreen;
                if (s == 10 || s == 6 || s == 50 || s == 55 || s == 48) {
                    canvas.requestRepaint(1);
                }
            }
        }
    }

    private ListEntry entry(int index) {
        return (ListEntry) entries.elementAt(index);
    }

    public int getTabType(int index) {
        return entry(index).type;
    }

    /** getAccount - the chat of chat tab index. */
    public Account getAccount(int index) {
        return entry(index).account;
    }

    /** getTab - what a chat tab paints and scrolls: its chat. */
    public Account getTab(int index) {
        return entry(index).account;
    }

    /** findBrowserTab - index of the page tab, or -1. */
    public int findBrowserTab() {
        for (int i = 0; i < entries.size(); i++) {
            if (entry(i).type == 7) {
                return i;
            }
        }
        return -1;
    }

    /** select - makes tab index current, shows its screen and clears its mark. */
    public void select(int index) {
        current = index;
        ListEntry e = entry(index);
        e.marked = false;
        int t = e.type;
        MainCanvas.currentScreen = t == 1 ? 10 : t == 2 ? 50 : t == 8 ? 55 : t == 7 ? 48 : 6;
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** refresh - shows tab index again, with its screen. */
    public void refresh(int index) {
        select(index);
    }

    /** move - selects the tab to the left (dir 1) or right (dir 2), wrapping round. */
    public void move(int dir) {
        int n = entries.size();
        select((current + (dir == 1 ? n - 1 : 1)) % n);
    }

    /**
     * addTab - adds a tab at the end and selects it if asked. Over maxChats it is refused:
     * limitWarned is set, and the warning is shown once.
     */
    public void addTab(int type, Account account, boolean select) {
        if (entries.size() > maxChats) {
            if (!limitWarned) {
                limitWarned = true;
                canvas.addMessage(StringResources.get(327), 43, StringResources.get(113), MainCanvas.currentScreen, 2);
            }
            canvas.requestRepaint(Integer.MAX_VALUE);
            return;
        }
        limitWarned = false;
        entries.addElement(new ListEntry(type, account));
        if (select) {
            select(entries.size() - 1);
        } else {
            canvas.requestRepaint(1);
        }
    }

    /**
     * openChat - selects the private chat with c on IM network imType, or opens it. mode is the
     * chat kind (1 private, 2 group, 3 room); imType 1 is the own network.
     */
    public void openChat(Contact c, int imType, int mode) {
        int type = mode == 2 ? 4 : mode == 3 ? 5 : imType == 1 ? 3 : 6;
        for (int i = 3; i < entries.size(); i++) {
            ListEntry e = entry(i);
            if (e.type == type && e.account.getImType() == imType
                    && (e.account.contact == c || c.userName != null && c.userName.equals(e.account.getUserName()))) {
                select(i);
                return;
            }
        }
        addTab(type, new Account(c, imType, mode), true);
    }

    /**
     * close - closes tab index. When it was current, the tab to its left is selected if that is
     * a page or chat tab, else the contacts. Account.index follows the tabs.
     */
    public void close(int index) {
        entries.removeElementAt(index);
        if (Account.index == index) {
            Account.index = 0;
        } else if (Account.index > index) {
            Account.index--;
        }
        if (current == index) {
            select(index - 1 > 2 ? index - 1 : 0);
        } else {
            if (current > index) {
                current--;
            }
            canvas.requestRepaint(1);
        }
    }

    /** closeBrowser - closes the page tab and selects the tab of Account.index again. */
    public void closeBrowser() {
        int back = Account.index;
        int i = findBrowserTab();
        if (i >= 0) {
            entries.removeElementAt(i);
            if (back == i) {
                back = 0;
            } else if (back > i) {
                back--;
            }
        }
        Account.index = 0;
        select(back);
    }

    /**
     * update - drops the page tab once its page has handed its result to a chat. current and the
     * screen are left to the caller.
     */
    public void update() {
        int i = findBrowserTab();
        if (i >= 0) {
            entries.removeElementAt(i);
        }
        if (current >= entries.size()) {
            current = entries.size() - 1;
        }
        canvas.requestRepaint(1);
    }

    /** markTab - marks tab index (on != 0) or clears its mark (on == 0). */
    public void markTab(int index, int on) {
        entry(index).marked = on != 0;
        canvas.requestRepaint(1);
    }

    /** The tab's title: the chat partner, group chat (131), room name, or page title. */
    private static String label(ListEntry e) {
        switch (e.type) {
            case 3:
            case 6:
                return e.account.getTitle();
            case 4:
                return StringResources.get(131);
            case 5:
                return e.account.chatId;
            case 7:
                return ChatController.title;
            default:
                return null;
        }
    }

    /**
     * paint - the bar: one cell per tab with its sign, the current one joined to the content,
     * then the current tab's title; marked tabs blink a dot, and a busy canvas blinks a dot at
     * the right end.
     */
    public void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.contentTop;
        g.setColor(StringResources.getColor(2));
        g.fillRect(0, 0, w, h);
        int n = entries.size();
        int cw = h + 2;
        int fit = Math.max(1, (w - 8) / cw);
        if (current < first) {
            first = current;
        } else if (current >= first + fit) {
            first = current - fit + 1;
        }
        if (first > n - fit) {
            first = Math.max(0, n - fit);
        }
        int x = 2;
        for (int i = first; i < n && i < first + fit; i++, x += cw) {
            ListEntry e = entry(i);
            if (i == current) {
                StringResources.fillBackground(g, x, 2, cw - 2, h - 2);
                g.setColor(StringResources.getColor(3));
            } else {
                g.setColor(StringResources.getColor(1));
            }
            sign(g, e.type, x + 3, 5, h - 8);
            if (e.marked && blink) {
                g.setColor(StringResources.getColor(4));
                g.fillArc(x + cw - 8, 3, 5, 5, 0, 360);
            }
        }
        g.setColor(StringResources.getColor(1));
        String title = label(entry(current));
        Font f = MainCanvas.smallFont;
        g.setFont(f);
        int room = w - x - 10;
        if (title != null && room > 12) {
            g.drawString(MainCanvas.fitText(title, room, g), x + 2, (h - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (MainCanvas.isBusy && canvas.blinkOn) {
            g.fillArc(w - 8, h / 2 - 3, 6, 6, 0, 360);
        }
    }

    /** paintMenu - the tab list below contentTop: a row per tab, the current one highlighted. */
    public void paintMenu(Graphics g) {
        Font f = MainCanvas.smallFont;
        g.setFont(f);
        int rh = Math.max(f.getHeight(), 12) + 4;
        int y = MainCanvas.contentTop + 3;
        int w = MainCanvas.screenWidth;
        int vis = Math.max(1, (MainCanvas.screenHeight - y - 3) / rh);
        int top = current < vis ? 0 : current - vis + 1;
        for (int i = top; i < entries.size() && i < top + vis; i++, y += rh) {
            ListEntry e = entry(i);
            if (i == current) {
                g.setColor(StringResources.getColor(4));
                g.fillRect(3, y, w - 6, rh - 1);
            }
            g.setColor(StringResources.getColor(3));
            sign(g, e.type, 6, y + 2, rh - 5);
            String s = label(e);
            if (s != null) {
                g.drawString(MainCanvas.fitText(s, w - rh - 14, g), rh + 8, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws the sign of tab type t in the current colour, in the square x, y, s. */
    private static void sign(Graphics g, int t, int x, int y, int s) {
        int m = s / 2;
        switch (t) {
            case 1:
                // a person: head and shoulders
                g.fillArc(x + s / 4, y, m, m, 0, 360);
                g.fillArc(x, y + m + 1, s, s, 0, 180);
                break;
            case 2:
                // a grid of four squares
                g.fillRect(x, y, m - 1, m - 1);
                g.fillRect(x + m + 1, y, m - 1, m - 1);
                g.fillRect(x, y + m + 1, m - 1, m - 1);
                g.fillRect(x + m + 1, y + m + 1, m - 1, m - 1);
                break;
            case 8:
                // a list: three lines
                for (int i = 0; i < 3; i++) {
                    g.fillRect(x, y + i * s / 3 + 1, s, 2);
                }
                break;
            case 7:
                // a globe
                g.drawArc(x, y, s, s, 0, 360);
                g.drawArc(x + s / 4, y, m, s, 0, 360);
                g.drawLine(x, y + m, x + s, y + m);
                break;
            case 4:
            case 5:
                // two speech bubbles
                g.fillRoundRect(x + m, y, m, m, 4, 4);
                g.fillRoundRect(x, y + s / 3, s * 2 / 3, m, 4, 4);
                g.fillTriangle(x + 2, y + s / 3 + m - 1, x + m / 2 + 2, y + s / 3 + m - 1, x + 1, y + s);
                break;
            default:
                // a speech bubble
                g.fillRoundRect(x, y, s, s * 2 / 3, 5, 5);
                g.fillTriangle(x + 2, y + s * 2 / 3 - 1, x + m, y + s * 2 / 3 - 1, x + 1, y + s);
                break;
        }
    }
}
