/*
 * Drives MainActivity under Robolectric through export, import and recovery-code flows by tapping
 * its Turkish menu items and dialog buttons through the Phone and MainActivityTest helpers. export
 * and load are the shared steps. export enters the password twice and, once the password passes
 * the length-and-match check, returns the request the save picker or share chooser would answer.
 * load answers the open picker with a file and enters the password. The tests answer those
 * requests with temporary files or content URIs, then check the stored vault, account labels,
 * toasts and clipboard.
 */
package com.evdavio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
  /**
   * At 21 characters this passes the 12-character minimum that export checks.
   */
  static final String PASSWORD = "uzun aktarım parolası";
  static final JSONObject POSTA, BANKA;
  static {
    try {
      // Built once in the static block so that every test opens the activity with the same two
      // accounts.
      POSTA = MainActivityTest.account("Posta", MainActivityTest.RFC);
      BANKA = MainActivityTest.account("Banka", "JBSWY3DPEHPK3PXP");
    } catch (Exception e) { throw new RuntimeException(e); }
  }

  /** Exports through the menu; returns the started picker or chooser. */
  static ShadowActivity.IntentForResult export(MainActivity activity, String how, String... passwords) throws Exception {
    Phone.menu(activity, "Dışa aktar / paylaş");
    Phone.tap(how);
    MainActivityTest.type(passwords);
    Phone.tap("Devam");
    // This matches the app's rule: a password under 12 characters (for example "kısa", 4) or a
    // confirmation that differs starts no activity, so the method returns null instead of waiting
    // forever.
    if (passwords[0].length() < 12 || !passwords[0].equals(passwords[1])) return null;
    // Polls with peek so the pending request stays queued, then takes it on the next line.
    Phone.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  /** Picks the file for "İçe aktar", unlocks and gives the password. */
  static void load(MainActivity activity, File file, String password) throws Exception {
    Phone.menu(activity, "İçe aktar");
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // The open picker uses 43, while export uses 44 to save and 45 to share, so each result
    // reaches the right handler.
    assertEquals(43, picker.requestCode);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    Phone.approve();
    // Lets main-looper work due within the next 300 ms run before the password is typed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    MainActivityTest.type(password);
    Phone.tap("Devam");
    // Returns on either outcome: the wrong-password toast, or the confirmation dialog whose
    // positive button (-1) reads "İçe aktar", which the caller must then tap.
    Phone.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Parola yanlış") || Phone.dialog().getButton(-1).getText().equals("İçe aktar"));
  }

  @Test public void exportsToAFileThatImports() throws Exception {
    MainActivity activity = MainActivityTest.open(POSTA, BANKA);
    assertNull(export(activity, "Dosyaya kaydet", "kısa", "kısa"));
    // The password is long enough but the confirmation differs by one character, so the export is
    // still refused.
    assertNull(export(activity, "Dosyaya kaydet", PASSWORD, PASSWORD + "!"));
    assertEquals("Parola en az 12 karakter olmalı ve eşleşmeli.", ShadowToast.getTextOfLatestToast());
    ShadowActivity.IntentForResult save = export(activity, "Dosyaya kaydet", PASSWORD, PASSWORD);
    assertEquals(44, save.requestCode);
    File file = File.createTempFile("yedek", ".lumen");
    // Answering the save request with a file URI makes the app write the encrypted vault there,
    // which the format check on the next line reads back.
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("lumen-vault", new JSONObject(Files.readString(file.toPath())).getString("format"));
    Phone.approve();
    Phone.menu(activity, "Kilitle");
    MainActivityTest.saved(POSTA);
    Phone.find(activity.getWindow().getDecorView(), "Kasayı aç").performClick();
    Phone.approve();
    // A wrong password must leave the accounts untouched, so only Posta remains.
    load(activity, file, PASSWORD + "?");
    assertEquals("Parola yanlış, dosya bozuk veya biçim desteklenmiyor.", ShadowToast.getTextOfLatestToast());
    assertEquals("[\"Posta\"]", MainActivityTest.labels());
    load(activity, file, PASSWORD);
    Phone.tap("İçe aktar");
    // Import adds Banka to the existing Posta rather than replacing it.
    assertEquals("[\"Posta\",\"Banka\"]", MainActivityTest.labels());
  }

  @Test public void sharesThroughTheProvider() throws Exception {
    MainActivity activity = MainActivityTest.open(POSTA);
    ShadowActivity.IntentForResult chooser = export(activity, "E-posta / uygulama ile paylaş", PASSWORD, PASSWORD);
    assertEquals(45, chooser.requestCode);
    // The chooser wraps the send intent in EXTRA_INTENT, and that intent's stream URI names a file
    // in the cache directory by its last segment.
    Uri uri = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    ContentResolver resolver = activity.getContentResolver();
    File file = new File(activity.getCacheDir(), uri.getLastPathSegment());
    // Column 0 is the name offered to the receiving app and column 1 its size, which must equal
    // the cache file's length.
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("otp-backup.otpvault", cursor.getString(0));
      assertEquals(file.length(), cursor.getLong(1));
    }
    try (InputStream input = resolver.openInputStream(uri)) {
      assertEquals("lumen-vault", new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getString("format"));
    }
    // The URI is served read-only, unknown export names are refused, and a path outside the export
    // pattern gives a null cursor rather than an exception.
    refused(() -> resolver.openFileDescriptor(uri, "w"));
    refused(() -> resolver.openInputStream(Uri.parse("content://com.evdavio.authenticator.export/export-x.otpvault")));
    assertNull(resolver.query(Uri.parse("content://com.evdavio.authenticator.export/vault.bin"), null, null, null, null));
    refused(() -> resolver.insert(uri, null));
    refused(() -> resolver.update(uri, null, null, null));
    refused(() -> resolver.delete(uri, null, null));
    // Backdates the file to just over 24 hours (86,400,000 ms plus 1 ms and another second) so the
    // same URI that was just read is now refused.
    file.setLastModified(System.currentTimeMillis() - 86_400_001L - 1000);
    refused(() -> resolver.openInputStream(uri));
  }

  static void refused(RulesTest.Callable call) {
    // Only FileNotFoundException and UnsupportedOperationException count as a refusal; any other
    // exception fails the test, and a normal return falls through to the "served" failure.
    try { call.run(); } catch (FileNotFoundException | UnsupportedOperationException expected) { return; } catch (Exception other) { throw new AssertionError(other); }
    throw new AssertionError("served");
  }

  @Test public void keepsRecoveryCodes() throws Exception {
    MainActivity activity = MainActivityTest.open();
    Phone.menu(activity, "Kurtarma kodlarım");
    // With no recovery codes stored, the menu only shows this hint.
    assertEquals("WordPress’teki şifreli kurtarma dosyasını içe aktarın.", ShadowToast.getTextOfLatestToast());
    // Builds the file by hand with TransferCrypto so the import path is tested with a recovery
    // payload: a 16-byte salt and a 12-byte IV.
    byte[] salt = TransferCrypto.random(16), iv = TransferCrypto.random(12);
    byte[] plain = new JSONObject().put("kind", "recovery").put("text", "1111 2222").toString().getBytes(StandardCharsets.UTF_8);
    File file = File.createTempFile("wordpress", ".lumen");
    Files.writeString(file.toPath(), new JSONObject().put("format", "lumen-vault").put("version", 1).put("kdf", "PBKDF2-SHA256")
        .put("iterations", 600000).put("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
        .put("ciphertext", Base64.encodeToString(TransferCrypto.crypt(true, PASSWORD.toCharArray(), salt, iv, plain), Base64.NO_WRAP)).toString());
    load(activity, file, PASSWORD);
    Phone.tap("İçe aktar");
    Phone.menu(activity, "Kurtarma kodlarım");
    Phone.tap("Kurtarma kaydı 1");
    Phone.tap("Kopyala");
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("1111 2222", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    Phone.menu(activity, "Kurtarma kodlarım");
    Phone.tap("Kurtarma kaydı 1");
    Phone.tap("Sil");
    // Deleting empties the recovery list and leaves an entry in "deleted" keyed by the id
    // OnlineSync derives from the text prefixed with "recovery:".
    JSONObject vault = Vault.read(RuntimeEnvironment.getApplication());
    assertEquals(0, vault.getJSONArray("recovery").length());
    assertTrue(vault.getJSONObject("deleted").has(OnlineSync.id(new JSONObject().put("secret", "recovery:1111 2222"))));
  }
}
