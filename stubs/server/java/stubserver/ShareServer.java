// Stands in for the app's share server (live presentation, presence collection, screen lock): a TCP
// socket speaking one JSON object per line. It greets with MessageID 888, checks the INIT (150)
// credentials, and relays each client command to the other connected apps as the server message
// the app handles (LimitedToUsers picks the recipients; without it, everyone else).
package stubserver;

import static stubserver.Data.a;
import static stubserver.Data.i;
import static stubserver.Data.obj;
import static stubserver.Data.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class ShareServer {
    // client command -> server message: sharing, presence, status, document, page, zoom, drag,
    // highlight, strike-out, underline, squiggly, ink, line, free text, lock, unlock, square, circle, reset
    static final Map<Integer, Integer> RELAY = Map.ofEntries(Map.entry(100, 200), Map.entry(102, 202), Map.entry(101, 201),
            Map.entry(103, 203), Map.entry(108, 208), Map.entry(120, 320), Map.entry(121, 321), Map.entry(123, 323),
            Map.entry(124, 324), Map.entry(125, 325), Map.entry(126, 326), Map.entry(132, 332), Map.entry(141, 330),
            Map.entry(133, 333), Map.entry(142, 331), Map.entry(143, 334), Map.entry(144, 244), Map.entry(145, 245),
            Map.entry(146, 335), Map.entry(147, 336), Map.entry(152, 252));

    final StubServer srv;
    final ServerSocket socket;
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** The commands the logged-in apps sent, in order of arrival. */
    final List<String> received = new CopyOnWriteArrayList<>();

    ShareServer(StubServer srv, int port) throws IOException {
        this.srv = srv;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "share-server");
        t.setDaemon(true);
        t.start();
    }

    int port() { return socket.getLocalPort(); }

    void close() {
        try { socket.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
    }

    void accept() {
        while (!socket.isClosed()) {
            try {
                Conn c = new Conn(socket.accept());
                Thread t = new Thread(c, "share-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException ignored) {
            }
        }
    }

    final class Conn implements Runnable {
        final Socket s;
        PrintWriter out;
        String pid, name;

        Conn(Socket s) { this.s = s; }

        public void run() {
            try {
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                send(obj("MessageID", 888, "MessageOwner", "SERVER", "RequestTypeID", 0, "UINotificationType", 0, "MessageParameters", new JsonArray()));
                for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) receive(this, line);
            } catch (IOException | RuntimeException ignored) {
            } finally {
                close();
            }
        }

        synchronized void send(JsonObject m) { out.println(m); }

        void close() {
            conns.remove(this);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    void receive(Conn c, String line) {
        JsonObject m = JsonParser.parseString(line).getAsJsonObject();
        int id = i(m, "MessageID", 0);
        JsonArray p = a(m, "MessageParameters");
        if (id == 150) {
            c.pid = srv.shareLogin(p);
            c.name = s0(p, 0);
            if (c.pid == null) c.close();
            else conns.add(c);
            return;
        }
        Integer to = RELAY.get(id);
        if (c.pid == null || to == null) return;
        received.add(line);
        JsonArray q = new JsonArray();
        if (id == 108) q.add(srv.meetingStatus(s0(p, 0)));
        else if (id == 123 || id == 124) { // [page, x1, y1, x2, y2, ...] -> [x1, y1, x2, y2, page, ...]
            for (int n = 1; n < p.size(); n++) { q.add(p.get(n)); if (n == 4) q.add(p.get(0)); }
        } else q = p;
        JsonObject o = obj("MessageID", to, "MessageOwner", c.pid, "RequestTypeID", 2, "UINotificationType", 0, "MessageParameters", q);
        if (m.has("Tag")) o.add("Tag", m.get("Tag"));
        List<String> users = Data.strs(a(m, "LimitedToUsers"));
        for (Conn x : conns) // the app names the recipients by user name
            if (x != c && (users.isEmpty() || users.stream().anyMatch(u -> Data.eq(u, x.pid) || Data.eq(u, x.name)))) x.send(o);
    }

    static String s0(JsonArray p, int n) { return p.size() > n && p.get(n).isJsonPrimitive() ? p.get(n).getAsString() : ""; }
}
