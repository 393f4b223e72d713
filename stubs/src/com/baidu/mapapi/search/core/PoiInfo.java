// Stand-in for Baidu search SDK's PoiInfo (com.baidu.mapapi.search.core), written from the app's
// callers: one place found near a point.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String address;
    public String province;
    public String city;
    public String area;
    public LatLng location;
}
