/*
 * Stand-in for the game's server, which can't be had here. It pairs two connections that send the
 * same code as their first line and passes lines between them until one side closes.
 * Run: java stubs/Relay.java PORT   (port 0 takes a free one; the port it listens on is printed)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Relay {
  private record Peer(Socket socket, CompletableFuture<Socket> partner) {}

  /** Each code's first connection, waiting for the second. */
  private static final Map<String, Peer> waiting = new HashMap<>();

  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
    System.out.println("relay listening on " + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> serve(s)).start();
    }
  }

  private static void serve(Socket s) {
    Peer me = new Peer(s, new CompletableFuture<>());
    Socket partner = null;
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      String code = in.readLine();
      if (code == null) return;
      synchronized (waiting) {
        Peer first = waiting.remove(code);
        if (first == null) {
          waiting.put(code, me);
        } else {
          first.partner().complete(s);
          me.partner().complete(first.socket());
        }
      }
      partner = me.partner().get();
      PrintWriter out = new PrintWriter(new OutputStreamWriter(partner.getOutputStream(), StandardCharsets.UTF_8), true);
      for (String line; (line = in.readLine()) != null; ) out.println(line);
    } catch (Exception ignored) {
    } finally {
      try { s.close(); if (partner != null) partner.close(); } catch (Exception ignored) {}
    }
  }
}
