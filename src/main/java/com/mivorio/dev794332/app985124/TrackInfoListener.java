/*
 * Callback interface for a track's metadata, which may arrive as null.
 */
package com.mivorio.dev794332.app985124;

/**
 * Receives a track's metadata; null when none could be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
