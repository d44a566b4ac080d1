// ScoreServer.java - a local stand-in for Jumpmania's online score server.
// Written from the game's side of the protocol (ScoreSubmitter.java, JumpmaniaScreen.java);
// it is NOT the real server, whose code and rules are unknown.
// Run: java stubs/ScoreServer.java <port>   (port 0 = any free port)
// Users and best scores are kept in memory only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves requests whose path after /score/ is Base64 text of &-separated key=value pairs, and
 * answers each with a Base64 reply. The reply is an error code or OK; a=0 logs in and a=1
 * registers. a=3 first logs in or registers as aa picks, then keeps each uid's best score in each
 * of three slots. The a=3 reply adds slot:best:rank:players:top# for each sent slot. All requests
 * share one lock on the class.
 */
public class ScoreServer {
    static final String PREFIX = "/score/";
    static final int SLOTS = 3;

    static final Map<String, String> passwords = new HashMap<>();
    static final List<Map<String, Integer>> best = new ArrayList<>();  // per slot: name -> best score

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ScoreServer.java <port>");
            System.exit(2);
        }
        for (int i = 0; i < SLOTS; i++) best.add(new HashMap<>());
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PREFIX, ScoreServer::handle);
        server.start();
        System.out.println("ScoreServer listening on http://localhost:" + server.getAddress().getPort() + PREFIX);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getRawPath().substring(PREFIX.length());  // raw: no URL decoding
        String answer;
        synchronized (ScoreServer.class) {
            answer = answer(rest);
        }
        System.out.println(rest + " -> " + answer);
        byte[] body = Base64.getEncoder().encode(answer.getBytes(StandardCharsets.ISO_8859_1));
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String answer(String rest) {
        Map<String, String> p = new HashMap<>();
        try {
            String b64 = rest.replaceAll("=+$", "");
            b64 += "===".substring(0, (4 - b64.length() % 4) % 4);
            String params = new String(Base64.getDecoder().decode(b64), StandardCharsets.ISO_8859_1);
            for (String part : params.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                if (eq < 0) p.put(part, "");
                else p.put(part.substring(0, eq), part.substring(eq + 1));
            }
        } catch (IllegalArgumentException e) {
            return "E4";
        }
        String a = p.get("a"), uid = p.get("uid"), pwd = p.get("pwd");
        if (uid == null || pwd == null || uid.isEmpty() || pwd.isEmpty()) return "E4";
        if ("0".equals(a)) return login(uid, pwd, false);
        if ("1".equals(a)) return login(uid, pwd, true);
        if (!"3".equals(a)) return "E4";

        String aa = p.getOrDefault("aa", "0");
        if (!aa.equals("0") && !aa.equals("1")) return "E4";
        String err = check(uid, pwd, aa.equals("1"));
        if (err != null) return err;
        String score = p.get("score");
        if (score == null) return "E4";
        List<int[]> sent = new ArrayList<>();  // {slot, score}
        for (String part : score.split("#")) {
            if (part.isEmpty()) continue;
            String[] f = part.split(":", -1);
            if (f.length != 2 || !isNumber(f[0]) || !isNumber(f[1])) return "E4";
            int slot = Integer.parseInt(f[0]);
            if (slot >= SLOTS) return "E4";
            sent.add(new int[] {slot, Integer.parseInt(f[1])});
        }
        passwords.put(uid, pwd);  // log in or register succeeded
        for (int[] s : sent) best.get(s[0]).merge(uid, s[1], Math::max);
        StringBuilder sb = new StringBuilder("OK");
        for (int[] s : sent) {
            Map<String, Integer> m = best.get(s[0]);
            int mine = m.get(uid), rank = 1, top = 0;
            for (int v : m.values()) {
                if (v > mine) rank++;
                top = Math.max(top, v);
            }
            sb.append(s[0]).append(':').append(mine).append(':').append(rank)
              .append(':').append(m.size()).append(':').append(top).append('#');
        }
        return sb.toString();
    }

    // Error code for logging in (register=false) or registering (register=true), or null when it succeeds.
    static String check(String uid, String pwd, boolean register) {
        String known = passwords.get(uid);
        if (register) return known == null || known.equals(pwd) ? null : "E2";
        if (known == null) return "E3";
        return known.equals(pwd) ? null : "E1";
    }

    static String login(String uid, String pwd, boolean register) {
        String err = check(uid, pwd, register);
        if (err != null) return err;
        passwords.put(uid, pwd);
        return "OK";
    }

    static boolean isNumber(String s) {
        return !s.isEmpty() && s.length() <= 9 && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }
}
