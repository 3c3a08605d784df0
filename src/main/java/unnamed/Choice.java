package unnamed;

/** Choice - one row of a menu, a menu extra, or an item of a page's side menu. */
public class Choice {
    public int icon = -1;
    public String label;
    /** 1 = normal, 2 = disabled (drawn grey, cannot be acted on). */
    public byte state = 1;
    /** Right-hand text, such as "*" or an on/off word; may change while the menu is open. */
    public String value;
    public int id = -1;
    public boolean hasSubmenu;
    /** Key hint drawn at the right, such as "#". */
    public String shortcut;
    /** A separator is drawn after this row. */
    public boolean groupEnd;
    public String url;
    /** Requested index of a menu extra. */
    public int position;

    /** A menu row as addItem and insertItem build it. */
    public Choice(int icon, String label, byte state, String value, int id, boolean hasSubmenu, String shortcut, boolean groupEnd) {
        this.icon = icon;
        this.label = label;
        this.state = state;
        this.value = value;
        this.id = id;
        this.hasSubmenu = hasSubmenu;
        this.shortcut = shortcut;
        this.groupEnd = groupEnd;
    }

    /** A link row or menu extra: id, label, url and requested position. */
    public Choice(int id, String label, String url, int position) {
        this.id = id;
        this.label = label;
        this.url = url;
        this.position = position;
    }
}
