package com.quavovia.Roshan;

import static com.quavovia.Roshan.Phone.*;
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
import unnamed.Element;

/** Chat rooms on tab 2 (screen 55), members, invitations, group chats, the chat limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
    static OtherUser omar, zara, ivan;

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
        omar.send(new Rec(800).put(28, 1).put(27, "Lobby").put(47, 3).put(12, "hi rita").put(31, 1));
        Phone.inPhone(getClass(), "say");
        Rec line = omar.next(110);
        assertEquals("rita: hello room", line.str(10) + ": " + line.str(12));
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

    /** Member's private chat (233), a contact invited (153 -> 32 -> 415), group chat members (754), leaving (753, 704). */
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
        ivan = new OtherUser("ivan", "pw");
        ivan.call(new Rec(703).put(12, "Den"));
        Phone.inPhone(getClass(), "memberActions");
    }

    /** Past Board.maxChats a join is refused with warning 327 once; after that it does nothing. */
    @Test
    public void e_chatLimitWarning() throws Throwable {
        Phone.inPhone(getClass(), "overTheLimit");
    }

    static void keys(int action, int times) {
        for (int i = 0; i < times; i++) {
            game(action);
        }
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
        Phone.logIn("rita", "pw");
        keys(Canvas.RIGHT, 2);
        until(LIST);
        assertTrue(rows().indexOf("Lobby") < 0);
        pick(207);
        until(LIST);
        assertTrue(rows(), rows().indexOf("Lobby") >= 0);
        pick(231);
        until(LIST);
        assertTrue(rows().indexOf("Lobby") < 0);
        pick(261);
        awaitScreen(56);
        choose(260);
        type("lob", cmd("submitCommand"));
        choose(80);
        until(LIST);
        assertEquals(StringResources.get(262) + "|Lobby (1)|" + StringResources.get(261) + "|" + StringResources.get(85) + "|", rows());
        pick("Lobby");
        awaitScreen(6);
        assertEquals("Lobby", room().chatId);
        dismiss();
    }

    public void say() throws Exception {
        game(Canvas.FIRE);
        type("hello room", cmd("sendCommand"));
        until(HEARD);
    }

    public void create() throws Exception {
        // a list five minutes old is asked for again (910) when its tab shows
        Clock old = canvas.clock;
        old.lastUpdate -= 300001;
        game(Canvas.LEFT);
        until(LIST);
        assertTrue(canvas.clock != old);
        pick(85);
        awaitScreen(11);
        choose(206);
        type("Den", cmd("submitCommand"));
        choose(80);
        awaitScreen(6);
        assertEquals("Den", room().chatId);
        dismiss();
    }

    public void mute() throws Exception {
        member("omar", new int[] {323, 15, 46, 233, 162, 313});
        choose(313);
    }

    public void unmuteAndRemove() throws Exception {
        member("omar", new int[] {323, 15, 46, 233, 162, 200});
        choose(200);
        member("omar", null);
        choose(162);
        dismiss();
        awaitScreen(6);
    }

    public void invite() throws Exception {
        keys(Canvas.LEFT, 2);
        assertEquals("Lobby", room().chatId);
        member("omar", null);
        choose(233);
        awaitScreen(6);
        assertEquals("omar", room().getUserName());
        menu();
        choose(153);
        chooseLabel("zara");
        // the reply (415) shows the group chat; its first line may have opened the tab before,
        // under the board's lock
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() {
                synchronized (canvas.board) {
                    return Boolean.valueOf(room().getType() == 2);
                }
            }
        });
        awaitScreen(6);
    }

    public void groupChatAndLeave() throws Exception {
        member("zara", new int[] {323, 46, 233});
        menu();
        choose(165);
        tabs = "Lobby|Den|omar|";
        until(TABS);
        awaitScreen(6);
        keys(Canvas.LEFT, 2);
        assertEquals("Lobby", room().chatId);
        menu();
        choose(167);
        tabs = "Den|omar|";
        until(TABS);
        awaitScreen(10);
    }

    public void memberActions() throws Exception {
        // the list is asked for again after a room was made from it
        keys(Canvas.RIGHT, 2);
        until(LIST);
        keys(Canvas.RIGHT, 1);
        assertEquals("Den", room().chatId);
        member("ivan", new int[] {323, 15, 46, 233, 162, 313});
        choose(323);
        awaitScreen(48);
        assertTrue(ChatController.pageUrl, ChatController.pageUrl.endsWith("ivan"));
        until(LOADED);
        keys(Canvas.LEFT, 2);
        assertEquals("Den", room().chatId);
        member("ivan", null);
        choose(46);
        awaitScreen(17);
        command("cancelCommand");
        awaitScreen(6);
        member("ivan", null);
        choose(15);
        awaitScreen(57);
        assertEquals("ivan", canvas.dialog.getValue(0));
        command("cancelCommand");
        awaitScreen(6);
    }

    public void overTheLimit() throws Exception {
        Board.maxChats = canvas.board.entries.size() - 1;
        game(Canvas.LEFT);
        awaitScreen(55);
        pick(261);
        awaitScreen(56);
        choose(260);
        type("alpha", cmd("submitCommand"));
        choose(80);
        until(LIST);
        pick("Alpha");
        dismiss();
        assertTrue(Board.limitWarned);
        pick("Alpha");
        assertEquals(0, canvas.pageStack.size());
        assertTrue(tabs(), tabs().indexOf("Alpha") < 0);
        Board.maxChats = 8;
    }

    /** Member list (319 -> 707/754 -> menu 44), then the member's actions (menu 48, those label ids). */
    static void member(String name, int[] actions) throws Exception {
        menu();
        choose(319);
        until(MEMBERS);
        chooseLabel(name);
        Element m = (Element) canvas.menuStack.lastElement();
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
        until(IDLE);
        if (canvas.menuStack.size() > 1) {
            game(Canvas.LEFT);
        }
        assertEquals(0, canvas.menuStack.size());
        command("optionsCommand");
    }

    /** Moves the top menu's focus to the row of that text and fires it. */
    static void chooseLabel(String label) throws Exception {
        paint();
        Element m = (Element) canvas.menuStack.lastElement();
        for (int i = 0; i < m.size() && !label.equals(m.getLabel(m.selected)); i++) {
            game(Canvas.DOWN);
        }
        assertEquals(label, m.getLabel(m.selected));
        game(Canvas.FIRE);
    }

    /** The titles of the chat tabs. */
    static String tabs() {
        String b = "";
        for (int i = 3; i < canvas.board.entries.size(); i++) {
            Account a = canvas.board.getAccount(i);
            b += (a == null ? "page" : a.getTitle()) + "|";
        }
        return b;
    }

    /** The words of a chat's lines. */
    static String text(Account a) throws Exception {
        Field f = Account.class.getDeclaredField("lines");
        f.setAccessible(true);
        String b = "";
        Vector lines = (Vector) f.get(a);
        for (int i = 0; i < lines.size(); i++) {
            Vector runs = (Vector) ((Object[]) lines.elementAt(i))[0];
            for (int j = 0; j < runs.size(); j++) {
                b += runs.elementAt(j);
            }
        }
        return b;
    }

    /** Waits for the server's notice page and closes it with fire. */
    static void dismiss() throws Exception {
        until(NOTICE);
        game(Canvas.FIRE);
        assertEquals(0, canvas.pageStack.size());
    }

    /** The chat of the current tab. */
    static Account room() {
        return canvas.board.getAccount(canvas.board.current);
    }

    static final int LIST = 0, IDLE = 1, MEMBERS = 2, NOTICE = 3, LOADED = 4, TABS = 5, HEARD = 6;
    static String tabs;

    /** Waits for the phone to reach that state, drawing it (painting sets the soft keys). */
    static void until(final int state) throws Exception {
        Phone.await(new java.util.concurrent.Callable() {
            public Object call() throws Exception {
                MainCanvas c = canvas;
                // drawn as the phone would: paint asks for the room list when it is missing
                paint();
                boolean idle = c.activeDialog == null;
                switch (state) {
                case LIST: return Boolean.valueOf(idle && MainCanvas.currentScreen == 55 && MainCanvas.roomListReady && c.clock.enabled);
                case MEMBERS: return Boolean.valueOf(idle && c.menuStack.size() > 0 && ((Element) c.menuStack.lastElement()).type == 44);
                case NOTICE: return Boolean.valueOf(c.pageStack.size() > 0);
                case LOADED: return Boolean.valueOf(c.pageLoadState == 3 && !MainCanvas.pageLoading);
                case TABS: return Boolean.valueOf(tabs.equals(tabs()) && c.menuStack.isEmpty());
                case HEARD: return Boolean.valueOf(text(room()).indexOf("omar:hi rita") >= 0);
                default: return Boolean.valueOf(idle);
                }
            }
        });
        paint();
    }

    /** The labels of the room list rows. */
    static String rows() {
        String b = "";
        for (int i = 0; i < canvas.clock.entries.size(); i++) {
            b += canvas.clock.getAction(i).label + "|";
        }
        return b;
    }

    /** Moves the room list's selection up to the top, then down to the row (a command's label id, or a room) and fires. */
    static void pick(Object row) throws Exception {
        String want = row instanceof Integer ? StringResources.get(((Integer) row).intValue()) : (String) row;
        paint();
        Clock c = canvas.clock;
        keys(Canvas.UP, c.entries.size());
        for (int i = 0; i < 20 && !want.equals(c.getAction(c.selected).type == 1 ? c.getAction(c.selected).value
                : c.getAction(c.selected).label); i++) {
            game(Canvas.DOWN);
        }
        game(Canvas.FIRE);
    }
}
