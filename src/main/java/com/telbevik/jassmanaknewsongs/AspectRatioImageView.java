/*
 * Sizes an image view so its drawable keeps its own width-to-height proportion. The constructor
 * reads XML attributes once into final fields. onMeasure first narrows the available space, if
 * asked, using an ancestor view's size multiplied by a ratio. It then derives one or both
 * dimensions from the drawable's intrinsic size and passes EXACTLY specs to ImageView's own
 * measuring. When there is no drawable, no scale flag is set, or the intrinsic size is unknown, it
 * falls back to ordinary ImageView measuring.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidthRatio;
	private final boolean matchHeightRatio;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		int scaleEdges = a.getInt(R.styleable.AspectRatioImageView_scaleEdges, 0);

		// scaleEdges is a bit mask: 0x01 derives height from the available width, 0x02 derives
		// width from the available height, and 3 fits both. The default 0 leaves measuring
		// unchanged.
		matchWidthRatio  = (scaleEdges & 0x01) == 0x01;
		matchHeightRatio = (scaleEdges & 0x02) == 0x02;
		// -1 marks "no ancestor"; onMeasure tests for exactly this value before searching.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

			a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			int paddingHoz = this.getPaddingLeft() + this.getPaddingRight();
			int paddingVer = this.getPaddingTop() + this.getPaddingBottom();
			double measW, measH;
			double maxH = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingVer;
			double maxW = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingHoz;

			// The ancestor cap applies only when an id is set and at least one ratio differs from
			// 1.0. With both ratios at 1.0, relativeTo is ignored.
			if ((relativeToId != -1) && (widthRatio != 1.0 || heightRatio !=  1.0))
			{
				// If we have been asked to set the size of the image relative to the size of 
				// one of the other views in the hierarchy then find those views and use the
				// width and height of those views as the maxH and maxW for this view.

				View v = (View)this.getParent();

				// Walks up the parents; the nearest ancestor with the id is used and the search
				// stops there, even if it has no layout params.
				while (v != null) {
					if (v.getId() == relativeToId) {
						ViewGroup.LayoutParams vp = v.getLayoutParams();

						if (vp != null) {
							double relW, relH;

							// A fixed layout size (> 0) wins; MATCH_PARENT and WRAP_CONTENT fall
							// back to the last measured size. Example: width 400, ratio 0.5,
							// padding 20 gives relW 180.
							if (vp.width > 0) {
								relW = (double)vp.width * widthRatio - paddingHoz;
							} else {
								relW = (double)v.getMeasuredWidth() * widthRatio - paddingHoz;
							}

							if (vp.height > 0) {
								relH = (double)vp.height * heightRatio - paddingVer;
							} else {
								relH = (double)v.getMeasuredHeight() * heightRatio - paddingVer;
							}

							// The ancestor size can only shrink the space from the spec, never
							// enlarge it. A non-positive result is ignored.
							maxH = ((relH > 0) && maxH > relH) ? relH : maxH;
							maxW = ((relW > 0) && maxW > relW) ? relW : maxW;
						}

						break;
					}

					v = (View)v.getParent();
				}
			}
		

			Drawable d = this.getDrawable();

			if (d != null) {
				if (matchWidthRatio && matchHeightRatio) {
					double dw = (double)d.getIntrinsicWidth();
					double dh = (double)d.getIntrinsicHeight();

					if ((dw > 0) && (dh > 0)) {
						// The smaller scale factor makes the image fit both bounds. Example: maxW
						// 300, maxH 200, drawable 100×50 gives factors 3 and 4; 3 wins, so the
						// result is 300×150. abs keeps the factor positive when padding exceeds
						// the spec size.
						double ratio = Math.min(Math.abs(maxW / dw), Math.abs(maxH / dh));

						measW = dw * ratio;
						measH = dh * ratio;
						// Adding 0.5 before the int cast rounds to the nearest pixel instead of
						// truncating.
						measW += 0.5;
						measH += 0.5;
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						return;
					}

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)measW + paddingHoz, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)measH + paddingVer, MeasureSpec.EXACTLY));
				}
				else if (matchWidthRatio)
				{
					double originalW = (double)d.getIntrinsicWidth();

					if (originalW > 0)
					{
						double originalH = (double)d.getIntrinsicHeight();

						// The width spec is passed through unchanged and only height is forced.
						// Example: maxW 300, drawable 100×50 gives 150.5, so 150 plus vertical
						// padding.
						measH = maxW * originalH / originalW;
						measH += 0.5;

						super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)measH + paddingVer, MeasureSpec.EXACTLY));
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
				else if (matchHeightRatio)
				{
					double originalH = (double)d.getIntrinsicHeight();

					if (originalH > 0)
					{
						double originalW = (double)d.getIntrinsicWidth();

						// Mirror of the width case: the height spec is kept and the width is
						// scaled from the available height.
						measW = originalW * maxH / originalH;
						measW += 0.5;

						super.onMeasure(MeasureSpec.makeMeasureSpec((int)measW + paddingHoz, MeasureSpec.EXACTLY), heightMeasureSpec);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		
	}

}
