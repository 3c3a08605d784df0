package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.quavovia.Roshan.MainCanvas;
import com.quavovia.Roshan.StringResources;

/**
 * LoginForm - the camera of screen 45: a viewfinder on MainCanvas.mainForm (MMAPI
 * "capture://video" and its VideoControl). start takes a snapshot in the size of setting 8 into
 * data, releases the camera and shows the picture on the canvas; stop releases the camera.
 */
public class LoginForm implements Runnable {
    /** 1 = a snapshot is asked for. */
    public int mode;
    /** 0 = viewfinder on the form; 1 = taking the picture; 2 = picture in data, ready to send. */
    public int state;
    /** The picture, JPEG. */
    public byte[] data;
    private MainCanvas canvas;
    private Player player;
    private VideoControl video;
    private Image preview;
    /** Shown while state is 1: wait, or the camera's error. */
    private String status;
    /** Snapshot sizes of setting 8 (1..8); 0 is the camera's own. */
    private static final int[] WIDTH = {120, 240, 288, 480, 160, 320, 352, 640};
    private static final int[] HEIGHT = {160, 320, 352, 640, 120, 240, 288, 480};

    /** Puts the viewfinder on canvas.mainForm; throws when there is no camera. */
    public LoginForm(MainCanvas canvas) throws Exception {
        this.canvas = canvas;
        player = Manager.createPlayer("capture://video");
        player.realize();
        video = (VideoControl) player.getControl("VideoControl");
        canvas.mainForm.append((Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
        player.start();
    }

    /** start - takes the picture asked for (mode 1) on a thread of its own. */
    public void start() {
        if (mode == 1) {
            mode = 0;
            state = 1;
            status = StringResources.get(234);
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            int size = MainCanvas.getSetting(8);
            String type = "encoding=jpeg";
            if (size >= 1 && size <= 8) {
                type = new StringBuffer(type).append("&width=").append(WIDTH[size - 1]).append("&height=")
                        .append(HEIGHT[size - 1]).toString();
            }
            data = video.getSnapshot(type);
            // the viewfinder is not shown again: the camera is released at once
            stop();
            try {
                preview = scale(Image.createImage(data, 0, data.length), MainCanvas.screenWidth, MainCanvas.screenHeight);
            } catch (Exception e) {
                preview = null;
            }
            state = 2;
        } catch (Exception e) {
            status = StringResources.get(310);
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    /** stop - releases the camera (again, after a snapshot). */
    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
    }

    /** paint - the picture taken, or the status while it is taken. */
    public void paint(Graphics g) {
        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        StringResources.fillBackground(g, 0, 0, w, h);
        if (state == 2) {
            if (preview != null) {
                g.drawImage(preview, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (status != null) {
            g.setColor(StringResources.getColor(3));
            g.setFont(MainCanvas.smallFont);
            g.drawString(MainCanvas.fitText(status, w - 6, g), w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /** scale - img shrunk by a whole factor to fit w x h (every k-th pixel); img when it fits. */
    static Image scale(Image img, int w, int h) {
        int sw = img.getWidth();
        int sh = img.getHeight();
        int k = Math.max((sw + w - 1) / w, (sh + h - 1) / h);
        if (k <= 1) {
            return img;
        }
        int dw = sw / k;
        int dh = sh / k;
        int[] row = new int[sw];
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            img.getRGB(row, 0, sw, 0, y * k, sw, 1);
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = row[x * k];
            }
        }
        return Image.createRGBImage(out, dw, dh, false);
    }
}
