// Stand-in for Baidu location SDK's BDAbstractLocationListener (com.baidu.location), written from the
// app's callers: receives the fixes a LocationClient delivers.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
