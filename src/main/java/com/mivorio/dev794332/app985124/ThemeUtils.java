/*
 * Resolves attributes of a context's theme, builds a theme with an overlay style applied, and
 * reads text colours from it. Colour look-ups share color(), which accepts either a literal colour
 * or a colour state list reference and otherwise returns a fallback.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

/**
 * Theme look-ups: attributes of the activity's theme, and the text colours of a theme overlay
 * such as the toolbar's.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource an attribute of the context's theme names, 0 when it names none. */
	public static int resolveThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveAttribute follows references; an attribute holding a literal value rather than a
		// resource leaves resourceId 0.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/** The context's theme with the given style laid over it, as a view themed with it sees it. */
	public static Resources.Theme loadThemeStyle(Context context, int styleResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// setTo copies the context's theme, so applying the style does not change the context's
		// own theme.
		theme.setTo(context.getTheme());
		// Force true lets the overlay replace attributes the base theme already sets.
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getPrimaryTint(Resources.Theme theme)
	{
		return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The primary tint faded by the theme's disabled alpha, for controls that are off. */
	public static int getSecondaryTint(Resources.Theme theme, int primaryTint)
	{
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) || value.type != TypedValue.TYPE_FLOAT)
			return primaryTint;
		// Example: an opaque primary tint (alpha 255) with a disabledAlpha of 0.5 rounds 127.5 to
		// alpha 128, and the RGB bits stay as they were.
		int alpha = Math.round(Color.alpha(primaryTint) * value.getFloat());
		return (primaryTint & 0xffffff) | (alpha << 24);
	}

	/** A colour attribute of the context's theme, black when it is not set. */
	public static int resolveColor(Context context, int attr)
	{
		return color(context.getTheme(), attr, Color.BLACK);
	}

	private static int color(Resources.Theme theme, int attr, int fallback)
	{
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true))
			return fallback;
		// Literal colours come back directly; anything else must be a resource reference for a
		// colour state list, whose default colour is used.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			return value.data;
		ColorStateList list = value.resourceId != 0
			? ResourcesCompat.getColorStateList(theme.getResources(), value.resourceId, theme) : null;
		return list != null ? list.getDefaultColor() : fallback;
	}
}
