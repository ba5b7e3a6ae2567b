/*
 * Plays the web page in tests. It starts MainActivity with a chosen intent, hands text to the
 * activity's bridge as the WebView would, and acts as the reply proxy that collects what the
 * bridge posts back. call numbers each request and waits for the reply with that id, while event
 * waits for a socket event. Replies queued on the main looper arrive only while await or unclaimed
 * drives that looper.
 */
package io.github.talsabex.clickstudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Plays the web page: starts MainActivity, posts requests to its bridge, collects the replies. */
final class Page extends JavaScriptReplyProxy {
  final MainActivity activity;
  private final List<JSONObject> received = new ArrayList<>();
  /**
   * Counts from 1 for each Page, so a test's first call always carries id 1.
   */
  private int nextId = 1;

  Page() {
    this(new Intent(Intent.ACTION_MAIN));
  }

  Page(Intent intent) {
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  /** Posts text the way the WebView hands it over. */
  void post(String text, boolean mainFrame) {
    activity.bridge.onPostMessage(
        null, new WebMessageCompat(text), Uri.parse(MainActivity.APP_URL), mainFrame, this);
  }

  /** Sends op with the given keys and values under a new id and waits for its reply. */
  JSONObject call(String op, Object... keysAndValues) throws JSONException {
    // keysAndValues must come in key and value pairs; an odd count makes the last key read past
    // the array end.
    JSONObject request = new JSONObject().put("id", nextId++).put("op", op);
    for (int i = 0; i < keysAndValues.length; i += 2)
      request.put((String) keysAndValues[i], keysAndValues[i + 1]);
    post(request.toString(), true);
    int id = request.getInt("id");
    // The default of -1 never equals an id, since ids start at 1, so event messages without an id
    // never match a call.
    return await(m -> m.optInt("id", -1) == id);
  }

  /** Waits for the event ev of socket sid. */
  JSONObject event(int sid, String ev) {
    return await(m -> m.optInt("sid") == sid && ev.equals(m.optString("ev")));
  }

  /** Runs the main looper until a matching message arrives, for ten seconds at most. */
  JSONObject await(Predicate<JSONObject> match) {
    long end = System.currentTimeMillis() + 10_000;
    do {
      // idle runs every task queued on the main looper, so replies posted there are in received
      // before the scan.
      shadowOf(Looper.getMainLooper()).idle();
      for (JSONObject message : received)
        if (match.test(message)) {
          // The method returns right after the removal, so the loop never continues over the
          // changed list; each message goes to one waiter only.
          received.remove(message);
          return message;
        }
    } while (System.currentTimeMillis() < end && pause());
    // On timeout the unmatched messages are listed in the failure text.
    throw new AssertionError("no matching message in " + received);
  }

  /** The messages that have arrived and were not awaited. */
  List<JSONObject> unclaimed() {
    shadowOf(Looper.getMainLooper()).idle();
    return received;
  }

  private static boolean pause() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      // The interrupt flag is set again so the caller can still see it; the wait itself goes on.
      Thread.currentThread().interrupt();
    }
    return true;
  }

  @Override
  public void postMessage(String message) {
    try {
      received.add(new JSONObject(message));
    } catch (JSONException e) {
      // A reply that is not a JSON object fails the test at once.
      throw new AssertionError(message, e);
    }
  }

  @Override
  public void postMessage(byte[] message) {
    throw new AssertionError("the bridge posts text only");
  }
}
