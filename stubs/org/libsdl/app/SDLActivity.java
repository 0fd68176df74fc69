/*
 * Stand-in for SDL2's SDLActivity, the host of the native game, which can't be had here. It only
 * loads the libraries getLibraries() names, and logs each one that is missing and goes on.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {

  protected String[] getLibraries() {
    return new String[] { "SDL2", "main" };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (String lib : getLibraries()) {
      try {
        System.loadLibrary(lib);
      } catch (Throwable t) {
        Log.w("SDL", "library " + lib + " not loaded: " + t);
      }
    }
  }
}
