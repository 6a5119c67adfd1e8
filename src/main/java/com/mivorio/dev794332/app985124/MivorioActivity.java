/*
 * Gives each screen a fixed order: onCreate sets the layout, finds or hides the toolbar and posts
 * onDelayedAdLoad; onPostCreate reads the toolbar's colours and passes them to
 * onToolbarSwatchReady; menus may tint their icons with the same title colour. Subclasses choose
 * the toolbar, parent screens and status bar handling by overriding the hooks. The up arrow either
 * restarts the parent with CLEAR_TOP or just finishes a detail screen.
 */
package com.mivorio.dev794332.app985124;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The screens' base: sets the screen's content, the toolbar (title, up arrow to the parent screen)
 * and, once the screen has built its views, hands it the toolbar's colours and lets it load ads.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Null when the layout has no R.id.toolbar or isToolbarEnabled is false.
	 */
	private Toolbar toolbar;

	/** Finds the screen an up arrow leads to. */
	public static class NavigationHelper
	{
		/** True for the toolbar's "material" navigation when the screen has a parent to go up to. */
		public boolean isParentReachable(MivorioActivity activity, String style)
		{
			return "material".equals(style) && findParent(activity) != null;
		}

		/** The first of the screen's parent class names that is another activity of this app, or null. */
		ComponentName findParent(MivorioActivity activity)
		{
			String[] names = activity.getParentClassNamesArray();
			if (names == null)
				return null;
			for (String name : names)
			{
				// Skips empty names and the screen's own class, so a screen never counts as its
				// own parent.
				if (name == null || name.length() == 0 || name.equals(activity.getClass().getName()))
					continue;
				// Built in this app's package; getActivityInfo throws when no such activity is
				// declared, and the next name is tried.
				ComponentName parent = new ComponentName(activity, name);
				try
				{
					activity.getPackageManager().getActivityInfo(parent, 0);
					return parent;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not an activity of this app.
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar can be found in it.
		setContentView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A disabled toolbar is hidden and forgotten, so later steps treat the screen as having
		// none.
		if (toolbar != null && !isToolbarEnabled())
		{
			toolbar.setVisibility(View.GONE);
			toolbar = null;
		}
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			// Uses the screen's own isParentReachable, which is false unless overridden.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Posted, so the screen's own onCreate has built the views it touches.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/** After the screen's own onCreate and before any service connection draws on its tints. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (toolbar != null)
			reportToolbarColors();
	}

	private void reportToolbarColors()
	{
		// -1 means no colour; an opaque white background, 0xFFFFFFFF, is also -1 as an int and
		// reads the same.
		int color = -1;
		if (toolbar.getBackground() instanceof ColorDrawable)
			color = ((ColorDrawable) toolbar.getBackground()).getColor();
		// setStatusBarColor exists only from Lollipop on.
		if (color != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(color);
		int style = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		// A missing toolbar_theme attribute resolves to 0 and gives a tint of -1.
		onToolbarSwatchReady(color, style != 0 ? ThemeUtils.getPrimaryTint(ThemeUtils.loadThemeStyle(this, style)) : -1);
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
		// Also set on the action bar when there is one, since the toolbar shows that title.
		ActionBar bar = getSupportActionBar();
		if (bar != null)
			bar.setTitle(titleId);
	}

	/** Ends a screen's menu creation; tintIcons gives the menu's icons the toolbar's title colour. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		int style = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (tintIcons && style != 0)
		{
			int tint = ThemeUtils.getPrimaryTint(ThemeUtils.loadThemeStyle(this, style));
			for (int i = 0; i < menu.size(); i++)
			{
				// mutate keeps the filter off drawables shared with other uses of the same icon.
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null)
					icon.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** Up goes to the parent screen; a detail screen just closes, back to whatever opened it. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home is handled here only when isParentReachable is true; otherwise the superclass
		// decides.
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			ComponentName parent = new NavigationHelper().findParent(this);
			// CLEAR_TOP returns to an existing parent instance by finishing the screens above it;
			// this screen is finished in every case.
			if (!isDetailActivity() && parent != null)
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Sets the screen's layout, which holds the toolbar (R.id.toolbar) when it has one. */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled()
	{
		// Defaults: no toolbar, no up arrow, not a detail screen.
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	/** Class names of the screens this one may go up to, the first found wins. */
	public abstract String[] getParentClassNamesArray();

	protected boolean isDetailActivity()
	{
		return false;
	}

	/** True when the status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor()
	{
		return true;
	}

	/** The toolbar's background colour (-1 when it has none) and title colour (-1 without a toolbar theme). */
	protected void onToolbarSwatchReady(int color, int tintColor)
	{
	}

	/** Called once the screen is built, for ads that wait for it. */
	public void onDelayedAdLoad()
	{
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
