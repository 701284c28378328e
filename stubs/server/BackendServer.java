/*
 * Serves each HTTP request by merging the query string and form body into one parameter map and
 * dispatching on the path in answer, which runs under the object's lock. Parameter "a" is read
 * both as an e-mail and as a session token. Sign-up, login, locations, ip and settings work
 * without a session, while other /api/ paths reply "invalid account" for an unknown token. Expiry
 * is kept in epoch milliseconds, and rewards and purchases extend it from the later of the current
 * expiry and now, with each purchase token counted once. A connect call on an unexpired account
 * yields a one-use ticket, which the tunnel thread reads as the socket's first line before
 * registering the socket under its session. While that socket stays open, a connect from another
 * session of the same account is refused, and a new login closes the socket.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server (not the real one), kept in memory: accounts, sessions,
 * locations, connect tickets, rewards, purchases and settings over HTTP, and the tunnel endpoint
 * the engine connects to. Replies are JSON {"a": status, "b": payload}.
 * Start: java server.BackendServer [httpPort [tunnelPort]].
 */
public class BackendServer {
    static final String INVALID = "invalid account";
    static final String EXPIRED = "expired";
    static final String TOO_MANY = "too many connections";
    static final long DAY = 86400000L;
    static final Map<String, Long> PERIODS = Map.of("vpn_monthly", 30 * DAY, "vpn_yearly", 365 * DAY, "vpn_3years", 3 * 365 * DAY);

    static class Account {
        String password;
        long expiry;
    }

    /** How long a reward adds to an account; a test may shorten it. */
    public volatile long rewardMillis = Long.getLong("reward.millis", 3600000L);
    /** The address handed out in connect configs: "HOST PORT"; by default this server's tunnel endpoint. */
    public volatile String tunnelRemote;
    public volatile boolean showAds = true;
    public volatile boolean keepPremiumBanner = false;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Set<String> usedPurchases = new HashSet<>();
    /** Open tunnels and the session token that opened each. */
    private final Map<Socket, String> tunnels = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ServerSocket tunnel;

    public BackendServer(int httpPort, int tunnelPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/", this::handle);
        tunnel = new ServerSocket(tunnelPort, 50, InetAddress.getByName("localhost"));
        tunnelRemote = "localhost " + tunnel.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("Backend on " + server.baseUrl() + ", tunnel endpoint on " + server.tunnelRemote);
    }

    public BackendServer start() {
        http.start();
        Thread acceptor = new Thread(this::acceptTunnels, "tunnel-endpoint");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public String baseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        String type = "application/json";
        int code = 200;
        if (path.startsWith("/flags/") && getClass().getResource(path.substring(1)) != null) {
            try (InputStream in = getClass().getResourceAsStream(path.substring(1))) {
                reply = in.readAllBytes();
            }
            type = "image/png";
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = parse(query == null ? form : query + "&" + form);
            String json = answer(path, params, exchange);
            if (json == null) {
                code = 404;
                json = reply("ERROR", q("Not found"));
            }
            reply = json.getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized String answer(String path, Map<String, String> params, HttpExchange exchange) {
        String email = params.get("a");
        Account account = sessions.get(params.get("a"));
        switch (path) {
            case "/api/signup":
                if (accounts.containsKey(email)) return reply("ERROR", q("This e-mail is already registered"));
                account = new Account();
                account.password = params.get("b");
                accounts.put(email, account);
                return reply("OK", "{\"a\":" + q(newSession(account)) + "}");
            case "/api/login":
                account = accounts.get(email);
                if (account == null || !account.password.equals(params.get("b"))) return reply("ERROR", q("Wrong e-mail or password"));
                closeTunnels(account);
                return reply("OK", "{\"a\":" + q(newSession(account)) + ",\"b\":" + time(account) + "}");
            case "/api/locations":
                return reply("OK", locations(exchange.getRequestHeaders().getFirst("Host")));
            case "/api/ip":
                return reply("OK", q(exchange.getRemoteAddress().getAddress().getHostAddress()));
            case "/api/settings":
                return reply("OK", "{\"is_show\":" + showAds + ",\"z\":" + keepPremiumBanner + "}");
            default:
        }
        if (account == null) return path.startsWith("/api/") ? reply(INVALID, "null") : null;
        switch (path) {
            case "/api/account":
                if (params.containsKey("c")) addPurchase(account, params.get("b"), params.get("c"));
                return reply("OK", time(account));
            case "/api/connect":
                if (account.expiry <= System.currentTimeMillis()) return reply(EXPIRED, "null");
                for (Map.Entry<Socket, String> open : tunnels.entrySet()) {
                    if (sessions.get(open.getValue()) == account && !open.getValue().equals(params.get("a"))) return reply(TOO_MANY, "null");
                }
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, params.get("a"));
                return reply("OK", q("remote " + tunnelRemote + "\nticket " + ticket));
            case "/api/reward":
                account.expiry = Math.max(account.expiry, System.currentTimeMillis()) + rewardMillis;
                return reply("OK", time(account));
            case "/api/purchase":
                if (!addPurchase(account, params.get("b"), params.get("c"))) return reply("ERROR", q("Unknown product"));
                return reply("OK", time(account));
            default:
                return null;
        }
    }

    /** Extends the account by the product's period, once per purchase token. */
    private boolean addPurchase(Account account, String json, String purchaseToken) {
        Matcher product = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
        Long period = product.find() ? PERIODS.get(product.group(1)) : null;
        if (period == null) return false;
        if (usedPurchases.add(purchaseToken)) account.expiry = Math.max(account.expiry, System.currentTimeMillis()) + period;
        return true;
    }

    private String newSession(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    private String locations(String host) {
        List<String> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("locations.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(";");
                rows.add("{\"a\":" + q(f[0]) + ",\"b\":" + q("http://" + host + "/flags/" + f[2]) + ",\"c\":"
                        + q(tunnelRemote.replace(' ', ':')) + ",\"d\":" + Integer.parseInt(f[1]) + "}");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows.toString();
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                final Socket socket = tunnel.accept();
                new Thread(() -> serveTunnel(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Checks the one-use ticket, then sends a little data every second until either side closes. */
    private void serveTunnel(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            StringBuilder ticket = new StringBuilder();
            for (int c; (c = in.read()) != -1 && c != '\n'; ) ticket.append((char) c);
            String token;
            synchronized (this) {
                token = tickets.remove(ticket.toString());
                if (token != null) tunnels.put(s, token);
            }
            OutputStream out = s.getOutputStream();
            out.write((token == null ? "DENIED\n" : "OK\n").getBytes(StandardCharsets.UTF_8));
            if (token == null) return;
            Thread sender = new Thread(() -> {
                try {
                    while (!s.isClosed()) {
                        out.write(new byte[512]);
                        Thread.sleep(1000);
                    }
                } catch (Exception ignored) {
                }
            });
            sender.setDaemon(true);
            sender.start();
            while (in.read(new byte[1024]) != -1) {
                // acknowledgements of the engine
            }
        } catch (IOException ignored) {
        } finally {
            tunnels.remove(socket);
        }
    }

    /** Closes the account's open tunnels. */
    private void closeTunnels(Account account) {
        for (Socket socket : tunnels.keySet()) {
            if (sessions.get(tunnels.get(socket)) == account) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void stop() {
        http.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    private static String time(Account account) {
        return account.expiry > 0 ? q(Long.toString(account.expiry)) : "null";
    }

    private static String reply(String status, String payload) {
        return "{\"a\":" + q(status) + ",\"b\":" + payload + "}";
    }

    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
