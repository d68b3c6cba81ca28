/*
 * Holds one jam room's listing fields as strings, read-only after construction. The four-argument
 * constructor leaves the distance and station name null, so getDistanceInKm and getStationName
 * return null for objects built that way.
 */
package com.dralara.webobjects;

public class JamRoomWebObject {
    private String name;
    private String code;
    private String distanceInKm;
    private String rating;
    private String stationName;
    private String pricing;

    public JamRoomWebObject(String code, String name, String pricing, String rating) {
        this.code = code;
        this.name = name;
        this.pricing = pricing;
        this.rating = rating;
    }

    /**
     * The parameter order differs from the shorter constructor: pricing comes last here, after
     * distance, rating and station name.
     */
    public JamRoomWebObject(String code, String name, String distanceInKm, String rating, String stationName, String pricing) {
        this.name = name;
        this.code = code;
        this.distanceInKm = distanceInKm;
        this.rating = rating;
        this.stationName = stationName;
        this.pricing = pricing;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getDistanceInKm() {
        return distanceInKm;
    }

    public String getRating() {
        return rating;
    }

    public String getStationName() {
        return stationName;
    }

    public String getPricing() {
        return pricing;
    }
}
