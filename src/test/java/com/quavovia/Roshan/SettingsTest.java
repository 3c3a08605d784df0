/*
 * Drives the MIDlet's settings area in the phone against the local test server. JUnit runs the
 * four tests in name order, and each test hands public step methods by name to Phone.inPhone.
 * Later tests depend on earlier ones through the stored settings, the contacts and group that a_
 * creates, and the IM accounts that b_ creates. start() boots the phone once and publishes the
 * server's HTTP address and socket port as properties, which httpSteps and socketSteps type into
 * the phone. menu, logIn, signedIn and connection bring the phone to a known screen before a step
 * goes on.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.Rec;
import unnamed.Contact;

/** Profile and invite a friend, IM accounts, settings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * tom stays connected so that a_profileAndInvite can read what reaches him, while sam is only
     * activated so that the phone can log in as sam.
     */
    static OtherUser tom;

    @BeforeClass
    public static void start() throws Exception {
        // The property is set before Phone.start() so that the started phone can read it.
        System.setProperty("supports.video.capture", "true");
        Phone.start();
        // These values are taken from Phone only after start(), and the connection steps later
        // type them into form 13.
        System.setProperty("h12a.http", "127.0.0.1:" + Phone.httpPort);
        System.setProperty("h12a.port", "" + Phone.port);
        new OtherUser("sam", "pw1").activate().close();
        tom = new OtherUser("tom", "pw2");
    }

    /** Inside the phone: the contact list, logged in, with the options menu and a row of it chosen. */
    static void menu(int row) throws Exception {
        // When the phone already shows screen 10 the login is skipped, and logIn itself also ends
        // there through signedIn.
        if (MainCanvas.currentScreen != 10) {
            logIn();
        }
        Phone.command("optionsCommand");
        Phone.choose(row);
    }

    /** Inside the phone: logs in, waits for the IM sign-ins and closes their messages. */
    static void logIn() throws Exception {
        Phone.logIn("sam", "pw1");
        // The IM sign-ins push messages onto pageStack, and the loop cancels them until the stack
        // is empty so that the options menu that follows is not covered.
        signedIn();
        while (Phone.canvas.pageStack.size() > 0) {
            Phone.command("cancelCommand");
        }
    }

    @Test
    public void a_profileAndInvite() throws Throwable {
        // Both steps end on screen 10, so inviteSteps reuses the login from profileSteps.
        Phone.inPhone(getClass(), "profileSteps");
        Phone.inPhone(getClass(), "inviteSteps");
        // This passes only if inviteSteps delivered an invitation naming sam to tom.
        assertEquals("sam", tom.next(120).str(10));
    }

    public void profileSteps() throws Exception {
        // The form on screen 52 gets a contact named Dad with a number.
        menu(180);
        Phone.choose(13);
        Phone.awaitScreen(52);
        Phone.choose(344);
        Phone.type("Dad", Phone.cmd("submitCommand"));
        Phone.choose(189);
        Phone.type("5550199", Phone.cmd("submitCommand"));
        // the dropdown on "new group" (index 1): its name box is cancelled, the form refuses it
        Phone.choose(16);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.FIRE);
        Phone.command("cancelCommand");
        Phone.choose(80);
        String error = Phone.page();
        // The refusal is checked by its ending, built from resource strings the same way the app
        // formats it.
        assertTrue(error, error.endsWith(StringResources.format(StringResources.get(160), StringResources.get(134))));
        Phone.command("cancelCommand");
        // "new group" named: the open form's dropdown takes the group the server made
        Phone.game(Canvas.UP);
        Phone.game(Canvas.FIRE);
        Phone.game(Canvas.FIRE);
        Phone.type("Family", Phone.cmd("submitCommand"));
        Phone.closeMessage();
        Phone.choose(80);
        // The group arrives from the server, so the step waits until the Family row counts one
        // member.
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(ContactsTest.row("Family").memberCount == 1);
            }
        });
        assertTrue(Phone.page().startsWith(StringResources.get(326)));
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        // Ending on screen 10 lets the next step's menu call skip logging in.
        Phone.awaitScreen(10);
    }

    public void inviteSteps() throws Exception {
        menu(9);
        Phone.awaitScreen(57);
        Phone.choose(318);
        Phone.type("tom", Phone.cmd("submitCommand"));
        Phone.choose(282);
        Phone.choose(80);
        // The result page is read but not checked here, because the check is tom's record in
        // a_profileAndInvite.
        Phone.page();
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        Phone.awaitScreen(10);
    }

    @Test
    public void b_imAccounts() throws Throwable {
        Phone.inPhone(getClass(), "imSteps");
        // imSteps ends with Phone.exit, and the restart lets imAutoSteps observe what happens at a
        // fresh login.
        Phone.awaitExit();
        Phone.restart();
        Phone.inPhone(getClass(), "imAutoSteps");
    }

    /** Sets up the IM account of the network row with auto sign-in ticked. */
    static void account(int network, String user) throws Exception {
        menu(223);
        Phone.choose(network);
        Phone.awaitScreen(22);
        Phone.choose(318);
        Phone.type(user, Phone.cmd("submitCommand"));
        Phone.choose(225);
        Phone.type("secret", Phone.cmd("submitCommand"));
        Phone.choose(network);
        Phone.choose(80);
        Phone.page();
        Phone.command("cancelCommand");
        Phone.awaitScreen(10);
    }

    public void imSteps() throws Exception {
        account(197, "sam.a");
        // Setting up the first network (row 197) is enough to mark im85 as configured.
        assertTrue(MainCanvas.im85Configured);
        account(333, "sam.b");
        menu(223);
        Phone.choose(197);
        // Row 286 signs in and row 287 signs out, as the two asserts after them confirm.
        Phone.choose(286);
        Phone.page();
        assertTrue(MainCanvas.im85SignedIn);
        Phone.command("cancelCommand");
        menu(223);
        Phone.choose(197);
        Phone.choose(287);
        Phone.page();
        assertTrue(!MainCanvas.im85SignedIn);
        Phone.command("cancelCommand");
        Phone.exit();
    }

    /** Inside the phone: waits until the IM sign-ins after a login are done. */
    static void signedIn() throws Exception {
        Phone.awaitScreen(10);
        Phone.await(new Callable() {
            public Object call() {
                // signedIn treats imFlowState 4 as the end of the sign-in flow.
                return Boolean.valueOf(Phone.canvas.imFlowState == 4);
            }
        });
    }

    public void imAutoSteps() throws Exception {
        signedIn();
        // After the restart both accounts signed in without any input, and their two messages are
        // cancelled next.
        assertTrue(MainCanvas.im85SignedIn && MainCanvas.im86SignedIn);
        assertEquals(2, Phone.canvas.pageStack.size());
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        menu(223);
        Phone.choose(197);
        Phone.await(new Callable() {
            public Object call() {
                // Row 249 is chosen only once an element of type 24 is on top of menuStack.
                return Boolean.valueOf(((unnamed.Element) Phone.canvas.menuStack.lastElement()).type == 24);
            }
        });
        Phone.choose(249);
        Phone.page();
        Phone.command("submitCommand");
        Phone.page();
        // Removing network 197's account leaves network 333's account configured.
        assertTrue(!MainCanvas.im85Configured && MainCanvas.im86Configured);
        Phone.command("cancelCommand");
        assertEquals(0, Phone.canvas.pageStack.size());
        Phone.game(Canvas.LEFT);
    }

    /** The toggles stay after a restart; both transports of form 13 reach the server; a language. */
    @Test
    public void c_togglesAndConnection() throws Throwable {
        // Each run ends in an exit and restart, so each later run sees only what the phone kept.
        // socketSteps has no Phone.exit, so its awaitExit depends on the confirmed command ending
        // the MIDlet, and the last restart leaves a running phone for d_.
        Phone.inPhone(getClass(), "toggleSteps");
        Phone.awaitExit();
        Phone.restart();
        Phone.inPhone(getClass(), "httpSteps");
        Phone.awaitExit();
        Phone.restart();
        Phone.inPhone(getClass(), "socketSteps");
        Phone.awaitExit();
        Phone.restart();
    }

    public void toggleSteps() throws Exception {
        menu(2);
        Phone.choose(186);
        // Each of the five rows is chosen exactly once, and httpSteps checks the result after the
        // restart.
        int[] rows = {28, 246, 176, 294, 285};
        for (int i = 0; i < rows.length; i++) {
            Phone.choose(rows[i]);
        }
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        Phone.exit();
    }

    /** Inside the phone: from the login form to the connection form 13. */
    static void connection() throws Exception {
        // Screen 49 is the first-run form, and FIRE leads from it to 43, as StartTest also shows.
        // Otherwise the phone must already be on 15, as it is in socketSteps.
        if (MainCanvas.currentScreen == 49) {
            Phone.game(Canvas.FIRE);
            Phone.awaitScreen(43);
            Phone.choose(175);
        }
        Phone.awaitScreen(15);
        Phone.choose(77);
        Phone.awaitScreen(54);
        Phone.choose(181);
        Phone.awaitScreen(13);
    }

    public void httpSteps() throws Exception {
        Phone.awaitScreen(49);
        // The six values are joined in a fixed order; for example, only getSetting(13) is expected
        // to be 1 after the toggles.
        assertEquals("0 0 1 0 0 0", MainCanvas.getSetting(16) + " " + MainCanvas.getSetting(1) + " " + MainCanvas.getSetting(13)
                + " " + MainCanvas.getSetting(2) + " " + MainCanvas.getSetting(11) + " " + MainCanvas.setting11);
        connection();
        Phone.choose(279);
        // This is the host:port that start() stored.
        Phone.type(System.getProperty("h12a.http"), Phone.cmd("submitCommand"));
        Phone.choose(141);
        Phone.choose(80);
        logIn();
        // A login over HTTP leaves connectionMode equal to httpMode.
        assertEquals(Main.httpMode, Main.connectionMode);
        Phone.exit();
    }

    public void socketSteps() throws Exception {
        // After the restart the phone opens on 15 and is still in HTTP mode, so the mode was kept.
        Phone.awaitScreen(15);
        assertEquals(Main.httpMode, Main.connectionMode);
        connection();
        Phone.choose(279);
        Phone.type("127.0.0.1", Phone.cmd("submitCommand"));
        Phone.choose(229);
        // The socket form takes the host and the port separately, and the port comes from the
        // h12a.port property.
        Phone.type(System.getProperty("h12a.port"), Phone.cmd("submitCommand"));
        Phone.choose(299);
        Phone.choose(80);
        logIn();
        assertEquals(Main.socketMode, Main.connectionMode);
        // Rows 186 and 163 plus the confirmation end this run, which c_togglesAndConnection waits
        // for with awaitExit.
        menu(2);
        Phone.choose(186);
        Phone.choose(163);
        Phone.game(Canvas.FIRE);
        Phone.page();
        Phone.command("confirmCommand");
    }

    /** Camera test and resolution, clear cache, the about menu, notification settings (53). */
    @Test
    public void d_cameraCacheAboutNotifications() throws Throwable {
        Phone.inPhone(getClass(), "menuSteps");
    }

    public void menuSteps() throws Exception {
        menu(2);
        Phone.choose(186);
        Phone.choose(48);
        // Navigation starts only once an element of type 36 is on top of menuStack. Two DOWNs then
        // FIRE pick the third entry, so the setting becomes 2.
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(((unnamed.Element) Phone.canvas.menuStack.lastElement()).type == 36);
            }
        });
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.FIRE);
        assertEquals(2, MainCanvas.getSetting(8));
        assertEquals(1, MainCanvas.getResolutionFlag(8));
        Phone.choose(63);
        // The page text is two resource strings joined by a newline.
        assertEquals(StringResources.get(144) + "\n" + StringResources.get(64), Phone.page());
        Phone.command("submitCommand");
        menu(2);
        Phone.choose(179);
        // The "My groups" page loads asynchronously, so the step waits until the title is set and
        // loading has stopped.
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.currentScreen == 48 && !MainCanvas.pageLoading && "My groups".equals(unnamed.ChatController.title));
            }
        });
        Phone.command("optionsCommand");
        Phone.choose(67);
        // Option 67 returns to screen 10, where menu will not log in again.
        Phone.awaitScreen(10);
        // rows: own status, portal, the group, tom, Dad
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN);
        Phone.game(Canvas.DOWN);
        menu(233);
        Phone.awaitScreen(6);
        Phone.command("optionsCommand");
        Phone.choose(40);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.currentScreen == 48 && !MainCanvas.pageLoading && "Settings".equals(unnamed.ChatController.title));
            }
        });
        Phone.game(Canvas.FIRE);
        // From the "Settings" page, FIRE opens screen 53.
        Phone.awaitScreen(53);
        Phone.choose(285);
        Phone.choose(1);
        // This is the same success prefix, resource 326, that profileSteps checks.
        assertTrue(Phone.page().startsWith(StringResources.get(326)));
    }
}
