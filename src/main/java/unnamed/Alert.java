package unnamed;

/**
 * Alert - one typed field of a ProfileRecord: a 16-bit key and its value bytes.
 * Numbers are kept big-endian, Strings as UTF-8 (see ProfileRecord for the layout).
 */
public class Alert {
    public static final byte BYTE = 1;
    public static final byte SHORT = 2;
    public static final byte INT = 3;
    public static final byte LONG = 4;
    public static final byte STRING = 5;
    public static final byte BYTES = 6;

    public short key;
    public byte type;
    public byte[] data;

    public Alert(short key, byte type, byte[] data) {
        this.key = key;
        this.type = type;
        this.data = data;
    }

    public Alert(short key, String value) {
        this(key, STRING, utf8(value));
    }

    public Alert(short key, byte value) {
        this(key, BYTE, new byte[] {value});
    }

    public Alert(short key, short value) {
        this(key, SHORT, number(value, 2));
    }

    public Alert(short key, int value) {
        this(key, INT, number(value, 4));
    }

    public Alert(short key, long value) {
        this(key, LONG, number(value, 8));
    }

    public Alert(short key, byte[] value) {
        this(key, BYTES, value);
    }

    /** getLong - a number field of any width (a String field is parsed as decimal). */
    public long getLong() {
        if (type == STRING) {
            return Long.parseLong(getString().trim());
        }
        long v = data.length > 0 ? data[0] : 0;
        for (int i = 1; i < data.length; i++) {
            v = (v << 8) | (data[i] & 0xff);
        }
        return v;
    }

    /** getString - the value as text: Strings and byte arrays decoded, numbers in decimal. */
    public String getString() {
        if (type == STRING || type == BYTES) {
            try {
                return new String(data, "UTF-8");
            } catch (Exception e) {
                return new String(data);
            }
        }
        return String.valueOf(getLong());
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    static byte[] number(long v, int n) {
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            b[i] = (byte) v;
            v >>= 8;
        }
        return b;
    }
}
