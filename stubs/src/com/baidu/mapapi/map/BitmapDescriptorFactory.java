// Stand-in for Baidu map SDK's BitmapDescriptorFactory (com.baidu.mapapi.map), written from the app's
// callers. Callers make descriptors in field initialisers, before any context exists, so only the
// resource id is kept.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
