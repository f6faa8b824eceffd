/*
 * Item overlay that draws its markers and can also draw one extra bitmap, fixed to the screen at
 * the map's centre.
 */
package com.drametia.taxibu.common.map.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class TaxiItemizedIconOverlay<OverlayItem> extends ItemizedIconOverlay {

    private Bitmap currentImage;
    private Paint paint = new Paint();

    public TaxiItemizedIconOverlay(final Context context, final List items, OnItemGestureListener tapListener) {
        super(context, items, tapListener);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        if (currentImage != null) {
            // The bitmap is centred horizontally. Vertically, y = (H - 2h) / 2 = H/2 - h, which
            // puts its bottom edge on the view's centre line. For example, an 800 px view and a 60
            // px image give y = 340, with the bottom at 400.
            canvas.drawBitmap(currentImage, (mapView.getWidth() - currentImage.getWidth()) / 2,
                    (mapView.getHeight() - 2 * currentImage.getHeight()) / 2, paint);
        }
    }

    public Bitmap getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(Bitmap currentImage) {
        this.currentImage = currentImage;
    }
}
