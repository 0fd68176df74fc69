/*
 * Robolectric tests that launch BambaActivity, drive it through its static bm* entry points and
 * check the outcome through Robolectric shadows and the native calls that NativeGame records.
 * Those calls go into a static list shared by every test, so it is emptied before each one. await
 * lets work posted to the main looper run, such as remote config listeners, while a test waits on
 * another thread.
 */
package tz.musemance.bamba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BambaActivityTest {

  /**
   * Without this, checks such as the last recorded call could see calls left over from an earlier
   * test.
   */
  @Before
  public void clearNativeCalls() { NativeGame.calls.clear(); }

  /** Runs the main looper until done holds, for up to ten seconds. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Each round idles the main looper and then sleeps 10 ms, so the check fails when i reaches
    // 1000, about 1000 × 10 ms.
    for (int i = 0; !done.getAsBoolean(); i++) {
      assertTrue("timed out", i < 1000);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /**
   * setup() drives the activity through create, start and resume, so the returned activity is in
   * front.
   */
  static BambaActivity launch() {
    return Robolectric.buildActivity(BambaActivity.class).setup().get();
  }

  @Test
  public void startsFromTheLauncher() {
    Context c = RuntimeEnvironment.getApplication();
    Intent launcher = c.getPackageManager().getLaunchIntentForPackage("tz.focusplay.bamba");
    assertEquals(BambaActivity.class.getName(), launcher.getComponent().getClassName());
    Robolectric.buildActivity(BambaActivity.class, launcher).setup();
    assertEquals("BAMBA halisi: studio.example/bamba", ShadowToast.getTextOfLatestToast());
    // This holds only while the resources define google_app_id, which FirebaseApp.initializeApp
    // looks for.
    assertTrue(BambaActivity.firebaseReady());
  }

  @Test
  public void picksTheFastestModeAtTheCurrentResolution() {
    Display.Mode cur = ShadowDisplay.getDefaultDisplay().getMode();
    int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight(), id = cur.getModeId();
    // Two modes share the current size, at 120 and 90 Hz, and a rotated one runs at 144 Hz. The
    // expected pick is id + 1, so the 144 Hz mode is passed over because its size differs.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, cur,
        new Display.Mode(id + 1, w, h, 120f), new Display.Mode(id + 2, w, h, 90f), new Display.Mode(id + 3, h, w, 144f));
    assertEquals(id + 1, launch().getWindow().getAttributes().preferredDisplayModeId);
    // The only other mode matches the current refresh rate, so the current mode id is kept.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, cur, new Display.Mode(id + 1, w, h, cur.getRefreshRate()));
    assertEquals(id, launch().getWindow().getAttributes().preferredDisplayModeId);
  }

  @Test
  public void insetsReachNativeWithTheLargerBottom() {
    BambaActivity a = launch();
    // The cutout gives top 80 and bottom 20, and the gesture insets give bottom 48. The native
    // side gets top 80 and the larger bottom, 48.
    a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 20), null, null, null, null))
        .setInsets(WindowInsets.Type.systemGestures(), Insets.of(0, 0, 0, 48)).build());
    assertEquals("insets 0 80 0 48", NativeGame.calls.get(NativeGame.calls.size() - 1));
  }

  @Test
  public void shellAndInviteLinks() throws Exception {
    // The activity starts from a challenge link before any shell is open, so the fragment waits.
    // The first open then swaps the page's "#old" for "#challenge?id=abc123".
    ActivityController<BambaActivity> c = Robolectric.buildActivity(BambaActivity.class, view("https://studio.example/c/abc123")).setup();
    BambaActivity.bmOpenShell("https://shell.example/home#old", "tok");
    shadowOf(Looper.getMainLooper()).idle();
    ViewGroup content = c.get().findViewById(android.R.id.content);
    // The shell's WebView is the last child of content, because open adds it there and brings it
    // to the front.
    WebView shell = (WebView) content.getChildAt(content.getChildCount() - 1);
    ShadowWebView web = shadowOf(shell);
    assertEquals("https://shell.example/home#challenge?id=abc123", web.getLastLoadedUrl());
    assertEquals("Bearer tok", web.getLastAdditionalHttpHeaders().get("Authorization"));
    // Now the shell has a url, so a new link reloads it at once, and a path under /bamba/ is
    // accepted too.
    c.newIntent(view("https://studio.example/bamba/c/XYZ7890"));
    assertEquals("https://shell.example/home#challenge?id=XYZ7890", web.getLastLoadedUrl());
    // Ids of 5 and 13 characters leave the loaded url as it was, while the 6- and 7-character ids
    // above were taken.
    c.newIntent(view("https://studio.example/c/abc12"));
    c.newIntent(view("https://studio.example/c/abcdefghijklm"));
    assertEquals("https://shell.example/home#challenge?id=XYZ7890", web.getLastLoadedUrl());
    c.newIntent(view("bamba://join/1234"));
    assertTrue(NativeGame.calls.contains("friend:join:internet:1234"));

    // The text goes through JSONObject.quote, so its double quotes come out escaped and the
    // apostrophe stays as it is.
    BambaActivity.bmShellStatus("it's \"on\"");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.bmStatus&&bmStatus(\"it's \\\"on\\\"\")", web.getLastEvaluatedJavascript());
    BambaActivity.bmHideShell();
    assertEquals(View.GONE, shell.getVisibility());
    // The interface object is of an anonymous class, so its command method is reached by
    // reflection. Its data goes to nativeShellCommand, which records it.
    Object page = web.getJavascriptInterface("bamba");
    page.getClass().getMethod("command", String.class).invoke(page, "menu:play");
    assertTrue(NativeGame.calls.contains("menu:play"));
  }

  static Intent view(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }

  @Test
  public void analyticsEventsWhileCollectionIsOn() {
    launch();
    BambaActivity.bmSetAnalytics(true);
    // "bad" has no '=' and "=x" has an empty key, so both are dropped. level=3 is logged without
    // quotes, while mode and ratio are logged as quoted text, with keys in sorted order.
    BambaActivity.bmLogEvent("level_up", "level=3;mode=duel;bad;=x;ratio=1.5");
    BambaActivity.bmSetAnalytics(false);
    // Collection is off by now, so this event leaves no log and the count stays at 1.
    BambaActivity.bmLogEvent("quiet", "a=1");
    assertEquals(1, ShadowLog.getLogsForTag("FA").size());
    assertEquals("level_up level=3 mode=\"duel\" ratio=\"1.5\"", ShadowLog.getLogsForTag("FA").get(0).msg);
  }

  @Test
  public void remoteConfigAfterTheFirstFetch() throws Exception {
    File served = File.createTempFile("remote", ".properties");
    Files.writeString(served.toPath(), "b=x\na=1\n");
    System.setProperty("firebase.remoteconfig", served.getPath());
    // Before the first fetch has completed, the active config is empty.
    assertEquals("", BambaActivity.bmRemoteConfig());
    launch();
    // The fetch runs off the main thread and reports back through the main looper, hence the
    // polling.
    await(() -> !BambaActivity.bmRemoteConfig().isEmpty());
    // The keys come back sorted, a before b, each line ending in a newline.
    assertEquals("a=1\nb=x\n", BambaActivity.bmRemoteConfig());
  }

  @Test
  public void multicastLockHeldWhileInFront() {
    ActivityController<BambaActivity> c = Robolectric.buildActivity(BambaActivity.class).setup();
    // The field is private, so the lock is read by reflection.
    WifiManager.MulticastLock lock = ReflectionHelpers.getField(c.get(), "multicastLock");
    assertTrue(lock.isHeld());
    c.pause();
    assertFalse(lock.isHeld());
    c.resume();
    assertTrue(lock.isHeld());
  }

  @Test
  public void vibratesOnlyWithALiveActivity() {
    ActivityController<BambaActivity> c = Robolectric.buildActivity(BambaActivity.class).setup();
    Vibrator v = c.get().getSystemService(Vibrator.class);
    // A zero duration still vibrates, for 1 ms.
    BambaActivity.bmVibrate(0);
    assertTrue(shadowOf(v).isVibrating());
    assertEquals(1, shadowOf(v).getMilliseconds());
    c.pause().stop().destroy();
    // After destroy the 40 ms request does nothing, so the last duration stays at 1.
    BambaActivity.bmVibrate(40);
    assertEquals(1, shadowOf(v).getMilliseconds());
  }

  @Test
  public void teardownEndsTheProcessUnlessTheConfigurationChanges() {
    // The record of killed processes is global, so it is cleared before the check.
    ShadowProcess.clearKilledProcesses();
    ActivityController<BambaActivity> c = Robolectric.buildActivity(BambaActivity.class).setup();
    // recreate is a configuration change, so the process lives and sInstance moves to the new
    // activity.
    c.recreate();
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    assertSame(c.get(), BambaActivity.sInstance);
    // A real teardown ends the process and clears sInstance.
    c.pause().stop().destroy();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    assertNull(BambaActivity.sInstance);
  }
}
