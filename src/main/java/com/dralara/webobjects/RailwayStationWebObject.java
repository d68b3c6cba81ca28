/*
 * Immutable pair of a railway station's name and code, both fixed by the constructor.
 */
package com.dralara.webobjects;

public class RailwayStationWebObject {
    private String name;
    private String code;

    public RailwayStationWebObject(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
