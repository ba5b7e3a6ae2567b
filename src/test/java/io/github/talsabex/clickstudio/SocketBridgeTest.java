/*
 * Drives the bridge's socket and save ops through Page against sockets the test opens itself at
 * the PRINTER_ADDRESS host. Each test checks one rule that the replies show: which hosts and ports
 * tcp may reach, a port that opens only while another is connected, the one joinable multicast
 * group and the Wi-Fi multicast lock, limits on UDP sends, and how saved files are named and
 * placed in the downloads MediaStore.
 */
package io.github.talsabex.clickstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiManager;

/** The page's socket and save jobs, with the tests' own sockets playing the printers. */
@RunWith(RobolectricTestRunner.class)
public class SocketBridgeTest {
  /** The printers' address on the tests' own network (see stubs/netns/bin/java). */
  private static final String PRINTER = System.getenv("PRINTER_ADDRESS");

  /**
   * Binding also starts listening, so the bridge's connect succeeds before the test calls accept;
   * the caller closes it.
   */
  private static ServerSocket printer(int port) throws Exception {
    ServerSocket server = new ServerSocket();
    server.bind(new InetSocketAddress(PRINTER, port));
    return server;
  }

  /**
   * Data crosses the bridge as Base64 without line breaks, so both helpers use NO_WRAP and UTF-8.
   */
  private static String base64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  private static String text(String base64) {
    return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
  }

  /**
   * A refusal has ok false and an error name. The whole reply is the assertion message, so a
   * failure shows what came back.
   */
  private static void assertRefused(String name, JSONObject reply) throws Exception {
    assertFalse(reply.toString(), reply.getBoolean("ok"));
    assertEquals(name, reply.getString("name"));
  }

  private static JSONObject tcp(Page page, int port) throws Exception {
    return page.call("tcp", "host", PRINTER, "port", port);
  }

  @Test
  public void tcpCarriesBytesBothWaysUntilThePrinterCloses() throws Exception {
    Page page = new Page();
    try (ServerSocket server = printer(8883)) {
      // The open reply arrives before accept, because the connection already waits in the server's
      // backlog.
      JSONObject opened = tcp(page, 8883);
      assertTrue(opened.toString(), opened.getBoolean("ok"));
      int sid = opened.getInt("sid");
      JSONObject info = opened.getJSONObject("info");
      assertEquals(PRINTER, info.getString("remoteAddress"));
      assertEquals(8883, info.getInt("remotePort"));
      try (Socket peer = server.accept()) {
        // The test expects the same address at both ends, and localPort must be the port the
        // server sees as its peer's.
        assertEquals(PRINTER, info.getString("localAddress"));
        assertEquals(peer.getPort(), info.getInt("localPort"));
        assertTrue(page.call("write", "sid", sid, "data", base64("G28")).getBoolean("ok"));
        InputStream in = peer.getInputStream();
        // readNBytes(3) blocks until the three written bytes arrive, so the write has really
        // reached the peer.
        assertEquals("G28", new String(in.readNBytes(3), StandardCharsets.UTF_8));
        peer.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok\n", text(page.event(sid, "data").getString("data")));
        // After shutdown the peer reads end of stream. The peer's close at the end of this block
        // then makes the bridge send the end event.
        assertTrue(page.call("shutdown", "sid", sid).getBoolean("ok"));
        assertEquals(-1, in.read());
      }
      page.event(sid, "end");
      // Once the socket has ended, writing to its sid is refused with NetworkError.
      assertRefused("NetworkError", page.call("write", "sid", sid, "data", base64("M105")));
    }
  }

  @Test
  public void helloClosesSocketsOfAnEarlierPage() throws Exception {
    Page page = new Page();
    try (ServerSocket server = printer(8883)) {
      int sid = tcp(page, 8883).getInt("sid");
      // The bridge treats hello as the start of a new page, so a socket opened before it is closed
      // and its sid no longer writes.
      page.call("hello");
      assertRefused("NetworkError", page.call("write", "sid", sid, "data", base64("M105")));
    }
  }

  @Test
  public void tcpIsAllowedOnlyToPrinterPorts() throws Exception {
    Page page = new Page();
    // A host other than PRINTER and a port off the list get NotAllowedError, unlike the
    // NetworkError for an allowed port with nothing listening.
    assertRefused("NotAllowedError", page.call("tcp", "host", "203.0.113.5", "port", 8883));
    assertRefused("NotAllowedError", tcp(page, 21));
    // Nothing listens on 6000: the port is allowed, the connection refused.
    assertRefused("NetworkError", tcp(page, 6000));
    try (ServerSocket ftps = printer(990);
        ServerSocket data = printer(5000)) {
      // Port 5000 is refused while no connection to 990 is open, allowed while one is, and refused
      // again after that connection closes.
      assertRefused("NotAllowedError", tcp(page, 5000));
      int control = tcp(page, 990).getInt("sid");
      assertTrue(tcp(page, 5000).getBoolean("ok"));
      page.call("close", "sid", control);
      assertRefused("NotAllowedError", tcp(page, 5000));
    }
  }

  @Test
  public void udpDiscoveryHearsTheGroupWhileHoldingTheMulticastLock() throws Exception {
    Page page = new Page();
    ShadowWifiManager wifi =
        shadowOf((WifiManager) page.activity.getSystemService(Context.WIFI_SERVICE));
    JSONObject options = new JSONObject().put("localAddress", "0.0.0.0").put("localPort", 2021);
    JSONObject opened = page.call("udp", "options", options);
    assertTrue(opened.toString(), opened.getBoolean("multicast"));
    // One Wi-Fi multicast lock is held while this socket is open. Closing it at the end must bring
    // the count back to 0.
    assertEquals(1, wifi.getActiveLockCount());
    int sid = opened.getInt("sid");
    assertTrue(page.call("join", "sid", sid, "group", "239.255.255.250").getBoolean("ok"));
    // Only the one listed group may be joined; any other group is NotAllowedError.
    assertRefused("NotAllowedError", page.call("join", "sid", sid, "group", "239.1.2.3"));
    // Port 0 lets the system choose. The udp event must report that chosen port and the PRINTER
    // host as the sender.
    try (DatagramSocket printer = new DatagramSocket(new InetSocketAddress(PRINTER, 0))) {
      byte[] notify = "NOTIFY".getBytes(StandardCharsets.UTF_8);
      printer.send(
          new DatagramPacket(
              notify, notify.length, InetAddress.getByName("239.255.255.250"), 2021));
      JSONObject heard = page.event(sid, "udp");
      assertEquals("NOTIFY", text(heard.getString("data")));
      assertEquals(PRINTER, heard.getString("host"));
      assertEquals(printer.getLocalPort(), heard.getInt("port"));
    }
    page.call("close", "sid", sid);
    assertEquals(0, wifi.getActiveLockCount());
  }

  @Test
  public void connectedUdpSendsOnlyToDiscoveryPorts() throws Exception {
    Page page = new Page();
    // Giving a remote address connects the socket and leaves multicast off; its local address is
    // expected to be PRINTER.
    JSONObject options =
        new JSONObject().put("remoteAddress", PRINTER).put("remotePort", 9);
    JSONObject opened = page.call("udp", "options", options);
    assertFalse(opened.getBoolean("multicast"));
    assertEquals(PRINTER, opened.getJSONObject("info").getString("localAddress"));
    // Connecting to port 9 was accepted, yet a send to it is refused, so the send rule is stricter
    // than the connect rule.
    assertRefused(
        "NotAllowedError",
        page.call(
            "send", "sid", opened.getInt("sid"), "host", PRINTER, "port", 9, "data", base64("x")));
  }

  @Test
  public void saveWritesToDownloadClickStudio() throws Exception {
    Page page = new Page();
    ShadowContentResolver shadow =
        shadowOf(page.activity.getApplicationContext().getContentResolver());
    // The MediaStore that Robolectric plays numbers the inserted rows from 1.
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadow.registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
    JSONObject reply =
        page.call("save", "name", "a/b?.txt", "mime", "text/plain", "data", base64("hi"));
    assertEquals("Download/ClickStudio/a_b_.txt", reply.getString("path"));
    assertEquals("hi", saved.toString(StandardCharsets.UTF_8));
    // The inserted values must carry the given mime type and the relative folder.
    ContentValues values = shadow.getInsertStatements().get(0).getContentValues();
    assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals("Download/ClickStudio", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));

    // The second save inserts row 2, so a stream is registered for that row.
    shadow.registerOutputStream(
        ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 2),
        new ByteArrayOutputStream());
    // An empty name falls back to click-studio-file, and an empty mime to
    // application/octet-stream.
    reply = page.call("save", "name", "", "mime", "", "data", base64("x"));
    assertEquals("Download/ClickStudio/click-studio-file", reply.getString("path"));
    values = shadow.getInsertStatements().get(1).getContentValues();
    assertEquals("application/octet-stream", values.getAsString(MediaStore.Downloads.MIME_TYPE));
  }
}
