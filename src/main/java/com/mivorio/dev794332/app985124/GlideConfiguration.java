package com.mivorio.dev794332.app985124;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Asks for 32-bit ARGB_8888 pixels, keeping full alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
