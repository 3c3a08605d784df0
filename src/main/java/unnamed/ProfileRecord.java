package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * ProfileRecord - a typed record keyed by short: the packet of the protocol, and the format of
 * the bundled resources ("l", the language tables, "default_theme") and of the stored theme.
 *
 * Byte layout shared by read() and toBytes() (big-endian, DataOutputStream):
 * <pre>
 * record := short type, short count, field[count]
 * field  := short key, byte valueType, int length, byte[length] value
 *   valueType: 1 byte, 2 short, 3 int, 4 long (value big-endian, 1/2/4/8 bytes),
 *              5 String (plain UTF-8 bytes, no length prefix of its own), 6 byte[] (raw)
 * </pre>
 * Keys are unique in a record; fields keep the order they were added in. On the socket each
 * record is sent after a 4-byte big-endian length.
 */
public class ProfileRecord {
    /** type - the record id: request/reply opcode of a packet, or e.g. 906 for IM settings. */
    public short type;
    /** fields - the Alert fields in order. */
    public Vector fields = new Vector();

    public ProfileRecord() {
    }

    public ProfileRecord(short type) {
        this.type = type;
    }

    /**
     * Reads exactly one record. Throws on a null stream, short input or an unknown value type;
     * the record is changed only when the whole record was read.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        short t = d.readShort();
        int n = d.readShort() & 0xffff;
        Vector v = new Vector();
        for (int i = 0; i < n; i++) {
            short key = d.readShort();
            byte vt = d.readByte();
            if (vt < Alert.BYTE || vt > Alert.BYTES) {
                throw new IOException();
            }
            byte[] b = new byte[d.readInt()];
            d.readFully(b);
            v.addElement(new Alert(key, vt, b));
        }
        type = t;
        fields = v;
    }

    /** toBytes - the record in the layout read() accepts. */
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        try {
            d.writeShort(type);
            d.writeShort(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                Alert a = (Alert) fields.elementAt(i);
                d.writeShort(a.key);
                d.writeByte(a.type);
                d.writeInt(a.data.length);
                d.write(a.data);
            }
        } catch (IOException e) {
        }
        return bos.toByteArray();
    }

    /** get - the field with this key, or null. */
    public Alert get(short key) {
        for (int i = 0; i < fields.size(); i++) {
            Alert a = (Alert) fields.elementAt(i);
            if (a.key == key) {
                return a;
            }
        }
        return null;
    }

    /** getString - the value of a field as text, or null when the key is absent. */
    public String getString(short key) {
        Alert a = get(key);
        return a == null ? null : a.getString();
    }

    /** getInt - a number field (or a String holding one), or def when absent or no number. */
    public int getInt(short key, int def) {
        Alert a = get(key);
        try {
            return a == null ? def : (int) a.getLong();
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** getBytes - the raw value bytes of a field, or null. */
    public byte[] getBytes(short key) {
        Alert a = get(key);
        return a == null ? null : a.data;
    }

    /** add - adds a field; a field with the same key is replaced in its place. */
    public void add(Alert field) {
        for (int i = 0; i < fields.size(); i++) {
            if (((Alert) fields.elementAt(i)).key == field.key) {
                fields.setElementAt(field, i);
                return;
            }
        }
        fields.addElement(field);
    }

    /** size - the number of fields. */
    public int size() {
        return fields.size();
    }
}
