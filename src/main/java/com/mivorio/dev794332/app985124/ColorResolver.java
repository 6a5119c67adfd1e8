/*
 * Resolves the theme's accent colour and formats a colour as a hex label.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;

import java.util.Locale;

/**
 * The screens' accent colour and its written form.
 */
public final class ColorResolver
{
	private ColorResolver()
	{
	}

	/** The theme's accent colour. */
	public static int defaultColor(Context context)
	{
		return ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	/** The colour as "#RRGGBB". */
	public static String getLabel(Context context, int color)
	{
		// Masks off alpha first: 0xFF3F51B5 gives "#3F51B5", and a negative int still yields
		// exactly six digits.
		return String.format(Locale.US, "#%06X", color & 0xffffff);
	}
}
