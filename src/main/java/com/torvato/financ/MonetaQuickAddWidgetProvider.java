/*
 * Builds the quick-add home-screen widget: two buttons that open the app at the new-expense and
 * new-income links, with no saved data read. onUpdate gives every widget id views made by
 * buildViews. buildViews is static and package-visible, so it can be called without a provider
 * instance.
 */
package com.torvato.financ;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Widget de atalhos: nova despesa e nova receita. Não lê dados salvos.
 */
public class MonetaQuickAddWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    for (int widgetId : appWidgetIds) {
      // Each id gets a freshly built RemoteViews, and an empty id array updates nothing.
      appWidgetManager.updateAppWidget(widgetId, buildViews(context));
    }
  }

  /**
   * The links and request codes are the main widget's, so the same link is one PendingIntent.
   */
  static RemoteViews buildViews(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_add);
    views.setOnClickPendingIntent(
        R.id.widget_add_expense,
        MonetaWidgetProvider.deepLink(context, "moneta://transaction/new?type=expense", 1));
    views.setOnClickPendingIntent(
        R.id.widget_add_income,
        MonetaWidgetProvider.deepLink(context, "moneta://transaction/new?type=income", 2));
    return views;
  }
}
