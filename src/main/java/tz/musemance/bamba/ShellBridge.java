/*
 * The app shell: a WebView laid over the game. warmUp makes it once; open shows it on a url with
 * the player's token, status and hide pass text to it and take it away. The page's commands come
 * back through the JavaScript interface "bamba" to native code. Invite links open the shell's own
 * page at #kind?query, at once when the shell has been opened and otherwise with its first open.
 */
package tz.musemance.bamba;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Collections;

/** Shows the app shell over the game and carries commands between the page and native code. */
final class ShellBridge {
  private static WebView web;
  /** The url and token of the last open; null until the shell has been opened. */
  private static String lastUrl, lastToken;
  /** A link's "#kind?query" that waits for the first open. */
  private static String pendingFragment;
  private ShellBridge() {}

  static void warmUp(Context c) {
    if (web != null) return;
    web = new WebView(c);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public void command(String data) {
        try { BambaActivity.nativeShellCommand(data); } catch (Throwable t) { Log.w("BAMBA", "shell command", t); }
      }
    }, "bamba");
  }

  static void open(Activity a, String url, String token) {
    if (pendingFragment != null) {
      url = withoutFragment(url) + pendingFragment;
      pendingFragment = null;
    }
    lastUrl = url;
    lastToken = token;
    ViewGroup content = a.findViewById(android.R.id.content);
    if (web.getParent() != content) {
      if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
      content.addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    web.setVisibility(View.VISIBLE);
    web.bringToFront();
    web.loadUrl(url, Collections.singletonMap("Authorization", "Bearer " + token));
  }

  static void status(String t) {
    if (web != null) web.evaluateJavascript("window.bmStatus&&bmStatus(" + org.json.JSONObject.quote(t) + ")", null);
  }

  static void hide() {
    if (web != null) web.setVisibility(View.GONE);
  }

  static void link(Activity a, String kind, String query) {
    String fragment = "#" + kind + "?" + query;
    if (lastUrl == null) pendingFragment = fragment;
    else open(a, withoutFragment(lastUrl) + fragment, lastToken);
  }

  private static String withoutFragment(String url) {
    int i = url.indexOf('#');
    return i < 0 ? url : url.substring(0, i);
  }
}
