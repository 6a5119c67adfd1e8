/*
 * Checks the app's custom views and its Glide setup. AspectRatioImageView is measured with exact
 * specs around a 100x50 drawable, DetachingRecyclerView is attached and then removed, and the
 * manifest's Glide module is parsed and its effect read back from Glide. Each view test replaces
 * the activity's content, so tests share no view state.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/** Measures a view of the given attributes showing a 100x50 drawable in a 400x400 ancestor. */
	private AspectRatioImageView measure(AttributeSet attrs, int width, int height)
	{
		FrameLayout ancestor = new FrameLayout(activity);
		// The id lets aspectParentId find this frame, and the 400x400 layout gives the ancestor
		// cap its base.
		ancestor.setId(android.R.id.widget_frame);
		activity.setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		ancestor.addView(view);
		// Both specs are EXACTLY, so any size other than the offered one comes from the view's own
		// ratio logic.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		return view;
	}

	private static AttributeSet driven(String flags)
	{
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectDriven, flags).build();
	}

	@Test
	public void aspectRatioImageViewKeepsTheDrawablesRatio()
	{
		// The drawable ratio is 2:1, so width 200 drives height 200 / 2 = 100 and the 300 offered
		// is ignored.
		AspectRatioImageView byWidth = measure(driven("width"), 200, 300);
		assertEquals(200, byWidth.getMeasuredWidth());
		assertEquals(100, byWidth.getMeasuredHeight());

		// Height 60 drives width 60 * 2 = 120.
		AspectRatioImageView byHeight = measure(driven("height"), 300, 60);
		assertEquals(120, byHeight.getMeasuredWidth());
		assertEquals(60, byHeight.getMeasuredHeight());

		// With both flags on a square 300 offer, width wins: 300 wide, 150 high.
		AspectRatioImageView both = measure(driven("width|height"), 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// Without attributes the view keeps the offered height of 300.
		AspectRatioImageView free = measure(null, 300, 300);
		assertEquals(300, free.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageViewIsCappedByTheNamedAncestor()
	{
		AttributeSet capped = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectDriven, "width|height")
				.addAttribute(R.attr.aspectParentId, "@android:id/widget_frame")
				.addAttribute(R.attr.aspectWidthRatio, "0.5")
				.build();
		// 400 * 0.5 caps the width at 200 of the 300 offered.
		AspectRatioImageView view = measure(capped, 300, 300);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached()
	{
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
			{
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 1;
			}
		});
		root.addView(list);
		assertNotNull(list.getAdapter());
		// Removing the view from the hierarchy detaches it, and that is what clears the adapter;
		// while attached it keeps it.
		root.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void glideAppliesTheModuleFromTheManifest() throws Exception
	{
		// ManifestParser reads the GlideModule entries declared in the manifest; exactly one is
		// expected, GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		// getDecodeFormat is not public, so it is read by reflection from the instance Glide.get
		// builds with the module applied.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
