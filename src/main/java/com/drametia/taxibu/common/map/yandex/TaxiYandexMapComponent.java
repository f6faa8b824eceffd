/*
 * Map kit view subclass that draws a pin bitmap after the map itself. setCurrentImage swaps the
 * bitmap and invalidates, so the next draw shows the change.
 */
package com.drametia.taxibu.common.map.yandex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import ru.yandex.yandexmapkit.MapView;

/**
 * The map kit's view with the floating pick-up or end-point pin: the current image is drawn over
 * the map, its bottom edge on the map's centre, as TaxiWebView does. A null image shows no pin.
 */
public class TaxiYandexMapComponent extends MapView {

	private Bitmap currentImage;
	private Paint paint = new Paint();

	public TaxiYandexMapComponent(Context context) {
		super(context);
	}

	public TaxiYandexMapComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentImage(Bitmap currentImage) {
		this.currentImage = currentImage;
		invalidate();
	}

	/**
	 * super runs first so the map is underneath. A 480-wide view with a 40-wide image gives a left
	 * edge of 220, which centres it. Both offsets use integer division, so an odd difference
	 * rounds toward zero.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentImage != null) {
			canvas.drawBitmap(currentImage, (getWidth() - currentImage.getWidth()) / 2, (getHeight() - (2 * currentImage.getHeight())) / 2, paint);
		}
	}
}
