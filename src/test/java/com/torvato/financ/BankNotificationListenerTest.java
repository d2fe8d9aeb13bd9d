/*
 * Tests the bank notification listener under Robolectric by passing synthetic
 * StatusBarNotifications straight into onNotificationPosted and reading the captured queue back
 * from NativeStore. The tests check that capture is off until enabled, and which posts are queued
 * or dropped, including near-duplicates inside a time window. They also check the fifty-item cap,
 * a self-test path that only works in debuggable builds, and the push of each new capture to a JS
 * listener through the MainActivityTest bridge helpers. The last test checks that the manifest
 * lets the system bind the service.
 */
package com.torvato.financ;

import static com.torvato.financ.MainActivityTest.callPlugin;
import static com.torvato.financ.MainActivityTest.lastAnswer;
import static com.torvato.financ.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankNotificationListenerTest {

  /**
   * The listener treats this package as a bank app, so it serves both as the sender and as the
   * expected packageName of stored items.
   */
  private static final String NUBANK = "com.nu.production";

  /**
   * The service is created and bound once per test instance and also serves as the Context for
   * Notification.Builder and NativeStore.
   */
  private final BankNotificationListener listener =
      Robolectric.buildService(BankNotificationListener.class).create().bind().get();

  /**
   * Every post uses notification id 1, no tag and the current user, so repeated posts share one
   * key. The later cases show that duplicate handling depends on the text and postTime, not on
   * that key.
   */
  private void post(String pkg, String title, String text, long postTime, boolean summary) {
    Notification notification = new Notification.Builder(listener, "bank")
        .setContentTitle(title).setContentText(text).setGroup("g").setGroupSummary(summary).build();
    listener.onNotificationPosted(new StatusBarNotification(
        pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, postTime));
  }

  private void post(String pkg, String title, String text, long postTime) {
    post(pkg, title, text, postTime, false);
  }

  private JSONArray queue() {
    return NativeStore.readCaptured(listener);
  }

  @Test
  public void queuesBankNotificationsWithRealOnceAndIgnoresTheRest() throws Exception {
    // Capture is disabled by default, so this otherwise valid post leaves the queue empty.
    post(NUBANK, "Compra aprovada", "R$ 25,00 em Padaria", 125_000L);
    assertEquals(0, queue().length());

    NativeStore.setCaptureEnabled(listener, true);
    // Only this first post is queued. The next one is 54,999 ms later and is dropped as a repeat.
    // The others come from a non-bank package, carry a bill notice with no amount, or are a group
    // summary.
    post(NUBANK, "Compra aprovada", "R$ 25,00 em Padaria", 125_000L);
    post(NUBANK, "Compra aprovada", "R$ 25,00 em Padaria", 179_999L);
    post("com.whatsapp", "Ana", "Me passa R$ 10", 125_000L);
    post(NUBANK, "Fatura", "Sua fatura fechou", 125_000L);
    post(NUBANK, "Compra aprovada", "R$ 25,00 em Padaria", 125_000L, true);
    assertEquals(1, queue().length());
    JSONObject item = queue().getJSONObject(0);
    assertEquals(NUBANK, item.getString("packageName"));
    assertEquals("R$ 25,00 em Padaria", item.getString("text"));

    // This post comes 55,000 ms after the first one and is queued again, so repeats are only
    // dropped inside that gap.
    post(NUBANK, "Compra aprovada", "R$ 25,00 em Padaria", 180_000L);
    assertEquals(2, queue().length());
  }

  @Test
  public void keepsTheNewestFiftyCaptures() throws Exception {
    NativeStore.setCaptureEnabled(listener, true);
    // Every postTime is 0, but each text is distinct, so none counts as a repeat. The 51st append
    // evicts the oldest item, "R$ 1", and leaves items in oldest-first order.
    for (int i = 1; i <= 51; i++) post("com.itau", "Pix", "R$ " + i, 0L);
    assertEquals(50, queue().length());
    assertEquals("R$ 2", queue().getJSONObject(0).getString("text"));
    assertEquals("R$ 51", queue().getJSONObject(49).getString("text"));
  }

  @Test
  public void ownTestNotificationPassesOnlyInDebuggableBuild() throws Exception {
    NativeStore.setCaptureEnabled(listener, true);
    // The app's own "[teste]" notification is ignored while the build is not debuggable.
    post(listener.getPackageName(), "[teste] Pix recebido", "R$ 1,00", 0L);
    assertEquals(0, queue().length());

    // Setting FLAG_DEBUGGABLE on the listener's ApplicationInfo enables the self-test path. The
    // stored item then poses as the bank package, drops the "[teste] " title prefix and gets an id
    // of the form package plus ':'.
    listener.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    post(listener.getPackageName(), "[teste] Pix recebido", "R$ 1,00", 0L);
    JSONObject item = queue().getJSONObject(0);
    assertEquals(NUBANK, item.getString("packageName"));
    assertEquals("Pix recebido", item.getString("title"));
    assertTrue(item.getString("id").startsWith(NUBANK + ":"));
  }

  @Test
  public void pushesEachNewCaptureToTheJsListener() throws Exception {
    // A launched activity is needed so that a bridge and plugin exist to receive the push.
    MainActivity activity = launch();
    NativeStore.setCaptureEnabled(listener, true);
    callPlugin(activity, "addListener", "{\"eventName\":\"bankNotification\"}");

    post(NUBANK, "Pix recebido", "R$ 40,00 de Ana", 0L);
    // The push arrives as JS evaluated by the WebView, with the capture under "data".
    JSONObject event = lastAnswer(activity);
    assertEquals("R$ 40,00 de Ana", event.getJSONObject("data").getString("text"));

    // After another call, posting the same notification again at postTime 0 is a repeat. No new
    // event is evaluated, so the last answer is still the getCapturedNotifications reply.
    JSONObject other = callPlugin(activity, "getCapturedNotifications", "{}");
    post(NUBANK, "Pix recebido", "R$ 40,00 de Ana", 0L);
    assertEquals(other.toString(), lastAnswer(activity).toString());
  }

  @Test
  public void manifestLetsTheSystemBindTheListener() {
    // Resolves services in this package that handle the listener interface. The manifest must
    // declare the listener there, guarded by the bind permission, or the system could not bind it.
    List<ResolveInfo> found = listener.getPackageManager().queryIntentServices(
        new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(listener.getPackageName()), 0);
    assertEquals(BankNotificationListener.class.getName(), found.get(0).serviceInfo.name);
    assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, found.get(0).serviceInfo.permission);
  }
}
