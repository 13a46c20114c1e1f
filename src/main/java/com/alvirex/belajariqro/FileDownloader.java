/*
 * Each request runs on the IntentService worker thread, so two downloads never overlap.
 * DOWNLOADING always goes out first. If the target already exists and OVERWRITE is not set, the
 * request ends there. Otherwise the body is fetched over HTTP, checked for its status code and
 * content type, copied into a .part file and renamed onto the target. An IOException from a bad
 * URL, a rejected response or a failed write or rename becomes an ERROR broadcast. The finally
 * block then removes the temporary file and closes the connection.
 */
package com.alvirex.belajariqro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request after another off the main thread, through a temporary
 * file in the same folder. It broadcasts DOWNLOADING, PROGRESS (at most one per percent),
 * DOWNLOADED, or ERROR with ERROR_MESSAGE, each carrying the extras of its request.
 */
public class FileDownloader extends IntentService {

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    broadcast(intent, "DOWNLOADING");
    File target = new File(intent.getStringExtra("com.alvirex.belajariqro.extra.TO_PATH"));
    // without OVERWRITE a file already there counts as downloaded
    if (target.exists() && !intent.getBooleanExtra("com.alvirex.belajariqro.extra.OVERWRITE", false)) {
      broadcast(intent, "DOWNLOADED");
      return;
    }
    HttpURLConnection connection = null;
    File temporary = null;
    try {
      connection = (HttpURLConnection) new URL(
              intent.getStringExtra("com.alvirex.belajariqro.extra.FROM_URI")).openConnection();
      String accept = intent.getStringExtra("com.alvirex.belajariqro.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Only 2xx codes pass: a 304 or a 404 leads to ERROR, with the status line as the message.
      if (code < 200 || code >= 300) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String contentType = connection.getContentType();
      ArrayList<String> unacceptable =
              intent.getStringArrayListExtra("com.alvirex.belajariqro.extra.UNACCEPTABLE_MIME_TYPES");
      // The media type is cut before any parameters and lower-cased, so "Audio/MPEG; charset=x" is
      // compared as "audio/mpeg". Entries in the list must be written that way to match.
      if (contentType != null && unacceptable != null
              && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        throw new IOException("Unacceptable content type " + contentType);
      }
      // This is -1 when the server sends no length, which turns off the progress broadcasts below.
      long totalBytes = connection.getContentLengthLong();
      // The temporary file is made beside the target, so the finished file only needs a rename.
      temporary = File.createTempFile(target.getName(), ".part", target.getParentFile());
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[8192];
        long progressBytes = 0;
        long percent = -1;
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          progressBytes += count;
          // percent starts at -1, so the first chunk always reports. With 20000 bytes, reads of
          // 8192 report 40, 81 and 100 percent.
          if (totalBytes > 0 && progressBytes * 100 / totalBytes != percent) {
            percent = progressBytes * 100 / totalBytes;
            // This is a copy, so the progress extras never reach the intent used for the final
            // broadcast.
            Intent progress = new Intent(intent);
            progress.putExtra("com.alvirex.belajariqro.extra.PROGRESS_BYTES", progressBytes);
            progress.putExtra("com.alvirex.belajariqro.extra.TOTAL_BYTES", totalBytes);
            broadcast(progress, "PROGRESS");
          }
        }
      }
      if (!temporary.renameTo(target)) {
        throw new IOException("Unable to move the download to " + target);
      }
      broadcast(intent, "DOWNLOADED");
    } catch (IOException e) {
      Intent error = new Intent(intent);
      error.putExtra("com.alvirex.belajariqro.extra.ERROR_MESSAGE",
              e.getMessage() != null ? e.getMessage() : e.toString());
      broadcast(error, "ERROR");
    } finally {
      // After a successful rename nothing is left at this path; after a failure this removes the
      // partial file.
      if (temporary != null) {
        temporary.delete();
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  // broadcasts the action with the extras of the request
  private void broadcast(Intent request, String action) {
    Intent intent = new Intent("com.alvirex.belajariqro.FileDownloader.broadcast." + action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request rides along, so receivers can match an answer to its request by
    // FROM_URI or TO_PATH.
    intent.putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
