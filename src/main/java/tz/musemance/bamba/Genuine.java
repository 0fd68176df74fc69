/*
 * Decides whether the installed APK is signed with one fixed certificate and has one fixed package
 * name, and caches the answer for the life of the process. It hashes each signing certificate with
 * SHA-256, compares the uppercase hex to a stored value, and treats any exception as no match.
 */
package tz.musemance.bamba;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

/** Checks the APK was signed with the release key and carries the expected package name. */
final class Genuine {
  /**
   * Digests are rendered as two uppercase hex digits per byte, so this value must be uppercase
   * with no separators.
   */
  private static final String RELEASE =
      "3DE74CDD8F3556B9B79C507AE6C4914AA42879299DE5AB6EF5028FC21EC0CAA2";

  /**
   * Null means the check has not run yet.
   */
  private static Boolean cached;
  private Genuine() {}

  /** True only for the expected package signed with the release certificate. */
  static boolean check(Context c) {
    if (cached != null) return cached;
    boolean ok = false;
    try {
      Signature[] sigs;
      // From API 28 the signers come from signingInfo; older versions read the signatures array.
      if (android.os.Build.VERSION.SDK_INT >= 28) {
        PackageInfo pi = c.getPackageManager().getPackageInfo(
            c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        sigs = pi.signingInfo.getApkContentsSigners();
      } else {
        sigs = c.getPackageManager().getPackageInfo(
            c.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      }
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (Signature s : sigs) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest(s.toByteArray()))
          hex.append(String.format("%02X", b));
        if (RELEASE.equals(hex.toString())) ok = true;
      }
      // A matching certificate is not enough on its own, because the package name must also equal
      // the fixed name.
      if (ok && !"tz.focusplay.bamba".equals(c.getPackageName())) ok = false;
    } catch (Throwable t) { Log.w("BAMBA", "genuine", t); }
    // The result is cached whatever it is, including false after an exception.
    cached = ok;
    return ok;
  }
}
