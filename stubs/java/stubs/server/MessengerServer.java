/*
 * Stand-in for the messenger server the client talks to. Runs on this machine only
 * (127.0.0.1): socket transport (default port 7070) and HTTP transport (default port 7071).
 * Settings: args [socketPort [httpPort [pagesDir]]] or -Dstub.port, -Dstub.httpPort, -Dstub.pages,
 * -Dstub.sms (gateway log file), -Dstub.timeout (seconds an HTTP session may stay unpolled).
 * Admin lines on stdin: alert <user> <category> [url] <text> | notice <user> <url> <text> | theme <user> [name]
 * | quit
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** MessengerServer - main class: the two transports, the session table and the admin input. */
public class MessengerServer {

    static final InetAddress LOCAL = address();
    static final Map<String, Client> sessions = new ConcurrentHashMap<>();
    static final AtomicInteger nextSid = new AtomicInteger(1);
    static Protocol protocol;
    static volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(arg(args, 0, "stub.port", "7070")), Integer.parseInt(arg(args, 1, "stub.httpPort", "7071")),
                arg(args, 2, "stub.pages", "stubs/pages"));
        admin(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
        if (running) {
            log("stdin closed: no admin input; the server keeps running until it is killed");
            Thread.currentThread().join();
        }
        System.exit(0);
    }

    /** Listens on both transports and returns. */
    public static void start(int port, int httpPort, String pages) throws Exception {
        long timeout = Long.parseLong(System.getProperty("stub.timeout", "60")) * 1000;
        protocol = new Protocol(new Store(), new Pages(pages, "http://127.0.0.1:" + httpPort + "/"),
                new Gateway(System.getProperty("stub.sms")));

        ServerSocket ss = new ServerSocket(port, 50, LOCAL);
        Thread t = new Thread(() -> acceptLoop(ss), "socket");
        t.setDaemon(true);
        t.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, httpPort), 50);
        http.createContext("/", MessengerServer::http);
        http.start();

        Thread sweeper = new Thread(() -> sweep(timeout), "sweeper");
        sweeper.setDaemon(true);
        sweeper.start();
        log("listening on 127.0.0.1:" + port + " (socket) and http://127.0.0.1:" + httpPort + "/");
    }

    private static InetAddress address() {
        try {
            return InetAddress.getByName("127.0.0.1");
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String arg(String[] args, int i, String prop, String def) {
        return args.length > i ? args[i] : System.getProperty(prop, def);
    }

    static synchronized void log(String s) {
        System.out.println(s);
    }

    static Client newClient(DataOutputStream out) {
        Client c = new Client(Integer.toString(nextSid.getAndIncrement(), 36) + Long.toString(System.nanoTime() & 0xfffff, 36), out);
        sessions.put(c.sid, c);
        return c;
    }

    /** The link to c is gone (closed socket, unpolled HTTP session or log out). */
    static void drop(Client c) {
        if (sessions.remove(c.sid) != null) {
            c.closed = true;
            protocol.lost(c);
        }
    }

    // ---- socket transport: one thread per link, 4-byte length + record, both directions

    private static void acceptLoop(ServerSocket ss) {
        while (running) {
            try {
                Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s), "link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (ss.isClosed()) {
                    return;
                }
            }
        }
    }

    private static void serve(Socket s) {
        Client c = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            c = newClient(new DataOutputStream(s.getOutputStream()));
            log("socket link " + c.sid + " from " + s.getRemoteSocketAddress());
            while (running && !c.closed) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                c.lastSeen = System.currentTimeMillis();
                protocol.handle(c, Rec.read(new DataInputStream(new ByteArrayInputStream(b))));
            }
        } catch (EOFException e) {
            // link closed by the phone
        } catch (IOException e) {
            log("link error: " + e);
        } finally {
            if (c != null) {
                log("socket link " + c.sid + " lost");
                drop(c);
            }
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // ---- HTTP transport: POST framed packets with ?s=<id>; the reply holds the queued packets

    private static void http(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.length() > 1) {
                byte[] file = protocol.pages.file(path.substring(1), ex.getRequestURI().getRawQuery());
                reply(ex, file == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, file == null ? new byte[0] : file);
                return;
            }
            String q = ex.getRequestURI().getRawQuery();
            String sid = null;
            if (q != null) {
                for (String p : q.split("&")) {
                    if (p.startsWith("s=")) {
                        sid = p.substring(2);
                    }
                }
            }
            Client c = sid == null ? null : sessions.get(sid);
            byte[] body = readAll(ex.getRequestBody());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            List<Rec> recs = new ArrayList<>();
            while (in.available() >= 4) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                recs.add(Rec.read(new DataInputStream(new ByteArrayInputStream(b))));
            }
            if (sid != null && c == null) {
                reply(ex, HttpURLConnection.HTTP_FORBIDDEN, new byte[0]);
                return;
            }
            if (c == null) {
                c = newClient(null);
                log("http session " + c.sid);
            }
            c.lastSeen = System.currentTimeMillis();
            for (Rec r : recs) {
                protocol.handle(c, r);
            }
            reply(ex, HttpURLConnection.HTTP_OK, c.drain());
        } catch (IOException | RuntimeException e) {
            log("http error: " + e);
            reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, new byte[0]);
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    /** HTTP sessions that are not polled within the timeout count as a lost link. */
    private static void sweep(long timeout) {
        while (running) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            for (Client c : new ArrayList<>(sessions.values())) {
                if (c.out == null && now - c.lastSeen > timeout) {
                    log("http session " + c.sid + " timed out");
                    drop(c);
                }
            }
        }
    }

    // ---- admin input

    /** Test hook: one line of admin input, as typed on the server's console. */
    public static void admin(String line) throws IOException {
        admin(new BufferedReader(new java.io.StringReader(line)));
    }

    private static void admin(BufferedReader r) throws IOException {
        for (String line; running && (line = r.readLine()) != null;) {
            String[] w = line.trim().split("\\s+", 4);
            try {
                if (w[0].equals("alert") && w.length >= 4) {
                    protocol.adminAlert(w[1], Integer.parseInt(w[2]), w[3]);
                } else if (w[0].equals("notice") && w.length >= 3) {
                    protocol.adminNotice(w[1], w[2], w.length > 3 ? w[3] : "");
                } else if (w[0].equals("theme") && w.length >= 2) {
                    protocol.adminTheme(w[1], w.length > 2 ? w[2] : null);
                } else if (w[0].equals("quit")) {
                    running = false;
                } else if (w[0].length() > 0) {
                    log("usage: alert <user> <category> [url] <text> | notice <user> <url> <text> | theme <user> [name] | quit");
                }
            } catch (RuntimeException e) {
                log("admin: " + e);
            }
        }
    }
}
