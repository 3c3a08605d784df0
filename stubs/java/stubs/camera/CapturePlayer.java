/*
 * Stand-in for a phone camera (JSR-135 "capture://video" / "capture://image" player), which
 * MicroEmulator does not have. Reached through the stubs copy of javax.microedition.media.Manager.
 * The viewfinder is a grey box; getSnapshot returns a blank JPEG (or PNG) of the size asked.
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/** CapturePlayer - the stand-in camera: a Player that is its own VideoControl. */
public class CapturePlayer implements Player, VideoControl {

    /** Resolution of the stand-in sensor. */
    public static final int SOURCE_WIDTH = 640, SOURCE_HEIGHT = 480;

    private final String locator;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private int x, y, width = 160, height = 120;
    private boolean visible;
    private Viewfinder item;

    public CapturePlayer(String locator) {
        this.locator = locator;
    }

    /** Viewfinder - the grey picture box returned for USE_GUI_PRIMITIVE. */
    private class Viewfinder extends CustomItem {
        Viewfinder() {
            super(null);
        }

        protected int getMinContentWidth() {
            return width;
        }

        protected int getMinContentHeight() {
            return height;
        }

        protected int getPrefContentWidth(int h) {
            return width;
        }

        protected int getPrefContentHeight(int w) {
            return height;
        }

        protected void paint(Graphics g, int w, int h) {
            g.setColor(visible && state == STARTED ? 0x808080 : 0x404040);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawRect(0, 0, w - 1, h - 1);
        }

        void changed() {
            invalidate();
            repaint();
        }
    }

    // ---- Player

    public void realize() throws MediaException {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            fire(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        check();
        if (state == STARTED) {
            state = PREFETCHED;
            fire(PlayerListener.STOPPED, Long.valueOf(0));
        }
    }

    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != CLOSED) {
            state = CLOSED;
            fire(PlayerListener.CLOSED, null);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-capture";
    }

    /**
     * The count is ignored here, whereas JSR-135 players throw for a count of 0 or while started.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener l) {
        if (l != null) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)
                || "GUIControl".equals(type) ? this : null;
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException(locator + " closed");
        }
    }

    private void fire(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    // ---- VideoControl

    public Object initDisplayMode(int mode, Object arg) {
        if (mode == USE_GUI_PRIMITIVE) {
            // A repeated call returns the same Viewfinder, whereas JSR-135 throws
            // IllegalStateException when initDisplayMode is called again.
            if (item == null) {
                item = new Viewfinder();
            }
            return item;
        }
        if (mode == USE_DIRECT_VIDEO && arg instanceof javax.microedition.lcdui.Canvas) {
            return null;
        }
        throw new IllegalArgumentException("mode " + mode);
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getDisplayX() {
        return x;
    }

    public int getDisplayY() {
        return y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (item != null) {
            item.changed();
        }
    }

    /**
     * No IllegalStateException is thrown here before initDisplayMode, unlike JSR-135.
     */
    public void setDisplaySize(int width, int height) throws MediaException {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException(width + "x" + height);
        }
        this.width = width;
        this.height = height;
        if (item != null) {
            item.changed();
        }
    }

    public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
        if (fullScreen) {
            setDisplaySize(SOURCE_WIDTH, SOURCE_HEIGHT);
        }
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    /** A blank picture of "encoding=jpeg|png&width=W&height=H" (defaults: jpeg, source size). */
    public byte[] getSnapshot(String type) throws MediaException {
        check();
        String encoding = param(type, "encoding", "jpeg");
        int w = Integer.parseInt(param(type, "width", "" + SOURCE_WIDTH));
        int h = Integer.parseInt(param(type, "height", "" + SOURCE_HEIGHT));
        String format = encoding.equals("jpeg") || encoding.equals("jpg") ? "jpg" : encoding;
        if (!format.equals("jpg") && !format.equals("png")) {
            throw new MediaException("encoding " + encoding);
        }
        // Unlike a real camera, the snapshot is a plain white image of the asked size. For
        // example, "encoding=png&width=8" gives an 8x480 PNG.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (java.io.IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static String param(String type, String name, String def) {
        if (type != null) {
            String[] parts = type.split("&");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith(name + "=")) {
                    return parts[i].substring(name.length() + 1);
                }
            }
        }
        return def;
    }
}
