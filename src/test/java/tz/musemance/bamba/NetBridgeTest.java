/*
 * Online play tests through BambaActivity's bm* calls, where the test itself plays the other
 * player on loopback sockets. The server test starts stubs/Relay.java as a separate Java process
 * and joins it with the same code. The direct test holds the link in CONNECTING until the nearby
 * permission result arrives. Every test closes the link afterward so that the next one starts from
 * CLOSED.
 */
package tz.musemance.bamba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tz.musemance.bamba.BambaActivityTest.await;

import android.Manifest;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Online play through the bm* helpers, with the other player played by the test on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetBridgeTest {
  /**
   * In the direct test, all four are reported granted together.
   */
  private static final String[] NEARBY = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
      Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES };

  /**
   * JUnit makes a new test instance for each test, so each test launches its own activity.
   */
  private final BambaActivity activity = Robolectric.buildActivity(BambaActivity.class).setup().get();

  @After
  public void closeLink() { BambaActivity.bmNetClose(); }

  /** Plays the other side of a link: hello, one message each way, then leaves. */
  private static void play(Socket other, boolean direct) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream(), "UTF-8"));
    PrintWriter out = new PrintWriter(other.getOutputStream(), true);
    out.println("{\"player\":\"other\"}");
    await(() -> BambaActivity.bmNetState() == NetBridge.CONNECTED);
    assertEquals("{\"player\":\"other\"}", BambaActivity.bmNetViewer());
    assertEquals(direct, BambaActivity.bmNetDirect());
    // In server mode the relay consumes the code line, so in both modes the first line that
    // arrives here is NetBridge's json hello.
    assertTrue(in.readLine().contains("\"port\""));
    BambaActivity.bmNetSend("{\"move\":1}");
    assertEquals("{\"move\":1}", in.readLine());
    out.println("{\"move\":2}");
    String[] got = new String[1];
    await(() -> (got[0] = BambaActivity.bmNetReceive()) != null);
    assertEquals("{\"move\":2}", got[0]);
    // Only one line was sent, so the queue is empty again.
    assertNull(BambaActivity.bmNetReceive());
    // Closing makes NetBridge's readLine return null, which ends the link as FAILED with this
    // message.
    other.close();
    await(() -> BambaActivity.bmNetState() == NetBridge.FAILED);
    assertEquals("the other player left", BambaActivity.bmNetError());
  }

  @Test
  public void gameThroughTheServer() throws Exception {
    Process relay = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/Relay.java", "0").start();
    try {
      // The relay's first output line is "relay listening on N", and removing every non-digit
      // leaves N.
      String port = new BufferedReader(new InputStreamReader(relay.getInputStream())).readLine().replaceAll("\\D", "");
      BambaActivity.bmNetOpen(0, false, "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"code\":\"4821\"}");
      Socket other = new Socket("127.0.0.1", Integer.parseInt(port));
      // Both sides send 4821 first, so the relay pairs this socket with NetBridge's.
      new PrintWriter(other.getOutputStream(), true).println("4821");
      play(other, false);
    } finally {
      relay.destroy();
    }
  }

  @Test
  public void directGameWaitsForTheNearbyPermissions() throws Exception {
    int port;
    // Opening and closing a socket on port 0 yields a port that is free for the host to listen on.
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    String json = "{\"port\":" + port + "}";
    BambaActivity.bmNetOpen(0, true, json);
    // The worker asks for the permissions on the UI thread, so the test waits until the request
    // shows up.
    await(() -> shadowOf(activity).getLastRequestedPermission() != null);
    assertEquals(BambaActivity.PERMISSION_REQUEST_NEARBY, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(NetBridge.CONNECTING, BambaActivity.bmNetState());
    // Empty results count as denied, so the worker's wait on the permission queue gets false.
    activity.onRequestPermissionsResult(BambaActivity.PERMISSION_REQUEST_NEARBY, new String[0], new int[0]);
    await(() -> BambaActivity.bmNetState() == NetBridge.FAILED);
    assertEquals("the nearby permissions were denied", BambaActivity.bmNetError());

    BambaActivity.bmNetOpen(0, true, json);
    int[] granted = new int[NEARBY.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    // open emptied the permission queue, so only this grant answers the new link.
    activity.onRequestPermissionsResult(BambaActivity.PERMISSION_REQUEST_NEARBY, NEARBY, granted);
    Socket[] other = new Socket[1];
    // The host listens only after the grant, so connecting is retried until it succeeds.
    await(() -> {
      try { other[0] = new Socket("127.0.0.1", port); return true; } catch (IOException e) { return false; }
    });
    play(other[0], true);
  }

  @Test
  public void refusedConnectionAndBadJsonFail() throws Exception {
    int port;
    try (ServerSocket closed = new ServerSocket(0)) { port = closed.getLocalPort(); }
    // Nothing listens on the port any more, so the connection is refused.
    BambaActivity.bmNetOpen(1, false, "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"code\":\"1111\"}");
    await(() -> BambaActivity.bmNetState() == NetBridge.FAILED);
    assertTrue(BambaActivity.bmNetError(), BambaActivity.bmNetError().contains("refused"));
    // open sets CONNECTING at once, so this await waits for the new failure, here from JSON that
    // can't be parsed.
    BambaActivity.bmNetOpen(1, false, "not json");
    await(() -> BambaActivity.bmNetState() == NetBridge.FAILED);
    BambaActivity.bmNetClose();
    assertEquals(NetBridge.CLOSED, BambaActivity.bmNetState());
    assertEquals("", BambaActivity.bmNetError());
    assertTrue(BambaActivity.bmNetSupports(NetBridge.MODE_SERVER));
    // 7 is neither MODE_SERVER nor MODE_DIRECT.
    assertFalse(BambaActivity.bmNetSupports(7));
  }
}
