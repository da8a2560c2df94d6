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
      // Kept raw, so tests compare the query as it went over the wire, e.g. "bell_id=7".
      this.query = exchange.getRequestURI().getRawQuery();
      // The JDK's Headers normalises key case, so header("Range") finds the value whatever case
      // the client used.
      this.headers = exchange.getRequestHeaders();
      this.body = body;
    }

    public String header(String name) {
      List<String> values = headers.get(name);
      // Only the first value; null when the header is absent.
      return values == null ? null : values.get(0);
    }
  }

  /** An answer: status, body and extra headers. */
  public static final class Response {
    final int status;
    final byte[] body;
    /**
     * Flat name, value pairs; a trailing name without a value is skipped by handle's loop.
     */
    final String[] headers;
    /** Pause between 1 KiB pieces of the body, so a client can stop a download midway. */
    int pieceDelayMillis;

    public Response(int status, byte[] body, String... headers) {
      this.status = status;
      this.body = body;
      this.headers = headers;
    }

    public Response slowly(int pieceDelayMillis) {
      this.pieceDelayMillis = pieceDelayMillis;
      return this;
    }
  }

  /** A valid MP3: silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz, 417 bytes each. */
  public static byte[] silentMp3(int frames) {
    // At 128 kbit/s and 44.1 kHz a frame is 144 × 128000 / 44100 = 417.96 bytes, so 417 without
    // padding; only the header bytes are set and the rest stay zero.
    byte[] mp3 = new byte[417 * frames];
    for (int i = 0; i < frames; i++) {
      mp3[417 * i] = (byte) 0xFF;
      mp3[417 * i + 1] = (byte) 0xFB;
      mp3[417 * i + 2] = (byte) 0x90;
    }
    return mp3;
  }

  public static Response text(String body) {
    return new Response(200, body.getBytes(StandardCharsets.UTF_8));
  }

  /** The server's side of the protocol cipher: AES/CBC/PKCS5 with the app's key and IV, Base64 text. */
  public static String encrypt(String text) throws Exception {
    // The key and IV are the app's resource strings taken as UTF-8 bytes, so the app's protocol
    // and the tests share one cipher.
    return java.util.Base64.getEncoder().encodeToString(cipher(javax.crypto.Cipher.ENCRYPT_MODE)
        .doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  public static String decrypt(String base64) throws Exception {
    return new String(cipher(javax.crypto.Cipher.DECRYPT_MODE)
        .doFinal(java.util.Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
  }

  private static javax.crypto.Cipher cipher(int mode) throws Exception {
    // Needs the Robolectric application, so it works only inside a running Robolectric test.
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
    // Port 0 lets the system pick a free port, read back for the proxy setting.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool()); // requests at once, as a real server
    server.start();
    // These properties cover plain http only, so https URLs are not routed here.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
  }

  public StoreServer on(String path, Function<Request, Response> route) {
    routes.put(path, route);
    return this;
  }

  public StoreServer on(String path, String body) {
    // The same text answers every request on that path.
    return on(path, request -> text(body));
  }

  /** Serves bytes as a file, honouring HEAD and a "Range: bytes=n-" request. */
  public StoreServer file(String path, byte[] data) {
    return file(path, data, 0);
  }

  public StoreServer file(String path, byte[] data, int pieceDelayMillis) {
    return on(path, request -> {
      String range = request.header("Range");
      if (range == null) {
        return new Response(200, data).slowly(pieceDelayMillis);
      }
      // Takes the first number before the dash: "bytes=6144-" gives 6144.
      int from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
      byte[] part = java.util.Arrays.copyOfRange(data, from, data.length);
      // For 16680 bytes from 6144 the header reads bytes 6144-16679/16680.
      return new Response(206, part, "Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length)
          .slowly(pieceDelayMillis);
    });
  }

  /**
   * Kept in arrival order, so index 0 is the first request for that path.
   */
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
    // The query string plays no part in choosing the route.
    Function<Request, Response> route = routes.get(request.path);
    Response response = route == null ? new Response(404, new byte[0]) : route.apply(request);
    for (int i = 0; i + 1 < response.headers.length; i += 2) {
      exchange.getResponseHeaders().add(response.headers[i], response.headers[i + 1]);
    }
    boolean head = "HEAD".equals(request.method);
    // A length of -1 tells the JDK there is no body, whereas 0 would mean chunked; HEAD always
    // gets -1 even though its route built a body.
    exchange.sendResponseHeaders(response.status, head ? -1 : (response.body.length == 0 ? -1 : response.body.length));
    try (OutputStream out = exchange.getResponseBody()) {
      // The loop never runs for HEAD; a sleep of 0 returns at once, so unslowed files are sent
      // without pauses.
      for (int at = 0; !head && at < response.body.length; at += 1024) {
        out.write(response.body, at, Math.min(1024, response.body.length - at));
        out.flush();
        Thread.sleep(response.pieceDelayMillis);
      }
    } catch (java.io.IOException | InterruptedException stoppedByClient) {
      // the client closed the connection midway
    }
    exchange.close();
  }

  @Override
  public void close() {
    // Stops without waiting for exchanges still in progress.
    server.stop(0);
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
  }
}
