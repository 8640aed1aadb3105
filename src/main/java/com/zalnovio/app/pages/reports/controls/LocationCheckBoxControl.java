/*
 * Adds a captioned checkbox that listens for GPS and network location fixes while it is checked
 * and sends the latest fix as JSON. Checking registers one shared listener with both providers.
 * Unchecking, including through clear, removes the listener and drops the stored fix.
 * getControlData returns null until a fix arrives, so a checked box can still send nothing.
 */
package com.zalnovio.app.pages.reports.controls;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.androidquery.AQuery;
import com.zalnovio.app.R;
import com.zalnovio.app.pages.reports.ReportsFragment;
import com.zalnovio.app.pages.reports.ReportsPageData;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCheckBoxControl extends ReportsControl {
    /**
     * Lower bounds on time and distance between updates, used for both providers.
     */
    private static final long MIN_TIME = 1 * 60 * 60 * 1000; // 1 hour in milliseconds
    private static final float MIN_DISTANCE = 1000; // 1 km

    private LocationManager mLocationManager;
    /**
     * One listener serves both providers, so a single removeUpdates detaches both, and whichever
     * provider reports last sets the fix.
     */
    private LocationListener mLocationListener = null;
    /**
     * Latest fix from either provider; null while unchecked or before the first fix.
     */
    private Location mCurrentLocation;

    public LocationCheckBoxControl(ReportsPageData.ReportsPageControl controlData, ReportsPageData.ReportsPageTabWrapper reportDataWrapper, ReportsFragment reportsFragment) {
        super(controlData, reportDataWrapper, reportsFragment);

        // The location service is fetched once, at construction, from the fragment's activity.
        mLocationManager = (LocationManager) reportsFragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationControlListener();
    }

    public View createControl(LayoutInflater inflater, ViewGroup container, boolean isRtl) {
        mViewAq = new AQuery(inflater.inflate(isRtl ? R.layout.report_page_control_checkbox_rtl : R.layout.report_page_control_checkbox, container, false));

        mViewAq.find(R.id.report_page_checkbox_text).text(mControlData.getCaption());

        mViewAq.find(R.id.report_page_checkbox).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle drives registration, so the listener is active only while the box is
                // checked.
                if (isChecked) {
                    registerOnLocationChange();
                } else {
                    unregisterFromLocationChange();
                }
            }

        });

        return mViewAq.getView();
    }

    private void unregisterFromLocationChange() {
        mLocationManager.removeUpdates(mLocationListener);

        mCurrentLocation = null;
    }

    private void registerOnLocationChange() {
        // requestLocationUpdates throws SecurityException if location permission has not been
        // granted.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, mLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, mLocationListener);
    }

    private class LocationControlListener implements LocationListener {
        public void onLocationChanged(Location location) {
            mCurrentLocation = location;
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {

        }
    }

    @Override
    public Object getControlData() {
        // Null, not an empty string, means no location is known.
        return mCurrentLocation == null ? null : locationAsControlData();
    }

    private Object locationAsControlData() {
        JSONObject controlData = new JSONObject();
        try {
            controlData.put("longitude", mCurrentLocation.getLongitude());
            controlData.put("latitude", mCurrentLocation.getLatitude());
            // Accuracy and speed are floats; heading is the bearing in degrees and altitude is in
            // meters.
            controlData.put("accuracy", mCurrentLocation.getAccuracy());
            controlData.put("speed", mCurrentLocation.getSpeed());
            controlData.put("heading", mCurrentLocation.getBearing());
            controlData.put("altitude", mCurrentLocation.getAltitude());
            // A vertical accuracy is known from API 26 only, and only for some fixes: else null.
            controlData.put("altitudeAccuracy", Build.VERSION.SDK_INT >= 26 && mCurrentLocation.hasVerticalAccuracy()
                    ? (Object) mCurrentLocation.getVerticalAccuracyMeters() : JSONObject.NULL);
        } catch (JSONException e) {}

        return controlData;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void clear() {
        // Unchecking fires the checked-change listener, which unregisters updates and forgets the
        // fix.
        mViewAq.find(R.id.report_page_checkbox).checked(false);
    }

}
