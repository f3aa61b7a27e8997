package com.rendario.tyjfjy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio. The available space can
 * first be capped to a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth, adjustHeight;
	private final double widthRatio, heightRatio;
	private final int ratioTargetId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 is a bit set: 1 allows the width to be adjusted and 2 the height, so 3 allows
		// both. The default 0 leaves measuring to ImageView.
		this.adjustWidth = (a.getInt(0, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(0, 0) & 2) == 2;
		// -1 means no target, and then the ancestor search is skipped.
		this.ratioTargetId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1.f);
		this.heightRatio = a.getFloat(1, 1.f);
		// Recycle only after every attribute has been read.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The dimensions we'll calculate
		int width, height;

		// modes for the measurements
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// the actual measurements
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// the horizontal and vertical padding for this View
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// The max width and height we can use.
		// These values may be constrained by our ratio / ratioTargetId
		// (if one was set)
		double maxWidth = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		double maxHeight = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);
		
		// Constrain our size based on ratioTargetId / ratio if we are allowed to resize.
		// Active it if one our ratios is not 1 and we have a ratioTargetId
		if (ratioTargetId != -1 && (widthRatio != 1.f || heightRatio != 1.f)) {
			// find the View with our ratio target's id
			// assumed to be at some parent level
			View v = (View) getParent();
			// Walks up the parents and stops at the first one whose id matches. If none matches,
			// maxWidth and maxHeight stay as given by the specs.
			while (v != null) {
				if (v.getId() == ratioTargetId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					
					if (lp != null) {
						double targetWidth, targetHeight;
						
						// match the measurements for the target
						// take into account our padding
						if (lp.width > 0) {
							targetWidth = lp.width * widthRatio - horizontalPadding;
						} else {
							targetWidth = (v.getMeasuredWidth() * widthRatio) - horizontalPadding;
						}
						if (lp.height > 0) {
							targetHeight = lp.height * heightRatio - verticalPadding;
						} else {
							targetHeight = (v.getMeasuredHeight() * heightRatio) - verticalPadding;
						}
						
						// The cap only ever shrinks the space; a non-positive target size is
						// ignored.
						if (targetWidth > 0.0 && maxWidth > targetWidth) {
							maxWidth = targetWidth;
						}
						if (targetHeight > 0.0 && maxHeight > targetHeight) {
							maxHeight = targetHeight;
						}
					}
					
					break;
				}
				
				v = (View) v.getParent();
			}
		}

		// get a reference to the drawable
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				// if we're allowed to adjust the width and the height
				double drawableWidth, drawableHeight;
				drawableWidth = d.getIntrinsicWidth();
				drawableHeight = d.getIntrinsicHeight();
				
				// make sure we don't divide by zero
				if (drawableWidth > 0.0 && drawableHeight > 0.0) {
					// maxWidth or maxHeight go negative when the padding exceeds the spec size;
					// abs keeps the scale non-negative.
					double ratioX = Math.abs(maxWidth / drawableWidth);
					double ratioY = Math.abs(maxHeight / drawableHeight);
					// The smaller scale keeps the whole drawable inside both limits. A 200x100
					// drawable in 300x300 gives ratioX 1.5 and ratioY 3, so 300x150 plus padding.
					double ratio = Math.min(ratioX, ratioY);
					
					// constrain the measured width and height to maintain the ratio
					width = (int) (drawableWidth * ratio + 0.5) + horizontalPadding;
					height = (int) (drawableHeight * ratio + 0.5) + verticalPadding;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (adjustWidth) {
				// we're allowed to adjust the width
				double drawableWidth, drawableHeight;
				
				drawableWidth = d.getIntrinsicWidth();
				
				// make sure we don't divide by zero
				if (drawableWidth > 0.0) {
					// keep the original width spec, but adjust the height
					// to maintain the ratio
					drawableHeight = d.getIntrinsicHeight();
					// The width spec is kept and the height is forced. maxWidth 300 with a 200x100
					// drawable gives 150 plus vertical padding.
					height = (int) (maxWidth * drawableHeight / drawableWidth + 0.5) + verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (adjustHeight) {
				// we're allowed to adjust the height
				double drawableWidth, drawableHeight;
				
				drawableHeight = d.getIntrinsicHeight();
				
				// make sure we don't divide by zero
				if (drawableHeight > 0.0) {
					// keep the original height spec, but adjust the width
					// to maintain the ratio
					drawableWidth = d.getIntrinsicWidth();
					// The height spec is kept and the width is forced. maxHeight 300 with a
					// 200x100 drawable gives 600 plus horizontal padding.
					width = (int) (maxHeight * drawableWidth / drawableHeight + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				// do not mess with the dimensions
				// this ends up being the width and height we already have
				// for the result of the measurement
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			// there is no drawable.
			// just use the measurements we already have for the result
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Measure with exact specs built from the dimensions we calculated
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
}
