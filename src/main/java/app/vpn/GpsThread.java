/*
 * Starting the thread starts its looper, then posts one task onto that looper. The task takes a
 * starting location from the last fix of the GPS or network provider, and subscribes this listener
 * to every enabled provider. From then on onLocationChanged overwrites the shared location field,
 * which other threads read. release removes the listener and drops the handler, but it does not
 * quit the looper.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Keeps the device's latest location, reported to the router service with each status query.
 * Location updates arrive on this thread's looper; quitting the looper ends the thread.
 */
public class GpsThread extends HandlerThread implements LocationListener {
    public final String TAG = "GpsThread";
    public final LocationManager locationManager;
    /**
     * Volatile because the looper thread writes it and other threads read it. It stays null until
     * a last-known fix or an update arrives.
     */
    public volatile Location location;
    public Handler handler;

    public GpsThread(Context context) {
        super("gps");
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void start() {
        super.start();
        // getLooper blocks until the started thread has made its looper, so the handler can be
        // built right after super.start.
        handler = new Handler(getLooper());
        handler.post(() -> {
            try {
                // GPS is checked before network. Because of the location == null test, a stored
                // GPS fix wins over a network fix.
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (locationManager.isProviderEnabled(provider)) {
                        Location last = locationManager.getLastKnownLocation(provider);
                        if (last != null && location == null) {
                            location = last;
                        }
                        // Asks for updates every 10000 ms with no minimum distance, delivered on
                        // this thread's looper, so onLocationChanged runs on this thread.
                        locationManager.requestLocationUpdates(provider, 10000, 0, GpsThread.this, getLooper());
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing permission or an unknown provider ends the setup with a warning. A
                // provider subscribed before the throw stays subscribed.
                Log.w(TAG, "no location: " + e.getMessage());
            }
        });
    }

    public void release() {
        locationManager.removeUpdates(this);
        // The thread and its looper keep running; only the handler reference is cleared.
        handler = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
}
