package com.evdavio.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPopupMenu;

/** Plays the phone's part for the start and the tests: keystore, screen lock, prompt, taps. */
final class Phone {
  static ActivityController<MainActivity> launch(boolean secureLock) {
    AndroidKeyStoreProvider.install();
    Context context = RuntimeEnvironment.getApplication();
    shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secureLock);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  static void approve() {
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Idles the main looper until the worker's result has arrived. */
  static void await(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 600 && !done.call(); i++) { Thread.sleep(50); idle(); }
    if (!done.call()) throw new AssertionError("timed out");
  }

  /** The shown views under root, depth first. */
  static List<View> views(View root) {
    List<View> out = new ArrayList<>();
    if (root.getVisibility() != View.VISIBLE) return out;
    out.add(root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  static String screen(Activity activity) {
    StringBuilder out = new StringBuilder();
    for (View view : views(activity.getWindow().getDecorView()))
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
    return out.toString();
  }

  static TextView find(View root, String text) {
    for (View view : views(root))
      if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
    return null;
  }

  static void menu(Activity activity, String label) {
    activity.findViewById(R.id.as_menu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      if (label.contentEquals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }
    idle();
  }

  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

  /** Taps the button or list entry with this text in the newest dialog. */
  static void tap(String text) {
    AlertDialog dialog = dialog();
    for (int i = 0; dialog.getListView() != null && i < dialog.getListView().getCount(); i++)
      if (text.equals(dialog.getListView().getItemAtPosition(i))) { shadowOf(dialog.getListView()).performItemClick(i); idle(); return; }
    find(dialog.getWindow().getDecorView(), text).performClick();
    idle();
  }
}
