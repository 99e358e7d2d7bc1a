// A stand-in for the game's online score server, for trying the game and for its tests.
// Start: java stubs/ScoreServer.java PORT   (listens on 127.0.0.1:PORT)
// The game reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// It answers action=setscore&id=ID&name=NAME&score=SCORE with the lines ScoreBoard.drawBoard
// reads: status, text, id, rank, bonus, n, then n name/score pairs, best first. Scores live in
// memory only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final class Player {
        int id;
        String name;
        int best;
    }

    static final Map<Integer, Player> players = new HashMap<>();
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply;
        int code = 200;
        try {
            if (!"setscore".equals(q.get("action"))) {
                throw new IllegalArgumentException("unknown action");
            }
            reply = setScore(Integer.parseInt(q.get("id")), q.get("name"), Integer.parseInt(q.get("score")));
        } catch (RuntimeException e) {
            code = 400;
            reply = "bad request: " + e.getMessage() + "\n";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String setScore(int id, String name, int score) {
        if (id == 0) {
            id = nextId;
        }
        nextId = Math.max(nextId, id + 1);
        Player p = players.get(id);
        if (p == null) {
            p = new Player();
            p.id = id;
            players.put(id, p);
        }
        p.name = name;
        int bonus = Math.max(0, score - p.best);
        p.best += bonus;

        List<Player> table = new ArrayList<>(players.values());
        table.sort((a, b) -> b.best != a.best ? b.best - a.best : a.id - b.id);
        int rank = 1;
        for (Player other : table) {
            if (other.best > p.best) {
                rank++;
            }
        }
        StringBuilder sb = new StringBuilder("OK\nscore saved\n");
        sb.append(id).append('\n').append(rank).append('\n').append(bonus).append('\n');
        int n = Math.min(10, table.size());
        sb.append(n).append('\n');
        for (int i = 0; i < n; i++) {
            sb.append(table.get(i).name).append('\n').append(table.get(i).best).append('\n');
        }
        return sb.toString();
    }
}
