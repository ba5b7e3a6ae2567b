/*
 * Starts MainActivity through Page and checks that the app address is loaded into a WebView with
 * JavaScript on. It also checks how the bridge answers hello and an unknown op, and that it stays
 * silent for posts it must ignore.
 */
package io.github.talsabex.clickstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsTheWebAppAndAnswersHello() throws Exception {
    Page page = new Page();
    ViewGroup content = page.activity.findViewById(android.R.id.content);
    WebView view = (WebView) content.getChildAt(0);
    assertTrue(view.getSettings().getJavaScriptEnabled());
    assertEquals(MainActivity.APP_URL, shadowOf(view).getLastLoadedUrl());
    JSONObject reply = page.call("hello");
    System.out.println("hello reply: " + reply);
    // The exact JSON text fixes keys and values together: ok, version, and id 1, the id Page gives
    // its first call.
    assertEquals("{\"ok\":true,\"version\":\"1.0\",\"id\":1}", reply.toString());
  }

  @Test
  public void otherFramesAndTextThatIsNotJsonGetNoReply() throws Exception {
    Page page = new Page();
    // A subframe post and text that is not JSON must get no reply. The hello call that follows
    // runs the looper and claims only its own reply, so a stray reply would be left in unclaimed.
    page.post("{\"id\":7,\"op\":\"hello\"}", false);
    page.post("not json", true);
    page.call("hello");
    assertTrue(page.unclaimed().isEmpty());
  }

  @Test
  public void unknownOpIsNotSupported() throws Exception {
    JSONObject reply = new Page().call("fly");
    assertFalse(reply.getBoolean("ok"));
    assertEquals("NotSupportedError", reply.getString("name"));
  }
}
