// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
// It keeps what is put on the map, so tests can see it through getMarkers(), getPolylines(), getPolygons(), getCircles().
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final UiSettings				uiSettings					= new UiSettings();
	private final List<Marker>			markers							= new ArrayList<Marker>();
	private final List<Polyline>		polylines						= new ArrayList<Polyline>();
	private final List<Polygon>			polygons						= new ArrayList<Polygon>();
	private final List<Circle>			circles							= new ArrayList<Circle>();
	private int											mapType							= 1;																											// normal
	private boolean									isMyLocationEnabled	= false;
	private OnMapClickListener			onMapClickListener;
	private CameraPosition					cameraPosition			= new CameraPosition(new LatLng(0, 0), 2, 0);

	public UiSettings getUiSettings() {
		return this.uiSettings;
	}

	public void setMapType(int type) {
		this.mapType = type;
	}

	public int getMapType() {
		return this.mapType;
	}

	/**
	 * This stub only stores the flag, unlike the Maps SDK, which throws a SecurityException when
	 * no location permission has been granted.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		this.isMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return this.isMyLocationEnabled;
	}

	public void moveCamera(CameraUpdate update) {
		this.cameraPosition = update.applyTo(this.cameraPosition);
	}

	/**
	 * no animation here: the camera is where it would end
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return this.cameraPosition;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	/**
	 * lets a test click on the map
	 */
	public OnMapClickListener getOnMapClickListener() {
		return this.onMapClickListener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this.markers, options);
		this.markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this.polylines, options);
		this.polylines.add(polyline);
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(this.polygons, options);
		this.polygons.add(polygon);
		return polygon;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(this.circles, options);
		this.circles.add(circle);
		return circle;
	}

	public void clear() {
		this.markers.clear();
		this.polylines.clear();
		this.polygons.clear();
		this.circles.clear();
	}

	public List<Marker> getMarkers() {
		return this.markers;
	}

	public List<Polyline> getPolylines() {
		return this.polylines;
	}

	public List<Polygon> getPolygons() {
		return this.polygons;
	}

	public List<Circle> getCircles() {
		return this.circles;
	}
}
