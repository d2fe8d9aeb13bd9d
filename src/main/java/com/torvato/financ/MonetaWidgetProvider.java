/*
 * Renders the main widget (balance, month expenses and two quick-add shortcuts) from the JSON in
 * NativeStore, and holds helpers that the other widgets share. updateAll rebuilds the views of all
 * three widget providers and pushes them to every placed instance. That is how a save from
 * MonetaNativePlugin.updateWidget reaches the home screen. deepLink builds the immutable
 * PendingIntents that open MainActivity at an app URL.
 */
package com.torvato.financ;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Widget principal: saldo, gastos do mês e atalhos para nova despesa e nova
 * receita. Os dados vêm de NativeStore.readWidget, alimentado pelo updateWidget
 * do JS.
 */
public class MonetaWidgetProvider extends AppWidgetProvider {

  /**
   * Shown instead of money values when the saved data sets hidden; the balance widget uses it too.
   */
  static final String HIDDEN_VALUE = "R$ ••••";

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Views are rebuilt for each id, and each rebuild reads the store again.
    for (int widgetId : appWidgetIds) {
      appWidgetManager.updateAppWidget(widgetId, buildViews(context));
    }
  }

  static void updateAll(Context context) {
    update(context, MonetaWidgetProvider.class, buildViews(context));
    update(context, MonetaBalanceWidgetProvider.class, MonetaBalanceWidgetProvider.buildViews(context));
    update(context, MonetaQuickAddWidgetProvider.class, MonetaQuickAddWidgetProvider.buildViews(context));
  }

  /**
   * One RemoteViews is sent to each placed widget id of the provider. A provider with no placed
   * widgets gets an empty id array, and nothing is sent.
   */
  private static void update(Context context, Class<?> provider, RemoteViews views) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
    for (int id : ids) {
      manager.updateAppWidget(id, views);
    }
  }

  private static RemoteViews buildViews(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_moneta);
    JSONObject data = NativeStore.readWidget(context);

    // Before the app has saved any data, the widget shows a prompt to open it.
    if (data == null) {
      views.setTextViewText(R.id.widget_month, "Saldo");
      views.setTextViewText(R.id.widget_balance, "—");
      views.setTextViewText(R.id.widget_expense, "Abra o app para carregar");
    } else {
      boolean hidden = data.optBoolean("hidden", false);
      String monthLabel = data.optString("monthLabel", "");
      views.setTextViewText(R.id.widget_month, monthLabel.isEmpty() ? "Saldo" : "Saldo · " + monthLabel);
      views.setTextViewText(R.id.widget_balance, hidden ? HIDDEN_VALUE : data.optString("balance", "—"));
      // Example: monthExpense "R$ 120,00" shows "Gastos R$ 120,00", and with hidden set it shows
      // "Gastos R$ ••••".
      views.setTextViewText(
          R.id.widget_expense,
          "Gastos " + (hidden ? HIDDEN_VALUE : data.optString("monthExpense", "—")));
    }

    // Each target has its own request code (0–2 here, 3 in the balance widget). This keeps the
    // PendingIntents distinct, so FLAG_UPDATE_CURRENT does not overwrite one with another.
    views.setOnClickPendingIntent(R.id.widget_root, deepLink(context, "moneta://open", 0));
    views.setOnClickPendingIntent(
        R.id.widget_add_expense, deepLink(context, "moneta://transaction/new?type=expense", 1));
    views.setOnClickPendingIntent(
        R.id.widget_add_income, deepLink(context, "moneta://transaction/new?type=income", 2));
    return views;
  }

  static PendingIntent deepLink(Context context, String url, int requestCode) {
    // Explicit intent to MainActivity that carries the URL as its data.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity.class);
    // NEW_TASK is required to start an activity from the widget's context; CLEAR_TOP drops any
    // activities above an existing MainActivity in its task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases.
    return PendingIntent.getActivity(
        context,
        requestCode,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

}
