/*
 * Online play: links this device with one other player over TCP, directly on the local network
 * or through the game's server, and passes one JSON text a line both ways. The native game's json
 * says where to connect ({"host", "port", "code"}); each side first sends that json as its hello.
 * Connecting and reading run on a thread of their own; the native game polls state, error and
 * receive().
 */
package tz.musemance.bamba;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Links two players for online play, directly or through the game's server. */
final class NetBridge {
  static final int CLOSED = 0, CONNECTING = 1, CONNECTED = 2, FAILED = 3;
  static final int MODE_SERVER = 0, MODE_DIRECT = 1;
  static final int ROLE_HOST = 0;

  static volatile int state = CLOSED;
  /** Why the link failed; "" otherwise. */
  static volatile String error = "";
  private static volatile String viewer = "";
  private static volatile boolean direct;
  private static final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
  private static final BlockingQueue<Boolean> permission = new LinkedBlockingQueue<>();
  private static Socket socket;
  private static ServerSocket listener;
  private static PrintWriter out;
  private static Thread worker;
  /** Counts the links, so that the thread of a closed link changes nothing. */
  private static int link;
  private NetBridge() {}

  static boolean supports(Context c, int mode) {
    if (c == null) return false;
    if (mode == MODE_SERVER) {
      NetworkInfo n = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      return n != null && n.isConnected();
    }
    return mode == MODE_DIRECT && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
  }

  static synchronized void open(BambaActivity a, int role, boolean viaDirect, String json) {
    close();
    state = CONNECTING;
    direct = viaDirect;
    permission.clear();
    int me = link;
    worker = new Thread(() -> run(me, a, role, viaDirect, json), "bamba-net");
    worker.start();
  }

  private static void run(int me, BambaActivity a, int role, boolean viaDirect, String json) {
    try {
      JSONObject where = new JSONObject(json);
      Socket s;
      if (viaDirect) {
        // The answer comes at once when every permission is granted, else through
        // onRequestPermissionsResult.
        a.runOnUiThread(() -> { if (a.ensureNearbyPermissions()) onNearbyPermission(true); });
        if (!permission.take()) throw new IOException("the nearby permissions were denied");
      }
      if (viaDirect && role == ROLE_HOST) {
        ServerSocket ss = new ServerSocket(where.getInt("port"));
        synchronized (NetBridge.class) {
          if (me != link) { ss.close(); return; }
          listener = ss;
        }
        s = ss.accept();
      } else {
        s = new Socket(where.getString("host"), where.getInt("port"));
      }
      PrintWriter w = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
      synchronized (NetBridge.class) {
        if (me != link) { s.close(); return; }
        socket = s;
        out = w;
      }
      if (!viaDirect) w.println(where.getString("code"));
      w.println(json);
      BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String line = r.readLine();
      synchronized (NetBridge.class) {
        if (me != link) return;
        if (line != null) { viewer = line; state = CONNECTED; }
      }
      while (line != null && (line = r.readLine()) != null) inbox.add(line);
      throw new IOException("the other player left");
    } catch (Exception e) {
      synchronized (NetBridge.class) {
        if (me != link) return;
        error = e.getMessage() != null ? e.getMessage() : e.toString();
        state = FAILED;
        shut();
      }
    }
  }

  static void onNearbyPermission(boolean granted) {
    permission.add(granted);
  }

  static synchronized void send(String json) {
    if (out != null) out.println(json);
  }

  /** The next line that arrived, or null when none waits. */
  static String receive() {
    return inbox.poll();
  }

  /** The other side's hello; "" until it arrives. */
  static String viewer() {
    return viewer;
  }

  static boolean direct() {
    return direct && state == CONNECTED;
  }

  static synchronized void close() {
    link++;
    if (worker != null) worker.interrupt();
    shut();
    state = CLOSED;
    error = "";
    viewer = "";
    inbox.clear();
  }

  private static void shut() {
    try { if (socket != null) socket.close(); } catch (IOException ignored) {}
    try { if (listener != null) listener.close(); } catch (IOException ignored) {}
    socket = null;
    listener = null;
    out = null;
  }
}
