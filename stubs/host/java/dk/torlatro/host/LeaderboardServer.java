/*
 * Stand-in for the OSAO leaderboard server (not part of the game): the SOAP web service at
 * http://mcms.osao.com/live/v5.asmx that rflib/leaderboard/social/OsaoService calls. It answers
 * NetworkSignIn (an OSAO id per network user), NetworkFriendsUpdate (keeps the friends),
 * ReportScore (keeps the best score per user and board) and GetLeaderboardInRange (the user and
 * friends with a score on the board, ranked by score) from its own state; a request that is not
 * well-formed XML gets a SOAP fault, as an XML web service gives. It listens on
 * 127.0.0.1 only; start() points the JVM's proxy settings (http.proxyHost, http.proxyPort) at it,
 * so the app reaches it with its URL unchanged. stop() leaves them on the closed port: the app
 * then finds no server running (its connection is refused) and never reaches the real host.
 */
package dk.torlatro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public final class LeaderboardServer {

    private static final String NS = "http://mcms.osao.com/live/";
    /** The network id type the app signs in with (1, Facebook); the read methods take its user ids. */
    private static final String NETWORK = "1";

    private final HttpServer server;
    private int nextId = 1001;
    private final Map<String, String> idByNetworkUser = new HashMap<>(); // "type:user id" -> OSAO id
    private final Map<String, String> names = new HashMap<>();           // OSAO id -> user name
    private final Map<String, Set<String>> friends = new HashMap<>();    // OSAO id -> "type:user id"
    private final Map<String, Integer> best = new HashMap<>();           // "OSAO id/board" -> score

    private LeaderboardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on an ephemeral loopback port and points http.proxyHost/Port at it. */
    public static LeaderboardServer start() throws IOException {
        LeaderboardServer s = new LeaderboardServer();
        s.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + s.server.getAddress().getPort());
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The best score of a network (Facebook) user on a board ("2" for the app's), -1 if none. */
    public synchronized int bestScore(String networkUserId, String leaderboardId) {
        Integer score = best.get(idByNetworkUser.get(NETWORK + ":" + networkUserId) + "/" + leaderboardId);
        return score == null ? -1 : score;
    }

    /** The network user ids of the friends last uploaded for a user, null if none were. */
    public synchronized List<String> friendsOf(String networkUserId) {
        Set<String> kept = friends.get(idByNetworkUser.get(NETWORK + ":" + networkUserId));
        if (kept == null) return null;
        List<String> ids = new ArrayList<>();
        for (String f : kept) ids.add(f.substring(f.indexOf(':') + 1));
        return ids;
    }

    /** The OSAO id given to a network user at sign-in, null if the user never signed in. */
    public synchronized String osaoId(String networkUserId) {
        return idByNetworkUser.get(NETWORK + ":" + networkUserId);
    }

    /** Another player (e.g. a friend) signs in and reports a score, as the calls do. */
    public synchronized void addScore(String networkUserId, String userName, String leaderboardId, int score) {
        report(signIn(NETWORK, networkUserId, userName), leaderboardId, score);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/live/v5.asmx")) {
                status = 404;
                answer = "Not found".getBytes(StandardCharsets.UTF_8);
            } else {
                String result;
                synchronized (this) {
                    result = answer(body);
                }
                if (result == null) {
                    status = 500;
                    result = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown call</faultstring></soap:Fault>";
                }
                answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                        + "<soap:Body>" + result + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    /** The answer element of a SOAP call, null for an unknown call or a request that is not well-formed XML. */
    private String answer(String body) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        } catch (Exception e) {
            return null;
        }
        Matcher call = Pattern.compile("<(\\w+)\\s+xmlns=\"" + Pattern.quote(NS) + "\"").matcher(body);
        if (!call.find()) return null;
        String op = call.group(1);
        String result;
        switch (op) {
            case "NetworkSignIn":
                result = signIn(text(body, "NetworkId"), text(body, "NetworkUserId"), text(body, "NetworkUsername"));
                break;
            case "NetworkFriendsUpdate": {
                String user = text(body, "OsaoUserId");
                if (!names.containsKey(user)) {
                    result = "false";
                    break;
                }
                Set<String> kept = new LinkedHashSet<>();
                Matcher f = Pattern.compile("<NetworkFriends>(.*?)</NetworkFriends>", Pattern.DOTALL).matcher(body);
                while (f.find()) {
                    kept.add(text(f.group(1), "NetworkIdType") + ":" + text(f.group(1), "NetworkId"));
                }
                friends.put(user, kept);
                result = "true";
                break;
            }
            case "ReportScore":
                result = "" + report(text(body, "OsaoUserId"), text(body, "LeaderboardId"), Integer.parseInt(text(body, "myScore")));
                break;
            case "GetLeaderboardInRange":
                result = range(text(body, "OsaoUserId"), text(body, "LeaderboardId"), Integer.parseInt(text(body, "Start")),
                        Integer.parseInt(text(body, "End")), "1".equals(text(body, "friendsOnly")));
                break;
            default:
                return null;
        }
        return "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + result + "</" + op + "Result></" + op + "Response>";
    }

    private String signIn(String network, String networkUserId, String userName) {
        String key = network + ":" + networkUserId;
        String id = idByNetworkUser.get(key);
        if (id == null) {
            id = "" + nextId++;
            idByNetworkUser.put(key, id);
        }
        names.put(id, userName);
        return id;
    }

    private boolean report(String user, String board, int score) {
        if (!names.containsKey(user)) return false;
        Integer old = best.get(user + "/" + board);
        if (old == null || score > old) best.put(user + "/" + board, score);
        return true;
    }

    /** Entries ranked by score (equal scores share a rank), positions start..end. */
    private String range(String user, String board, int start, int end, boolean friendsOnly) {
        Set<String> members = new LinkedHashSet<>();
        if (friendsOnly) {
            if (names.containsKey(user)) members.add(user);
            for (String f : friends.getOrDefault(user, Set.of())) {
                if (idByNetworkUser.containsKey(f)) members.add(idByNetworkUser.get(f));
            }
        } else {
            members.addAll(names.keySet());
        }
        List<String> ranked = new ArrayList<>();
        for (String m : members) {
            if (best.containsKey(m + "/" + board)) ranked.add(m);
        }
        ranked.sort((a, b) -> best.get(b + "/" + board) - best.get(a + "/" + board));
        StringBuilder out = new StringBuilder();
        int rank = 0;
        for (int i = 0; i < ranked.size(); i++) {
            int score = best.get(ranked.get(i) + "/" + board);
            if (i == 0 || score != best.get(ranked.get(i - 1) + "/" + board)) rank = i + 1;
            if (i + 1 < start || i + 1 > end) continue;
            out.append("<LeaderboardEntry><OsaoId>").append(ranked.get(i)).append("</OsaoId><UserName>")
                    .append(escape(names.get(ranked.get(i)))).append("</UserName><Score>").append(score)
                    .append("</Score><Rank>").append(rank).append("</Rank></LeaderboardEntry>");
        }
        return out.toString();
    }

    /** The text of the first element of that name, unescaped and trimmed; "" if there is none. */
    private static String text(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) return "";
        return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
