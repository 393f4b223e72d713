// Stand-in for Baidu map SDK's Projection (com.baidu.mapapi.map), written from the app's callers:
// turns a screen point of the map into coordinates. This map renders no tiles, so every point
// answers the coordinates the map is centred on (its current target).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return map.getMapStatus().target;
    }
}
