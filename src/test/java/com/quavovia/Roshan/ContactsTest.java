package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.Rec;
import unnamed.Contact;
import unnamed.Element;

/** J6, J7, J8: the contact list, managing contacts and groups, invitations, with a second user. */
public class ContactsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        new OtherUser("ben", "pw2").close();
        new OtherUser("cal", "pw3").close();
        OtherUser ann = new OtherUser("ann", "pw1");
        ann.call(new Rec(402).put(12, "ben"));
        ann.close();
    }

    /** J6: ben's presence follows his logins; groups fold; keys move; tabs switch; # lists tabs. */
    @Test
    public void contactList() throws Throwable {
        Phone.inPhone(getClass(), "listSteps");
        OtherUser ben = new OtherUser("ben", "pw2");
        ben.call(new Rec(800).put(28, 1).put(29, "ann").put(12, "hi"));
        System.setProperty("h8.presence", "1");
        Phone.inPhone(getClass(), "presenceSteps");
        Phone.inPhone(getClass(), "tabListSteps");
        ben.close();
        System.setProperty("h8.presence", "99");
        Phone.inPhone(getClass(), "presenceSteps");
    }

    public void listSteps() throws Exception {
        home();
        final MainCanvas c = Phone.canvas;
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.chatPanel.indexOf("ben") > 0);
            }
        });
        Phone.shot("/tmp/h8/10.png");
        int ben = c.chatPanel.indexOf("ben");
        assertEquals(99, c.chatPanel.getContact(ben).presence);
        Contact group = c.chatPanel.getContact(ben - 1);
        assertEquals(0, group.type);
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(ben, c.chatPanel.getSelected());
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(0, c.chatPanel.getSelected());
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(ben, c.chatPanel.getSelected());
        Phone.game(Canvas.UP);
        assertEquals(ben - 1, c.chatPanel.getSelected());
        Phone.game(Canvas.FIRE);
        assertTrue(!group.expanded);
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(ben - 1, c.chatPanel.getSelected());
        Phone.shot("/tmp/h8/10closed.png");
        Phone.command("addCommand");
        assertEquals(2, ((Element) c.dialogStack.lastElement()).type);
        Phone.choose(68);
        assertTrue(group.expanded);
        Phone.command("addCommand");
        Phone.choose(119);
        assertTrue(!group.expanded);
        Phone.game(Canvas.FIRE);
        assertTrue(group.expanded);
        Phone.game(Canvas.RIGHT);
        assertEquals(1, c.board.current);
        assertEquals(50, MainCanvas.currentScreen);
        Phone.game(Canvas.LEFT);
        Phone.game(Canvas.LEFT);
        Phone.awaitScreen(55);
        Phone.game(Canvas.RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
    }

    public void presenceSteps() throws Exception {
        final MainCanvas c = Phone.canvas;
        final int want = Integer.parseInt(System.getProperty("h8.presence"));
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.chatPanel.getContact(c.chatPanel.indexOf("ben")).presence == want);
            }
        });
        Phone.shot("/tmp/h8/10p" + want + ".png");
    }

    /** # lists the chat tabs (menu 47): ben's chat opened by his message. */
    public void tabListSteps() throws Exception {
        final MainCanvas c = Phone.canvas;
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.board.entries.size() > 3);
            }
        });
        Phone.key('#');
        assertEquals(47, ((Element) c.dialogStack.lastElement()).type);
        Phone.shot("/tmp/h8/47.png");
        Phone.game(Canvas.FIRE);
        assertEquals(6, MainCanvas.currentScreen);
        Phone.game(Canvas.RIGHT);
        assertEquals(10, MainCanvas.currentScreen);
    }

    /** J7: new group (84), add to it (135), not empty (133), move (196), edit (101), profile (321), delete (90, 132). */
    @Test
    public void manageContacts() throws Throwable {
        Phone.inPhone(getClass(), "manageSteps");
    }

    public void manageSteps() throws Exception {
        home();
        final MainCanvas c = Phone.canvas;
        select("Contacts");
        Phone.command("addCommand");
        Phone.choose(180);
        Phone.choose(84);
        Phone.type("Work", Phone.cmd("cmdCancel2"));
        final Contact work = (Contact) awaitRow("Work");
        assertEquals(0, work.type);
        Phone.awaitScreen(10);
        Phone.command("cancelCommand");
        select("Work");
        Phone.command("addCommand");
        Phone.choose(135);
        Phone.type("cal", Phone.cmd("cmdCancel2"));
        assertEquals(work.id, ((Contact) awaitRow("cal")).groupId);
        Phone.awaitScreen(10);
        Phone.command("cancelCommand");
        select("Work");
        Phone.command("addCommand");
        Phone.choose(132);
        unnamed.Action a = (unnamed.Action) c.activeItems.lastElement();
        assertEquals(StringResources.get(326), a.title);
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        select("ben");
        Phone.game(Canvas.FIRE);
        Phone.choose(196);
        assertEquals(8, ((Element) c.dialogStack.lastElement()).type);
        chooseText("Work");
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(((Contact) awaitRow("ben")).groupId == work.id);
            }
        });
        Phone.awaitScreen(10);
        Phone.command("cancelCommand");
        Phone.game(Canvas.LEFT);
        select("ben");
        Phone.game(Canvas.FIRE);
        Phone.choose(101);
        assertEquals(9, MainCanvas.currentScreen);
        Phone.choose(189);
        Phone.type("5551234", Phone.cmd("cmdCancel2"));
        Phone.choose(80);
        Phone.await(new Callable() {
            public Object call() {
                return "5551234".equals(((Contact) awaitRow("ben")).mobile) ? Boolean.TRUE : null;
            }
        });
        Phone.awaitScreen(9);
        Phone.command("cancelCommand");
        Phone.command("cancelCommand");
        Phone.awaitScreen(10);
        select("ben");
        Phone.game(Canvas.FIRE);
        Phone.choose(321);
        Phone.awaitScreen(48);
        Phone.shot("/tmp/h8/48.png");
        Phone.await(new Callable() {
            public Object call() {
                Phone.paint();
                return Boolean.valueOf(!MainCanvas.busy);
            }
        });
        Phone.game(Canvas.RIGHT);
        Phone.awaitScreen(10);
        select("cal");
        Phone.game(Canvas.FIRE);
        Phone.choose(90);
        System.out.println("DBG menu " + MainCanvas.currentMenu + " pages " + c.activeItems.size() + " type " + ((unnamed.Action) c.activeItems.lastElement()).type + " menus " + c.dialogStack.size());
        Phone.command("cmdCancel2");
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.chatPanel.indexOf("cal") < 0);
            }
        });
        Phone.awaitScreen(10);
        Phone.command("cancelCommand");
        select("Contacts");
        Phone.command("addCommand");
        Phone.choose(132);
        Phone.command("cmdCancel2");
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(c.chatPanel.getContacts().size() == 1);
            }
        });
    }

    /** Logs in on the first test; later ones start on the contact list. */
    static void home() throws Exception {
        if (MainCanvas.currentScreen == 49 || MainCanvas.currentScreen == 15) {
            Phone.awaitScreen(49);
            Phone.paint();
            Phone.logIn("ann", "pw1");
        }
        Phone.canvas.board.select(0);
        Phone.awaitScreen(10);
    }

    /** The contact-list row with that label, once it shows. */
    static Object awaitRow(final String label) {
        try {
            return Phone.await(new Callable() {
                public Object call() {
                    unnamed.ChatPanel p = Phone.canvas.chatPanel;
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
            throw new AssertionError(e);
        }
    }

    /** Moves the list's highlight to the row with that label. */
    static void select(String label) {
        awaitRow(label);
        Phone.key(Canvas.KEY_NUM1);
        for (int i = 0; i < 30; i++) {
            unnamed.ChatPanel p = Phone.canvas.chatPanel;
            if (label.equals(p.getContact(p.getSelected()).getLabel())) {
                return;
            }
            Phone.game(Canvas.DOWN);
        }
        unnamed.ChatPanel p = Phone.canvas.chatPanel;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.size(); i++) {
            b.append(p.getContact(i).getLabel()).append(p.getContact(i).expanded ? "+" : "-").append(',');
        }
        throw new AssertionError("no row " + label + " in " + b + " pages " + Phone.canvas.activeItems.size() + " menus " + Phone.canvas.dialogStack.size() + " scr " + MainCanvas.currentScreen);
    }

    /** Fires the row of the top menu with that label. */
    static void chooseText(String label) {
        Element m = (Element) Phone.canvas.dialogStack.lastElement();
        for (int i = 0; i < 30 && !label.equals(m.getLabel(m.selected)); i++) {
            Phone.game(Canvas.DOWN);
        }
        assertEquals(label, m.getLabel(m.selected));
        Phone.game(Canvas.FIRE);
    }
}
