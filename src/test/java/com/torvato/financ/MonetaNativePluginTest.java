/*
 * Calls each MonetaNative plugin method through the real bridge with callPlugin and checks both
 * the JSON reply and the side effect on the window, the widgets, secure settings, NativeStore or
 * started activities. Robolectric shadows stand in for biometrics, app widgets and activity
 * launches. data unwraps a successful reply and fails with the whole reply printed otherwise.
 */
package com.torvato.financ;

import static com.torvato.financ.MainActivityTest.callPlugin;
import static com.torvato.financ.MainActivityTest.lastAnswer;
import static com.torvato.financ.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MonetaNativePluginTest {

  /**
   * JUnit builds a new instance for each test, so every test gets a freshly launched activity and
   * bridge.
   */
  private final MainActivity activity = launch();

  private JSONObject data(String method, String options) throws Exception {
    JSONObject answer = callPlugin(activity, method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // optJSONObject gives null when a successful reply carries no data.
    return answer.optJSONObject("data");
  }

  /**
   * Assumes the view's background is a plain ColorDrawable.
   */
  private static int background(View view) {
    return ((ColorDrawable) view.getBackground()).getColor();
  }

  @Test
  public void lockAvailabilityReportsCanAuthenticate() throws Exception {
    // The default biometric shadow can authenticate, which maps to available true with reason
    // "ok".
    JSONObject ok = data("lockAvailability", "{}");
    assertTrue(ok.getBoolean("available"));
    assertEquals("ok", ok.getString("reason"));

    ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
    // Once authentication is impossible, the reply reports it as "no-hardware".
    biometrics.setCanAuthenticate(false);
    JSONObject none = data("lockAvailability", "{}");
    assertFalse(none.getBoolean("available"));
    assertEquals("no-hardware", none.getString("reason"));
  }

  @Test
  public void authenticateResolvesOnSuccessAndRejectsWithCodeOnError() throws Exception {
    // The prompt resolves only after the user acts, so callPlugin sees no reply yet. The simulated
    // success then arrives through lastAnswer.
    assertNull(callPlugin(activity, "authenticate", "{\"title\":\"Entrar\"}"));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(lastAnswer(activity).getBoolean("success"));

    assertNull(callPlugin(activity, "authenticate", "{}"));
    // The numeric error code 7 comes back as the string "7", and the message passes through
    // unchanged.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Muitas tentativas");
    JSONObject error = lastAnswer(activity);
    assertFalse(error.getBoolean("success"));
    assertEquals("Muitas tentativas", error.getJSONObject("error").getString("message"));
    assertEquals("7", error.getJSONObject("error").getString("code"));
  }

  @Test
  public void setSecureScreenSetsAndClearsFlagSecure() throws Exception {
    // The flag is read back from the window attributes after each call, proving both the set and
    // the clear.
    data("setSecureScreen", "{\"enabled\":true}");
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    data("setSecureScreen", "{\"enabled\":false}");
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void setSystemBarsColorPaintsBothSurfacesAndRejectsMalformedColour() throws Exception {
    View decor = activity.getWindow().getDecorView();
    View parent = (View) activity.getBridge().getWebView().getParent();

    // "verde" is not a parseable colour, so the call is rejected and the decor keeps its start
    // colour with nothing painted.
    JSONObject rejected = callPlugin(activity, "setSystemBarsColor", "{\"color\":\"verde\"}");
    assertFalse(rejected.getBoolean("success"));
    assertEquals("Cor inválida", rejected.getJSONObject("error").getString("message"));
    assertEquals(0xFF131417, background(decor));

    // A six-digit hex colour becomes fully opaque ARGB, 0xFF2040FF, on both the decor and the
    // WebView parent.
    data("setSystemBarsColor", "{\"color\":\"#2040FF\"}");
    assertEquals(0xFF2040FF, background(decor));
    assertEquals(0xFF2040FF, background(parent));
  }

  @Test
  public void updateWidgetSavesPayloadAndRebuildsEveryWidget() throws Exception {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    // Each update must inflate a new view. Otherwise the quick-add widget's unchanged views could
    // not be told apart after the update.
    widgets.setAlwaysRecreateViewsDuringUpdate(true);
    int main = widgets.createWidget(MonetaWidgetProvider.class, R.layout.widget_moneta);
    int balance = widgets.createWidget(MonetaBalanceWidgetProvider.class, R.layout.widget_balance);
    int quick = widgets.createWidget(MonetaQuickAddWidgetProvider.class, R.layout.widget_quick_add);
    View quickBefore = widgets.getViewFor(quick);

    // One call must save the payload and refresh every provider. The main widget shows balance,
    // and the balance widget shows monthBalance.
    data("updateWidget", "{\"balance\":\"R$ 1.200,00\",\"monthBalance\":\"R$ 300,00\"}");

    assertEquals("R$ 1.200,00", NativeStore.readWidget(activity).getString("balance"));
    assertEquals("R$ 1.200,00", text(widgets.getViewFor(main), R.id.widget_balance));
    assertEquals("R$ 300,00", text(widgets.getViewFor(balance), R.id.widget_month_balance));
    // The quick-add widget reads no data, so a new view instance is the only sign it was rebuilt.
    assertNotSame(quickBefore, widgets.getViewFor(quick));
  }

  /**
   * Also used by WidgetProvidersTest to read widget text.
   */
  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test
  public void bankCaptureStatusReportsAccessAndToggle() throws Exception {
    JSONObject before = data("bankCaptureStatus", "{}");
    // Neither notification access nor the capture toggle is set at start.
    assertFalse(before.getBoolean("access"));
    assertFalse(before.getBoolean("enabled"));

    // Access is reported as true once this secure setting lists the listener's component.
    Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
        "com.torvato.financ/com.torvato.financ.BankNotificationListener");
    data("setBankCaptureEnabled", "{\"enabled\":true}");
    JSONObject after = data("bankCaptureStatus", "{}");
    assertTrue(after.getBoolean("access"));
    assertTrue(after.getBoolean("enabled"));
  }

  @Test
  public void capturedQueueIsReadRemovedByIdsAndDiscardedWhenCaptureIsTurnedOff() throws Exception {
    Context context = activity.getApplicationContext();
    data("setBankCaptureEnabled", "{\"enabled\":true}");
    // Items are appended directly with ids "a" and "b", bypassing the listener.
    NativeStore.appendCaptured(context, new JSONObject("{\"id\":\"a\",\"text\":\"R$ 5\"}"));
    NativeStore.appendCaptured(context, new JSONObject("{\"id\":\"b\",\"text\":\"R$ 7\"}"));

    // Empty options carry no ids, so nothing is removed and both items remain.
    data("removeCapturedNotifications", "{}");
    assertEquals(2, data("getCapturedNotifications", "{}").getJSONArray("items").length());

    // Only the item with id "a" is removed, which leaves "R$ 7".
    data("removeCapturedNotifications", "{\"ids\":[\"a\"]}");
    JSONObject items = data("getCapturedNotifications", "{}");
    assertEquals(1, items.getJSONArray("items").length());
    assertEquals("R$ 7", items.getJSONArray("items").getJSONObject(0).getString("text"));

    // Turning capture off also empties the queue.
    data("setBankCaptureEnabled", "{\"enabled\":false}");
    assertEquals(0, data("getCapturedNotifications", "{}").getJSONArray("items").length());
  }

  @Test
  public void openNotificationAccessSettingsStartsListenerSettings() throws Exception {
    // The settings screen is started with FLAG_ACTIVITY_NEW_TASK and recorded on the application
    // shadow.
    data("openNotificationAccessSettings", "{}");
    Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
