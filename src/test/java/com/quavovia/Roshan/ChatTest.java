package com.quavovia.Roshan;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.Rec;

/** J9, J10, J14: private chat, message/SMS/call, status and presence, with a second user. */
public class ChatTest {
    static OtherUser bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        bob = new OtherUser("bob", "pw2");
        OtherUser amy = new OtherUser("amy", "pw1").activate();
        amy.send(new Rec(402).put(12, "bob"));
        int bobId = amy.next(100).num(13);
        amy.next(402);
        amy.call(new Rec(405).put(13, bobId).put(37, "5550142"));
        amy.call(new Rec(906).put(15, "amy.im").put(16, "x").put(17, (byte) 1));
        amy.close();
        bob.call(new Rec(402).put(12, "amy"));
        bob.call(new Rec(906).put(15, "bob.im").put(16, "x").put(17, (byte) 1));
        bob.call(new Rec(206).put(28, 2).put(34, 1).put(39, 0));
    }

    public void privateChat0() throws Throwable {
        Phone.inPhone(getClass(), "openChatAndSend");
        Rec got = bob.next(110);
        System.out.println("DUMP bob got " + got);
        bob.call(new Rec(800).put(28, 1).put(29, "amy").put(12, "hi amy").put(31, 1));
        Phone.inPhone(getClass(), "answerPickerClose");
    }

    @Test
    public void chatOnAnotherNetwork() throws Throwable {
        Phone.inPhone(getClass(), "imChat");
        System.out.println("DUMP bob got " + bob.next(110));
    }

    public void imChat() throws Exception {
        home();
        row(3);
        Phone.command("addCommand");
        dump("m1");
        Phone.choose(223);
        dump("m27");
        Phone.choose(197);
        awaitMenu(24);
        Phone.choose(286);
        dump("signin");
        Thread.sleep(1000);
        dump("signed " + MainCanvas.cacheLoaded);
        while (Phone.canvas.dialogStack.size() > 0) {
            Phone.command("cancelCommand");
        }
        dump("back");
        Phone.awaitScreen(10);
        Phone.game(Canvas.FIRE);
        Phone.choose(233);
        dump("m25");
        Phone.choose(58);
        Phone.awaitScreen(6);
        dump("chat");
        Phone.command("backupCommand");
        Phone.type("hello bob", Phone.cmd("cancelCommand2"));
    }

    @Test
    public void statusAndPresence() throws Throwable {
        Phone.inPhone(getClass(), "statusSteps");
        System.out.println("DUMP bob got " + bob.next(100));
        System.out.println("DUMP bob got " + bob.next(100));
        System.out.println("DUMP bob got " + bob.next(100));
    }

    public void statusSteps() throws Exception {
        home();
        row(0);
        Phone.game(Canvas.FIRE);
        dump("box " + ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent()).getString());
        Phone.type("at lunch", Phone.cmd("cancelCommand2"));
        dismiss();
        Phone.awaitScreen(10);
        dump("status");
        Phone.command("addCommand");
        dump("m51");
        for (int i = 0; i < 4; i++) {
            Phone.game(Canvas.DOWN);
            unnamed.Element m = (unnamed.Element) Phone.canvas.dialogStack.lastElement();
            System.out.println("DUMP down " + m.type + " " + m.selected + " " + m.getLabel(m.selected));
        }
        Phone.choose(280);
        dump("m9");
        Phone.choose(30);
        dump("presence");
        Phone.awaitScreen(10);
    }

    @Test
    public void smsAndCall() throws Throwable {
        Phone.inPhone(getClass(), "smsSteps");
    }

    public void smsSteps() throws Exception {
        home();
        row(3);
        Phone.game(Canvas.FIRE);
        Phone.choose(291);
        dump("sms " + Phone.canvas.online + " " + javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent());
        Phone.type("see you", Phone.cmd("cancelCommand2"));
        dump("num " + ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent()).getString());
        Phone.type("5551234", Phone.cmd("cancelCommand2"));
        dismiss();
        Phone.awaitScreen(10);
        dump("smssent");
        Phone.game(Canvas.FIRE);
        Phone.choose(42);
        dump("callform");
        Phone.choose(191);
        awaitMenu(43);
        Phone.choose(271);
        awaitMenu(41);
        dump("m41");
        Phone.game(Canvas.FIRE);
        Phone.choose(192);
        awaitMenu(43);
        Phone.choose(111);
        Phone.type("5550100", Phone.cmd("cmdCancel2"));
        dump("filled");
        for (int i = 0; i < Phone.canvas.dialog.size(); i++) {
            System.out.println("DUMP f " + i + " " + Phone.canvas.dialog.getLabel(i) + " t" + Phone.canvas.dialog.getType(i) + " = " + Phone.canvas.dialog.getValue(i) + " / " + Phone.canvas.dialog.getDisplayValue(i));
        }
        Phone.choose(45);
        dump("called");
        dismiss();
        Thread.sleep(300);
        dump("after " + Phone.canvas.dialog.getLabel(Phone.canvas.dialog.getSelected()) + " " + Phone.canvas.activeDialog);
        Phone.awaitScreen(17);
        Phone.choose(191);
        awaitMenu(43);
        Phone.choose(239);
        awaitMenu(41);
        dump("recent");
        while (Phone.canvas.dialogStack.size() > 0) {
            Phone.command("cancelCommand");
        }
        Phone.command("cancelCommand");
        dump("cancel form");
        row(0);
        Phone.command("addCommand");
        Phone.choose(43);
        dump("form43");
        for (int i = 0; i < Phone.canvas.dialog.size(); i++) {
            System.out.println("DUMP f " + i + " " + Phone.canvas.dialog.getLabel(i) + " t" + Phone.canvas.dialog.getType(i) + " = " + Phone.canvas.dialog.getValue(i));
        }
        Phone.choose(192);
        awaitMenu(43);
        Phone.choose(271);
        awaitMenu(41);
        Phone.game(Canvas.FIRE);
        Phone.choose(69);
        Thread.sleep(1000);
        dump("dialled");
    }

    static boolean in;

    /** Logs in once, then back on the contact list. */
    static void home() throws Exception {
        if (!in) {
            Phone.logIn("amy", "pw1");
            in = true;
        }
        while (Phone.canvas.dialogStack.size() > 0) {
            Phone.command("cancelCommand");
        }
        Phone.awaitScreen(10);
    }

    /** Waits for the server's answer on a message page and closes it. */
    static void dismiss() throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.activeItems.size() > 0);
            }
        });
        Phone.command("cancelCommand");
    }

    /** Moves the contact list's focus to the row. */
    static void row(int i) throws Exception {
        for (int n = 0; n < 10 && Phone.canvas.chatPanel.getSelected() != i; n++) {
            Phone.game(Phone.canvas.chatPanel.getSelected() < i ? Canvas.DOWN : Canvas.UP);
        }
        org.junit.Assert.assertEquals(i, Phone.canvas.chatPanel.getSelected());
    }

    public void openChatAndSend() throws Exception {
        Phone.logIn("amy", "pw1");
        for (int i = 0; i < 3; i++) {
            Phone.game(Canvas.DOWN);
        }
        Phone.game(Canvas.FIRE);
        Phone.choose(233);
        Phone.awaitScreen(6);
        dump("chat");
        Phone.command("backupCommand");
        Phone.type("hello bob", Phone.cmd("cancelCommand2"));
        dump("sent");
    }

    public void answerPickerClose() throws Exception {
        Thread.sleep(1000);
        dump("answer");
        System.out.println("DUMP text " + text());
        Phone.command("backupCommand");
        Phone.canvas.commandAction(Phone.cmd("cmdAdd"), javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent());
        dump("picker");
        Phone.game(Canvas.RIGHT);
        Phone.command("appendCommand");
        dump("appended " + ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent()).getString());
        Phone.type("ok " + ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent()).getString(), Phone.cmd("cancelCommand2"));
        dump("sent2");
        System.out.println("DUMP text " + text());
        Phone.command("addCommand");
        dump("chatmenu");
        Phone.choose(164);
        dump("closed");
    }

    /** The text of the current chat tab's lines. */
    static String text() throws Exception {
        Object chat = Phone.canvas.board.getAccount(Phone.canvas.board.current);
        java.lang.reflect.Field f = chat.getClass().getDeclaredField("lines");
        f.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        java.util.Vector lines = (java.util.Vector) f.get(chat);
        for (int i = 0; i < lines.size(); i++) {
            java.util.Vector runs = (java.util.Vector) ((Object[]) lines.elementAt(i))[0];
            for (int j = 0; j < runs.size(); j++) {
                sb.append(runs.elementAt(j) instanceof String ? runs.elementAt(j) : "[img]");
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /** Waits until the menu of that type is on top. */
    static void awaitMenu(final int type) throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.dialogStack.size() > 0
                        && ((unnamed.Element) Phone.canvas.dialogStack.lastElement()).type == type && Phone.canvas.activeDialog == null);
            }
        });
    }

    static void dump(String s) {
        System.out.println("DUMP " + s + " screen " + MainCanvas.currentScreen + " menu " + MainCanvas.currentMenu + " stack " + Phone.canvas.dialogStack.size()
                + " sel " + Phone.canvas.chatPanel.getSelected() + " rows " + Phone.canvas.chatPanel.size() + " tab " + Phone.canvas.board.current + " pages " + Phone.canvas.activeItems.size()
                + (Phone.canvas.activeItems.size() > 0 ? " type " + ((unnamed.Action) Phone.canvas.activeItems.lastElement()).type : ""));
        if (Phone.canvas.dialogStack.size() > 0) {
            unnamed.Element m = (unnamed.Element) Phone.canvas.dialogStack.lastElement();
            System.out.println("DUMP menu " + m.type + " sel " + m.selected + " size " + m.size());
            for (int i = 0; i < m.size(); i++) {
                System.out.println("DUMP item " + m.getLabel(i));
            }
        }
        for (int i = 0; i < Phone.canvas.chatPanel.size(); i++) {
            unnamed.Contact c = Phone.canvas.chatPanel.getContact(i);
            System.out.println("DUMP row " + i + " type " + c.type + " " + c.userName + " " + c.getLabel() + " p " + c.presence + " exp " + c.expanded);
        }
    }
}
