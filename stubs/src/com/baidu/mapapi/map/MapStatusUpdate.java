// Stand-in for Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map), written from the app's
// callers: a change of the map's status, applied by BaiduMap.setMapStatus / animateMapStatus.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
