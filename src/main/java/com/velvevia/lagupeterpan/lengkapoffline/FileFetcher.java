/*
 * Opens one HTTP connection and checks the status code and content type before reading any body.
 * It then streams the body into the file in 8192-byte reads and asks the callback, about every
 * getBufferSize bytes, whether to stop. The connection is always disconnected in finally. A
 * failure before streaming leaves any existing file untouched, while a failure or stop during
 * streaming deletes the file.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress as it goes.
 */
public final class FileFetcher {
    public interface ProgressCallback {
        /** How many bytes to fetch between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the fetch. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Sends acceptHeader as the Accept header and refuses, with an IOException, an answer that is
     * not 200 or whose content type is one of unacceptableMimeTypes. A fetch that fails or that the
     * callback stops leaves no file behind.
     */
    public static void fetch(String url, File file, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this
            // line.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
            // compared as "audio/mpeg"; a missing Content-Type gives an empty type.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }
            // An unknown length comes back as -1 and is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // Example: with a buffer size of 65536 and 8192-byte reads, the first report comes
                // at 65536 bytes and the next threshold is 131072; after an uneven read, say at
                // 65540, the next threshold is 131076.
                long nextReport = callback.getBufferSize();
                for (int count; !stopped && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress >= nextReport) {
                        stopped = callback.reportProgress(progress);
                        nextReport = progress + callback.getBufferSize();
                    }
                }
                // A final report with the full byte count is always made unless the callback has
                // already stopped the fetch, so a file smaller than the buffer size still gets one
                // report.
                stopped = stopped || callback.reportProgress(progress);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // A stop is not an error: fetch returns normally with the file deleted, so the caller
            // must remember that it asked to stop.
            if (stopped) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
