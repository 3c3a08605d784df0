package unnamed;

/**
 * CommandAction - one row of the room list (Clock). Type 1 is a room: value is its name, to
 * join. Type 2 is an information line. Type 3 is a command: value is the UI string that names
 * it (195 restart, 261 search, 85 create, 207 next page, 231 previous page, 306 clear).
 */
public class CommandAction {
    public int type;
    /** label - the text the row shows. */
    public String label;
    public String value;

    public CommandAction(int type, String label, String value) {
        this.type = type;
        this.label = label;
        this.value = value;
    }
}
