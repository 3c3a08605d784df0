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
import unnamed.AlertDialog;
import unnamed.ChatPanel;
import unnamed.Contact;
import unnamed.Element;

/** The contact list, managing contacts and groups, invitations; ann is the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * Starts the phone once for the class, then registers ben and cal by opening and closing their
     * clients, so both accounts exist before ann logs in on the phone.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        new OtherUser("ben", "pw2").close();
        new OtherUser("cal", "pw3").close();
        OtherUser ann = new OtherUser("ann", "pw1");
        // ann's client sends opcode 402 with field 12 set to ben before it closes; listSteps then
        // expects a ben row on ann's list.
        ann.call(new Rec(402).put(12, "ben"));
        ann.close();
    }

    /** Keys move, groups fold, tabs switch; ben's presence follows his logins; # lists his chat. */
    @Test
    public void a_contactList() throws Throwable {
        // The first steps run while ben is logged out, so listSteps expects his row's presence to
        // be 99.
        Phone.inPhone(getClass(), "listSteps");
        // ben logs in again and sends opcode 800 to ann; his socket stays open, so he stays online
        // while the presence and chat-tab steps run.
        OtherUser ben = new OtherUser("ben", "pw2");
        ben.call(new Rec(800).put(28, 1).put(29, "ann").put(12, "hi"));
        // The step methods take no arguments, so presenceSteps reads its expected value from this
        // property: 1 while ben's client is connected, 99 after it closes.
        System.setProperty("h8.presence", "1");
        Phone.inPhone(getClass(), "presenceSteps");
        Phone.inPhone(getClass(), "tabListSteps");
        // Closing ben's socket comes before the second presenceSteps, which waits for 99 again.
        ben.close();
        System.setProperty("h8.presence", "99");
        Phone.inPhone(getClass(), "presenceSteps");
    }

    public void listSteps() throws Exception {
        // home logs ann in on the first run and always ends on screen 10, the contact list.
        home();
        ChatPanel p = Phone.canvas.chatPanel;
        Contact ben = row("ben");
        assertEquals(99, ben.presence);
        // Keys 7 and 9 jump to the last row and keys 1 and 3 to row 0; each check follows a jump
        // to the opposite end, so a key that did nothing would fail its assertion.
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(p.size() - 1, p.getSelected());
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(0, p.getSelected());
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(p.size() - 1, p.getSelected());
        Phone.key(Canvas.KEY_NUM3);
        assertEquals(0, p.getSelected());
        // From row 0, DOWN and UP each move one row.
        Phone.game(Canvas.DOWN);
        assertEquals(1, p.getSelected());
        Phone.game(Canvas.UP);
        assertEquals(0, p.getSelected());
        select("Contacts");
        // The group row is kept so its expanded flag can still be read after later keys have moved
        // the highlight.
        Contact group = p.getContact(p.getSelected());
        // FIRE on the group row folds it, so the row below it is no longer ben.
        Phone.game(Canvas.FIRE);
        assertTrue(!group.expanded);
        Phone.game(Canvas.DOWN);
        assertTrue(p.getContact(p.getSelected()) != row("ben"));
        // The Options menu of a group row is an Element of type 2; its row 68 expands the group
        // and row 119 folds it.
        select("Contacts");
        Phone.command("optionsCommand");
        assertEquals(2, ((Element) Phone.canvas.menuStack.lastElement()).type);
        Phone.choose(68);
        assertTrue(group.expanded);
        Phone.command("optionsCommand");
        Phone.choose(119);
        assertTrue(!group.expanded);
        // FIRE unfolds the group again, so ben's row is back for the later steps and tests.
        Phone.game(Canvas.FIRE);
        assertTrue(group.expanded);
        // RIGHT goes from the contact list (10) to screen 50; two LEFTs pass 10 and reach 55,
        // which is awaited rather than asserted; RIGHT from 55 comes back to 10.
        Phone.game(Canvas.RIGHT);
        assertEquals(50, MainCanvas.currentScreen);
        Phone.game(Canvas.LEFT);
        Phone.game(Canvas.LEFT);
        Phone.awaitScreen(55);
        Phone.game(Canvas.RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
    }

    public void presenceSteps() throws Exception {
        // Polls until ben's row shows the wanted presence; row itself first waits for that row to
        // exist.
        final int want = Integer.parseInt(System.getProperty("h8.presence"));
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(row("ben").presence == want);
            }
        });
    }

    public void tabListSteps() throws Exception {
        final MainCanvas c = Phone.canvas;
        Phone.awaitChatTab();
        // On the chat tab, # opens a menu of type 47; FIRE on its selected row opens screen 6, and
        // RIGHT from there returns to the contact list (10).
        Phone.key('#');
        assertEquals(47, ((Element) c.menuStack.lastElement()).type);
        Phone.game(Canvas.FIRE);
        assertEquals(6, MainCanvas.currentScreen);
        Phone.game(Canvas.RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
    }

    /** New group (84), add to it (135), not empty (133), move (196), edit (101), profile (321), delete (90, 132). */
    @Test
    public void b_manageContacts() throws Throwable {
        Phone.inPhone(getClass(), "manageSteps");
    }

    public void manageSteps() throws Exception {
        home();
        final MainCanvas c = Phone.canvas;
        select("Contacts");
        Phone.command("optionsCommand");
        // Row 180 of the Options menu opens a submenu whose row 84 asks for a name; submitting
        // Work makes a new row of type 0 with that label.
        Phone.choose(180);
        Phone.choose(84);
        Phone.type("Work", Phone.cmd("submitCommand"));
        final Contact work = row("Work");
        assertEquals(0, work.type);
        // The server's message is closed before each select, so the list is in front again.
        Phone.closeMessage();
        select("Work");
        Phone.command("optionsCommand");
        // Row 135 of the group's menu asks for a user name; afterwards cal's groupId must equal
        // the Work row's id.
        Phone.choose(135);
        Phone.type("cal", Phone.cmd("submitCommand"));
        assertEquals(work.id, row("cal").groupId);
        Phone.closeMessage();
        select("Work");
        Phone.command("optionsCommand");
        // Row 132, chosen on Work while cal is still in it, shows a page titled with string 326;
        // two cancels close that page and the menu.
        Phone.choose(132);
        assertEquals(StringResources.get(326), ((unnamed.Action) c.pageStack.lastElement()).title);
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        // FIRE on ben opens his menu, and row 196 lists the groups; Work is picked by its label
        // because its position in the list is not fixed.
        select("ben");
        Phone.game(Canvas.FIRE);
        Phone.choose(196);
        chooseText("Work");
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(row("ben").groupId == work.id);
            }
        });
        // the answered menus close with the server's message (403, 406, 409)
        Phone.closeMessage();
        // With the message closed, no menu may be left on the stack.
        assertEquals(0, c.menuStack.size());
        select("ben");
        Phone.game(Canvas.FIRE);
        // Row 101 opens the edit screen (9); row 189 takes the mobile number and row 80 sends the
        // change, after which the test waits for ben's mobile field to update.
        Phone.choose(101);
        assertEquals(9, MainCanvas.currentScreen);
        Phone.choose(189);
        Phone.type("5551234", Phone.cmd("submitCommand"));
        Phone.choose(80);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf("5551234".equals(row("ben").mobile));
            }
        });
        Phone.closeMessage();
        // The cancel leaves the edit screen, so the next select acts on the list.
        Phone.command("cancelCommand");
        select("ben");
        Phone.game(Canvas.FIRE);
        Phone.choose(321);
        Phone.awaitScreen(48);
        // Repaints before each check and waits until the page is no longer loading and its load
        // state is 3.
        Phone.await(new Callable() {
            public Object call() {
                Phone.paint();
                return Boolean.valueOf(MainCanvas.pageLoadState == 3 && !MainCanvas.pageLoading);
            }
        });
        // RIGHT from the page tab returns to the contact list.
        Phone.game(Canvas.RIGHT);
        Phone.awaitScreen(10);
        select("cal");
        Phone.game(Canvas.FIRE);
        // Row 90 on cal asks for confirmation; submitCommand confirms, and the wait ends when
        // indexOf no longer finds cal.
        Phone.choose(90);
        Phone.command("submitCommand");
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.chatPanel.indexOf("cal") < 0);
            }
        });
        Phone.closeMessage();
        assertEquals(0, c.menuStack.size());
        select("Contacts");
        Phone.command("optionsCommand");
        Phone.choose(132);
        Phone.command("submitCommand");
        // Row 132 on the Contacts group plus a submit; the wait ends when getGroups reports
        // exactly one group.
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.chatPanel.getGroups().size() == 1);
            }
        });
        Phone.closeMessage();
        assertEquals(0, c.menuStack.size());
    }

    /** Dan's invitation accepted into a new group (12), eve's rejected, fay's profile and dismissed, gus's dismissed with all. */
    @Test
    public void c_invitations() throws Throwable {
        // Running home first ensures ann is logged in and on the list before dan's request
        // arrives.
        Phone.inPhone(getClass(), "home");
        OtherUser dan = new OtherUser("dan", "pw4");
        // dan's opcode 402 naming ann makes the phone show his invitation on screen 8, which
        // acceptSteps waits for.
        dan.call(new Rec(402).put(12, "ann"));
        Phone.inPhone(getClass(), "acceptSteps");
        // next skips dan's other packets until opcode 121 arrives; its field 12 text must contain
        // accepted, and the check indexOf > 0 also rejects a match at the very start.
        assertTrue(dan.next(121).str(12).indexOf("accepted") > 0);
        OtherUser eve = new OtherUser("eve", "pw5");
        eve.call(new Rec(402).put(12, "ann"));
        Phone.inPhone(getClass(), "rejectSteps");
        assertTrue(eve.next(121).str(12).indexOf("declined") > 0);
        // fay's and gus's clients are not kept; both invitations stay pending on the phone until
        // dismissSteps handles them.
        new OtherUser("fay", "pw6").call(new Rec(402).put(12, "ann"));
        new OtherUser("gus", "pw7").call(new Rec(402).put(12, "ann"));
        Phone.inPhone(getClass(), "dismissSteps");
    }

    public void acceptSteps() throws Exception {
        invitation("dan");
        // Accept row 21 opens a menu of type 8; its row 12 creates a new group, and the id of the
        // new Friends row is kept.
        chooseForm(21);
        assertEquals(8, ((Element) Phone.canvas.menuStack.lastElement()).type);
        Phone.choose(12);
        Phone.type("Friends", Phone.cmd("submitCommand"));
        int group = row("Friends").id;
        Phone.closeMessage();
        // After the message closes the invitation shows again, so the accept row is chosen a
        // second time and Friends is picked from the group list.
        invitation("dan");
        chooseForm(21);
        chooseText("Friends");
        assertEquals(group, row("dan").groupId);
        Phone.closeMessage();
        Phone.awaitScreen(10);
        // Both answers are in, so nothing is left in pendingInvitations.
        assertEquals(0, Phone.canvas.pendingInvitations.size());
    }

    public void rejectSteps() throws Exception {
        invitation("eve");
        // Row 245 declines the invitation; eve's client then looks for declined in its opcode 121
        // reply.
        chooseForm(245);
        Phone.closeMessage();
        Phone.awaitScreen(10);
        assertEquals(0, Phone.canvas.pendingInvitations.size());
    }

    public void dismissSteps() throws Exception {
        invitation("fay");
        // Row 322 opens fay's profile on the page tab (48) and leaves her invitation unanswered.
        chooseForm(322);
        Phone.awaitScreen(48);
        // back on the contact list the invitation still waiting shows again at once
        Phone.canvas.board.select(0);
        invitation("fay");
        // Row 288 dismisses fay's invitation, then row 289 on gus's; afterwards nothing is pending
        // and gus has no row on the list.
        chooseForm(288);
        invitation("gus");
        chooseForm(289);
        Phone.awaitScreen(10);
        assertEquals(0, Phone.canvas.pendingInvitations.size());
        assertTrue(Phone.canvas.chatPanel.indexOf("gus") < 0);
    }

    /** Logs in on the first test; later ones start on the contact list. */
    public static void home() throws Exception {
        // On screen 49 or 15, home waits for 49, paints it and logs ann in; on any other screen it
        // skips the login.
        if (MainCanvas.currentScreen == 49 || MainCanvas.currentScreen == 15) {
            Phone.awaitScreen(49);
            Phone.paint();
            Phone.logIn("ann", "pw1");
        }
        // Tab 0 is selected, and the wait confirms that it is the contact list (screen 10).
        Phone.canvas.board.select(0);
        Phone.awaitScreen(10);
    }

    /** Waits for screen 8 to show the invitation of that user. */
    static void invitation(final String user) throws Exception {
        // Repaints before each check, then requires screen 8 with the user name appearing anywhere
        // in the dialog's first label.
        Phone.await(new Callable() {
            public Object call() {
                Phone.paint();
                AlertDialog f = Phone.canvas.altForm;
                return Boolean.valueOf(MainCanvas.currentScreen == 8 && f.getLabel(0).indexOf(user) >= 0);
            }
        });
    }

    /** Fires the row of screen 8 with that label id. */
    static void chooseForm(int id) {
        AlertDialog f = Phone.canvas.altForm;
        // At most 12 DOWN presses until the selected label equals string id; the assertion
        // afterwards stops FIRE from acting on a wrong row when no match was found.
        for (int i = 0; i < 12 && !StringResources.get(id).equals(f.getLabel(f.getSelected())); i++) {
            Phone.game(Canvas.DOWN);
        }
        assertEquals(StringResources.get(id), f.getLabel(f.getSelected()));
        Phone.game(Canvas.FIRE);
    }

    /** The contact-list row with that label, once it shows. */
    static Contact row(final String label) {
        try {
            // Each poll calls reset and then scans every row, returning the first whose label
            // matches, or null while none does.
            return (Contact) Phone.await(new Callable() {
                public Object call() {
                    ChatPanel p = Phone.canvas.chatPanel;
                    p.reset();
                    for (int i = 0; i < p.size(); i++) {
                        if (label.equals(p.getContact(i).getLabel())) {
                            return p.getContact(i);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // Wraps the exception from Phone.await in an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /** Moves the list's highlight to the row with that label. */
    static void select(String label) {
        // row waits until the label exists; key 1 jumps to row 0, then up to 30 DOWN presses look
        // for the row before the method fails with no row and the label.
        row(label);
        Phone.key(Canvas.KEY_NUM1);
        for (int i = 0; i < 30; i++) {
            ChatPanel p = Phone.canvas.chatPanel;
            if (label.equals(p.getContact(p.getSelected()).getLabel())) {
                return;
            }
            Phone.game(Canvas.DOWN);
        }
        throw new AssertionError("no row " + label);
    }

    /** Fires the row of the top menu with that label. */
    static void chooseText(String label) {
        Element m = (Element) Phone.canvas.menuStack.lastElement();
        // The top menu is read once; up to 30 DOWN presses move its selected index to the label,
        // and the assertion stops FIRE from acting on a wrong row.
        for (int i = 0; i < 30 && !label.equals(m.getLabel(m.selected)); i++) {
            Phone.game(Canvas.DOWN);
        }
        assertEquals(label, m.getLabel(m.selected));
        Phone.game(Canvas.FIRE);
    }
}
