/*
 * IntentService that downloads one URL per queued intent to a file or directory and reports each
 * stage through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED, each
 * carrying the starting intent's extras. onHandleIntent reads the request extras on the worker
 * thread and calls downloadFile, which holds a Wi-Fi lock while HttpUtils streams the body and
 * calls back into ProgressReporter. A CANCEL intent is acted on in onStartCommand, on the main
 * thread and before queueing, by raising volatile flags that the reporter hands back to HttpUtils
 * and that onHandleIntent checks afterwards. currentUri and currentTimestamp, set per request,
 * decide which download a cancel matches.
 */
package com.mivorio.dev137436.app336144;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Raised by a matching cancel or by onDestroy and never reset in this class, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean downloadCancelled;
    /**
     * Marks that onStartCommand already sent CANCELLED, so onHandleIntent does not send it a
     * second time.
     */
    private volatile boolean cancelReported;
    /**
     * The URI and timestamp of the request in progress, written on the worker thread and read by
     * onStartCommand on the main thread to match cancels, hence volatile.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Replaced for each download; onDestroy and a matching cancel raise its cancelled flag.
     */
    ProgressReporter progressReporter;

    /**
     * Set in onCreate, so no broadcast may be sent before the service is created.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or at once when it exists and overwriting is off;
     * returns null on missing arguments or on any IOException, the latter after an ERROR
     * broadcast.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean alwaysDownload, final Intent intent) {
        if (fromUri == null || toPath == null) return null;

        final File toFile;
        final File file = new File(toPath);
        // A directory target takes its file name from the URL via guessFileName; an unresolved
        // name throws instead of returning null.
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(file, filename);
        } else toFile = file;

        // With overwrite off an existing file counts as done: no DOWNLOADING or PROGRESS is sent,
        // and onHandleIntent reports it as DOWNLOADED.
        if (!alwaysDownload && toFile.exists()) return toFile;

        final Context applicationContext = getApplicationContext();
        final WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A failing acquire is only logged; the download goes on without the lock.
                    uoe.printStackTrace();
                }
            }

            final String toFilePath = toFile.getAbsolutePath();
            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadingIntent.putExtras(intent.getExtras());
            }
            downloadingIntent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", fromUri);
            // FROM_URI and TO_PATH are put after the copied extras, so they override any extras of
            // the same name.
            downloadingIntent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", toFilePath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // Stored in the field before connecting, so a cancel arriving during the transfer can
            // reach it; the intent copy's extras go into every PROGRESS broadcast.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            final HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Throwing FileNotFoundException sends a rejected content type through the
                // IOException handler below, so receivers get ERROR with this message and the
                // method returns null.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, toFile, progressReporter);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), intent);
            return null;
        } finally {
            // isHeld keeps release from running on a lock whose acquire failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(final String fromUri, final Intent originatingIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            cancelledIntent.putExtras(originatingIntent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * ERROR_MESSAGE can be null when the exception carried no message.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent originatingIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            errorIntent.putExtras(originatingIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev137436.app336144.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a transfer still running on the worker stop at its next progress
        // report and end as CANCELLED.
        downloadCancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // onStartCommand's super call queues the cancel intent too; it was handled there.
        if ("com.mivorio.dev137436.app336144.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        currentUri = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
        // A missing TIMESTAMP stays 0, which onStartCommand treats as matching any cancel.
        currentTimestamp = intent.getLongExtra("com.mivorio.dev137436.app336144.extra.TIMESTAMP", 0l);
        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app336144.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so without it an existing file is fetched again.
        final boolean alwaysDownload = intent.getBooleanExtra("com.mivorio.dev137436.app336144.extra.OVERWRITE", true);

        // The URI and the path are both required; reporting the error here means downloadFile's own
        // null check is never what callers see.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, alwaysDownload, intent);
        // The cancel flag is checked before success, so a download stopped midway reports
        // CANCELLED, never DOWNLOADED, even if a partial file came back; a cancel that
        // onStartCommand has already reported is not reported again.
        if (downloadCancelled) {
            if (!cancelReported) broadcastCancelled(currentUri, intent);
        } else if (toFile != null) {
            final String toFilePath = toFile.getAbsolutePath();
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", currentUri);
            downloadedIntent.putExtra("com.mivorio.dev137436.app336144.extra.TO_PATH", toFilePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Running before the intent is queued lets a cancel take effect while a download is in
        // progress, instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app336144.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app336144.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev137436.app336144.extra.TIMESTAMP", 0l);
                // A cancel stamped 1000 matches a download started at 900 or 1000 but not one
                // started at 1100; a 0 on either side skips the check.
                final boolean matchesTimestamp = timestamp == 0 || currentTimestamp == 0 || timestamp >= currentTimestamp;
                // && binds tighter than ||, so a null FROM_URI cancels whatever is current;
                // otherwise the URI must be non-empty, equal currentUri and pass the timestamp
                // test.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && matchesTimestamp) {
                    cancelReported = true;
                    downloadCancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;
                    broadcastCancelled(currentUri, intent);
                    // stopSelf() without a start id asks to stop the whole service, not just this
                    // request.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener passed to HttpUtils.downloadToFile: it receives the total size, supplies the buffer
     * size and answers each progress call with the cancel flag.
     */
    private final class ProgressReporter implements HttpUtils.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        /**
         * Written on the main thread by onStartCommand and onDestroy and read on the worker
         * thread, hence volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            //5% of the total bytes, but never less than 2MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(final long progressBytes) {
            // Once cancelled, PROGRESS broadcasts stop and true is returned so the caller can end
            // the transfer.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Until this is called totalBytes is 0, which PROGRESS then reports as the total.
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originatingIntent) {
            final Intent progressIntent = new Intent();
            progressIntent.setAction("com.mivorio.dev137436.app336144.FileDownloader.broadcast.PROGRESS");
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originatingIntent != null) {
                progressIntent.putExtras(originatingIntent.getExtras());
            }
            progressIntent.putExtra("com.mivorio.dev137436.app336144.extra.FROM_URI", fromUri);
            progressIntent.putExtra("com.mivorio.dev137436.app336144.extra.PROGRESS_BYTES", progressBytes);
            progressIntent.putExtra("com.mivorio.dev137436.app336144.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(progressIntent);
        }

    }
}
