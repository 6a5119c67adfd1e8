/*
 * Walks every launcher activity the package manager lists for the app and launches each through
 * Device. For each it prints the toolbar title, the visible rows and the player's track title and
 * times, then clicks row 1, lets Device run and prints the player again. A failure in one screen
 * is printed and the loop goes on with the next.
 */
package com.mivorio.dev794332.app985124;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: launches each launcher activity of the manifest as a device does,
 * taps its second track and prints what the screen shows. README: mvn -q -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		Device device = new Device();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(device.app.getPackageName());
		for (ResolveInfo found : device.app.getPackageManager().queryIntentActivities(launcher, 0))
		{
			Intent intent = new Intent(launcher).setClassName(found.activityInfo.packageName, found.activityInfo.name);
			System.out.println("== " + found.activityInfo.name);
			try
			{
				View screen = device.launch(intent).get().getWindow().getDecorView();
				System.out.println("title bar: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
				RecyclerView list = screen.findViewById(R.id.recycler);
				// getChildCount counts only the rows laid out in the view, not the adapter's full
				// item count.
				for (int i = 0; i < list.getChildCount(); i++)
				{
					View row = list.getChildAt(i);
					System.out.println("row " + i + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
				}
				System.out.println("player: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
				System.out.println("tap row 1");
				// Needs at least two laid-out rows; with fewer, getChildAt returns null and the
				// NullPointerException lands in the catch below.
				list.getChildAt(1).performClick();
				device.run();
				System.out.println("player: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
			}
			catch (RuntimeException | AssertionError failure)
			{
				System.out.println("failed: " + failure);
			}
		}
	}

	private static CharSequence text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText();
	}
}
