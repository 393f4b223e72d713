// Stand-in for Baidu map SDK's OverlayOptions (com.baidu.mapapi.map), written from the app's callers:
// the description of something to draw on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
