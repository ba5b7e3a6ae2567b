/*
 * Shows the web app in one WebView with JavaScript on, after first handing any file in the
 * launching intent to ModelImport. A SocketBridge is created before the page loads. It is
 * registered as the page's message listener only where the WebView supports that feature, and it
 * is closed in onDestroy.
 */
package io.github.talsabex.clickstudio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

/** 웹 앱을 WebView에 띄우고 SocketBridge를 그 페이지에 연결한다. */
public final class MainActivity extends Activity {
  /** The web app's address; only its origin may post to the bridge. */
  static final String APP_URL = "https://talsabex.github.io/clickstudio/";
  /**
   * The listener's allow list takes an origin, so this holds scheme and host without the app's
   * path.
   */
  private static final String APP_ORIGIN = "https://talsabex.github.io";
  SocketBridge bridge;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This runs before loadUrl, so a file the app was opened with is already kept when the page
    // first asks for it.
    ModelImport.offer(this, getIntent());
    WebView view = new WebView(this);
    view.getSettings().setJavaScriptEnabled(true);
    // A plain client keeps the page's own navigation inside the app.
    view.setWebViewClient(new WebViewClient());
    bridge = new SocketBridge(this);
    // Without this feature no listener is added, but the bridge still exists and onDestroy still
    // closes it.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
      WebViewCompat.addWebMessageListener(view, "SocketBridge", Set.of(APP_ORIGIN), bridge);
    setContentView(view);
    view.loadUrl(APP_URL);
  }

  @Override
  protected void onDestroy() {
    bridge.closeAll();
    super.onDestroy();
  }
}
