/*
 * Opens the uri with MediaMetadataRetriever in the background, builds a TrackInfo from it and
 * releases the retriever in every case; the result reaches the listener through LoadTask.
 */
package com.mivorio.dev794332.app985124;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track that is not an asset, a local path or an http(s) URI, into a
 * TrackInfo, or null when it cannot be read.
 */
public class ItemStateTask extends LoadTask<String>
{
	public ItemStateTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// http and https go through the header-map overload, here with no headers; anything
			// else is taken as a path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return TrackInfo.from(retriever);
		}
		catch (RuntimeException e)
		{
			// setDataSource failures are runtime exceptions, so a bad source gives null.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Already released.
			}
		}
	}
}
