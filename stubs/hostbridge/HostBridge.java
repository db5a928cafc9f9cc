/*
 * Keeps a list of sessions and a model name behind one synchronized handle method, which turns
 * each JSON command into event objects passed to emit. emit appends every event to the log, to
 * hp_down.txt once attachUsb has run, and to each connected TCP stream, dropping any stream whose
 * write fails. Commands arrive three ways: a daemon thread that tails hp_up.txt from its length at
 * attach time, POST /cmd on a loopback HTTP server, and newline-delimited lines from TCP sockets.
 * An HTTP poll without a since value answers a reset carrying the current log size and then
 * replays the greeting, while a poll with since returns log entries from that index onward. stop
 * clears the running flag and closes the HTTP server and the sockets held in closers.
 */
package hostbridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the agent host and its bridge program on a computer, which are not part of this
 * project. It keeps sessions, their messages and a model list, and answers each command the app
 * sends with the events the app handles. The "agent" only says back what it got. One handler
 * serves three transports, all on this machine: the USB file pipe (the app's files dir),
 * the HTTP relay and TCP lines for Net.
 */
public final class HostBridge {

    private static final class Session {
        final String name;
        final List<JSONObject> messages = new ArrayList<JSONObject>();
        Session(String name) { this.name = name; }
    }

    private final List<Session> sessions = new ArrayList<Session>();
    private int current;
    private final List<String> models = new ArrayList<String>();
    private String model;
    private final String auth;

    /** Every command received, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
    /** Events for the HTTP relay; a poll's cursor indexes this list. */
    private final List<JSONObject> log = new ArrayList<JSONObject>();
    private final List<OutputStream> tcpClients = new CopyOnWriteArrayList<OutputStream>();
    private final List<AutoCloseable> closers = new CopyOnWriteArrayList<AutoCloseable>();
    private File usbDown;
    private volatile boolean running = true;

    /** auth: "user:password" that the HTTP relay requires, or null. */
    public HostBridge(String auth) {
        this.auth = auth;
        sessions.add(new Session("main"));
        models.add("agent-small");
        models.add("agent-large");
        model = models.get(0);
    }

    // ---------- commands ----------

    /** Handles one command and sends its answers to every transport. */
    public synchronized void handle(JSONObject cmd) throws Exception {
        received.add(cmd);
        Session s = sessions.get(current);
        String op = cmd.optString("cmd", "");
        if ("history".equals(op)) {
            emit(ev("history").put("messages", new JSONArray(s.messages)));
        } else if ("prompt".equals(op)) {
            String text = cmd.optString("text", "");
            emit(ev("user").put("text", text));
            String reply = "you said: " + text;
            for (int i = 0; i < reply.length(); i += 6) {
                emit(ev("delta").put("text", reply.substring(i, Math.min(reply.length(), i + 6))));
            }
            emit(ev("done").put("api_calls", 1));
            s.messages.add(new JSONObject().put("role", "user").put("text", text));
            s.messages.add(new JSONObject().put("role", "assistant").put("text", reply));
        } else if ("models".equals(op)) {
            emit(ev("models").put("list", new JSONArray(models)).put("current", model));
        } else if ("model".equals(op)) {
            model = cmd.optString("name", model);
            emit(ev("status").put("text", "model " + model));
        } else if ("new".equals(op)) {
            sessions.add(new Session("S" + (sessions.size() + 1)));
            emit(sessionsEvent());
        } else if ("use".equals(op)) {
            int i = cmd.optInt("i", -1);
            if (i >= 0 && i < sessions.size()) current = i;
            emit(sessionsEvent());
        } else if ("clear".equals(op)) {
            s.messages.clear();
            emit(ev("notice").put("text", "history cleared"));
        } else if ("stop".equals(op)) {
            emit(ev("done").put("api_calls", 0));
        } else {
            emit(ev("error").put("text", "unknown command " + op));
        }
    }

    private static JSONObject ev(String name) throws Exception { return new JSONObject().put("ev", name); }

    private JSONObject sessionsEvent() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < sessions.size(); i++) {
            list.put(new JSONObject().put("i", i).put("name", sessions.get(i).name).put("busy", false));
        }
        return ev("sessions").put("list", list).put("current", current);
    }

    /** What the bridge says when a phone attaches. */
    private List<JSONObject> greeting() throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        out.add(ev("hello").put("cwd", new File(".").getCanonicalPath()));
        out.add(sessionsEvent());
        return out;
    }

    private synchronized void emit(JSONObject e) throws Exception {
        log.add(e);
        byte[] line = (e.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        if (usbDown != null) append(usbDown, line);
        for (OutputStream o : tcpClients) {
            try { o.write(line); o.flush(); } catch (Exception gone) { tcpClients.remove(o); }
        }
    }

    private static void append(File f, byte[] b) throws Exception {
        FileOutputStream os = new FileOutputStream(f, true);
        try { os.write(b); } finally { os.close(); }
    }

    // ---------- USB file pipe ----------

    /** Plays the bridge's side of the file pipe in the app's files dir. */
    public void attachUsb(final File filesDir) throws Exception {
        final File up = new File(filesDir, "hp_up.txt");
        synchronized (this) {
            usbDown = new File(filesDir, "hp_down.txt");
            for (JSONObject e : greeting()) emit(e);
        }
        final long start = up.length();
        daemon(new Runnable() { public void run() {
            long off = start;
            while (running) {
                try {
                    if (up.length() < off) off = 0;
                    if (up.length() > off) {
                        RandomAccessFile f = new RandomAccessFile(up, "r");
                        byte[] b = new byte[(int) (f.length() - off)];
                        f.seek(off); f.readFully(b); f.close();
                        int from = 0;
                        for (int i = 0; i < b.length; i++) {
                            if (b[i] != '\n') continue;
                            String line = new String(b, from, i - from, StandardCharsets.UTF_8).trim();
                            from = i + 1;
                            if (line.length() > 0) handle(new JSONObject(line));
                        }
                        off += from;
                    }
                    Thread.sleep(50);
                } catch (Exception e) {
                    if (running) e.printStackTrace();
                }
            }
        }});
    }

    // ---------- HTTP relay ----------

    /** Serves GET /events?since=N and POST /cmd on a free loopback port; returns the port. */
    public int startHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        closers.add(() -> server.stop(0));
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange x) throws Exception {
        String want = auth == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        if (want != null && !want.equals(x.getRequestHeaders().getFirst("Authorization"))) {
            reply(x, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = x.getRequestURI().getPath();
        if ("POST".equals(x.getRequestMethod()) && path.endsWith("/cmd")) {
            String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
            for (String line : body.split("\n")) if (line.trim().length() > 0) handle(new JSONObject(line));
            reply(x, 200, "{\"ok\":true}");
        } else if (path.endsWith("/events")) {
            String q = x.getRequestURI().getQuery();
            long since = Long.parseLong(q != null && q.startsWith("since=") ? q.substring(6) : "-1");
            JSONObject answer;
            synchronized (this) {
                if (since < 0) {
                    answer = ev("reset").put("seq", log.size());
                    for (JSONObject e : greeting()) emit(e);
                } else {
                    JSONArray events = new JSONArray();
                    for (int i = (int) since; i < log.size(); i++) events.put(log.get(i));
                    answer = new JSONObject().put("events", events).put("to", log.size());
                }
            }
            reply(x, 200, answer.toString());
        } else {
            reply(x, 404, "{}");
        }
    }

    private static void reply(HttpExchange x, int code, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
        } catch (Exception ignore) {
        } finally {
            x.close();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    // ---------- TCP lines (Net) ----------

    /** Number of TCP clients connected now. */
    public int tcpClients() { return tcpClients.size(); }

    /** Accepts TCP clients on a free loopback port, one JSON line each way; returns the port. */
    public int startTcp() throws Exception {
        final ServerSocket ss = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        closers.add(ss);
        daemon(new Runnable() { public void run() {
            while (running) {
                try {
                    final Socket s = ss.accept();
                    closers.add(s);
                    daemon(new Runnable() { public void run() { client(s); } });
                } catch (Exception e) {
                    return;
                }
            }
        }});
        return ss.getLocalPort();
    }

    private void client(Socket s) {
        OutputStream out = null;
        try {
            out = s.getOutputStream();
            synchronized (this) {
                for (JSONObject e : greeting()) out.write((e.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                tcpClients.add(out);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) if (line.trim().length() > 0) handle(new JSONObject(line));
        } catch (Exception ignore) {
        } finally {
            tcpClients.remove(out);
            try { s.close(); } catch (Exception ignore) { }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "hostbridge");
        t.setDaemon(true);
        t.start();
    }

    /** Stops every transport. */
    public void stop() {
        running = false;
        for (AutoCloseable c : closers) {
            try { c.close(); } catch (Exception ignore) { }
        }
    }
}
