/*
 * Names the one way the player gets a track's audio.
 */
package com.mivorio.dev794332.app985124;

/**
 * How the player gets a track's audio; the PLAYER_TYPE extras carry its ordinal.
 */
public enum PlayerType
{
	STREAM
}
