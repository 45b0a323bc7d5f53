// Stand-in for the public server list that the game server registers with (dalrador.RegisterThread).
// Not part of the server. Start it with: java stubs/ServerList.java [port]   (default port 8090)
// On GET /register?port=P&players=N it answers 200, then connects to the caller's address on port P,
// sends PING and keeps or updates the entry (address:port, players) only when the answer is PING.

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;

public class ServerList {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Map<String, String> servers = new TreeMap<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/register", exchange -> {
            Map<String, String> query = new TreeMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            // the server answers the PING only once it accepts connections, which may be after this call returns
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            String host = exchange.getRemoteAddress().getAddress().getHostAddress();
            try (Socket s = new Socket(host, Integer.parseInt(query.get("port")))) {
                s.setSoTimeout(5000);
                new PrintWriter(s.getOutputStream(), true).println("PING");
                String answer = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                if ("PING".equals(answer)) {
                    servers.put(host + ":" + query.get("port"), query.get("players"));
                }
            } catch (Exception e) {
                System.out.println("no answer from " + host + ":" + query.get("port") + " (" + e + ")");
            }
            System.out.println("servers: " + servers);
        });
        http.start();
        System.out.println("Server list listening on port " + port + ", path /register");
    }
}
