/*
 * Shared helpers that drive the real MainActivity and its Capacitor bridge under Robolectric, plus
 * a startup test. launch fakes a WebView package, then starts the activity through the launcher
 * intent. callPlugin builds the JSON message the JS side would post to the androidBridge interface
 * and waits for the bridge thread. It then reads the reply through lastAnswer, which runs the main
 * looper and parses the last evaluated JS. Other test classes import these helpers statically.
 */
package com.torvato.financ;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * A static counter shared by every call in the JVM. Each call gets a new id, so a stale reply
   * from an earlier call never matches.
   */
  private static int callbackId;

  /** Launches MainActivity as the launcher does; a device has a WebView package, Robolectric none. */
  static MainActivity launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.0.0";
    // Set before buildActivity so it is already in place when the activity's setup runs.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Taken from the package manager so the activity receives the same intent the home screen
    // would send.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.torvato.financ");
    return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  /**
   * Posts a call from the JS side to the bridge and returns the answer the WebView evaluates
   * (window.Capacitor.fromNative's argument), or null when none came for this call.
   */
  static JSONObject callPlugin(MainActivity activity, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // Pre-increment makes ids start at "1". The message's callbackId, pluginId "MonetaNative",
    // methodName and raw options JSON are spliced into the string below.
    String id = String.valueOf(++callbackId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
        .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"MonetaNative\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // execute queues the countdown behind the posted message on the bridge, so the plugin call has
    // run once the latch opens. A timeout is not reported, and the callbackId check below then
    // decides the result.
    CountDownLatch ran = new CountDownLatch(1);
    activity.getBridge().execute(ran::countDown);
    ran.await(5, SECONDS);
    JSONObject answer = lastAnswer(activity);
    // Calls that answer later, such as authenticate, return null here, because the last evaluated
    // JS still belongs to an earlier id.
    return answer != null && id.equals(answer.optString("callbackId")) ? answer : null;
  }

  /** The last message the native side sent to the WebView, after the main looper ran. */
  static JSONObject lastAnswer(MainActivity activity) throws Exception {
    // Idling the main looper lets any pending evaluateJavascript run before the last one is read.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // Strips the function-call wrapper by taking the text between the first '(' and the last ')'.
    // For example, f({"a":1}) yields {"a":1}.
    return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
  }

  @Test
  public void startBuildsBridgeWithPluginAndDarkBackground() throws Exception {
    MainActivity activity = launch();
    assertNotNull(activity.getBridge().getPlugin("MonetaNative"));
    // The same start colour is expected on the window decor and on the WebView's parent.
    int dark = 0xFF131417;
    assertEquals(dark, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    WebView webView = activity.getBridge().getWebView();
    assertEquals(dark, ((ColorDrawable) ((View) webView.getParent()).getBackground()).getColor());

    // The WebView asks its client for the start page, which the bridge serves from the assets.
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    // A minimal main-frame GET for the root URL, enough for the bridge's client to serve the start
    // page.
    WebResourceResponse page = shadowOf(webView).getWebViewClient()
        .shouldInterceptRequest(webView, new WebResourceRequest() {
          public Uri getUrl() { return Uri.parse("https://localhost/"); }
          public boolean isForMainFrame() { return true; }
          public boolean isRedirect() { return false; }
          public boolean hasGesture() { return false; }
          public String getMethod() { return "GET"; }
          public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    // Reads the served asset page fully as UTF-8.
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(html.contains("<title>Moneta</title>"));
    // The page must mention androidBridge, the interface name callPlugin posts to.
    assertTrue(html.contains("androidBridge"));
  }
}
