// Replacement for the remover API server (the URL in MainActivity.getValidapps), which can't be had here.
// It takes getValidapps' POST (action=compare, countryName, appList[0], appList[1], ...) and answers
// {"data":[{"appName": package, "countryName": country}, ...]} with the posted packages that
// apps.txt lists under the posted country ("package country" a line). Run from the project root:
//     java stubs/remover-api/RemoverApi.java <port>
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class RemoverApi {
    public static void main(String[] args) throws IOException {
        Map<String, String> countries = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/remover-api/apps.txt"))) {
            String[] app = line.trim().split("\\s+", 2);
            if (app.length == 2) {
                countries.put(app[0], app[1]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
            StringBuilder data = new StringBuilder();
            for (int i = 0; form.containsKey("appList[" + i + "]"); i++) {
                String app = form.get("appList[" + i + "]");
                if (countries.containsKey(app) && countries.get(app).equals(form.get("countryName"))) {
                    data.append(data.length() == 0 ? "" : ",")
                            .append("{\"appName\":\"").append(app)
                            .append("\",\"countryName\":\"").append(countries.get(app)).append("\"}");
                }
            }
            byte[] answer = ("{\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders("compare".equals(form.get("action")) ? 200 : 400, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Remover API replacement on http://127.0.0.1:" + args[0] + "/");
    }
}
