// Stand-in for Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), written from the app's
// callers: the image of a marker, kept as its drawable resource id.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
