/*
 * Gets a device location through Android's LocationManager and publishes it to an optional
 * listener, with city, state and country added by reverse geocoding. The permission-based entry
 * points ask the device controller to track with NETWORK and then GPS precision.
 * startTrackingLocation(precision) guards each start with a three-value state: it seeds from the
 * provider's last known fix and otherwise requests updates no more often than hourly. Each
 * accepted fix replaces currentLocation and notifies the listener at once. A background geocoding
 * task then notifies it a second time. Once the state becomes found or disabled, no later start
 * call on the same instance can restart tracking.
 */
package io.emma.android.controllers;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import io.emma.android.interfaces.EMMAUserLocationChangedInterface;
import io.emma.android.model.internal.EMMALocationPrecision;
import io.emma.android.model.internal.EMMAUserLocationInfo;
import io.emma.android.utils.EMMALog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class EMMALocationController extends EMMABaseController implements LocationListener{

    private enum EMMALocationState{
        kEMMALocationStarted,
        kEMMALocationDisabled,
        kEMMALocationFound
    }

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000). It is used both as the minimum time
     * between provider updates and as the age gap in isBetterLocation.
     */
    private static final int MINUTES60 = 60 * 60 * 1000;
    private LocationManager locationManager;
    private Location currentLocation;
    /**
     * Starts as null, which counts as neither disabled nor found, so the first precision start
     * goes ahead.
     */
    private EMMALocationState locationState;
    private EMMAUserLocationChangedInterface userLocationChangedListener;
    private EMMAUserLocationInfo userLocation;

    public EMMALocationController(EMMAController controller) {
        super(controller);
        locationManager = (LocationManager) controller.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        userLocation = new EMMAUserLocationInfo();
    }

    public Location getCurrentLocation(){
        return currentLocation;
    }

    /**
     * Method to start tracking location
     */
    public void startTrackingLocation(boolean shouldAskForPermissions) {
        // Tracking is requested only when the permissions controller reports ACCESS_FINE_LOCATION
        // as available; otherwise this call does nothing more.
        boolean hasPermissions = getEMMAController().getPermissionsController().checkPermission(
                shouldAskForPermissions,
                "android.permission.ACCESS_FINE_LOCATION",
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasPermissions) {
            getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.NETWORK);
            getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.GPS);
        }
    }

    public void startTrackingLocationWithPermission(){
        // The callback is set before the check below so it is in place when the permissions
        // controller reports the result. It starts tracking only for the fine location permission.
        getEMMAController().getPermissionsController().setPermissionsListener(new EMMAPermissionsController.EMMAPermissionsCallback() {
            @Override
            public void onPermissionGranted(String permission) {
                if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
                    getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.NETWORK);
                    getEMMAController().getDeviceController().trackLocation(EMMALocationPrecision.GPS);
                }
            }

            @Override
            public void onPermissionDenied(String permission) {
                EMMALog.i("User denied location permission");
            }

            @Override
            public void onPermissionWaitingForAction(String permission) {
                EMMALog.i("Waiting to accept permissions");
            }
        });
        startTrackingLocation(true);
    }

    /**
     * The only thing is does is to stop from updating the location
     */
    public void stopTrackingLocation(){
        // Marking the state as found also makes every later startTrackingLocation(precision) call
        // return early, so this ends tracking for this instance.
        locationState = EMMALocationState.kEMMALocationFound;
        locationManager.removeUpdates(this);
    }

    /**
     * Method used to start getting location updated and start the process
     * to start obtaining location
     */
    public void startTrackingLocation(EMMALocationPrecision precision){
        // NONE disables tracking: the state becomes disabled, and the guard below then rejects any
        // later precision.
        if(precision == EMMALocationPrecision.NONE){
            locationState = EMMALocationState.kEMMALocationDisabled;
            return;
        }else{
            // A start while already started passes this guard. The NETWORK then GPS calls above
            // can therefore register both providers with this listener.
            if(locationState == EMMALocationState.kEMMALocationDisabled || locationState == EMMALocationState.kEMMALocationFound){
                return;
            }
        }

        locationState = EMMALocationState.kEMMALocationStarted;

        //First, we will get the last known location before requesting it
        Location location = null;
        // getLastKnownLocation can throw, for example without permission or for a missing
        // provider. That case is logged and treated as having no cached fix.
        try{
            if(precision == EMMALocationPrecision.GPS){
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }else if(precision == EMMALocationPrecision.NETWORK){
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e){
            EMMALog.d("Not able to use gps");
        }
        if(location != null){
            // A cached fix goes through the same accept-and-notify path as a live update. If a
            // location was already held, that path stops tracking.
            onLocationChanged(location);
        }
        // A cached fix that stopped tracking leaves nothing to request.
        if(locationState == EMMALocationState.kEMMALocationFound){
            return;
        }

        try{
            switch (precision){
                // A minimum distance of 0 means the time interval alone limits updates. Updates
                // come back to onLocationChanged on this object.
                case GPS:
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MINUTES60, 0, this);
                    break;
                case NETWORK:
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MINUTES60, 0, this);
                    break;
            }
        } catch(Exception e) {
            EMMALog.e("Error finding location");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Captured before the update because currentLocation may be replaced just below.
        boolean hasNoCurrentLocation = getCurrentLocation() == null;
        if(isBetterLocation(location, getCurrentLocation())){
            currentLocation = location;
            userLocation.setLocation(location);
            reverseGeocoding();
            notifyUserLocationChanges();
        }
        //We will only stop if we already had a location before this update
        if(!hasNoCurrentLocation){
            stopTrackingLocation();
        }
    }

    private void notifyUserLocationChanges(){
        if(userLocationChangedListener != null){
            userLocationChangedListener.userLocationChangedListener(userLocation);
        }
    }

    /**
     * Returns true only when there is no current fix or the new one is more than an hour newer.
     * Accuracy and provider are not compared.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a current fix at time 0 and a new one at 3,600,001 ms gives true, while a new
        // one at 1,800,000 ms falls through to false.
        boolean isSignificantlyNewer = timeDelta > MINUTES60;
        boolean isSignificantlyOlder = timeDelta < -MINUTES60;

        if (isSignificantlyNewer) {
            // If it's been more than sixty minutes since the current location, use the new location
            // because the user has likely moved
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than sixty minutes older, it must be worse
            return false;
        }
        // Fixes within an hour of each other, in either direction, never replace the current one.
        return false;
    }

    /**
     * Provider on/off and status changes are ignored; the listener methods are required by
     * LocationListener.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    void reverseGeocoding(){
        //Start the reverse geocoding task
        EMMAReverseGeocodeTask task = new EMMAReverseGeocodeTask(new EMMAReverseGeolocationState() {
            @Override
            public void onReverseGeolocationFound(EMMAUserLocationInfo locationInfo) {
                // The task's result replaces userLocation completely. It always carries the
                // location, even when geocoding failed and the address fields are empty.
                userLocation = locationInfo;
                notifyUserLocationChanges();
            }
        });
        // Geocodes the location that onLocationChanged has just stored.
        task.execute(getCurrentLocation());
    }

    public void setUserLocationUpdatedCallback(EMMAUserLocationChangedInterface userLocationListener){
        userLocationChangedListener = userLocationListener;
    }

    class EMMAReverseGeocodeTask extends AsyncTask<Location,Void,EMMAUserLocationInfo>{

        private Geocoder geocoder;
        private EMMAReverseGeolocationState stateListener;

        public EMMAReverseGeocodeTask(EMMAReverseGeolocationState listener) {
            // An English locale makes the Geocoder return place names in English.
            geocoder = new Geocoder(getEMMAController().getApplicationContext(), Locale.ENGLISH);
            stateListener = listener;
        }

        @Override
        protected EMMAUserLocationInfo doInBackground(Location... params) {

            EMMAUserLocationInfo userLocation = new EMMAUserLocationInfo();
            //We can set the location here so if we have a error getting the city and country, the location will be saved, anyway.
            userLocation.setLocation(params[0]);
            List<Address> addresses = null;
            try {
                // Asks for up to 10 addresses. This network lookup runs on the AsyncTask worker
                // thread rather than the UI thread.
                addresses = geocoder.getFromLocation(userLocation.getLocation().getLatitude(),
                        userLocation.getLocation().getLongitude(), 10);
            } catch (IOException ex) {
                //catch network or other io problems
                addresses = null;
                EMMALog.e("Geocoding Service not available", ex);
            } catch (IllegalArgumentException illegalArgumentException) {
                // catch invalid latitude or longitude values
                addresses = null;
                EMMALog.e("Invalid location used", illegalArgumentException);
            }

            // Handle case where no address was found.
            if (addresses != null && addresses.size() > 0) {

                // Takes the first address with no street, street number or postal code, which is
                // an area-level match. If none matches, the city, state and country stay unset.
                for(Address address : addresses)
                {
                    if( address.getThoroughfare() == null
                            && address.getSubThoroughfare() == null
                            && address.getPostalCode() == null )
                    {
                        userLocation.setCity(address.getLocality());
                        userLocation.setState(address.getAdminArea());
                        userLocation.setCountry(address.getCountryName());
                        break;
                    }
                }
            }
            return userLocation;
        }

        @Override
        protected void onPostExecute(EMMAUserLocationInfo locationInfo) {
            super.onPostExecute(locationInfo);
            // AsyncTask runs onPostExecute on the main thread, so the listener is notified there.
            stateListener.onReverseGeolocationFound(locationInfo);
        }
    }

    /**
     * The single callback through which the geocoding task hands its result back to the
     * controller.
     */
    interface EMMAReverseGeolocationState{
        void onReverseGeolocationFound(EMMAUserLocationInfo userLocation);
    }
}
