package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.ServerConnection;

/**
 * ChatController - the browser page on tab 7 (screen 48). A new one is made for every page
 * load (MainCanvas.loadPage); the page bytes of the 998 reply arrive through
 * MainCanvas.onDataReceived -> receive. History, title and the soft menus are static.
 *
 * Page format: UTF-8 text, one element per line ("\n", a trailing "\r" is dropped). A line is
 * a one-letter tag, then fields separated by '|'; the last field takes the rest of the line.
 * Empty lines and other tags are skipped. Best sent in one receive call; further calls are
 * appended and the page so far is shown again.
 * <pre>
 * T|title                   page title
 * X|text                    a paragraph, word-wrapped ("X|" alone = empty line)
 * L|kind|label|url[|data]   a link; kind is getSelection()[0]: 0/1 open url with post-data
 *                           data (an app-command url is dispatched), 2 send url to the chat,
 *                           4 ask and open url outside the app, other numbers photo upload
 *                           of that kind (3 sent as 1)
 * I|label|name|url[|value]  a text input; fire opens a text box (currentMenu 47), the text T
 *                           loads url with post-data name=T (URL-encoded UTF-8)
 * P|url                     an image: "http..." or a bare name for MainCanvas.buildImageUrl;
 *                           fetched with an HTTP GET and kept by MainCanvas.cacheImage
 * M|LEFT|title              starts a soft menu: LEFT = items of the Options menu (38),
 * M|RIGHT|title             RIGHT = the right soft key menu (45)
 * S|id|label|url            an item of the last M menu (url goes to MainCanvas.handleUrl)
 * H|NUM|digit|url           number key hotkey (MainCanvas.handleUrl)
 * H|FIRE||url               fire key hotkey
 * </pre>
 */
public class ChatController implements Runnable {
    /** Element kinds of a page line. */
    private static final int TEXT = 0;
    private static final int LINK = 1;
    private static final int INPUT = 2;
    private static final int IMAGE = 3;
    /** getType of a text input (menu label 100). */
    private static final int INPUT_TYPE = 8;
    private static final int MARGIN = 2;
    private static final int BAR = 3;
    private static final String HEX = "0123456789ABCDEF";
    /** Colours: text, link, focus bar and its text, frames. */
    private static final int INK = 0x000000;
    private static final int LINK_INK = 0x0000CC;
    private static final int FOCUS = 0x2050A0;
    private static final int FOCUS_INK = 0xFFFFFF;
    private static final int GREY = 0x999999;

    /** Page title; set to string 169 by loadPage before the constructor runs. */
    public static String title;
    /** URL being loaded (normalised by loadPage). */
    public static String pageUrl;
    /** Last submitted input and last followed link; loadPage clears them. */
    public static Object lastForm;
    public static Object lastLink;
    /** Side soft menus of the page (Element, position "LEFT" first, then "RIGHT"). */
    public static Vector menus;
    /** Key bindings of the page (Element named "NUM" or "FIRE", items of Hotkey). */
    public static Vector hotkeys;
    /** Pages visited, String[] {url, post-data}; kept across controllers. */
    public static Vector history = new Vector();
    /** Focused element index kept for tab 1; the page format sets none, so -1. */
    public static int activeIndex = -1;
    /** Image URLs still to fetch, or null before the page arrived. */
    public static Vector pendingItems;
    /** Status line drawn while loading (progress, error, done). */
    public static String statusText;

    /** Set when new data or images arrived: the layout must be rebuilt. */
    public boolean needsRelayout;
    /** Layout complete. */
    public boolean ready;

    private MainCanvas canvas;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    private Vector items = new Vector();
    private Vector loading;
    private boolean cancelled;
    private boolean laidOut;
    private int focus = -1;
    private int scroll;
    private int pageHeight;
    private Font font = MainCanvas.smallFont;

    /** Item - one element of the page. */
    private static class Item {
        int kind;
        /** Text, link label or input label. */
        String text;
        String url;
        /** Link post-data, or the input's value. */
        String data;
        /** Link kind, or the input's field name. */
        String action;
        String[] lines;
        Image image;
        int y;
        int h;

        Item(int kind, String text, String url, String data, String action) {
            this.kind = kind;
            this.text = text;
            this.url = url;
            this.data = data;
            this.action = action;
        }
    }

    public ChatController(MainCanvas canvas, ServerConnection connection) {
        this.canvas = canvas;
        menus = null;
        hotkeys = null;
        pendingItems = null;
        statusText = null;
    }

    /** Marks the page as loading (false) until its answer arrives (true). */
    public void setLoaded(boolean active) {
        MainCanvas.pageLoading = !active;
    }

    /** Page bytes from the network; the page is parsed again with everything received. */
    public void receive(byte[] data, int offset, int length) {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            body.write(data, offset, length);
            parse();
            needsRelayout = true;
            ready = false;
        }
        setLoaded(true);
        MainCanvas.pageLoadState = pendingItems.size() > 0 ? 1 : 3;
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** Splits s into n fields at '|'; the last takes the rest, missing ones are null. */
    private static String[] fields(String s, int n) {
        String[] f = new String[n];
        int start = 0;
        for (int i = 0; i < n && start >= 0; i++) {
            int end = i == n - 1 ? -1 : s.indexOf('|', start);
            f[i] = end < 0 ? s.substring(start) : s.substring(start, end);
            start = end < 0 ? -1 : end + 1;
        }
        return f;
    }

    private void parse() {
        byte[] bytes = body.toByteArray();
        String page;
        try {
            page = new String(bytes, "UTF-8");
        } catch (Exception e) {
            page = new String(bytes);
        }
        Vector list = new Vector();
        Vector sides = new Vector();
        Vector keys = new Vector();
        Vector pending = new Vector();
        Element side = null;
        int start = 0;
        while (start < page.length()) {
            int end = page.indexOf('\n', start);
            if (end < 0) {
                end = page.length();
            }
            String line = page.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() < 2 || line.charAt(1) != '|') {
                continue;
            }
            String rest = line.substring(2);
            String[] f;
            switch (line.charAt(0)) {
                case 'T':
                    title = rest;
                    break;
                case 'X':
                    list.addElement(new Item(TEXT, rest, null, null, null));
                    break;
                case 'L':
                    f = fields(rest, 4);
                    list.addElement(new Item(LINK, f[1], f[2], f[3], f[0]));
                    break;
                case 'I':
                    f = fields(rest, 4);
                    list.addElement(new Item(INPUT, f[0], f[2], f[3], f[1]));
                    break;
                case 'P':
                    Item image = new Item(IMAGE, null, MainCanvas.buildImageUrl(rest), null, null);
                    image.image = MainCanvas.loadCachedImage(image.url, false);
                    if (image.image == null) {
                        pending.addElement(image.url);
                    }
                    list.addElement(image);
                    break;
                case 'M':
                    f = fields(rest, 2);
                    side = new Element(f[0].equals("LEFT") ? 38 : 45, f[1] == null ? "" : f[1]);
                    side.position = f[0];
                    // the canvas reads only the first menu for LEFT
                    if (f[0].equals("LEFT")) {
                        sides.insertElementAt(side, 0);
                    } else {
                        sides.addElement(side);
                    }
                    break;
                case 'S':
                    f = fields(rest, 3);
                    if (side != null) {
                        side.addItem(Integer.parseInt(f[0]), f[1], f[2]);
                    }
                    break;
                case 'H':
                    f = fields(rest, 3);
                    Element binding = null;
                    for (int i = 0; i < keys.size(); i++) {
                        if (((Element) keys.elementAt(i)).name.equals(f[0])) {
                            binding = (Element) keys.elementAt(i);
                        }
                    }
                    if (binding == null) {
                        binding = new Element(0, f[0]);
                        binding.name = f[0];
                        keys.addElement(binding);
                    }
                    binding.items.addElement(new Hotkey(f[1], f[2]));
                    break;
                default:
                    break;
            }
        }
        items = list;
        menus = sides;
        hotkeys = keys;
        pendingItems = pending;
    }

    /** Starts fetching the pending images; pageImageCount = how many, pageImageIndex = the one in progress. */
    public void loadImages(Graphics g) {
        loading = pendingItems;
        MainCanvas.pageImageCount = loading.size();
        MainCanvas.pageImageIndex = 1;
        new Thread(this).start();
    }

    /** Image loader: fetches each pending image, caches it and asks for a repaint. */
    public void run() {
        for (int i = 0; i < loading.size() && !cancelled && canvas.chatController == this; i++) {
            String url = (String) loading.elementAt(i);
            byte[] data = fetch(url);
            // a failed fetch caches no data: the cache then gives its placeholder
            boolean cached = MainCanvas.cacheImage(url, data);
            synchronized (this) {
                // an image the cache cannot hold is shown from the fetched bytes
                for (int j = 0; !cached && data != null && j < items.size(); j++) {
                    if (item(j).kind == IMAGE && url.equals(item(j).url)) {
                        try {
                            item(j).image = Image.createImage(data, 0, data.length);
                        } catch (Exception e) {
                        }
                    }
                }
                needsRelayout = true;
                ready = false;
            }
            MainCanvas.pageImageIndex++;
            canvas.requestRepaint(128);
        }
    }

    /** fetch - the body of an HTTP GET, or null. */
    static byte[] fetch(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Aborts the load: later page bytes and images are dropped. */
    public void cancel() {
        cancelled = true;
        if (MainCanvas.pageLoadState == 1 || MainCanvas.pageLoadState == 2) {
            MainCanvas.pageLoadState = 3;
        }
    }

    private int viewHeight() {
        return MainCanvas.screenHeight - MainCanvas.contentTop;
    }

    private int lineHeight() {
        return font.getHeight();
    }

    private Item item(int i) {
        return (Item) items.elementAt(i);
    }

    /** Rebuilds the layout: wrapped lines, image sizes, positions. */
    public synchronized void relayout() {
        int w = MainCanvas.screenWidth - 2 * MARGIN - BAR;
        int lh = lineHeight();
        int y = MARGIN;
        for (int i = 0; i < items.size(); i++) {
            Item it = item(i);
            it.y = y;
            if (it.kind == IMAGE) {
                if (it.image == null) {
                    it.image = MainCanvas.loadCachedImage(it.url, false);
                }
                it.h = (it.image != null ? it.image.getHeight() : lh) + 2;
            } else {
                it.lines = wrap(it.text == null ? "" : it.text, w);
                it.h = it.lines.length * lh + 2;
                if (it.kind == INPUT) {
                    it.h += lh + 4;
                }
            }
            y += it.h;
        }
        pageHeight = y + MARGIN;
        scroll = Math.max(0, Math.min(scroll, pageHeight - viewHeight()));
        if (!laidOut) {
            laidOut = true;
            focus = firstVisible();
        }
        needsRelayout = false;
        ready = true;
    }

    /** Breaks s into lines no wider than w, at spaces where possible. */
    private String[] wrap(String s, int w) {
        Vector out = new Vector();
        int len = s.length();
        int start = 0;
        while (start < len) {
            int end = start;
            int space = -1;
            while (end < len && font.substringWidth(s, start, end - start + 1) <= w) {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < len && space > start) {
                end = space;
            }
            if (end == start) {
                end++;
            }
            out.addElement(s.substring(start, end));
            start = end;
            while (start < len && s.charAt(start) == ' ') {
                start++;
            }
        }
        if (out.size() == 0) {
            out.addElement("");
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static boolean focusable(Item it) {
        return it.kind == LINK || it.kind == INPUT;
    }

    private boolean visible(Item it) {
        return it.y + it.h > scroll && it.y < scroll + viewHeight();
    }

    /** The first focusable element in view, or -1. */
    private int firstVisible() {
        for (int i = 0; i < items.size(); i++) {
            if (focusable(item(i)) && visible(item(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls by dy, then keeps the focus only if it is still in view. */
    private boolean scrollBy(int dy) {
        int old = scroll;
        scroll = Math.max(0, Math.min(scroll + dy, pageHeight - viewHeight()));
        if (focus >= 0 && !visible(item(focus))) {
            focus = firstVisible();
        }
        return scroll != old;
    }

    /** Focuses element i and scrolls it into view. */
    private void focusOn(int i) {
        Item it = item(i);
        focus = i;
        if (it.y < scroll) {
            scroll = it.y;
        } else if (it.y + it.h > scroll + viewHeight()) {
            scroll = Math.min(it.y, it.y + it.h - viewHeight());
        }
    }

    /** Next focusable element in view, else scrolls down a line. */
    public synchronized boolean moveDown() {
        for (int i = focus + 1; i < items.size(); i++) {
            Item it = item(i);
            if (focusable(it)) {
                if (visible(it)) {
                    focusOn(i);
                    return true;
                }
                if (it.y >= scroll) {
                    break;
                }
            }
        }
        return scrollBy(lineHeight());
    }

    /** Previous focusable element in view, else scrolls up a line. */
    public synchronized boolean moveUp() {
        for (int i = (focus < 0 ? items.size() : focus) - 1; i >= 0; i--) {
            Item it = item(i);
            if (focusable(it)) {
                if (visible(it)) {
                    focusOn(i);
                    return true;
                }
                if (it.y < scroll) {
                    break;
                }
            }
        }
        return scrollBy(-lineHeight());
    }

    public synchronized void pageDown() {
        scrollBy(viewHeight() - lineHeight());
        focus = firstVisible();
    }

    public synchronized void pageUp() {
        scrollBy(lineHeight() - viewHeight());
        focus = firstVisible();
    }

    /**
     * The focused element as {kind, url, post-data}, or null. On a text input it opens the
     * text box for submitText instead and gives null.
     */
    public synchronized String[] getSelection() {
        if (focus < 0) {
            return null;
        }
        Item it = item(focus);
        if (it.kind == INPUT) {
            canvas.showTextBox(it.text, it.data == null ? "" : it.data, 320, TextField.ANY, 47);
            return null;
        }
        lastLink = it;
        return new String[] {it.action, it.url, it.data};
    }

    /** Type of the focused element: the link kind, 8 for a text input, -1 for none. */
    public synchronized int getType() {
        if (focus < 0) {
            return -1;
        }
        Item it = item(focus);
        return it.kind == INPUT ? INPUT_TYPE : Integer.parseInt(it.action);
    }

    /** Text typed into the focused input: loads its url with post-data name=text. */
    public void submitText(String text) {
        Item it;
        synchronized (this) {
            it = item(focus);
        }
        it.data = text;
        lastForm = it;
        String data = new StringBuffer(it.action).append('=').append(encode(text)).toString();
        canvas.loadPage(it.url, data, true);
        canvas.chatController.addHistory(it.url, data);
    }

    /** URL-encodes the UTF-8 bytes of s (space as '+'). */
    private static String encode(String s) {
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (Exception e) {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /** Pushes a loaded page (url, post-data) on the history. */
    public void addHistory(String url, String data) {
        history.addElement(new String[] {url, data});
    }

    /** Drops the top n pages and returns the new top {url, data}, or null if none is left. */
    public String[] back(int n) {
        if (history.size() <= n) {
            return null;
        }
        history.setSize(history.size() - n);
        return (String[]) history.lastElement();
    }

    /**
     * Draws the page below the tab bar; done = loading finished, otherwise the status line is
     * drawn too. Returns true when a focusable element is selected.
     */
    public synchronized boolean paint(Graphics g, boolean done) {
        if (needsRelayout) {
            relayout();
        }
        int top = MainCanvas.contentTop;
        int sw = MainCanvas.screenWidth;
        int vh = viewHeight();
        int lh = lineHeight();
        g.setClip(0, top, sw, vh);
        g.setColor(0xFFFFFF);
        g.fillRect(0, top, sw, vh);
        g.setFont(font);
        for (int i = 0; i < items.size(); i++) {
            Item it = item(i);
            if (!visible(it)) {
                continue;
            }
            int y = top + it.y - scroll;
            if (it.kind == IMAGE) {
                if (it.image != null) {
                    g.drawImage(it.image, MARGIN, y + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(GREY);
                    g.drawRect(MARGIN, y + 1, lh, lh - 1);
                }
                continue;
            }
            boolean focused = i == focus;
            int color = INK;
            if (it.kind == LINK) {
                color = LINK_INK;
                if (focused) {
                    g.setColor(FOCUS);
                    g.fillRect(0, y, sw - BAR, it.h);
                    color = FOCUS_INK;
                }
            }
            g.setColor(color);
            for (int j = 0; j < it.lines.length; j++) {
                int ly = y + 1 + j * lh;
                g.drawString(it.lines[j], MARGIN, ly, Graphics.TOP | Graphics.LEFT);
                if (it.kind == LINK) {
                    g.drawLine(MARGIN, ly + lh - 1, MARGIN + font.stringWidth(it.lines[j]), ly + lh - 1);
                }
            }
            if (it.kind == INPUT) {
                int by = y + 1 + it.lines.length * lh;
                int bw = sw - 2 * MARGIN - BAR;
                g.setColor(focused ? FOCUS : GREY);
                g.drawRect(MARGIN, by, bw - 1, lh + 2);
                if (focused) {
                    g.drawRect(MARGIN + 1, by + 1, bw - 3, lh);
                }
                g.setColor(INK);
                g.setClip(MARGIN + 2, by, bw - 4, lh + 2);
                g.drawString(it.data == null ? "" : it.data, MARGIN + 3, by + 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, top, sw, vh);
            }
        }
        if (pageHeight > vh) {
            g.setColor(GREY);
            g.fillRect(sw - BAR, top + scroll * vh / pageHeight, BAR, Math.max(vh * vh / pageHeight, 4));
        }
        if (!done && statusText != null) {
            int sy = top + vh - lh - 2;
            g.setColor(FOCUS);
            g.fillRect(0, sy, sw, lh + 2);
            g.setColor(FOCUS_INK);
            g.drawString(statusText, MARGIN, sy + 1, Graphics.TOP | Graphics.LEFT);
        }
        return focus >= 0;
    }
}
