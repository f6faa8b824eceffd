/*
 * Tile source that builds each request URL by appending a tile's x, y and zoom to the static
 * TILE_URL prefix. The base URLs passed to the parent are not used for this.
 */
package com.drametia.taxibu.common.map.osmdroid;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class CustomTileSource extends XYTileSource {
    public static String TILE_URL = "http://maps.gomap.az/info/xyz.do?lng=az&x=";

    public CustomTileSource(String name, int minZoom, int maxZoom, int tileSizePixels, String localeIdent, String[] baseUrl) {
        super(name, null, minZoom, maxZoom, tileSizePixels, localeIdent, baseUrl);
    }

    @Override
    public String getTileURLString(MapTile aTile) {
        // For tile x=5, y=7 at zoom 12, the result is TILE_URL followed by 5&y=7&z=12&f=jpg.
        return new StringBuilder(String.valueOf(TILE_URL)).append(aTile.getX())
                .append("&y=").append(aTile.getY())
                .append("&z=").append(aTile.getZoomLevel())
                .append("&f=jpg").toString();
    }
}
