/*
 * Checks that a file opened by a VIEW intent reaches the page once through the takeImport op, with
 * its name and its bytes as Base64 without line breaks. A plain start leaves nothing to take.
 */
package io.github.talsabex.clickstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelImportTest {
  @Test
  public void openedFileIsTakenOnce() throws Exception {
    Uri uri = Uri.parse("content://files.example/models/cube.stl");
    byte[] bytes = "solid cube".getBytes(StandardCharsets.UTF_8);
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(uri, new ByteArrayInputStream(bytes));
    Page page = new Page(new Intent(Intent.ACTION_VIEW, uri));
    JSONObject taken = page.call("takeImport");
    // cube.stl is the uri's last path segment, the name offer uses when the resolver gives no
    // display name.
    assertEquals("cube.stl", taken.getString("name"));
    assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), taken.getString("data"));
    // The first take cleared the slot, so the second reply carries no name.
    assertFalse(page.call("takeImport").has("name"));
  }

  @Test
  public void plainStartHasNothingToTake() throws Exception {
    assertFalse(new Page().call("takeImport").has("name"));
  }
}
