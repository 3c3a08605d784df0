package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main - the MIDlet: sets the start-up statics, builds the canvas once and ends the program.
 */
public class Main extends MIDlet {
    /** socketMode / httpMode - the two transports connectionMode can hold. */
    public static final int socketMode = 1;
    public static final int httpMode = 2;
    /** defaultMode - the transport the settings row shows as HTTP (141) when in use. */
    public static final int defaultMode = httpMode;
    /** connectionMode - the transport in use; the connection settings (screen 13) change it. */
    public static int connectionMode = socketMode;
    /** buildId - this build's number, compared with setting 10. */
    public static final int buildId = 1;

    private MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            // The canvas's worker thread loads the language named here as soon as it starts: the
            // first entry of the bundled language list "l".
            MainCanvas.languageId = MainCanvas.loadResource("l").getString((short) 1);
            MainCanvas.deviceModel = System.getProperty("microedition.platform");
            canvas = new MainCanvas(this);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /** pauseApp - nothing to release; the worker thread keeps its state until resume. */
    protected void pauseApp() {
    }

    /** destroyApp - nothing to save: settings and caches are written when they change. */
    protected void destroyApp(boolean unconditional) {
    }

    /** exitApp - ends the program; returns normally to its caller. */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
