/*
 * Tests the phone's photo paths, its image cache and its themes. Photos come from a camera
 * snapshot sent into bob's chat, from a file picked on the emulated file system and uploaded from
 * a gallery page, and, as a display picture, from the camera or from a page link. Cache eviction
 * is tested under a shrunken record store, and a server theme must show after the app restarts.
 * start writes a PNG under a temporary user.home, starts the phone, pairs amy and bob and logs amy
 * in; the tests then run in name order on that one session. Helpers such as tab, ownMenu, link,
 * snapshot and gallery drive the UI, while get, imageStores and paints read results back over
 * HTTP, from the record stores and from a painted frame.
 */
package com.quavovia.Roshan;

import static com.quavovia.Roshan.PagesTest.page;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import stubs.server.Rec;
import unnamed.LoginForm;
import unnamed.MapPanel;

/** Photos from the camera or a file (menu 28), the image cache, themes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
    /**
     * bob's client stays open for the whole class, so every test can send to amy and read what she
     * sends.
     */
    static OtherUser bob;
    /**
     * The PNG written by start; the uploads are compared with its bytes.
     */
    static File photo;

    @BeforeClass
    public static void start() throws Throwable {
        // Set before Phone.start, so the emulator already sees the property when it starts.
        System.setProperty("supports.video.capture", "true");
        // MicroEmulator's JSR-75 roots are the folders of ~/.microemulator/filesystem
        File home = new File(System.getProperty("java.io.tmpdir"), "roshan-media");
        // Placed under c so that the file browser in fileSteps reaches it as c/ and then
        // photo.png.
        photo = new File(home, ".microemulator/filesystem/c/photo.png");
        photo.getParentFile().mkdirs();
        // user.home is changed before Phone.start, so the emulator's file-system roots come from
        // the temporary folder.
        System.setProperty("user.home", home.getPath());
        // A 40 by 30 TYPE_INT_RGB image with every pixel zero, that is, all black.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", photo);
        Phone.start();
        bob = new OtherUser("bob", "pw2");
        OtherUser amy = new OtherUser("amy", "pw1");
        // amy and bob each send opcode 402 naming the other; amy's client then closes so that the
        // phone can log amy in.
        amy.call(new Rec(402).put(12, "bob"));
        amy.close();
        bob.call(new Rec(402).put(12, "amy"));
        // Passes the HTTP port to cacheSteps, which builds image URLs from it.
        System.setProperty("media.http", "" + Phone.httpPort);
        Phone.inPhone(MediaTest.class, "logIn");
    }

    public void logIn() throws Exception {
        Phone.logIn("amy", "pw1");
    }

    static Object field(Class c, Object o, String name) throws Exception {
        // getDeclaredField does not search superclasses, so c must be the class that declares the
        // field.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Switches tabs with the key until the screen shows. */
    static void tab(final int key, final int screen) throws Exception {
        // Each poll presses the key at most once and sleeps 100 ms before checking the screen; a
        // screen that already shows costs no key press.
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

    /** The options menu of the user's own row on the contacts tab. */
    static void ownMenu() throws Exception {
        tab(Canvas.RIGHT, 10);
        // UP until the contacts list has row 0 selected, then opens that row's Options menu.
        while (Phone.canvas.chatPanel.getSelected() != 0) {
            Phone.game(Canvas.UP);
        }
        Phone.command("optionsCommand");
    }

    /** Focuses the first page link of that kind and opens it. */
    static void link(int kind) {
        // getType gives the kind of the focused page link; DOWN is pressed until it equals kind.
        while (Phone.canvas.chatController.getType() != kind) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
    }

    /** Focuses the page link whose URL ends with path and opens it. */
    static void link(String path) {
        // getSelection()[1] is matched against the path; after at most 40 DOWN presses, FIRE acts
        // on whichever link is focused.
        for (int i = 0; i < 40 && !Phone.canvas.chatController.getSelection()[1].endsWith(path); i++) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
    }

    /** Menu 28 row 127: the camera form (screen 45 on mainForm), then a snapshot. */
    static void snapshot() throws Exception {
        // Row 127 switches the display to mainForm; captureCommand then shows screen 45, and the
        // private cameraPanel's state must reach 2 before submitCommand.
        Phone.choose(127);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Display.getDisplay(Phone.midlet).getCurrent() == Phone.canvas.mainForm);
            }
        });
        Phone.command("captureCommand");
        Phone.awaitScreen(45);
        // cameraPanel is read by reflection, since the test reaches it only through field.
        final LoginForm camera = (LoginForm) field(MainCanvas.class, Phone.canvas, "cameraPanel");
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(camera.state == 2);
            }
        });
        Phone.command("submitCommand");
    }

    static byte[] get(String path) throws Exception {
        // Reads the body from the local HTTP server on Phone.httpPort byte by byte until read
        // returns -1.
        java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + Phone.httpPort + "/" + path).openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        return out.toByteArray();
    }

    @Test
    public void a_cameraPhotoToChat() throws Throwable {
        // bob sends opcode 800 to amy with field 31 set to 1; this opens the chat that cameraSteps
        // reaches on screen 6.
        bob.send(new Rec(800).put(28, 1).put(29, "amy").put(12, "hi").put(31, 1));
        Phone.inPhone(getClass(), "cameraSteps");
        // The snapshot arrives at bob as opcode 110 with field 31 set to 2; its data starts with
        // byte 0xFF, as a JPEG does and a PNG does not.
        Rec m = bob.next(110);
        assertEquals(2, m.num(31));
        assertEquals(0xFF, m.bytes(30)[0] & 0xFF);
    }

    public void cameraSteps() throws Exception {
        Phone.awaitScreen(10);
        Phone.awaitChatTab();
        tab(Canvas.LEFT, 6);
        Phone.command("optionsCommand");
        // Row 277 of the chat's Options menu opens menu 28, where snapshot picks the camera row.
        Phone.choose(277);
        snapshot();
        Phone.awaitScreen(6);
    }

    @Test
    public void b_filePhotoUploadedFromPage() throws Throwable {
        Phone.inPhone(getClass(), "fileSteps");
        // The file read back from path img/p/amy/0 must equal photo.png byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), get("img/p/amy/0"));
    }

    public void fileSteps() throws Exception {
        ownMenu();
        // Row 203 opens the Gallery page; its first link of kind 3 and row 126 open the file
        // browser on screen 47.
        Phone.choose(203);
        page("Gallery");
        link(3);
        Phone.choose(126);
        Phone.awaitScreen(47);
        final MapPanel files = (MapPanel) field(MainCanvas.class, Phone.canvas, "mapPanel");
        // For each name, DOWN is pressed on every poll until the browser's selection equals it,
        // then submitted: c/ opens the folder and photo.png picks the file.
        for (final String name : new String[] {"c/", "photo.png"}) {
            Phone.await(new Callable() {
                public Object call() {
                    Phone.game(Canvas.DOWN);
                    return Boolean.valueOf(name.equals(files.selection));
                }
            });
            Phone.command("submitCommand");
        }
        // With the file picked the browser's state is 1; one more submit uploads the file and
        // returns to the page tab.
        assertEquals(1, files.state);
        Phone.command("submitCommand");
        Phone.awaitScreen(48);
        Phone.closeMessage();
    }

    @Test
    public void c_displayPictureFromCameraOrPageLink() throws Throwable {
        Phone.inPhone(getClass(), "pictureSteps");
        // After pictureSteps, amy's display picture is the camera snapshot, so its first byte is
        // 0xFF.
        assertEquals(0xFF, get("img/u/amy")[0] & 0xFF);
        Phone.inPhone(getClass(), "linkSteps");
        // After linkSteps, the display picture equals the photo file byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), get("img/u/amy"));
    }

    public void pictureSteps() throws Exception {
        ownMenu();
        Phone.choose(53);
        snapshot();
        Phone.awaitScreen(10);
        Phone.closeMessage();
    }

    public void linkSteps() throws Exception {
        ownMenu();
        Phone.choose(53);
        // Row 128, instead of the camera row, opens a page; its first link of kind 2 sets the
        // picture.
        Phone.choose(128);
        page("Display picture");
        link(2);
        Phone.awaitScreen(10);
        Phone.closeMessage();
    }

    /** A phone whose record stores hold at most four images (the "i" stores of cacheImage), each of at most room bytes. */
    public static class SmallRms extends MemoryRecordStoreManager {
        /**
         * Static so the test can shrink it after the manager is installed; MAX_VALUE leaves the
         * image stores unlimited until then.
         */
        static int room = Integer.MAX_VALUE;

        /**
         * Scans the private recordStores map to find the name of store and to count the other
         * stores whose names start with i and hold at least one record.
         */
        public int getSizeAvailable(RecordStoreImpl store) {
            int images = 0;
            String name = null;
            try {
                for (Object o : ((Map) field(MemoryRecordStoreManager.class, this, "recordStores")).entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    if (e.getValue() == store) {
                        name = (String) e.getKey();
                    } else if (((String) e.getKey()).startsWith("i")
                            && !((Map) field(RecordStoreImpl.class, e.getValue(), "records")).isEmpty()) {
                        images++;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Stores whose names do not start with i get unlimited space; an i store gets 0 once
            // four other i stores hold records, otherwise room bytes. For example, with four
            // non-empty i stores a fifth one gets 0.
            return !name.startsWith("i") ? Integer.MAX_VALUE : images >= 4 ? 0 : room;
        }
    }

    @Test
    public void d_imageCacheEvictsAndClears() throws Throwable {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, 1), "png", png);
        for (int i = 0; i < 3; i++) {
            // bob posts three 20 by 20 PNGs with opcode 801; cacheSteps later expects images 0 to
            // 2 of his gallery in the cache.
            bob.call(new Rec(801).put(28, 1).put(30, png.toByteArray()).put(34, 1).put(39, 0));
        }
        SmallRms small = new SmallRms();
        // The new manager takes over the existing store map and listener by copying the private
        // fields, so images already cached stay visible once it is set on the emulator.
        for (String f : new String[] {"recordStores", "recordListener"}) {
            Field field = MemoryRecordStoreManager.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(small, field.get(MIDletBridge.getRecordStoreManager()));
        }
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(small);
        Phone.inPhone(getClass(), "cacheSteps");
        // a photo no image store can hold: eviction empties the cache, the page shows it uncached
        java.awt.image.BufferedImage blue = new java.awt.image.BufferedImage(60, 60, 1);
        java.awt.Graphics g = blue.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 60, 60);
        png.reset();
        javax.imageio.ImageIO.write(blue, "png", png);
        bob.call(new Rec(801).put(28, 1).put(30, png.toByteArray()).put(34, 1).put(39, 0));
        // One byte short of the blue PNG's size, so even an otherwise empty i store cannot hold
        // it.
        SmallRms.room = png.size() - 1;
        Phone.inPhone(getClass(), "fullSteps");
    }

    public void fullSteps() throws Exception {
        gallery();
        // Eviction has emptied both the in-memory cache and the i stores, yet the page still
        // paints the blue 0x0000FF.
        assertEquals(0, MainCanvas.imageCache.size());
        assertEquals(0, imageStores());
        assertTrue(paints(0x0000FF));
        tab(Canvas.RIGHT, 10);
        // Back on the contacts tab with row 0 selected, the next test starts on the list.
        PagesTest.select(0);
    }

    static int imageStores() {
        // listRecordStores returns null when no store exists, which the loop condition allows for.
        String[] names = RecordStore.listRecordStores();
        int n = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            n += names[i].startsWith("i") ? 1 : 0;
        }
        return n;
    }

    /** Bob's profile page, then his gallery. */
    static void gallery() throws Exception {
        tab(Canvas.RIGHT, 10);
        // DOWN until the highlighted contact's userName is bob; row 320 of his menu opens his
        // profile, whose first link of kind 0 leads to the Gallery.
        while (!"bob".equals(Phone.canvas.chatPanel.getContact(Phone.canvas.chatPanel.getSelected()).userName)) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        // The profile page is awaited by title before link(0) acts on it.
        Phone.choose(320);
        page("bob");
        link(0);
        page("Gallery");
    }

    public void cacheSteps() throws Exception {
        // the portal icons and amy's photo are cached; bob's profile picture, then his gallery
        gallery();
        // each time the store was full the oldest half went: the gallery's images stay
        assertTrue(imageStores() <= 4);
        for (int i = 0; i < 3; i++) {
            // Images 0, 1 and 2 of bob's gallery, requested at 64 by 64, must still come back from
            // the cache.
            assertNotNull(MainCanvas.loadCachedImage("http://127.0.0.1:" + System.getProperty("media.http") + "/img/p/bob/" + i
                    + "?w=64&h=64", false));
        }
        ownMenu();
        // Rows 2, 186 and 63 of the own-row menu clear the cache; afterwards neither the memory
        // cache nor any i store is left.
        Phone.choose(2);
        Phone.choose(186);
        Phone.choose(63);
        Phone.closeMessage();
        assertEquals(0, MainCanvas.imageCache.size());
        assertEquals(0, imageStores());
    }

    /** Whether the canvas, painted now, shows the colour somewhere. */
    static boolean paints(int color) {
        int w = Phone.canvas.getWidth(), h = Phone.canvas.getHeight();
        Image img = Image.createImage(w, h);
        // Every bit of repaintFlags is set before paint draws into an off-screen image the size of
        // the canvas.
        MainCanvas.repaintFlags = Integer.MAX_VALUE;
        Phone.canvas.paint(img.getGraphics());
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        // Only the low 24 bits are compared, so the alpha byte does not matter.
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void e_themeFromServerAtNextStart() throws Throwable {
        // themeSteps picks the theme and exits the app; the test waits for that exit before
        // restarting it for themeAfter.
        Phone.inPhone(getClass(), "themeSteps");
        Phone.awaitExit();
        // The restart runs the app again, so themeAfter sees the theme as it is loaded at start.
        Phone.restart();
        Phone.inPhone(getClass(), "themeAfter");
    }

    public void themeSteps() throws Exception {
        Phone.awaitScreen(10);
        // the bundled theme: its highlight (key 4) marks the selected contact
        assertTrue(paints(0xC0C0FF));
        Phone.command("optionsCommand");
        Phone.choose(202);
        page("Portal");
        // Links are found by the end of their URL: first settings, then the ocean theme.
        link("page/settings?");
        page("Settings");
        link("page/theme?n=ocean");
        page("Theme");
        tab(Canvas.RIGHT, 10);
        Phone.exit();
    }

    public void themeAfter() throws Exception {
        // the server's theme "ocean": background E0F0FF, highlight 60A0E0
        Phone.await(new Callable() {
            public Object call() {
                // Each poll needs both new colours and no trace of the bundled highlight C0C0FF.
                return Boolean.valueOf(paints(0xE0F0FF) && paints(0x60A0E0) && !paints(0xC0C0FF));
            }
        });
    }
}
