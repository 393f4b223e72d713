// Stand-in for Baidu search SDK's GeoCodeResult (com.baidu.mapapi.search.geocode), written from the
// app's callers: the answer to an address-to-point search (the app asks none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
