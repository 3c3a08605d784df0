/*
 * Stand-in server side: one registered user with everything the server keeps for it.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Account - a user: login, profile, contacts and groups, IM settings, photos and mail. */
public class Account {

    /** Entry - a contact of this account (user == null for a phone-book contact). */
    public static class Entry {
        public int id, group;
        public String user, name, mobile, email, address, city, country;
    }

    public final String name;
    public String password, mobile, email, displayName, fullName, address, city, country;
    public boolean activated;
    /** Activation code issued for codeMobile, or null. */
    public String code, codeMobile;
    public int presence = 99;
    public String status = "";
    public byte[] picture;
    public String pictureLink;
    /** IM account settings (record 906, keys 15..26) and the networks (im types) signed in. */
    public Rec im = new Rec(906);
    public final Set<Integer> imOn = new HashSet<>();
    public final List<byte[]> photos = new ArrayList<>();
    public final List<String> links = new ArrayList<>();
    /** Mail left while offline: {from, text}. */
    public final List<String[]> mail = new ArrayList<>();
    public final Map<Integer, String> groups = new LinkedHashMap<>();
    public final List<Entry> contacts = new ArrayList<>();
    /** Users whose invitation waits for an answer. */
    public final List<String> invites = new ArrayList<>();
    public int alertButton = 1, alertFirstBox = 1, alertSecondBox;
    public String alertKey, location;
    /** The live link, or null when offline. */
    public Client client;

    Account(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public boolean online() {
        return client != null;
    }

    /** Presence as others see it: 99 while offline. */
    public int shownPresence() {
        return client == null ? 99 : presence;
    }

    public Entry contact(int id) {
        for (Entry e : contacts) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    public Entry contactByUser(String user) {
        for (Entry e : contacts) {
            if (user != null && user.equalsIgnoreCase(e.user)) {
                return e;
            }
        }
        return null;
    }

    public int members(int group) {
        int n = 0;
        for (Entry e : contacts) {
            n += e.group == group ? 1 : 0;
        }
        return n;
    }

    public void send(Rec r) {
        Client c = client;
        if (c != null) {
            c.send(r);
        }
    }
}
