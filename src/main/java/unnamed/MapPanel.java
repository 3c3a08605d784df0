package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * MapPanel - the file browser of screen 47 (JSR-75 FileConnection): the phone's roots, then
 * folders and picture files. Confirm (openSelected) opens a folder or ".." or reads the chosen file
 * into data; the next confirm sends data. Moving the cursor drops a file that was read.
 */
public class MapPanel implements Runnable {
    /** 0 = browsing (confirm and back). */
    public int mode;
    /** 0 = nothing read; 1 = a file read into data. */
    public int state;
    /** The file's bytes. */
    public byte[] data;
    /** Status line at the bottom: the file read, or an error. */
    public String status;
    /** The entry under the cursor, null when the folder is empty. */
    public Object selection;
    private MainCanvas canvas;
    /** The folder shown, "file:///root/dir/", or null for the list of roots. */
    private String path;
    private Vector entries = new Vector();
    private int selected;
    private int top;
    private int page = 1;
    private Image preview;

    public MapPanel(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /** start - lists the roots. */
    public void start() {
        open(null);
    }

    private void open(String dir) {
        path = dir;
        new Thread(this).start();
    }

    /** Lists the folder path into entries, then repaints. */
    public void run() {
        String p = path;
        Vector v = new Vector();
        try {
            Enumeration e;
            if (p == null) {
                e = FileSystemRegistry.listRoots();
            } else {
                v.addElement("..");
                FileConnection fc = (FileConnection) Connector.open(p, Connector.READ);
                e = fc.list();
                fc.close();
            }
            while (e.hasMoreElements()) {
                String s = (String) e.nextElement();
                String l = s.toLowerCase();
                if (p == null || s.endsWith("/") || l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".png")
                        || l.endsWith(".gif")) {
                    v.addElement(s);
                }
            }
            status = null;
        } catch (Exception ex) {
            status = ex.getMessage();
        }
        synchronized (this) {
            if (p == path) {
                entries = v;
                selected = 0;
                top = 0;
                selection = v.isEmpty() ? null : v.elementAt(0);
            }
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** openSelected - opens the selected folder, or reads the selected file into data (state 1). */
    public void openSelected() {
        String name = (String) selection;
        if (name == null) {
            return;
        }
        if (name.equals("..")) {
            String p = path.substring(0, path.length() - 1);
            int k = p.lastIndexOf('/');
            open(k < 8 ? null : p.substring(0, k + 1));
            return;
        }
        if (name.endsWith("/")) {
            open((path == null ? "file:///" : path) + name);
            return;
        }
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(path + name, Connector.READ);
            in = fc.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
            state = 1;
            status = new StringBuffer(name).append(" (").append(data.length).append(')').toString();
            try {
                preview = LoginForm.scale(Image.createImage(data, 0, data.length), MainCanvas.screenWidth,
                        MainCanvas.screenHeight / 2);
            } catch (Exception e) {
                preview = null;
            }
        } catch (Exception e) {
            data = null;
            status = e.getMessage();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Moves the cursor to entry i; a file read before is dropped. true when anything changed. */
    private synchronized boolean go(int i) {
        if (state != 0) {
            state = 0;
            data = null;
            preview = null;
            return true;
        }
        i = Math.max(0, Math.min(entries.size() - 1, i));
        if (entries.isEmpty() || i == selected) {
            return false;
        }
        selected = i;
        selection = entries.elementAt(i);
        return true;
    }

    public boolean moveUp() {
        return go(selected > 0 ? selected - 1 : entries.size() - 1);
    }

    public boolean moveDown() {
        return go(selected < entries.size() - 1 ? selected + 1 : 0);
    }

    /** previous / next - a page up or down. */
    public boolean previous() {
        return go(selected - page);
    }

    public boolean next() {
        return go(selected + page);
    }

    /** paint - the folder (or the picture read) over the whole screen, the status line at the bottom. */
    public synchronized void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int sh = MainCanvas.screenHeight;
        g.setClip(0, 0, w, sh);
        StringResources.fillBackground(g, 0, 0, w, sh);
        int y0 = DataStore.title(g, path == null ? "/" : path.substring(7));
        Font f = MainCanvas.smallFont;
        g.setFont(f);
        int rh = f.getHeight() + 4;
        int bottom = status != null ? sh - rh : sh;
        page = Math.max(1, (bottom - y0) / rh);
        if (state != 0) {
            if (preview != null) {
                g.drawImage(preview, w / 2, (y0 + bottom) / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            if (selected < top) {
                top = selected;
            }
            if (selected >= top + page) {
                top = selected - page + 1;
            }
            for (int i = top; i < entries.size() && i < top + page; i++) {
                int y = y0 + (i - top) * rh;
                if (i == selected) {
                    g.setColor(StringResources.getColor(4));
                    g.fillRect(0, y, w, rh);
                }
                g.setColor(StringResources.getColor(3));
                String s = (String) entries.elementAt(i);
                int x = 4;
                if (s.endsWith("/") || s.equals("..")) {
                    // folders carry a marker
                    g.fillTriangle(x, y + rh / 2 - 4, x, y + rh / 2 + 4, x + 4, y + rh / 2);
                }
                g.drawString(MainCanvas.fitText(s, w - 16, g), x + 9, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (status != null) {
            g.setColor(StringResources.getColor(2));
            g.drawLine(0, bottom, w, bottom);
            g.setColor(StringResources.getColor(3));
            g.drawString(MainCanvas.fitText(status, w - 6, g), 3, bottom + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
