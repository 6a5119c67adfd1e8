/*
 * Reads the player type from the default shared preferences. The stored string must be a
 * PlayerType constant's name, because valueOf throws IllegalArgumentException for any other
 * string.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences
{
	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences()
	{
	}

	/** The stored player type's name, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
