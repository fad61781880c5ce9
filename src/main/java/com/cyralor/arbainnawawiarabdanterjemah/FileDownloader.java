/*
 * Handles each download request on the IntentService worker thread, one request at a time. A
 * target file that already exists is reported as DOWNLOADED at once unless OVERWRITE is set, so no
 * network access happens. Otherwise it sends DOWNLOADING first, then rejects non-200 responses and
 * unwanted content types. It streams the body to TO_PATH with timed PROGRESS news and ends with
 * DOWNLOADED or ERROR. Every event goes through broadcast(), so each one carries the request's
 * identifying extras.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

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

/**
 * Downloads FROM_URI to TO_PATH, as AudioCacheService asks, and tells it how the download goes through
 * LocalBroadcastManager: DOWNLOADING, PROGRESS, then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.cyralor.arbainnawawiarabdanterjemah.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.cyralor.arbainnawawiarabdanterjemah.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent ends the call with no broadcast at all.
        if (intent == null)
            return;
        final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        final File file = new File(toPath);
        // OVERWRITE defaults to false, so an existing file counts as done, and DOWNLOADED then
        // arrives with no DOWNLOADING or PROGRESS before it.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcastDownloaded(intent);
            return;
        } // if

        // This is sent before connecting, so a receiver hears of the download even when the
        // connection fails.
        broadcast(intent, "DOWNLOADING", new Intent());
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; getResponseCode below does, so the Accept
            // header has to be set before that call.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int responseCode = connection.getResponseCode();
            // Any code but 200 is an error, other 2xx codes included; the return still runs the
            // finally block, which disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            } // if
            final String contentType = connection.getContentType();
            // Parameters are dropped, so "audio/mpeg; charset=x" gives "audio/mpeg". A missing
            // header gives "", which matches only if the list holds the empty string.
            final String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            } // if

            // This is -1 when the server sends no length; then progressBytes never equals it, and
            // PROGRESS depends on the 500 ms rule alone.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0, lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports. Later
                    // chunks report only after 500 ms, except the one that reaches a known length.
                    // For example, with a total of 20000 and full 8192-byte reads: 8192 is
                    // reported, 16384 only if 500 ms have passed, and 20000 always.
                    if (now - lastProgressTime >= 500 || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        broadcast(intent, "PROGRESS",
                                  new Intent().putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                                  .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    } // if
                } // for
            } // try
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Any IOException, before or during the copy, deletes what lies at TO_PATH, an older
            // file kept for OVERWRITE included. This keeps the exists() check above from later
            // taking a partial file as complete.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        } // finally
    } // void onHandleIntent(final Intent intent)

    /** Broadcasts DOWNLOADED with all the extras of the request, AUTOPLAY and AUTOPLAY_INTENT among them. */
    private void broadcastDownloaded(final Intent intent) {
        broadcast(intent, "DOWNLOADED", new Intent().putExtras(intent));
    }

    private void broadcastError(final Intent intent, final String message) {
        // The message is "HTTP <code> <reason>", the content-type text, or the exception's
        // toString().
        broadcast(intent, "ERROR", new Intent().putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    /** Broadcasts the download's news with its FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private void broadcast(final Intent intent, final String what, final Intent broadcast) {
        // The action is the prefix plus the event name, for example
        // ...FileDownloader.broadcast.PROGRESS.
        broadcast.setAction(BROADCAST_PREFIX + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // These are copied onto every event so a receiver can match it to its request; a missing
        // extra is copied as null.
        broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        broadcast.putExtra(EXTRA_PREFIX + "TO_PATH", intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    } // void broadcast(final Intent intent, final String what, final Intent broadcast)
} // class FileDownloader extends IntentService
