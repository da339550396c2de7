/*
 * Mutable holder kept by EMMADevice and handed to location-changed listeners; the fix and the
 * place names are set separately.
 */
package io.emma.android.model.internal;

import android.location.Location;

/**
 * The user's last location and, once reverse geocoding finds them, its city, state and country.
 */
public class EMMAUserLocationInfo {

    /**
     * An android.location.Location, null until setLocation runs.
     */
    private Location location;
    /**
     * City, state and country stay null while a fix exists but reverse geocoding has found
     * nothing.
     */
    private String city;
    private String state;
    private String country;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
