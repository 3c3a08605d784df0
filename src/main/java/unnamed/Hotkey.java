package unnamed;

/** Hotkey - a key binding of a browser page: the digit key and the url it opens. */
public class Hotkey {
    /** A decimal digit "0".."9" (NUM bindings); unused for FIRE. */
    public String key;
    public String url;

    public Hotkey(String key, String url) {
        this.key = key;
        this.url = url;
    }
}
