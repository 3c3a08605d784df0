package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * Dialog - the modal wait/progress dialog (MainCanvas.activeDialog). Styles: 1 connect or login,
 * 2 list request, 3 wait, 4 start-up splash (full screen, no soft keys). While shown, a thread
 * steps the animation and asks for repaint bit 16.
 */
public class Dialog implements Runnable {
    /** The level passed to the constructor; 4 takes no soft keys. */
    public int style;
    private String text;
    private MainCanvas canvas;
    private volatile boolean running;
    private int frame;

    public Dialog(MainCanvas canvas, int level, String message) {
        this.canvas = canvas;
        this.style = level;
        this.text = message;
    }

    /** Starts the animation. */
    public void show() {
        running = true;
        new Thread(this).start();
    }

    /** Stops the animation; the caller drops the dialog. */
    public void close() {
        running = false;
    }

    /** Replaces the text, for example with a progress percentage. */
    public void setText(String message) {
        text = message;
    }

    /** Steps the animation; never holds this dialog's lock while asking for a repaint. */
    public void run() {
        while (running) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException e) {
            }
            if (running) {
                frame++;
                canvas.requestRepaint(16);
            }
        }
    }

    /**
     * Draws the dialog. full is true over a freshly painted screen and false on a bit-16 repaint
     * of the dialog alone; the box is opaque, so both draw it whole.
     */
    public void paint(Graphics g, boolean full) {
        int sw = MainCanvas.screenWidth;
        int sh = MainCanvas.screenHeight;
        Font f = MainCanvas.smallFont;
        int lh = f.getHeight();
        Vector lines = new Vector();
        Action.wrap(text, f, sw - 28, lines);
        int h = lines.size() * lh + 26;
        int x = 8;
        int w = sw - 16;
        int y = (sh - h) / 2;
        g.setClip(0, 0, sw, sh);
        if (style == 4) {
            StringResources.fillBackground(g, 0, 0, sw, sh);
        } else {
            StringResources.fillBackground(g, x, y, w, h);
            StringResources.drawFrame(g, x, y, 2, w, h);
        }
        g.setFont(f);
        g.setColor(StringResources.getColor(3));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), sw / 2, y + 6 + i * lh, Graphics.TOP | Graphics.HCENTER);
        }
        // five dots, the lit one walking along
        int dy = y + h - 14;
        for (int i = 0; i < 5; i++) {
            g.setColor(i == frame % 5 ? StringResources.getColor(4) : Element.grey());
            g.fillRect(sw / 2 - 22 + i * 9, dy, 6, 6);
        }
    }
}
