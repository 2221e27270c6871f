/*
 * Stand-in for the lab's server, which can't be had here: run it with
 * java stubs/LabServer.java [port]   (port 8080 by default, the one R.string.urlLab names)
 * Each request on /lab is one event (I, D, E, V, F). It is recorded as one line, printed and
 * appended to lab-events.txt, and the line is the answer.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LabServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/lab", exchange -> {
            Map<String, String> event = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                event.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String line = "";
            for (String key : new String[] {"I", "D", "E", "V", "F"}) {
                line += (line.isEmpty() ? "" : ",") + event.getOrDefault(key, "");
            }
            synchronized (LabServer.class) {
                System.out.println(line);
                try (Writer out = new FileWriter("lab-events.txt", true)) {
                    out.write(line + "\n");
                }
            }
            byte[] body = line.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("lab stand-in on http://localhost:" + port + "/lab");
    }
}
