/*
 * Stand-in server side: the data the server keeps in memory (accounts, rooms and group chats).
 */
package stubs.server;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Store - all server state; guarded by the Protocol lock. */
public class Store {

    /** Room - a chat room (type 3) or a group chat (type 2). role bit 0 = muted, bit 1 = owner. */
    public static class Room {
        public final String id, name;
        public final int type;
        public final Map<String, Integer> members = new LinkedHashMap<>();
        public final Set<String> banned = new HashSet<>();

        Room(String id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    public final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Rooms by lower-case name, group chats by chat id. */
    public final Map<String, Room> rooms = new TreeMap<>();
    public final Set<String> formKeys = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    public int id() {
        return nextId++;
    }

    public String token(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    public Account account(String name) {
        return name == null ? null : accounts.get(name.trim());
    }

    /** The account not yet activated whose code went to this mobile, or null. */
    public Account waitingFor(String mobile) {
        for (Account a : accounts.values()) {
            if (!a.activated && mobile != null && mobile.trim().equals(a.codeMobile)) {
                return a;
            }
        }
        return null;
    }

    public Account create(String name, String password) {
        Account a = new Account(name, password);
        a.groups.put(id(), "Contacts");
        accounts.put(name, a);
        return a;
    }

    public Room room(String id) {
        return id == null ? null : rooms.get(id.toLowerCase());
    }

    public Room newRoom(String name, int type) {
        Room r = new Room(type == 3 ? name : "chat" + id(), name, type);
        rooms.put(r.id.toLowerCase(), r);
        return r;
    }
}
