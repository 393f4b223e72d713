// Stand-in for Baidu location SDK's LocationClient (com.baidu.location), written from the app's
// callers. The device's own services do the locating: start() takes the newest last known location
// of the enabled providers the option allows (LocationManager), adds its address from
// android.location.Geocoder when the option asks for one, and hands the fix to every registered
// listener on the main looper; then again every scanSpan ms (scanSpan >= 1000), or on each new
// position the providers report (auto-notify mode), until stop(). No location, no fix.
// Coordinates are passed on as the device reports them (no conversion to the option's coorType).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the device's LocationManager positions into BDLocation fixes for the registered listeners.
 * The started flag is shared by the scan runnable, the auto-notify listener and stop(): start()
 * posts scan once on the main handler and, in auto-notify mode, subscribes updates; scan reposts
 * itself only when not in auto-notify mode and scanSpan is at least 1000; stop() removes both.
 * Both paths pick their providers through allowed().
 */
public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private LocationListener updates;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            Location location = lastKnownLocation();
            // When no enabled provider has a location, no listener is called in this stub, unlike
            // the Baidu client, which reports a failed attempt to onReceiveLocation with an error
            // locType.
            if (location != null) {
                deliver(location);
            }
            if (started && !option.autoNotify && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void start() {
        if (started || context == null) {
            return;
        }
        started = true;
        handler.post(scan);
        if (option.autoNotify) {
            requestUpdates();
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
        if (updates != null) {
            locationManager().removeUpdates(updates);
            updates = null;
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Satellites only when the option opens GPS and the mode allows them; other sources unless the mode is Device_Sensors. */
    private boolean allowed(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving;
        }
        return option.locationMode != LocationClientOption.LocationMode.Device_Sensors;
    }

    private Location lastKnownLocation() {
        LocationManager manager = locationManager();
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            if (!allowed(provider)) {
                continue;
            }
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void requestUpdates() {
        LocationManager manager = locationManager();
        updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (started) {
                    deliver(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : manager.getProviders(true)) {
            if (!allowed(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, option.autoNotifyMinTimeMs, option.autoNotifyMinDistanceM,
                        updates, Looper.getMainLooper());
            } catch (SecurityException e) {
                // this source is not permitted; the others still report
            }
        }
    }

    private void deliver(Location location) {
        BDLocation fix = new BDLocation();
        fix.latitude = location.getLatitude();
        fix.longitude = location.getLongitude();
        fix.radius = location.hasAccuracy() ? location.getAccuracy() : 0f;
        fix.direction = location.hasBearing() ? location.getBearing() : 0f;
        fix.coorType = option.coorType;
        fix.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        if (option.isNeedAddress) {
            addAddress(fix);
        }
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(fix);
        }
    }

    private void addAddress(BDLocation fix) {
        if (!Geocoder.isPresent()) {
            return;
        }
        List<Address> found;
        try {
            found = new Geocoder(context, Locale.CHINA).getFromLocation(fix.latitude, fix.longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        if (found == null || found.isEmpty()) {
            return;
        }
        Address address = found.get(0);
        fix.country = address.getCountryName();
        fix.province = address.getAdminArea();
        fix.city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
        fix.district = address.getSubLocality();
        fix.street = address.getThoroughfare();
        fix.adCode = adCode(address);
        if (address.getMaxAddressLineIndex() >= 0) {
            fix.addrStr = address.getAddressLine(0);
        } else {
            StringBuilder text = new StringBuilder();
            for (String part : new String[]{fix.country, fix.province, fix.city, fix.district, fix.street}) {
                if (part != null && (text.length() == 0 || !text.toString().endsWith(part))) {
                    text.append(part);
                }
            }
            fix.addrStr = text.toString();
        }
    }

    /** The district code: the geocoder's "adcode" extra when it gives one, else the address's postal code. */
    static String adCode(Address address) {
        Bundle extras = address.getExtras();
        if (extras != null && extras.getString("adcode") != null) {
            return extras.getString("adcode");
        }
        return address.getPostalCode();
    }
}
