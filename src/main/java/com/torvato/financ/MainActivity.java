package com.torvato.financ;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin must be registered before super.onCreate, because the Capacitor bridge is built
    // there.
    registerPlugin(MonetaNativePlugin.class);
    super.onCreate(savedInstanceState);

    // Fundo na cor neutra escura do app atrás das barras do sistema.
    int dark = Color.parseColor("#131417");
    getWindow().getDecorView().setBackgroundColor(dark);

    // O container-pai do WebView recebe a mesma cor.
    View webContainer = (View) getBridge().getWebView().getParent();
    // The WebView may have no parent yet, hence the null check.
    if (webContainer != null) webContainer.setBackgroundColor(dark);
  }
}
