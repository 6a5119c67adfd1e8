/*
 * Opens an HTTP connection, rejects statuses outside 2xx and listed content types, tells the
 * callback the size, then copies the body into the target file while letting the callback stop it
 * after each read.
 */
package com.mivorio.dev794332.app985124;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI over HTTP into a file, reporting to a callback as it reads.
 */
final class FileFetcher
{
	interface DownloadCallback
	{
		/** How many bytes to read at a time; asked after the total size is known. */
		int getBufferSize();

		/** Called after each read with the bytes so far; true stops the download. */
		boolean shouldCancel(long totalBytesDownloaded);

		void setTotalBytes(long totalBytes);
	}

	private FileFetcher()
	{
	}

	static void fetch(String sourceUri, File targetFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(sourceUri).openConnection();
		try
		{
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Any status outside 200–299 throws, a redirect left unfollowed included.
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null)
			{
				// Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
				// ignoring case.
				String mimeType = type.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes)
					if (unacceptable.equalsIgnoreCase(mimeType))
						throw new IOException("Unacceptable content type " + mimeType);
			}
			// -1 when the server sends no length; this comes before getBufferSize, as the callback
			// expects.
			callback.setTotalBytes(connection.getContentLengthLong());
			File parent = targetFile.getParentFile();
			if (parent != null)
				parent.mkdirs();
			// The size must be positive; a zero-length buffer makes read return 0 and never -1.
			byte[] buffer = new byte[callback.getBufferSize()];
			long total = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(targetFile))
			{
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					total += read;
					// A cancel ends the loop without an exception, and the bytes written so far
					// stay in the file.
					if (callback.shouldCancel(total))
						break;
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
