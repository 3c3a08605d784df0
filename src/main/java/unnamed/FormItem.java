package unnamed;

/**
 * FormItem - one row of a form (AlertDialog): a text field, checkbox, dropdown, button, link or
 * a line of read-only text. The form reads and writes it through its accessors by row index.
 */
public class FormItem {
    /** Row types as AlertDialog.getType returns them. */
    public static final int TEXT = 0;
    public static final int PASSWORD = 1;
    /** Read-only text; it never takes the focus. An empty one is a spacer. */
    public static final int STATIC = 2;
    /** Field filled by the contact picker, with a value and a separate display text. */
    public static final int PICKER = 3;
    public static final int BUTTON = 5;
    public static final int CHECK = 6;
    public static final int PHONE = 9;
    public static final int LINK = 10;
    public static final int DROPDOWN = 12;
    /** Text field for a user id or address. */
    public static final int ID = 16;

    public int type;
    /** name - the label: field title, button, link or checkbox text, or the read-only text. */
    public String name;
    /** value - the submitted value; a checkbox's option text. */
    public String value;
    /** displayValue - the text shown instead of value, when set. */
    public String displayValue;
    /** checked - a checkbox is ticked; a dropdown is open. */
    public boolean checked;
    /** selected - a dropdown's current option, -1 for none. */
    public int selected = -1;
    /** options - a dropdown's options: label shown, value submitted. */
    public Choice[] options;
    /** The option selected when the dropdown was opened; a cancel returns to it. */
    int opened = -1;

    public FormItem(int type, String name, String value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    /** focusable - every row but read-only text can take the focus. */
    public boolean focusable() {
        return type != STATIC;
    }

    /** The text the row shows in its field box. */
    String shown() {
        if (type == DROPDOWN) {
            return selected >= 0 ? options[selected].label : displayValue;
        }
        String s = displayValue != null ? displayValue : value;
        if (type == PASSWORD && s != null) {
            StringBuffer b = new StringBuffer();
            for (int i = s.length(); i > 0; i--) {
                b.append('*');
            }
            return b.toString();
        }
        return s;
    }
}
