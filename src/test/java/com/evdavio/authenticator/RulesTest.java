package com.evdavio.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;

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
    JSONObject vault = new JSONObject().put("kind", "accounts").put("accounts", new org.json.JSONArray()
        .put(MainActivityTest.account("Posta", "JBSWY3DPEHPK3PXP")));
    Vault.save(context, vault);
    assertEquals(vault.toString(), Vault.read(context).toString());
    for (File file : context.getFilesDir().listFiles())
      assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("JBSWY3DPEHPK3PXP"));
  }
}
