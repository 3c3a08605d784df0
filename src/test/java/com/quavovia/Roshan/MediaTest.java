package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.Rec;

/** J17, J22, J23: photos from the camera or a file, the image cache, themes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
    static OtherUser bob;

    @BeforeClass
    public static void start() throws Throwable {
        System.setProperty("supports.video.capture", "true");
        File home = new File(System.getProperty("java.io.tmpdir"), "h12b-home");
        new File(home, ".microemulator/filesystem/c").mkdirs();
        System.setProperty("user.home", home.getPath());
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png",
                new File(home, ".microemulator/filesystem/c/photo.png"));
        Phone.start();
        bob = new OtherUser("bob", "pw2");
        OtherUser amy = new OtherUser("amy", "pw1");
        amy.call(new Rec(402).put(12, "bob"));
        amy.close();
        bob.call(new Rec(402).put(12, "amy"));
        Phone.inPhone(MediaTest.class, "logIn");
    }

    public void logIn() throws Exception {
        Phone.logIn("amy", "pw1");
    }

    @Test
    public void a_cameraPhotoToChat() throws Throwable {
        bob.send(new Rec(800).put(28, 1).put(29, "amy").put(12, "hi").put(31, 1));
        Phone.inPhone(getClass(), "cameraSteps");
        Rec m = bob.next(110);
        System.out.println("GOT " + m);
    }

    public void cameraSteps() throws Exception {
        Phone.awaitScreen(10);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.board.entries.size() > 3);
            }
        });
        tab(Canvas.LEFT, 6);
        Phone.shot("/tmp/h12b-6.png");
        Phone.command("addCommand");
        Phone.choose(277);
        Phone.choose(127);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Display.getDisplay(Phone.midlet).getCurrent() == Phone.canvas.mainForm);
            }
        });
        Phone.command("cmdStart");
        Phone.awaitScreen(45);
        final java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("friendsPanel");
        f.setAccessible(true);
        Phone.await(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(((unnamed.LoginForm) f.get(Phone.canvas)).state == 2);
            }
        });
        Phone.shot("/tmp/h12b-45.png");
        Phone.command("cmdCancel2");
        Phone.awaitScreen(6);
        Phone.shot("/tmp/h12b-6b.png");
    }

    /** Switches tabs with the key until the screen shows. */
    static void tab(final int key, final int screen) throws Exception {
        Phone.await(new Callable() {
            public Object call() throws Exception {
                if (MainCanvas.currentScreen != screen) {
                    Phone.game(key);
                    Thread.sleep(100);
                }
                return Boolean.valueOf(MainCanvas.currentScreen == screen);
            }
        });
    }

    /** Waits until the page tab shows the loaded page of that title. */
    static void page(final String title) throws Exception {
        Phone.awaitScreen(48);
        Phone.await(new Callable() {
            public Object call() {
                Phone.paint();
                return Boolean.valueOf(!MainCanvas.busy && MainCanvas.itemCount == 3 && title.equals(unnamed.ChatController.title));
            }
        });
    }

    /** Closes the server's answer (Action 2). */
    static void dismiss() throws Exception {
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.activeItems.size() > 0);
            }
        });
        Phone.command("cancelCommand");
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void b_filePhotoUploadedFromPage() throws Throwable {
        Phone.inPhone(getClass(), "fileSteps");
        Rec page = bob.call(new Rec(998).put(12, "http://127.0.0.1:" + Phone.httpPort + "/page/gallery?u=amy"));
        assertTrue(new String(page.bytes(30), "UTF-8").indexOf("1 photo(s) of amy") >= 0);
    }

    public void fileSteps() throws Exception {
        tab(Canvas.RIGHT, 10);
        while (Phone.canvas.chatPanel.getSelected() != 0) {
            Phone.game(Canvas.UP);
        }
        Phone.command("addCommand");
        Phone.choose(203);
        page("Gallery");
        while (Phone.canvas.chatController.getType() != 3) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        Phone.choose(126);
        Phone.awaitScreen(47);
        final unnamed.MapPanel panel = (unnamed.MapPanel) field(Phone.canvas, "mapPanel");
        Phone.await(new Callable() {
            public Object call() {
                Phone.game(Canvas.DOWN);
                return Boolean.valueOf("c/".equals(panel.selection));
            }
        });
        Phone.command("cmdCancel2");
        Phone.await(new Callable() {
            public Object call() {
                Phone.game(Canvas.DOWN);
                return Boolean.valueOf("photo.png".equals(panel.selection));
            }
        });
        Phone.command("cmdCancel2");
        assertEquals(1, panel.state);
        Phone.shot("/tmp/h12b-47.png");
        Phone.command("cmdCancel2");
        Phone.awaitScreen(48);
        dismiss();
    }

    static void see(String path) throws Exception {
        MainCanvas.repaintFlags = Integer.MAX_VALUE;
        Phone.shot(path);
    }

    static byte[] picture() throws Exception {
        return Phone.class.getClassLoader() == null ? null : readAll(new java.net.URL("http://127.0.0.1:" + Phone.httpPort + "/img/u/amy").openStream());
    }

    static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        return out.toByteArray();
    }

    @Test
    public void c_displayPictureFromCameraOrPageLink() throws Throwable {
        Phone.inPhone(getClass(), "pictureSteps");
        assertEquals(0xFF, picture()[0] & 0xFF);
        Phone.inPhone(getClass(), "linkSteps");
        assertEquals(0x89, picture()[0] & 0xFF);
    }

    public void pictureSteps() throws Exception {
        tab(Canvas.RIGHT, 10);
        while (Phone.canvas.chatPanel.getSelected() != 0) {
            Phone.game(Canvas.UP);
        }
        Phone.command("addCommand");
        Phone.choose(53);
        Phone.choose(127);
        Phone.command("cmdStart");
        Phone.awaitScreen(45);
        final unnamed.LoginForm camera = (unnamed.LoginForm) field(Phone.canvas, "friendsPanel");
        Phone.await(new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(camera.state == 2);
            }
        });
        Phone.command("cmdCancel2");
        Phone.awaitScreen(10);
        dismiss();
    }

    public void linkSteps() throws Exception {
        Phone.command("addCommand");
        Phone.choose(53);
        Phone.choose(128);
        page("Display picture");
        see("/tmp/h12b-dp.png");
        while (Phone.canvas.chatController.getType() != 2) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(10);
        dismiss();
    }

    /** A phone whose record stores hold at most four images ("i" stores of MainCanvas.cacheImage). */
    public static class SmallRms extends org.microemu.util.MemoryRecordStoreManager {
        public int getSizeAvailable(org.microemu.util.RecordStoreImpl store) {
            int images = 0;
            String name = null;
            try {
                java.util.Map stores = (java.util.Map) get(org.microemu.util.MemoryRecordStoreManager.class, this, "recordStores");
                for (Object o : stores.entrySet()) {
                    java.util.Map.Entry e = (java.util.Map.Entry) o;
                    Object records = get(org.microemu.util.RecordStoreImpl.class, e.getValue(), "records");
                    if (e.getValue() == store) {
                        name = (String) e.getKey();
                    } else if (((String) e.getKey()).startsWith("i") && !((java.util.Map) records).isEmpty()) {
                        images++;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return name.startsWith("i") && images >= 4 ? 0 : Integer.MAX_VALUE;
        }
    }

    static Object get(Class c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void d_imageCache() throws Throwable {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, 1), "png", png);
        for (int i = 0; i < 3; i++) {
            bob.call(new Rec(801).put(28, 1).put(30, png.toByteArray()).put(34, 1).put(39, 0));
        }
        SmallRms small = new SmallRms();
        Object old = org.microemu.MIDletBridge.getRecordStoreManager();
        for (String f : new String[] {"recordStores", "recordListener"}) {
            java.lang.reflect.Field field = org.microemu.util.MemoryRecordStoreManager.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(small, field.get(old));
        }
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(small);
        System.setProperty("h12b.http", "" + Phone.httpPort);
        Phone.inPhone(getClass(), "cacheSteps");
    }

    static int imageStores() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        int n = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            n += names[i].startsWith("i") ? 1 : 0;
        }
        return n;
    }

    public void cacheSteps() throws Exception {
        Phone.awaitScreen(10);
        while (!"bob".equals(Phone.canvas.chatPanel.getContact(Phone.canvas.chatPanel.getSelected()).userName)) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        Phone.choose(320);
        page("bob");
        while (Phone.canvas.chatController.getType() != 0) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        page("Gallery");
        // the cache was full four times: each time the oldest half went, the bob's photos stay
        String base = "http://127.0.0.1:" + System.getProperty("h12b.http") + "/img/p/bob/";
        assertEquals(3, MainCanvas.imageCache.size());
        for (int i = 0; i < 3; i++) {
            assertNotNull(MainCanvas.loadCachedImage(base + i + "?w=64&h=64", false));
        }
        assertEquals(3, imageStores());
        tab(Canvas.RIGHT, 10);
        while (Phone.canvas.chatPanel.getSelected() != 0) {
            Phone.game(Canvas.UP);
        }
        Phone.command("addCommand");
        Phone.choose(2);
        Phone.choose(186);
        Phone.choose(63);
        dismiss();
        assertEquals(0, MainCanvas.imageCache.size());
        assertEquals(0, imageStores());
    }
}
