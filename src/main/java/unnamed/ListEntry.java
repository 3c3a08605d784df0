package unnamed;

/**
 * ListEntry - one tab of the Board. Types: 1 contacts, 2 grid, 8 room list, 7 page, and the
 * chat tabs 3 (private chat), 4 (group chat), 5 (chat room), 6 (private chat on another IM
 * network), which hold their conversation in account.
 */
public class ListEntry {
    public int type;
    /** account - the chat of a chat tab; null for the other tabs. */
    public Account account;
    /** marked - the tab is marked (new content); the Board blinks the mark. */
    public boolean marked;

    public ListEntry(int type, Account account) {
        this.type = type;
        this.account = account;
    }

    public void setMarked(boolean on) {
        marked = on;
    }
}
