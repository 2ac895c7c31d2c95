/*
 * Opens the connection, rejects non-2xx responses and listed MIME types before any bytes are
 * written, then streams the body into the file in listener-sized chunks, reporting the running
 * total after each one. The connection is disconnected however the call ends.
 */
package com.mivorio.dev380672.app439200;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop it.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long transferredBytes);

        void setTotalBytes(long size);
    }

    private HttpDownloader() {
    }

    static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if ((status < 200) || (status >= 300)) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x"
            // compares as "audio/mpeg"; a missing Content-Type leaves null.
            String mimeType = (contentType == null) ? null : contentType.split(";")[0].trim();
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as is.
            listener.setTotalBytes(connection.getContentLength());

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The listener's buffer size must be positive: a read into a zero-length buffer
                // returns 0, not -1, and the loop would never end.
                byte[] buffer = new byte[listener.getBufferSize()];
                long transferred = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    transferred += read;
                    // Stopping leaves the bytes written so far in the file, and no exception tells
                    // the caller.
                    if (listener.onProgress(transferred)) {
                        break;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
