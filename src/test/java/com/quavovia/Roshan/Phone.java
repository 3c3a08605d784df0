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
        stubs.server.MessengerServer.start(port, httpPort, "stubs/pages");
        File jad = File.createTempFile("roshan", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Roshan, , com.quavovia.Roshan.Main\nMIDlet-Name: Roshan\nMIDlet-Vendor: Quavovia\n"
                + "MIDlet-Version: 1.0.0\nRoshan-Host: 127.0.0.1\nRoshan-Port: " + port
                + "\nRoshan-Url: http://127.0.0.1:" + httpPort + "/\n");
        w.close();
        File classes = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final String[] args = {"--rms", "memory", "--appclasspath", classes.getParent() + File.separator + "classes" + File.pathSeparator + classes.getPath(),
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
                Object m = MIDletBridge.getCurrentMIDlet();
                if (m == null || m.getClass().getName().indexOf("Main") < 0) {
                    return null;
                }
                Field f = m.getClass().getDeclaredField("canvas");
                f.setAccessible(true);
                return f.get(m);
            }
        });
    }

    /**
     * Runs the method of the test class inside the phone: the MIDlet's classes live in
     * MicroEmulator's class loader, so the test's steps are loaded there too.
     */
    public static void inPhone(Class test, String method) throws Throwable {
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Class c = loader.loadClass(test.getName());
        try {
            loader.loadClass(Phone.class.getName()).getMethod("attach", Object.class).invoke(null, MIDletBridge.getCurrentMIDlet());
            c.getMethod(method).invoke(c.newInstance());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Inside the phone: finds the MIDlet and its canvas. */
    public static void attach(Object m) throws Exception {
        midlet = (Main) m;
        Field f = Main.class.getDeclaredField("canvas");
        f.setAccessible(true);
        canvas = (MainCanvas) f.get(midlet);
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
            // drawn once, as the user sees it before a key: paint sets the soft keys
            paint();
        } catch (AssertionError e) {
            throw new AssertionError("screen " + MainCanvas.currentScreen + " instead of " + screen + ", menus "
                    + canvas.menuStack.size() + ", pages " + canvas.pageStack.size() + ", waiting " + (canvas.activeDialog != null)
                    + (canvas.pageStack.size() > 0 ? ", page " + ((unnamed.Action) canvas.pageStack.lastElement()).type : ""));
        }
    }

    /** The canvas's command of that field name (the soft keys are private to the canvas). */
    public static Command cmd(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(canvas);
    }

    /** A key press on the canvas, by game action (Canvas.FIRE, UP, ...). */
    public static void game(int action) {
        key(canvas.getKeyCode(action));
    }

    /** A key press on the canvas, by key code (Canvas.KEY_NUM1, '#' ...). */
    public static void key(final int code) {
        serially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
            }
        }, 10000);
        paint();
    }

    /** The soft key of a command on what the display shows. */
    public static void command(String name) throws Exception {
        final Command c = cmd(name);
        final Displayable d = Display.getDisplay(midlet).getCurrent();
        serially(new Runnable() {
            public void run() {
                canvas.commandAction(c, d);
            }
        }, 10000);
        paint();
    }

    /** Types into the text box the display shows and confirms it with the command. */
    public static void type(String text, final Command ok) throws Exception {
        await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Display.getDisplay(midlet).getCurrent() instanceof TextBox);
            }
        });
        final TextBox box = (TextBox) Display.getDisplay(midlet).getCurrent();
        box.setString(text);
        serially(new Runnable() {
            public void run() {
                canvas.commandAction(ok, box);
            }
        }, 10000);
        paint();
    }

    /** Draws the canvas into a PNG file, to look at what the user sees. */
    public static void shot(String path) throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint draws only what repaintFlags asks for: all of it here
        synchronized (MainCanvas.paintLock) {
            MainCanvas.repaintFlags = Integer.MAX_VALUE;
            canvas.paint(img.getGraphics());
        }
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(img.getWidth(), img.getHeight(), 1);
        b.setRGB(0, 0, img.getWidth(), img.getHeight(), rgb, 0, img.getWidth());
        javax.imageio.ImageIO.write(b, "png", new File(path));
    }

    /** Draws the canvas once, as the phone's repaint would. */
    public static void paint() {
        canvas.repaint();
        // not serviceRepaints: it returns once the event thread has taken the paint, not when it
        // is done, and can hang (after exit); a call queued behind the paint ends after it (paint
        // sets the soft keys fire runs)
        serially(null, 2000);
    }

    /**
     * Runs r on the event thread, where the phone delivers keys, commands and paints one after
     * another (a key from the test's thread could run beside a paint), and waits for it.
     */
    static void serially(final Runnable r, long timeout) {
        final Throwable[] failed = new Throwable[1];
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    try {
                        if (r != null) {
                            r.run();
                        }
                    } catch (Throwable t) {
                        failed[0] = t;
                    }
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            try {
                done.wait(timeout);
            } catch (InterruptedException e) {
            }
        }
        if (failed[0] instanceof RuntimeException) {
            throw (RuntimeException) failed[0];
        } else if (failed[0] != null) {
            throw (Error) failed[0];
        }
    }

    /** Moves the focus of the open form or menu to the row with the label id and fires it. */
    public static void choose(int id) throws Exception {
        String label = StringResources.get(id);
        paint();
        for (int i = 0; i < 60; i++) {
            unnamed.Element m = canvas.menuStack.size() > 0 ? (unnamed.Element) canvas.menuStack.lastElement() : null;
            String now = m != null ? m.getLabel(m.selected) : canvas.dialog.getLabel(canvas.dialog.getSelected());
            if (label.equals(now)) {
                game(Canvas.FIRE);
                return;
            }
            game(Canvas.DOWN);
        }
        throw new AssertionError("no row " + id);
    }

    /**
     * Inside the phone: logs in through the UI from the first-run form (49: connect, then row 175
     * of form 43) or the login form (15), and waits for the contact list (screen 10); an account
     * the server marks not activated lands on 41 first, where row 290 goes on to the list. The account
     * must exist on the server: create it on the test side before inPhone, e.g.
     * {@code new OtherUser(user, password).close();}
     */
    public static void logIn(String user, String password) throws Exception {
        await(new Callable() {
            public Object call() {
                return Boolean.valueOf((MainCanvas.currentScreen == 49 || MainCanvas.currentScreen == 15) && canvas.activeDialog == null);
            }
        });
        if (MainCanvas.currentScreen == 49) {
            paint();
            game(Canvas.FIRE);
            awaitScreen(43);
            choose(175);
        }
        awaitScreen(15);
        choose(318);
        type(user, cmd("submitCommand"));
        awaitCanvas();
        choose(225);
        type(password, cmd("submitCommand"));
        awaitCanvas();
        choose(80);
        await(new Callable() {
            public Object call() {
                return Boolean.valueOf((MainCanvas.currentScreen == 10 || MainCanvas.currentScreen == 41) && canvas.activeDialog == null);
            }
        });
        if (MainCanvas.currentScreen == 41) {
            choose(290);
        }
        awaitScreen(10);
    }

    /**
     * Test side: starts the MIDlet again in the same emulator after it ended (exitApp), as a user
     * restarts the program; the records of --rms memory stay. Waits for the new canvas.
     */
    public static void restart() throws Exception {
        final Object old = MIDletBridge.getCurrentMIDlet();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(new Callable() {
            public Object call() throws Exception {
                Object m = MIDletBridge.getCurrentMIDlet();
                if (m == old || m == null || !m.getClass().getName().equals(Main.class.getName())) {
                    return null;
                }
                Field f = m.getClass().getDeclaredField("canvas");
                f.setAccessible(true);
                return f.get(m);
            }
        });
    }

    /** Inside the phone: row 117 logs out (300) back to the login form, where exitCommand ends the MIDlet. */
    public static void exit() throws Exception {
        command("optionsCommand");
        choose(117);
        awaitScreen(15);
        // the options menu closed with the logout: exit is on the soft key
        if (canvas.menuStack.size() > 0) {
            throw new AssertionError("menu left on the login form");
        }
        // form 15 is built anew (the stored login only with setting 1), and no tab of this user stays
        String stored = MainCanvas.getSetting(1) == 1 ? ServerConnection.credentials[1] : null;
        if (!String.valueOf(canvas.dialog.getValue(1)).equals(String.valueOf(stored)) || canvas.board.entries.size() != 3 || canvas.board.current != 0) {
            throw new AssertionError("last login left: " + canvas.dialog.getValue(1) + ", tabs " + canvas.board.entries.size());
        }
        canvas.commandAction(cmd("exitCommand"), canvas);
    }

    /** Test side: waits until the MIDlet has ended (notifyDestroyed). */
    public static void awaitExit() throws Exception {
        await(new Callable() {
            public Object call() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return Boolean.valueOf(m == null || !m.getClass().getName().equals(Main.class.getName()));
            }
        });
    }

    /** Inside the phone: waits for a message page (Action) on top; its title, a newline, its text. */
    public static String page() throws Exception {
        unnamed.Action a = (unnamed.Action) await(new Callable() {
            public Object call() {
                return canvas.activeDialog == null && canvas.pageStack.size() > 0 ? canvas.pageStack.lastElement() : null;
            }
        });
        // drawn once, as the user sees it before a key: paint sets the soft key fire runs
        paint();
        Field f = unnamed.Action.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuffer b = new StringBuffer(a.title).append('\n');
        java.util.Vector v = (java.util.Vector) f.get(a);
        for (int i = 0; i < v.size(); i++) {
            b.append(i > 0 ? " " : "").append(v.elementAt(i));
        }
        return b.toString();
    }

    /** Inside the phone: waits for a message page and closes it (cancel). */
    public static void closeMessage() throws Exception {
        page();
        command("cancelCommand");
    }

    /** Waits for a message's chat tab; it is opened under the board's lock, current tab and screen kept. */
    public static void awaitChatTab() throws Exception {
        await(new Callable() {
            public Object call() {
                synchronized (canvas.board) {
                    return Boolean.valueOf(canvas.board.entries.size() > 3);
                }
            }
        });
    }

    /**
     * Waits until the display shows the canvas again (after a text box is confirmed: setCurrent
     * takes effect later, and keys meanwhile count as typed into the box).
     */
    public static void awaitCanvas() throws Exception {
        await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Display.getDisplay(midlet).getCurrent() == canvas);
            }
        });
        paint();
    }
}
