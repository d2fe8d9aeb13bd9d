/*
 * Keeps two things in one private SharedPreferences file. The first is the last widget JSON,
 * written whole and read back by every widget. The second is a bounded queue of captured bank
 * notifications with its on/off switch. The queue is a JSON array string that appendCaptured,
 * readCaptured and removeCaptured read, modify and rewrite under the NativeStore class lock.
 */
package com.torvato.financ;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Armazenamento local dos widgets e da captura bancária em SharedPreferences.
 */
final class NativeStore {

  private static final String PREFS = "moneta_native";
  private static final String KEY_WIDGET = "widget";

  private static final String KEY_CAPTURE_ENABLED = "capture_enabled";
  private static final String KEY_CAPTURED = "captured";
  /**
   * Queue cap; appendCaptured drops the oldest entries to stay within it.
   */
  private static final int MAX_CAPTURED = 50;

  private NativeStore() {}

  private static SharedPreferences prefs(Context context) {
    // Any caller context, whether activity, service or widget, reaches the same file.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void saveWidget(Context context, JSONObject data) {
    prefs(context).edit().putString(KEY_WIDGET, data.toString()).apply();
  }

  static JSONObject readWidget(Context context) {
    String raw = prefs(context).getString(KEY_WIDGET, null);
    // Null means nothing has been saved yet. Corrupt JSON is also reported as null, which the
    // widgets render as their placeholder.
    if (raw == null) return null;
    try {
      return new JSONObject(raw);
    } catch (JSONException e) {
      return null;
    }
  }

  static void setCaptureEnabled(Context context, boolean enabled) {
    SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_CAPTURE_ENABLED, enabled);
    // Desligar a captura já descarta o que ficou pendente na fila.
    if (!enabled) editor.remove(KEY_CAPTURED);
    editor.apply();
  }

  static boolean isCaptureEnabled(Context context) {
    return prefs(context).getBoolean(KEY_CAPTURE_ENABLED, false);
  }

  /**
   * Missing or unparsable data reads as an empty queue.
   */
  static synchronized JSONArray readCaptured(Context context) {
    String raw = prefs(context).getString(KEY_CAPTURED, null);
    if (raw == null) return new JSONArray();
    try {
      return new JSONArray(raw);
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  // Dedup pelo id determinístico (pacote + hash do texto + janela de 1 min): a
  // mesma notificação re-entregue pelo Android não entra em duplicata.
  static boolean appendCaptured(Context context, JSONObject item) {
    // Same monitor as the static synchronized methods, so this read-modify-write can't interleave
    // with removeCaptured; readCaptured re-enters the lock already held.
    synchronized (NativeStore.class) {
      JSONArray current = readCaptured(context);
      String id = item.optString("id");
      for (int i = 0; i < current.length(); i++) {
        JSONObject existing = current.optJSONObject(i);
        // A duplicate id leaves the queue unchanged and returns false.
        if (existing != null && id.equals(existing.optString("id"))) return false;
      }
      JSONArray next = new JSONArray();
      // Keeps at most the newest 49 entries, so the new item makes 50. Example: with 50 stored,
      // start is 50 - 49 = 1, which drops the oldest entry.
      int start = Math.max(0, current.length() - (MAX_CAPTURED - 1));
      for (int i = start; i < current.length(); i++) next.put(current.opt(i));
      next.put(item);
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // the next read sees the new queue.
      prefs(context).edit().putString(KEY_CAPTURED, next.toString()).apply();
      return true;
    }
  }

  /**
   * Keeps every entry whose id is not in ids; non-object entries are dropped as well.
   */
  static synchronized void removeCaptured(Context context, JSONArray ids) {
    JSONArray current = readCaptured(context);
    JSONArray next = new JSONArray();
    for (int i = 0; i < current.length(); i++) {
      JSONObject item = current.optJSONObject(i);
      if (item == null) continue;
      boolean remove = false;
      for (int j = 0; j < ids.length(); j++) {
        if (item.optString("id").equals(ids.optString(j))) {
          remove = true;
          break;
        }
      }
      if (!remove) next.put(item);
    }
    prefs(context).edit().putString(KEY_CAPTURED, next.toString()).apply();
  }
}
