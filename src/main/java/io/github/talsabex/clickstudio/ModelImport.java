/*
 * Keeps at most one file, given to the app by a VIEW or SEND intent, until the page takes it.
 * offer reads the file's display name and all of its bytes into memory and stores them. take hands
 * that file out once and clears the slot. The slot is a static AtomicReference, so it outlives the
 * activity that filled it and is shared by every caller in the process.
 */
package io.github.talsabex.clickstudio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/** 앱을 연 모델 파일을 페이지가 가져갈 때까지 하나만 보관한다. */
final class ModelImport {
  private static final AtomicReference<Pending> pending = new AtomicReference<>();

  private ModelImport() {}

  /**
   * Keeps the file that the app was opened with (VIEW) or that was shared to it (SEND). A newer
   * file replaces one the page has not taken yet; an intent without a file keeps nothing.
   */
  static void offer(Context context, Intent intent) {
    Uri uri = null;
    // getAction may be null; calling equals on the constant then gives false instead of throwing.
    if (Intent.ACTION_VIEW.equals(intent.getAction())) uri = intent.getData();
    else if (Intent.ACTION_SEND.equals(intent.getAction()))
      uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (uri == null) return;
    ContentResolver resolver = context.getContentResolver();
    String name = null;
    try (Cursor cursor =
        resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // Column 0 is DISPLAY_NAME, the only column asked for. A null or empty cursor leaves name
      // null.
      if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
    }
    // The uri's last path segment stands in when the provider gives no display name.
    if (name == null) name = uri.getLastPathSegment();
    try (InputStream in = resolver.openInputStream(uri)) {
      // The whole file is read into memory first. An earlier pending file is replaced only after
      // this read succeeds; on IOException it stays.
      pending.set(new Pending(name, in.readAllBytes()));
    } catch (IOException ignored) {
      // 읽지 못한 파일은 가져오지 않는다.
    }
  }

  /** Returns the pending import and clears it, so a second take gets null. */
  static Pending take() {
    // getAndSet reads and clears in one atomic step, so two callers never both receive the same
    // file.
    return pending.getAndSet(null);
  }

  /** 페이지가 아직 가져가지 않은 파일 하나. */
  static final class Pending {
    final String name;
    final byte[] data;

    Pending(String name, byte[] data) {
      this.name = name;
      this.data = data;
    }
  }
}
