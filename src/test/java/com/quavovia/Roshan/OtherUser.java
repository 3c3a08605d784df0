package com.quavovia.Roshan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import stubs.server.Rec;

/**
 * OtherUser - test helper: the second user of a job, a plain protocol client on the stand-in
 * server's socket (one emulator runs per JVM).
 */
public class OtherUser {
    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    /** Registers the account (when new) and logs it in. */
    public OtherUser(String user, String password) throws Exception {
        socket = new Socket("127.0.0.1", Phone.port);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        call(new Rec(2));
        String key = call(new Rec(5)).str(2);
        call(new Rec(4).put(10, user).put(11, password).put(35, key));
        Rec login = call(new Rec(3).put(10, user).put(11, password).put(41, 1));
        if (login.num(1) != 0) {
            throw new AssertionError("login of " + user + ": " + login);
        }
    }

    public void send(Rec r) throws Exception {
        byte[] b = r.toBytes();
        synchronized (out) {
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }
    }

    /** The next packet of that opcode; others are skipped. */
    public Rec next(int op) throws Exception {
        while (true) {
            in.readInt();
            Rec r = Rec.read(in);
            if (r.type == op) {
                return r;
            }
        }
    }

    /** Sends the request and returns its reply. */
    public Rec call(Rec r) throws Exception {
        send(r);
        return next(r.type);
    }

    /** Activates the account (201, then 204) with the code the in-process stand-in gateway sent. */
    public OtherUser activate() throws Exception {
        call(new Rec(201).put(37, "5550100"));
        java.lang.reflect.Field p = stubs.server.MessengerServer.class.getDeclaredField("protocol");
        p.setAccessible(true);
        java.lang.reflect.Field g = p.getType().getDeclaredField("gateway");
        g.setAccessible(true);
        java.util.List sent = ((stubs.server.Gateway) g.get(p.get(null))).sent;
        String sms = (String) sent.get(sent.size() - 1);
        if (call(new Rec(204).put(12, sms.substring(sms.lastIndexOf(' ') + 1))).num(1) != 0) {
            throw new AssertionError("activation failed: " + sms);
        }
        return this;
    }

    public void close() throws Exception {
        socket.close();
    }
}
