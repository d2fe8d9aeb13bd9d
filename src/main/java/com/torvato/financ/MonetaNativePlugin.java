/*
 * Capacitor plugin whose methods each settle a PluginCall from the web layer. UI work (the
 * biometric prompt, window flags and background colours) is posted to the activity's UI thread,
 * and the call is resolved from there. Storage methods go straight to NativeStore, and widget
 * refreshes go through MonetaWidgetProvider.updateAll. A static reference to the loaded instance
 * is set in load and cleared in handleOnDestroy; it lets BankNotificationListener push a
 * "bankNotification" event.
 */
package com.torvato.financ;

import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expõe ao JS do app: dados dos widgets no SharedPreferences, bloqueio
 * biométrico, FLAG_SECURE, cor das barras e a ponte que empurra ao vivo o
 * evento da notificação bancária capturada.
 */
@CapacitorPlugin(name = "MonetaNative")
public class MonetaNativePlugin extends Plugin {

  /**
   * Accepts weak biometrics or the device screen lock; the same mask is used for the availability
   * check and for the prompt, so both agree.
   */
  private static final int AUTHENTICATORS =
      BiometricManager.Authenticators.BIOMETRIC_WEAK
          | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  // Ponte com o BankNotificationListener: ao capturar, empurra o evento ao JS na
  // hora (se o plugin estiver carregado). A fila (getCapturedNotifications)
  // continua disponível.
  private static MonetaNativePlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared only if this instance is still the registered one, so a newer plugin that has
    // already called load keeps its reference.
    if (instance == this) instance = null;
  }

  static void notifyCaptured(JSONObject item) {
    // Copied to a local so the null check and the call use the same reference. Without a loaded
    // plugin the event is dropped, and the item stays only in the NativeStore queue.
    MonetaNativePlugin plugin = instance;
    if (plugin == null) return;
    try {
      // The item is serialised and reparsed into a JSObject, the type that notifyListeners takes.
      plugin.notifyListeners("bankNotification", new JSObject(item.toString()));
    } catch (JSONException ignored) {
    }
  }

  @PluginMethod
  public void lockAvailability(PluginCall call) {
    // canAuthenticate returns a status code that reasonFor maps to a short string for the JS side.
    int result = BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS);

    JSObject ret = new JSObject();
    ret.put("available", result == BiometricManager.BIOMETRIC_SUCCESS);
    ret.put("reason", reasonFor(result));
    call.resolve(ret);
  }

  @PluginMethod
  public void authenticate(PluginCall call) {
    String title = call.getString("title", "Desbloquear o Moneta");
    String subtitle = call.getString("subtitle", "Use a digital, o rosto ou o bloqueio de tela");

    // BiometricPrompt is built against the activity, so both construction and authenticate run on
    // the UI thread.
    getActivity().runOnUiThread(
        () -> {
          BiometricPrompt prompt =
              new BiometricPrompt(
                  getActivity(),
                  ContextCompat.getMainExecutor(getContext()),
                  new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                        @NonNull BiometricPrompt.AuthenticationResult result) {
                      call.resolve();
                    }

                    // Cancellation and lockout arrive here and reject the call with the message
                    // and the numeric code as a string. An unrecognised attempt keeps the prompt
                    // open and leaves the call pending.
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                      call.reject(errString.toString(), String.valueOf(errorCode));
                    }
                  });

          // No negative button is set: with DEVICE_CREDENTIAL allowed the builder forbids one, and
          // the prompt offers the screen lock instead.
          BiometricPrompt.PromptInfo info =
              new BiometricPrompt.PromptInfo.Builder()
                  .setTitle(title)
                  .setSubtitle(subtitle)
                  .setAllowedAuthenticators(AUTHENTICATORS)
                  .build();

          prompt.authenticate(info);
        });
  }

  @PluginMethod
  public void setSecureScreen(PluginCall call) {
    // Boolean.TRUE.equals turns a missing or null flag into false.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    getActivity()
        .runOnUiThread(
            () -> {
              // FLAG_SECURE blocks screenshots and hides the content in the recents preview;
              // window flags must change on the UI thread.
              if (enabled) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
              } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
              }
              call.resolve();
            });
  }

  @PluginMethod
  public void setSystemBarsColor(PluginCall call) {
    int color;
    // Parsed before posting to the UI thread, so an unknown colour string rejects the call at
    // once. The default matches the colour MainActivity sets at startup.
    try {
      color = Color.parseColor(call.getString("color", "#131417"));
    } catch (IllegalArgumentException e) {
      call.reject("Cor inválida");
      return;
    }
    getActivity()
        .runOnUiThread(
            () -> {
              // Pinta as duas superfícies atrás das barras: o container-pai do
              // WebView e o decorView.
              View container = (View) getBridge().getWebView().getParent();
              if (container != null) container.setBackgroundColor(color);
              getActivity().getWindow().getDecorView().setBackgroundColor(color);
              call.resolve();
            });
  }

  /**
   * Both hardware codes collapse to "no-hardware"; any other non-success status becomes
   * "unavailable".
   */
  private static String reasonFor(int result) {
    switch (result) {
      case BiometricManager.BIOMETRIC_SUCCESS:
        return "ok";
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
        return "none-enrolled";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
      case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
        return "no-hardware";
      default:
        return "unavailable";
    }
  }

  @PluginMethod
  public void updateWidget(PluginCall call) {
    // The whole call payload is stored as one JSON object, replacing the previous one.
    JSObject data = call.getData();
    // Cada widget lê só o que precisa do store; salvar tudo e mandar atualizar todos.
    NativeStore.saveWidget(getContext(), data);
    MonetaWidgetProvider.updateAll(getContext());
    call.resolve();
  }

  @PluginMethod
  public void bankCaptureStatus(PluginCall call) {
    JSObject ret = new JSObject();
    // Access is the system permission and enabled is the app's own switch; the listener stores
    // nothing unless both hold.
    ret.put("access", hasNotificationAccess());
    ret.put("enabled", NativeStore.isCaptureEnabled(getContext()));
    call.resolve(ret);
  }

  @PluginMethod
  public void setBankCaptureEnabled(PluginCall call) {
    // Turning capture off also empties the pending queue in NativeStore.
    NativeStore.setCaptureEnabled(
        getContext(), Boolean.TRUE.equals(call.getBoolean("enabled", false)));
    call.resolve();
  }

  @PluginMethod
  public void openNotificationAccessSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    // NEW_TASK lets the settings screen start from a non-activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void getCapturedNotifications(PluginCall call) {
    JSArray items;
    try {
      // The stored JSONArray is copied into a JSArray through its string form; a parse failure
      // yields an empty list.
      items = new JSArray(NativeStore.readCaptured(getContext()).toString());
    } catch (JSONException e) {
      items = new JSArray();
    }
    JSObject ret = new JSObject();
    ret.put("items", items);
    call.resolve(ret);
  }

  @PluginMethod
  public void removeCapturedNotifications(PluginCall call) {
    JSArray ids = call.getArray("ids");
    // Without an ids array the filter removes nothing, though the queue is still rewritten.
    NativeStore.removeCaptured(getContext(), ids == null ? new JSONArray() : ids);
    call.resolve();
  }

  private boolean hasNotificationAccess() {
    // True when the system lists this app's package among the enabled notification listeners.
    return NotificationManagerCompat.getEnabledListenerPackages(getContext())
        .contains(getContext().getPackageName());
  }
}
