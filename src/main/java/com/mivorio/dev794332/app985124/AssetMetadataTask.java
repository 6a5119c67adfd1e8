/*
 * Reads media metadata from an asset descriptor during a LoadTask background run and returns a
 * TrackInfo. It returns null when the retriever throws a RuntimeException. The retriever is
 * released and the descriptor closed however the read ends.
 */
package com.mivorio.dev794332.app985124;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset track into a TrackInfo, or null when it cannot be read. The
 * descriptor is closed afterwards.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor>
{
	public AssetMetadataTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor fd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The start offset and length keep the read to this asset's bytes within the
			// descriptor's file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.from(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Release comes before close, so the retriever is already released when the
				// descriptor is closed.
				retriever.release();
				fd.close();
			}
			catch (IOException e)
			{
				// Nothing left to read from it.
			}
		}
	}
}
