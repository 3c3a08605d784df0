/*
 * Stand-in server side: a Java SE copy of the record codec of unnamed.ProfileRecord (layout in
 * the header comment of ProfileRecord), so that the stand-in server needs none of the MIDP classes.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Rec - one record/packet: a short type and ordered fields (short key, typed value). */
public class Rec {

    public static final byte BYTE = 1, SHORT = 2, INT = 3, LONG = 4, STRING = 5, BYTES = 6;

    public short type;
    final List<Short> keys = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public Rec(int type) {
        this.type = (short) type;
    }

    /** Adds or replaces a field; value is a Byte, Short, Integer, Long, String or byte[]; null is skipped. */
    public Rec put(int key, Object value) {
        if (value == null) {
            return this;
        }
        int i = keys.indexOf((short) key);
        if (i < 0) {
            keys.add((short) key);
            values.add(value);
        } else {
            values.set(i, value);
        }
        return this;
    }

    public Object get(int key) {
        int i = keys.indexOf((short) key);
        return i < 0 ? null : values.get(i);
    }

    public boolean has(int key) {
        return keys.contains((short) key);
    }

    /** The field as text (numbers in decimal, byte[] as UTF-8), or null. */
    public String str(int key) {
        Object v = get(key);
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return v == null ? null : v.toString();
    }

    /** The field as a number, or def when absent or not a number. */
    public long num(int key, long def) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? def : Long.parseLong(str(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int num(int key) {
        return (int) num(key, -1);
    }

    public byte[] bytes(int key) {
        Object v = get(key);
        return v instanceof byte[] ? (byte[]) v : v == null ? null : str(key).getBytes(StandardCharsets.UTF_8);
    }

    public int size() {
        return keys.size();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            out.writeShort(type);
            out.writeShort(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                out.writeShort(keys.get(i));
                Object v = values.get(i);
                if (v instanceof Byte) {
                    out.writeByte(BYTE);
                    out.writeInt(Byte.BYTES);
                    out.writeByte((Byte) v);
                } else if (v instanceof Short) {
                    out.writeByte(SHORT);
                    out.writeInt(Short.BYTES);
                    out.writeShort((Short) v);
                } else if (v instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt(Integer.BYTES);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(LONG);
                    out.writeInt(Long.BYTES);
                    out.writeLong((Long) v);
                } else if (v instanceof byte[]) {
                    out.writeByte(BYTES);
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                } else {
                    byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
                    out.writeByte(STRING);
                    out.writeInt(b.length);
                    out.write(b);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /** Reads exactly one record; throws on short input or an unknown value type. */
    public static Rec read(DataInputStream in) throws IOException {
        Rec r = new Rec(in.readShort());
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            short key = in.readShort();
            byte t = in.readByte();
            int len = in.readInt();
            if (len < 0) {
                throw new IOException("length " + len);
            }
            byte[] b = new byte[len];
            in.readFully(b);
            DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(b));
            Object v;
            switch (t) {
            case BYTE: v = d.readByte(); break;
            case SHORT: v = d.readShort(); break;
            case INT: v = d.readInt(); break;
            case LONG: v = d.readLong(); break;
            case STRING: v = new String(b, StandardCharsets.UTF_8); break;
            case BYTES: v = b; break;
            default: throw new IOException("value type " + t);
            }
            r.put(key, v);
        }
        return r;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("#" + type + "{");
        for (int i = 0; i < keys.size(); i++) {
            Object v = values.get(i);
            sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=')
                    .append(v instanceof byte[] ? "[" + ((byte[]) v).length + " bytes]" : v);
        }
        return sb.append('}').toString();
    }
}
