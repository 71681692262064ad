/*
 * onStartCommand runs on the main thread as each intent arrives and records it before
 * IntentService queues it; onHandleIntent then takes the requests one at a time on the worker
 * thread. The two threads share queued, cancelled, runningUri and runningCancelled under the
 * service's monitor, so a cancel can reach a request that is still waiting as well as the one
 * being copied. Every broadcast carries the request's own extras, so receivers can tell requests
 * apart, chiefly by FROM_URI.
 */
package com.dalrevik.chilat.sa;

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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temp file that is
 * renamed when complete. Each step is told by a local broadcast that carries all the request's
 * extras. The CANCEL action stops the running download of its FROM_URI or drops a queued one.
 */
public class FileDownloader extends IntentService {

    /**
     * Callers send this action with the same FROM_URI extra that the download request used.
     */
    private static final String ACTION_CANCEL = "com.dalrevik.chilat.sa.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus the step name: DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.dalrevik.chilat.sa.FileDownloader.broadcast.";
    /**
     * Extra keys are this prefix plus a name such as FROM_URI, TO_PATH or ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.dalrevik.chilat.sa.extra.";

    // Guarded by this: the URIs of queued requests, those of them cancelled, and the running one.
    private final Set<String> queued = new HashSet<>();
    /**
     * URIs that were cancelled while still waiting; onHandleIntent removes them when their turn
     * comes.
     */
    private final Set<String> cancelled = new HashSet<>();
    private String runningUri;
    /**
     * Polled by the copy loop between reads and set from the main thread.
     */
    private boolean runningCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            synchronized (this) {
                // Three cases: a download request is recorded as queued; a cancel for the URI now
                // copying raises the flag; a cancel for a waiting URI marks it cancelled. A cancel
                // for any other URI, or with no URI, changes nothing.
                if (!ACTION_CANCEL.equals(intent.getAction()))
                    queued.add(uri);
                else if (uri != null && uri.equals(runningUri))
                    runningCancelled = true;
                else if (queued.contains(uri))
                    cancelled.add(uri);
            }
        }
        // A cancel request is queued too and does nothing there, so the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents end here, since their work was already done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (this) {
            // The URI moves from waiting to running under a single lock, so a cancel that arrives
            // meanwhile lands either in cancelled, which is picked up here, or on
            // runningCancelled.
            queued.remove(fromUri);
            runningUri = fromUri;
            runningCancelled = cancelled.remove(fromUri);
        }
        try {
            // A request cancelled while it waited only sends CANCELLED and never opens a
            // connection.
            if (isCancelled())
                broadcast(intent, "CANCELLED");
            else
                download(intent, fromUri);
        } finally {
            synchronized (this) {
                // Cleared so that a later cancel with this URI is not taken as aimed at a running
                // download.
                runningUri = null;
            }
        }
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // The data goes into a sibling temp file and only takes the target name by the rename at
        // the end, so the target never holds a partial download.
        File temp = new File(toPath + ".tmp");
        // Sent before connecting, so a request that fails then sees DOWNLOADING followed by ERROR.
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // This sends the request; an unreachable host throws IOException and ends up in the
            // catch below.
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error; for example, a 404 is reported with a message of
            // 404 followed by the server's reason phrase.
            if (code < 200 || code >= 300) {
                broadcastError(request, code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=UTF-8" is compared as "text/html".
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // The type is lower-cased before the lookup, so entries in the unacceptable list
                // must themselves be lower case to match, e.g. "Audio/MPEG; x" is compared as
                // "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(type)) {
                    broadcastError(request, "Unacceptable content type " + type);
                    return;
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            File dir = file.getParentFile();
            // Creates any missing parent folders; if that fails, opening the output stream throws
            // IOException.
            if (dir != null)
                dir.mkdirs();
            boolean complete = true;
            // Try-with-resources closes both streams before the rename or delete that follows.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped once a cancel is seen.
                    if (isCancelled()) {
                        complete = false;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is told at most twice a second.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends progress; with
                    // chunks at t, t+200 and t+600 ms, progress goes out at t and at t+600.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = newBroadcast(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // Only the temp file is removed; a copy already at toPath from an earlier download is
            // left as it was.
            if (!complete) {
                temp.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // Removes any earlier copy so the rename puts the new file in its place.
            file.delete();
            if (!temp.renameTo(file)) {
                temp.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException e) {
            temp.delete();
            broadcastError(request, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status or content type.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Synchronized so the worker thread sees a flag that was set on the main thread.
     */
    private synchronized boolean isCancelled() {
        return runningCancelled;
    }

    private Intent newBroadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FROM_URI, TO_PATH and the rest back.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, name));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
