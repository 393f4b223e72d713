// Stand-in for Baidu location SDK's BDLocation (com.baidu.location), written from the app's callers:
// one location fix with its address, as LocationClient builds it from the device.
package com.baidu.location;

public class BDLocation {
    /** locType of a fix from satellites. */
    public static final int TypeGpsLocation = 61;
    /** locType of a fix from the network (cell / Wi-Fi). */
    public static final int TypeNetWorkLocation = 161;

    double latitude;
    double longitude;
    float radius;
    float direction;
    String coorType;
    int locType;
    String addrStr;
    String country;
    String province;
    String city;
    String district;
    String street;
    String adCode;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    /** Heading in degrees clockwise from north. */
    public float getDirection() {
        return direction;
    }

    public String getCoorType() {
        return coorType;
    }

    public int getLocType() {
        return locType;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    /** The 6-digit administrative division code of the district. */
    public String getAdCode() {
        return adCode;
    }
}
