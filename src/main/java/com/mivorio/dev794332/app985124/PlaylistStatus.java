/*
 * Names a manager's load, expand and save stages and how each ended.
 */
package com.mivorio.dev794332.app985124;

/**
 * Where a playlist manager's last job stands; stored by name in its shared preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
