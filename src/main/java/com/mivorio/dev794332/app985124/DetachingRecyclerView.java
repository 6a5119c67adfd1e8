/*
 * A RecyclerView that gives up its adapter each time it is detached from a window, and otherwise
 * keeps the base constructors.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Swapping in a null adapter with the flag set to true unhooks the old adapter and removes
		// and recycles the existing views.
		swapAdapter(null, true);
	}
}
