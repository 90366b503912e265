package priritro.irestoreapp.com.yellowcard;

import Application.Global;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the device position through the GPS and network providers. The newest known fix is kept
 * in Global.currentLocation, and stays updated while the tracker listens.
 */
public class GPSTracker implements LocationListener {

    // Updates at most once a minute, and only after a move of 10 metres.
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

    private final Context mContext;
    private LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;
    private boolean listening = false;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    /**
     * Returns the last known fix, preferring GPS over network, or null when there is none, when
     * location permission is missing, or when both providers are off. A fix found is also stored
     * in Global.currentLocation.
     */
    public Location getLocation() {
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        canGetLocation = hasLocationPermission() && (isGPSEnabled || isNetworkEnabled);
        if (canGetLocation) {
            try {
                if (isNetworkEnabled) {
                    // One registration per tracker. Repeated calls only read the last fix again.
                    if (!listening) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    }
                    Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (networkLocation != null) {
                        location = networkLocation;
                    }
                }
                if (isGPSEnabled) {
                    if (!listening) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    }
                    Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (gpsLocation != null) {
                        location = gpsLocation;
                    }
                }
                listening = true;
            } catch (SecurityException e) {
                // The permission was taken back between the check and the request.
                canGetLocation = false;
                Log.i("GPSTracker", e.toString());
            }
        }

        if (location != null) {
            Global.currentLocation = location;
        }
        return location;
    }

    /** Whether a location permission is granted and at least one provider was on at the last check. */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
        Global.currentLocation = newLocation;
    }

    @Override
    public void onProviderEnabled(String provider) {
        canGetLocation = hasLocationPermission();
    }

    @Override
    public void onProviderDisabled(String provider) {
        canGetLocation = hasLocationPermission()
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    // Called before Android 10, where this method has no default. The status carries nothing the
    // tracker keeps.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
