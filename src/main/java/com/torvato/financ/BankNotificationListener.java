/*
 * Watches posted notifications and keeps those from a known bank package, or, in debuggable
 * builds, this app's own "[teste]" notifications. It keeps them only while capture is switched on
 * and only when the title or text mentions "R$". Each kept notification becomes a JSON item with a
 * deterministic id and is appended to the NativeStore queue. If that append was not a duplicate,
 * the item is also pushed live to the JS side through MonetaNativePlugin.notifyCaptured.
 */
package com.torvato.financ;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BankNotificationListener extends NotificationListenerService {

  /**
   * Title marker that turns a notification posted by this app into a capture test; it is stripped
   * before the item is stored.
   */
  private static final String SELF_TEST_PREFIX = "[teste]";

  /**
   * Checked with contains against sbn.getPackageName(); a notification from any other package is
   * dropped unless it is a self-test.
   */
  static final Set<String> BANK_PACKAGES = new HashSet<String>(
      Arrays.asList(
          "com.nu.production",           // Nubank
          "com.itau", "com.itau.iti",    // Itaú
          "br.com.bradesco", "com.bradesco",          // Bradesco
          "br.com.bb.android",           // Banco do Brasil
          "br.com.gabba.Caixa", "br.gov.caixa.tem",   // Caixa
          "br.com.intermedium",          // Inter
          "com.santander.app",           // Santander
          "com.c6bank.app",              // C6
          "com.picpay",                  // PicPay
          "com.mercadopago.wallet",      // Mercado Pago
          "br.com.original.bank",        // Original
          "com.neon",                    // Neon
          "br.com.uol.ps.myaccount",     // PagSeguro
          "com.btg.pactual.banking",     // BTG
          "br.com.xp.carteira",          // XP
          "com.sicredi.app",             // Sicredi
          "br.com.sicoobnet"             // Sicoob
      ));

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    if (sbn == null) return;
    Notification notification = sbn.getNotification();
    if (notification == null) return;
    // Group summaries are skipped so that only the individual notifications of a group are read.
    if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;

    Bundle extras = notification.extras;
    String title = charSeq(extras.getCharSequence(Notification.EXTRA_TITLE));

    boolean selfTest = isSelfTest(sbn, title);
    if (!selfTest && !BANK_PACKAGES.contains(sbn.getPackageName())) return;
    // Capture defaults to off, so nothing is stored until setCaptureEnabled(true) has been called.
    if (!NativeStore.isCaptureEnabled(this)) return;

    // Example: "[teste] Pix R$ 10,00" becomes "Pix R$ 10,00".
    if (selfTest) title = title.substring(SELF_TEST_PREFIX.length()).trim();

    // The expanded big text is preferred, with EXTRA_TEXT as the fallback when it is absent.
    CharSequence big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
    if (big == null) big = extras.getCharSequence(Notification.EXTRA_TEXT);
    String text = charSeq(big);

    if (text.isEmpty() && title.isEmpty()) return;
    // The parts are joined with a space, so an "R" ending the title and a "$" starting the text
    // can't form a false match.
    if (!(title + " " + text).contains("R$")) return;

    try {
      JSONObject item = new JSONObject();
      // Self-tests are stored under a fixed bank package name instead of this app's own. The id
      // then joins the package, the hex hash of title|text and the post time in whole minutes. For
      // example, postTime 125000 gives 2, so identical content within the same minute gets the
      // same id.
      String pkg = selfTest ? "com.nu.production" : sbn.getPackageName();
      // id determinístico: dedup se o Android re-entregar a mesma notificação
      item.put("id", pkg + ":" + Integer.toHexString((title + "|" + text).hashCode())
          + ":" + (sbn.getPostTime() / 60000L));
      item.put("packageName", pkg);
      item.put("title", title);
      item.put("text", text);
      item.put("postedAt", sbn.getPostTime());

      // appendCaptured returns false for an id that is already queued, so the live event fires
      // only for new items.
      if (NativeStore.appendCaptured(this, item)) {
        MonetaNativePlugin.notifyCaptured(item);
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * True only in a debuggable build, for a notification posted by this app whose title starts with
   * the prefix.
   */
  private boolean isSelfTest(StatusBarNotification sbn, String title) {
    boolean debuggable =
        (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    return debuggable
        && getPackageName().equals(sbn.getPackageName())
        && title.startsWith(SELF_TEST_PREFIX);
  }

  private static String charSeq(CharSequence cs) {
    return cs == null ? "" : cs.toString().trim();
  }
}
