/*
 * Renderer that strokes a PolylineOverlayItem's screen points as one connected, anti-aliased line
 * nine pixels wide.
 */
package com.drametia.taxibu.common.map.yandex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class RectRender implements IRender {

    
 
    @Override
    public void draw(Canvas canvas, OverlayItem item_) {
        
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);     // Только контур
        mPaint.setStrokeWidth(9);               // Ширина линии

        
        // Any item passed here must be a PolylineOverlayItem; any other type throws
        // ClassCastException.
        PolylineOverlayItem item = (PolylineOverlayItem)item_;

        Path mPath = new Path();
        // A null or empty point list draws nothing, and a single point gives only a moveTo with no
        // visible segment.
        if (item.screenPoints==null || item.screenPoints.size()<=0) {
            return;
        }
        ScreenPoint p = item.screenPoints.get(0);
        mPath.moveTo(p.getX(), p.getY());
        // Points are joined in list order; for example, three points give two segments, 0 to 1 and
        // 1 to 2.
        for (int i=1;i<item.screenPoints.size(); i++) {
            p = item.screenPoints.get(i);
            mPath.lineTo(p.getX(), p.getY());
        }
        canvas.drawPath(mPath, mPaint);
    }

}
