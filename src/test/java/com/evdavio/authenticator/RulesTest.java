package com.evdavio.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  static void fails(Callable call) {
    try { call.run(); } catch (Exception expected) { return; }
    fail("accepted");
  }

  interface Callable { void run() throws Exception; }

  @Test public void totpMatchesRfc6238() throws Exception {
    assertEquals("94287082", Totp.code("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59, 30, 8, "SHA1"));
    assertEquals("46119246", Totp.code("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA", 59, 30, 8, "SHA256"));
    assertEquals("90693936", Totp.code("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA", 59, 30, 8, "SHA512"));
    assertEquals("287082", Totp.code("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59, 30, 6, "SHA1"));
  }

  @Test public void totpRejectsWhatAnAccountMayNotHold() {
    fails(() -> Totp.code("", 59, 30, 6, "SHA1"));
    fails(() -> Totp.code("ABC1", 59, 30, 6, "SHA1"));
    fails(() -> Totp.code("GEZDGNBV", 59, 0, 6, "SHA1"));
    fails(() -> Totp.code("GEZDGNBV", 59, 30, 5, "SHA1"));
    fails(() -> Totp.code("GEZDGNBV", 59, 30, 9, "SHA1"));
    fails(() -> Totp.code("GEZDGNBV", 59, 30, 6, "MD5"));
  }

  @Test public void transferCryptoRoundTripsAndRefusesAWrongPassword() throws Exception {
    byte[] salt = TransferCrypto.random(16), iv = TransferCrypto.random(12), plain = "kasa".getBytes(StandardCharsets.UTF_8);
    byte[] sealed = TransferCrypto.crypt(true, "doğru parola 12".toCharArray(), salt, iv, plain);
    assertArrayEquals(plain, TransferCrypto.crypt(false, "doğru parola 12".toCharArray(), salt, iv, sealed));
    fails(() -> TransferCrypto.crypt(false, "yanlış parola 12".toCharArray(), salt, iv, sealed));
  }

  @Test public void vaultKeepsTheJsonEncrypted() throws Exception {
    keystore.AndroidKeyStoreProvider.install();
    Context context = RuntimeEnvironment.getApplication();
    assertEquals("{\"kind\":\"accounts\",\"accounts\":[]}", Vault.read(context).toString());
    JSONObject vault = new JSONObject().put("kind", "accounts").put("accounts", new JSONArray()
        .put(MainActivityTest.account("Posta", "JBSWY3DPEHPK3PXP")));
    Vault.save(context, vault);
    assertEquals(vault.toString(), Vault.read(context).toString());
    for (File file : context.getFilesDir().listFiles())
      assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("JBSWY3DPEHPK3PXP"));
  }

  static JSONObject vault(JSONObject... accounts) throws Exception { return MainActivityTest.vault(accounts); }

  @Test public void accountEditsKeepTheirRules() throws Exception {
    JSONObject a = MainActivityTest.account("A", "AAAAAAAA"), b = MainActivityTest.account("B", "BBBBBBBB");
    JSONObject c = MainActivityTest.account("C", "CCCCCCCC").put("updated", Long.MAX_VALUE / 4);
    JSONObject source = vault(a, b, c);
    String idC = OnlineSync.id(c);
    assertEquals("C", AccountEdits.move(source, idC, -1).getJSONArray("accounts").getJSONObject(0).getString("label"));
    assertEquals("C", AccountEdits.move(source, OnlineSync.id(a), 9).getJSONArray("accounts").getJSONObject(1).getString("label"));
    assertEquals(Long.MAX_VALUE / 4 + 1, AccountEdits.remove(source, idC).getJSONObject("deleted").getLong(idC));
    assertEquals(Long.MAX_VALUE / 4 + 1, AccountEdits.rename(source, idC, " D ").getJSONArray("accounts").getJSONObject(2).getLong("updated"));
    assertEquals("D", AccountEdits.rename(source, idC, " D ").getJSONArray("accounts").getJSONObject(2).getString("label"));
    assertEquals("C", source.getJSONArray("accounts").getJSONObject(2).getString("label"));
    String unknown = OnlineSync.id(MainActivityTest.account("X", "XXXXXXXX"));
    fails(() -> AccountEdits.move(source, unknown, 0));
    fails(() -> AccountEdits.remove(source, unknown));
    fails(() -> AccountEdits.rename(source, unknown, "X"));
    fails(() -> AccountEdits.rename(source, idC, "x".repeat(201)));
    assertEquals("123 456", AccountEdits.display("123456"));
  }

  @Test public void payloadLimitsHold() throws Exception {
    MainActivity.validateAccount(MainActivityTest.account("x".repeat(200), "AAAAAAAA").put("position", 9_007_199_254_740_991L));
    fails(() -> MainActivity.validateAccount(MainActivityTest.account("x".repeat(201), "AAAAAAAA")));
    fails(() -> MainActivity.validateAccount(MainActivityTest.account("  ", "AAAAAAAA")));
    fails(() -> MainActivity.validateAccount(MainActivityTest.account("A", "AAAAAAAA").put("position", -1)));
    fails(() -> MainActivity.validateAccount(MainActivityTest.account("A", "AAAAAAAA").put("orderUpdated", 9_007_199_254_740_992L)));
    fails(() -> MainActivity.validateAccount(MainActivityTest.account("A", "AAAAAAAA").put("updated", -1)));
    MainActivity.validatePayload(new JSONObject().put("kind", "recovery").put("text", "x".repeat(20000)));
    fails(() -> MainActivity.validatePayload(new JSONObject().put("kind", "recovery").put("text", "x".repeat(20001))));
    fails(() -> MainActivity.validatePayload(new JSONObject().put("kind", "other")));
    String key = "a".repeat(64);
    MainActivity.validatePayload(vault().put("deleted", new JSONObject().put(key, 1)).put("recoveryUpdated", new JSONObject().put(key, 1)));
    fails(() -> MainActivity.validatePayload(vault().put("deleted", new JSONObject().put(key, 0))));
    fails(() -> MainActivity.validatePayload(vault().put("deleted", new JSONObject().put("A".repeat(64), 1))));
    fails(() -> MainActivity.validatePayload(vault().put("recoveryUpdated", new JSONObject().put(key, 0))));
    JSONObject many = vault();
    for (int i = 0; i < 501; i++) many.getJSONArray("accounts").put(MainActivityTest.account("A", "AAAAAAAA"));
    fails(() -> MainActivity.validatePayload(many));
    JSONArray texts = new JSONArray();
    for (int i = 0; i < 101; i++) texts.put("kod");
    fails(() -> MainActivity.validatePayload(vault().put("recovery", texts)));
    fails(() -> MainActivity.validatePayload(vault().put("recovery", new JSONArray().put("x".repeat(20001)))));
  }

  @Test public void mergeKeepsTheNewestAndHonoursTombstones() throws Exception {
    JSONObject old = MainActivityTest.account("Eski", "AAAAAAAA").put("updated", 10).put("position", 0).put("orderUpdated", 50);
    JSONObject renamed = MainActivityTest.account("Yeni", "AAAAAAAA").put("updated", 20).put("position", 1).put("orderUpdated", 40);
    JSONObject other = MainActivityTest.account("Diğer", "BBBBBBBB").put("updated", 10).put("position", 0).put("orderUpdated", 60);
    JSONObject gone = MainActivityTest.account("Silinen", "CCCCCCCC").put("updated", 10);
    JSONObject back = MainActivityTest.account("Geri", "DDDDDDDD").put("updated", 30);
    String code = OnlineSync.id(new JSONObject().put("secret", "recovery:eski kod"));
    JSONObject local = vault(old, gone, back).put("recovery", new JSONArray().put("eski kod").put("yeni kod"))
        .put("recoveryUpdated", new JSONObject().put(code, 5).put(OnlineSync.id(new JSONObject().put("secret", "recovery:yeni kod")), 30));
    JSONObject remote = vault(renamed, other).put("deleted", new JSONObject().put(OnlineSync.id(gone), 11)
        .put(OnlineSync.id(back), 25).put(code, 6).put(OnlineSync.id(new JSONObject().put("secret", "recovery:yeni kod")), 25));
    JSONObject merged = OnlineSync.merge(local, remote);
    JSONArray accounts = merged.getJSONArray("accounts");
    assertEquals("[\"Diğer\",\"Yeni\",\"Geri\"]", OnlineTest.labels(merged));
    assertEquals(0, accounts.getJSONObject(1).getLong("position"));
    assertEquals("[\"yeni kod\"]", merged.getJSONArray("recovery").toString());
    assertEquals(0, OnlineSync.merge(vault(renamed), vault(old)).getJSONArray("accounts").getJSONObject(0).getLong("position"));
  }
}
