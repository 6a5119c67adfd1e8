/*
 * Runs in the background: derives the status page URL from the stream URL, fetches it with a
 * browser User-Agent, reads the whole body as UTF-8 and parses it. Any failure yields a null
 * result, which LoadTask hands to its listener on the main thread.
 */
package com.mivorio.dev794332.app985124;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page 7.html from a live stream's server and parses it into a DownloadResult;
 * the result is null when the page cannot be fetched or read. The page body holds
 * "current,online,peak,max,unique,bitrate,title", the title taking the rest of the line.
 */
public class DownloadListener extends LoadTask<String>
{
	/** What a live stream's status fetch reports. */
	public interface TrackLoadListener
	{
		void onDownloadResult(DownloadResult result);

		/** The stream URL whose status could not be had, and the reason code. */
		void onLoadError(String url, int errorCode);
	}

	/**
	 * Non-greedy with DOTALL, so it takes the first body's content across line breaks, whatever
	 * the tag's case.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public DownloadListener(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls)
	{
		try
		{
			URL stream = new URL(urls[0]);
			// The status page lives at the root of the stream's server.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			try
			{
				// Servers answer a player's request with the stream itself, a browser's with the page.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Any status other than 200 gives null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				return parse(read(connection.getInputStream()));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Bad URLs, network errors and runtime failures all become a null result.
			return null;
		}
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		finally
		{
			in.close();
		}
		return out.toString("UTF-8");
	}

	/** Null when the page does not hold the seven fields. */
	static DownloadResult parse(String page)
	{
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas in the title: "12,1,40,100,30,128,A, B" gives the title "A,
		// B"; without a body tag the whole page is split.
		String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			int[] values = new int[6];
			// A non-numeric leading field gives null through the catch below.
			for (int i = 0; i < 6; i++)
				values[i] = Integer.parseInt(fields[i].trim());
			return new DownloadResult(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
