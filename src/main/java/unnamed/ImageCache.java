package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * ImageCache - the portal grid of screen 50: cells of a thumbnail and a link, handed in by the
 * network with setItems. Its thread fetches the thumbnails through the image cache of
 * MainCanvas; fetch serves the other panels too.
 */
public class ImageCache implements Runnable {
    /** index - the selected cell, -1 when there is none. */
    public int index = -1;
    private MainCanvas canvas;
    /** Cells: String[] {image, label, url}. */
    private Vector cells = new Vector();
    /** Thumbnails by image name; a name that could not be fetched maps to itself. */
    private Hashtable images = new Hashtable();
    /** First grid row shown. */
    private int top;

    public ImageCache(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void start() {
        new Thread(this).start();
    }

    /** Fetches the thumbnail of each cell that has none yet, then waits for new cells. */
    public void run() {
        while (true) {
            String name = null;
            synchronized (this) {
                for (int i = 0; i < cells.size() && name == null; i++) {
                    String s = ((String[]) cells.elementAt(i))[0];
                    if (s != null && !images.containsKey(s)) {
                        name = s;
                    }
                }
                if (name == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }
            Image img = fetch(name);
            synchronized (this) {
                images.put(name, img != null ? (Object) img : name);
            }
            if (MainCanvas.currentScreen == 50) {
                canvas.requestRepaint(2);
            }
        }
    }

    /** setItems - the grid's cells, each a String[] {image name or URL, label, link}. */
    public void setItems(Vector items) {
        synchronized (this) {
            cells = items;
            index = items.isEmpty() ? -1 : 0;
            top = 0;
            notify();
        }
        if (MainCanvas.currentScreen == 50) {
            canvas.requestRepaint(2);
        }
    }

    /**
     * fetch - an image by name (a URL, or a name under MainCanvas.imageBaseUrl): from the image
     * cache, else downloaded and cached. null when it cannot be had.
     */
    public static Image fetch(String name) {
        if (!name.startsWith("http") && MainCanvas.imageBaseUrl == null) {
            return null;
        }
        String url = MainCanvas.buildImageUrl(name);
        Image img = MainCanvas.loadCachedImage(url, false);
        if (img != null) {
            return img;
        }
        byte[] data = ChatController.fetch(url);
        if (data == null) {
            return null;
        }
        try {
            // decoded first, so that only real images are cached
            img = Image.createImage(data, 0, data.length);
            MainCanvas.cacheImage(url, data);
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /** getUrl - the link of the selected cell. */
    public synchronized String getUrl() {
        return ((String[]) cells.elementAt(index))[2];
    }

    private int cols() {
        return Math.max(1, MainCanvas.screenWidth / (MainCanvas.thumbnailSize + 12));
    }

    private int cellHeight() {
        return MainCanvas.thumbnailSize + 10;
    }

    private int rows() {
        int h = MainCanvas.screenHeight - MainCanvas.contentTop - MainCanvas.smallFont.getHeight() - 4;
        return Math.max(1, h / cellHeight());
    }

    /** Selects cell i, kept inside the grid; true when the selection moved. */
    private synchronized boolean go(int i) {
        i = Math.max(0, Math.min(cells.size() - 1, i));
        if (i == index || cells.isEmpty()) {
            return false;
        }
        index = i;
        return true;
    }

    /** moveUp - the cell before. */
    public boolean moveUp() {
        return go(index - 1);
    }

    /** moveDown - the cell after. */
    public boolean moveDown() {
        return go(index + 1);
    }

    public void pageUp() {
        if (go(index - rows() * cols())) {
            canvas.requestRepaint(2);
        }
    }

    public void pageDown() {
        if (go(index + rows() * cols())) {
            canvas.requestRepaint(2);
        }
    }

    public void jumpToTop() {
        if (go(0)) {
            canvas.requestRepaint(2);
        }
    }

    public void jumpToBottom() {
        if (go(cells.size() - 1)) {
            canvas.requestRepaint(2);
        }
    }

    /** paint - the grid below the tab bar, with the selected cell's label at the bottom. */
    public synchronized void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int y0 = MainCanvas.contentTop;
        int sh = MainCanvas.screenHeight;
        g.setClip(0, y0, w, sh - y0);
        StringResources.fillBackground(g, 0, y0, w, sh - y0);
        int cols = cols();
        int cw = w / cols;
        int ch = cellHeight();
        int rows = rows();
        int t = MainCanvas.thumbnailSize;
        if (index >= 0) {
            int r = index / cols;
            if (r < top) {
                top = r;
            }
            if (r >= top + rows) {
                top = r - rows + 1;
            }
        }
        for (int i = top * cols; i < cells.size() && i < (top + rows) * cols; i++) {
            int x = (i % cols) * cw;
            int y = y0 + (i / cols - top) * ch;
            if (i == index) {
                g.setColor(StringResources.getColor(4));
                g.fillRect(x + 1, y + 1, cw - 2, ch - 2);
            }
            String name = ((String[]) cells.elementAt(i))[0];
            Object img = name == null ? null : images.get(name);
            if (img instanceof Image) {
                g.drawImage((Image) img, x + cw / 2, y + ch / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.setColor(StringResources.getColor(2));
                g.drawRect(x + (cw - t) / 2, y + (ch - t) / 2, t - 1, t - 1);
            }
        }
        if (index >= 0) {
            int by = sh - MainCanvas.smallFont.getHeight() - 4;
            g.setColor(StringResources.getColor(2));
            g.drawLine(0, by, w, by);
            g.setColor(StringResources.getColor(3));
            g.setFont(MainCanvas.smallFont);
            String label = ((String[]) cells.elementAt(index))[1];
            g.drawString(MainCanvas.fitText(label == null ? "" : label, w - 4, g), w / 2, by + 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, w, sh);
    }
}
