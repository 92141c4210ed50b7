package com.quaneza.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress as it goes.
 */
final class FileFetcher {

    /**
     * Receives the size and progress of a fetch, and can stop it.
     */
    interface ProgressListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the fetch
         */
        boolean reportProgress(long downloadedBytes);
    }

    private FileFetcher() {
    }

    /**
     * Writes the body of fromUri to destination. The body goes to a temporary file beside it
     * first, so a failed or stopped fetch leaves no partial destination.
     * @throws IOException on a non-2xx answer, an unacceptable content type or an I/O failure
     */
    static void fetch(String fromUri, File destination, String acceptHeader,
                      Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(destination.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long downloadedBytes = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    stopped = listener.reportProgress(downloadedBytes);
                }
            }
            if (!stopped) {
                Files.move(partFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
