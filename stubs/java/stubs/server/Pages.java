/*
 * Stand-in server side: the browser pages (format of unnamed.ChatController, request 998), the
 * portal URL of each page kind, form help texts, themes, the portal grid, and the images served
 * by HTTP GET. Page files come from the pages directory (stubs/pages); in them {base} is the
 * server's HTTP address, {user} the reader and {cmd} the app's command scheme (-Dstub.scheme;
 * lines with {cmd} are left out while it is not set).
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Pages - everything the server shows through its HTTP address. */
public class Pages {

    /** Page names by portal kind 1..16 (requestPage / request 902). */
    static final String[] KINDS = { null, "home", "profile", "gallery", "groups", "mail", "top", "shop", "games",
            "news", "presence", "contact", "friends", "myprofile", "rooms", "settings", "about" };

    final String base;
    final File dir;
    final String cmd = System.getProperty("stub.scheme");
    Protocol protocol;
    private int nextTheme;

    public Pages(String dir, String base) {
        this.dir = new File(dir);
        this.base = base;
    }

    /** The URL of a page kind; the client appends its suffix (a query or a user name). */
    public String urlOf(int kind) {
        if (kind < 1 || kind >= KINDS.length) {
            return null;
        }
        // the top page that a chat asks for (kind 6) offers its pictures to send into that chat
        return base + "page/" + KINDS[kind] + (kind == 2 ? "?u=" : kind == 6 ? "?send=1&" : "?");
    }

    String read(String name) {
        File f = new File(dir, name);
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** A page file with its placeholders filled in. */
    String template(String name, Account a) {
        String s = read(name + ".txt");
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : s.split("\n")) {
            if (line.contains("{cmd}") && cmd == null) {
                continue;
            }
            sb.append(line.replace("{base}", base).replace("{user}", a == null ? "" : a.name)
                    .replace("{cmd}", cmd == null ? "" : cmd)).append('\n');
        }
        return sb.toString();
    }

    /** Help text of form n (request 901): the section "#n" of forms.txt. */
    public String formHelp(int n) {
        String s = read("forms.txt");
        if (s != null) {
            for (String part : s.split("(?m)^#")) {
                if (part.startsWith(n + "\n")) {
                    return part.substring(part.indexOf('\n') + 1).trim();
                }
            }
        }
        return "No help for this form.";
    }

    /** Theme {background, frame, text, highlight} by name from themes.txt; null name = the next one. */
    public int[] theme(String name) {
        String s = read("themes.txt");
        List<String[]> all = new ArrayList<>();
        for (String line : s == null ? new String[0] : s.split("\n")) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 5 && !w[0].startsWith("#")) {
                all.add(w);
            }
        }
        for (int i = 0; i < all.size(); i++) {
            if (name == null ? i == nextTheme % all.size() : all.get(i)[0].equals(name)) {
                nextTheme = i + 1;
                String[] w = all.get(i);
                return new int[] { hex(w[1]), hex(w[2]), hex(w[3]), hex(w[4]) };
            }
        }
        return null;
    }

    private static int hex(String s) {
        return Integer.parseInt(s.replace("#", ""), 16);
    }

    /** The portal grid: rows "image|label|url" of grid.txt. */
    public List<String[]> grid(Account a) {
        List<String[]> cells = new ArrayList<>();
        String s = template("grid", a);
        for (String line : s == null ? new String[0] : s.split("\n")) {
            String[] w = line.split("\\|", 3);
            if (w.length == 3 && !line.startsWith("#")) {
                cells.add(w);
            }
        }
        return cells;
    }

    // ---- pages (request 998)

    static Map<String, String> query(String q, Map<String, String> into) {
        if (q != null) {
            for (String p : q.split("&")) {
                int i = p.indexOf('=');
                try {
                    if (i > 0) {
                        into.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                    }
                } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                    into.put(p.substring(0, i), p.substring(i + 1));
                }
            }
        }
        return into;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {title, page text} for url with post data. */
    public String[] page(Account a, String url, String post) {
        url = url == null ? "" : url.trim();
        if (url.startsWith(base)) {
            url = url.substring(base.length());
        } else if (url.startsWith("http")) {
            return new String[] { "Outside link", build(null, "Outside link", "X|This server shows only its own pages.") + footer(true) };
        }
        url = url.startsWith("/") ? url.substring(1) : url;
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q);
        Map<String, String> p = query(q < 0 ? null : url.substring(q + 1), new HashMap<>());
        query(post, p);
        String name = path.startsWith("page/") ? path.substring(5) : path;
        String s = a == null ? null : data(a, name, p);
        // page files list no RIGHT menu: the app shows its back soft key instead
        boolean right = s != null;
        if (s == null) {
            s = template(name.isEmpty() ? "home" : name, a);
        }
        if (s == null) {
            s = "T|Not found\nX|There is no page " + name + ".\n";
        }
        int t = s.startsWith("T|") ? s.indexOf('\n') : -1;
        return new String[] { t > 0 ? s.substring(2, t) : name, s + footer(right) };
    }

    private String footer(boolean right) {
        return "M|LEFT|Portal\nS|-1|Home|" + base + "page/home?\nS|-1|Rooms|" + base + "page/rooms?\n"
                + (right ? "M|RIGHT|More\nS|-1|Help|" + base + "page/help?\nS|-1|About|" + base + "page/about?\n" : "")
                + "H|NUM|0|" + base + "page/home?\n";
    }

    private String build(StringBuilder sb, String title, String text) {
        return "T|" + title + "\n" + (sb != null ? sb : "") + (text != null ? text + "\n" : "");
    }

    private String link(String label, String url) {
        return "L|0|" + label + "|" + base + url + "\n";
    }

    private String command(String label, String call) {
        return cmd == null ? "" : "L|0|" + label + "|" + cmd + call + "\n";
    }

    /** Pages made from the server's own data; null for a page file. */
    private String data(Account a, String name, Map<String, String> p) {
        Store store = protocol.store;
        StringBuilder sb = new StringBuilder();
        switch (name) {
        case "home":
            if ("8".equals(p.get("pagetype"))) {
                sb.append("X|Pick a picture for your display picture.\n");
                pictures(sb, a, true);
                return build(sb, "Display picture", null);
            }
            if (p.containsKey("username")) {
                return profile(a, store.account(p.get("username")), sb);
            }
            return null;
        case "profile":
            return profile(a, store.account(p.get("u")), sb);
        case "myprofile":
            if (p.containsKey("f") && p.containsKey("v")) {
                String v = p.get("v").trim();
                switch (p.get("f")) {
                case "dn": a.displayName = v; break;
                case "fn": a.fullName = v; break;
                case "city": a.city = v; break;
                default: a.country = v; break;
                }
                sb.append("X|Saved.\n");
            }
            sb.append("I|Display name|v|").append(base).append("page/myprofile?f=dn|").append(or(a.displayName)).append('\n');
            sb.append("I|Full name|v|").append(base).append("page/myprofile?f=fn|").append(or(a.fullName)).append('\n');
            sb.append("I|City|v|").append(base).append("page/myprofile?f=city|").append(or(a.city)).append('\n');
            sb.append("I|Country|v|").append(base).append("page/myprofile?f=country|").append(or(a.country)).append('\n');
            sb.append(link("My gallery", "page/gallery?"));
            return build(sb, "My profile", null);
        case "gallery": {
            Account who = p.containsKey("u") ? store.account(p.get("u")) : a;
            if (who == null) {
                return build(null, "Gallery", "X|No such user.");
            }
            sb.append("X|").append(who.photos.size()).append(" photo(s) of ").append(who.name).append('\n');
            pictures(sb, who, false);
            if (who == a) {
                sb.append("L|3|Upload a photo|").append(base).append("page/gallery?\n");
                sb.append(command("Set display picture", "setDisplayPicture()"));
            }
            return build(sb, "Gallery", null);
        }
        case "top":
            sb.append("X|Pictures of all users.\n");
            for (Account b : store.accounts.values()) {
                pictures(sb, b, "1".equals(p.get("send")));
            }
            return build(sb, "Top pictures", null);
        case "groups":
            for (Map.Entry<Integer, String> g : a.groups.entrySet()) {
                sb.append("X|").append(g.getValue()).append(" (").append(a.members(g.getKey())).append(")\n");
                for (Account.Entry e : a.contacts) {
                    if (e.group == g.getKey()) {
                        sb.append(e.user != null ? "L|0|" + e.name + "|" + base + "page/profile?u=" + e.user + "\n"
                                : "X|  " + e.name + " " + or(e.mobile) + "\n");
                    }
                }
            }
            return build(sb, "My groups", null);
        case "mail":
            if ("1".equals(p.get("clear"))) {
                a.mail.clear();
            }
            for (String[] m : a.mail) {
                sb.append("X|").append(m[0]).append(": ").append(m[1]).append('\n');
            }
            sb.append(a.mail.isEmpty() ? "X|No messages.\n" : link("Delete all", "page/mail?clear=1"));
            return build(sb, "Mail", null);
        case "presence":
        case "contact": {
            Account.Entry e = a.contact(num(p.get("cid")));
            if (e == null) {
                return build(null, "Contact", "X|No such contact.");
            }
            Account b = store.account(e.user);
            sb.append("X|").append(e.name).append(e.user != null ? " (" + e.user + ")" : "").append('\n');
            sb.append("X|Presence: ").append(presence(b == null ? 99 : b.shownPresence())).append('\n');
            if (b != null && !b.status.isEmpty()) {
                sb.append("X|Status: ").append(b.status).append('\n');
            }
            if (name.equals("contact")) {
                for (String f : new String[] { e.mobile, e.email, e.address, e.city, e.country }) {
                    sb.append(f != null ? "X|" + f + "\n" : "");
                }
                if (e.mobile != null) {
                    sb.append(command("Call", "call(" + e.mobile + ")")).append(command("SMS", "sms(" + e.mobile + ")"));
                }
            }
            return build(sb, name.equals("contact") ? "Contact" : "Presence", null);
        }
        case "friends":
            sb.append("X|Online now:\n");
            for (Account b : store.accounts.values()) {
                if (b.online() && b != a) {
                    sb.append(link(b.name + " - " + presence(b.presence), "page/profile?u=" + b.name));
                }
            }
            return build(sb, "Friends", null);
        case "rooms": {
            String find = p.get("q");
            sb.append("I|Search rooms|q|").append(base).append("page/rooms?\n");
            for (Store.Room r : store.rooms.values()) {
                if (r.type == 3 && (find == null || r.name.toLowerCase().contains(find.toLowerCase()))) {
                    sb.append(cmd != null ? command(r.name + " (" + r.members.size() + ")", "joinChatroom(" + r.name + ")")
                            : "X|" + r.name + " (" + r.members.size() + ")\n");
                }
            }
            return build(sb, "Chat rooms", null);
        }
        case "settings":
            sb.append(link("Notification settings", "page/alerts?")).append(command("Update status", "updateStatus()"));
            String s = read("themes.txt");
            for (String line : s == null ? new String[0] : s.split("\n")) {
                if (!line.startsWith("#") && line.trim().length() > 0) {
                    String t = line.trim().split("\\s+")[0];
                    sb.append(link("Theme " + t, "page/theme?n=" + t));
                }
            }
            return build(sb, "Settings", null);
        case "alerts":
            a.send(new Rec(126).put(35, a.alertKey).put(3, "Notifications").put(2, "Tell me about:")
                    .put(39, a.alertFirstBox).put(40, a.alertSecondBox));
            return build(null, "Settings", "X|The notification settings are open.");
        case "theme":
            return build(null, "Theme", protocol.sendTheme(a, p.get("n")) ? "X|The theme is sent; it is used at the next start."
                    : "X|No such theme.");
        default:
            return null;
        }
    }

    private String profile(Account a, Account b, StringBuilder sb) {
        if (b == null) {
            return build(null, "Profile", "X|No such user.");
        }
        sb.append("P|").append(base).append("img/u/").append(b.name).append("?w=64&h=64\n");
        sb.append("X|").append(b.displayName != null ? b.displayName : b.name).append(" (").append(b.name).append(")\n");
        sb.append("X|").append(presence(b.shownPresence())).append(b.status.isEmpty() ? "" : " - " + b.status).append('\n');
        for (String f : new String[] { b.fullName, b.city, b.country }) {
            sb.append(f != null ? "X|" + f + "\n" : "");
        }
        sb.append(link("Gallery (" + b.photos.size() + ")", "page/gallery?u=" + b.name));
        if (b != a) {
            sb.append(command("Private chat", "privateChat(" + b.name + ")"));
            if (a.contactByUser(b.name) == null) {
                sb.append(command("Add as contact", "inviteFriend(" + b.name + ")"));
            }
        }
        return build(sb, b.name, null);
    }

    /** Photos and picture links of b; send = links of kind 2 (send into a chat / set as picture). */
    private void pictures(StringBuilder sb, Account b, boolean send) {
        for (int i = 0; i < b.photos.size(); i++) {
            String url = base + "img/p/" + b.name + "/" + i;
            sb.append("P|").append(url).append("?w=64&h=64\n");
            if (send) {
                sb.append("L|2|").append(b.name).append(" photo ").append(i + 1).append('|').append(url).append('\n');
            }
        }
        for (String link : b.links) {
            sb.append(send ? "L|2|" + link + "|" + link + "\n" : "X|" + link + "\n");
        }
    }

    static String presence(int p) {
        return p == 1 ? "online" : p == 4 ? "away" : p == 3 ? "busy" : "offline";
    }

    private static String or(String s) {
        return s == null ? "" : s;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- images and files (HTTP GET)

    /** img/u/<user>, img/p/<user>/<n>, img/<name>, or any other file of the pages directory. */
    public byte[] file(String path, String q) {
        Map<String, String> p = query(q, new HashMap<>());
        synchronized (protocol) {
            String[] w = path.split("/");
            if (w.length >= 3 && w[0].equals("img") && (w[1].equals("u") || w[1].equals("p"))) {
                Account b = protocol.store.account(w[2]);
                if (b == null) {
                    return null;
                }
                if (w[1].equals("p")) {
                    int i = w.length > 3 ? num(w[3]) : -1;
                    return i >= 0 && i < b.photos.size() ? b.photos.get(i) : null;
                }
                if (b.picture != null) {
                    return b.picture;
                }
                if (b.pictureLink != null && b.pictureLink.startsWith(base) && !b.pictureLink.contains("img/u/")) {
                    int at = b.pictureLink.indexOf('?');
                    return file(b.pictureLink.substring(base.length(), at < 0 ? b.pictureLink.length() : at), null);
                }
                return image(b.name, p);
            }
        }
        File f = new File(dir, path.startsWith("img/") ? path.substring(4) : path);
        try {
            if (f.isFile() && f.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                return Files.readAllBytes(f.toPath());
            }
        } catch (IOException e) {
            return null;
        }
        return path.startsWith("img/") ? image(path.substring(4), p) : null;
    }

    /** A plain PNG for a name: a square of a colour made from the name, with its first letter. */
    static byte[] image(String name, Map<String, String> p) {
        int w = Math.min(Math.max(num(p.getOrDefault("w", "48")), 8), 320);
        int h = Math.min(Math.max(num(p.getOrDefault("h", "48")), 8), 320);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x404040 | (name.hashCode() & 0xbfbfbf)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), w / 2 - 4, h / 2 + 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
