/*
 * Runs the whole authenticator screen flow: a locked view, a device-credential or strong-biometric
 * unlock that loads and validates the vault through Vault.read, a home list of time-based codes
 * refreshed by a once-per-second tick, and dialogs for adding, editing, importing, exporting and
 * online backup. While the vault is open its decrypted JSON lives in the vault field, and every
 * change is saved through Vault.save before that field is swapped. Password encryption and network
 * calls run on one background executor, and their results come back through runOnUiThread. Each
 * result is applied only after it checks that the vault is still unlocked. Leaving for the
 * scanner, a file picker or a share sheet sets external, so onStop drops the vault without
 * redrawing. On return, onActivityResult asks for unlock again and then handles the scanned URI or
 * imported bytes it stored.
 */
package com.evdavio.authenticator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Main-thread handler that drives the tick, the relock timer, clipboard clearing and the polling
   * in unlockWithPending.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so encryption, decryption and server requests run one at a time in the order
   * they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Token object passed to postDelayed so removeCallbacksAndMessages(relock) cancels only the
   * four-minute relock timer and leaves the tick alone.
   */
  private final Object relock = new Object();

  /**
   * Decrypted vault JSON. It is null whenever the vault is locked, and every method that reads it
   * checks for null or unlocked first.
   */
  private JSONObject vault;
  private LinearLayout root;
  private LinearLayout list;
  private CancellationSignal authCancel;
  private boolean unlocked = false;
  private boolean authenticating = false;
  /**
   * True while another activity started from here is in front. It stops onStop from redrawing the
   * locked screen and stops onResume from prompting again.
   */
  private boolean external = false;
  /**
   * otpauth URI returned by the scanner. It is kept across the lock and consumed once in
   * unlockWithPending after the next successful unlock.
   */
  private String pendingUri;
  /**
   * Raw bytes of a picked backup file, capped at 2 MiB. They wait here until unlock succeeds, then
   * importFile takes them and clears the field.
   */
  private byte[] importBytes;
  /**
   * Encrypted export envelope. It is held between finishing encryption and writing the file, and
   * cleared on every path in finishExport or onActivityResult.
   */
  private byte[] exportBytes;
  /**
   * Concatenated "id:label;" of all accounts at the last card build. renderCodes rebuilds the card
   * views only when this changes, for example after an add, rename, move or delete.
   */
  private String cardsSignature = "";
  /**
   * Rebuild routine of the open account editor. confirmDelete runs it so a deletion made from the
   * editor shows up at once. It is null when the editor is closed.
   */
  private Runnable editorRefresh;
  /**
   * True while the account editor is open. syncOnline neither starts nor applies results then, so
   * a server merge cannot reorder rows under the user's finger.
   */
  private boolean editing = false;
  /**
   * Set while one online request is in flight. It blocks new syncs, connects, device lists and
   * restores until the UI-thread continuation clears it.
   */
  private boolean onlineBusy = false;
  /**
   * Wall-clock millisecond time after which the tick may start an automatic sync. Local saves set
   * it 1.5 s ahead and syncs set it 60 s ahead.
   */
  private long nextOnline = 0;
  /**
   * Message from the last failed sync, shown in the online menu status line. A successful connect
   * or sync empties it.
   */
  private String onlineError = "";

  /**
   * Runs once per second only while unlocked. It refreshes the codes and, when an online link
   * exists, starts a background sync once nextOnline has passed. After save sets nextOnline to now
   * plus 1500, the sync therefore starts on one of the next one or two ticks.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!unlocked) return;
      renderCodes();
      if (vault != null && vault.has("online") && !onlineBusy && System.currentTimeMillis() > nextOnline)
        syncOnline(false);
      handler.postDelayed(this, 1000);
    }
  };

  /**
   * Starts on the locked screen. onResume then raises the unlock prompt.
   */
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps codes out of screenshots, screen recording and the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(Color.rgb(12, 19, 17));
    getWindow().setNavigationBarColor(Color.rgb(12, 19, 17));
    // Removes day-old export files left in the cache from earlier sessions before anything else
    // runs.
    cleanupExports();
    locked();
  }

  @Override protected void onResume() {
    super.onResume();
    // Skipped while returning from a launched activity, because onActivityResult calls
    // unlockWithPending itself and would otherwise race a second prompt.
    if (!external && !unlocked) unlock();
  }

  /**
   * Leaving the screen always drops the decrypted vault and stops the tick. Only the on-screen
   * lock view is skipped when another activity from here is on top.
   */
  @Override protected void onStop() {
    super.onStop();
    handler.removeCallbacks(tick);
    unlocked = false;
    vault = null;
    if (!external) locked();
  }

  @Override protected void onDestroy() {
    handler.removeCallbacks(tick);
    if (authCancel != null) authCancel.cancel();
    // shutdownNow interrupts any running encryption or network task so it does not outlive the
    // activity.
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Converts dp to pixels by truncation. At density 2.75, dp(22) is 60.5, which becomes 60 px.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(Color.rgb(229, 241, 233));
    view.setPadding(0, dp(8), 0, dp(8));
    return view;
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Replaces the content view with a scrolling column, resets root to it, and adds the app title
   * and tagline that both the locked screen and its callers build upon.
   */
  private void base() {
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(Color.rgb(12, 19, 17));
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(22), dp(48), dp(22), dp(28));
    scroll.addView(root);
    setContentView(scroll);
    root.addView(text("AS Authenticator", 28));
    root.addView(text("Sana ait. Cihazında. Online yedekleme isteğe bağlı.", 15));
  }

  private void locked() {
    base();
    root.addView(text("Kasa kilitli", 24));
    root.addView(text("Cihaz ekran kilidi veya güçlü biyometri ile açın. Android 11 ve üzeri gerekir.", 16));
    root.addView(button("Kasayı aç", this::unlock));
  }

  /**
   * The authenticating flag makes repeated calls, from onResume, the button and unlockWithPending,
   * raise at most one prompt at a time.
   */
  private void unlock() {
    if (authenticating || isFinishing()) return;
    KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // DEVICE_CREDENTIAL needs a PIN, pattern or password to be set, so without one the prompt is
    // never shown.
    if (!keyguard.isDeviceSecure()) {
      message("Önce telefon ayarlarından güvenli ekran kilidi belirleyin.");
      return;
    }
    authenticating = true;
    authCancel = new CancellationSignal();
    // The combined BIOMETRIC_STRONG | DEVICE_CREDENTIAL authenticator set through
    // setAllowedAuthenticators needs Android 11, which is why the locked screen states that
    // requirement.
    BiometricPrompt prompt = new BiometricPrompt.Builder(this)
        .setTitle("AS Authenticator kasasını aç")
        .setSubtitle("Ekran kilidi veya güçlü biyometri")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        .build();
    prompt.authenticate(authCancel, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
      // Also reached when the user cancels. The flag is cleared so the lock button works again,
      // and the system's own error text is shown.
      @Override public void onAuthenticationError(int code, CharSequence details) {
        authenticating = false;
        message(details.toString());
      }

      @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        authenticating = false;
        try {
          // unlocked is set only after the stored vault reads and passes validatePayload. Any
          // failure keeps the locked screen and advises restoring from an encrypted backup.
          vault = Vault.read(MainActivity.this);
          validatePayload(vault);
          unlocked = true;
          home();
          handler.post(tick);
          // Lock the vault again after four minutes; an earlier unlock's timer is dropped first.
          handler.removeCallbacksAndMessages(relock);
          handler.postDelayed(() -> {
            if (unlocked) {
              unlocked = false;
              vault = null;
              handler.removeCallbacks(tick);
              locked();
            }
          }, relock, 240000);
        } catch (Exception ex) {
          locked();
          message("Kasa açılamadı. Ekran kilidi değişmiş veya veri bozulmuş olabilir. Şifreli yedeğinizi kullanın.");
        }
      }
    });
  }

  /**
   * Runs the work only with an open vault. Otherwise it only starts the unlock prompt, and the
   * user must repeat the action after unlocking.
   */
  private void require(Runnable work) {
    if (unlocked && vault != null) work.run();
    else unlock();
  }

  private void scan() {
    require(() -> {
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        // Request code 41 is picked up in onRequestPermissionsResult, which opens the scanner if
        // the grant arrives.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 41);
        return;
      }
      // Marked external before launching so onStop does not redraw the lock view. The scan result
      // returns with request code 42.
      external = true;
      startActivityForResult(new Intent(this, ScanActivity.class), 42);
    });
  }

  /**
   * Builds the overflow menu. Each item id is its index in labels, so the switch cases must follow
   * the label order exactly.
   */
  private void menu(View anchor) {
    PopupMenu popup = new PopupMenu(this, anchor);
    String[] labels = {"QR ile hesap ekle", "Elle hesap ekle", "İçe aktar",
        "Dışa aktar / paylaş", "Kurtarma kodlarım", "Online yedekleme", "Kilitle",
        "Hesapları düzenle"};
    for (int i = 0; i < labels.length; i++) popup.getMenu().add(0, i, i, labels[i]);
    popup.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case 0: scan(); break;
        case 1: require(this::manual); break;
        case 2: require(() -> {
          external = true;
          Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
              .addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(pick, 43);
        }); break;
        case 3: require(this::export); break;
        case 4: require(this::recovery); break;
        case 5: require(this::onlineMenu); break;
        // Manual lock does the same reset as the relock timer. The timer may still fire later, but
        // it checks unlocked first.
        case 6:
          unlocked = false; vault = null; handler.removeCallbacks(tick); locked(); break;
        case 7: require(this::editAccounts); break;
      }
      return true;
    });
    popup.show();
  }

  /**
   * Builds the unlocked screen: a top bar with the menu button, a scrolling list of cards, and a
   * floating scan button drawn over the list in a FrameLayout.
   */
  private void home() {
    FrameLayout container = new FrameLayout(this);
    container.setBackgroundColor(Color.rgb(12, 19, 17));
    // Pads the container by the system bar and display cutout insets so the bar and button stay
    // clear of them. Consuming the insets stops children from applying them again.
    container.setOnApplyWindowInsetsListener((view, insets) -> {
      Insets cutout = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      view.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
      return WindowInsets.CONSUMED;
    });
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    container.addView(layout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(22), dp(6), dp(10), dp(6));
    layout.addView(top, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ImageView brand = new ImageView(this);
    brand.setImageResource(R.drawable.authenticator_logo);
    brand.setContentDescription("AS Authenticator logosu");
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
    iconParams.rightMargin = dp(10);
    top.addView(brand, iconParams);
    TextView title = text("AS Authenticator", 23);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ImageButton more = new ImageButton(this);
    more.setId(R.id.as_menu);
    more.setImageResource(R.drawable.ic_more);
    more.setBackgroundResource(android.R.drawable.list_selector_background);
    more.setContentDescription("Diğer işlemler");
    more.setTooltipText("Menü");
    top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
    more.setOnClickListener(this::menu);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    layout.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    list = new LinearLayout(this);
    list.setId(R.id.as_codes);
    list.setOrientation(LinearLayout.VERTICAL);
    // The 104 dp bottom padding keeps the last card scrollable above the 64 dp scan button and its
    // 22 dp margin.
    list.setPadding(dp(22), dp(12), dp(22), dp(104));
    scroll.addView(list);

    ImageButton fab = new ImageButton(this);
    fab.setId(R.id.as_scan);
    fab.setImageResource(R.drawable.ic_scan);
    fab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    fab.setPadding(dp(17), dp(17), dp(17), dp(17));
    fab.setContentDescription("QR kodunu okut ve hesap ekle");
    fab.setTooltipText("QR okut");
    GradientDrawable fabShape = new GradientDrawable();
    fabShape.setShape(GradientDrawable.OVAL);
    fabShape.setColor(Color.rgb(166, 244, 120));
    fab.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.rgb(113, 184, 80)), fabShape, null));
    fab.setElevation(dp(8));
    FrameLayout.LayoutParams fabParams = new FrameLayout.LayoutParams(
        dp(64), dp(64), Gravity.BOTTOM | Gravity.END);
    fabParams.setMargins(dp(22), dp(22), dp(22), dp(22));
    container.addView(fab, fabParams);
    fab.setOnClickListener(view -> scan());
    setContentView(container);
    container.requestApplyInsets();
    // Clearing the signature, together with the new empty list, forces renderCodes to build fresh
    // cards into this list.
    cardsSignature = "";
    renderCodes();
  }

  /**
   * Called on every tick and after each change. It rebuilds card views only when the account ids
   * or labels change, then rewrites every card's code and countdown. Any JSON or Totp failure
   * shows one toast and leaves the cards as they were.
   */
  private void renderCodes() {
    if (list == null || vault == null) return;
    try {
      JSONArray accounts = vault.getJSONArray("accounts");
      // The signature covers only id and label. Changes to secret, period or digits reuse the
      // existing cards, which is enough because the update loop below reads those fields fresh.
      StringBuilder shape = new StringBuilder();
      for (int i = 0; i < accounts.length(); i++) {
        JSONObject account = accounts.getJSONObject(i);
        shape.append(OnlineSync.id(account)).append(':')
            .append(account.getString("label")).append(';');
      }
      if (!shape.toString().equals(cardsSignature) || list.getChildCount() == 0) {
        list.removeAllViews();
        cardsSignature = shape.toString();
        // The placeholder appears only with zero accounts, so the update loop below never meets
        // it.
        if (accounts.length() == 0)
          list.addView(text("Henüz hesap yok. Sağ alttaki QR simgesinden hesap ekleyin.", 16));
        for (int i = 0; i < accounts.length(); i++) {
          JSONObject staticAccount = accounts.getJSONObject(i);
          String stableId = OnlineSync.id(staticAccount);
          LinearLayout card = new LinearLayout(this);
          card.setTag(stableId);
          card.setOrientation(LinearLayout.VERTICAL);
          card.setPadding(dp(14), dp(8), dp(14), dp(8));
          card.setBackgroundColor(Color.rgb(24, 36, 30));
          LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          cardParams.bottomMargin = dp(12);
          list.addView(card, cardParams);
          card.addView(text(staticAccount.getString("label"), 17));
          TextView code = text("", 34);
          code.setTextColor(Color.rgb(166, 244, 120));
          card.addView(code);
          TextView meta = text("", 12);
          card.addView(meta);
          // Tapping looks the account up again by its stable id at tap time, so the copied code is
          // correct even after reordering. It fails cleanly once the vault has locked.
          code.setOnClickListener(view -> {
            try {
              JSONObject current = findAccount(stableId);
              String generated = Totp.code(current.getString("secret"),
                  System.currentTimeMillis() / 1000,
                  current.getInt("period"), current.getInt("digits"), current.getString("algorithm"));
              copy(generated);
            } catch (Exception ignored) {
              message("Hesap bulunamadı.");
            }
          });
          card.setOnLongClickListener(view -> {
            confirmDelete(stableId);
            return true;
          });
        }
      }
      // Relies on child i of list being the card for account i, with children 0, 1 and 2 being
      // label, code and countdown, as built above.
      for (int i = 0; i < accounts.length(); i++) {
        JSONObject account = accounts.getJSONObject(i);
        LinearLayout card = (LinearLayout) list.getChildAt(i);
        String value = Totp.code(account.getString("secret"), System.currentTimeMillis() / 1000,
            account.getInt("period"), account.getInt("digits"), account.getString("algorithm"));
        TextView code = (TextView) card.getChildAt(1);
        TextView meta = (TextView) card.getChildAt(2);
        code.setText(AccountEdits.display(value));
        // Seconds until the code changes. With period 30 and a Unix time of 1000000045, 1000000045
        // % 30 = 25, so 30 − 25 = 5 seconds are shown.
        long left = account.getInt("period") - (System.currentTimeMillis() / 1000 % account.getInt("period"));
        meta.setText(left + " saniye · kopyalamak için koda dokun");
      }
    } catch (Exception ex) {
      message("Hesap okunamadı.");
    }
  }

  /**
   * Looks an account up by OnlineSync.id rather than by position, so callers holding an id stay
   * valid across moves. It throws when locked or when no account matches.
   */
  private JSONObject findAccount(String stableId) throws Exception {
    if (vault == null || !unlocked) throw new Exception("Kasa kilitli.");
    JSONArray accounts = vault.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++)
      if (OnlineSync.id(accounts.getJSONObject(i)).equals(stableId)) return accounts.getJSONObject(i);
    throw new Exception("Hesap bulunamadı.");
  }

  /**
   * Shared save path for the edits in the editor. The whole new payload must pass validatePayload
   * and Vault.save before it replaces vault, so a rejected edit leaves the in-memory vault
   * reference as it was.
   */
  private void commitEdit(JSONObject merged) throws Exception {
    if (vault == null || !unlocked) throw new Exception("Kasa kilitli.");
    validatePayload(merged);
    Vault.save(this, merged);
    vault = merged;
    // Pushes the edit to the server on one of the next ticks if online backup is linked.
    nextOnline = System.currentTimeMillis() + 1500;
    renderCodes();
  }

  /**
   * Asks before removing an account. The dialog text warns that, with online sync, the removal
   * spreads to other devices.
   */
  private void confirmDelete(String stableId) {
    try {
      JSONObject target = findAccount(stableId);
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle("Hesabı kaldır?")
          .setMessage(target.getString("label") + " kaldırılacak. Online eşitleme açıksa diğer cihazlara da aktarılır.")
          .setPositiveButton("Kaldır", null)
          .setNegativeButton("Vazgeç", null)
          .create();
      // The positive listener is set only after the dialog is shown, because getButton returns a
      // button only then and a listener set this way keeps the dialog open when an error occurs.
      secureDialog(dialog);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
        // Disabled while working so a double tap cannot commit twice. It is enabled again on
        // failure.
        view.setEnabled(false);
        try {
          // Checked again at confirm time, since the vault may have locked or the account may have
          // gone while the dialog was open.
          findAccount(stableId);
          JSONObject updated = AccountEdits.remove(vault, stableId);
          commitEdit(updated);
          dialog.dismiss();
          if (editorRefresh != null) editorRefresh.run();
          message("Hesap kaldırıldı.");
        } catch (Exception ex) {
          view.setEnabled(true);
          message(ex.getMessage() == null ? "Hesap silinemedi; kasa korunuyor." : ex.getMessage());
        }
      });
    } catch (Exception ex) {
      message("Kasa kilitli veya hesap bulunamadı.");
    }
  }

  /**
   * Opens a dialog listing every account with drag, up, down, rename and delete controls. Each
   * change saves at once through commitEdit and then rebuilds the list from the new vault.
   */
  private void editAccounts() {
    if (vault == null || !unlocked) return;
    // Set before anything else so syncOnline stays paused for the whole time the editor is open.
    editing = true;
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), 0, dp(16), dp(12));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Hesapları düzenle").setView(scroll).setNegativeButton("Bitti", null).create();
    // Holding the rebuild routine in a one-element array lets the buttons created inside it call
    // the same routine again after a change.
    final Runnable[] rebuild = new Runnable[1];
    rebuild[0] = () -> {
      content.removeAllViews();
      content.addView(text("Tutamacı basılı tutup sürükleyin veya oklarla taşıyın. Değişiklikler hemen kaydedilir ve şifreli yedeğe dahil edilir.", 14));
      try {
        JSONArray accounts = vault.getJSONArray("accounts");
        if (accounts.length() == 0) content.addView(text("Düzenlenecek hesap yok.", 16));
        for (int index = 0; index < accounts.length(); index++) {
          JSONObject current = accounts.getJSONObject(index);
          String stableId = OnlineSync.id(current);
          LinearLayout row = new LinearLayout(this);
          row.setOrientation(LinearLayout.VERTICAL);
          row.setPadding(0, dp(8), 0, dp(8));
          row.addView(text(current.getString("label"), 17));
          LinearLayout actions = new LinearLayout(this);
          row.addView(actions);
          Button handle = button("↕", () -> message("Sıralamak için tutamacı basılı tutup sürükleyin."));
          handle.setContentDescription(current.getString("label") + " hesabını sürükle");
          // Long press starts a drag whose local state is the account's stable id. Drop targets
          // read that state rather than the clip data.
          handle.setOnLongClickListener(view -> {
            ClipData data = ClipData.newPlainText("Hesabı taşı", stableId);
            view.startDragAndDrop(data, new View.DragShadowBuilder(row), stableId, 0);
            return true;
          });
          actions.addView(handle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          // Target index for the arrows. Up from row 2 asks AccountEdits.move for index 1, and the
          // arrows are disabled at the first and last rows.
          int rowIndex = index;
          Button up = button("↑", () -> moveAccount(stableId, rowIndex - 1, rebuild[0]));
          up.setContentDescription("Yukarı taşı");
          up.setEnabled(index > 0);
          actions.addView(up, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          Button down = button("↓", () -> moveAccount(stableId, rowIndex + 1, rebuild[0]));
          down.setContentDescription("Aşağı taşı");
          down.setEnabled(index < accounts.length() - 1);
          actions.addView(down, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          Button rename = button("Ad", () -> {
            EditText name = input("Hesap adı", false);
            name.setText(current.optString("label"));
            AlertDialog renameDialog = new AlertDialog.Builder(this)
                .setTitle("Hesabı adlandır").setView(name).setPositiveButton("Kaydet", null)
                .setNegativeButton("Vazgeç", null).create();
            secureDialog(renameDialog);
            // A failed rename keeps its dialog open and shows the exception message as an error on
            // the name field.
            renameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
              try {
                commitEdit(AccountEdits.rename(vault, stableId, name.getText().toString()));
                renameDialog.dismiss();
                rebuild[0].run();
              } catch (Exception ex) { name.setError(ex.getMessage()); }
            });
          });
          rename.setContentDescription("Hesap adını değiştir");
          actions.addView(rename, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          Button delete = button("Sil", () -> confirmDelete(stableId));
          actions.addView(delete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
          // Each row is a drop target that moves the dragged account to this row's index.
          row.setOnDragListener((view, event) -> {
            // Accepting only drags whose local state is a String limits the rows to drags started
            // from these handles.
            if (event.getAction() == DragEvent.ACTION_DRAG_STARTED)
              return event.getLocalState() instanceof String;
            if (event.getAction() == DragEvent.ACTION_DROP)
              moveAccount((String) event.getLocalState(), rowIndex, rebuild[0]);
            return true;
          });
          content.addView(row);
        }
      } catch (Exception ex) {
        dialog.dismiss();
        message("Kasa kilitli; yeniden açın.");
      }
    };
    // Closing the editor, by any means, clears the editing flag and editorRefresh, then re-renders
    // the home cards to match any changes made.
    dialog.setOnDismissListener(closed -> {
      editing = false;
      editorRefresh = null;
      renderCodes();
    });
    // Published so confirmDelete can refresh this list after a deletion made through the editor's
    // delete buttons.
    editorRefresh = rebuild[0];
    rebuild[0].run();
    secureDialog(dialog);
  }

  /**
   * Moves an account to a target index, saves it, and rebuilds the editor. Any failure, including
   * an out-of-range target, ends in a single toast.
   */
  private void moveAccount(String stableId, int targetIndex, Runnable rebuild) {
    try {
      commitEdit(AccountEdits.move(vault, stableId, targetIndex));
      rebuild.run();
    } catch (Exception ex) { message("Sıralama kaydedilemedi."); }
  }

  /**
   * Copies a code and schedules the clipboard to be cleared after 30 seconds.
   */
  private void copy(String value) {
    ClipData data = ClipData.newPlainText("Doğrulama kodu", value);
    // On Android 13 and later, the IS_SENSITIVE extra asks the system to hide the copied value in
    // its clipboard preview.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      PersistableBundle flags = new PersistableBundle();
      flags.putBoolean("android.content.extra.IS_SENSITIVE", true);
      data.getDescription().setExtras(flags);
    }
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(data);
    // Clears the clipboard only if it still holds exactly this value, so text the user copied
    // afterwards is left alone.
    handler.postDelayed(() -> {
      if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null
          && clipboard.getPrimaryClip().getItemCount() > 0
          && TextUtils.equals(value, clipboard.getPrimaryClip().getItemAt(0).getText()))
        clipboard.clearPrimaryClip();
    }, 30000);
    message("Kopyalandı; 30 saniye sonra pano temizlenir.");
  }

  /**
   * Builds a single-line text field. Password fields use the password input variation.
   */
  private EditText input(String hint, boolean password) {
    EditText field = new EditText(this);
    field.setHint(hint);
    field.setSingleLine(true);
    int base = InputType.TYPE_CLASS_TEXT;
    field.setInputType(password ? base | InputType.TYPE_TEXT_VARIATION_PASSWORD : base);
    // Keeps the field and its contents out of autofill services.
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    return field;
  }

  /**
   * Adds an account either from a pasted otpauth URI or from a label and raw key, using SHA1, 6
   * digits and 30 s for the raw key.
   */
  private void manual() {
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), 0, dp(20), 0);
    EditText label = input("Hesap / site adı", false);
    EditText secret = input("Base32 anahtarı veya otpauth:// adresi", false);
    content.addView(label);
    content.addView(secret);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Hesap ekle").setView(content)
        .setPositiveButton("Ekle", (d, which) -> {
          try {
            String value = secret.getText().toString().trim();
            // A raw key is uppercased and stripped of spaces, so "jbsw y3dp" becomes "JBSWY3DP".
            // Checking it is left to validateAccount inside add.
            JSONObject account = value.startsWith("otpauth://")
                ? parseUri(value)
                : new JSONObject().put("label", label.getText().toString().trim())
                .put("secret", value.toUpperCase(Locale.ROOT).replace(" ", ""))
                .put("algorithm", "SHA1").put("digits", 6).put("period", 30);
            add(account);
          } catch (Exception ex) { message("Geçersiz hesap veya anahtar"); }
        }).setNegativeButton("Vazgeç", null).create();
    secureDialog(dialog);
  }

  static JSONObject parseUri(String value) throws Exception {
    // Inputs longer than 4096 characters are rejected before parsing.
    if (value.length() > 4096) throw new Exception();
    Uri uri = Uri.parse(value);
    // Only the totp type is accepted. Any other scheme or host throws.
    if (!"otpauth".equals(uri.getScheme()) || !"totp".equals(uri.getHost()))
      throw new Exception();
    String secret = uri.getQueryParameter("secret");
    // An empty or missing path gives an empty label, which validateAccount later rejects.
    String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", "");
    return new JSONObject()
        .put("label", path)
        .put("secret", secret == null ? "" : secret.toUpperCase(Locale.ROOT).replace(" ", "").replace("=", ""))
        .put("algorithm", uri.getQueryParameter("algorithm") == null
            ? "SHA1" : uri.getQueryParameter("algorithm").toUpperCase(Locale.ROOT))
        .put("digits", uri.getQueryParameter("digits") == null
            ? 6 : Integer.parseInt(uri.getQueryParameter("digits")))
        .put("period", uri.getQueryParameter("period") == null
            ? 30 : Integer.parseInt(uri.getQueryParameter("period")));
  }

  /**
   * Checks one account before it enters the vault. Numeric fields must lie in 0 to 2^53 − 1 when
   * present, the label must be non-blank and at most 200 characters, and the secret, period,
   * digits and algorithm must let Totp.code compute a code.
   */
  static void validateAccount(JSONObject account) throws Exception {
    for (String field : new String[]{"position", "orderUpdated"})
      if (account.has(field) && (account.getLong(field) < 0 || account.getLong(field) > 9_007_199_254_740_991L))
        throw new Exception();
    String label = account.getString("label");
    if (label.trim().isEmpty() || label.length() > 200) throw new Exception();
    if (account.has("updated")
        && (account.getLong("updated") < 0 || account.getLong("updated") > 9_007_199_254_740_991L))
      throw new Exception();
    // A trial code at time 59 makes any combination that Totp.code throws on fail here instead of
    // at render time.
    Totp.code(account.getString("secret"), 59, account.getInt("period"),
        account.getInt("digits"), account.getString("algorithm"));
  }

  /**
   * Checks a whole payload, whether a stored vault, a decrypted import or an edited copy, against
   * size and shape limits. It throws a bare Exception on the first violation.
   */
  static void validatePayload(JSONObject payload) throws Exception {
    String kind = payload.getString("kind");
    // A recovery payload carries one text of at most 20000 characters and nothing else is checked.
    if (kind.equals("recovery")) {
      if (payload.getString("text").length() > 20000) throw new Exception();
      return;
    }
    if (!kind.equals("accounts")) throw new Exception();
    // The recoveryUpdated and deleted maps are optional. Each may hold at most 5000 entries, every
    // key must be 64 lowercase hex characters, and every value must be at least 1.
    JSONObject recoveryUpdates = payload.optJSONObject("recoveryUpdated");
    if (recoveryUpdates != null) {
      if (recoveryUpdates.length() > 5000) throw new Exception();
      for (Iterator<String> keys = recoveryUpdates.keys(); keys.hasNext(); ) {
        String key = keys.next();
        if (!key.matches("[a-f0-9]{64}") || recoveryUpdates.getLong(key) < 1) throw new Exception();
      }
    }
    JSONObject tombstones = payload.optJSONObject("deleted");
    if (tombstones != null) {
      if (tombstones.length() > 5000) throw new Exception();
      for (Iterator<String> keys = tombstones.keys(); keys.hasNext(); ) {
        String key = keys.next();
        if (!key.matches("[a-f0-9]{64}") || tombstones.getLong(key) < 1) throw new Exception();
      }
    }
    // At most 500 accounts, the same cap that add enforces.
    JSONArray accounts = payload.getJSONArray("accounts");
    if (accounts.length() > 500) throw new Exception();
    for (int index = 0; index < accounts.length(); index++) validateAccount(accounts.getJSONObject(index));
    // The optional recovery list may hold at most 100 texts of up to 20000 characters each.
    JSONArray extra = payload.optJSONArray("recovery");
    if (extra != null) {
      if (extra.length() > 100) throw new Exception();
      for (int index = 0; index < extra.length(); index++)
        if (extra.getString(index).length() > 20000) throw new Exception();
    }
  }

  /**
   * Appends a new account to the open vault and saves it. A secret equal to an existing one only
   * shows a toast and returns without saving. The account is changed in place before save, so a
   * failing save leaves it in memory.
   */
  private void add(JSONObject account) throws Exception {
    validateAccount(account);
    JSONArray accounts = vault.getJSONArray("accounts");
    // Rejects a 501st account, matching the limit in validatePayload.
    if (accounts.length() >= 500) throw new Exception();
    for (int i = 0; i < accounts.length(); i++)
      if (accounts.getJSONObject(i).getString("secret").equals(account.getString("secret"))) {
        message("Bu hesap zaten kasada."); return;
      }
    // Stamps the time of addition on the new account.
    account.put("updated", System.currentTimeMillis());
    accounts.put(account);
    save();
    renderCodes();
  }

  /**
   * Saves the in-memory vault as it is and schedules an online push about 1.5 seconds later.
   */
  private void save() throws Exception {
    Vault.save(this, vault);
    nextOnline = System.currentTimeMillis() + 1500;
  }

  /**
   * Lists stored recovery texts by number only. Each one can be viewed, copied with timed
   * clipboard clearing, or deleted.
   */
  private void recovery() {
    try {
      JSONArray recovery = vault.optJSONArray("recovery");
      if (recovery == null || recovery.length() == 0) {
        message("WordPress’teki şifreli kurtarma dosyasını içe aktarın.");
        return;
      }
      String[] choices = new String[recovery.length()];
      for (int i = 0; i < choices.length; i++) choices[i] = "Kurtarma kaydı " + (i + 1);
      AlertDialog choose = new AlertDialog.Builder(this)
          .setTitle("Kurtarma kodları")
          .setItems(choices, (d, i) -> {
            String value = recovery.optString(i);
            AlertDialog viewer = new AlertDialog.Builder(this)
                .setTitle("Gizli kurtarma kodları")
                .setMessage(value)
                .setPositiveButton("Kopyala", (dialog, which) -> copy(value))
                .setNeutralButton("Sil", (dialog, which) -> {
                  try {
                    // Deleting records the time under the OnlineSync.id of a "recovery:"-prefixed
                    // secret in the deleted map, creating the map if needed, before removing the
                    // entry and saving.
                    JSONObject deleted = vault.optJSONObject("deleted");
                    if (deleted == null) { deleted = new JSONObject(); vault.put("deleted", deleted); }
                    deleted.put(OnlineSync.id(new JSONObject().put("secret", "recovery:" + recovery.getString(i))),
                        System.currentTimeMillis());
                    recovery.remove(i);
                    save();
                  } catch (Exception ex) { message("Kaydedilemedi"); }
                })
                .setNegativeButton("Kapat", null).create();
            secureDialog(viewer);
          }).create();
      secureDialog(choose);
    } catch (Exception ex) { message("Kurtarma kaydı okunamadı"); }
  }

  /**
   * Asks for a transfer password of at least 12 characters, with a second matching entry when
   * confirm is true. The callback receives a char array that it must clear when done, which export
   * and importFile do in finally.
   */
  private void passwordDialog(boolean confirm, Consumer<char[]> callback) {
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), 0, dp(20), 0);
    EditText first = input("En az 12 karakterlik aktarım parolası", true);
    EditText second = input("Parolayı tekrar yazın", true);
    content.addView(first);
    if (confirm) content.addView(second);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(confirm ? "Şifreli aktarım" : "Yedeği aç")
        .setMessage("Dosya ile parolayı ayrı kanallarda saklayın / paylaşın.")
        .setView(content)
        .setPositiveButton("Devam", (d, which) -> {
          String password = first.getText().toString();
          // A short or mismatched password only shows a toast, and the dialog closes without
          // calling back.
          if (password.length() < 12 || (confirm && !password.equals(second.getText().toString()))) {
            message("Parola en az 12 karakter olmalı ve eşleşmeli."); return;
          }
          // Both fields are emptied after the callback so the password does not stay in the
          // dialog's views.
          callback.accept(password.toCharArray());
          first.setText(""); second.setText("");
        }).setNegativeButton("Vazgeç", null).create();
    secureDialog(dialog);
  }

  /**
   * Export flow: choose save or share, enter a confirmed password, then encrypt on the worker and
   * hand the result to finishExport.
   */
  private void export() {
    AlertDialog chooser = new AlertDialog.Builder(this)
        .setTitle("Şifreli aktarım")
        .setItems(new String[]{"Dosyaya kaydet", "E-posta / uygulama ile paylaş"}, (d, choice) -> {
          // Choice 1 means share through an app and choice 0 means save to a file. finishExport
          // reads this field.
          exportShare = choice == 1;
          passwordDialog(true, secret -> {
            final String plain;
            // The plaintext is built on the UI thread while vault is still set, because vault may
            // become null before the worker runs.
            try { plain = OnlineSync.cloud(vault).toString(); }
            catch (Exception ex) { message("Yedek hazırlanamadı."); return; }
            message("Yedek şifreleniyor…");
            worker.execute(() -> {
              try {
                // A fresh random 16-byte salt and 12-byte IV for each export, both stored in the
                // envelope so importFile can decrypt.
                byte[] salt = TransferCrypto.random(16), iv = TransferCrypto.random(12);
                byte[] ciphertext = TransferCrypto.crypt(true, secret, salt, iv, plain.getBytes(StandardCharsets.UTF_8));
                // These format, version, kdf and iterations values must stay equal to the ones
                // importFile checks, or exported files will be refused on import.
                JSONObject envelope = new JSONObject().put("format", "lumen-vault").put("version", 1)
                    .put("kdf", "PBKDF2-SHA256").put("iterations", 600000)
                    .put("salt", b64(salt)).put("iv", b64(iv)).put("ciphertext", b64(ciphertext));
                exportBytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
                runOnUiThread(this::finishExport);
              } catch (Exception ex) { runOnUiThread(() -> message("Aktarım hazırlanamadı")); }
              finally { Arrays.fill(secret, '\0'); }
            });
          });
        }).create();
    secureDialog(chooser);
  }

  /**
   * Base64 without line breaks, the same flag importFile decodes with.
   */
  private static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }

  /**
   * Sends the finished envelope either into a cache file shared through a content URI, or to a
   * document the user creates whose bytes are written in onActivityResult.
   */
  private void finishExport() {
    // If the vault locked during encryption, the bytes are discarded and the user must start the
    // export again.
    if (!unlocked) {
      exportBytes = null;
      message("Kasa kilitlendi; dışa aktarmayı yeniden başlatın.");
      return;
    }
    try {
      external = true;
      if (exportShare) {
        // The file name is "export-" plus 32 hex characters plus ".otpvault", the only name that
        // ExportProvider serves. The prefix is what cleanupExports removes after a day.
        String fileName = "export-" + UUID.randomUUID().toString().replace("-", "") + ".otpvault";
        File temporary = new File(getCacheDir(), fileName);
        // The file is written before exportBytes is cleared. In this branch the bytes are not kept
        // for onActivityResult.
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(exportBytes); }
        exportBytes = null;
        // The content URI path is just the file name, which is what the export provider is asked
        // to serve.
        Uri contentUri = Uri.parse("content://com.evdavio.authenticator.export/" + fileName);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, contentUri)
            .putExtra(Intent.EXTRA_SUBJECT, "Lumen şifreli authenticator yedeği")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the URI in ClipData as well as EXTRA_STREAM lets the read permission grant reach
        // the app chosen through the chooser.
        send.setClipData(ClipData.newRawUri("Şifreli yedek", contentUri));
        startActivityForResult(Intent.createChooser(send, "E-posta / güvenilir uygulamayı seç"), 45);
        return;
      }
      // The save path only opens a document picker. The bytes are written when request 44 returns.
      Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
          .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "lumen-backup.lumen");
      startActivityForResult(save, 44);
    } catch (Exception ex) {
      external = false;
      exportBytes = null;
      message("Paylaşım uygulaması bulunamadı");
    }
  }

  /**
   * Handles returns from the scanner (42), file picker (43), document creator (44) and share
   * chooser (45). It only stores the data, because the vault was dropped in onStop, then
   * re-unlocks to use it.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Cleared first so later onStop and onResume calls behave normally again.
    external = false;
    try {
      if (result == RESULT_OK && data != null) {
        if (request == 42) {
          // The scanned text is stored unparsed. unlockWithPending parses it and asks before
          // adding.
          pendingUri = data.getStringExtra("otp");
        } else if (request == 43) {
          // Reads the picked file in 8 KiB chunks into memory.
          try (InputStream input = getContentResolver().openInputStream(data.getData());
               ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = input.read(chunk)) != -1) {
              // Stops once the total would exceed 2 MiB (2 × 1024 × 1024 bytes), before the chunk
              // is appended.
              if (output.size() + count > 2_097_152) throw new IOException();
              output.write(chunk, 0, count);
            }
            importBytes = output.toByteArray();
          }
        } else if (request == 44 && exportBytes != null) {
          // Mode "wt" truncates an existing document so leftover bytes from a longer earlier file
          // cannot remain.
          try (OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
            output.write(exportBytes);
          }
          message("Şifreli yedek kaydedildi.");
        }
      }
    } catch (Exception ex) { message("Dosya okunamadı / yazılamadı"); }
    finally { exportBytes = null; }
    // Always re-prompts, even after cancel or error, because the vault was cleared in onStop.
    unlockWithPending();
  }

  /**
   * Prompts for unlock, then waits for the prompt to finish before acting on a pending scanned URI
   * or imported file.
   */
  private void unlockWithPending() {
    unlock();
    // The first check comes 300 ms after the prompt starts, then every 250 ms while authentication
    // is running.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (authenticating) { handler.postDelayed(this, 250); return; }
        // A failed or cancelled unlock leaves pendingUri and importBytes in place. They are
        // handled after a later unlockWithPending.
        if (!unlocked) return;
        try {
          // The field is cleared before parsing, so a bad URI is dropped after one toast rather
          // than retried.
          if (pendingUri != null) {
            String value = pendingUri;
            pendingUri = null;
            JSONObject account = parseUri(value);
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("QR hesabını ekle?")
                .setMessage(account.getString("label"))
                .setPositiveButton("Ekle", (d, which) -> {
                  try { add(account); }
                  catch (Exception ex) { message("Hesap eklenemedi"); }
                }).setNegativeButton("Vazgeç", null).create();
            secureDialog(dialog);
          }
          // Import runs after any QR dialog is shown. A parse failure above skips it, though its
          // bytes stay stored.
          if (importBytes != null) importFile();
        } catch (Exception ex) { message("Desteklenmeyen QR kodu"); }
      }
    }, 300);
  }

  /**
   * Decrypts a picked backup after a password prompt, validates it on the worker, then asks before
   * merging it into a copy of the vault.
   */
  private void importFile() {
    // Taking the bytes and clearing the field first means a second call cannot start the same
    // import twice.
    byte[] bytes = importBytes;
    importBytes = null;
    passwordDialog(false, secret -> {
      message("Yedek doğrulanıyor…");
      worker.execute(() -> {
        try {
          // The envelope must have exactly the fields that export writes. Any mismatch, wrong
          // password or corrupt data ends in the single generic failure toast.
          JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
          if (!envelope.getString("format").equals("lumen-vault")
              || envelope.getInt("version") != 1
              || !envelope.getString("kdf").equals("PBKDF2-SHA256")
              || envelope.getInt("iterations") != 600000)
            throw new Exception();
          byte[] clear = TransferCrypto.crypt(false, secret,
              Base64.decode(envelope.getString("salt"), Base64.NO_WRAP),
              Base64.decode(envelope.getString("iv"), Base64.NO_WRAP),
              Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP));
          JSONObject payload = new JSONObject(new String(clear, StandardCharsets.UTF_8));
          // The decrypted bytes are zeroed once parsed. The payload object still holds the data
          // until the dialog goes away.
          Arrays.fill(clear, (byte) 0);
          validatePayload(payload);
          runOnUiThread(() -> {
            // Checked after the background work because the vault may have locked while decryption
            // ran.
            if (!unlocked) { message("Kasa kilitlendi. İçe aktarmayı yeniden başlatın."); return; }
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Doğrulanmış yedeği ekle?")
                .setMessage(payload.optString("kind").equals("accounts")
                    ? payload.optJSONArray("accounts").length() + " hesap; mevcut hesaplar korunur."
                    : "WordPress kurtarma kodları")
                .setPositiveButton("İçe aktar", (d, which) -> {
                  try {
                    // Merging into a deep copy made by a string round trip means a failure
                    // anywhere below leaves vault untouched.
                    JSONObject merged = new JSONObject(vault.toString());
                    JSONArray accounts = merged.getJSONArray("accounts");
                    JSONArray recovery = merged.optJSONArray("recovery");
                    if (recovery == null) { recovery = new JSONArray(); merged.put("recovery", recovery); }
                    // A recovery payload appends its one text. An accounts payload appends new
                    // accounts and any recovery texts it carries.
                    if (payload.getString("kind").equals("recovery")) {
                      recovery.put(payload.getString("text"));
                    } else {
                      JSONArray incoming = payload.getJSONArray("accounts");
                      for (int i = 0; i < incoming.length(); i++) {
                        JSONObject item = incoming.getJSONObject(i);
                        boolean exists = false;
                        // Accounts are matched by exact secret against the growing merged list, so
                        // an incoming duplicate of an existing account, or of an earlier incoming
                        // one, is skipped.
                        for (int j = 0; j < accounts.length(); j++)
                          if (accounts.getJSONObject(j).getString("secret").equals(item.getString("secret")))
                            exists = true;
                        if (!exists) {
                          item.put("updated", System.currentTimeMillis());
                          accounts.put(item);
                        }
                      }
                      JSONArray extra = payload.optJSONArray("recovery");
                      if (extra != null) for (int i = 0; i < extra.length(); i++) recovery.put(extra.getString(i));
                    }
                    JSONObject recoveryUpdates = merged.optJSONObject("recoveryUpdated");
                    if (recoveryUpdates == null) { recoveryUpdates = new JSONObject(); merged.put("recoveryUpdated", recoveryUpdates); }
                    // Every recovery entry, old and newly imported, gets a fresh timestamp in
                    // recoveryUpdated under its "recovery:"-prefixed id.
                    for (int i = 0; i < recovery.length(); i++)
                      recoveryUpdates.put(OnlineSync.id(new JSONObject().put("secret", "recovery:" + recovery.getString(i))),
                          System.currentTimeMillis());
                    // The merged result must still pass the payload limits. For example, 450
                    // existing plus 60 new accounts exceeds 500 and aborts without saving.
                    validatePayload(merged);
                    Vault.save(MainActivity.this, merged);
                    vault = merged;
                    renderCodes();
                    message("İçe aktarıldı.");
                  } catch (Exception ex) { message("İçe aktarma tamamlanamadı; kasa korunuyor."); }
                }).setNegativeButton("Vazgeç", null).create();
            secureDialog(dialog);
          });
        } catch (Exception ex) {
          runOnUiThread(() -> message("Parola yanlış, dosya bozuk veya biçim desteklenmiyor."));
        } finally { Arrays.fill(secret, '\0'); }
      });
    });
  }

  /**
   * Continues scan after the camera permission dialog. A denial suggests adding the account by
   * hand instead.
   */
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(request, permissions, grants);
    if (request == 41 && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
      external = true;
      startActivityForResult(new Intent(this, ScanActivity.class), 42);
    } else if (request == 41) message("Kamera izni verilmedi. Elle ekleyebilirsiniz.");
  }

  /**
   * Shows setup choices when no online link exists, or otherwise a status line with the last sync
   * and last error, plus actions for the linked account.
   */
  private void onlineMenu() {
    if (vault == null) return;
    JSONObject online = vault.optJSONObject("online");
    // Choice 0 creates a new backup account and choice 1 restores an existing one, which passes
    // create as true or false to onlineConnect.
    if (online == null) {
      AlertDialog setup = onlineActions("Şifreli yedekler sync.example sunucunda saklanır. Yeni cihazda hesap parolası ve kurtarma anahtarı gerekir.",
          new String[]{"Yeni yedek hesabı oluştur", "Mevcut yedekten geri getir"}, action -> onlineConnect(action == 0));
      secureDialog(setup);
      return;
    }
    // A last value of 0 or missing means no sync has completed yet.
    String state = online.optLong("last") == 0 ? "henüz yok"
        : DateFormat.getDateTimeInstance().format(new Date(online.optLong("last")));
    AlertDialog dialog = onlineActions(online.optString("username") + " · Son eşitleme: " + state
        + (onlineError.isEmpty() ? "" : " · " + onlineError),
        new String[]{"Şimdi eşitle", "Kurtarma anahtarını göster", "Bağlı cihazları yönet",
            "Önceki yedekleri geri getir",
            "Bu cihazda online yedeklemeyi kapat"}, action -> {
          if (action == 0) syncOnline(true);
          if (action == 1) showOnlineKey(online.optString("recovery"));
          if (action == 2) onlineDevices();
          if (action == 3) onlineHistory();
          // Unlinking removes only the online object and saves. Local accounts are kept.
          if (action == 4) { vault.remove("online"); try { save(); message("Online bağlantı kapatıldı; yerel hesaplar korundu."); } catch (Exception ex) { message("Kaydedilemedi."); } }
        });
    secureDialog(dialog);
  }

  /**
   * Builds, but does not show, a dialog with a message and one full-width button per label. Each
   * button dismisses the dialog and passes its index to the action.
   */
  AlertDialog onlineActions(String message, String[] labels, IntConsumer action) {
    LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), 0, dp(20), dp(8));
    content.addView(text(message, 15));
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.addView(content);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Online yedekleme").setView(scroll)
        .setNegativeButton("Kapat", null).create();
    for (int i = 0; i < labels.length; i++) {
      // The choice copy is final for the lambda. The dialog closes before the action runs, so the
      // action can open its own dialog.
      int choice = i; Button item = button(labels[i], () -> { dialog.dismiss(); action.accept(choice); });
      item.setAllCaps(false); item.setMinHeight(dp(48));
      content.addView(item, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    return dialog;
  }

  /**
   * Shows the recovery key in a read-only field, with a copy button that uses the timed clipboard
   * clearing.
   */
  private void showOnlineKey(String key) {
    // A null key listener stops editing while still allowing the text to be selected.
    EditText field = input("Kurtarma anahtarı", false); field.setText(key); field.setKeyListener(null);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Online kurtarma anahtarını sakla")
        .setMessage("Bu anahtar sunucuda saklanmaz. Yeni cihazda geri yüklemek için gerekir. "
            + "Hesap parolası ve anahtar olmadan geri yükleyemeyiz.")
        .setView(field).setPositiveButton("Kopyala", (d, w) -> copy(key))
        .setNegativeButton("Kapat", null).create(); secureDialog(dialog);
  }

  private void onlineConnect(boolean create) {
    secureDialog(onlineConnectionDialog(create));
  }

  /**
   * Collects username, a password of at least 16 characters and, when restoring, the recovery key,
   * then connects on the worker and merges the server result into the vault.
   */
  AlertDialog onlineConnectionDialog(boolean create) {
    LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(20), 0, dp(20), 0);
    EditText user = input("Kullanıcı adı", false);
    EditText password = input("Hesap parolası (en az 16 karakter)", true);
    EditText recovery = input("64 karakterlik kurtarma anahtarı", true);
    // The recovery field is shown only when restoring. When creating, an empty key is passed to
    // OnlineSync.connect.
    content.addView(user); content.addView(password); if (!create) content.addView(recovery);
    return new AlertDialog.Builder(this)
        .setTitle(create ? "Yeni yedek hesabı" : "Yedeğe bağlan / geri yükle").setView(content)
        .setPositiveButton("Devam", (d, w) -> {
          if (onlineBusy) { message("Online işlem sürüyor."); return; }
          String username = user.getText().toString(), secret = password.getText().toString();
          // Secret fields are cleared as soon as they are read, whether or not the input is
          // accepted.
          String key = recovery.getText().toString(); password.setText(""); recovery.setText("");
          if (secret.length() < 16) { message("Hesap parolası en az 16 karakter olmalı."); return; }
          // connect works on a copy so the live vault is not read from the worker thread.
          final JSONObject current; try { current = new JSONObject(vault.toString()); } catch (Exception ignored) { return; }
          onlineBusy = true; message("Şifreli yedek hazırlanıyor…");
          worker.execute(() -> {
            try {
              JSONObject connected = OnlineSync.connect(current, username, secret, key, create);
              runOnUiThread(() -> {
                try {
                  // The result is dropped if the vault locked or gained an online link while the
                  // request ran.
                  if (!unlocked || vault == null || vault.has("online")) {
                    message("Kasa kilitlendi. Bağlantıyı yeniden açın."); return;
                  }
                  // The server result is merged into the current vault, not the copy, so local
                  // edits made during the request are kept. The new online object is attached to
                  // the result.
                  JSONObject merged = OnlineSync.merge(vault, connected)
                      .put("online", connected.getJSONObject("online"));
                  Vault.save(MainActivity.this, merged); vault = merged;
                  // The tick leaves the next automatic sync for a minute after connecting.
                  nextOnline = System.currentTimeMillis() + 60000; onlineError = "";
                  renderCodes();
                  message("Online yedek bağlandı.");
                  // After creating an account, the new recovery key is shown at once so the user
                  // can store it.
                  if (create) showOnlineKey(merged.getJSONObject("online").getString("recovery"));
                } catch (Exception ex) { message("Online bağlantı kaydedilemedi."); }
                finally { onlineBusy = false; }
              });
            } catch (Exception ex) {
              // onlineBusy is cleared on the UI thread, the only thread that reads and sets it.
              runOnUiThread(() -> { onlineBusy = false;
                message(ex.getMessage() == null ? "Online işlem başarısız." : ex.getMessage()); });
            }
          });
        }).setNegativeButton("Vazgeç", null).create();
  }

  /**
   * Sends a snapshot of the vault to the server and merges the reply back. The tick calls it
   * silently, and the menu calls it with show set for toasts.
   */
  private void syncOnline(boolean show) {
    // Skipped while the editor is open, while another request runs, when locked, or when no online
    // link exists.
    if (editing || onlineBusy || vault == null || !vault.has("online")) return;
    // The snapshot is a deep copy taken on the UI thread, so the worker never touches the live
    // vault.
    final JSONObject snapshot; try { snapshot = new JSONObject(vault.toString()); }
    catch (Exception ignored) { return; }
    onlineBusy = true;
    // Pushing nextOnline a minute ahead stops the tick from queueing another sync while this one
    // runs or right after it fails.
    nextOnline = System.currentTimeMillis() + 60000;
    if (show) message("Eşitleniyor…");
    worker.execute(() -> {
      try {
        // Network and decryption run on the worker. Only the merge and save below happen on the UI
        // thread.
        JSONObject synced = OnlineSync.synchronize(snapshot);
        runOnUiThread(() -> {
          try {
            // The result is dropped if the vault locked or was disconnected, the editor is open, or
            // the vault now holds a different token, meaning it was reconnected while the request ran.
            if (editing || !unlocked || vault == null || !vault.has("online")) return;
            if (!vault.getJSONObject("online").getString("token")
                .equals(snapshot.getJSONObject("online").getString("token"))) return;
            JSONObject merged = OnlineSync.merge(vault, synced)
                .put("online", synced.getJSONObject("online"));
            Vault.save(MainActivity.this, merged); vault = merged;
            onlineError = ""; renderCodes();
            if (show) message("Şifreli yedek eşitlendi.");
          } catch (Exception ex) { onlineError = "Eşitleme kaydedilemedi."; }
          finally { onlineBusy = false; }
        });
      } catch (Exception ex) {
        // Failures are always recorded in onlineError for the menu. They appear as a toast only
        // for a sync the user started.
        runOnUiThread(() -> {
          onlineBusy = false;
          String message = ex.getMessage() == null ? "Sunucuya erişilemiyor." : ex.getMessage();
          onlineError = message;
          if (show) message(message);
        });
      }
    });
  }

  /**
   * Fetches the linked devices, lets the user pick one, confirms, and revokes it.
   */
  private void onlineDevices() {
    if (onlineBusy || vault == null) return;
    // The token is read now. A later revoke uses this value even if the link changes meanwhile.
    String token = vault.optJSONObject("online").optString("token");
    onlineBusy = true;
    worker.execute(() -> {
      try {
        JSONArray devices = OnlineSync.request("devices", new JSONObject(), token).getJSONArray("devices");
        runOnUiThread(() -> {
          // onlineBusy is released as soon as the list arrives. The revoke request that may follow
          // runs without that guard.
          onlineBusy = false; if (!unlocked || vault == null) return;
          String[] names = new String[devices.length()];
          for (int i = 0; i < names.length; i++) {
            // The device the server marks as current gets a suffix so the user can tell it apart.
            names[i] = devices.optJSONObject(i).optString("name") + (devices.optJSONObject(i).optBoolean("current") ? " (bu cihaz)" : "");
          }
          AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Bağlantısını kaldırmak için cihaz seç")
              .setItems(names, (dialogInterface, which) -> {
                JSONObject target = devices.optJSONObject(which);
                AlertDialog confirm = new AlertDialog.Builder(this).setTitle("Cihaz bağlantısını kaldır?")
                    .setMessage(names[which]).setPositiveButton("Kaldır", (d, w) -> worker.execute(() -> {
                      try {
                        OnlineSync.request("revoke", new JSONObject().put("id", target.getString("id")), token);
                        runOnUiThread(() -> {
                          // Revoking this device also removes its local online link and saves, so
                          // syncing stops.
                          if (unlocked && vault != null && target.optBoolean("current")) {
                            vault.remove("online");
                            try { save(); } catch (Exception ignored) {}
                          }
                          message("Cihaz bağlantısı kaldırıldı.");
                        });
                      } catch (Exception ex) { runOnUiThread(() -> message("Bağlantı kaldırılamadı.")); }
                    })).setNegativeButton("Vazgeç", null).create();
                secureDialog(confirm);
              }).setNegativeButton("Kapat", null).create();
          secureDialog(dialog);
        });
      } catch (Exception ex) { runOnUiThread(() -> { onlineBusy = false; message("Cihaz listesi alınamadı."); }); }
    });
  }

  /**
   * Fetches earlier backup revisions and offers to restore one. Each is labelled with its revision
   * number and local date and time.
   */
  private void onlineHistory() {
    if (onlineBusy || vault == null) return;
    String token = vault.optJSONObject("online").optString("token");
    onlineBusy = true;
    worker.execute(() -> {
      try {
        JSONArray backups = OnlineSync.request("history", new JSONObject(), token).getJSONArray("backups");
        runOnUiThread(() -> {
          onlineBusy = false; if (!unlocked || vault == null) return;
          String[] labels = new String[backups.length()];
          for (int i = 0; i < labels.length; i++) {
            JSONObject backup = backups.optJSONObject(i);
            // created arrives in seconds and is multiplied by 1000 for Date. For example,
            // 1700000000 becomes 1700000000000 ms.
            labels[i] = "Sürüm " + backup.optInt("revision") + " · "
                + DateFormat.getDateTimeInstance().format(new Date(backup.optLong("created") * 1000));
          }
          AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Önceki yedekler")
              .setItems(labels, (d, which) -> {
                int revision = backups.optJSONObject(which).optInt("revision");
                AlertDialog confirm = new AlertDialog.Builder(this).setTitle("Yedeği geri getir?")
                    .setMessage("Yedekteki hesaplar mevcut kasaya eklenir. Daha önce silinen hesaplar yeniden eklenir; mevcut hesaplar korunur.")
                    .setPositiveButton("Geri getir", (dialog2, ignored) -> restoreOnline(revision))
                    .setNegativeButton("Vazgeç", null).create();
                secureDialog(confirm);
              }).setNegativeButton("Kapat", null).create();
          secureDialog(dialog);
        });
      } catch (Exception ex) { runOnUiThread(() -> { onlineBusy = false; message("Yedek listesi alınamadı."); }); }
    });
  }

  /**
   * Downloads one revision, decrypts it with the stored recovery key, and merges it into the vault
   * while keeping the current online link.
   */
  private void restoreOnline(int revision) {
    if (onlineBusy || vault == null) return;
    // The online object is copied so the worker uses the token and key as they were when the
    // restore started.
    final JSONObject snapshot; try { snapshot = new JSONObject(vault.getJSONObject("online").toString()); } catch (Exception ignored) { return; }
    onlineBusy = true;
    worker.execute(() -> {
      try {
        JSONObject response = OnlineSync.request("get", new JSONObject().put("revision", revision), snapshot.getString("token"));
        JSONObject remote = OnlineSync.decrypt(response.getJSONObject("envelope"), snapshot.getString("recovery"));
        JSONArray accounts = remote.getJSONArray("accounts");
        // Each restored account gets the current time in updated, as add and importFile do for
        // accounts they insert.
        for (int i = 0; i < accounts.length(); i++) accounts.getJSONObject(i).put("updated", System.currentTimeMillis());
        runOnUiThread(() -> {
          try {
            // The result is dropped if the vault locked, was unlinked, or was relinked with a
            // different token during the request.
            if (!unlocked || vault == null || !vault.has("online")
                || !vault.getJSONObject("online").getString("token").equals(snapshot.getString("token"))) return;
            // recoveryUpdated in the downloaded backup is replaced with fresh timestamps for
            // exactly the recovery texts it contains.
            JSONObject updates = new JSONObject();
            JSONArray restoredRecovery = remote.optJSONArray("recovery");
            if (restoredRecovery != null) for (int i = 0; i < restoredRecovery.length(); i++)
              updates.put(OnlineSync.id(new JSONObject().put("secret", "recovery:" + restoredRecovery.getString(i))), System.currentTimeMillis());
            remote.put("recoveryUpdated", updates);
            // The merge result keeps the vault's current online object, not whatever the
            // downloaded backup held.
            JSONObject merged = OnlineSync.merge(vault, remote).put("online", vault.getJSONObject("online"));
            // A save here also schedules a push about 1.5 s later, so the restored state reaches
            // the server.
            Vault.save(MainActivity.this, merged); vault = merged; nextOnline = System.currentTimeMillis() + 1500;
            renderCodes(); message("Yedek geri getirildi.");
          } catch (Exception ex) { message("Yedek kaydedilemedi."); }
          finally { onlineBusy = false; }
        });
      } catch (Exception ex) { runOnUiThread(() -> { onlineBusy = false; message("Yedek geri getirilemedi."); }); }
    });
  }

  /**
   * Deletes cache files whose names start with "export-" once they are more than a day old. It
   * does nothing if the cache directory cannot be listed.
   */
  private void cleanupExports() {
    File[] files = getCacheDir().listFiles();
    if (files == null) return;
    // 86_400_000 ms is 24 × 60 × 60 × 1000. A file written 25 hours ago is removed, and one
    // written 23 hours ago stays.
    for (File file : files)
      if (file.getName().startsWith("export-") && System.currentTimeMillis() - file.lastModified() > 86_400_000)
        file.delete();
  }
  /**
   * Set by the export chooser and read by finishExport: true means share the file, false means
   * save it as a document.
   */
  private boolean exportShare = false;

  /**
   * Every dialog is shown through here so its window also carries FLAG_SECURE. Callers that need
   * getButton must call it first, because buttons exist only after show.
   */
  private void secureDialog(AlertDialog dialog) {
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.show();
  }

  /**
   * All user feedback goes through long toasts, which may be shown from any UI-thread callback.
   */
  private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
