/*
 * Loads account and device lines from the data file and serves form-body requests on a loopback
 * port. /token adds a random token to a shared set, and other paths are served only when the
 * Authorization header holds one. /user_device lists an account's devices and sids once its
 * password matches, /device_info gives a device's name and type, and /warns logs a registration
 * when device_mac matches a known sid, ignoring case.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's NB-IoT cloud server, which can't be had here; plain JDK:
 * java stubs/NbIotServer.java PORT DATAFILE
 * The data file (stubs/nbiot-data.txt) lists the accounts and devices it answers from. Every call
 * is a POST with a form body; all but /token need "Authorization: Bearer TOKEN" with a token that
 * /token handed out.
 */
public class NbIotServer {
    /** Every warnings registration so far, as "PHONE_MAC <- DEVICE_MAC (name)". */
    public static final List<String> registrations = new CopyOnWriteArrayList<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, String[]> accounts = new HashMap<>(); // id: password, device ids
    private static final Map<String, String[]> devices = new HashMap<>(); // id: sid, name, type

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account")) accounts.put(f[1], Arrays.copyOfRange(f, 2, f.length));
            if (f[0].equals("device")) devices.put(f[1], Arrays.copyOfRange(f, 2, f.length));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", NbIotServer::handle);
        server.start();
        System.out.println("NbIotServer listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        String body;
        if (path.equals("/token")) {
            body = UUID.randomUUID().toString();
            tokens.add(body);
        } else if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            code = 401;
            body = "invalid token";
        } else if (path.equals("/user_device")) {
            String[] account = accounts.get(p.get("user_id"));
            if (account == null || !account[0].equals(p.get("user_pwd"))) {
                code = 403;
                body = "wrong user or password";
            } else {
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (String id : Arrays.copyOfRange(account, 1, account.length)) {
                    list.add("{\"device_id\":\"" + id + "\",\"sid\":\"" + devices.get(id)[0] + "\"}");
                }
                body = list.toString();
            }
        } else if (path.equals("/device_info")) {
            String[] device = devices.get(p.get("device_id"));
            body = device == null ? "" : "[{\"name\":\"" + device[1] + "\",\"type\":\"" + device[2] + "\"}]";
        } else if (path.equals("/warns") && devices.values().stream().anyMatch(d -> d[0].equalsIgnoreCase(p.get("device_mac")))) {
            String registration = p.get("phone_mac") + " <- " + p.get("device_mac").toUpperCase() + " (" + p.get("name") + ")";
            registrations.add(registration);
            System.out.println("warns registered: " + registration);
            body = "OK";
        } else {
            code = 404;
            body = "not found";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
