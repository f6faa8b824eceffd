// Stand-in for the Yandex map kit's MapEvent: what changed on the map, as a message code.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
	/** The zoom changed. */
	public static final int MSG_ZOOM_END = 3;
	/** The user panned the map. */
	public static final int MSG_SCROLL_END = 6;
	/** The code moved the map's centre. */
	public static final int MSG_MOVE_END = 9;

	private final int msg;

	public MapEvent(int msg) {
		this.msg = msg;
	}

	public int getMsg() {
		return msg;
	}
}
