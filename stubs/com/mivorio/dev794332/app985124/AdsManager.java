package com.mivorio.dev794332.app985124;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service: it shows no ads. It only lets the screens' ad calls run; the real
 * service is not part of this build.
 */
public final class AdsManager
{
	private AdsManager()
	{
	}

	/** Would fill the container with a content ad; leaves it empty. */
	public static void showContentAd(Activity activity, LinearLayout container)
	{
	}

	/** Would reset the ad state when a screen comes back; there is none. */
	public static void reset()
	{
	}
}
