/*
 * Holds one location reading as a value that cannot change. The flag, latitude, longitude and
 * address are fixed in the constructor and read back through getters, with no checks or
 * conversion.
 */
package org.sytavik.wbpalmstar.plugin.uexMDM.data;

/**
 * Where the device is: whether a fix was had, its coordinates and address.
 */
public class MDMLocationData {
    /**
     * The flag is stored as given. The constructor does not tie it to the coordinates or the
     * address.
     */
    private final boolean status;
    private final double latitude;
    private final double longitude;
    private final String address;

    public MDMLocationData(boolean status, double latitude, double longitude, String address) {
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public boolean getStatus() {
        return status;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
