/*
 * Builds a framed picture out of plain views: a shadow image along the bottom, one to three
 * stacked bordered frames above it, and a LoaderImageView on top that loads from a URI. Each extra
 * frame is shifted three pixels right and down, so a deeper stack looks like several pictures
 * piled up. The shadow's id anchors every other child through an ABOVE rule. onLayout rescales the
 * shadow to the view's width whenever the size changes.
 */
package com.dravovex.riversip.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravovex.riversip.R;
import com.solnedex.components.LoaderImageView;

public class RiversipImageView extends RelativeLayout {

	/**
	 * Fixed child id for the shadow; it is set before the frames and the image add the ABOVE rules
	 * that point at it.
	 */
	private static final int shadowId = 1;
	
	private ImageView shadow;
	private LoaderImageView imageView;
	
	public RiversipImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(1);
	}

	public RiversipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(1);
	}

	public RiversipImageView(Context context) {
		super(context);
		
		init(1);
	}
	
	public RiversipImageView(Context context, int stackDepth) {
		super(context);
		
		init(stackDepth);
	}
	
	private void init(int stackDepth) {
		// Depth is clamped to 1..3, so 0 becomes 1 and 5 becomes 3; each level past the first adds
		// 3 pixels of room, for example 6 pixels at depth 3.
		stackDepth = Math.max(1, Math.min(3, stackDepth));

		int additionalWidth = 3 * (stackDepth-1);
		int additionalHeight = 3 * (stackDepth-1);
		
		Context context = getContext();
		
		shadow = new ImageView(context);
		shadow.setImageResource(R.drawable.picture_bottom_alpha_shade);		
		shadow.setId(shadowId);
		// MATRIX scale type is needed so that the matrix set in onLayout is used for drawing.
		shadow.setScaleType(ImageView.ScaleType.MATRIX);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);		
		// The left margin equals the stack offset, so the shadow lines up under the frontmost
		// frame.
		layoutParams.setMargins(additionalWidth, 0, 0, 0);
		addView(shadow, layoutParams);

		PaintDrawable border = new PaintDrawable(0xff78aad1);
		PaintDrawable bg = new PaintDrawable(0xffffffff);
		InsetDrawable insetBg = new InsetDrawable(bg, 1);

		// The border colour fills the whole frame and the white layer is inset by 1 pixel on each
		// side, which leaves a 1-pixel border; every frame shares this one drawable.
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { border, insetBg });
		
		// This is the subtle effect of more than one image
		int l = 0, t = 0, r = additionalWidth, b = additionalHeight;
		// Margins step by 3 pixels per frame: at depth 3 the frames get (0,0,6,6), (3,3,3,3) and
		// (6,6,0,0), and the loop leaves l and t at 9.
		for (int i=0; i < stackDepth; i++) {
			View innerBorderView = new View(context);
			innerBorderView.setBackgroundDrawable(layerDrawable);
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			params.addRule(ABOVE, shadowId);			
			params.setMargins(l, t, r, b);
			addView(innerBorderView, params);
		
			l+=3;
			t+=3;
			r-=3;
			b-=3;						
		}
		
		// This is your friendly main image view
		imageView = new LoaderImageView(context, (String) null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(ABOVE, shadowId);
		
		// The image sits inside the frontmost frame; at depth 1 that frame has zero margins and
		// the image gets (3,3,2,2).
		params.setMargins(l, t, 2, 2);		

		addView(imageView, params);
	}

	
	public void setImageDrawable(String uri) {		
		imageView.setImageDrawable(uri);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {		
		if (changed) {
			// Scale the shadow image to the view's width, keeping its aspect ratio
			Drawable shadowDrawable = this.shadow.getDrawable();
			float shadowWidth = shadowDrawable.getIntrinsicWidth();
			// The width leaves out the shadow's left offset. The scaled height keeps the drawable's
			// aspect ratio: a 100-wide shadow stretched to 300 gets three times its height.
			float newWidth = right - left - shadow.getLeft();
			float scale = newWidth / (float)shadowWidth;
			float shadowHeight = shadowDrawable.getIntrinsicHeight();
			float newHeight = shadowHeight * scale;
					
			Matrix matrix = new Matrix();			
			// The target rectangle has the same aspect ratio as the source, so the CENTER fit
			// fills it exactly.
			matrix.setRectToRect(new RectF(0, 0, shadowWidth, shadowHeight), new RectF(0, 0, newWidth, newHeight), Matrix.ScaleToFit.CENTER);
			this.shadow.setImageMatrix(matrix);
		}
			
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Returns the drawable's own height, not the height after onLayout has scaled it.
	 */
	public int getShadowHeight() {
		return shadow.getDrawable().getIntrinsicHeight();
	}
}
