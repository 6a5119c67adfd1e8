/*
 * Sizes an ImageView so its box follows the aspect ratio of its drawable, driven by the width, the
 * height or both, as chosen in XML attributes. The constructor reads those attributes once into
 * final fields. onMeasure then works on the content size (the spec size less padding). If an
 * ancestor ID and a ratio other than 1.0 are set, it first caps that size at a fraction of the
 * named ancestor's size. It then rewrites one or both measure specs as EXACTLY before handing them
 * to ImageView.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightDriven;
    private final double heightRatio;
    private final int parentId;
    private final boolean widthDriven;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attributes are read once here, so changing the drive flags, ratios or ancestor later
        // has no effect on this view.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectDriven is a bit set. Bit 1 makes the view width-driven and bit 2 height-driven.
        // Both may be set at once.
        this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriven, 0) & 1) == 1;
        this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectDriven, 0) & 2) == 2;
        // NO_ID means no ancestor is named, and the cap below is skipped.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
        // A ratio is the fraction of the ancestor's size allowed for this view; with both ratios
        // at 1.0, onMeasure skips the ancestor lookup entirely.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        double width = View.MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double height = View.MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // The cap can only shrink the available width or height, never grow it.
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            // Walk up the hierarchy to the ancestor whose size limits this view.
            View currView = (View) getParent();
            ViewGroup.LayoutParams currLayoutParams = null;
            while (true) {
                if (currView == null) {
                    break;
                }
                if (currView.getId() != this.parentId) {
                    currLayoutParams = null;
                    currView = (View) currView.getParent();
                } else {
                    currLayoutParams = currView.getLayoutParams();
                    break;
                }
            }
            // Params stay null if no ancestor matched parentId, so the cap is skipped.
            if (currLayoutParams != null) {
                // Only an explicit pixel size counts; MATCH_PARENT and WRAP_CONTENT are negative
                // and fall back to the measured width. Example: ancestor 400 px, widthRatio 0.5,
                // 20 px horizontal padding gives a maxWidth of 180.
                double parentWidth = currLayoutParams.width > 0 ? currLayoutParams.width : currView.getMeasuredWidth();
                double maxWidth = (parentWidth * this.widthRatio) - hPadding;
                double parentHeight;
                if (currLayoutParams.height > 0) {
                    parentHeight = currLayoutParams.height;
                } else {
                    parentHeight = currView.getMeasuredHeight();
                }
                double maxHeight = (parentHeight * this.heightRatio) - vPadding;
                // A cap of zero or less, such as an unmeasured ancestor, is ignored.
                if (maxWidth > 0.0d && width > maxWidth) {
                    width = maxWidth;
                }
                if (maxHeight > 0.0d && height > maxHeight) {
                    height = maxHeight;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.widthDriven && this.heightDriven) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall through to plain
                // measuring.
                if (drawableWidth > 0.0d && drawableHeight > 0.0d) {
                    double widthScale = width / drawableWidth;
                    double heightScale = height / drawableHeight;
                    // The smaller scale makes the drawable fit in both directions. Example: a
                    // 300x200 content area and a 100x100 drawable give scales of 3 and 2, so the
                    // result is 200x200 plus padding.
                    double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((drawableWidth * scale) + 0.5d) + hPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) ((drawableHeight * scale) + 0.5d) + vPadding, View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.widthDriven) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0d) {
                    // The width spec passes through unchanged; the capped width only sets the
                    // height. Example: a 200x100 drawable at a width of 300 gets a height of 150,
                    // with 0.5 added before truncation to round.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int) (0.5d + ((drawable.getIntrinsicHeight() * width) / drawableWidth)) + vPadding, View.MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.heightDriven) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0d) {
                    // The same rule mirrored: the height fixes the width. Example: a 200x100
                    // drawable at a height of 50 gets a width of 100.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5d + ((drawable.getIntrinsicWidth() * height) / drawableHeight)) + hPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        // With no drawable there is no ratio, so the specs pass through as given.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
