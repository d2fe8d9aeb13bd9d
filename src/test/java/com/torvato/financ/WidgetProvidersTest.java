/*
 * Renders each home-screen widget through ShadowAppWidgetManager and checks its text, colours and
 * tap links against what NativeStore holds. save writes the widget payload first, so every
 * createWidget after it renders the new state. tap clicks a view and returns the deep link of the
 * MainActivity intent the click starts.
 */
package com.torvato.financ;

import static com.torvato.financ.MonetaNativePluginTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadow belongs to this test instance's application, so widgets and started intents do not
   * carry over between tests.
   */
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  private void save(String json) throws Exception {
    NativeStore.saveWidget(app, new JSONObject(json));
  }

  /** Taps the view and returns the link of the MainActivity intent that the tap starts. */
  private String tap(View root, int id) {
    // The click fires the view's PendingIntent, and the shadow application records the activity it
    // starts.
    root.findViewById(id).performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    return started.getDataString();
  }

  @Test
  public void mainWidgetShowsPlaceholdersDataAndMaskAndOpensLinks() throws Exception {
    // With nothing saved, the widget shows placeholders instead of amounts.
    View empty = widgets.getViewFor(widgets.createWidget(MonetaWidgetProvider.class, R.layout.widget_moneta));
    assertEquals("Saldo", text(empty, R.id.widget_month));
    assertEquals("—", text(empty, R.id.widget_balance));
    assertEquals("Abra o app para carregar", text(empty, R.id.widget_expense));
    // The root opens the app's plain link, while the two buttons use the same links as the
    // quick-add widget.
    assertEquals("moneta://open", tap(empty, R.id.widget_root));
    assertEquals("moneta://transaction/new?type=expense", tap(empty, R.id.widget_add_expense));
    assertEquals("moneta://transaction/new?type=income", tap(empty, R.id.widget_add_income));

    // monthLabel is appended to "Saldo" after " · ", and the expense is prefixed with "Gastos ".
    save("{\"monthLabel\":\"Março\",\"balance\":\"R$ 1.200,00\",\"monthExpense\":\"R$ 450,00\"}");
    View shown = widgets.getViewFor(widgets.createWidget(MonetaWidgetProvider.class, R.layout.widget_moneta));
    assertEquals("Saldo · Março", text(shown, R.id.widget_month));
    assertEquals("R$ 1.200,00", text(shown, R.id.widget_balance));
    assertEquals("Gastos R$ 450,00", text(shown, R.id.widget_expense));

    // With hidden set, both amounts are masked as "R$ ••••" while their labels stay.
    save("{\"hidden\":true,\"balance\":\"R$ 1.200,00\",\"monthExpense\":\"R$ 450,00\"}");
    View hidden = widgets.getViewFor(widgets.createWidget(MonetaWidgetProvider.class, R.layout.widget_moneta));
    assertEquals("Saldo", text(hidden, R.id.widget_month));
    assertEquals("R$ ••••", text(hidden, R.id.widget_balance));
    assertEquals("Gastos R$ ••••", text(hidden, R.id.widget_expense));
  }

  /**
   * Each call creates a new balance widget, so it renders whatever payload was last saved.
   */
  private TextView balance() {
    View root = widgets.getViewFor(widgets.createWidget(MonetaBalanceWidgetProvider.class, R.layout.widget_balance));
    return root.findViewById(R.id.widget_month_balance);
  }

  @Test
  public void balanceWidgetColoursByNegativeFlagAndOpensDashboard() throws Exception {
    TextView empty = balance();
    // With nothing saved, the widget shows a dash in white and the root opens the dashboard link.
    assertEquals("—", empty.getText().toString());
    assertEquals(Color.WHITE, empty.getCurrentTextColor());
    assertEquals("moneta://nav/dashboard", tap(empty.getRootView(), R.id.widget_root));

    // The negative flag selects the negative colour, and the title uses the month label.
    save("{\"monthLabel\":\"Março\",\"monthBalance\":\"-R$ 80,00\",\"monthBalanceNegative\":true}");
    TextView negative = balance();
    assertEquals("Balanço de Março", text(negative.getRootView(), R.id.widget_balance_title));
    assertEquals("-R$ 80,00", negative.getText().toString());
    assertEquals(Color.parseColor("#FA526B"), negative.getCurrentTextColor());

    // The text starts with '-' but has no flag, so the positive colour is used. The colour follows
    // the flag only, and the title falls back to "Balanço do mês" without monthLabel.
    save("{\"monthBalance\":\"-R$ 80,00\"}");
    TextView positive = balance();
    assertEquals("Balanço do mês", text(positive.getRootView(), R.id.widget_balance_title));
    assertEquals(Color.parseColor("#34D399"), positive.getCurrentTextColor());

    // hidden takes precedence over the negative flag, giving masked text in white.
    save("{\"hidden\":true,\"monthBalance\":\"-R$ 80,00\",\"monthBalanceNegative\":true}");
    TextView hidden = balance();
    assertEquals("R$ ••••", hidden.getText().toString());
    assertEquals(Color.WHITE, hidden.getCurrentTextColor());
  }

  @Test
  public void quickAddWidgetOpensNewExpenseAndNewIncome() {
    // The quick-add widget reads no saved data, so no save is needed first.
    View root = widgets.getViewFor(widgets.createWidget(MonetaQuickAddWidgetProvider.class, R.layout.widget_quick_add));
    assertEquals("moneta://transaction/new?type=expense", tap(root, R.id.widget_add_expense));
    assertEquals("moneta://transaction/new?type=income", tap(root, R.id.widget_add_income));
  }
}
