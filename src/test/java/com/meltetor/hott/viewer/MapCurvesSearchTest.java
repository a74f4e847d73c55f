/*
 * Exercises the map page, the curve settings and the search screen, each started the way the
 * viewer starts it. Waypoints and the start line are edited through the waypoint button's
 * long-press menu and by map clicks, checked as polygons and markers, and kept across a recreate.
 * The receiver supplies positions as degrees and minutes, which are checked as the track, the
 * plane marker and the table values. Helpers find the map fragment, run menu entries by id, pick
 * polygons by stroke colour and compare positions with a small tolerance.
 */
package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gde.data.Record;
import gde.data.RecordSet;

import java.util.Arrays;

/**
 * The map page (track, plane, values, waypoints, start line), the curve settings and the search screen, reached from the
 * viewer's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCurvesSearchTest extends ViewerTestBase {
	/**
	 * P1 and P2 serve as waypoints, and A and B as the two ends of the start line; A and B share a
	 * latitude.
	 */
	private static final LatLng	P1	= new LatLng(48.123456, 9.401234), P2 = new LatLng(48.5, 9.512345),
			A = new LatLng(48.201234, 9.412345), B = new LatLng(48.201234, 9.423456);

	@Test
	public void mapPageEditsWaypointsAndStartLineKeepsThemAndShowsTrack() throws Exception {
		// With this setting, the waypoints and the start line are saved when the map page stops,
		// which the recreate below relies on.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("geo_points_save_restore", "true").commit();
		startViewer();
		GoogleMapsFragment maps = mapPage();

		contextMenu(R.id.wp_add_point);
		maps.googleMap.getOnMapClickListener().onMapClick(P1);
		contextMenu(R.id.wp_add_point);
		maps.googleMap.getOnMapClickListener().onMapClick(P2);
		// the last waypoint in GeoPointEdit: degrees 48 -> 47
		editLastWaypointLatitudeDegrees("047");
		// Only the degree field was changed, so the fraction survives: P2's 48.5 becomes 47.5.
		LatLng edited = maps.wayPoints.get(1);
		assertEquals(47.5, edited.latitude, 0.001);
		// Waypoints are drawn as the blue polygon, and the distance label sits at the first
		// waypoint.
		assertEquals(2, polygon(maps.googleMap, Color.BLUE).getPoints().size());
		assertEquals(P1, distanceLabel(maps.googleMap).getPosition());

		contextMenu(R.id.start_line_start_point);
		maps.googleMap.getOnMapClickListener().onMapClick(A);
		contextMenu(R.id.start_line_end_point);
		maps.googleMap.getOnMapClickListener().onMapClick(B);
		// The start line is the magenta polygon, running from A to B in the order they were set.
		assertEquals(Arrays.asList(A, B), polygon(maps.googleMap, Color.MAGENTA).getPoints());

		// both are saved when the map page stops and restored by the new one
		this.controller.recreate();
		// After recreate the controller holds a new activity, so both the viewer field and the map
		// page must be fetched again.
		this.viewer = this.controller.get();
		maps = mapPage();
		assertEquals(Arrays.asList(P1, edited), maps.wayPoints);
		assertEquals(Arrays.asList(A, B), maps.linePoints);

		// Removing a point drops the last waypoint, which leaves only P1.
		contextMenu(R.id.wp_remove_point);
		assertEquals(Arrays.asList(P1), maps.wayPoints);
		contextMenu(R.id.wp_remove_all);
		contextMenu(R.id.start_line_remove);
		assertTrue(maps.wayPoints.isEmpty() && maps.linePoints.isEmpty());
		assertTrue(maps.googleMap.getPolygons().isEmpty());
		// With everything removed, no polygon remains and no marker carries a distance bitmap.
		assertNull(distanceLabel(maps.googleMap));

		// the track from the GPS sensor, the plane heading east, altitude left and speed right
		this.receiver = bluetoothReceiver();
		// Receiver values are degrees and minutes: 48.0744 is 48°07.44', or 48.124°, and 9.3000 is
		// 9°30', or 9.5°. Together they give the expected start point. Moving to 9.3100 gives
		// 9°31', or about 9.516667°, which is the point called east.
		this.receiver.setValue(22, 48.0744);
		this.receiver.setValue(23, 9.3000);
		pickPairedDeviceAndConnect();
		GoogleMap map = maps.googleMap;
		LatLng start = new LatLng(48.124, 9.5), east = new LatLng(48.124, 9.516667);
		// The first polyline's last point follows the newest position, and waitFor polls until the
		// gatherer has delivered it.
		waitFor(() -> !map.getPolylines().isEmpty() && near(start, last(map.getPolylines().get(0))));
		this.receiver.setValue(23, 9.3100);
		waitFor(() -> near(east, last(map.getPolylines().get(0))));
		Marker plane = map.getMarkers().get(0);
		assertTrue(near(east, plane.getPosition()));
		// After a move due east, the plane marker is expected to use the plane90 icon.
		assertEquals(R.drawable.plane90, plane.getIcon().getResourceId());
		assertEquals("123 m", ((TextView) this.viewer.findViewById(R.id.mapsText1)).getText().toString());
		assertEquals("45.0 km/h", ((TextView) this.viewer.findViewById(R.id.mapsText2)).getText().toString());
	}

	@Test
	public void waypointEditKeepsSouthAndWestAndTakesTypedCoordinates() throws Exception {
		startViewer();
		GoogleMapsFragment maps = mapPage();
		contextMenu(R.id.wp_add_point);
		maps.googleMap.getOnMapClickListener().onMapClick(new LatLng(-33.9, -18.4));
		// degrees -33 -> -34
		editLastWaypointLatitudeDegrees("-034");
		assertEquals(-34.9, maps.wayPoints.get(0).latitude, 1e-4);
		assertEquals(-18.4, maps.wayPoints.get(0).longitude, 1e-4);

		// opened without coordinates, the typed ones are returned
		GeoPointEdit geoPointEdit = Robolectric.buildActivity(GeoPointEdit.class).setup().get();
		((EditText) geoPointEdit.findViewById(R.id.gp_latitude_edit_grad)).setText("047");
		((EditText) geoPointEdit.findViewById(R.id.gp_latitude_edit_minutes)).setText("00");
		((EditText) geoPointEdit.findViewById(R.id.gp_latitude_edit_decimal)).setText("5000");
		geoPointEdit.findViewById(R.id.gp_button_ok).performClick();
		// Without incoming coordinates, the typed fields come back as the result's "Latitude"
		// extra, which is expected to be 47.3.
		assertEquals(47.3, shadowOf(geoPointEdit).getResultIntent().getDoubleExtra("Latitude", 0), 1e-9);
	}

	@Test
	public void curveSettingsSetScaleStartAndEndValuesOfTheCurve() throws Exception {
		// curves of this run only
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("curve_reset_bt_start", "true").commit();
		this.receiver = bluetoothReceiver();
		startViewer();
		pickPairedDeviceAndConnect();
		// Ordinal 6 is the altitude row. Waiting for 123.0 ensures the record holds data before
		// its scale is changed.
		waitFor(() -> "123.0".equals(tableValue(6)));

		// the curve list in the curves tab of the settings, altitude touched: scale starts at zero
		selectMenu(R.id.preferences);
		// The settings start PreferencesTabActivity for a result. The curve tab's screen is then
		// built from the content intent of the tab host's CURVESVIEW tab.
		TabHost tabs = Robolectric.buildActivity(PreferencesTabActivity.class, shadowOf(this.viewer).getNextStartedActivityForResult().intent).setup().get().getTabHost();
		Preferences screen = Robolectric.buildActivity(Preferences.class, shadowOf(shadowOf(tabs).getSpecByTag("CURVESVIEW")).getContentAsIntent()).setup().get();
		View altitude = ((PreferenceGroup) screen.getPreferenceScreen().getPreference(0)).getPreference(0).getView(null, screen.getListView()).findViewById(R.id.recordText06);
		Record record = RecordSet.getInstance(null).get(6);
		altitude.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Entry 2 of the curve menu makes the scale start at zero.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(0.0, record.getMinDisplayValue(), 0.0);

		// defined end values: both bars to their ends around 0 and 123 m
		altitude.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Entry 3 opens the end-values dialog, whose maximum field starts at the record's 123.00.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Dialog endValues = ShadowDialog.getLatestDialog();
		assertEquals("123.00", ((TextView) endValues.findViewById(R.id.maxScaleValue)).getText().toString());
		((SeekBar) endValues.findViewById(R.id.seekBarMax)).setProgress(20);
		((SeekBar) endValues.findViewById(R.id.seekBarMin)).setProgress(0);
		endValues.findViewById(R.id.dialogdismiss).performClick();
		assertTrue(record.isStartEndDefined());
		// With the max bar at 20 and the min bar at 0, the record is expected to be marked as
		// start/end defined and to span -10 to 223.
		assertEquals(-10.0, record.getMinDisplayValue(), 0.0);
		assertEquals(223.0, record.getMaxDisplayValue(), 0.0);
	}

	@Test
	public void searchStoresGpsPointWhileGatheringAndLeadsThere() throws Exception {
		// The search screen follows the device's own position, so location permissions and the GPS
		// provider are enabled before anything starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// south and west: 5°30' S, 60°15' W
		this.receiver = bluetoothReceiver();
		this.receiver.setValue(22, -5.30);
		this.receiver.setValue(23, -60.15);
		startViewer();
		pickPairedDeviceAndConnect();
		// -60.15 means 60°15' W, which the table shows as -60.25000 degrees once gathered.
		waitFor(() -> "-60.25000".equals(tableValue(23)));

		selectMenu(R.id.search);
		// Opening the search stores the current GPS position as signed degrees and minutes, for
		// example "-5 30.0000" for -5.30.
		assertEquals("-5 30.0000", Preferences.getGpsLatitudeValue(context()));
		assertEquals("-60 15.0000", Preferences.getGpsLongitudeValue(context()));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(this.viewer).getNextStartedActivity()).setup().get();
		Location target = location(-5.5, -60.25), from = location(-5.4, -60.3), to = location(-5.45, -60.3);
		// Two fixes give a heading from the first to the second. searchText2 is expected to show
		// the bearing from the second fix to the target, then that heading, each cut to whole
		// degrees. searchText4 is expected to show the distance in whole metres.
		shadowOf(locationManager).simulateLocation(from);
		shadowOf(locationManager).simulateLocation(to);
		idle();
		assertEquals((int) to.bearingTo(target) + " - " + (int) from.bearingTo(to), ((TextView) search.findViewById(R.id.searchText2)).getText().toString());
		assertEquals("" + (int) to.distanceTo(target), ((TextView) search.findViewById(R.id.searchText4)).getText().toString());

		selectMenu(search, R.id.info);
		assertEquals(InfoText.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		selectMenu(search, R.id.mapview);
		assertTrue(search.isFinishing());
		// The map entry finishes the search and leaves the viewer's pager on page 3, the page
		// mapPage opens.
		assertEquals(3, ((ViewPager) this.viewer.findViewById(R.id.pager)).getCurrentItem());
	}

	/**
	 * A GPS-provider Location with only latitude and longitude set, enough for bearingTo and
	 * distanceTo.
	 */
	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/**
	 * Switches the pager to page 3 and then polls until the map fragment holds its GoogleMap,
	 * since the map is not ready as soon as the page shows.
	 */
	private GoogleMapsFragment mapPage() throws Exception {
		this.viewer.setCurrentView(3);
		GoogleMapsFragment maps = this.viewer.getMapsFragment();
		waitFor(() -> maps.googleMap != null);
		return maps;
	}

	/** the last waypoint's latitude degrees typed in GeoPointEdit, then OK */
	private void editLastWaypointLatitudeDegrees(String degrees) {
		// The edit screen is built from the very intent the viewer started for a result. Its
		// result code and intent are then handed back with that same request, as Android would
		// return them.
		contextMenu(R.id.wp_edit_point);
		Intent edit = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		GeoPointEdit geoPointEdit = Robolectric.buildActivity(GeoPointEdit.class, edit).setup().get();
		((EditText) geoPointEdit.findViewById(R.id.gp_latitude_edit_grad)).setText(degrees);
		geoPointEdit.findViewById(R.id.gp_button_ok).performClick();
		shadowOf(this.viewer).receiveResult(edit, shadowOf(geoPointEdit).getResultCode(), shadowOf(geoPointEdit).getResultIntent());
	}

	/** long press on the map's waypoint button, then the entry of its menu */
	private void contextMenu(int id) {
		// editWaypoints is static on the fragment. Menu entries are matched by item id rather than
		// position, so a reordered menu still works, and an id with no entry clicks nothing. The
		// idle at the end runs whatever the click posted.
		GoogleMapsFragment.editWaypoints.performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((MenuItem) entries.getAdapter().getItem(i)).getItemId() == id) entries.performItemClick(null, i, 0);
		idle();
	}

	/**
	 * Blue marks the waypoints and magenta the start line. When no polygon has the colour, the
	 * test fails with the colour in hex.
	 */
	private static Polygon polygon(GoogleMap map, int color) {
		for (Polygon polygon : map.getPolygons())
			if (polygon.getStrokeColor() == color) return polygon;
		throw new AssertionError("no polygon in " + Integer.toHexString(color));
	}

	/** the marker with the drawn distance text, null without */
	private static Marker distanceLabel(GoogleMap map) {
		// The first marker whose icon carries a bitmap is taken as the distance label; the plane
		// marker is checked by its resource id instead.
		for (Marker marker : map.getMarkers())
			if (marker.getIcon().getBitmap() != null) return marker;
		return null;
	}

	private static LatLng last(Polyline line) {
		// The newest point of a track polyline.
		return line.getPoints().get(line.getPoints().size() - 1);
	}

	private static boolean near(LatLng expected, LatLng actual) {
		// A tolerance of 1e-5 degrees on each axis, about a metre, absorbs rounding in the
		// minute-to-degree conversion.
		return Math.abs(expected.latitude - actual.latitude) < 1e-5 && Math.abs(expected.longitude - actual.longitude) < 1e-5;
	}
}
