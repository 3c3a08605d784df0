package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Alert;
import unnamed.ProfileRecord;

/**
 * StringResources - the loaded language's strings by id, the theme colours, placeholder images,
 * URL helpers and the platform feature tests.
 *
 * The language table is MainCanvas.languageTable: a ProfileRecord whose String field with key
 * id is string id. Templates for format() hold the slot "{0}".
 * The theme is a ProfileRecord of int colours (0xRRGGBB): key 1 background, key 2 frame,
 * key 3 text, key 4 highlight.
 */
public class StringResources {
    /** theme - the theme record; loaded on first use with MainCanvas.loadSavedTheme(false). */
    public static ProfileRecord theme;
    private static boolean themeLoaded;
    private static ProfileRecord table;
    private static Hashtable strings;
    private static Hashtable images = new Hashtable();

    /** get - string id of the loaded language, or null while no language is loaded. */
    public static synchronized String get(int id) {
        ProfileRecord p = MainCanvas.languageTable;
        if (p == null) {
            return null;
        }
        if (p != table) {
            // The strings are decoded once per loaded table, so each id gives the same String.
            Hashtable h = new Hashtable();
            for (int i = 0; i < p.size(); i++) {
                short key = ((Alert) p.fields.elementAt(i)).key;
                h.put(new Integer(key), p.getString(key));
            }
            strings = h;
            table = p;
        }
        return (String) strings.get(new Integer(id));
    }

    /** format - the template with its slot "{0}" replaced by arg (null gives ""). */
    public static String format(String template, String arg) {
        if (template == null) {
            return arg;
        }
        int i = template.indexOf("{0}");
        if (i < 0) {
            return template;
        }
        return new StringBuffer(template.substring(0, i)).append(arg == null ? "" : arg)
                .append(template.substring(i + 3)).toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasItems(Vector v) {
        return v != null && v.size() > 0;
    }

    /** supportsVideoCapture - the platform can capture video (camera snapshots). */
    public static boolean supportsVideoCapture() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    /** supportsFileApi - the FileConnection API is present (photos from files). */
    public static boolean supportsFileApi() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** getColor - a theme colour by key; 0 when the theme or the key is missing. */
    public static int getColor(int key) {
        if (theme == null && !themeLoaded) {
            themeLoaded = true;
            theme = MainCanvas.loadSavedTheme(false);
        }
        return theme == null ? 0 : theme.getInt((short) key, 0);
    }

    /**
     * drawFrame - a border of width style in the frame colour; the clip is then narrowed to the
     * inside, so a following fillBackground and the content stay within the frame.
     */
    public static void drawFrame(Graphics g, int x, int y, int style, int w, int h) {
        g.setColor(getColor(2));
        for (int i = 0; i < style; i++) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        g.clipRect(x + style, y + style, w - 2 * style, h - 2 * style);
    }

    /** fillBackground - fills the area with the theme background. */
    public static void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(getColor(1));
        g.fillRect(x, y, w, h);
    }

    /**
     * getImage - the image with this id: a transparent placeholder, 120x24 for the icon strip 129
     * (12x12 cells), 12x12 otherwise.
     */
    public static synchronized Image getImage(int id) {
        Integer k = new Integer(id);
        Image img = (Image) images.get(k);
        if (img == null) {
            int w = id == 129 ? 120 : 12;
            int h = id == 129 ? 24 : 12;
            img = Image.createRGBImage(new int[w * h], w, h, true);
            images.put(k, img);
        }
        return img;
    }

    /** resolveUrl - url made absolute against base; url itself when base is null or url absolute. */
    public static String resolveUrl(String url, String base) {
        int c = url.indexOf("://");
        if (base == null || c > 0 && url.lastIndexOf('/', c) < 0 && url.lastIndexOf('?', c) < 0) {
            return url;
        }
        int host = hostEnd(base);
        if (url.startsWith("//")) {
            return base.substring(0, base.indexOf(':') + 1) + url;
        }
        if (url.startsWith("/")) {
            return base.substring(0, host) + url;
        }
        int q = base.indexOf('?', host);
        String path = q < 0 ? base : base.substring(0, q);
        if (url.startsWith("?")) {
            return path + url;
        }
        int slash = path.lastIndexOf('/');
        return (slash < host ? path + "/" : path.substring(0, slash + 1)) + url;
    }

    /**
     * normalize - the canonical page URL: trimmed, without "#fragment", "http://" added when no
     * scheme is given, scheme and host in lower case, "/" as the path of a bare host.
     */
    public static String normalize(String url) {
        url = url.trim();
        int i = url.indexOf('#');
        if (i >= 0) {
            url = url.substring(0, i);
        }
        if (url.indexOf("://") < 0) {
            url = "http://" + url;
        }
        i = hostEnd(url);
        String rest = url.substring(i);
        if (!rest.startsWith("/")) {
            rest = "/" + rest;
        }
        return url.substring(0, i).toLowerCase() + rest;
    }

    /** hostEnd - index just after scheme://host[:port] of an absolute URL. */
    private static int hostEnd(String url) {
        int s = url.indexOf("://") + 3;
        int e = url.length();
        int slash = url.indexOf('/', s);
        int q = url.indexOf('?', s);
        if (slash >= 0) {
            e = slash;
        }
        if (q >= 0 && q < e) {
            e = q;
        }
        return e;
    }
}
