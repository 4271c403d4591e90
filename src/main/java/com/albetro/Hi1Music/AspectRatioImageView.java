/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio, optionally capped by a fraction of
 * a chosen ancestor's size. The constructor reads four styleable attributes into final fields.
 * onMeasure takes the content area from the incoming specs minus padding and may shrink it against
 * the ancestor. It then hands ImageView.onMeasure EXACTLY specs derived from the drawable's
 * proportions. With no drawable, no usable intrinsic size or no scale flag, the incoming specs
 * pass through unchanged.
 */
package com.albetro.Hi1Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final int ratioViewId;
	
	/**
	 * Fractions applied to the ancestor's size when computing the cap; they have no effect unless
	 * ratioViewId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// aspectScaleBy is read as a bit set, so a value of 3 sets both flags and the image is
		// fitted inside both dimensions.
		scaleByWidth = ((ta.getInt(R.styleable.AspectRatioImageView_aspectScaleBy, 0) & 1) == 1);	// adjusts image height based on image width
		scaleByHeight = ((ta.getInt(R.styleable.AspectRatioImageView_aspectScaleBy, 0) & 2) == 2);	// adjusts image width based on image height
		// View.NO_ID means no ancestor cap; the cap is also skipped when both ratios are 1.0.
		ratioViewId = ta.getResourceId(R.styleable.AspectRatioImageView_aspectRatioViewId, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		
		ta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // padding from this view
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // Content area available to the image; it may only shrink below, never grow.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
        // limit the available size to a fraction of the size of a given ancestor view, minus this view's padding
		if ((ratioViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent parent = getParent();
			// Walks up the parent chain and stops at the first ancestor whose id matches; if none
			// matches, the size stays as given.
			while (parent != null) {
				View view = (View) parent;
				if (view.getId() == ratioViewId) {
					ViewGroup.LayoutParams margins = view.getLayoutParams();
					if (margins != null) {
						// Only a positive layout size counts as explicit; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured size is used
						// instead. Example: measured width 1000, widthRatio 0.5, horizontal
						// padding 20 gives maxWidth 480, so a width of 600 drops to 480. A
						// non-positive cap is ignored.
						double maxWidth = ((margins.width > 0) ? margins.width : view.getMeasuredWidth()) * widthRatio - horizontalPadding;
						double maxHeight = ((margins.height > 0) ? margins.height : view.getMeasuredHeight()) * heightRatio - verticalPadding;
						if ((maxWidth > 0) && (width > maxWidth)) {
							width = maxWidth;
						}
						if ((maxHeight > 0) && (height > maxHeight)) {
							height = maxHeight;
						}
					}
					break;
				}
				parent = view.getParent();
			}
		}
		
        final Drawable drawable = getDrawable();
        if (drawable != null) {
        	if (scaleByWidth && scaleByHeight) {
	            final double dWidth = drawable.getIntrinsicWidth();
	            final double dHeight = drawable.getIntrinsicHeight();
	            
	            if ((dWidth > 0) && (dHeight > 0)) {
		            // The smaller scale fits the drawable inside both dimensions, and +0.5 rounds
		            // to the nearest pixel. Example: available 400x300, drawable 200x100 gives
		            // scaleX 2 and scaleY 3, so scale is 2 and the result is 400x200 plus padding.
		            final double scaleX = Math.abs(width / dWidth);
		            final double scaleY = Math.abs(height / dHeight);
		            final double scale = Math.min(scaleX, scaleY);
		            
		            super.onMeasure(
		            	MeasureSpec.makeMeasureSpec(((int) (dWidth * scale + 0.5) + horizontalPadding), MeasureSpec.EXACTLY),
		            	MeasureSpec.makeMeasureSpec(((int) (dHeight * scale + 0.5) + verticalPadding), MeasureSpec.EXACTLY)
		            );
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            } else if (scaleByWidth) {
	            final double dWidth = drawable.getIntrinsicWidth();
	            
	            if (dWidth > 0) {
		            final double dHeight = drawable.getIntrinsicHeight();
		            
		            // The width spec passes through unchanged, while the height follows the
		            // possibly capped width. Example: width 300 and a 200x100 drawable give a
		            // height of 150 plus vertical padding.
		            super.onMeasure(
		            	widthMeasureSpec,
		            	MeasureSpec.makeMeasureSpec(((int) (width * dHeight / dWidth + 0.5) + verticalPadding), MeasureSpec.EXACTLY)
		            );
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            } else if (scaleByHeight) {
	            final double dHeight = drawable.getIntrinsicHeight();
	            
	            if (dHeight > 0) {
		            final double dWidth = drawable.getIntrinsicWidth();
		            
		            // Mirror of the width case: the height spec is kept and the width is derived.
		            // Example: height 150 and a 200x100 drawable give a width of 300 plus
		            // horizontal padding.
		            super.onMeasure(
			            MeasureSpec.makeMeasureSpec(((int) (height * dWidth / dHeight + 0.5) + horizontalPadding), MeasureSpec.EXACTLY),
		            	heightMeasureSpec
		            );
	            } else {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            } else {
	            // no scaling requested; defer to superclass
	       	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
	        // no drawable specified; defer to superclass
	   	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
}
