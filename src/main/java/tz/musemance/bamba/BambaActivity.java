/*
 * Runs the native game through SDLActivity and connects native code to the app shell, network
 * play, device services and Firebase. onCreate sets the display mode, cutout and gesture insets,
 * invite links, a signature check and Firebase in that order. The static bm* helpers are the entry
 * points native code calls, and they reach the live activity through sInstance. Remote Config
 * values are flattened into one text block that native code polls, and Analytics events arrive as
 * delimited strings. Destroying the activity outside a configuration change ends the whole
 * process.
 */
package tz.musemance.bamba;

import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;

import org.libsdl.app.SDLActivity;

/** Host activity: runs the SDL2 game and bridges native code to the shell, networking and Firebase. */
public class BambaActivity extends SDLActivity {

  private static final String TAG = "BAMBA";
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at this instance, so the
   * teardown of an old activity cannot wipe out a newer one. Static helpers return early or fail
   * quietly while it is null.
   */
  static BambaActivity sInstance;

  private static FirebaseAnalytics sAnalytics;
  /**
   * Holds an empty string until the first Remote Config fetch completes. It is volatile because
   * the completion listener writes it while native code may read it through bmRemoteConfig on
   * another thread.
   */
  private static volatile String sRemoteText = "";

  // ---- native shell bridge ----
  static native void nativeShellCommand(String data);
  /** Safe-area insets in pixels, by side. */
  static native void nativeSetInsets(int left, int top, int right, int bottom);

  @Override
  protected String[] getLibraries() {
    return new String[] { "SDL2", "main" };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sInstance = this;
    // Warm up the shell early so the first open is quick.
    ShellBridge.warmUp(this);
    preferFastestRefresh();
    // Handles a link that launched the activity; links that arrive later come through onNewIntent.
    handleInvite(getIntent());
    // Genuine.check caches its result, so only the first call reads package signatures. A failed
    // check only shows a notice and the game still starts.
    if (!Genuine.check(this)) {
      Toast.makeText(this, "BAMBA halisi: studio.example/bamba", Toast.LENGTH_LONG).show();
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
      // Lay out into the cutout area along the short edges.
      lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }
    // Pass the cutout's safe insets to the game.
    getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
      // Insets start at zero, so devices below API 28 or without a cutout report only the gesture
      // area.
      int l = 0, t = 0, r = 0, b = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        android.view.DisplayCutout cut = insets.getDisplayCutout();
        if (cut != null) {
          l = cut.getSafeInsetLeft();  t = cut.getSafeInsetTop();
          r = cut.getSafeInsetRight(); b = cut.getSafeInsetBottom();
        }
      }
      // Keep the bottom clear of the system gesture area as well.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Example: a cutout bottom of 0 and a gesture inset of 48 give b = 48, because the larger
        // of the two wins.
        b = Math.max(b, insets.getSystemGestureInsets().bottom);
      }
      // Catching UnsatisfiedLinkError keeps an inset callback that runs before the native library
      // is bound from crashing the app.
      try { BambaActivity.nativeSetInsets(l, t, r, b); } catch (UnsatisfiedLinkError ignored) {}
      // Passing the insets on keeps the view's default inset handling intact.
      return v.onApplyWindowInsets(insets);
    });
    initFirebase();
  }

  @Override
  protected void onDestroy() {
    // Read before the super call, because it decides below whether the process is killed.
    boolean configChange = isChangingConfigurations();
    super.onDestroy();
    if (sInstance == this) sInstance = null;
    if (!configChange) {
      // Not a config change: hide the shell and end the process so the next open starts fresh.
      ShellBridge.hide();
      // Killing the process discards static state such as sInstance, sAnalytics and sRemoteText,
      // so the next launch rebuilds it all.
      android.os.Process.killProcess(android.os.Process.myPid());
    }
  }
  // ---- Firebase: Analytics + Remote Config ----
  private void initFirebase() {
    try {
      // Initialises explicitly if no default app exists. If there is still none, no Firebase
      // configuration is available and the app continues without Analytics and Remote Config.
      if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
      if (FirebaseApp.getApps(this).isEmpty()) {                                  // no config shipped
        Log.w(TAG, "Firebase is not configured (res/values/firebase.xml); running without it");
        return;
      }
      sAnalytics = FirebaseAnalytics.getInstance(this);
      FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
      // Fetches are throttled to at most one per hour, and within that window fetchAndActivate
      // serves cached values.
      rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
          .setMinimumFetchIntervalInSeconds(3600).build());
      // Runs on success and on failure, and rebuilds the text from whatever values are active, so
      // a failed fetch still exposes defaults or earlier values. Example: keys a=1 and b=x give
      // "a=1\nb=x\n".
      rc.fetchAndActivate().addOnCompleteListener(task -> {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, FirebaseRemoteConfigValue> e : rc.getAll().entrySet())
          sb.append(e.getKey()).append('=').append(e.getValue().asString()).append('\n');
        sRemoteText = sb.toString();
      });
    } catch (Throwable t) {
      Log.w(TAG, "Firebase init failed", t);
      // With sAnalytics cleared, bmLogEvent and bmSetAnalytics do nothing after a failed setup.
      sAnalytics = null;
    }
  }

  /**
   * Any exception here counts as not ready.
   */
  static boolean firebaseReady() {
    try {
      return sInstance != null && !FirebaseApp.getApps(sInstance).isEmpty();
    } catch (Throwable t) {
      return false;
    }
  }

  /** Handles shared links: https challenge links and bamba:// join links. */
  @Override
  protected void onNewIntent(android.content.Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest link instead of the launch intent.
    setIntent(intent);
    handleInvite(intent);
  }

  /**
   * A challenge id is 6 to 12 ASCII letters or digits; PIN4 accepts exactly four digits.
   */
  private static final java.util.regex.Pattern SHARE_ID = java.util.regex.Pattern.compile("[A-Za-z0-9]{6,12}");
  private static final java.util.regex.Pattern PIN4 = java.util.regex.Pattern.compile("\\d{4}");

  private void handleInvite(android.content.Intent intent) {
    if (intent == null || intent.getData() == null) return;
    android.net.Uri data = intent.getData();
    // Accepted forms:
    //  - https://*/c/<id>
    //  - https://*/bamba/c/<id>
    //  - bamba://.../<4-digit code>
    if ("https".equals(data.getScheme()) && data.getPath() != null
        && (data.getPath().startsWith("/c/") || data.getPath().startsWith("/bamba/c/"))) {
      // The last path segment is the id, so a path of /c/abc123 yields abc123. An id that fails
      // SHARE_ID falls through to the bamba check below, which rejects the https scheme.
      String id = data.getLastPathSegment();
      if (id != null && SHARE_ID.matcher(id).matches()) {
        ShellBridge.link(this, "challenge",
            "id=" + id);
        return;
      }
    }
    if (!"bamba".equals(data.getScheme())) return;
    String code = data.getLastPathSegment();
    if (code != null && PIN4.matcher(code).matches()) {
      // Throwable is caught so a link that arrives before native code is ready is only logged.
      try { nativeShellCommand("friend:join:internet:" + code); } catch (Throwable t) { Log.w(TAG, "invite", t); }
    }
  }

  /** Pick the highest refresh rate available at the current resolution. */
  private void preferFastestRefresh() {
    try {
      android.view.Display d = getWindowManager().getDefaultDisplay();
      // Only modes at the current physical resolution are candidates, so the resolution stays the
      // same and only the refresh rate changes. Example: with 1080x2400 at 60 and 120 Hz plus
      // 720x1600 at 144 Hz, the 120 Hz mode is picked.
      android.view.Display.Mode cur = d.getMode();
      android.view.Display.Mode best = cur;
      for (android.view.Display.Mode m : d.getSupportedModes()) {
        if (m.getPhysicalWidth() == cur.getPhysicalWidth()
            && m.getPhysicalHeight() == cur.getPhysicalHeight()
            && m.getRefreshRate() > best.getRefreshRate()) best = m;
      }
      android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
      // Because the search starts from cur and needs a strictly higher rate, a tie keeps the
      // current mode.
      lp.preferredDisplayModeId = best.getModeId();
      getWindow().setAttributes(lp);
    } catch (Throwable t) { Log.w(TAG, "refresh", t); }
  }

  // ---- LAN discovery: hold a multicast lock while in the foreground ----
  private WifiManager.MulticastLock multicastLock;

  @Override
  protected void onResume() {
    super.onResume();
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wm != null && multicastLock == null) {
        multicastLock = wm.createMulticastLock("bamba-lan");
        // The lock is not reference counted, so an acquire on every resume and a single release on
        // pause stay balanced.
        multicastLock.setReferenceCounted(false);
      }
      // Acquired in onResume and released in onPause, so multicast reception for LAN discovery is
      // held only while the activity is in the foreground.
      if (multicastLock != null) multicastLock.acquire();
    } catch (Throwable t) { Log.w(TAG, "multicast lock", t); }
  }

  @Override
  protected void onPause() {
    try { if (multicastLock != null && multicastLock.isHeld()) multicastLock.release(); }
    catch (Throwable t) { Log.w(TAG, "multicast unlock", t); }
    super.onPause();
  }

  /** Requests the runtime permissions nearby play needs; the result is passed on via
   *  NetBridge.onNearbyPermission. Returns true if all are already granted. */
  static final int PERMISSION_REQUEST_NEARBY = 4711;

  /**
   * Builds the list by API level: Bluetooth scan, advertise and connect from 31, nearby Wi-Fi
   * devices from 33, and fine location up to 32. After asking for missing permissions it returns
   * false, and the answer arrives later in onRequestPermissionsResult.
   */
  boolean ensureNearbyPermissions() {
    java.util.List<String> need = new java.util.ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {  // Android 12+: split Bluetooth perms
      need.add("android.permission.BLUETOOTH_SCAN");
      need.add("android.permission.BLUETOOTH_ADVERTISE");
      need.add("android.permission.BLUETOOTH_CONNECT");
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {  // Android 13+: Nearby WiFi for discovery
      need.add("android.permission.NEARBY_WIFI_DEVICES");
    }
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {  // older OS: scanning still needs location
      need.add("android.permission.ACCESS_FINE_LOCATION");
    }
    java.util.List<String> missing = new java.util.ArrayList<>();
    for (String perm : need) {
      if (checkSelfPermission(perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) missing.add(perm);
    }
    if (missing.isEmpty()) return true;
    requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_NEARBY);
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != PERMISSION_REQUEST_NEARBY) return;
    // An empty result, as when the request is cancelled, counts as denied; otherwise every
    // permission must be granted.
    boolean ok = grantResults.length > 0;
    for (int r : grantResults) ok &= (r == android.content.pm.PackageManager.PERMISSION_GRANTED);
    NetBridge.onNearbyPermission(ok);
  }

  // ---- static helpers called from native code ----
  static void bmHideShell() { ShellBridge.hide(); }

  static void bmShellStatus(final String t) {
    // Copies sInstance into a local so the lambda keeps a fixed reference even if onDestroy clears
    // the field. The shell call is posted to the UI thread.
    BambaActivity a = sInstance; if (a == null) return;
    a.runOnUiThread(() -> ShellBridge.status(t));
  }

  static void bmOpenShell(final String url, final String token) {
    BambaActivity a = sInstance; if (a == null) return;
    a.runOnUiThread(() -> ShellBridge.open(a, url, token));
  }

  static void bmVibrate(int ms) {
    try {
      Vibrator v = (Vibrator) sInstance.getSystemService(VIBRATOR_SERVICE);
      if (v != null && v.hasVibrator()) {
        // Durations below 1 ms are raised to 1, since createOneShot rejects values that are not
        // positive. With no live activity, the resulting NullPointerException is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(Math.max(1, ms), VibrationEffect.DEFAULT_AMPLITUDE));
        else v.vibrate(ms);
      }
    } catch (Throwable ignored) {}
  }

  /** Native sends an Analytics event as "name" plus "key=value;key=value"; numeric values go in as longs. */
  static void bmLogEvent(String name, String params) {
    try {
      if (sAnalytics == null) return;
      Bundle b = new Bundle();
      // Example: "level=3;mode=duel;bad" stores level as the long 3 and mode as the string "duel".
      // It skips "bad", which has no '=', and any pair that starts with '='.
      if (params != null) for (String kv : params.split(";")) {
        int i = kv.indexOf('=');
        if (i > 0) {
          String k = kv.substring(0, i), v = kv.substring(i + 1);
          // Values that do not parse as a long, decimals included, are stored as strings.
          try { b.putLong(k, Long.parseLong(v)); } catch (NumberFormatException e) { b.putString(k, v); }
        }
      }
      sAnalytics.logEvent(name, b);
    } catch (Throwable t) { Log.w(TAG, "logEvent", t); }
  }

  static void bmSetAnalytics(boolean enabled) {
    try { if (sAnalytics != null) sAnalytics.setAnalyticsCollectionEnabled(enabled); } catch (Throwable t) { Log.w(TAG, "setAnalytics", t); }
  }

  /**
   * Returns "" until the first fetch completes.
   */
  static String bmRemoteConfig() { return sRemoteText; }

  // ---- online play, called from native code ----
  static boolean bmNetSupports(int mode) { return NetBridge.supports(sInstance, mode); }
  /**
   * These helpers forward to NetBridge unchanged, and state and error are read directly from its
   * fields.
   */
  static void bmNetOpen(int role, boolean direct, String json) { NetBridge.open(sInstance, role, direct, json); }
  static void bmNetSend(String json) { NetBridge.send(json); }
  static String bmNetReceive() { return NetBridge.receive(); }
  static String bmNetViewer() { return NetBridge.viewer(); }
  static boolean bmNetDirect() { return NetBridge.direct(); }
  static int bmNetState() { return NetBridge.state; }
  static String bmNetError() { return NetBridge.error; }
  static void bmNetClose() { NetBridge.close(); }
}
