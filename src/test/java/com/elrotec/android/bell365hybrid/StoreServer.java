package com.elrotec.android.bell365hybrid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The store's server, played by a local HTTP server that the JVM proxy setting points every
 * http URL at, so the app's own URLs (http://app.example/...) reach it unchanged.
 */
public class StoreServer implements AutoCloseable {

  /** One request as the server saw it. */
  public static final class Request {
    public final String method;
    public final String path;
    public final String query;
    public final Map<String, List<String>> headers;
    public final String body;

    Request(HttpExchange exchange, String body) {
      this.method = exchange.getRequestMethod();
      this.path = exchange.getRequestURI().getPath();
      this.query = exchange.getRequestURI().getRawQuery();
      this.headers = exchange.getRequestHeaders();
      this.body = body;
    }

    public String header(String name) {
      List<String> values = headers.get(name);
      return values == null ? null : values.get(0);
    }
  }

  /** An answer: status, body and extra headers. */
  public static final class Response {
    final int status;
    final byte[] body;
    final String[] headers;

    public Response(int status, byte[] body, String... headers) {
      this.status = status;
      this.body = body;
      this.headers = headers;
    }
  }

  public static Response text(String body) {
    return new Response(200, body.getBytes(StandardCharsets.UTF_8));
  }

  /** The server's side of the protocol cipher: AES/CBC/PKCS5 with the app's key and IV, Base64 text. */
  public static String encrypt(String text) throws Exception {
    return java.util.Base64.getEncoder().encodeToString(cipher(javax.crypto.Cipher.ENCRYPT_MODE)
        .doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  public static String decrypt(String base64) throws Exception {
    return new String(cipher(javax.crypto.Cipher.DECRYPT_MODE)
        .doFinal(java.util.Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
  }

  private static javax.crypto.Cipher cipher(int mode) throws Exception {
    android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode,
        new javax.crypto.spec.SecretKeySpec(app.getString(com.pelvolix.android.bellsori_firstlove09.R.string.security_key)
            .getBytes(StandardCharsets.UTF_8), "AES"),
        new javax.crypto.spec.IvParameterSpec(app.getString(com.pelvolix.android.bellsori_firstlove09.R.string.security_iv)
            .getBytes(StandardCharsets.UTF_8)));
    return cipher;
  }

  private final HttpServer server;
  private final Map<String, Function<Request, Response>> routes = new ConcurrentHashMap<>();
  public final List<Request> requests = new CopyOnWriteArrayList<>();

  public StoreServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
  }

  public StoreServer on(String path, Function<Request, Response> route) {
    routes.put(path, route);
    return this;
  }

  public StoreServer on(String path, String body) {
    return on(path, request -> text(body));
  }

  /** Serves bytes as a file, honouring HEAD and a "Range: bytes=n-" request. */
  public StoreServer file(String path, byte[] data) {
    return on(path, request -> {
      String range = request.header("Range");
      if (range == null) {
        return new Response(200, data);
      }
      int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
      byte[] part = java.util.Arrays.copyOfRange(data, from, data.length);
      return new Response(206, part, "Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
    });
  }

  public List<Request> requests(String path) {
    List<Request> found = new CopyOnWriteArrayList<>();
    for (Request request : requests) {
      if (request.path.equals(path)) {
        found.add(request);
      }
    }
    return found;
  }

  private void handle(HttpExchange exchange) throws java.io.IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = exchange.getRequestBody()) {
      in.transferTo(body);
    }
    Request request = new Request(exchange, body.toString(StandardCharsets.UTF_8));
    requests.add(request);
    Function<Request, Response> route = routes.get(request.path);
    Response response = route == null ? new Response(404, new byte[0]) : route.apply(request);
    for (int i = 0; i + 1 < response.headers.length; i += 2) {
      exchange.getResponseHeaders().add(response.headers[i], response.headers[i + 1]);
    }
    boolean head = "HEAD".equals(request.method);
    exchange.sendResponseHeaders(response.status, head ? -1 : (response.body.length == 0 ? -1 : response.body.length));
    if (!head) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(response.body);
      }
    }
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }
}
