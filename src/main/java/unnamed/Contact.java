package unnamed;

/**
 * Contact - one row of the contact list: a group header (type 0), a contact (1), the portal link
 * (6) or the user's own status row (8). Filled by the network through setField and the public
 * int fields.
 */
public class Contact {
    /** Row type: 0 group, 1 contact, 6 link, 8 own status. */
    public int type;
    /** Server contact id; on a group row the group id. */
    public int id;
    /** Group of a contact; the group's own id on a group row. */
    public int groupId;
    /** Overall presence: 1 online, 4 away, 3 busy, 99 offline. */
    public int presence;
    /** Status on the native network; 99 = offline. */
    public int status;
    /** Contacts in a group (group rows; counted by the list). */
    public int memberCount;
    /** Group row open. */
    public boolean expanded;
    public String userName;
    public String displayName;
    public String fullName;
    public String mobile;
    public String email;
    public String address;
    public String city;
    public String country;
    /** Name of a group row. */
    public String groupName;
    /** The contact's own status message. */
    public String statusText;
    /** Address and status of the person on each IM network (1, 4, 6, 8, 5). */
    public String mainAddress;
    public int mainStatus = 99;
    public String im4Address;
    public int im4Status = 99;
    public String im6Address;
    public int im6Status = 99;
    public String im8Address;
    public int im8Status = 99;
    public String im5Address;
    public int im5Status = 99;

    /** A row shown as name, of the given type, presence and id. */
    public Contact(String name, int type, int presence, int id) {
        this.displayName = name;
        this.type = type;
        this.presence = presence;
        this.status = presence;
        this.id = id;
        if (type == 0) {
            this.groupName = name;
            this.groupId = id;
        }
    }

    /** setField - sets a text field by key: 1 mobile, 57 user name. */
    public void setField(int key, String value) {
        if (key == 1) {
            mobile = value;
        } else if (key == 57) {
            userName = value;
        }
    }

    /** getAddress - the address on IM network imType, or null. */
    public String getAddress(int imType) {
        switch (imType) {
        case 1:
            return mainAddress;
        case 4:
            return im4Address;
        case 5:
            return im5Address;
        case 6:
            return im6Address;
        case 8:
            return im8Address;
        default:
            return null;
        }
    }

    /** getLabel - the name to show: display name, full name, user name, mobile, or "". */
    public String getLabel() {
        if (type == 0) {
            return groupName == null ? "" : groupName;
        }
        String s = displayName;
        if (s == null || s.length() == 0) {
            s = fullName;
        }
        if (s == null || s.length() == 0) {
            s = userName;
        }
        if (s == null || s.length() == 0) {
            s = mobile;
        }
        return s == null ? "" : s;
    }
}
