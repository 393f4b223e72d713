// Stand-in for Baidu search SDK's ReverseGeoCodeResult (com.baidu.mapapi.search.geocode), written from
// the app's callers: what lies at a point — its address parts, district code and nearby places.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
    }

    List<PoiInfo> poiList = new ArrayList<>();
    AddressComponent addressDetail = new AddressComponent();
    int adcode;

    public List<PoiInfo> getPoiList() {
        return poiList;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public int getAdcode() {
        return adcode;
    }
}
