/*
 * Stand-in server side: what the server does with each request of the client's wire protocol
 * (opcodes and keys in the header comment of ServerConnection) and the pushes it sends on its own.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Protocol - request handling; one lock (this) guards the whole Store. */
public class Protocol {

    final Store store;
    final Pages pages;
    final Gateway gateway;
    private int alertIds;

    public Protocol(Store store, Pages pages, Gateway gateway) {
        this.store = store;
        this.pages = pages;
        this.gateway = gateway;
        pages.protocol = this;
    }

    static Rec ok(int op) {
        return new Rec(op).put(1, 0);
    }

    static Rec ok(int op, String message) {
        return ok(op).put(2, message);
    }

    static Rec err(int op, String message) {
        return new Rec(op).put(1, 1).put(2, message);
    }

    /** Profile key of the IM account name for an im type (password = +1, flag = +2), or -1. */
    static int imKey(int imType) {
        switch (imType) {
        case 2: return 15;
        case 4: return 18;
        case 6: return 24;
        case 3: return 21;
        default: return -1;
        }
    }

    public synchronized void handle(Client c, Rec r) {
        MessengerServer.log("<- " + c.sid + (c.account != null ? "/" + c.account.name : "") + " " + r);
        int op = r.type;
        Account a = c.account;
        if (a == null && op != 2 && op != 3 && op != 4 && op != 5 && op != 201 && op != 901 && op != 998) {
            c.send(err(op, "Please log in first."));
            return;
        }
        Rec reply = answer(c, a, op, r);
        if (reply != null) {
            c.send(reply);
        }
    }

    private Rec answer(Client c, Account a, int op, Rec r) {
        String text = r.str(12);
        // a contact is filed only under one of the account's own groups (none: -1, the first)
        if ((op == 402 || op == 404 || op == 407) && r.num(14) > 0 && !a.groups.containsKey(r.num(14))) {
            return err(op, "No such group.");
        }
        switch (op) {
        case 2:
            return ok(2).put(46, c.sid);
        case 3:
            return login(c, r);
        case 4:
            return register(r);
        case 5: {
            String key = store.token(8);
            store.formKeys.add(key);
            return ok(5).put(2, key).put(3, "Registration");
        }
        case 201:
            // from the login form (screen 14): a new code for the account that waits for this mobile
            Account waiting = a != null ? a : store.waitingFor(r.str(37));
            if (waiting == null) {
                return err(op, "No account waits for activation on this number.");
            }
            return issueCode(waiting, op, r.str(37));
        case 205:
            return issueCode(a, op, text);
        case 202:
            // registering a mobile number (form 23) with the name to show: a code to activate it
            if (!empty(r.str(38))) {
                a.displayName = r.str(38);
            }
            return issueCode(a, op, r.str(37));
        case 204:
            if (a.code == null || !a.code.equals(text == null ? null : text.trim())) {
                return err(op, "Wrong activation code.");
            }
            a.activated = true;
            a.mobile = a.codeMobile;
            a.code = null;
            return ok(op, "Your account is activated.");
        case 206:
        case 302: {
            int type = r.num(28), k = imKey(type);
            if (k < 0) {
                return err(op, "Unknown network " + type + ".");
            }
            if (op == 206 && empty(a.im.str(k))) {
                return err(op, "Set up this IM account first.");
            }
            if (op == 206) {
                a.imOn.add(type);
                presence(a);
                MessengerServer.log("[im] " + a.name + " signed in to network " + type + " as " + a.im.str(k));
                return ok(op, "Signed in as " + a.im.str(k) + ".").put(28, type);
            }
            a.imOn.remove(type);
            presence(a);
            return ok(op, "Signed out.").put(28, type);
        }
        case 300:
            logout(c, a);
            return ok(op);
        case 401: {
            if (empty(text)) {
                return err(op, "The group needs a name.");
            }
            int id = store.id();
            a.groups.put(id, text.trim());
            a.send(groupRow(a, id));
            return ok(op, "Group " + text.trim() + " created.").put(14, id);
        }
        case 402:
            return addContact(a, op, text, null, null, r.num(14), null);
        case 403: {
            Account.Entry e = a.contact(r.num(13));
            int g = r.num(14), old;
            if (e == null || !a.groups.containsKey(g)) {
                return err(op, "No such contact or group.");
            }
            old = e.group;
            e.group = g;
            a.send(row(a, e));
            a.send(groupRow(a, old));
            a.send(groupRow(a, g));
            return ok(op, "Contact moved to " + a.groups.get(g) + ".");
        }
        case 404:
            return acceptInvitation(a, op, r.str(10), r.num(39) == 1, r.num(14));
        case 405: {
            Account.Entry e = a.contact(r.num(13));
            if (e == null) {
                return err(op, "No such contact.");
            }
            e.name = or(r.str(38), e.name);
            e.mobile = or(r.str(37), e.mobile);
            e.email = or(r.str(42), e.email);
            e.address = or(r.str(43), e.address);
            e.city = or(r.str(44), e.city);
            e.country = or(r.str(45), e.country);
            int g = r.num(14);
            if (a.groups.containsKey(g) && g != e.group) {
                int old = e.group;
                e.group = g;
                a.send(groupRow(a, old));
                a.send(groupRow(a, g));
            }
            a.send(row(a, e));
            return ok(op, "Contact details saved.");
        }
        case 406: {
            Account.Entry e = a.contact(r.num(13));
            if (e == null) {
                return err(op, "No such contact.");
            }
            a.contacts.remove(e);
            a.send(new Rec(101).put(47, 1).put(13, e.id));
            a.send(groupRow(a, e.group));
            return ok(op, "Contact deleted.");
        }
        case 407:
            if (empty(r.str(10))) {
                if (empty(r.str(38)) || empty(r.str(37))) {
                    return err(op, "A name and a mobile number are needed.");
                }
                Account.Entry e = entry(a, r.num(14));
                e.name = r.str(38);
                e.mobile = r.str(37);
                e.email = r.str(42);
                e.address = r.str(43);
                e.city = r.str(44);
                e.country = r.str(45);
                a.send(row(a, e));
                a.send(groupRow(a, e.group));
                return ok(op, e.name + " added to your phone book.");
            }
            return addContact(a, op, r.str(10), r.str(38), r.str(37), r.num(14), text);
        case 408:
            return addContact(a, op, r.str(10), null, null, -1, null);
        case 409: {
            int g = r.num(13);
            if (!a.groups.containsKey(g)) {
                return err(op, "No such group.");
            }
            if (a.members(g) > 0) {
                return err(op, "The group is not empty.");
            }
            a.groups.remove(g);
            a.send(new Rec(101).put(47, 0).put(13, g));
            return ok(op, "Group deleted.");
        }
        case 410:
            a.status = text == null ? "" : text;
            presence(a);
            return ok(op, "Status saved.").put(12, a.status);
        case 411:
            a.presence = r.num(41);
            presence(a);
            return ok(op).put(41, a.presence);
        case 414: {
            String inviter = text == null ? "" : text.trim();
            if (!a.invites.remove(inviter)) {
                return err(op, "No invitation from " + inviter + ".");
            }
            Account from = store.account(inviter);
            if (from != null) {
                alert(from, 2, a.name + " declined your invitation.", "Invitation", 0, null, null);
            }
            return ok(op, "Invitation declined.");
        }
        case 415:
            return inviteToChat(a, op, r.str(10), text, r.str(27));
        case 703:
            return join(a, op, text);
        case 705: {
            if (empty(text)) {
                return err(op, "The room needs a name.");
            }
            if (store.room(text.trim()) != null) {
                return err(op, "Room " + text.trim() + " already exists.");
            }
            Store.Room room = store.newRoom(text.trim(), 3);
            room.members.put(a.name, 2);
            return ok(op, "Room " + room.name + " created.").put(27, room.id).put(47, 3).put(38, room.name);
        }
        case 704:
        case 753: {
            Store.Room room = store.room(text);
            if (room == null || !room.members.containsKey(a.name)) {
                return err(op, "You are not in this chat.");
            }
            leave(room, a.name, " left.");
            return ok(op).put(27, room.id);
        }
        case 706:
        case 709:
        case 710:
            return roomCommand(a, op, r.str(10), r.str(27));
        case 707:
        case 754: {
            Store.Room room = store.room(text);
            if (room == null) {
                return err(op, "No such chat.");
            }
            Rec list = ok(op).put(27, room.id);
            int i = 0;
            for (Map.Entry<String, Integer> m : room.members.entrySet()) {
                list.put(1000 + 20 * i, m.getKey()).put(1001 + 20 * i, m.getValue());
                i++;
            }
            return list.put(48, i);
        }
        case 800:
            return message(a, r);
        case 801:
            if (r.bytes(30) == null) {
                return err(op, "No picture received.");
            }
            if (r.num(39) == 1) {
                a.picture = r.bytes(30);
                a.pictureLink = null;
                presence(a);
                return ok(op, "Display picture set.");
            }
            a.photos.add(r.bytes(30));
            return ok(op, "Photo uploaded to your gallery (" + a.photos.size() + ").");
        case 802: {
            String url = r.str(32);
            if (empty(url)) {
                return err(op, "No link.");
            }
            a.links.add(url);
            a.pictureLink = url;
            a.picture = null;
            presence(a);
            return ok(op, "Display picture set from the link.");
        }
        case 803: {
            // 37: the caller's own line, 29: the callee (form 17; the own row's form has no callee row,
            // its one number is called); a user name stands for its mobile
            String callee = or(r.str(29), r.str(37));
            String from = mobile(a, or(r.str(37), a.mobile)), to = mobile(a, callee);
            if (empty(to)) {
                return err(op, "No number to call.");
            }
            // mode 0 (34), or line 0 (36: the call form's own-phone button 69), dials from the phone
            if (r.num(34) == 0 || r.num(36) == 0) {
                return ok(op).put(37, to);
            }
            gateway.call(from == null ? a.name : from, to);
            return ok(op, "Connecting your call to " + callee + ".");
        }
        case 901:
            return ok(op, pages.formHelp(r.num(34))).put(3, "Help");
        case 902: {
            String url = pages.urlOf(r.num(34));
            return url == null ? err(op, "No page of kind " + r.num(34) + ".") : ok(op).put(32, url).put(34, r.num(34));
        }
        case 903:
            return alertAnswer(a, op, r.num(34) == 1, r.str(35));
        case 904:
            if (a.alertKey == null || !a.alertKey.equals(r.str(35))) {
                return err(op, "These settings belong to another session.");
            }
            a.alertButton = r.num(39);
            a.alertFirstBox = r.num(40);
            a.alertSecondBox = r.num(34);
            return ok(op, "Notification settings saved.");
        case 905: {
            Rec rec = ok(op);
            for (int k = 15; k <= 26; k++) {
                rec.put(k, a.im.get(k));
            }
            return rec;
        }
        case 906:
            for (int k = 15; k <= 26; k++) {
                if (r.has(k)) {
                    a.im.put(k, r.get(k));
                }
            }
            boolean removed = false;
            for (int t : new int[] { 2, 4, 6, 3 }) {
                if (empty(a.im.str(imKey(t)))) {
                    removed |= a.imOn.remove(t);
                }
            }
            // contacts see the addresses of the signed-in networks: a removed one goes from their rows
            if (removed) {
                presence(a);
            }
            return imFlags(ok(op, "IM account saved."), a);
        case 910:
            return roomList(op, text, r.num(36));
        case 913:
            a.location = text;
            return ok(op);
        case 998: {
            String[] page = pages.page(a, text, r.str(33));
            return ok(op).put(30, page[1].getBytes(java.nio.charset.StandardCharsets.UTF_8)).put(3, page[0]);
        }
        case 999:
            MessengerServer.log("[999] " + (a == null ? "?" : a.name) + ": " + text);
            return ok(op, "Received.");
        default:
            return err(op, "Unknown request " + op + ".");
        }
    }

    // ---- accounts

    private Rec register(Rec r) {
        String user = r.str(10), pw = r.str(11), mobile = r.str(37);
        if (r.str(35) == null || !store.formKeys.remove(r.str(35))) {
            return err(4, "The registration form has expired; open it again.");
        }
        if (empty(user) || !user.trim().matches("[A-Za-z0-9._-]{2,32}")) {
            return err(4, "Choose a user name of 2 to 32 letters or digits.");
        }
        if (store.account(user) != null) {
            return err(4, "The user name " + user.trim() + " is taken.");
        }
        if (empty(pw)) {
            return err(4, "Choose a password.");
        }
        Account a = store.create(user.trim().toLowerCase(), pw);
        a.email = r.str(12);
        String note = "";
        if (!empty(mobile)) {
            issueCode(a, 4, mobile);
            note = " An activation code was sent to " + mobile + ".";
        }
        return ok(4, "Account " + a.name + " created." + note).put(10, a.name);
    }

    private Rec issueCode(Account a, int op, String mobile) {
        if (empty(mobile)) {
            return err(op, "A mobile number is needed.");
        }
        a.code = store.token(4);
        a.codeMobile = mobile.trim();
        gateway.sms("server", a.codeMobile, "Activation code for " + a.name + ": " + a.code);
        return ok(op, "An activation code was sent to " + a.codeMobile + ".");
    }

    private Rec login(Client c, Rec r) {
        Account a = store.account(r.str(10));
        if (a == null) {
            return err(3, "Unknown user " + r.str(10) + ".");
        }
        if (!a.password.equals(r.str(11))) {
            return err(3, "Wrong password.");
        }
        if (c.account != null && c.account != a) {
            logout(c, c.account);
        }
        if (a.client != null && a.client != c) {
            Client old = a.client;
            old.send(new Rec(127).put(2, "You logged in from another phone."));
            old.account = null;
            MessengerServer.drop(old);
        }
        a.client = c;
        c.account = a;
        a.presence = r.num(41) > 0 ? r.num(41) : 1;
        for (Integer g : a.groups.keySet()) {
            c.send(groupRow(a, g));
        }
        for (Account.Entry e : a.contacts) {
            c.send(row(a, e));
        }
        if (a.alertKey == null) {
            a.alertKey = store.token(6);
        }
        Rec rec = ok(3).put(46, c.sid).put(10, a.name).put(82, (byte) (a.activated ? 1 : 0))
                .put(77, pages.base + "page/help?").put(78, pages.base + "page/portal?")
                .put(79, pages.base).put(80, pages.base + "img/").put(81, 25)
                .put(87, (byte) 1).put(88, (byte) 0).put(35, a.alertKey).put(12, a.status);
        imFlags(rec, a);
        // pushes that follow the login reply
        List<Rec> later = new ArrayList<>();
        later.add(grid(a));
        // the shop row (label 34) added to the own-row menu (extras 5) after the portal rows
        later.add(new Rec(130).put(1000, 5).put(1001, 34).put(1002, 6).put(1003, pages.base + "page/shop?").put(48, 1));
        // the picker's codes and their images (screen 7)
        later.add(new Rec(125).put(12, ":) :( ;) :D").put(33, "smile.png sad.png wink.png grin.png"));
        for (String inviter : a.invites) {
            later.add(invitation(inviter));
        }
        if (!a.mail.isEmpty()) {
            later.add(new Rec(122).put(4, a.mail.size() + " message(s) arrived while you were away.")
                    .put(5, pages.base + "page/mail?"));
        }
        c.send(rec);
        for (Rec p : later) {
            c.send(p);
        }
        presence(a);
        return null;
    }

    /** The portal grid (push 129): LIST rows f0 image, f1 label, f2 url. */
    private Rec grid(Account a) {
        Rec r = new Rec(129);
        List<String[]> cells = pages.grid(a);
        for (int i = 0; i < cells.size(); i++) {
            r.put(1000 + 20 * i, cells.get(i)[0]).put(1001 + 20 * i, cells.get(i)[1]).put(1002 + 20 * i, cells.get(i)[2]);
        }
        return r.put(48, cells.size());
    }

    private Rec imFlags(Rec rec, Account a) {
        int[] types = { 2, 4, 6, 3 };
        for (int i = 0; i < 4; i++) {
            rec.put(83 + i, (byte) (empty(a.im.str(imKey(types[i]))) ? 0 : 1));
        }
        return rec;
    }

    private void logout(Client c, Account a) {
        if (a != null && a.client == c) {
            a.client = null;
            a.imOn.clear();
            for (Store.Room room : new ArrayList<>(store.rooms.values())) {
                if (room.members.containsKey(a.name)) {
                    leave(room, a.name, " went offline.");
                }
            }
            presence(a);
        }
        c.account = null;
    }

    /** The link of c is gone. */
    public synchronized void lost(Client c) {
        if (c.account != null) {
            MessengerServer.log(c.account.name + " lost the link");
            logout(c, c.account);
        }
    }

    // ---- contacts, groups, presence, invitations

    private Account.Entry entry(Account a, int group) {
        Account.Entry e = new Account.Entry();
        e.id = store.id();
        e.group = a.groups.containsKey(group) ? group : a.groups.isEmpty() ? newGroup(a) : a.groups.keySet().iterator().next();
        a.contacts.add(e);
        return e;
    }

    private int newGroup(Account a) {
        int id = store.id();
        a.groups.put(id, "Contacts");
        a.send(groupRow(a, id));
        return id;
    }

    private Rec addContact(Account a, int op, String user, String name, String mobile, int group, String note) {
        Account b = store.account(user);
        if (b == null) {
            return err(op, "There is no user " + user + ".");
        }
        if (b == a) {
            return err(op, "You cannot add yourself.");
        }
        if (a.contactByUser(b.name) != null) {
            return err(op, b.name + " is already in your contact list.");
        }
        Account.Entry e = entry(a, group);
        e.user = b.name;
        e.name = or(name, b.displayName != null ? b.displayName : b.name);
        e.mobile = mobile;
        a.send(row(a, e));
        a.send(groupRow(a, e.group));
        if (b.contactByUser(a.name) == null && !b.invites.contains(a.name)) {
            b.invites.add(a.name);
            b.send(invitation(a.name));
            if (!empty(note)) {
                b.send(new Rec(110).put(10, a.name).put(12, note).put(28, 1).put(31, 1).put(13, -1).put(47, 1));
            }
        }
        return ok(op, b.name + " added to " + a.groups.get(e.group) + ".");
    }

    private Rec invitation(String inviter) {
        return new Rec(120).put(10, inviter).put(32, pages.base + "page/profile?u=" + inviter);
    }

    private Rec acceptInvitation(Account a, int op, String inviter, boolean add, int group) {
        inviter = inviter == null ? "" : inviter.trim();
        if (!a.invites.remove(inviter)) {
            return err(op, "No invitation from " + inviter + ".");
        }
        Account from = store.account(inviter);
        if (from == null) {
            return err(op, inviter + " no longer exists.");
        }
        if (add && a.contactByUser(inviter) == null) {
            Account.Entry e = entry(a, group);
            e.user = from.name;
            e.name = from.displayName != null ? from.displayName : from.name;
            a.send(row(a, e));
            a.send(groupRow(a, e.group));
        }
        Account.Entry back = from.contactByUser(a.name);
        if (back != null) {
            from.send(row(from, back));
        }
        alert(from, 2, a.name + " accepted your invitation.", "Invitation", 1, null, null);
        return ok(op, "You accepted " + inviter + ".");
    }

    /** The contact row of e in the list of its owner. */
    Rec row(Account owner, Account.Entry e) {
        Account b = store.account(e.user);
        int p = b == null ? 99 : b.shownPresence();
        Rec r = new Rec(100).put(47, 1).put(13, e.id).put(14, e.group).put(10, e.user).put(38, e.name)
                .put(41, p).put(51, p).put(37, or(e.mobile, b == null ? null : b.mobile)).put(42, e.email)
                .put(43, e.address).put(44, e.city).put(45, e.country);
        if (b != null) {
            r.put(49, b.fullName).put(12, b.status);
            // the user's addresses on the IM networks it is signed in to (keys 53..60, menu 25)
            int[] nets = { 2, 4, 6, 3 };
            for (int i = 0; i < 4; i++) {
                if (b.imOn.contains(nets[i])) {
                    r.put(53 + 2 * i, b.im.str(imKey(nets[i]))).put(54 + 2 * i, p);
                }
            }
        }
        return r;
    }

    Rec groupRow(Account a, int g) {
        return new Rec(100).put(47, 0).put(13, g).put(14, g).put(50, a.groups.get(g)).put(38, a.groups.get(g))
                .put(52, a.members(g));
    }

    /** The mobile of a's contact or of the account by that name; anything else is a number already. */
    private String mobile(Account a, String who) {
        for (Account.Entry e : a.contacts) {
            if (who != null && e.mobile != null && (who.equals(e.user) || who.equals(e.name))) {
                return e.mobile;
            }
        }
        Account b = store.account(who);
        return b != null && b.mobile != null ? b.mobile : who;
    }

    /** Pushes a's presence, status and picture to everyone online who has a as a contact. */
    private void presence(Account a) {
        for (Account b : store.accounts.values()) {
            Account.Entry e = b.contactByUser(a.name);
            if (e != null && b.online()) {
                b.send(row(b, e));
            }
        }
    }

    // ---- messages, rooms and group chats

    private Rec message(Account a, Rec r) {
        String chat = r.str(27), text = r.str(12), dest = r.str(29);
        int im = r.num(28), ctype = r.num(31) < 0 ? 1 : r.num(31);
        Rec m = new Rec(110).put(10, a.name).put(12, text).put(28, im).put(31, ctype).put(13, -1).put(30, r.bytes(30));
        if (!empty(chat)) {
            Store.Room room = store.room(chat);
            if (room == null || !room.members.containsKey(a.name)) {
                return err(800, "You are not in this chat.");
            }
            if ((room.members.get(a.name) & 1) != 0) {
                return err(800, "You are muted in " + room.name + ".");
            }
            m.put(27, room.id).put(47, room.type);
            for (String u : room.members.keySet()) {
                if (!u.equals(a.name)) {
                    store.account(u).send(m);
                }
            }
            return ok(800);
        }
        if (im == 2) {
            if (empty(dest)) {
                return err(800, "No number.");
            }
            gateway.sms(a.name, dest, text);
            return ok(800, "SMS sent to " + dest + ".");
        }
        Account.Entry e = a.contact(r.num(13));
        // a contact's address on an IM network (menu 25) reaches the contact's own user
        Account b = store.account(e != null && e.user != null ? e.user : dest);
        if (b == null && e == null && im != 1 && im != 9) {
            MessengerServer.log("[im] network " + im + " message from " + a.name + " to " + dest + ": " + text);
            return ok(800);
        }
        if (b == null) {
            return err(800, "There is no user " + (dest != null ? dest : "with this contact") + ".");
        }
        Account.Entry back = b.contactByUser(a.name);
        m.put(13, back == null ? -1 : back.id).put(47, 1);
        if (!b.online() || im == 9) {
            b.mail.add(new String[] { a.name, ctype == 2 ? "[picture]" : text });
            return ok(800, b.name + " is offline; the message will wait in the mail box.");
        }
        b.send(m);
        return ok(800);
    }

    private Rec join(Account a, int op, String name) {
        Store.Room room = store.room(name == null ? null : name.trim());
        if (room == null || room.type != 3) {
            return err(op, "There is no room " + name + ".");
        }
        if (room.banned.contains(a.name)) {
            return err(op, "You are banned from " + room.name + ".");
        }
        if (!room.members.containsKey(a.name)) {
            tell(room, a.name + " joined.");
            room.members.put(a.name, 0);
        }
        return ok(op, "Welcome to " + room.name + ". " + room.members.size() + " in the room.")
                .put(27, room.id).put(47, 3).put(38, room.name);
    }

    /** A line from the room itself to every member. */
    private void tell(Store.Room room, String text) {
        Rec m = new Rec(110).put(10, room.name).put(12, text).put(28, 1).put(31, 1).put(13, -1).put(27, room.id)
                .put(47, room.type);
        for (String u : room.members.keySet()) {
            store.account(u).send(m);
        }
    }

    private void leave(Store.Room room, String user, String why) {
        room.members.remove(user);
        if (room.members.isEmpty() && room.type == 2) {
            store.rooms.remove(room.id.toLowerCase());
        } else {
            tell(room, user + why);
        }
    }

    private Rec roomCommand(Account a, int op, String member, String chat) {
        Store.Room room = store.room(chat);
        if (room == null || !room.members.containsKey(a.name)) {
            return err(op, "You are not in this room.");
        }
        if ((room.members.get(a.name) & 2) == 0) {
            return err(op, "Only the owner of " + room.name + " can do that.");
        }
        member = member == null ? "" : member.trim();
        Integer role = room.members.get(member);
        if (role == null) {
            return err(op, member + " is not in the room.");
        }
        if (op == 706) {
            room.banned.add(member);
            leave(room, member, " was removed by " + a.name + ".");
            alert(store.account(member), 2, "You were removed from " + room.name + ".", room.name, 0, null, null);
            return ok(op, member + " is removed and banned.");
        }
        room.members.put(member, op == 710 ? role | 1 : role & ~1);
        tell(room, member + (op == 710 ? " is muted." : " may speak again."));
        return ok(op);
    }

    private Rec inviteToChat(Account a, int op, String partner, String invitee, String chat) {
        Account b = store.account(invitee);
        if (b == null || !b.online()) {
            return err(op, invitee + " is not online.");
        }
        Store.Room room = empty(chat) ? null : store.room(chat);
        if (room == null) {
            Account p = store.account(partner);
            room = store.newRoom(a.name + (p != null && p != b ? ", " + p.name : "") + ", " + b.name, 2);
            room.members.put(a.name, 2);
            if (p != null && p != a) {
                room.members.put(p.name, 0);
            }
        } else if (!room.members.containsKey(a.name)) {
            return err(op, "You are not in this chat.");
        }
        room.members.put(b.name, 0);
        tell(room, a.name + " invited " + b.name + ".");
        return ok(op).put(27, room.id).put(47, room.type).put(38, room.name);
    }

    private Rec roomList(int op, String search, int page) {
        List<Store.Room> found = new ArrayList<>();
        for (Store.Room room : store.rooms.values()) {
            if (room.type == 3 && (empty(search) || room.name.toLowerCase().contains(search.trim().toLowerCase()))) {
                found.add(room);
            }
        }
        int size = 5, pages = Math.max(1, (found.size() + size - 1) / size);
        page = Math.min(Math.max(page, 1), pages);
        Rec list = ok(op).put(36, page);
        int n = 0;
        if (found.isEmpty()) {
            n = listRow(list, n, 2, empty(search) ? "No rooms yet." : "No room matches " + search + ".", null);
        }
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            Store.Room room = found.get(i);
            n = listRow(list, n, 1, room.name + " (" + room.members.size() + ")", room.name);
        }
        if (page < pages) {
            n = listRow(list, n, 3, null, "207");
        }
        if (page > 1) {
            n = listRow(list, n, 3, null, "231");
        }
        n = listRow(list, n, 3, null, "261");
        n = listRow(list, n, 3, null, "85");
        return list.put(48, n);
    }

    private static int listRow(Rec list, int i, int type, String label, String value) {
        list.put(1000 + 20 * i, type).put(1001 + 20 * i, label).put(1002 + 20 * i, value);
        return i + 1;
    }

    // ---- alerts, notices, themes

    /** Pushes an alert (121): category 1 question (answered with 903) or 2 notice. */
    void alert(Account to, int category, String body, String title, int status, String url, String key) {
        if (to == null) {
            return;
        }
        int id = ++alertIds;
        Rec r = new Rec(121).put(47, category).put(39, 1).put(51, status).put(12, body).put(3, title)
                .put(34, url != null && key == null ? 2 : 1).put(13, id).put(32, url)
                .put(35, key != null ? key : "a" + id);
        to.send(r);
    }

    private Rec alertAnswer(Account a, int op, boolean yes, String key) {
        MessengerServer.log("[alert] " + a.name + " answered " + key + ": " + (yes ? "yes" : "no"));
        return ok(op, yes ? "Thank you." : "OK.");
    }

    public synchronized void adminAlert(String user, int category, String text) {
        Account a = need(user);
        // a text starting with a URL gives an alert that opens that page
        String url = text.startsWith("http") && text.indexOf(' ') > 0 ? text.substring(0, text.indexOf(' ')) : null;
        if (a != null) {
            alert(a, category, url != null ? text.substring(url.length() + 1) : text, null, 0, url, null);
        }
    }

    public synchronized void adminNotice(String user, String url, String text) {
        Account a = need(user);
        if (a != null) {
            a.send(new Rec(122).put(4, text).put(5, url));
        }
    }

    public synchronized void adminTheme(String user, String name) {
        Account a = need(user);
        if (a != null) {
            sendTheme(a, name);
        }
    }

    /** Pushes theme (123) named in the pages' themes file; null takes the next one in turn. */
    boolean sendTheme(Account a, String name) {
        int[] t = pages.theme(name);
        if (t == null) {
            MessengerServer.log("no theme " + name);
            return false;
        }
        a.send(new Rec(123).put(1, t[0]).put(2, t[1]).put(3, t[2]).put(4, t[3]));
        return true;
    }

    private Account need(String user) {
        Account a = store.account(user);
        if (a == null || !a.online()) {
            MessengerServer.log(user + " is not online");
            return null;
        }
        return a;
    }

    static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    static String or(String a, String b) {
        return empty(a) ? b : a;
    }
}
