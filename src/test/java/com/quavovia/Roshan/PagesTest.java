/*
 * Tests portal pages opened from menus, contact menus and the grid, then links, text input and
 * soft menus on pages, then server alerts and notices and how they are answered. start reads
 * MainCanvas.java from the source tree to copy the scheme that handleUrl tests for into
 * stub.scheme, copies System.out into log, starts the phone, has ann's client send opcode 408
 * naming bob, and logs ann in. Each test passes a named step method to Phone.inPhone; page, row,
 * select, close and popup are the shared waits and moves, and the alert test finally matches ann's
 * answers in the captured output.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.MessengerServer;
import stubs.server.Rec;
import unnamed.Action;
import unnamed.ChatController;
import unnamed.Element;

/** Portal pages, the portal grid, server alerts and notices. */
public class PagesTest {
    /**
     * bob's client stays open for the class, so it can send the image link and receive what ann
     * shares.
     */
    static OtherUser bob;
    /**
     * Collects every byte written to System.out once start has replaced it;
     * serverAlertsAreAnswered matches ann's answers in this log.
     */
    static ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Throwable {
        // the server writes the app's command links only with the scheme handleUrl tests for
        String src = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/java/com/quavovia/Roshan/MainCanvas.java")), "UTF-8");
        // at points just past startsWith(" (12 characters) in the first such call after
        // handleUrl's declaration; the scheme runs from there to the next quote.
        int at = src.indexOf("startsWith(\"", src.indexOf("public void handleUrl(")) + 12;
        System.setProperty("stub.scheme", src.substring(at, src.indexOf('"', at)));
        final PrintStream out = System.out;
        // Each byte still reaches the real console and is also copied into log; the autoflush flag
        // is on.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        Phone.start();
        bob = new OtherUser("bob", "pw2");
        OtherUser ann = new OtherUser("ann", "pw1");
        // After opcode 408 naming bob, bob has a row on ann's list for the contact-menu pages.
        ann.call(new Rec(408).put(10, "bob"));
        ann.close();
        Phone.inPhone(PagesTest.class, "logIn");
    }

    public void logIn() throws Exception {
        Phone.logIn("ann", "pw1");
    }

    /** Waits until the page tab shows the loaded page of that title. */
    static void page(final String title) throws Exception {
        Phone.awaitScreen(48);
        // Repaints on each poll and needs loading finished, load state 3 and a matching title, so
        // neither a page still loading nor the previous page counts.
        Phone.await(new Callable() {
            public Object call() {
                Phone.paint();
                return Boolean.valueOf(!MainCanvas.pageLoading && MainCanvas.pageLoadState == 3 && title.equals(ChatController.title));
            }
        });
    }

    /** Selects the top menu's row of that text by the select key (fire may be a page hotkey). */
    static void row(String text) throws Exception {
        for (int i = 0; i < 30; i++) {
            // The top menu is read again on each pass, and actionCommand is used instead of FIRE;
            // after 30 DOWN presses it fails.
            Element m = (Element) Phone.canvas.menuStack.lastElement();
            if (text.equals(m.getLabel(m.selected))) {
                Phone.command("actionCommand");
                return;
            }
            Phone.game(Canvas.DOWN);
        }
        throw new AssertionError("no row " + text);
    }

    /** Selects contact-list row i. */
    static void select(int i) {
        // Moves one row per step toward i, so i must be a valid row index.
        while (Phone.canvas.chatPanel.getSelected() != i) {
            Phone.game(Phone.canvas.chatPanel.getSelected() > i ? Canvas.UP : Canvas.DOWN);
        }
    }

    /** Closes the page tab (row 67 of the Options menu). */
    static void close() throws Exception {
        Phone.command("optionsCommand");
        row(StringResources.get(67));
    }

    /** Waits for the popup of that Action type. */
    static void popup(final int type) throws Exception {
        // True once pageStack is not empty and its top Action has the wanted type; repaints before
        // each check.
        Phone.await(new Callable() {
            public Object call() {
                Phone.paint();
                return Boolean.valueOf(Phone.canvas.pageStack.size() > 0 && ((Action) Phone.canvas.pageStack.lastElement()).type == type);
            }
        });
    }

    @Test
    public void portalRowsOpenTheirPages() throws Throwable {
        Phone.inPhone(getClass(), "rows");
    }

    public void rows() throws Exception {
        Phone.awaitScreen(10);
        // paths[i] holds the menu rows chosen after Options on row 0, and titles[i] the page they
        // must open, so both arrays must keep the same order; for example {2, 186, 232} goes
        // through two submenus to Chat rooms.
        int[][] paths = { {202}, {203}, {102}, {184}, {324}, {34}, {2, 179}, {2, 39}, {2, 186, 232}, {2, 186, 301}, {2, 186, 25} };
        String[] titles = { "Portal", "Gallery", "Friends", "Mail", "Games", "Shop", "My groups", "News", "Chat rooms", "About", "My profile" };
        for (int i = 0; i < paths.length; i++) {
            select(0);
            Phone.command("optionsCommand");
            for (int j = 0; j < paths[i].length; j++) {
                Phone.choose(paths[i][j]);
            }
            page(titles[i]);
            close();
            Phone.awaitScreen(10);
        }
        // Rows of bob's contact menu and the page each opens; bob's index is looked up again for
        // every row.
        int[] contactRows = { 177, 41, 104, 320 };
        String[] contactTitles = { "Contact", "Presence", "Help", "bob" };
        for (int i = 0; i < contactRows.length; i++) {
            select(Phone.canvas.chatPanel.indexOf("bob"));
            Phone.game(Canvas.FIRE);
            Phone.choose(contactRows[i]);
            page(contactTitles[i]);
            close();
            Phone.awaitScreen(10);
        }
        // Row 219 of row 1's Options menu opens Help.
        select(1);
        Phone.command("optionsCommand");
        Phone.choose(219);
        page("Help");
        close();
        Phone.awaitScreen(10);
        // After Help closes, FIRE on the still selected row opens the Portal page.
        Phone.game(Canvas.FIRE);
        page("Portal");
        close();
    }

    @Test
    public void pageLinksInputMenusKeysAndChat() throws Throwable {
        // bob sends opcode 802 with an image URL on the phone's HTTP port.
        bob.call(new Rec(802).put(32, "http://127.0.0.1:" + Phone.httpPort + "/img/star.png"));
        Phone.inPhone(getClass(), "browse");
        // The link that browse sends from Top pictures reaches bob as opcode 110, with field 31
        // set to 5 and the star image's URL in field 12.
        Rec link = bob.next(110);
        assertEquals(5, link.num(31));
        assertTrue(link.str(12).endsWith("img/star.png"));
        // Opcode 998 fetches ann's profile page through bob's connection; Annie, the text typed in
        // browse, must be in the body.
        Rec profile = bob.call(new Rec(998).put(12, "http://127.0.0.1:" + Phone.httpPort + "/page/profile?u=ann"));
        assertTrue(new String(profile.bytes(30), "UTF-8").indexOf("Annie") >= 0);
    }

    public void browse() throws Exception {
        Phone.awaitScreen(10);
        select(0);
        Phone.command("optionsCommand");
        Phone.choose(202);
        page("Portal");
        // its image, fetched by HTTP GET into the image cache (the placeholder is 12 wide)
        Phone.await(new Callable() {
            public Object call() {
                javax.microedition.lcdui.Image i = MainCanvas.loadCachedImage(MainCanvas.imageBaseUrl + "portal.png?w=96&h=32", false);
                return Boolean.valueOf(i != null && i.getWidth() == 96);
            }
        });
        // a link, then a text input: the typed text goes to the server as post-data
        Phone.game(Canvas.FIRE);
        page("My profile");
        Phone.game(Canvas.FIRE);
        // The typed text is submitted, and the reloaded page keeps the My profile title.
        Phone.type("Annie", Phone.cmd("submitCommand"));
        page("My profile");
        // the LEFT soft menu (38), the RIGHT one (45), back by pageBackCommand where no RIGHT one is, and by row 31
        Phone.command("optionsCommand");
        row("Rooms");
        page("Chat rooms");
        Phone.command("rightMenuCommand");
        row("About");
        page("About");
        // getCommands of Displayable is called by reflection to check that the About page added
        // pageBackCommand.
        java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertTrue(((java.util.Vector) commands.invoke(Phone.canvas)).contains(Phone.cmd("pageBackCommand")));
        Phone.command("pageBackCommand");
        page("Chat rooms");
        Phone.command("rightMenuCommand");
        Phone.choose(31);
        page("My profile");
        // number hotkey, then an outside link (Action 5, platformRequest without leaving)
        Phone.key('0');
        page("Portal");
        // At most 40 DOWN presses to reach a link of type 4; FIRE on it raises the popup of Action
        // type 5.
        for (int i = 0; i < 40 && Phone.canvas.chatController.getType() != 4; i++) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        popup(5);
        // Rejecting it removes the popup and stays on the page.
        Phone.command("rejectCommand");
        assertEquals(0, Phone.canvas.pageStack.size());
        // the app's own link: updateStatus() opens the status box
        Phone.game(Canvas.UP);
        Phone.game(Canvas.FIRE);
        Phone.type("from a page", Phone.cmd("submitCommand"));
        // Waits until statusMessage holds the submitted text, then closes the reply popup of type
        // 2.
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf("from a page".equals(MainCanvas.statusMessage));
            }
        });
        popup(2);
        Phone.command("cancelCommand");
        close();
        Phone.awaitScreen(10);
        // fire hotkey of the games page
        select(0);
        Phone.command("optionsCommand");
        Phone.choose(324);
        page("Games");
        Phone.game(Canvas.FIRE);
        page("News");
        close();
        // privateChat() from bob's profile, then a link sent into that chat from the top page
        select(Phone.canvas.chatPanel.indexOf("bob"));
        Phone.game(Canvas.FIRE);
        Phone.choose(320);
        page("bob");
        // The second link of bob's profile page opens a private chat on screen 6.
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.FIRE);
        Phone.awaitScreen(6);
        Phone.command("optionsCommand");
        // Row 40 of the chat's Options menu opens Settings.
        Phone.choose(40);
        page("Settings");
        close();
        Phone.awaitScreen(10);
        // LEFT from the list goes back to the chat, where rows 277 and 128 open Top pictures; its
        // first link of kind 2 sends the picture and leaves the chat on screen 6.
        Phone.game(Canvas.LEFT);
        Phone.awaitScreen(6);
        Phone.command("optionsCommand");
        Phone.choose(277);
        Phone.choose(128);
        page("Top pictures");
        MediaTest.link(2);
        Phone.awaitScreen(6);
    }

    @Test
    public void portalGridOpensItemUrls() throws Throwable {
        Phone.inPhone(getClass(), "grid");
    }

    public void grid() throws Exception {
        home();
        Phone.game(Canvas.RIGHT);
        Phone.awaitScreen(50);
        // On the grid (screen 50), DOWN and then FIRE open Chat rooms; row 129 of the grid's
        // Options menu opens it too.
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.FIRE);
        page("Chat rooms");
        close();
        Phone.awaitScreen(10);
        Phone.game(Canvas.RIGHT);
        Phone.awaitScreen(50);
        Phone.command("optionsCommand");
        Phone.choose(129);
        page("Chat rooms");
        close();
    }

    @Test
    public void serverAlertsAreAnswered() throws Throwable {
        Phone.inPhone(getClass(), "home");
        // the server's own event: bob accepts the invitation, ann gets a notice (category 2)
        bob.call(new Rec(404).put(10, "ann").put(39, 1).put(14, -1));
        Phone.inPhone(getClass(), "notice");
        // Each admin alert targets ann; accept, decline and the link alert's confirm answer in
        // turn, so the log must show yes, no, then yes.
        MessengerServer.admin("alert ann 1 Join the quiz?");
        Phone.inPhone(getClass(), "accept");
        MessengerServer.admin("alert ann 1 Leave the quiz?");
        Phone.inPhone(getClass(), "decline");
        MessengerServer.admin("alert ann 1 http://127.0.0.1:" + Phone.httpPort + "/page/news? Read the news");
        Phone.inPhone(getClass(), "open");
        // a notice after the answered alerts takes its own commands
        MessengerServer.admin("notice ann http://127.0.0.1:" + Phone.httpPort + "/page/about? About us");
        Phone.inPhone(getClass(), "openNotice");
        String out = log.toString("UTF-8");
        // (?s) lets .* cross line breaks, so the three answers need only appear in this order
        // anywhere in the output.
        assertTrue(out, out.matches("(?s).*ann answered a\\d+: yes.*ann answered a\\d+: no.*ann answered a\\d+: yes.*"));
    }

    /** Back to the contact list by the RIGHT key (tab 0 follows the last tab). */
    public void home() throws Exception {
        // At most nine RIGHT presses, then a wait for screen 10.
        for (int i = 0; i < 9 && MainCanvas.currentScreen != 10; i++) {
            Phone.game(Canvas.RIGHT);
        }
        Phone.awaitScreen(10);
    }

    public void notice() throws Exception {
        popup(7);
        Phone.command("closeCommand");
        // Closing the notice leaves alertQueue empty.
        assertEquals(0, MainCanvas.alertQueue.size());
    }

    /** Waits for the question, answers it by the command, then closes the server's reply. */
    static void answer(int type, String command) throws Exception {
        // Questions show as popup type 9 and the link alert as type 8; the server's reply shows as
        // type 2, and the queue must be empty by then.
        popup(type);
        Phone.command(command);
        popup(2);
        assertEquals(0, MainCanvas.alertQueue.size());
        Phone.command("cancelCommand");
    }

    public void accept() throws Exception {
        answer(9, "acceptCommand");
    }

    public void decline() throws Exception {
        answer(9, "rejectCommand");
    }

    public void open() throws Exception {
        answer(8, "confirmCommand");
        page("News");
        close();
    }

    @Test
    public void noticeLinkOpensPage() throws Throwable {
        Phone.inPhone(getClass(), "home");
        MessengerServer.admin("notice ann http://127.0.0.1:" + Phone.httpPort + "/page/about? About us");
        Phone.inPhone(getClass(), "openNotice");
        MessengerServer.admin("notice ann http://127.0.0.1:" + Phone.httpPort + "/page/help? Help");
        Phone.inPhone(getClass(), "dropNotice");
    }

    public void openNotice() throws Exception {
        popup(5);
        Phone.command("acceptCommand");
        page("About");
        close();
    }

    public void dropNotice() throws Exception {
        popup(5);
        int screen = MainCanvas.currentScreen;
        Phone.command("rejectCommand");
        // The 500 ms pause and the paint give any page that the reject might open time to appear
        // before the screen and pageStack are checked.
        Thread.sleep(500);
        Phone.paint();
        assertEquals(screen, MainCanvas.currentScreen);
        assertEquals(0, Phone.canvas.pageStack.size());
    }
}
