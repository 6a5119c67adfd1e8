package com.mivorio.dev794332.app985124;

/**
 * Attribute sets the app's views read by index.
 */
final class Attrs
{
	static final class Styleable
	{
		/** Driver flags, height ratio, ancestor id, width ratio: indexes 0..3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
