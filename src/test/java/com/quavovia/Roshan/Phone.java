package com.quavovia.Roshan;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

/**
 * Phone - test helper: the stand-in server on free loopback ports and the MIDlet in
 * MicroEmulator, headless, in this JVM; keys, soft keys and text as a user gives them.
 */
public class Phone {
    public static int port, httpPort;
    public static MainCanvas canvas;
    public static Main midlet;

    /** Starts the server, then the MIDlet against it, and waits for the canvas. */
    public static void start() throws Exception {
        port = freePort();
        httpPort = freePort();
        stubs.server.MessengerServer.start(port, httpPort);
        File jad = File.createTempFile("roshan", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Roshan, , com.quavovia.Roshan.Main\nMIDlet-Name: Roshan\nMIDlet-Vendor: Quavovia\n"
                + "MIDlet-Version: 1.0.0\nRoshan-Host: 127.0.0.1\nRoshan-Port: " + port
                + "\nRoshan-Url: http://127.0.0.1:" + httpPort + "/\n");
        w.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(), "com.quavovia.Roshan.Main"};
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        await(new Callable() {
            public Object call() throws Exception {
                midlet = (Main) MIDletBridge.getCurrentMIDlet();
                if (midlet == null) {
                    return null;
                }
                Field f = Main.class.getDeclaredField("canvas");
                f.setAccessible(true);
                canvas = (MainCanvas) f.get(midlet);
                return canvas != null && canvas.board != null && canvas.backCommand != null ? canvas : null;
            }
        });
    }

    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /** Polls until the condition answers non-null and not FALSE; fails after ten seconds. */
    public static Object await(Callable c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                Object o = c.call();
                if (o != null && !Boolean.FALSE.equals(o)) {
                    return o;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out" + (last != null ? ": " + last : ""));
    }

    /** Waits until the canvas shows the screen. */
    public static void awaitScreen(final int screen) throws Exception {
        try {
            await(new Callable() {
                public Object call() {
                    return Boolean.valueOf(MainCanvas.currentScreen == screen && canvas.activeDialog == null);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("screen " + MainCanvas.currentScreen + " instead of " + screen);
        }
    }

    /** A key press on the canvas, by game action (Canvas.FIRE, UP, ...). */
    public static void game(int action) {
        key(canvas.getKeyCode(action));
    }

    /** A key press on the canvas, by key code (Canvas.KEY_NUM1, '#' ...). */
    public static void key(int code) {
        canvas.keyPressed(code);
        paint();
    }

    /** The soft key of a command on what the display shows. */
    public static void command(Command c) {
        Displayable d = Display.getDisplay(midlet).getCurrent();
        canvas.commandAction(c, d);
        paint();
    }

    /** Types into the text box the display shows and confirms it with the command. */
    public static void type(String text, Command ok) throws Exception {
        await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Display.getDisplay(midlet).getCurrent() instanceof TextBox);
            }
        });
        TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
        box.setString(text);
        canvas.commandAction(ok, box);
        paint();
    }

    /** Draws the canvas once, as the phone's repaint would. */
    public static void paint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Moves the focus of the open form or menu to the row with the label id and fires it. */
    public static void choose(int id) throws Exception {
        String label = StringResources.get(id);
        for (int i = 0; i < 60; i++) {
            String now = canvas.dialogStack.size() > 0 ? canvas.peekMenu().getLabel()
                    : canvas.dialog.getLabel(canvas.dialog.getSelected());
            if (label.equals(now)) {
                game(Canvas.FIRE);
                return;
            }
            game(Canvas.DOWN);
        }
        throw new AssertionError("no row " + id);
    }
}
