// Stand-in for the Yandex map kit's OnBalloonListener: hears a balloon being shown, hidden or tapped.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

public interface OnBalloonListener {
	void onBalloonViewClick(BalloonItem balloonItem, View view);
	void onBalloonShow(BalloonItem balloonItem);
	void onBalloonHide(BalloonItem balloonItem);
	void onBalloonAnimationStart(BalloonItem balloonItem);
	void onBalloonAnimationEnd(BalloonItem balloonItem);
}
