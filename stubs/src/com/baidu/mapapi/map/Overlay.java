// Stand-in for Baidu map SDK's Overlay (com.baidu.mapapi.map), written from the app's callers: one
// thing drawn on the map, as added by BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public class Overlay {
    final OverlayOptions options;

    Overlay(OverlayOptions options) {
        this.options = options;
    }
}
