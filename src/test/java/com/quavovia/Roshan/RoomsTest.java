package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.server.Rec;
import unnamed.Account;
import unnamed.Board;
import unnamed.ChatController;
import unnamed.Clock;
import unnamed.CommandAction;
import unnamed.Element;

/** J11: chat rooms on tab 2 (screen 55), members, invitations, group chats, the chat limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
    static OtherUser omar, zara;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        zara = new OtherUser("zara", "pw");
        OtherUser rita = new OtherUser("rita", "pw").activate();
        assertEquals(0, rita.call(new Rec(408).put(10, "zara").put(39, 1)).num(1));
        rita.close();
        omar = new OtherUser("omar", "pw");
        String[] rooms = {"Lobby", "Alpha", "Beta", "Gamma", "Delta", "Epsilon"};
        for (int i = 0; i < rooms.length; i++) {
            assertEquals(0, omar.call(new Rec(705).put(12, rooms[i])).num(1));
        }
    }

    @Test
    public void a_listPagesSearchJoinAndTalk() throws Throwable {
        Phone.inPhone(getClass(), "listAndJoin");
        assertEquals("rita joined.", omar.next(110).str(12));
        Phone.inPhone(getClass(), "say");
        Rec line = omar.next(110);
        assertEquals("hello room", line.str(12));
        assertEquals("rita", line.str(10));
        omar.send(new Rec(800).put(28, 1).put(27, "Lobby").put(47, 3).put(12, "hi rita").put(31, 1));
        Phone.inPhone(getClass(), "heard");
    }

    /** Created from the list (11 -> 705), the owner mutes (710), lets speak (709) and removes (706) a member. */
    @Test
    public void b_createRoomAndOwnerActions() throws Throwable {
        Phone.inPhone(getClass(), "create");
        omar.call(new Rec(703).put(12, "Den"));
        Phone.inPhone(getClass(), "mute");
        assertEquals("omar is muted.", omar.next(110).str(12));
        assertEquals(1, omar.call(new Rec(800).put(28, 1).put(27, "Den").put(47, 3).put(12, "x")).num(1));
        Phone.inPhone(getClass(), "unmuteAndRemove");
        assertEquals("omar may speak again.", omar.next(110).str(12));
        assertEquals("You were removed from Den.", omar.next(121).str(12));
    }

    /** A member's private chat (48 -> 233), a contact invited to it (153 -> 32 -> 415), the group chat's members (754), leaving both (753, 704). */
    @Test
    public void c_privateChatInviteGroupChatLeave() throws Throwable {
        Phone.inPhone(getClass(), "invite");
        assertEquals("rita invited zara.", zara.next(110).str(12));
        Phone.inPhone(getClass(), "groupChatAndLeave");
        assertEquals("rita left.", zara.next(110).str(12));
        assertEquals("rita left.", line(omar, "Lobby"));
    }

    /** A member's profile (48 -> 323 -> page tab), call (46 -> form 17) and invitation (15 -> form 57). */
    @Test
    public void d_memberProfileCallInvite() throws Throwable {
        new OtherUser("ivan", "pw").call(new Rec(703).put(12, "Den"));
        Phone.inPhone(getClass(), "memberActions");
    }

    /** Past Board.maxChats a join is refused with warning 327 once; after that it does nothing. */
    @Test
    public void e_chatLimitWarning() throws Throwable {
        Phone.inPhone(getClass(), "overTheLimit");
    }

    /** The text of the next chat line of that chat the other user gets. */
    static String line(OtherUser u, String chat) throws Exception {
        Rec r;
        do {
            r = u.next(110);
        } while (!chat.equals(r.str(27)));
        return r.str(12);
    }

    public void listAndJoin() throws Exception {
        try {
            Phone.logIn("rita", "pw");
        } catch (Throwable e) {
            Phone.shot("/tmp/h10-fail.png");
            System.out.println("DBG screen " + MainCanvas.currentScreen + " disp " + javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent());
            throw new RuntimeException(e);
        }
        Phone.game(Canvas.RIGHT);
        Phone.game(Canvas.RIGHT);
        awaitList();
        Phone.shot("/tmp/h10-55.png");
        assertTrue(rows().indexOf("Lobby") < 0);
        pick(207);
        awaitList();
        assertTrue(rows(), rows().indexOf("Lobby") >= 0);
        pick(231);
        awaitList();
        assertTrue(rows().indexOf("Lobby") < 0);
        pick(261);
        Phone.awaitScreen(56);
        Phone.choose(260);
        Phone.type("lob", Phone.cmd("cmdCancel2"));
        Phone.choose(80);
        awaitList();
        assertEquals(StringResources.get(262) + "|Lobby (1)|" + StringResources.get(261) + "|" + StringResources.get(85) + "|", rows());
        pick("Lobby");
        Phone.awaitScreen(6);
        assertEquals("Lobby", room().chatId);
        dismiss();
    }

    public void say() throws Exception {
        Phone.game(Canvas.FIRE);
        Phone.type("hello room", Phone.cmd("cancelCommand2"));
    }

    public void heard() throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(text(room()).indexOf("omar:hi rita") >= 0);
            }
        });
    }

    public void create() throws Exception {
        Phone.game(Canvas.LEFT);
        Phone.awaitScreen(55);
        pick(85);
        Phone.awaitScreen(11);
        Phone.choose(206);
        Phone.type("Den", Phone.cmd("cmdCancel2"));
        Phone.choose(80);
        Phone.awaitScreen(6);
        assertEquals("Den", room().chatId);
        dismiss();
    }

    public void mute() throws Exception {
        member("omar", new int[] {323, 15, 46, 233, 162, 313});
        Phone.choose(313);
    }

    public void unmuteAndRemove() throws Exception {
        member("omar", new int[] {323, 15, 46, 233, 162, 200});
        Phone.choose(200);
        member("omar", null);
        Phone.choose(162);
        dismiss();
        Phone.awaitScreen(6);
    }

    public void invite() throws Exception {
        Phone.game(Canvas.LEFT);
        Phone.game(Canvas.LEFT);
        assertEquals("Lobby", room().chatId);
        member("omar", null);
        Phone.choose(233);
        Phone.awaitScreen(6);
        assertEquals("omar", room().getUserName());
        menu();
        Phone.choose(153);
        chooseLabel("zara");
        Phone.awaitScreen(6);
        assertEquals(2, room().getType());
    }

    public void groupChatAndLeave() throws Exception {
        member("zara", new int[] {323, 46, 233});
        menu();
        Phone.choose(165);
        awaitTabs("Lobby|Den|omar|");
        Phone.awaitScreen(6);
        Phone.game(Canvas.LEFT);
        Phone.game(Canvas.LEFT);
        assertEquals("Lobby", room().chatId);
        menu();
        Phone.choose(167);
        awaitTabs("Den|omar|");
        Phone.awaitScreen(10);
    }

    public void memberActions() throws Exception {
        Phone.game(Canvas.RIGHT);
        Phone.game(Canvas.RIGHT);
        Phone.game(Canvas.RIGHT);
        assertEquals("Den", room().chatId);
        member("ivan", new int[] {323, 15, 46, 233, 162, 313});
        Phone.choose(323);
        Phone.awaitScreen(48);
        assertTrue(ChatController.pageUrl, ChatController.pageUrl.endsWith("ivan"));
        Phone.game(Canvas.LEFT);
        Phone.game(Canvas.LEFT);
        assertEquals("Den", room().chatId);
        member("ivan", null);
        Phone.choose(46);
        Phone.awaitScreen(17);
        Phone.command("cancelCommand");
        Phone.awaitScreen(6);
        member("ivan", null);
        Phone.choose(15);
        Phone.awaitScreen(57);
        assertEquals("ivan", Phone.canvas.dialog.getValue(0));
        Phone.command("cancelCommand");
        Phone.awaitScreen(6);
    }

    public void overTheLimit() throws Exception {
        Board.maxChats = Phone.canvas.board.entries.size() - 1;
        Phone.game(Canvas.LEFT);
        Phone.awaitScreen(55);
        pick(261);
        Phone.awaitScreen(56);
        Phone.choose(260);
        Phone.type("alpha", Phone.cmd("cmdCancel2"));
        Phone.choose(80);
        awaitList();
        pick("Alpha");
        dismiss();
        assertTrue(Board.limitWarned);
        pick("Alpha");
        assertEquals(0, Phone.canvas.activeItems.size());
        assertTrue(tabs(), tabs().indexOf("Alpha") < 0);
        Board.maxChats = 8;
    }

    /** Opens the member list of the current chat (319 -> 707/754 -> menu 44) and picks the member (menu 48 with those label ids). */
    static void member(String name, int[] actions) throws Exception {
        menu();
        Phone.choose(319);
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.activeDialog == null && Phone.canvas.dialogStack.size() > 0
                        && ((Element) Phone.canvas.dialogStack.lastElement()).type == 44);
            }
        });
        chooseLabel(name);
        Element m = (Element) Phone.canvas.dialogStack.lastElement();
        assertEquals(48, m.type);
        if (actions != null) {
            assertEquals(actions.length, m.size());
            for (int i = 0; i < actions.length; i++) {
                assertEquals(StringResources.get(actions[i]), m.getLabel(i));
            }
        }
    }

    /** Waits for the reply, closes the menus left open (LEFT) and opens the chat's menu. */
    static void menu() throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.activeDialog == null);
            }
        });
        if (Phone.canvas.dialogStack.size() > 1) {
            Phone.game(Canvas.LEFT);
        }
        assertEquals(0, Phone.canvas.dialogStack.size());
        Phone.command("addCommand");
    }

    /** Moves the top menu's focus to the row of that text and fires it. */
    static void chooseLabel(String label) throws Exception {
        Element m = (Element) Phone.canvas.dialogStack.lastElement();
        for (int i = 0; i < m.size() && !label.equals(m.getLabel(m.selected)); i++) {
            Phone.game(Canvas.DOWN);
        }
        assertEquals(label, m.getLabel(m.selected));
        Phone.game(Canvas.FIRE);
    }

    static void awaitTabs(final String titles) throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(titles.equals(tabs()) && Phone.canvas.dialogStack.isEmpty());
            }
        });
    }

    /** The titles of the tabs. */
    static String tabs() {
        StringBuffer b = new StringBuffer();
        for (int i = 3; i < Phone.canvas.board.entries.size(); i++) {
            b.append(Phone.canvas.board.getAccount(i) == null ? "page" : Phone.canvas.board.getAccount(i).getTitle()).append('|');
        }
        return b.toString();
    }

    /** The words of a chat's lines. */
    static String text(Account a) throws Exception {
        Field f = Account.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuffer b = new StringBuffer();
        Vector lines = (Vector) f.get(a);
        for (int i = 0; i < lines.size(); i++) {
            Vector runs = (Vector) ((Object[]) lines.elementAt(i))[0];
            for (int j = 0; j < runs.size(); j++) {
                b.append(runs.elementAt(j));
            }
        }
        return b.toString();
    }

    /** Waits for the server's notice page and closes it with fire. */
    static void dismiss() throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(Phone.canvas.activeItems.size() > 0);
            }
        });
        Phone.game(Canvas.FIRE);
        assertEquals(0, Phone.canvas.activeItems.size());
    }

    /** The chat of the current tab. */
    static Account room() {
        return Phone.canvas.board.getAccount(Phone.canvas.board.current);
    }

    static void awaitList() throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(MainCanvas.currentScreen == 55 && MainCanvas.busy2 && Phone.canvas.clock.enabled
                        && Phone.canvas.activeDialog == null);
            }
        });
    }

    /** The labels of the room list rows. */
    static String rows() {
        Clock c = Phone.canvas.clock;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < c.entries.size(); i++) {
            b.append(c.getAction(i).label).append('|');
        }
        return b.toString();
    }

    /** Moves the room list selection to the row (a command's label id, or a room name) and fires. */
    static void pick(Object row) throws Exception {
        String want = row instanceof Integer ? StringResources.get(((Integer) row).intValue()) : (String) row;
        Clock c = Phone.canvas.clock;
        while (c.moveUp()) {
        }
        for (int i = 0; i < 20; i++) {
            CommandAction a = c.getAction(c.selected);
            if (want.equals(a.type == 1 ? a.value : a.label)) {
                Phone.game(Canvas.FIRE);
                return;
            }
            Phone.game(Canvas.DOWN);
        }
        throw new AssertionError("no row " + row + " in " + rows());
    }
}
