/*
 * A WebView for the map page that can paint a still bitmap over the page content. Once
 * setCurrentImage stores a non-null image, every onDraw call draws it after the WebView's own
 * drawing. Setting the image to null stops the overlay from the next draw on.
 */
package com.drametia.taxibu.common.map.yandexjsapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView class to be used for maps
 * 
 * Draws static map image if current image is set 
 * 
 *
 */
public class TaxiWebView extends WebView {

	/**
	 * Current static map image for drawing 
	 */
	private Bitmap currentImage;
	
	/**
	 * Drawing parameters
	 */
	private Paint paint = new Paint();

	public TaxiWebView(Context context) {
		super(context);
	}

	public TaxiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaxiWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public Bitmap getCurrentImage() {
		return currentImage;
	}

	public void setCurrentImage(Bitmap currentImage) {
		this.currentImage = currentImage;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(currentImage != null) {
			// Integer maths centres the image horizontally, and y = H/2 - h puts its bottom edge
			// on the vertical centre; e.g. a 400x800 canvas with a 40x60 image gives x=180,
			// y=(800-120)/2=340, bottom at 400.
			canvas.drawBitmap(currentImage, (canvas.getWidth() - currentImage.getWidth()) / 2, (canvas.getHeight() - (2 * currentImage.getHeight())) / 2, paint);
		}
	}
}
