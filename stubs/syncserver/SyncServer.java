/*
 * Runs a loopback HTTPS JSON endpoint that registers users, issues bearer tokens and keeps
 * numbered backup envelopes for each account.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stand-in for the sync server at https://sync.authenticator.example/api.php that OnlineSync calls,
 * which can't be had here. It serves the same actions on 127.0.0.1:443 with a self-signed
 * certificate and keeps accounts, revisions and sessions in memory while it runs. The tests reach
 * it through settings alone: -Djdk.net.hosts.file maps the name to 127.0.0.1 and
 * -Djavax.net.ssl.trustStore trusts the certificate that start() writes there.
 */
public final class SyncServer {
  /** Started by surefire before any Robolectric sandbox exists, so SunJSSE initialises first. */
  public static final class Start extends RunListener {
    @Override public void testRunStarted(Description description) throws Exception { start(); }
  }

  private static final class Refused extends Exception {
    final int status;

    Refused(int status, String message) { super(message); this.status = status; }
  }

  private static final class Account {
    String salt, hash;
    final List<JSONObject> revisions = new ArrayList<>();
  }

  private static final class Session {
    final String id, username, device;

    Session(String id, String username, String device) { this.id = id; this.username = username; this.device = device; }
  }

  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  public static void start() throws Exception {
    Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore")), key = trust.resolveSibling("sync-server.p12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    Files.createDirectories(trust.getParent());
    Files.deleteIfExists(key);
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "sync", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=sync.authenticator.example", "-ext", "SAN=dns:sync.authenticator.example",
        "-storetype", "PKCS12", "-keystore", key.toString(), "-storepass", new String(password)).inheritIO().start();
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(key)) { keys.load(input, password); }
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("sync", keys.getCertificate("sync"));
    try (OutputStream output = Files.newOutputStream(trust)) { trusted.store(output, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(factory.getKeyManagers(), null, null);
    context.createSSLEngine();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/api.php", new SyncServer()::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws java.io.IOException {
    int status = 200;
    String answer;
    try {
      if (!exchange.getRequestMethod().equals("POST")) throw new Refused(405, "Yalnızca POST.");
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      answer = answer(body, exchange.getRequestHeaders().getFirst("Authorization")).toString();
    } catch (Refused refused) {
      status = refused.status;
      answer = "{\"error\":" + JSONObject.quote(refused.getMessage()) + "}";
    } catch (Exception broken) {
      status = 400;
      answer = "{\"error\":\"Geçersiz istek.\"}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  private synchronized JSONObject answer(JSONObject body, String authorization) throws Exception {
    String action = body.getString("action");
    if (action.equals("register")) {
      String username = body.getString("username");
      if (accounts.containsKey(username)) throw new Refused(409, "Bu kullanıcı adı alınmış.");
      Account account = new Account();
      account.salt = hex(16);
      account.hash = hash(body.getString("password"), account.salt);
      account.revisions.add(revision(1, body.getJSONObject("envelope")));
      accounts.put(username, account);
      return session(username, body.getString("device"));
    }
    if (action.equals("login")) {
      Account account = accounts.get(body.getString("username"));
      if (account == null || !account.hash.equals(hash(body.getString("password"), account.salt)))
        throw new Refused(401, "Kullanıcı adı veya parola yanlış.");
      return session(body.getString("username"), body.getString("device"));
    }
    Session session = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
    if (session == null) throw new Refused(401, "Oturum geçersiz.");
    List<JSONObject> revisions = accounts.get(session.username).revisions;
    switch (action) {
      case "get": {
        int wanted = body.optInt("revision", revisions.size());
        if (wanted < 1 || wanted > revisions.size()) throw new Refused(404, "Böyle bir yedek yok.");
        JSONObject revision = revisions.get(wanted - 1);
        return new JSONObject().put("revision", wanted).put("envelope", revision.getJSONObject("envelope"));
      }
      case "put":
        if (body.getInt("baseRevision") != revisions.size()) throw new Refused(409, "Yedek başka cihazda değişti.");
        revisions.add(revision(revisions.size() + 1, body.getJSONObject("envelope")));
        return new JSONObject().put("revision", revisions.size());
      case "history": {
        JSONArray backups = new JSONArray();
        for (JSONObject revision : revisions)
          backups.put(new JSONObject().put("revision", revision.getInt("revision")).put("created", revision.getLong("created")));
        return new JSONObject().put("backups", backups);
      }
      case "devices": {
        JSONArray devices = new JSONArray();
        for (Session other : sessions.values())
          if (other.username.equals(session.username))
            devices.put(new JSONObject().put("id", other.id).put("name", other.device).put("current", other == session));
        return new JSONObject().put("devices", devices);
      }
      case "revoke":
        String id = body.getString("id");
        sessions.values().removeIf(other -> other.username.equals(session.username) && other.id.equals(id));
        return new JSONObject();
      default:
        throw new Refused(400, "Bilinmeyen işlem.");
    }
  }

  private JSONObject revision(int number, JSONObject envelope) throws Exception {
    return new JSONObject().put("revision", number).put("created", System.currentTimeMillis() / 1000).put("envelope", envelope);
  }

  private JSONObject session(String username, String device) throws Exception {
    String token = hex(32);
    sessions.put(token, new Session(hex(16), username, device));
    return new JSONObject().put("token", token);
  }

  private String hex(int bytes) {
    StringBuilder output = new StringBuilder();
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    for (byte b : value) output.append(String.format(Locale.ROOT, "%02x", b & 255));
    return output.toString();
  }

  private static String hash(String password, String salt) throws Exception {
    byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 100_000, 256)).getEncoded();
    return new String(java.util.Base64.getEncoder().encode(hash), StandardCharsets.US_ASCII);
  }
}
