/*
 * Receives JSON string messages from the main frame of a WebView page, runs each request off the
 * main thread, and answers with a JSON reply carrying the request's id. Requests can do several
 * things: open TCP or UDP sockets to private IPv4 hosts on a fixed set of ports, write to or close
 * them, join a fixed multicast group, hand over a pending model import, or save a file into
 * Downloads. Each open socket is an Entry held in the sockets map under a numeric sid. Requests
 * naming a live sid run on that entry's single-thread writer, and reader threads push data events
 * back to the page. Every reply and event is posted through the main looper, and every teardown
 * ends in release, which removes the entry once, adjusts shared counters and the multicast lock,
 * and stops the writer.
 */
package io.github.talsabex.clickstudio;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** 웹 페이지의 소켓 요청을 검증하고 Android 소켓 API로 처리한다. */
final class SocketBridge implements WebViewCompat.WebMessageListener {
  private static final Pattern IPV4 =
      Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
  /**
   * The only multicast group that send, join and leave accept.
   */
  private static final String GROUP = "239.255.255.250";
  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Runs requests that have no live socket and the long-lived reader loops, so a blocking read
   * never holds up request handling.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool();
  /**
   * Concurrent because the WebView callback, writer threads and reader threads all read or remove
   * entries.
   */
  private final Map<Integer, Entry> sockets = new ConcurrentHashMap<>();
  /**
   * Counts open TCP connections to port 990 per host; while a host's count is above zero, allowTcp
   * also admits that host on any port from 1024 up.
   */
  private final Map<String, Integer> ftpsOpen = new ConcurrentHashMap<>();
  /**
   * Sids start at 1, so the -1 default used in lookups never finds an entry.
   */
  private final AtomicInteger nextSid = new AtomicInteger(1);
  /**
   * Created on first use and shared by all multicast sockets; it is reference counted, so each
   * bound multicast socket acquires once and releases once.
   */
  private WifiManager.MulticastLock multicastLock;

  SocketBridge(Context context) {
    // Keeps the application context so the bridge holds no activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Any failure yields "?", so the hello reply always carries a version field.
   */
  static String appVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception ignored) {
      return "?";
    }
  }

  @Override
  public void onPostMessage(
      WebView view,
      WebMessageCompat message,
      Uri source,
      boolean mainFrame,
      JavaScriptReplyProxy reply) {
    // Subframes, non-string messages and null payloads are dropped without any reply.
    if (!mainFrame
        || message.getType() != WebMessageCompat.TYPE_STRING
        || message.getData() == null) return;
    JSONObject request;
    try {
      request = new JSONObject(message.getData());
    } catch (JSONException ignored) {
      return;
    }
    // A request whose sid names an open entry is queued on that entry's writer, keeping its
    // operations in arrival order. If release has already shut that writer down, execute throws
    // and the task falls back to the shared pool, where handle finds no entry.
    Entry entry = sockets.get(request.optInt("sid", -1));
    Runnable task = () -> handle(request, reply);
    if (entry != null) {
      try {
        entry.writer.execute(task);
        return;
      } catch (RejectedExecutionException ignored) {
      }
    }
    pool.execute(task);
  }

  private void handle(JSONObject request, JavaScriptReplyProxy reply) {
    int id = request.optInt("id");
    String op = request.optString("op");
    // Looked up again because the entry may have been released between queueing and running.
    Entry entry = sockets.get(request.optInt("sid", -1));
    try {
      switch (op) {
        case "hello" -> {
          // A new hello closes every socket left from an earlier page session before reporting the
          // version.
          closeAll();
          reply(reply, id, ok().put("version", appVersion(context)));
        }
        case "tcp" -> openTcp(request, reply, id);
        case "write" -> {
          if (entry == null || entry.tcp == null || entry.closed) {
            fail(reply, id, "NetworkError", "프린터와의 연결이 이미 닫혔습니다.");
          } else {
            byte[] bytes = Base64.decode(request.optString("data"), Base64.NO_WRAP);
            try {
              OutputStream out = entry.tcp.getOutputStream();
              out.write(bytes);
              out.flush();
            } catch (IOException ignored) {
              fail(reply, id, "NetworkError", "프린터로 데이터를 보내지 못했습니다.");
              return;
            }
            reply(reply, id, ok());
          }
        }
        case "shutdown" -> {
          // Half-closes only the sending side, so the reader thread still receives the peer's
          // remaining data and its end of stream.
          if (entry != null && entry.tcp != null)
            try {
              entry.tcp.shutdownOutput();
            } catch (IOException ignored) {
            }
          reply(reply, id, ok());
        }
        case "close" -> {
          if (entry != null) close(entry);
          reply(reply, id, ok());
        }
        case "udp" -> openUdp(request.optJSONObject("options"), reply, id);
        case "send" -> {
          String host = request.optString("host");
          int port = request.optInt("port");
          // Target and port are rechecked on every datagram: the host must be the group or a
          // private IPv4 address, and the port 2021 or 1990.
          if (entry == null
              || entry.udp == null
              || (!GROUP.equals(host) && !privateIPv4(host))
              || (port != 2021 && port != 1990)) {
            fail(reply, id, "NotAllowedError", "이 UDP 사용은 프린터 검색에 쓰지 않습니다.");
            return;
          }
          byte[] bytes = Base64.decode(request.optString("data"), Base64.NO_WRAP);
          entry.udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
          reply(reply, id, ok());
        }
        case "join", "leave" -> {
          // Only sockets opened with a localPort are MulticastSocket instances, so a connected
          // unicast socket is refused here.
          if (!(entry != null && entry.udp instanceof MulticastSocket s)
              || !GROUP.equals(request.optString("group"))) {
            fail(reply, id, "NotAllowedError", "멀티캐스트 그룹을 사용할 수 없습니다.");
            return;
          }
          if (op.equals("join")) s.joinGroup(InetAddress.getByName(GROUP));
          else s.leaveGroup(InetAddress.getByName(GROUP));
          reply(reply, id, ok());
        }
        case "takeImport" -> {
          // When nothing is pending the reply is a bare ok with no name or data.
          ModelImport.Pending imported = ModelImport.take();
          JSONObject response = ok();
          if (imported != null) {
            response.put("name", imported.name);
            response.put("data", Base64.encodeToString(imported.data, Base64.NO_WRAP));
          }
          reply(reply, id, response);
        }
        case "save" -> {
          String path =
              save(
                  request.optString("name"),
                  request.optString("mime"),
                  Base64.decode(request.optString("data"), Base64.NO_WRAP));
          reply(reply, id, ok().put("path", path));
        }
        default -> fail(reply, id, "NotSupportedError", "지원하지 않는 요청입니다.");
      }
    } catch (Exception e) {
      // Any other exception, such as bad Base64 or a failed name lookup, ends as a NetworkError
      // reply with its message or a fixed fallback text.
      fail(
          reply,
          id,
          "NetworkError",
          e.getMessage() == null ? "연결하지 못했습니다." : e.getMessage());
    }
  }

  private void openTcp(JSONObject request, JavaScriptReplyProxy reply, int id)
      throws JSONException {
    String host = request.optString("host");
    int port = request.optInt("port");
    // Host and port are checked before any socket is created.
    if (!allowTcp(host, port)) {
      fail(reply, id, "NotAllowedError", "이 주소·포트는 프린터 연결에 쓰지 않습니다.");
      return;
    }
    Socket socket = new Socket();
    try {
      socket.setTcpNoDelay(request.optBoolean("noDelay"));
      socket.setKeepAlive(true);
      // Connect gives up after ten seconds.
      socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 10_000);
    } catch (IOException ignored) {
      // Closes the unconnected socket so it does not stay open.
      quiet(socket);
      fail(reply, id, "NetworkError", "이 주소의 프린터에 연결하지 못했습니다.");
      return;
    }
    // Host and port are stored so release can decrement the per-host counter for this connection.
    Entry entry = new Entry(nextSid.getAndIncrement(), reply, socket, null, host, port);
    sockets.put(entry.sid, entry);
    if (port == 990) ftpsOpen.merge(host, 1, Integer::sum);
    JSONObject info =
        new JSONObject()
            .put("localAddress", socket.getLocalAddress().getHostAddress())
            .put("localPort", socket.getLocalPort())
            .put("remoteAddress", host)
            .put("remotePort", port);
    // The sid reply is queued on the main handler before the reader starts, so the page learns the
    // sid before any data event for it.
    reply(reply, id, ok().put("sid", entry.sid).put("info", info));
    pool.execute(
        () -> {
          // Each read of up to 64 KiB becomes one Base64 data event; read returning -1 ends the
          // loop and sends end.
          byte[] buffer = new byte[64 * 1024];
          try {
            InputStream in = socket.getInputStream();
            for (int count; (count = in.read(buffer)) >= 0; ) {
              if (count == 0) continue;
              event(
                  entry,
                  new JSONObject()
                      .put("ev", "data")
                      .put("data", Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP)));
            }
            event(entry, new JSONObject().put("ev", "end"));
          } catch (Exception ignored) {
            // An exception caused by a deliberate close is not reported as an error.
            if (!entry.closed)
              try {
                event(
                    entry,
                    new JSONObject().put("ev", "error").put("message", "프린터와의 연결이 끊겼습니다."));
              } catch (JSONException ignoredJson) {
              }
          } finally {
            // Runs on every exit path, whether the peer closed, an error occurred or close was
            // called.
            release(entry);
          }
        });
  }

  private void openUdp(JSONObject options, JavaScriptReplyProxy reply, int id) throws Exception {
    // A missing options object takes the unicast branch, where the empty remote address is
    // refused.
    if (options == null) options = new JSONObject();
    JSONObject info = new JSONObject();
    DatagramSocket socket;
    boolean multicast;
    if (options.has("localPort")) {
      int port = options.optInt("localPort");
      // Binding is allowed only on the wildcard address and ports 2021 or 1990.
      if (!"0.0.0.0".equals(options.optString("localAddress")) || (port != 2021 && port != 1990)) {
        fail(reply, id, "NotAllowedError", "이 UDP 사용은 프린터 검색에 쓰지 않습니다.");
        return;
      }
      // Created unbound so reuse-address can be set before bind, letting another socket share the
      // port.
      MulticastSocket group = new MulticastSocket(null);
      socket = group;
      multicast = true;
      try {
        group.setReuseAddress(true);
        group.bind(new InetSocketAddress(port));
      } catch (IOException e) {
        quiet(group);
        // Rethrown so handle reports it as NetworkError.
        throw e;
      }
      info.put("localAddress", "0.0.0.0").put("localPort", port);
      // Acquired only after a successful bind; release drops it when this entry is removed.
      holdMulticast(true);
    } else {
      String host = options.optString("remoteAddress");
      int port = options.optInt("remotePort");
      // Unicast sockets may also target port 9.
      if (!privateIPv4(host) || (port != 9 && port != 2021 && port != 1990)) {
        fail(reply, id, "NotAllowedError", "이 UDP 사용은 프린터 검색에 쓰지 않습니다.");
        return;
      }
      socket = new DatagramSocket();
      // After connecting, a send request to a different address throws inside send and comes back
      // as NetworkError.
      socket.connect(InetAddress.getByName(host), port);
      info.put("localAddress", socket.getLocalAddress().getHostAddress())
          .put("localPort", socket.getLocalPort())
          .put("remoteAddress", host)
          .put("remotePort", port);
      multicast = false;
    }
    // UDP entries carry no host and port 0, so release never touches the counter for them.
    Entry entry = new Entry(nextSid.getAndIncrement(), reply, null, socket, null, 0);
    sockets.put(entry.sid, entry);
    reply(reply, id, ok().put("sid", entry.sid).put("multicast", multicast).put("info", info));
    // Only multicast sockets get a receive loop; connected unicast sockets are send-only here.
    if (multicast)
      pool.execute(
          () -> {
            // One buffer is reused because each packet is encoded before the next receive;
            // datagrams longer than 8192 bytes are cut off.
            byte[] buffer = new byte[8192];
            try {
              // Closing the socket makes receive throw, which ends the loop through the catch.
              while (!entry.closed) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                event(
                    entry,
                    new JSONObject()
                        .put("ev", "udp")
                        .put(
                            "data",
                            Base64.encodeToString(
                                packet.getData(), 0, packet.getLength(), Base64.NO_WRAP))
                        .put("host", packet.getAddress().getHostAddress())
                        .put("port", packet.getPort()));
              }
            } catch (Exception ignored) {
              // 소켓이 닫히면 수신이 끝난다.
            } finally {
              release(entry);
            }
          });
  }

  /** 멀티캐스트 수신 동안 Wi-Fi 멀티캐스트 잠금을 잡거나 놓는다. */
  private synchronized void holdMulticast(boolean hold) {
    WifiManager wifi =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // Without a Wi-Fi service no lock is taken or released.
    if (wifi == null) return;
    if (multicastLock == null) {
      multicastLock = wifi.createMulticastLock("click-studio-ssdp");
      multicastLock.setReferenceCounted(true);
    }
    // Release is guarded by isHeld so an unmatched release does not throw once the count reaches
    // zero.
    if (hold) multicastLock.acquire();
    else if (multicastLock.isHeld()) multicastLock.release();
  }

  /** 받은 파일을 Download/ClickStudio 폴더에 저장한다. */
  private String save(String requestedName, String mime, byte[] data) throws IOException {
    // Each path or reserved character becomes an underscore, so "a/b:c.txt" is stored as
    // "a_b_c.txt" with no folder separator.
    String name = requestedName.replaceAll("[\\\\/:*?\"<>|]", "_");
    if (name.isEmpty()) name = "click-studio-file";
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, name);
    // An empty MIME type falls back to generic binary.
    values.put(MediaStore.Downloads.MIME_TYPE, mime.isEmpty() ? "application/octet-stream" : mime);
    values.put(
        MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ClickStudio");
    Uri uri =
        context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    // A null URI means the provider refused the insert; handle reports it as NetworkError.
    if (uri == null) throw new IOException("Download 폴더에 저장하지 못했습니다.");
    try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
      if (out == null) throw new IOException("Download 폴더에 저장하지 못했습니다.");
      out.write(data);
    }
    // Built from the sanitized name, not read back from the provider.
    return Environment.DIRECTORY_DOWNLOADS + "/ClickStudio/" + name;
  }

  private boolean allowTcp(String host, int port) {
    if (!privateIPv4(host) || port < 1 || port > 65535) return false;
    if (port == 8883 || port == 990 || port == 6000) return true;
    return port >= 1024 && ftpsOpen.getOrDefault(host, 0) > 0;
  }

  static boolean privateIPv4(String host) {
    Matcher m = IPV4.matcher(host == null ? "" : host);
    if (!m.matches()) return false;
    int[] part = new int[4];
    for (int i = 0; i < 4; i++) {
      // At most three digits, so parseInt cannot overflow; parts above 255 are rejected.
      part[i] = Integer.parseInt(m.group(i + 1));
      if (part[i] > 255) return false;
    }
    return part[0] == 10
        || (part[0] == 192 && part[1] == 168)
        || (part[0] == 172 && part[1] >= 16 && part[1] <= 31);
  }

  private void close(Entry entry) {
    if (entry.closed) return;
    // Set before the sockets close, so the reader thread sees it and skips the error event.
    entry.closed = true;
    quiet(entry.tcp);
    quiet(entry.udp);
    release(entry);
  }

  private void release(Entry entry) {
    // A second caller gets null from remove and returns, so counter and lock changes happen once
    // even when close and a reader race.
    if (sockets.remove(entry.sid) == null) return;
    entry.closed = true;
    if (entry.tcp != null && entry.port == 990)
      ftpsOpen.computeIfPresent(entry.host, (k, v) -> v > 1 ? v - 1 : null);
    if (entry.udp instanceof MulticastSocket) holdMulticast(false);
    quiet(entry.tcp);
    quiet(entry.udp);
    // Stops new tasks, sending later requests for this sid to the shared pool; already queued
    // tasks still run.
    entry.writer.shutdown();
  }

  void closeAll() {
    // Iterating a ConcurrentHashMap tolerates entries being removed during the loop.
    for (Entry entry : sockets.values()) close(entry);
  }

  private static void quiet(Closeable closeable) {
    if (closeable != null)
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
  }

  private static JSONObject ok() throws JSONException {
    return new JSONObject().put("ok", true);
  }

  private void fail(JavaScriptReplyProxy reply, int id, String name, String message) {
    try {
      reply(
          reply,
          id,
          new JSONObject().put("ok", false).put("name", name).put("error", message));
    } catch (JSONException ignored) {
    }
  }

  private void reply(JavaScriptReplyProxy reply, int id, JSONObject value)
      throws JSONException {
    // The id lets the page match this reply to its request.
    post(reply, value.put("id", id).toString());
  }

  private void event(Entry entry, JSONObject value) throws JSONException {
    // Events carry the sid instead of an id, since no request asked for them.
    post(entry.reply, value.put("sid", entry.sid).toString());
  }

  private void post(JavaScriptReplyProxy reply, String text) {
    // postMessage runs on the main thread, and the handler keeps replies and events from one
    // thread in the order posted.
    main.post(
        () -> {
          try {
            reply.postMessage(text);
          } catch (Exception ignored) {
            // 페이지가 이미 사라진 뒤의 이벤트는 버린다.
          }
        });
  }

  /** 열린 소켓 하나와 그 요청을 순서대로 처리하는 쓰기 스레드. */
  private static final class Entry {
    final int sid;
    final JavaScriptReplyProxy reply;
    /**
     * One thread per entry, so requests for the same socket never run at the same time.
     */
    final ExecutorService writer = Executors.newSingleThreadExecutor();
    final Socket tcp;
    final DatagramSocket udp;
    final String host;
    final int port;
    /**
     * Volatile so reader threads see a close made on another thread.
     */
    volatile boolean closed;

    Entry(
        int sid,
        JavaScriptReplyProxy reply,
        Socket tcp,
        DatagramSocket udp,
        String host,
        int port) {
      this.sid = sid;
      this.reply = reply;
      this.tcp = tcp;
      this.udp = udp;
      this.host = host;
      this.port = port;
    }
  }
}
