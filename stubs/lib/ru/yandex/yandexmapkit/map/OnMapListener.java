// Stand-in for the Yandex map kit's OnMapListener: hears of each change of the map's centre or zoom.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
	void onMapActionEvent(MapEvent mapEvent);
}
