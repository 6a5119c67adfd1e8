/*
 * Formats a player time in milliseconds as minutes and seconds, or with hours from one hour on.
 */
package com.mivorio.dev794332.app985124;

import java.util.Locale;

/**
 * Player times: milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int millis)
	{
		// Negative times show as "0:00". Example: 3725000 ms is 3725 s, so 1 hour, 62 % 60 = 2
		// minutes and 5 seconds, giving "1:02:05"; 65000 ms gives "1:05".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
