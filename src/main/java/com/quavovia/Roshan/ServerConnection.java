package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import unnamed.Account;
import unnamed.Alert;
import unnamed.AlertDialog;
import unnamed.AlertItem;
import unnamed.Board;
import unnamed.ChatPanel;
import unnamed.Choice;
import unnamed.Clock;
import unnamed.Contact;
import unnamed.Element;
import unnamed.ListEntry;
import unnamed.ProfileRecord;

/**
 * ServerConnection - the connection thread: sends the canvas's requests and applies every reply
 * and push to the canvas.
 *
 * Packet = one ProfileRecord, its type the opcode. Socket: int length + record, both ways, one
 * connection per session. HTTP: POST of framed packets to httpUrl[?s=session], the answer body
 * holds the framed packets queued for the session; polled every 2 s while a session exists.
 * Every request gets one reply of the same opcode: key 1 status (0 ok), key 2 message.
 *
 * Keys: 1 status, 2 message, 3 title, 4/5 notice text/url, 10 user, 11 password, 12 text,
 * 13 id, 14 group, 15-26 IM accounts (905/906), 27 chat id, 28 im type, 29 address, 30 data,
 * 31 content type, 32 url, 33 second string, 34 kind, 35 key, 36 page, 37 mobile, 38 name,
 * 39/40 flags, 41 presence, 42 email, 43 address, 44 city, 45 country, 46 session, 47 type,
 * 48 row count, 49 full name, 50 group name, 51 status, 52 members, 53-60 IM 4/6/8/5 address
 * and status; list row i field f = 1000+20*i+f. Login reply: 61-76 page URLs by kind,
 * 77 help, 78 portal, 79 url template, 80 image base, 81 thumbnail size, 82 online,
 * 83-86 IM configured 85-88, 87 group mode, 88 alt flag, 89 notice.
 *
 * Requests: 2 connect, 3 login(10,11,41), 4 register(10,11,37,35,12), 5 registration form,
 * 201 mobile(37), 202 register mobile(37,38), 204 code, 205 mobile, 206/302 IM in/out(28,34,39),
 * 300 logout, 401 new group(12), 402 add to group(12,14), 403 move(13,14), 404 accept(10,39,40,14),
 * 405 details, 406 delete contact(13), 407 add contact, 408 add partner(10,39), 409 delete
 * group(13), 410 status(12), 411 presence(41), 414 decline(12), 415 invite(10,12,27),
 * 703 join, 704 leave, 705 create, 707/754 members, 753 leave group chat (12),
 * 706/709/710 member commands(10,27), 800 message(28,29|27,13|47,12,30,31), 801 photo(28,30,34,39),
 * 802 photo link(32), 803 call(37,29,34,36), 901 help form(34), 902 page URL(34,33),
 * 903 alert answer(34,35), 904 alert settings(35,39,40,34), 905 IM accounts, 906 save them,
 * 910 room list(12,36,33), 913 location(12), 998 page(12,33 -> 30), 999 data(12).
 * Pushes: 100 contact/group row, 101 remove row, 110 message, 120 invitation, 121 alert,
 * 122 notice, 123 theme, 124 image, 125 word lists, 126 alert settings form (screen 53),
 * 127 session end, 128 location, 129 portal grid, 130 menu rows (menu, label id, position, url).
 */
public class ServerConnection extends Thread {
    /** socketHost, socketPort, httpUrl - the server address; set by the connection form. */
    public static String socketHost = "127.0.0.1";
    public static String socketPort = "7070";
    public static String httpUrl = "http://127.0.0.1:7071/";
    /** credentials - [0] user, [1] password: stored login, and the user logged in. */
    public static String[] credentials = new String[2];
    /** loggedIn - a login reply succeeded and the link has not been lost since. */
    private static boolean loggedIn;

    /** sessionId - the server's session, sent with every HTTP request; null before one. */
    public String sessionId;
    /** session - the room directory of this session; statusCode 700 while a page of it is asked for. */
    public Session session;

    private MainCanvas canvas;
    private Main midlet;
    private ChatPanel chatPanel;
    private Board board;

    /** queue - packets still to send; pending - requests waiting for their reply. */
    private Vector queue = new Vector();
    private Vector pending = new Vector();
    private Vector cancelled = new Vector();

    private StreamConnection socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Thread reader;

    /** dataMenu, dataShow - where the reply of the one 999 request in flight is shown. */
    private int dataMenu;
    private boolean dataShow;

    /** Session - the room directory state of the connection. */
    public static class Session {
        public int statusCode;
    }

    public ServerConnection(MainCanvas canvas, Main midlet, ChatPanel chatPanel, Board board) {
        this.canvas = canvas;
        this.midlet = midlet;
        this.chatPanel = chatPanel;
        this.board = board;
        String v = midlet.getAppProperty("Roshan-Host");
        if (v != null) {
            socketHost = v.trim();
        }
        v = midlet.getAppProperty("Roshan-Port");
        if (v != null) {
            socketPort = v.trim();
        }
        v = midlet.getAppProperty("Roshan-Url");
        if (v != null) {
            httpUrl = v.trim();
        }
        // settings the user saved on the connection form win over the application properties
        try {
            RecordStore rs = RecordStore.openRecordStore("Conn", true);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    Main.connectionMode = d.readInt();
                    socketHost = d.readUTF();
                    socketPort = d.readUTF();
                    httpUrl = d.readUTF();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------------ stored login

    /** loadCredentials - reads the stored login into credentials (kept while logged in); true if a user is stored. */
    public static boolean loadCredentials() {
        String[] pair = new String[2];
        try {
            RecordStore rs = RecordStore.openRecordStore("Login", true);
            try {
                if (rs.getNumRecords() > 0) {
                    DataInputStream d = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    pair[0] = d.readUTF();
                    pair[1] = d.readUTF();
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        for (int i = 0; i < 2; i++) {
            if (pair[i] != null && pair[i].length() == 0) {
                pair[i] = null;
            }
        }
        if (!loggedIn) {
            credentials = pair;
        }
        return pair[0] != null;
    }

    /** saveCredentials - stores the login; ("", "") wipes it. */
    public static void saveCredentials(String user, String password) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        try {
            d.writeUTF(user == null ? "" : user);
            d.writeUTF(password == null ? "" : password);
            writeRecord("Login", bos.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void writeRecord(String store, byte[] b) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, b, 0, b.length);
                } else {
                    rs.addRecord(b, 0, b.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------------ requests

    public void sendRequest(short op) {
        if (op == 2 && MainCanvas.reconnectPending) {
            // the connection form changed the transport: the next link uses the new settings
            MainCanvas.reconnectPending = false;
            reset(null, -1, "");
        }
        send(new ProfileRecord(op));
    }

    public void sendRequest(short op, String s) {
        send(put(new ProfileRecord(op), 12, s));
    }

    public void sendRequest(short op, int id) {
        send(put(new ProfileRecord(op), 13, id));
    }

    public void sendRequest(short op, String url, String data) {
        send(put(put(new ProfileRecord(op), 12, url), 33, data));
    }

    public void sendRequest(short op, int imType, int value, boolean flag) {
        send(put(put(put(new ProfileRecord(op), 28, imType), 34, value), 39, flag ? 1 : 0));
    }

    /** requestPage - the URL of portal page kind; kinds 0/1 with a key answer the head alert. */
    public void requestPage(byte kind, String arg) {
        if (arg != null && kind <= 1) {
            send(put(put(new ProfileRecord((short) 903), 34, kind), 35, arg));
        } else {
            requestPage(kind, arg, true);
        }
    }

    /** requestPage - the URL of portal page kind; arg is appended to it when the page opens. */
    public void requestPage(byte kind, String arg, boolean flag) {
        send(put(put(new ProfileRecord((short) 902), 34, kind), 33, arg));
    }

    /** requestRoomList - a page of the room directory, optionally filtered by search. */
    public void requestRoomList(String search, int page, String extra) {
        if (session == null) {
            session = new Session();
        }
        // paint asks for the directory unless this is 700, so it is set before the answer comes
        session.statusCode = 700;
        send(put(put(put(new ProfileRecord((short) 910), 12, search), 36, page), 33, extra));
    }

    public void requestForm(int n) {
        send(put(new ProfileRecord((short) 901), 34, n));
    }

    public void login(String user, String password) {
        ProfileRecord p = put(put(new ProfileRecord((short) 3), 10, user), 11, password);
        send(put(p, 41, MainCanvas.presenceStatus));
    }

    public void registerAccount(String user, String password, String mobile, String formKey, String second) {
        ProfileRecord p = put(put(put(new ProfileRecord((short) 4), 10, user), 11, password), 37, mobile);
        send(put(put(p, 35, formKey), 12, second));
    }

    /** requestRegistrationForm - asks for the registration form (screen 30). */
    public void requestRegistrationForm() {
        send(new ProfileRecord((short) 5));
    }

    public void sendMobileNumber(String mobile) {
        send(put(new ProfileRecord((short) 201), 37, mobile));
    }

    public void registerMobile(String mobile, String name) {
        send(put(put(new ProfileRecord((short) 202), 37, mobile), 38, name));
    }

    /** createGroup - creates a group with this name. */
    public void createGroup(String name) {
        send(put(new ProfileRecord((short) 401), 12, name));
    }

    public void addContactToGroup(String text, int groupId) {
        send(put(put(new ProfileRecord((short) 402), 12, text), 14, groupId));
    }

    public void moveContact(int contactId, int groupId) {
        send(put(put(new ProfileRecord((short) 403), 13, contactId), 14, groupId));
    }

    public void acceptInvitation(String inviter, boolean addBack, boolean share, int groupId) {
        ProfileRecord p = put(put(new ProfileRecord((short) 404), 10, inviter), 39, addBack ? 1 : 0);
        send(put(put(p, 40, share ? 1 : 0), 14, groupId));
    }

    public void updateContactDetails(String name, String mobile, String user, String email, String address,
            String city, String country, int contactId, int groupId) {
        ProfileRecord p = contactFields(new ProfileRecord((short) 405), name, mobile, user, email, address, city, country);
        send(put(put(p, 13, contactId), 14, groupId));
    }

    /** addContact - adds a contact, by phone number or by user name. */
    public void addContact(String name, String mobile, String user, String email, String address, String city,
            String country, int groupId, boolean share, String text) {
        ProfileRecord p = contactFields(new ProfileRecord((short) 407), name, mobile, user, email, address, city, country);
        send(put(put(put(p, 14, groupId), 39, share ? 1 : 0), 12, text));
    }

    /** addChatPartner - adds the chat partner user as a contact. */
    public void addChatPartner(String user, boolean flag) {
        send(put(put(new ProfileRecord((short) 408), 10, user), 39, flag ? 1 : 0));
    }

    public void inviteToChat(String partner, String invitee, String chatId) {
        send(put(put(put(new ProfileRecord((short) 415), 10, partner), 12, invitee), 27, chatId));
    }

    public void sendRoomCommand(short op, String member, String chatId) {
        send(put(put(new ProfileRecord(op), 10, member), 27, chatId));
    }

    public void setPresence(int presence) {
        send(put(new ProfileRecord((short) 411), 41, presence));
    }

    public void setStatusMessage(String text) {
        send(put(new ProfileRecord((short) 410), 12, text));
    }

    /** saveImSettings - sends the IM account record canvas.profileRecord as record 906. */
    public void saveImSettings() {
        ProfileRecord p = new ProfileRecord((short) 906);
        for (int k = 15; k <= 26; k++) {
            String v = canvas.profileRecord.getString((short) k);
            if (v != null) {
                // the third key of each level (17, 20, 23, 26) is a byte flag
                p.add((k - 15) % 3 == 2 ? new Alert((short) k, (byte) Integer.parseInt(v)) : new Alert((short) k, v));
            }
        }
        send(p);
    }

    public void updateAlertSettings(String key, byte flag, byte third, byte fourth) {
        send(put(put(put(put(new ProfileRecord((short) 904), 35, key), 39, flag), 40, third), 34, fourth));
    }

    /** sendMessage - shape A: to a contact id or an address. */
    public void sendMessage(short imType, String dest, int contactId, String text, byte[] data, short contentType) {
        ProfileRecord p = put(put(put(new ProfileRecord((short) 800), 28, imType), 29, dest), 13, contactId);
        send(put(put(put(p, 12, text), 30, data), 31, contentType));
    }

    /** sendMessage - shape B: into a group chat or room. */
    public void sendMessage(short imType, String chatId, String text, int chatType, byte[] data, short contentType) {
        ProfileRecord p = put(put(put(new ProfileRecord((short) 800), 28, imType), 27, chatId), 47, chatType);
        send(put(put(put(p, 12, text), 30, data), 31, contentType));
    }

    /** sendData - data for the server (999); its answer is shown under menu when show. */
    public void sendData(String data, int menu, boolean show) {
        dataMenu = menu;
        dataShow = show;
        send(put(new ProfileRecord((short) 999), 12, data));
    }

    /** sendPhoto - uploads a picture for a page (flag 0, kind) or as display picture (flag 1). */
    public void sendPhoto(short imType, byte[] data, short kind, byte flag) {
        send(put(put(put(put(new ProfileRecord((short) 801), 28, imType), 30, data), 34, kind), 39, flag));
    }

    public void sendPhotoLink(String url) {
        send(put(new ProfileRecord((short) 802), 32, url));
    }

    public void placeCall(String to, String from, int mode, int line) {
        send(put(put(put(put(new ProfileRecord((short) 803), 37, to), 29, from), 34, mode), 36, line));
    }

    /** busy - true while a request with this opcode waits for its reply. */
    public boolean busy(short op) {
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                if (((ProfileRecord) pending.elementAt(i)).type == op) {
                    return true;
                }
            }
        }
        return false;
    }

    /** cancelRequest - the user cancelled the wait dialog: the newest request's reply is dropped. */
    public void cancelRequest() {
        synchronized (pending) {
            if (!pending.isEmpty()) {
                cancelled.addElement(pending.lastElement());
            }
        }
    }

    /** reset - drops the link, the session and every request still waiting (the arguments are not used). */
    public void reset(String host, int port, String url) {
        closeLink();
        synchronized (this) {
            queue.removeAllElements();
        }
        synchronized (pending) {
            pending.removeAllElements();
            cancelled.removeAllElements();
        }
        sessionId = null;
        session = null;
        loggedIn = false;
        // the next login starts on an empty contact list
        ChatPanel.clear();
        canvas.clearBusy();
    }

    private static ProfileRecord contactFields(ProfileRecord p, String name, String mobile, String user, String email,
            String address, String city, String country) {
        return put(put(put(put(put(put(put(p, 38, name), 37, mobile), 10, user), 42, email), 43, address), 44, city), 45, country);
    }

    private static ProfileRecord put(ProfileRecord p, int key, String v) {
        if (v != null) {
            p.add(new Alert((short) key, v));
        }
        return p;
    }

    private static ProfileRecord put(ProfileRecord p, int key, int v) {
        p.add(new Alert((short) key, v));
        return p;
    }

    private static ProfileRecord put(ProfileRecord p, int key, byte[] v) {
        if (v != null) {
            p.add(new Alert((short) key, v));
        }
        return p;
    }

    /** send - queues a request for the connection thread and counts it as busy until answered. */
    private void send(ProfileRecord p) {
        synchronized (pending) {
            pending.addElement(p);
        }
        canvas.startBusy();
        synchronized (this) {
            queue.addElement(p);
            notify();
        }
    }

    // ------------------------------------------------------------------ transport

    public void run() {
        if (Thread.currentThread() != this) {
            readLoop();
            return;
        }
        while (true) {
            try {
                boolean http = Main.connectionMode == Main.httpMode;
                synchronized (this) {
                    if (queue.isEmpty()) {
                        wait(http && sessionId != null ? 2000 : 0);
                    }
                }
                if (Main.connectionMode == Main.httpMode) {
                    exchange();
                } else {
                    flush();
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                linkLost(e);
            }
        }
    }

    /** flush - writes the queued packets to the socket, opening it first when needed. */
    private void flush() throws IOException {
        while (true) {
            ProfileRecord p;
            synchronized (this) {
                if (queue.isEmpty()) {
                    return;
                }
                p = (ProfileRecord) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            if (out == null) {
                socket = (StreamConnection) Connector.open("socket://" + socketHost + ":" + Integer.parseInt(socketPort.trim()));
                in = socket.openDataInputStream();
                out = socket.openDataOutputStream();
                reader = new Thread(this);
                reader.start();
            }
            byte[] b = p.toBytes();
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }
    }

    /** readLoop - the socket reader: every packet that arrives is handled in order. */
    private void readLoop() {
        DataInputStream d = in;
        try {
            while (true) {
                byte[] b = new byte[d.readInt()];
                d.readFully(b);
                handle(b);
            }
        } catch (Exception e) {
            // a link closed on purpose has already been replaced or dropped
            if (d == in) {
                linkLost(e);
            }
        }
    }

    /** exchange - one HTTP round: posts the queued packets, handles the packets answered. */
    private void exchange() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        synchronized (this) {
            for (int i = 0; i < queue.size(); i++) {
                byte[] b = ((ProfileRecord) queue.elementAt(i)).toBytes();
                d.writeInt(b.length);
                d.write(b);
            }
            queue.removeAllElements();
        }
        if (bos.size() == 0 && sessionId == null) {
            return;
        }
        byte[] body = bos.toByteArray();
        HttpConnection c = (HttpConnection) Connector.open(sessionId == null ? httpUrl : httpUrl + "?s=" + sessionId);
        byte[] answer;
        try {
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream os = c.openOutputStream();
            os.write(body);
            os.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream is = c.openInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = is.read(buf)) > 0;) {
                all.write(buf, 0, n);
            }
            is.close();
            answer = all.toByteArray();
        } finally {
            c.close();
        }
        DataInputStream a = new DataInputStream(new ByteArrayInputStream(answer));
        while (a.available() > 0) {
            byte[] b = new byte[a.readInt()];
            a.readFully(b);
            handle(b);
        }
    }

    private void closeLink() {
        in = null;
        try {
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        out = null;
        socket = null;
    }

    /** linkLost - the link failed: a session ends through handleDisconnect, a request with an error. */
    private void linkLost(Exception e) {
        boolean waiting = !pending.isEmpty();
        boolean wasIn = loggedIn;
        reset(null, -1, "");
        canvas.closeWaitDialog();
        if (wasIn) {
            canvas.handleDisconnect();
        } else if (waiting) {
            error(e.toString());
        }
    }

    // ------------------------------------------------------------------ replies

    private void handle(byte[] b) throws IOException {
        ProfileRecord p = new ProfileRecord();
        p.read(new ByteArrayInputStream(b));
        String sid = p.getString((short) 46);
        if (sid != null) {
            sessionId = sid;
        }
        ProfileRecord req = null;
        boolean dropped = false;
        synchronized (pending) {
            for (int i = 0; i < pending.size(); i++) {
                if (((ProfileRecord) pending.elementAt(i)).type == p.type) {
                    req = (ProfileRecord) pending.elementAt(i);
                    pending.removeElementAt(i);
                    dropped = cancelled.removeElement(req);
                    break;
                }
            }
        }
        if (req == null) {
            push(p);
        } else {
            canvas.stopBusy();
            if (!dropped) {
                reply(req, p);
            }
        }
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private void reply(ProfileRecord req, ProfileRecord p) {
        boolean ok = p.getInt((short) 1, 0) == 0;
        String msg = p.getString((short) 2);
        canvas.closeWaitDialog();
        switch (p.type) {
            case 2:
                if (ok) {
                    saveConnection();
                    if (MainCanvas.currentScreen == 49) {
                        MainCanvas.currentScreen = 43;
                    } else if (MainCanvas.currentScreen == 13 || MainCanvas.currentScreen == 54) {
                        MainCanvas.currentScreen = MainCanvas.loadString(1) != null ? 15 : 43;
                    }
                }
                result(ok, msg);
                return;
            case 3:
                if (ok) {
                    applyLogin(req, p);
                } else {
                    // confirming under menu 12 goes back to the login form
                    canvas.addMessage(text(msg), 12, StringResources.get(113), MainCanvas.currentScreen, 1);
                }
                return;
            case 4:
                if (ok) {
                    // confirming under menu 12 goes on to the login form
                    canvas.addMessage(text(msg), 12, StringResources.get(144), MainCanvas.currentScreen, 1);
                    return;
                }
                break;
            case 5:
                if (ok) {
                    AlertDialog.record = p;
                    MainCanvas.currentScreen = 30;
                    return;
                }
                result(ok, msg);
                return;
            case 204:
                if (ok) {
                    MainCanvas.online = true;
                }
                // menu 18 continues the post-login flow, menu 23 returns to the activation screen
                canvas.addMessage(text(msg), ok ? 18 : 23, StringResources.get(ok ? 144 : 113), MainCanvas.currentScreen, 1);
                return;
            case 201:
                // screen 14 is reached from the login form: its page goes back there (menu 12)
                canvas.addMessage(text(msg), 12, StringResources.get(ok ? 144 : 113), MainCanvas.currentScreen, 1);
                return;
            case 202:
            case 205:
                canvas.addMessage(text(msg), 23, StringResources.get(ok ? 144 : 113), MainCanvas.currentScreen, 1);
                return;
            case 206:
            case 302:
                imReply(req, ok, msg);
                return;
            case 300:
                loggedIn = false;
                reset(null, -1, "");
                // a language switch (menu 67) ends the MIDlet; a logout (row 117, menu 68) and
                // settings row 242 go back to the login form, where exitCommand exits
                if (MainCanvas.currentMenu == 67) {
                    midlet.exitApp();
                } else {
                    canvas.clearMenus();
                    // the next user gets form 15 built anew, as at a start, and only the fixed tabs
                    canvas.dialog = null;
                    while (board.entries.size() > 3) {
                        board.close(3);
                    }
                    board.select(0);
                    MainCanvas.currentScreen = 15;
                }
                return;
            case 404:
            case 414:
                synchronized (canvas.pendingInvitations) {
                    if (!canvas.pendingInvitations.isEmpty()) {
                        canvas.pendingInvitations.removeElementAt(0);
                    }
                }
                // the group picker (menu 8 under 34) has served the invitation it was opened for
                canvas.clearMenus();
                board.refresh(board.current);
                break;
            case 401:
                // a group named from the dropdown of form 52 or 57 is offered there, selected
                if (ok && canvas.dialog != null && (MainCanvas.currentScreen == 52 || MainCanvas.currentScreen == 57)) {
                    canvas.dialog.addGroup(req.getString((short) 12), p.getInt((short) 14, -1));
                }
                break;
            case 409:
                canvas.popPage();
                // fall through: the answered menu closes
            case 403:
            case 406:
                if (ok) {
                    canvas.clearMenus();
                }
                break;
            case 410:
            case 411:
                if (ok) {
                    // the own status row of the contact list shows both
                    if (req.type == 410) {
                        MainCanvas.statusMessage = req.getString((short) 12);
                    } else {
                        MainCanvas.presenceStatus = req.getInt((short) 41, MainCanvas.presenceStatus);
                        canvas.clearMenus();
                    }
                    chatPanel.reset();
                }
                break;
            case 415:
            case 703:
            case 705:
                if (ok && p.getString((short) 27) != null) {
                    openChat(null, -1, p.getString((short) 27), p.getInt((short) 47, 3), p.getInt((short) 28, 1), true);
                }
                break;
            case 704:
            case 753:
                if (ok) {
                    int tab = findChat(req.getString((short) 12), null);
                    if (tab > 0) {
                        board.close(tab);
                        canvas.clearMenus();
                    }
                }
                break;
            case 707:
            case 754:
                if (ok) {
                    Element menu = new Element(44, StringResources.get(319));
                    for (int i = 0; i < p.getInt((short) 48, 0); i++) {
                        menu.addItem(-1, p.getString((short) (1000 + 20 * i)), (byte) 1, null,
                                p.getInt((short) (1001 + 20 * i), 0), false, null);
                    }
                    menu.finish();
                    canvas.menuStack.addElement(menu);
                }
                break;
            case 800:
                if (!ok) {
                    canvas.resetBusyState();
                }
                break;
            case 803:
                if (ok && p.getString((short) 37) != null) {
                    canvas.dialPhone(p.getString((short) 37));
                }
                break;
            case 901:
                if (ok) {
                    // help text of a form: page 35 (room search), 12 (new room), 18 (call), 36 (registration)
                    int n = req.getInt((short) 34, 1);
                    int page = n == 1 ? 35 : n == 2 ? 12 : n == 4 ? 18 : 36;
                    canvas.altForm = new AlertDialog(StringResources.get(140), page, text(msg));
                    MainCanvas.currentScreen = page;
                    canvas.clearMenus();
                    return;
                }
                break;
            case 902:
                if (ok) {
                    openPage(req.getInt((short) 34, 0), req.getString((short) 33), p.getString((short) 32));
                    return;
                }
                break;
            case 903:
                canvas.popPage();
                if (MainCanvas.alertQueue.size() > 0) {
                    MainCanvas.alertQueue.removeElementAt(0);
                }
                // the answered alert's menu 51 must not take the commands of a notice after it
                MainCanvas.currentMenu = 0;
                break;
            case 905:
                if (ok) {
                    imSettings(p);
                    return;
                }
                break;
            case 906:
                if (ok) {
                    setConfigured(canvas.imNetwork, canvas.imFlowState != 3);
                    // a removal was confirmed on page 30, which stays up until this answer
                    if (canvas.imFlowState == 3) {
                        canvas.popPage();
                    }
                    if (MainCanvas.currentScreen == 22) {
                        board.select(0);
                    }
                }
                break;
            case 910:
                Clock clock = canvas.clock;
                for (int i = 0; i < p.getInt((short) 48, 0); i++) {
                    int type = p.getInt((short) (1000 + 20 * i), 2);
                    String value = p.getString((short) (1002 + 20 * i));
                    // command rows (next, previous, search, create) carry the id of their label
                    if (type == 3) {
                        value = StringResources.get(Integer.parseInt(value));
                    }
                    clock.addItem(type, type == 3 ? value : p.getString((short) (1001 + 20 * i)), value);
                }
                clock.enabled = true;
                clock.lastUpdate = System.currentTimeMillis();
                MainCanvas.roomListReady = true;
                // answered: once the list expires, paint asks for it again
                session.statusCode = 0;
                break;
            case 998:
                byte[] page = p.getBytes((short) 30);
                if (ok && page != null) {
                    canvas.onDataReceived(page, 0, page.length);
                } else {
                    MainCanvas.pageLoading = false;
                }
                break;
            case 999:
                if (dataShow && msg != null) {
                    canvas.addMessage(msg, dataMenu, StringResources.get(ok ? 326 : 113), MainCanvas.currentScreen, 2);
                }
                return;
        }
        result(ok, msg);
    }

    /** applyLogin - applies the login reply: statics, stored login, then the post-login flow. */
    private void applyLogin(ProfileRecord req, ProfileRecord p) {
        String user = req.getString((short) 10);
        String password = req.getString((short) 11);
        loggedIn = true;
        credentials = new String[] {user, password};
        // the user name is kept as the owner of a saved theme; the password only when remembered
        saveCredentials(user, MainCanvas.getSetting(1) == 1 ? password : null);
        MainCanvas.saveString(1, user);
        String own = p.getString((short) 10);
        MainCanvas.userName = own != null ? own : user;
        MainCanvas.online = p.getInt((short) 82, 1) == 1;
        for (int kind = 1; kind <= 16; kind++) {
            String url = p.getString((short) (60 + kind));
            if (url != null) {
                setUrl(kind, url);
            }
        }
        MainCanvas.helpUrl = p.getString((short) 77);
        MainCanvas.portalUrl = p.getString((short) 78);
        MainCanvas.urlTemplate = p.getString((short) 79);
        MainCanvas.imageBaseUrl = p.getString((short) 80);
        MainCanvas.thumbnailSize = p.getInt((short) 81, MainCanvas.thumbnailSize);
        MainCanvas.im85Configured = p.getInt((short) 83, 0) == 1;
        MainCanvas.im86Configured = p.getInt((short) 84, 0) == 1;
        MainCanvas.im87Configured = p.getInt((short) 85, 0) == 1;
        MainCanvas.im88Configured = p.getInt((short) 86, 0) == 1;
        MainCanvas.groupMode = p.getInt((short) 87, 0) == 1;
        MainCanvas.hasAltFlag = p.getInt((short) 88, 0) == 1;
        MainCanvas.loginNotice = p.getString((short) 89);
        MainCanvas.sendMode = 1;
        MainCanvas.sessionKey = p.getString((short) 35);
        MainCanvas.statusMessage = p.getString((short) 12);
        canvas.advanceFlow(0);
    }

    /** imReply - sign-in (206) or sign-out (302) of an IM network, then the next auto sign-in. */
    private void imReply(ProfileRecord req, boolean ok, String msg) {
        int imType = req.getInt((short) 28, 0);
        int lvl = imType == 2 ? 85 : imType == 4 ? 86 : imType == 6 ? 87 : 88;
        if (ok) {
            boolean on = req.type == 206;
            if (lvl == 85) {
                MainCanvas.im85SignedIn = on;
            } else if (lvl == 86) {
                MainCanvas.im86SignedIn = on;
            } else if (lvl == 87) {
                MainCanvas.im87SignedIn = on;
            } else {
                MainCanvas.im88SignedIn = on;
            }
        }
        result(ok, msg);
        if (req.type == 206 && canvas.imFlowState == 1) {
            canvas.imNetwork = lvl + 1;
            canvas.signInNextNetwork();
        }
    }

    /** imSettings - the 905 answer: the IM accounts, then the form or menu the user asked for. */
    private void imSettings(ProfileRecord p) {
        ProfileRecord rec = new ProfileRecord((short) 906);
        for (int k = 15; k <= 26; k++) {
            if (p.get((short) k) != null) {
                rec.add(p.get((short) k));
            }
        }
        canvas.profileRecord = rec;
        for (int lvl = 85; lvl <= 88; lvl++) {
            String name = rec.getString((short) keyOf(lvl));
            setConfigured(lvl, name != null && name.length() > 0);
        }
        int lvl = canvas.imNetwork;
        boolean configured = lvl == 85 ? MainCanvas.im85Configured : lvl == 86 ? MainCanvas.im86Configured
                : lvl == 87 ? MainCanvas.im87Configured : MainCanvas.im88Configured;
        Element top = canvas.menuStack.isEmpty() ? null : (Element) canvas.menuStack.lastElement();
        if (configured && (top == null || top.type != 24)) {
            canvas.menuStack.addElement(canvas.buildImMenu());
            return;
        }
        // not configured yet, or "edit" (row 10 of the IM menu 24): the account form, prefilled
        int title = lvl == 85 ? 198 : lvl == 86 ? 334 : lvl == 87 ? 137 : 18;
        int name = lvl == 85 ? 197 : lvl == 86 ? 333 : lvl == 87 ? 136 : 17;
        canvas.dialog = new AlertDialog(StringResources.get(title), 22, StringResources.get(name));
        String user = rec.getString((short) keyOf(lvl));
        String password = rec.getString((short) (keyOf(lvl) + 1));
        canvas.dialog.setValues(user != null ? user : "", password != null ? password : "");
        MainCanvas.currentScreen = 22;
        canvas.clearMenus();
    }

    private static int keyOf(int lvl) {
        return lvl == 85 ? 15 : lvl == 86 ? 18 : lvl == 87 ? 24 : 21;
    }

    private static void setConfigured(int lvl, boolean on) {
        if (lvl == 85) {
            MainCanvas.im85Configured = on;
        } else if (lvl == 86) {
            MainCanvas.im86Configured = on;
        } else if (lvl == 87) {
            MainCanvas.im87Configured = on;
        } else if (lvl == 88) {
            MainCanvas.im88Configured = on;
        }
    }

    /** openPage - stores the URL of a portal page kind and opens it as the canvas would have. */
    private void openPage(int kind, String suffix, String url) {
        setUrl(kind, url);
        if (kind == 10 || kind == 11) {
            Contact c = canvas.selectedContact;
            suffix = "cid=" + c.id + "&pres=" + c.presence;
        }
        String full = suffix != null ? url + suffix : url;
        canvas.loadPage(full, null, true);
        canvas.chatController.addHistory(full, null);
    }

    private static void setUrl(int kind, String url) {
        switch (kind) {
            case 1: MainCanvas.homeUrl = url; break;
            case 2: MainCanvas.pageUrlPrefix = url; break;
            case 3: MainCanvas.galleryUrl = url; break;
            case 4: MainCanvas.groupUrl = url; break;
            case 5: MainCanvas.mailUrl = url; break;
            case 6: MainCanvas.topUrl = url; break;
            case 7: MainCanvas.shopUrl = url; break;
            case 8: MainCanvas.gamesUrl = url; break;
            case 9: MainCanvas.newsUrl = url; break;
            case 10: MainCanvas.presenceUrl = url; break;
            case 11: MainCanvas.cidUrl = url; break;
            case 12: MainCanvas.friendsUrl = url; break;
            case 13: MainCanvas.profileUrl = url; break;
            case 14: MainCanvas.chatUrl = url; break;
            case 15: MainCanvas.settingsUrl = url; break;
            case 16: MainCanvas.aboutUrl = url; break;
        }
    }

    /** result - an error page, or the server's information text if it sent one. */
    private void result(boolean ok, String msg) {
        if (!ok) {
            error(text(msg));
        } else if (msg != null) {
            canvas.addMessage(msg, MainCanvas.currentMenu, StringResources.get(326), MainCanvas.currentScreen, 2);
        }
    }

    private void error(String msg) {
        canvas.addMessage(msg, MainCanvas.currentMenu, StringResources.get(113), MainCanvas.currentScreen, 2);
        canvas.requestRepaint(Integer.MAX_VALUE);
    }

    private static String text(String msg) {
        return msg != null ? msg : "";
    }

    private void saveConnection() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        try {
            d.writeInt(Main.connectionMode);
            d.writeUTF(socketHost);
            d.writeUTF(socketPort);
            d.writeUTF(httpUrl);
            writeRecord("Conn", bos.toByteArray());
        } catch (IOException e) {
        }
    }

    // ------------------------------------------------------------------ pushes

    private void push(ProfileRecord p) {
        switch (p.type) {
            case 100:
                chatPanel.update(contact(p));
                break;
            case 101:
                chatPanel.remove(p.getInt((short) 47, 1), p.getInt((short) 13, -1));
                break;
            case 110:
                message(p);
                break;
            case 120:
                synchronized (canvas.pendingInvitations) {
                    canvas.pendingInvitations.addElement(new String[] {p.getString((short) 10), p.getString((short) 32)});
                }
                break;
            case 121:
                alert(p);
                break;
            case 122:
                canvas.addNotice(p);
                break;
            case 123:
                MainCanvas.saveTheme(p);
                break;
            case 124:
                MainCanvas.cacheImage(p.getString((short) 32), p.getBytes((short) 30));
                break;
            case 125:
                canvas.fillTokenLists(text(p.getString((short) 12)), text(p.getString((short) 33)));
                break;
            case 126:
                MainCanvas.sessionKey = p.getString((short) 35);
                canvas.dialog = new AlertDialog(p.getString((short) 3), 53, p.getString((short) 2));
                canvas.dialog.setChecked(3, p.getInt((short) 39, 0) == 1);
                canvas.dialog.setChecked(4, p.getInt((short) 40, 0) == 1);
                canvas.clearMenus();
                MainCanvas.currentScreen = 53;
                break;
            case 127:
                loggedIn = false;
                closeLink();
                canvas.closeWaitDialog();
                canvas.handleDisconnect();
                break;
            case 128:
                canvas.setLocation(p.getString((short) 12));
                break;
            case 129:
                Vector grid = new Vector();
                for (int i = 0; i < p.getInt((short) 48, 0); i++) {
                    grid.addElement(new String[] {p.getString((short) (1000 + 20 * i)),
                            p.getString((short) (1001 + 20 * i)), p.getString((short) (1002 + 20 * i))});
                }
                canvas.gridPanel.setItems(grid);
                break;
            case 130:
                // the rows the server adds to the menus: f0 the menu, f1 its label's id, f2 the
                // position, f3 the link
                Vector[] extras = {MainCanvas.contactMenuExtras, MainCanvas.roomMenuExtras, MainCanvas.settingsMenuExtras,
                        MainCanvas.accountMenuExtras, MainCanvas.photoMenuExtras, MainCanvas.mainMenuExtras};
                for (int i = 0; i < extras.length; i++) {
                    extras[i].removeAllElements();
                }
                for (int i = 0; i < p.getInt((short) 48, 0); i++) {
                    extras[p.getInt((short) (1000 + 20 * i), 0)].addElement(new Choice(-1,
                            StringResources.get(p.getInt((short) (1001 + 20 * i), 0)), p.getString((short) (1003 + 20 * i)),
                            p.getInt((short) (1002 + 20 * i), 0)));
                }
                break;
        }
    }

    /** contact - a contact-list row from a 100 push. */
    private static Contact contact(ProfileRecord p) {
        Contact c = new Contact(p.getString((short) 38), p.getInt((short) 47, 1), p.getInt((short) 41, 99),
                p.getInt((short) 13, -1));
        c.type = p.getInt((short) 47, 1);
        c.id = p.getInt((short) 13, -1);
        c.groupId = p.getInt((short) 14, -1);
        c.userName = p.getString((short) 10);
        c.displayName = p.getString((short) 38);
        c.fullName = p.getString((short) 49);
        c.presence = p.getInt((short) 41, 99);
        c.status = p.getInt((short) 51, c.presence);
        c.mobile = p.getString((short) 37);
        c.email = p.getString((short) 42);
        c.address = p.getString((short) 43);
        c.city = p.getString((short) 44);
        c.country = p.getString((short) 45);
        if (p.getString((short) 50) != null) {
            c.groupName = p.getString((short) 50);
        }
        c.statusText = p.getString((short) 12);
        c.memberCount = p.getInt((short) 52, 0);
        c.mainAddress = c.userName;
        c.mainStatus = c.presence;
        c.im4Address = p.getString((short) 53);
        c.im4Status = p.getInt((short) 54, 99);
        c.im6Address = p.getString((short) 55);
        c.im6Status = p.getInt((short) 56, 99);
        c.im8Address = p.getString((short) 57);
        c.im8Status = p.getInt((short) 58, 99);
        c.im5Address = p.getString((short) 59);
        c.im5Status = p.getInt((short) 60, 99);
        return c;
    }

    /** message - an incoming chat line, added to its tab (opened in the background if new). */
    private void message(ProfileRecord p) {
        String sender = p.getString((short) 10);
        String chatId = p.getString((short) 27);
        String text = p.getString((short) 12);
        int kind = p.getInt((short) 31, 1);
        if (text == null) {
            text = StringResources.get(275);
        }
        synchronized (board) {
            int tab = findChat(chatId, chatId == null ? sender : null);
            if (tab < 0) {
                tab = openChat(sender, p.getInt((short) 13, -1), chatId, p.getInt((short) 47, 1), p.getInt((short) 28, 1), false);
            }
            if (tab > 0) {
                board.getAccount(tab).addMessage(1, sender, text, kind == 1 ? Clock.format(text) : null, (short) kind);
                if (tab != board.current) {
                    board.markTab(tab, 1);
                }
            }
        }
    }

    /** findChat - the tab of chat chatId, or of the private chat with user; -1 if none. */
    private int findChat(String chatId, String user) {
        for (int i = 3; i < board.entries.size(); i++) {
            Account a = ((ListEntry) board.entries.elementAt(i)).account;
            if (a != null && (chatId != null ? chatId.equals(a.chatId) : user != null && a.chatId == null
                    && user.equals(a.getUserName()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * openChat - opens the tab of a private chat with user (chatId null) or of group chat/room
     * chatId; show makes it the current tab on screen 6, else the current tab and screen stay.
     */
    private int openChat(String user, int contactId, String chatId, int chatType, int imType, boolean show) {
        int tab = findChat(chatId, user);
        int current = board.current;
        int screen = MainCanvas.currentScreen;
        if (tab < 0) {
            Contact c = null;
            if (chatId == null) {
                int row = chatPanel.indexOf(user);
                c = row >= 0 ? chatPanel.getContact(row) : null;
            }
            if (c == null) {
                c = new Contact(chatId != null ? chatId : user, 1, 1, 0);
                c.id = contactId;
                c.userName = chatId != null ? null : user;
                c.displayName = chatId != null ? chatId : user;
            }
            int tabs = board.entries.size();
            board.openChat(c, imType, chatId != null ? chatType : 1);
            if (board.entries.size() == tabs) {
                // refused: over the tab limit
                return -1;
            }
            tab = tabs;
            board.getAccount(tab).chatId = chatId;
        }
        if (show) {
            // the menus are closed before the tab shows, so a menu opened on it stays
            canvas.clearMenus();
            board.select(tab);
            MainCanvas.currentScreen = 6;
        } else {
            board.current = current;
            MainCanvas.currentScreen = screen;
        }
        return tab;
    }

    /** alert - a server alert for alertQueue; notices that are not to be shown are dropped. */
    private void alert(ProfileRecord p) {
        AlertItem a = new AlertItem();
        a.category = p.getInt((short) 47, 2);
        a.flag = p.getInt((short) 39, 1);
        if (a.category == 2 && a.flag != 1) {
            return;
        }
        a.status = p.getInt((short) 51, 0);
        a.mode = p.getInt((short) 34, 1);
        a.sender = text(p.getString((short) 12));
        a.target = a.sender;
        a.message = p.getString((short) 3);
        a.text = a.message;
        a.alertId = p.getInt((short) 13, 0);
        a.url = p.getString((short) 32);
        a.key = p.getString((short) 35);
        MainCanvas.alertQueue.addElement(a);
    }
}
