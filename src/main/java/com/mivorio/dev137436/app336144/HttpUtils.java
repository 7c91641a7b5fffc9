package com.mivorio.dev137436.app336144;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

final class HttpUtils {
    private HttpUtils() {
    }

    /** Receives the size and progress of a transfer; a true return from reportProgress stops it. */
    interface DownloadListener {
        /**
         * Size of the copy buffer; must be above zero.
         */
        int getBufferSize();

        boolean reportProgress(long progressBytes);

        /**
         * Called once before copying; -1 when the response gives no length.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens a connection and reads the response status. A missing resource throws
     * FileNotFoundException, any other failed status an IOException; null is never returned.
     */
    static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeoutMs, final int readTimeoutMs) throws IOException {
        // Only http and https URLs give an HttpURLConnection; others fail the cast.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // Sends the request, blocking for up to the connect and read timeouts.
        final int responseCode = connection.getResponseCode();
        // 404 and 410 mean missing, so callers can tell them from other failures.
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_GONE) {
            // The caller never gets this connection, so it is closed here.
            connection.disconnect();
            throw new FileNotFoundException(url);
        }
        // Redirects that the connection does not follow arrive as 3xx and fail here.
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + url);
        }
        return connection;
    }

    /** True when the response's content type, its parameters aside, is one of the given types. */
    static boolean hasUnacceptableContentType(final HttpURLConnection connection, final Collection<String> types) {
        // A missing header gives false. E.g. "Audio/MPEG; charset=x" matches "audio/mpeg".
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        final int parameters = contentType.indexOf(';');
        if (parameters >= 0) contentType = contentType.substring(0, parameters);
        contentType = contentType.trim();
        for (String type : types) {
            if (contentType.equalsIgnoreCase(type)) return true;
        }
        return false;
    }

    /** Copies the response body into the file, reporting the bytes so far after each read. */
    static void downloadToFile(final HttpURLConnection connection, final File file, final DownloadListener listener) throws IOException {
        try {
            listener.setTotalBytes(connection.getContentLengthLong());
            final byte[] buffer = new byte[listener.getBufferSize()];
            // Any existing file is truncated first.
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                long progressBytes = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // A stop keeps the bytes written so far and returns normally.
                    if (listener.reportProgress(progressBytes)) break;
                }
            }
        } finally {
            // Always disconnects, also after a failure or a stop.
            connection.disconnect();
        }
    }
}
