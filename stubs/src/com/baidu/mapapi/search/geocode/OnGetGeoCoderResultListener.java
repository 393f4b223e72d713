// Stand-in for Baidu search SDK's OnGetGeoCoderResultListener (com.baidu.mapapi.search.geocode),
// written from the app's callers: receives a GeoCoder's answers.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
