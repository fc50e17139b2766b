package com.mivorio.dev546104.app980709;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService that downloads a file and reports DOWNLOADING, PROGRESS, CANCELLED, ERROR & DOWNLOADED
 * as local broadcasts.
 */
public class FileDownloader extends IntentService {
    // Broadcast messages
    final static String DOWNLOADING = "com.mivorio.dev546104.app980709.FileDownloader.broadcast.DOWNLOADING";
    final static String PROGRESS = "com.mivorio.dev546104.app980709.FileDownloader.broadcast.PROGRESS";
    final static String CANCELLED = "com.mivorio.dev546104.app980709.FileDownloader.broadcast.CANCELLED";
    final static String ERROR = "com.mivorio.dev546104.app980709.FileDownloader.broadcast.ERROR";
    final static String DOWNLOADED = "com.mivorio.dev546104.app980709.FileDownloader.broadcast.DOWNLOADED";

    // Other Intent actions
    final static String CANCEL = "com.mivorio.dev546104.app980709.FileDownloader.action.CANCEL";

    // Input extras
    final static String FROM_URI = "com.mivorio.dev546104.app980709.extra.FROM_URI";
    final static String TO_PATH = "com.mivorio.dev546104.app980709.extra.TO_PATH";
    final static String OVERWRITE = "com.mivorio.dev546104.app980709.extra.OVERWRITE";
    final static String ACCEPT_HEADER = "com.mivorio.dev546104.app980709.extra.ACCEPT_HEADER";
    final static String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev546104.app980709.extra.UNACCEPTABLE_MIME_TYPES";

    // Request timestamp, used to ignore out-of-sync cancel requests.
    final static String TIMESTAMP = "com.mivorio.dev546104.app980709.extra.TIMESTAMP";

    // Broadcast extras
    final static String ERROR_MESSAGE = "com.mivorio.dev546104.app980709.extra.ERROR_MESSAGE";
    final static String PROGRESS_BYTES = "com.mivorio.dev546104.app980709.extra.PROGRESS_BYTES";
    final static String TOTAL_BYTES = "com.mivorio.dev546104.app980709.extra.TOTAL_BYTES";

    // Parameters supplied in the Intent of the most recent command
    private volatile String fromUri;
    private volatile long timestamp;

    // Set to true when the Service is destroyed or the download is cancelled.
    private volatile boolean cancelled;

    // Keeps track of current progress listener so it can be stopped using a flag if necessary
    DownloadProgressListener progressListener;

    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the given url to local file.
     * If the filepath is for a folder, the filename is guessed from the url.
     *
     * @param fromUri String url to download from
     * @param toPath String filepath to download to
     * @param requestIntent The Intent object of the originating download request
     * @return the downloaded file, or 'null' on failure
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File result = null;
        File toFile = null;

        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);

            // Determine filename from URL.
            if (toFile.isDirectory()) {
                // The directory case needs a filename; failing to guess one throws instead of
                // writing into the directory path itself.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }

            // With overwrite off an existing file counts as success without any network access or
            // DOWNLOADING broadcast.
            if (!overwrite && toFile.exists()) {
                result = toFile; // Don't overwrite
            } else {
                WifiManager.WifiLock wifiLock = null;

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so one release in the finally block fully frees
                        // the lock however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // Failure to acquire the lock is only logged; the download continues
                            // without it.
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Notify we are starting
                        Intent downloadingBroadcastIntent = new Intent();
                        downloadingBroadcastIntent.setAction(DOWNLOADING);
                        downloadingBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Forward on any extras the original Intent has
                        if (requestIntent != null) {
                            downloadingBroadcastIntent.putExtras(requestIntent.getExtras());
                        }

                        downloadingBroadcastIntent.putExtra(FROM_URI, fromUri);
                        downloadingBroadcastIntent.putExtra(TO_PATH, toFile.getAbsolutePath()); // Use in case toPath was a folder

                        broadcaster.sendBroadcast(downloadingBroadcastIntent);

                        // Attempt to download the file
                        progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
                        NetworkLoader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                        result = toFile;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Only IOException is turned into an ERROR broadcast and a null result;
                        // other exceptions propagate to the service.
                        broadcastError(fromUri, e.getMessage(), requestIntent);
                    }
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Lets the user and everyone else know we were cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent cancelledBroadcastIntent = new Intent();
        cancelledBroadcastIntent.setAction(CANCELLED);
        cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Forward on any extras the original Intent has
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            if (extras != null) {
                cancelledBroadcastIntent.putExtras(extras);
            }
        }

        cancelledBroadcastIntent.putExtra(FROM_URI, fromUri);

        broadcaster.sendBroadcast(cancelledBroadcastIntent);
    }

    /**
     * Lets the user and everyone else know we have encountered an error.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Forward on any extras the original Intent has
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            if (extras != null) {
                errorBroadcastIntent.putExtras(extras);
            }
        }

        errorBroadcastIntent.putExtra(FROM_URI, fromUri);
        errorBroadcastIntent.putExtra(ERROR_MESSAGE, errorMessage);

        broadcaster.sendBroadcast(errorBroadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set this variable so the current download/s can be stopped quickly
        cancelled = true;

        // Also set the download progress listener stopped flag straight away, no reason to wait for the next call from the Network Loader
        if (progressListener != null) {
            progressListener.stopped = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These fields are volatile because onStartCommand reads them on the main thread while
        // this runs on the worker thread.
        fromUri = intent.getStringExtra(FROM_URI);
        timestamp = intent.getLongExtra(TIMESTAMP, 0);
        String toPath = intent.getStringExtra(TO_PATH);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER);

        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(OVERWRITE, true);

        // Missing source or destination is reported as an error and no download is attempted.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before success, so a file finished while a cancel arrived
            // reports CANCELLED rather than DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                // Notify that we are done
                Intent downloadedBroadcastIntent = new Intent();
                downloadedBroadcastIntent.setAction(DOWNLOADED);
                downloadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Forward on any extras the original Intent has
                if (intent != null) {
                    downloadedBroadcastIntent.putExtras(intent.getExtras());
                }

                downloadedBroadcastIntent.putExtra(FROM_URI, fromUri);
                downloadedBroadcastIntent.putExtra(TO_PATH, downloadedFile.getAbsolutePath()); // Use in case toPath was a folder

                broadcaster.sendBroadcast(downloadedBroadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For our own actions, handle them right away
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CANCEL)) {
                // Use URL and Timestamp to filter out out-of-sync cancel requests
                String cancelUri = intent.getStringExtra(FROM_URI);
                long cancelTimestamp = intent.getLongExtra(TIMESTAMP, 0);
                // A missing (zero) timestamp on either side matches anything; otherwise a cancel
                // older than the current request is ignored, so a stale cancel can't stop a newer
                // download.
                boolean timestampMatches = (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);
                // A cancel with no URL stops whatever is running, while an empty URL never
                // matches; a non-empty URL must equal the current request's URL.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && timestampMatches)) {
                    // This will flag that no more downloads should be tried
                    cancelled = true;

                    // Also set the download progress listener stopped flag straight away so the current operation will stop ASAP
                    if (progressListener != null) {
                        progressListener.stopped = true;
                    }

                    // Let people know we were cancelled
                    broadcastCancelled(fromUri, intent);

                    stopSelf();
                }
                // A cancel is not queued for onHandleIntent, which would report it as an invalid download
                return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements NetworkLoader.ProgressListener {
        // Set this to true to make the download of the current file stop, reported through the return value of onProgress()
        volatile boolean stopped;
        private String url;
        private Intent intent;
        private long totalBytes;

        DownloadProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        // Progress is reported every 5% of the total size, but at least every 2 MiB
        @Override
        public final int getReportInterval() {
            // Example: a 100 MB total gives 5 MB per report; below about 40 MiB the 2 MiB floor
            // wins, and with an unknown (zero) total it is always 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Keep going unless flagged
            if (!stopped) {
                // Report progress
                Intent progressBroadcastIntent = new Intent();
                progressBroadcastIntent.setAction(PROGRESS);
                progressBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Forward on any extras the original Intent has
                if (intent != null) {
                    progressBroadcastIntent.putExtras(intent.getExtras());
                }

                progressBroadcastIntent.putExtra(FROM_URI, url);
                progressBroadcastIntent.putExtra(PROGRESS_BYTES, bytesRead);
                progressBroadcastIntent.putExtra(TOTAL_BYTES, totalBytes);

                broadcaster.sendBroadcast(progressBroadcastIntent);
            }

            // Returning true tells the loader to stop; once stopped is set no further PROGRESS
            // broadcasts are sent.
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
