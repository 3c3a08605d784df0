/*
 * Stand-in server side: one connected client (a socket link or an HTTP session).
 */
package stubs.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Client - a link to one phone: socket frames go out at once, HTTP frames wait for the next poll. */
public class Client {

    public final String sid;
    /** Socket stream, or null for an HTTP session. */
    final DataOutputStream out;
    final List<Rec> queue = new ArrayList<>();
    /** Logged-in account, or null. */
    public Account account;
    long lastSeen = System.currentTimeMillis();
    boolean closed;

    Client(String sid, DataOutputStream out) {
        this.sid = sid;
        this.out = out;
    }

    /** Sends one packet: a 4-byte length and the record bytes. */
    public synchronized void send(Rec r) {
        if (closed) {
            return;
        }
        MessengerServer.log("-> " + sid + (account != null ? "/" + account.name : "") + " " + r);
        if (out == null) {
            queue.add(r);
            return;
        }
        try {
            byte[] b = r.toBytes();
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        } catch (IOException e) {
            closed = true;
        }
    }

    /** HTTP: the framed packets waiting for this session (and empties the queue). */
    synchronized byte[] drain() {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        try {
            for (Rec r : queue) {
                byte[] b = r.toBytes();
                d.writeInt(b.length);
                d.write(b);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        queue.clear();
        return bo.toByteArray();
    }
}
