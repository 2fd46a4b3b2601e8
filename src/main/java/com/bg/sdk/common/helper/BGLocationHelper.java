/*
 * start first checks permission, then answers from the newest last-known location of any enabled
 * provider. Failing that, it requests live updates on the main looper and schedules a timeout. A
 * boolean shared by the location callback and the timeout lets only the first of them call finish.
 * finish converts the location into strings, stores them with BGParamsHelper, and hands them to
 * the listener.
 */
package com.bg.sdk.common.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.bg.sdk.common.BGLog;
import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;

import java.util.HashMap;
import java.util.Map;

/**
 * One location fix; the listener is always called once, with or without a location.
 * A location found is also sent with the request params.
 */
public class BGLocationHelper {
    /**
     * Milliseconds to wait for a live update before answering with no location.
     */
    private static final long TIMEOUT = 3000;
    private static BGLocationHelper instance;

    /**
     * Lazily created singleton; synchronized so concurrent first calls share one instance.
     */
    public static synchronized BGLocationHelper getInstance() {
        if (instance == null) {
            instance = new BGLocationHelper();
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void start(Context context, final BGSDKListener listener) {
        // Either fine or coarse location permission is enough; only when both are missing does it
        // answer at once with no location.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            BGLog.d("没有定位权限");
            finish(listener, null);
            return;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            // getProviders(true) lists only enabled providers. The most recent cached location, by
            // getTime, wins.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (Exception e) {
            // Errors here are only logged, and the code goes on to request a live update.
            BGLog.e("定位失败：" + e);
        }
        // A cached location answers immediately, and no live request or timeout is started.
        if (last != null) {
            finish(listener, last);
            return;
        }

        // A one-element array lets both anonymous classes read and set the flag, so the listener
        // is answered by whichever comes first.
        final boolean[] done = {false};
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Updates are removed on the first callback, so at most one live location is used.
                manager.removeUpdates(this);
                if (!done[0]) {
                    done[0] = true;
                    finish(listener, location);
                }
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
        };
        try {
            // The network provider is preferred when enabled; otherwise GPS is requested even if
            // it is off, and then the timeout answers.
            String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
        } catch (Exception e) {
            BGLog.e("定位失败：" + e);
        }
        // The timeout is scheduled even when the request failed, which guarantees an answer with
        // no location after 3 seconds.
        BGSession.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(locationListener);
                if (!done[0]) {
                    done[0] = true;
                    finish(listener, null);
                }
            }
        }, TIMEOUT);
    }

    private void finish(BGSDKListener listener, Location location) {
        if (location == null) {
            // No location is reported as code "-1" with a null map.
            listener.onFinish(null, "-1");
            return;
        }
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        // The coordinates are stored as extend params, so later deviceParams maps carry them.
        // Latitude 31.2 is stored as "31.2".
        BGParamsHelper.addExtendParams("latitude", latitude);
        BGParamsHelper.addExtendParams("longitude", longitude);
        Map<String, Object> result = new HashMap<>();
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        listener.onFinish(result, "200");
    }
}
