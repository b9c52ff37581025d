/*
 * Stand-in for the queue server's update API, which can't be had here: answers
 * GET /api/v1/app/config/ from the app_version it is sent, against a latest and a minimum version,
 * and serves one APK file at APK_PATH; anything else is 404. Plain JDK HTTP server on localhost.
 *
 * Start: java stubs/server/queueserver/QueueServer.java PORT LATEST MINIMUM APK_FILE
 */
package queueserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class QueueServer {
  public static final String APK_PATH = "/static/downloads/queuedisplay-latest.apk";

  private QueueServer() {}

  public static HttpServer start(int port, String latest, String minimum, Path apk)
      throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/api/v1/app/config/")) {
        String current = queryParameter(exchange.getRequestURI().getRawQuery(), "app_version");
        boolean required = compareVersions(current, minimum) < 0;
        String json = String.format(
            "{\"success\":true,\"data\":{\"update\":{\"latest_version\":\"%s\","
                + "\"soft_update_available\":%b,\"update_required\":%b,"
                + "\"title\":\"发现新版本 %s\",\"message\":\"%s\",\"apk_url\":\"%s\"}}}",
            latest, compareVersions(current, latest) < 0, required, latest,
            required ? "当前版本已停止支持，请更新后继续使用。" : "新版本修复了播报与配对问题。", APK_PATH);
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals(APK_PATH)) {
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
      } else {
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    return server;
  }

  /** Compares dotted versions number by number; a missing part counts as 0. */
  static int compareVersions(String a, String b) {
    String[] left = a.split("\\.");
    String[] right = b.split("\\.");
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      int diff = part(left, i) - part(right, i);
      if (diff != 0) {
        return diff;
      }
    }
    return 0;
  }

  private static int part(String[] parts, int i) {
    String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }

  private static String queryParameter(String query, String name) {
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv[0].equals(name) && kv.length == 2) {
        return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
      }
    }
    return "";
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
    System.out.println("queue server stand-in on http://localhost:" + server.getAddress().getPort());
  }
}
