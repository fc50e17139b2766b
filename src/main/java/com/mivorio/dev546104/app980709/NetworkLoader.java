package com.mivorio.dev546104.app980709;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads over HTTP(S) into a file
 */
public final class NetworkLoader {
	private NetworkLoader() {
	}

	/**
	 * Told how a download goes
	 */
	public interface ProgressListener {
		/** Number of bytes between two progress reports */
		int getReportInterval();

		/**
		 * A progress report
		 * @param bytesRead bytes downloaded so far
		 * @return true to stop the download
		 */
		boolean onProgress(long bytesRead);

		/** The size of the download, or 0 if the server does not tell it */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Download fromUri to toFile. Progress is reported every getReportInterval() bytes and once when
	 * the download is complete. The data is written to a ".part" file beside toFile that is renamed
	 * to toFile once complete, so toFile only ever holds a whole download; on a failure or a stop the
	 * partial file is deleted.
	 * @param acceptHeader the Accept header to send, or null
	 * @param unacceptableMimeTypes content types that are refused, or null
	 * @return true if toFile was written, false if the listener stopped the download
	 * @throws IOException if the request fails, the server answers with an error or an unacceptable
	 * content type, or the file cannot be written
	 */
	public static boolean download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		final URLConnection connection = new URL(fromUri).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		final File partFile = new File(toFile.getPath() + ".part");
		boolean complete = false;
		try {
			if (connection instanceof HttpURLConnection) {
				final HttpURLConnection http = (HttpURLConnection) connection;
				final int code = http.getResponseCode();
				// Only codes of 400 and above fail. Lower codes go on to read the body.
				if (code >= 400) {
					throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
				}
			}
			final String contentType = connection.getContentType();
			if ((contentType != null) && (unacceptableMimeTypes != null)) {
				// Parameters after ';' are dropped before comparing, and case is ignored, e.g.
				// "text/html; charset=utf-8" matches "text/html".
				final String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			// An unknown length (-1) becomes 0. Both setTotalBytes and the length check below
			// treat 0 as unknown.
			final long totalBytes = Math.max(connection.getContentLengthLong(), 0);
			if (listener != null) {
				listener.setTotalBytes(totalBytes);
			}

			final File directory = toFile.getParentFile();
			if (directory != null) {
				directory.mkdirs();
			}
			long bytesRead = 0;
			// Without a listener the first report is never due, so the loop never calls the
			// listener.
			long nextReport = (listener != null) ? listener.getReportInterval() : Long.MAX_VALUE;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				final byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					bytesRead += count;
					if (bytesRead >= nextReport) {
						// Returning here closes both streams, and the finally deletes the part
						// file because complete is still false.
						if (listener.onProgress(bytesRead)) {
							return false;
						}
						nextReport = bytesRead + listener.getReportInterval();
					}
				}
			}
			// A body shorter than a known length is an error. A longer body is kept.
			if ((totalBytes > 0) && (bytesRead < totalBytes)) {
				throw new IOException("Download ended after " + bytesRead + " of " + totalBytes + " bytes: " + fromUri);
			}
			if ((listener != null) && listener.onProgress(bytesRead)) {
				return false;
			}
			// renameTo may not replace an existing file on every platform, so the old file is
			// deleted first. Between the two steps toFile does not exist.
			if (toFile.exists()) {
				toFile.delete();
			}
			if (!partFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
			complete = true;
			return true;
		} finally {
			if (!complete) {
				partFile.delete();
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
