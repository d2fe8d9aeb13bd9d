/*
 * Builds the monthly balance widget from the JSON saved by NativeStore.saveWidget. It shows a
 * title with the month label and the balance string coloured by its sign flag, or a masked value
 * when hidden is set. The same RemoteViews serve both onUpdate and MonetaWidgetProvider.updateAll.
 * A tap opens the dashboard deep link with request code 3.
 */
package com.torvato.financ;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Widget do balanço do mês. Lê os dados salvos em NativeStore.readWidget.
 * Toque abre a página inicial.
 */
public class MonetaBalanceWidgetProvider extends AppWidgetProvider {

  /**
   * Text colours for a non-negative and a negative month balance; they are used only when the
   * value isn't hidden.
   */
  private static final int POSITIVE = Color.parseColor("#34D399");
  private static final int NEGATIVE = Color.parseColor("#FA526B");

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int widgetId : appWidgetIds) {
      appWidgetManager.updateAppWidget(widgetId, buildViews(context));
    }
  }

  static RemoteViews buildViews(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance);
    JSONObject data = NativeStore.readWidget(context);

    // With no saved data yet, the widget shows a white dash and keeps the title from the layout.
    if (data == null) {
      views.setTextViewText(R.id.widget_month_balance, "—");
      views.setTextColor(R.id.widget_month_balance, Color.WHITE);
    } else {
      boolean hidden = data.optBoolean("hidden", false);
      String label = data.optString("monthLabel", "");
      // Example: monthLabel "abril" gives "Balanço de abril"; an empty or missing label falls back
      // to "Balanço do mês".
      views.setTextViewText(R.id.widget_balance_title,
          label.isEmpty() ? "Balanço do mês" : "Balanço de " + label);
      views.setTextViewText(R.id.widget_month_balance,
          hidden ? MonetaWidgetProvider.HIDDEN_VALUE : data.optString("monthBalance", "—"));
      views.setTextColor(R.id.widget_month_balance,
          hidden ? Color.WHITE
              : (data.optBoolean("monthBalanceNegative", false) ? NEGATIVE : POSITIVE));
    }

    // Abre o dashboard (página inicial).
    views.setOnClickPendingIntent(R.id.widget_root,
        MonetaWidgetProvider.deepLink(context, "moneta://nav/dashboard", 3));
    return views;
  }
}
