// Stand-in for Baidu search SDK's GeoCoder (com.baidu.mapapi.search.geocode), written from the app's
// callers. The device's android.location.Geocoder does the looking up: reverseGeoCode answers on the
// main looper with the addresses it finds at the point — NO_ERROR with them as places (those with
// coordinates farther than the option's radius left out) and the first one's parts as the address
// detail; RESULT_NOT_FOUND when it finds none; NETWORK_ERROR when the geocoder fails.
// The district code is the address's "adcode" extra when the geocoder gives one, else its postal code.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private static final int MAX_RESULTS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** false when the request cannot be made (no point, destroyed); otherwise the answer follows. */
    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                listener.onGetReverseGeoCodeResult(lookUp(option));
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private static ReverseGeoCodeResult lookUp(ReverseGeoCodeOption option) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        Context context = applicationContext();
        if (context == null || !Geocoder.isPresent()) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
            return result;
        }
        List<Address> found;
        try {
            found = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(option.location.latitude, option.location.longitude, MAX_RESULTS);
        } catch (IOException | IllegalArgumentException e) {
            result.error = SearchResult.ERRORNO.NETWORK_ERROR;
            return result;
        }
        if (found == null || found.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        Address first = found.get(0);
        result.addressDetail.province = first.getAdminArea();
        result.addressDetail.city = cityOf(first);
        result.addressDetail.district = first.getSubLocality();
        result.addressDetail.street = first.getThoroughfare();
        result.adcode = adcodeOf(first);
        for (Address address : found) {
            LatLng location = address.hasLatitude() && address.hasLongitude()
                    ? new LatLng(address.getLatitude(), address.getLongitude()) : option.location;
            if (DistanceUtil.getDistance(option.location, location) > option.radius) {
                continue;
            }
            PoiInfo poi = new PoiInfo();
            poi.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
            poi.province = address.getAdminArea();
            poi.city = cityOf(address);
            poi.area = address.getSubLocality();
            poi.location = location;
            result.poiList.add(poi);
        }
        result.error = SearchResult.ERRORNO.NO_ERROR;
        return result;
    }

    private static String cityOf(Address address) {
        return address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
    }

    private static int adcodeOf(Address address) {
        Bundle extras = address.getExtras();
        String code = extras != null && extras.getString("adcode") != null ? extras.getString("adcode") : address.getPostalCode();
        if (code == null) {
            return 0;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Like the real SDK, this one is created without a context: it uses the running application. */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
