/*
 * FrameLayout around the map that paints a pin bitmap after its children, so the pin sits on top
 * of the map.
 */
package com.drametia.taxibu.common.map.google;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * Holds the map view and draws the current image over it, its bottom edge on the map's centre, as
 * TaxiWebView does. A null image shows no pin.
 */
public class MapWrapperLayout extends FrameLayout {

	private Bitmap currentImage;
	private Paint paint = new Paint();

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public void setCurrentImage(Bitmap currentImage) {
		this.currentImage = currentImage;
		invalidate();
	}

	/**
	 * dispatchDraw is used rather than onDraw because a FrameLayout skips onDraw unless it has a
	 * background. The image is drawn after super so the map is underneath. For example, a view 800
	 * high with a 60-high image gives a top of 340 and a bottom edge at 400, the centre.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (currentImage != null) {
			canvas.drawBitmap(currentImage, (getWidth() - currentImage.getWidth()) / 2, (getHeight() - (2 * currentImage.getHeight())) / 2, paint);
		}
	}
}
