/*
 * A Robolectric shadow for ZoomButtonsController whose two empty @Implementation methods run in
 * place of the real setters, while every other call goes on to ShadowZoomButtonsController.
 */
package com.drametia.taxibu;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The device's zoom buttons. Robolectric's build no zoom controls, while osmdroid's map enables
 * and disables them on every zoom; here there is nothing to enable.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
