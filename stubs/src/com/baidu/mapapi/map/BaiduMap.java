// Stand-in for Baidu map SDK's BaiduMap (com.baidu.mapapi.map), written from the app's callers: the
// state of one map view — where it looks (target, zoom), the my-location layer and its data, the
// overlays drawn on it — and the touch listener its MapView reports to. Dragging the MapView moves
// the target (Web-Mercator scale at the current zoom).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final MapView view;
    private LatLng target = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private final List<Overlay> overlays = new ArrayList<>();
    private OnMapTouchListener touchListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public MapStatus getMapStatus() {
        return new MapStatus(target, zoom, new Point(view.getWidth() / 2, view.getHeight() / 2));
    }

    public void setMapStatus(MapStatusUpdate update) {
        apply(update.status);
    }

    /** Moves the map to the new status (this map has no frames to animate through). */
    public void animateMapStatus(MapStatusUpdate update) {
        apply(update.status);
    }

    private void apply(MapStatus status) {
        if (status.target != null) {
            target = status.target;
        }
        if (!Float.isNaN(status.zoom)) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, status.zoom));
        }
        view.invalidate();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Removes every overlay from the map. */
    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    void onTouch(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }

    /** Drags the map content by (dx, dy) pixels: the target moves the opposite way. */
    void panBy(float dx, float dy) {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, zoom));
        double latitude = target.latitude + dy * degreesPerPixel * Math.cos(Math.toRadians(target.latitude));
        double longitude = target.longitude - dx * degreesPerPixel;
        latitude = Math.max(-85.0, Math.min(85.0, latitude));
        longitude = ((longitude + 540.0) % 360.0) - 180.0;
        target = new LatLng(latitude, longitude);
        view.invalidate();
    }
}
