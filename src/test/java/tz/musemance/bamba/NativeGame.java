/* Test stand-in for the native game: records the calls BambaActivity makes into native code. */
package tz.musemance.bamba;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(BambaActivity.class)
public class NativeGame extends ShadowActivity {
  static final List<String> calls = new CopyOnWriteArrayList<>();

  @Implementation
  protected static void nativeShellCommand(String data) { calls.add(data); }

  @Implementation
  protected static void nativeSetInsets(int l, int t, int r, int b) { calls.add("insets " + l + " " + t + " " + r + " " + b); }
}
