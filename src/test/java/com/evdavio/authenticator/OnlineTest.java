package com.evdavio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
  static final String PASSWORD = "uzun hesap parolası 16";
  final String user = UUID.randomUUID().toString();

  /** Connects the activity's vault through the "Online yedekleme" menu. */
  static void connect(MainActivity activity, String action, String... fields) throws Exception {
    Phone.menu(activity, "Online yedekleme");
    Phone.tap(action);
    MainActivityTest.type(fields);
    Phone.tap("Devam");
    Phone.await(() -> !ShadowToast.getTextOfLatestToast().endsWith("hazırlanıyor…"));
  }

  static JSONObject online() throws Exception {
    return Vault.read(RuntimeEnvironment.getApplication()).optJSONObject("online");
  }

  @Test public void createsABackupAccount() throws Exception {
    MainActivity activity = MainActivityTest.open(TransferTest.POSTA);
    connect(activity, "Yeni yedek hesabı oluştur", user, "kısa parola");
    assertEquals("Hesap parolası en az 16 karakter olmalı.", ShadowToast.getTextOfLatestToast());
    assertEquals(null, online());
    connect(activity, "Yeni yedek hesabı oluştur", user, PASSWORD);
    assertEquals("Online yedek bağlandı.", ShadowToast.getTextOfLatestToast());
    assertEquals("Online kurtarma anahtarını sakla", shadowOf(Phone.dialog()).getTitle());
    assertTrue(online().getString("recovery").matches("[a-f0-9]{64}"));
    Phone.menu(activity, "Online yedekleme");
    Phone.tap("Bu cihazda online yedeklemeyi kapat");
    assertEquals(null, online());
    assertEquals("[\"Posta\"]", MainActivityTest.labels());
  }

  /** The first phone, played by OnlineSync's own calls, creates the backup; the activity restores it. */
  JSONObject pair(MainActivity activity) throws Exception {
    JSONObject first = OnlineSync.connect(MainActivityTest.vault(TransferTest.POSTA), user, PASSWORD, "", true);
    String key = first.getJSONObject("online").getString("recovery");
    connect(activity, "Mevcut yedekten geri getir", user, PASSWORD, key.replace(key.charAt(0), key.charAt(0) == 'a' ? 'b' : 'a'));
    assertEquals("Kurtarma anahtarı yanlış veya yedek bozuk.", ShadowToast.getTextOfLatestToast());
    assertEquals(null, online());
    assertEquals(1, devices(first).length());
    connect(activity, "Mevcut yedekten geri getir", user, PASSWORD, key);
    assertEquals("Online yedek bağlandı.", ShadowToast.getTextOfLatestToast());
    return first;
  }

  static JSONArray devices(JSONObject phone) throws Exception {
    return OnlineSync.request("devices", new JSONObject(), phone.getJSONObject("online").getString("token")).getJSONArray("devices");
  }

  static String labels(JSONObject vault) throws Exception {
    JSONArray labels = new JSONArray();
    for (int i = 0; i < vault.getJSONArray("accounts").length(); i++) labels.put(vault.getJSONArray("accounts").getJSONObject(i).getString("label"));
    return labels.toString();
  }

  static void syncNow(MainActivity activity) {
    ShadowToast.reset();
    Phone.menu(activity, "Online yedekleme");
    Phone.tap("Şimdi eşitle");
  }

  @Test public void restoresAndSynchronizes() throws Exception {
    MainActivity activity = MainActivityTest.open(TransferTest.BANKA);
    JSONObject first = pair(activity);
    assertTrue(MainActivityTest.labels().matches(".*Banka.*Posta.*|.*Posta.*Banka.*"));
    first = OnlineSync.synchronize(first);
    assertTrue(labels(first).contains("Banka"));
    ((View) Phone.find(activity.getWindow().getDecorView(), "Posta").getParent()).performLongClick();
    Phone.tap("Kaldır");
    syncNow(activity);
    Phone.await(() -> "Şifreli yedek eşitlendi.".equals(ShadowToast.getTextOfLatestToast()));
    first = OnlineSync.synchronize(first);
    assertEquals("[\"Banka\"]", labels(first));
    first.getJSONArray("accounts").put(MainActivityTest.account("Oyun", "GEZDGNBV").put("updated", System.currentTimeMillis()));
    first = OnlineSync.synchronize(first);
    // Without a local change the one-second tick syncs by itself a minute (on the wall clock) after the last sync.
    for (long end = System.currentTimeMillis() + 90_000; !MainActivityTest.labels().contains("Oyun") && System.currentTimeMillis() < end; Thread.sleep(500))
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(MainActivityTest.labels().contains("Oyun"));
    // Both phones change and sync at once: the second put meets 409 and is retried with a new merge.
    MainActivityTest.manual(activity, "Kasa", "KRSXG5A");
    first.getJSONArray("accounts").put(MainActivityTest.account("Okul", "MFRGG").put("updated", System.currentTimeMillis()));
    syncNow(activity);
    first = OnlineSync.synchronize(first);
    Phone.await(() -> "Şifreli yedek eşitlendi.".equals(ShadowToast.getTextOfLatestToast()));
    JSONObject newest = OnlineSync.request("get", new JSONObject(), first.getJSONObject("online").getString("token"));
    String stored = labels(OnlineSync.decrypt(newest.getJSONObject("envelope"), first.getJSONObject("online").getString("recovery")));
    assertTrue(stored, stored.contains("Kasa") && stored.contains("Okul"));
  }

  @Test public void managesTheBackup() throws Exception {
    MainActivity activity = MainActivityTest.open(TransferTest.POSTA, TransferTest.BANKA);
    connect(activity, "Yeni yedek hesabı oluştur", user, PASSWORD);
    String key = online().getString("recovery");
    Phone.menu(activity, "Online yedekleme");
    Phone.tap("Kurtarma anahtarını göster");
    assertTrue(Phone.find(Phone.dialog().getWindow().getDecorView(), key) != null);
    ((View) Phone.find(activity.getWindow().getDecorView(), "Posta").getParent()).performLongClick();
    Phone.tap("Kaldır");
    syncNow(activity);
    Phone.await(() -> "Şifreli yedek eşitlendi.".equals(ShadowToast.getTextOfLatestToast()));
    Phone.menu(activity, "Online yedekleme");
    Phone.tap("Önceki yedekleri geri getir");
    Phone.await(() -> Phone.dialog().getListView() != null && Phone.dialog().getListView().getCount() == 2);
    Phone.tap((String) Phone.dialog().getListView().getItemAtPosition(0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Phone.tap("Geri getir");
    Phone.await(() -> "Yedek geri getirildi.".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(MainActivityTest.labels().contains("Posta"));
    OnlineSync.request("login", new JSONObject().put("username", user).put("password", PASSWORD).put("device", "Tablet"), null);
    Phone.menu(activity, "Online yedekleme");
    Phone.tap("Bağlı cihazları yönet");
    Phone.await(() -> Phone.dialog().getListView() != null && Phone.dialog().getListView().getCount() == 2);
    Phone.tap("Android (bu cihaz)");
    Phone.tap("Kaldır");
    Phone.await(() -> "Cihaz bağlantısı kaldırıldı.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(null, online());
  }
}
