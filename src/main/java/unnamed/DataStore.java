package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * DataStore - the picker of screen 7: the codes the server sent (pickerCodes), each shown by its
 * image (the name at the same place in imageNames) or else as text. The code under the cursor
 * is choice, which the append command puts into the compose box. The thread fetches the images
 * when it is woken: by MainCanvas.wakeUp, or by paint once the codes changed or the cache was
 * dropped.
 */
public class DataStore implements Runnable {
    /** The picker's codes and, at the same places, their image names. */
    public static Vector pickerCodes = new Vector();
    public static Vector imageNames = new Vector();
    /** choice - the code under the cursor, "" when there is none. */
    public static String choice = "";
    private static DataStore store;
    /** Images by code index (Integer); null once dropped, until the thread builds it again. */
    public Hashtable cache;
    /** The location once reported to the server (MainCanvas.setLocation). */
    public String location;
    private MainCanvas canvas;
    private int selected;
    /** Grid of the last paint: columns and rows on the screen. */
    private int cols = 1;
    private int rows = 1;
    private int top;
    /** Number of codes the cache was built for. */
    private int loaded = -1;

    public DataStore(MainCanvas canvas) {
        this.canvas = canvas;
        store = this;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            int n;
            synchronized (pickerCodes) {
                n = pickerCodes.size();
            }
            Hashtable h = new Hashtable();
            for (int i = 0; i < n; i++) {
                String name = null;
                synchronized (imageNames) {
                    if (i < imageNames.size()) {
                        name = (String) imageNames.elementAt(i);
                    }
                }
                Image img = StringResources.isEmpty(name) ? null : ImageCache.fetch(name);
                if (img != null) {
                    h.put(new Integer(i), img);
                }
            }
            cache = h;
            loaded = n;
            if (MainCanvas.currentScreen == 7) {
                canvas.requestRepaint(Integer.MAX_VALUE);
            }
            synchronized (this) {
                if (cache != null && loaded == pickerCodes.size()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /** clearAll - drops the picker's images and its choice. */
    public static void clearAll() {
        choice = "";
        if (store != null) {
            store.cache = null;
        }
    }

    /** image - the image of code k, or null while it is not loaded. */
    public static Image image(int k) {
        Hashtable h = store == null ? null : store.cache;
        return h == null ? null : (Image) h.get(new Integer(k));
    }

    /** Moves the cursor to code i, kept inside the list; true when it moved. */
    private boolean go(int i) {
        int n = pickerCodes.size();
        i = Math.max(0, Math.min(n - 1, i));
        if (n == 0 || i == selected) {
            return false;
        }
        selected = i;
        choice = (String) pickerCodes.elementAt(i);
        return true;
    }

    public boolean previous() {
        return go(selected - 1);
    }

    public boolean next() {
        return go(selected + 1);
    }

    public boolean moveUp() {
        return go(selected - cols);
    }

    public boolean moveDown() {
        return go(selected + cols);
    }

    public boolean pageUp() {
        return go(selected - cols * rows);
    }

    public boolean pageDown() {
        return go(selected + cols * rows);
    }

    /** paint - the codes as a grid over the whole screen, the chosen one in the title. */
    public void paint(Graphics g) {
        Hashtable h = cache;
        if (h == null || loaded != pickerCodes.size()) {
            // the codes changed or the images were dropped: the thread fetches them again
            synchronized (this) {
                notify();
            }
        }
        if (h == null) {
            h = new Hashtable();
        }
        int w = MainCanvas.screenWidth;
        int sh = MainCanvas.screenHeight;
        Font f = MainCanvas.smallFont;
        Vector codes = pickerCodes;
        int n = codes.size();
        selected = Math.max(0, Math.min(selected, n - 1));
        choice = n == 0 ? "" : (String) codes.elementAt(selected);
        g.setClip(0, 0, w, sh);
        StringResources.fillBackground(g, 0, 0, w, sh);
        int y0 = title(g, choice);
        // every cell fits the largest image or code
        int cw = f.getHeight();
        int ch = f.getHeight();
        for (int i = 0; i < n; i++) {
            Image img = (Image) h.get(new Integer(i));
            cw = Math.max(cw, img != null ? img.getWidth() : Math.min(w / 3, f.stringWidth((String) codes.elementAt(i))));
            ch = Math.max(ch, img != null ? img.getHeight() : 0);
        }
        cw += 6;
        ch += 6;
        cols = Math.max(1, w / cw);
        rows = Math.max(1, (sh - y0) / ch);
        cw = w / cols;
        int r = selected / cols;
        if (r < top) {
            top = r;
        }
        if (r >= top + rows) {
            top = r - rows + 1;
        }
        g.setFont(f);
        for (int i = top * cols; i < n && i < (top + rows) * cols; i++) {
            int x = (i % cols) * cw;
            int y = y0 + (i / cols - top) * ch;
            if (i == selected) {
                g.setColor(StringResources.getColor(4));
                g.fillRect(x + 1, y + 1, cw - 2, ch - 2);
            }
            Image img = (Image) h.get(new Integer(i));
            if (img != null) {
                g.drawImage(img, x + cw / 2, y + ch / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setColor(StringResources.getColor(3));
                g.drawString(MainCanvas.fitText((String) codes.elementAt(i), cw - 2, g), x + cw / 2,
                        y + (ch - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** title - a title bar with text at the top of the screen; returns its height. */
    static int title(Graphics g, String text) {
        Font b = MainCanvas.boldFont;
        int th = b.getHeight() + 4;
        g.setColor(StringResources.getColor(4));
        g.fillRect(0, 0, MainCanvas.screenWidth, th);
        g.setColor(StringResources.getColor(2));
        g.drawLine(0, th - 1, MainCanvas.screenWidth, th - 1);
        g.setColor(StringResources.getColor(3));
        g.setFont(b);
        g.drawString(MainCanvas.fitText(text == null ? "" : text, MainCanvas.screenWidth - 6, g), 3, 2,
                Graphics.TOP | Graphics.LEFT);
        return th;
    }
}
