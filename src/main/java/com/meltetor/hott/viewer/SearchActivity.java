/*
 * Guides the user toward the GPS position stored in the preferences. onCreate parses that position
 * into destLocation and builds a listener that, for each fix after the first, computes the heading
 * of travel since the previous fix and the bearing and distance to the destination, writes them
 * into SearchView and two text views, and redraws. onResume looks up those views and then
 * registers the listener for GPS updates; onPause and onStop unregister it. Because the listener
 * writes to the views, they must be looked up before any fix arrives.
 */
package com.meltetor.hott.viewer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Locale;

public class SearchActivity extends AppCompatActivity {
    final static String   CLASS              = "SearchActivity";

    SearchView            searchView;
    TextView              angleTxt;
    TextView              distanceTxt;
    /**
     * Metres from the latest fix to the destination, truncated to an int.
     */
    int                   distance           = 0;

    private LocationManager locationManager;
    private LocationListener locationChangeListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "+ ON CREATE +");
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(String.format(Locale.getDefault(), "%s - %s", getResources().getString(R.string.app_name_short), getResources().getString(R.string.search)));
        setRequestedOrientation(Preferences.getScreenOrientation(this)); // set preset/saved orientation
        setContentView(R.layout.search);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location destLocation = new Location(LocationManager.GPS_PROVIDER);
        // A position of 0.0/0.0 marks that no earlier fix exists yet.
        Location lastLocation = new Location(LocationManager.GPS_PROVIDER);
        lastLocation.setLatitude(0.0);
        lastLocation.setLongitude(0.0);

        double lat = 0.0;
        double lon = 0.0;
        try {
            String latitude = Preferences.getGpsLatitudeValue(this);
            String longitude = Preferences.getGpsLongitudeValue(this);
            // Coordinates are stored as "degrees minutes", e.g. "48 30.0" gives 48.5 and "-5 30.0"
            // -5.5: the minutes take the sign of the degrees. If a number fails to parse, values
            // not yet computed stay 0.0.
            String latArray[] = latitude.trim().split(" ");
            String lonArray[] = longitude.trim().split(" ");
            lat = Double.parseDouble(latArray[0]) + Math.copySign(Double.parseDouble(latArray[1]) / 60.0, Double.parseDouble(latArray[0]));
            lon = Double.parseDouble(lonArray[0]) + Math.copySign(Double.parseDouble(lonArray[1]) / 60.0, Double.parseDouble(lonArray[0]));
        } catch (NumberFormatException e) {
            Log.e(CLASS, e.toString());
        }

        destLocation.setLatitude(lat);
        destLocation.setLongitude(lon);
        locationChangeListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                // Both coordinates must be non-zero, so the first fix only shows ? and seeds
                // lastLocation; a previous fix at latitude 0 or longitude 0 is treated the same
                // way.
                if (0.0 != lastLocation.getLatitude() && 0.0 != lastLocation.getLongitude()) {
                    // we have valid values for lastLocation and can calculate values
                    searchView.movementAngle = (int) lastLocation.bearingTo(location);
                    searchView.angle = (int) location.bearingTo(destLocation);
                    distance = (int) location.distanceTo(destLocation);

                    // Shows the destination bearing, then the movement bearing, e.g. 45 - 90.
                    angleTxt.setText(searchView.angle + " - " + searchView.movementAngle);
                    distanceTxt.setText("" + distance);
                    findViewById(R.id.searchView).invalidate();
                } else {
                    angleTxt.setText("?");
                    distanceTxt.setText("?");
                }

                // Updated after the calculation, so the next fix measures movement from this one.
                lastLocation.setLatitude(location.getLatitude());
                lastLocation.setLongitude(location.getLongitude());
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }

    @Override
    protected void onResume() {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "++ ON RESUME ++");
        super.onResume();

        // Each first id is a caption given a fixed label; the field is then pointed at the
        // neighbouring view, which the listener fills with values. Distance below follows the same
        // pattern.
        angleTxt = (TextView) this.findViewById(R.id.searchText1);
        angleTxt.setText(R.string.searchAngle);
        angleTxt = (TextView) this.findViewById(R.id.searchText2);

        distanceTxt = (TextView) this.findViewById(R.id.searchText3);
        distanceTxt.setText(R.string.searchDistance);
        distanceTxt = (TextView) this.findViewById(R.id.searchText4);

        // Looked up here because the listener writes its angle fields on every fix.
        searchView = (SearchView) this.findViewById(R.id.searchView);

        // request gps updates only if location permissions are granted
        if (null != locationManager && ContextCompat.checkSelfPermission(HottDataViewer.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(HottDataViewer.context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for a fix whenever one is available (0 ms) once the device has moved at least 2
            // m; without both permissions no updates arrive and the texts stay as the layout shows
            // them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, locationChangeListener);
        }
    }

    @Override
    protected void onPause() {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "-- ON PAUSE --");
        super.onPause();
        // Stops fixes while the screen is not in the foreground; onResume registers the listener
        // again.
        locationManager.removeUpdates(locationChangeListener);
    }

    @Override
    public void onStop() {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "-- ON STOP --");
        locationManager.removeUpdates(locationChangeListener);
        super.onStop();
    }

    /**
     * final call before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        if (HottDataViewer.DEBUG)
            Log.d(CLASS, "- ON DESTROY -");
        searchView = null;
        // Updates were already removed in onStop, so the manager reference can be dropped here.
        locationManager = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mapview:
                // Switches the main viewer with setCurrentView(3) and closes this screen.
                HottDataViewer.context.setCurrentView(3);
                this.finish();
                break;
            case R.id.info:
                // Opens InfoText on top of this screen, which stays open.
                Intent intent = new Intent(SearchActivity.this, InfoText.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

}
