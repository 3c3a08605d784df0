/*
 * Runs the phone as amy through private chat, chat on an IM network, an offline message and SMS,
 * the call form, and status and presence, while bob stays connected to the server directly. Each
 * test runs its step method inside the phone with Phone.inPhone, then checks what bob received or
 * what the server recorded. Tests run in name order (callForm, messageAndSms, privateChat,
 * privateChatOnImNetwork, statusAndPresence), and the static bob and in are shared, so later tests
 * rely on earlier ones: the first home() logs in, and messageAndSms puts bob back to presence 1,
 * which chatSend waits for.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.Rec;

/** Private chat, message, SMS and call, status and presence; bob is the other user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Connected for the whole class; the tests take his incoming records by type with next().
     */
    static OtherUser bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        bob = new OtherUser("bob", "pw2");
        // Amy adds bob (402) and takes his id from field 13 of the 100 reply. Record 405 stores
        // 5550142 as bob's number, and later tests expect it prefilled. Amy closes her link so the
        // phone can log in as her.
        OtherUser amy = new OtherUser("amy", "pw1").activate();
        amy.send(new Rec(402).put(12, "bob"));
        int bobId = amy.next(100).num(13);
        amy.next(402);
        amy.call(new Rec(405).put(13, bobId).put(37, "5550142"));
        amy.call(new Rec(906).put(15, "amy.im").put(16, "x").put(17, (byte) 1));
        amy.close();
        // Bob adds amy in turn and sets up his own 906 record the same way as amy.
        bob.call(new Rec(402).put(12, "amy"));
        bob.call(new Rec(906).put(15, "bob.im").put(16, "x").put(17, (byte) 1));
        bob.call(new Rec(206).put(28, 2).put(34, 1).put(39, 0));
    }

    @Test
    public void privateChat() throws Throwable {
        Phone.inPhone(getClass(), "chatSend");
        // Field 12 of the 110 record that bob receives holds the text typed in the phone.
        assertEquals("hello bob", bob.next(110).str(12));
        // Bob answers with a record 800 naming amy in field 29; the next step waits until the chat
        // tab shows it.
        bob.call(new Rec(800).put(28, 1).put(29, "amy").put(12, "hi amy").put(31, 1));
        Phone.inPhone(getClass(), "chatAnswerPickerClose");
    }

    public void chatSend() throws Exception {
        home();
        row(3);
        // bob is back online (messageAndSms)
        awaitPresence(1);
        Phone.game(Canvas.FIRE);
        Phone.choose(233);
        Phone.awaitScreen(6);
        Phone.command("composeCommand");
        Phone.type("hello bob", Phone.cmd("sendCommand"));
    }

    public void chatAnswerPickerClose() throws Exception {
        Phone.await(new Callable() {
            public Object call() throws Exception {
                // text() ends each line with "|", so a run "bob:" and a run "hi amy" make "bob:|hi
                // amy|".
                return Boolean.valueOf(text().endsWith("bob:|hi amy|"));
            }
        });
        Phone.command("composeCommand");
        // Sent to the compose box that is current, not to the canvas, because the picker command
        // belongs to that box.
        Phone.canvas.commandAction(Phone.cmd("pickerCommand"), Display.getDisplay(Phone.midlet).getCurrent());
        Phone.awaitScreen(7);
        // the picker is shown (the compose box came first): paint and keys are not racing
        Phone.awaitCanvas();
        Phone.game(Canvas.RIGHT);
        Phone.command("appendCommand");
        // After the append, the compose box holds only what the picker added.
        assertEquals(":( ", ((TextBox) Display.getDisplay(Phone.midlet).getCurrent()).getString());
        Phone.command("cancelCommand");
        Phone.command("optionsCommand");
        Phone.choose(164);
        Phone.awaitScreen(10);
        // Closing the chat with 164 returns to the contact list with three board entries left.
        assertEquals(3, Phone.canvas.board.entries.size());
    }

    /** With two addresses: signed in to an IM network, the contact's row 233 opens menu 25. */
    @Test
    public void privateChatOnImNetwork() throws Throwable {
        Phone.inPhone(getClass(), "imChat");
        Rec m = bob.next(110);
        assertEquals("on im", m.str(12));
        // The message sent over the IM network carries 4 in field 28; bob's own message in
        // privateChat used 1.
        assertEquals(4, m.num(28));
    }

    public void imChat() throws Exception {
        home();
        row(3);
        Phone.command("optionsCommand");
        // Options 223 and 197 open menu 24, where 286 signs in; the wait below polls the flag that
        // the sign-in sets.
        Phone.choose(223);
        Phone.choose(197);
        awaitMenu(24);
        Phone.choose(286);
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.im85SignedIn);
            }
        });
        home();
        Phone.game(Canvas.FIRE);
        Phone.choose(233);
        awaitMenu(25);
        // Menu 25 holds two rows, one for each of bob's addresses.
        assertEquals(2, ((unnamed.Element) Phone.canvas.menuStack.lastElement()).size());
        Phone.choose(58);
        Phone.awaitScreen(6);
        Phone.command("composeCommand");
        Phone.type("on im", Phone.cmd("sendCommand"));
        Phone.command("optionsCommand");
        Phone.choose(164);
    }

    /** A one-off message to an offline contact (274) goes to the mail box; an SMS (291). */
    @Test
    public void messageAndSms() throws Throwable {
        // Field 41 = 99 gives bob a presence that the phone must show before the offline message
        // (274) is sent; the call after the step puts him back to 1.
        bob.call(new Rec(411).put(41, 99));
        Phone.inPhone(getClass(), "messageSms");
        bob.call(new Rec(411).put(41, 1));
        List mail = (List) server("mail", "bob");
        // Element 1 of the last entry in bob's mail list is the message text.
        assertEquals("call me", ((String[]) mail.get(mail.size() - 1))[1]);
        List sent = (List) server("sent", null);
        assertTrue(sent.toString(), sent.get(sent.size() - 1).toString().endsWith("SMS from amy to 5551234: see you"));
    }

    public void messageSms() throws Exception {
        home();
        row(3);
        awaitPresence(99);
        Phone.game(Canvas.FIRE);
        Phone.choose(274);
        Phone.type("call me", Phone.cmd("sendCommand"));
        Phone.closeMessage();
        Phone.game(Canvas.FIRE);
        Phone.choose(291);
        Phone.type("see you", Phone.cmd("sendCommand"));
        // The SMS number box starts with the number amy stored for bob in start(); the test then
        // replaces it.
        assertEquals("5550142", ((TextBox) Display.getDisplay(Phone.midlet).getCurrent()).getString());
        Phone.type("5551234", Phone.cmd("sendCommand"));
        Phone.closeMessage();
    }

    /** Call form (42) with pickers, the recent numbers ("27"), and dialling from the phone (69). */
    @Test
    public void callForm() throws Throwable {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
        // Dialling writes the tel: address to standard output, so output is captured here and
        // restored in finally even when the steps fail. The half-second sleep lets late output
        // reach seen first.
        System.setOut(new java.io.PrintStream(seen, true));
        try {
            Phone.inPhone(getClass(), "call");
            Thread.sleep(500);
        } finally {
            System.setOut(out);
        }
        List sent = (List) server("sent", null);
        // 5550100 is the number typed into the form's first number box, and 5550142 is bob's
        // stored number.
        assertTrue(sent.toString(), sent.toString().contains("CALL from 5550100 to 5550142"));
        assertTrue(seen.toString().contains("tel:5550142"));
    }

    public void call() throws Exception {
        home();
        row(3);
        Phone.game(Canvas.FIRE);
        Phone.choose(42);
        Phone.awaitScreen(17);
        Phone.choose(191);
        awaitMenu(43);
        Phone.choose(271);
        awaitMenu(41);
        Phone.game(Canvas.FIRE);
        Phone.choose(192);
        awaitMenu(43);
        Phone.choose(111);
        Phone.type("5550100", Phone.cmd("submitCommand"));
        Phone.choose(45);
        Phone.closeMessage();
        // choose only moves down, so six UP presses bring the focus back to the top of form 17
        // before row 191.
        for (int i = 0; i < 6; i++) {
            Phone.game(Canvas.UP);
        }
        Phone.choose(191);
        awaitMenu(43);
        Phone.choose(239);
        awaitMenu(41);
        // The recent numbers (239) list bob first after the call just made.
        assertEquals("bob", ((unnamed.Element) Phone.canvas.menuStack.lastElement()).getLabel(0));
        home();
        row(0);
        Phone.command("optionsCommand");
        Phone.choose(43);
        Phone.awaitScreen(17);
        Phone.choose(192);
        awaitMenu(43);
        Phone.choose(111);
        Phone.type("5550142", Phone.cmd("submitCommand"));
        Phone.choose(69);
    }

    /** The status row's box (54) and presence menu 9 reach the other user. */
    @Test
    public void statusAndPresence() throws Throwable {
        Phone.inPhone(getClass(), "status");
        Rec r;
        // Presence records that bob receives are skipped until field 41 is 4, the value set from
        // menus 280 and 30. The loop blocks in next() until that record comes.
        while ((r = bob.next(100)).num(41) != 4) {
        }
        assertEquals("at lunch", r.str(12));
    }

    public void status() throws Exception {
        home();
        row(0);
        Phone.game(Canvas.FIRE);
        Phone.type("at lunch", Phone.cmd("sendCommand"));
        Phone.closeMessage();
        Phone.command("optionsCommand");
        Phone.choose(280);
        Phone.choose(30);
        // the presence menu closes with the answer (411)
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.menuStack.isEmpty());
            }
        });
    }

    static boolean in;

    /** Logs in once; then closes menus, message pages and forms back to the contact list. */
    static void home() throws Exception {
        // The login is done once per class; later calls only close screens.
        if (!in) {
            Phone.logIn("amy", "pw1");
            in = true;
        }
        // Screen 17, the call form, stays open without any menu or page on the stacks, so it is
        // tested on its own.
        while (Phone.canvas.menuStack.size() > 0 || Phone.canvas.pageStack.size() > 0 || MainCanvas.currentScreen == 17) {
            Phone.command("cancelCommand");
        }
        Phone.awaitScreen(10);
    }

    /** Moves the contact list's focus to the row. */
    static void row(int i) throws Exception {
        // At most ten moves, so a missing row cannot loop forever; the assertion then fails.
        for (int n = 0; n < 10 && Phone.canvas.chatPanel.getSelected() != i; n++) {
            Phone.game(Phone.canvas.chatPanel.getSelected() < i ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(i, Phone.canvas.chatPanel.getSelected());
    }

    /** Waits for bob's row (3) to show that presence: the list takes changes in after a pause. */
    static void awaitPresence(final int presence) throws Exception {
        Phone.await(new Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.chatPanel.getContact(3).presence == presence);
            }
        });
    }

    static void awaitMenu(final int type) throws Exception {
        Phone.await(new Callable() {
            public Object call() {
                // A dialog on top of the menu still blocks keys, so the wait also needs
                // activeDialog to be null.
                return Boolean.valueOf(Phone.canvas.menuStack.size() > 0 && Phone.canvas.activeDialog == null
                        && ((unnamed.Element) Phone.canvas.menuStack.lastElement()).type == type);
            }
        });
    }

    /** The current chat tab's lines, each followed by "|". */
    static String text() throws Exception {
        Object chat = Phone.canvas.board.getAccount(Phone.canvas.board.current);
        // The chat keeps its lines in a private field. Each line is an array whose element 0 is
        // the Vector of text runs.
        Field f = chat.getClass().getDeclaredField("lines");
        f.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        Vector lines = (Vector) f.get(chat);
        for (int i = 0; i < lines.size(); i++) {
            Vector runs = (Vector) ((Object[]) lines.elementAt(i))[0];
            for (int j = 0; j < runs.size(); j++) {
                sb.append(runs.elementAt(j));
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /** Test side: the stand-in's gateway list "sent", or a field of the user's account. */
    static Object server(String field, String user) throws Exception {
        // The server's protocol object sits in a private static field. Its gateway holds the sent
        // list, and its store holds the accounts whose public fields are read by name.
        Field p = stubs.server.MessengerServer.class.getDeclaredField("protocol");
        p.setAccessible(true);
        Object protocol = p.get(null);
        if (user == null) {
            return ((stubs.server.Gateway) field(protocol, "gateway")).sent;
        }
        return stubs.server.Account.class.getField(field).get(((stubs.server.Store) field(protocol, "store")).account(user));
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
