package com.dalrevik.chilat.sa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This extension of {@code android.widget.ImageView} adjusts its height/width to maintain
 * the aspect ratio of the included image. Thus, it is "aspect-ratio aware". It will auto
 * adjust the view's height or width so that the image included in the view is not stretched
 * or squeezed. When doing that, the available size may also be limited to a fraction of the
 * size of an enclosing view given by its id.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int ratioSourceId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 1 of adjust turns on width adjustment and bit 2 turns on height
		// adjustment. A value of 3 turns on both, and a missing attribute (0) turns on neither.
		int adjustedDimensions = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);

		adjustWidth = (adjustedDimensions & 1) == 1;
		adjustHeight = (adjustedDimensions & 2) == 2;
		// -1 means no enclosing view limits the size, and onMeasure then skips the parent search.
		ratioSourceId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioSource, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode, heightMode, widthSize, heightSize;
		double maxHeight, maxWidth;
		widthMode = MeasureSpec.getMode(widthMeasureSpec);
		heightMode = MeasureSpec.getMode(heightMeasureSpec);
		widthSize	= MeasureSpec.getSize(widthMeasureSpec);
		heightSize	= MeasureSpec.getSize(heightMeasureSpec);

		int paddingHoriz = getPaddingLeft() + getPaddingRight();
		int paddingVert = getPaddingTop() + getPaddingBottom();
		double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
		
		// The parent search runs only when a source id is set and at least one ratio differs from
		// the 1.0 default.
		if (ratioSourceId != -1 && ( (widthRatio != 1.0) || (heightRatio != 1.0) ) ) {
			ViewParent vp = getParent();
			// the topmost parent is not a View, so stop there
			while(vp instanceof View) {
				View view = (View) vp;
				if (view != null) {
					if (view.getId() == ratioSourceId) {
						ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
						maxHeight = -1.0;
						maxWidth = -1.0;
						if (viewLayoutParams != null) {
							// A positive layout width is a fixed size. MATCH_PARENT and
							// WRAP_CONTENT are negative, so the last measured width is used
							// instead. For example, a 400 px parent with ratio 0.5 and padding 20
							// gives a limit of 180.
							if (viewLayoutParams.width > 0) {
								maxWidth = viewLayoutParams.width * widthRatio - paddingHoriz;
							}
							else {
								maxWidth = view.getMeasuredWidth() * widthRatio - paddingHoriz;
							}
							if (viewLayoutParams.height > 0) {
								maxHeight = viewLayoutParams.height * heightRatio - paddingVert;
							}
							else {
								maxHeight = view.getMeasuredHeight() * heightRatio - paddingVert;
							}
							// A non-positive limit is ignored. The limit can only shrink the
							// available space, never grow it.
							if (maxWidth > 0.0 && widthAvailable > maxWidth) {
								widthAvailable = maxWidth;
							}
							if (maxHeight > 0.0 && heightAvailable > maxHeight) {
								heightAvailable = maxHeight;
							}
						}
						// Only the nearest ancestor with the id is used, and the search stops
						// there even when it has no layout params.
						break;
					}
					vp = view.getParent();
				}
			}
		}
		
		
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			double intrinsicWidth, intrinsicHeight;
			if (adjustWidth  && adjustHeight) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0.0  &&  intrinsicHeight > 0.0) {
					// The smaller of the two scales is used so the image fits both limits. For
					// example, 300x200 available and a 100x100 image give scale 2 and a 200x200
					// view plus padding.
					double scale = Math.abs(widthAvailable / intrinsicWidth);
					scale = Math.min(scale, Math.abs(heightAvailable / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int newWidth = paddingHoriz + (int) (scale * intrinsicWidth + 0.5);
					int newHeight = paddingVert + (int) (scale * intrinsicHeight + 0.5);
					super.onMeasure
						(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables with no intrinsic size (0 or negative) fall back to the standard
					// measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth) {
				intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {
					intrinsicHeight = drawable.getIntrinsicHeight();
					double newWidth = widthAvailable;
					// The width comes from the parent spec and the height follows the image's
					// proportions. For example, 200 available for a 100x50 image gives a height of
					// 100 plus vertical padding.
					double newHeight = newWidth * intrinsicHeight / intrinsicWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingVert + (int) (newHeight + 0.5), MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					intrinsicWidth = drawable.getIntrinsicWidth();
					double newHeight = heightAvailable;
					double newWidth = newHeight * intrinsicWidth / intrinsicHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingHoriz + (int) (newWidth + 0.5), MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
		
		
	}
	
}
