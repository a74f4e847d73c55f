/*
 * Shows a Google map with the flight track read from the current record set, a plane marker turned
 * to the latest heading, user-placed waypoints joined as a blue polygon with a total-distance
 * label, and a two-point magenta start line. onCreateView inflates the layout and asks for the map
 * asynchronously; onMapReady configures the map once and installs a click listener that redraws.
 * update is the single redraw path, and every edit method either changes wayPoints or linePoints
 * and calls it, or swaps the click listener so later taps feed points in. When the preferences
 * enable it, onStart restores both point lists and onStop saves them as "lat,lon:lat,lon" strings.
 */
package com.meltetor.hott.viewer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import gde.GDE;
import gde.data.Record;
import gde.data.RecordSet;
import gde.utils.GPSHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMapsFragment extends Fragment implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
	private final static String						CLASS									= "GoogleMapsFragment";

	protected View								mapsView;
	protected GoogleMap						googleMap;
	private TextView						mapsText1, mapsText2;
	/**
	 * Static, so it holds the button view from whichever instance ran onCreateView most recently;
	 * it is registered for the context menu there.
	 */
	public static TextView				editWaypoints;
	protected ArrayList<LatLng>	geoCoordinates;
	protected ArrayList<Marker>	markers;

	protected GoogleMapsFragment googleMapsFragment = null;
	/**
	 * Map type last applied by update, compared with the preference so setMapType runs only when
	 * the choice has changed.
	 */
	protected int								mapType							= 0;

	/**
	 * Track line; update removes it on every call before drawing a fresh one from geoCoordinates.
	 */
	protected Polyline					polyLine;
	protected PolylineOptions		polyLineOptions;
	/**
	 * Label marker at the first waypoint showing the distance bitmap; removed and recreated on
	 * each edit-mode redraw.
	 */
	private Marker						distanceMarker;
	/**
	 * Eight plane icons at 45 degree steps; update picks one from the heading of the last track
	 * leg.
	 */
	private final int	plane	= R.drawable.plane;
	private final int	plane45	= R.drawable.plane45;
	private final int	plane90	= R.drawable.plane90;
	private final int	plane135	= R.drawable.plane135;
	private final int	plane180	= R.drawable.plane180;
	private final int	planem45	= R.drawable.planem45;
	private final int	planem90	= R.drawable.planem90;
	private final int	planem135	= R.drawable.planem135;
	
	/**
	 * False until update has moved the camera to the latest track point. onStop resets it, so the
	 * next update re-centres and does the full overlay rebuild that edit mode also triggers.
	 */
	private boolean isZoomSet = false;
	/**
	 * Mutable bitmap, canvas and paint reused for every distance label; they are created in
	 * onCreateView, so getTextBitmap must not run before that.
	 */
	private Bitmap	bm = null;
	private Canvas canvas = null;
	private Paint		paint = null;
	
  /**
   * Every circle drawn by update is collected here so the next full rebuild can remove them; being
   * static, it is shared by all instances.
   */
  private static List<Circle> circles = new ArrayList<Circle>();
  Polygon polygon = null;
  Polygon startLine = null;
  
  /**
   * Degrees-to-radians factor for the great-circle formula in update.
   */
  private final static double	rad	= Math.PI / 180;
	/**
	 * Length in km of the leg computed last, and the running total that the label shows.
	 */
	private double	orthodrome		= 0.0;
	private double	distance			= 0.0;
	
	/**
	 * Set true by every edit method and cleared only by wpEditStop; while true, each update
	 * rebuilds every waypoint and line overlay.
	 */
	private boolean isGeoPointEdit = false;

	/**
	 * The deserialize methods replace these lists with new objects instead of refilling them.
	 */
	public List<LatLng>	wayPoints	= new ArrayList<LatLng>();
	public List<LatLng>	linePoints = new ArrayList<LatLng>();
	
  /**
   * Reused Location objects that only serve bearingTo between the last two track points.
   */
  final Location lastLocation = new Location(LocationManager.GPS_PROVIDER);
  final Location currentLocation = new Location(LocationManager.GPS_PROVIDER);

	/**
	 * empty constructor as needed
	 */
	public GoogleMapsFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (GDE.INFO) Log.i("GoogleMapsFragment", "++ onAttach ++");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GDE.INFO) Log.i("GoogleMapsFragment", "++ onCreate ++");
		// Created here so update and the catch block in onMapReady can rely on non-null lists.
		this.geoCoordinates = new ArrayList<LatLng>();
		this.markers = new ArrayList<Marker>();

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		// Starts as a non-success value, so an exception from the availability check also leads to
		// the error dialog below.
		int result = 1;
		try {
			result = googleAPI.isGooglePlayServicesAvailable(this.getContext());
		} catch (Exception e) {
			//ignore
		}

		if (result != ConnectionResult.SUCCESS) {
			// The dialog uses request code 10; the return only ends onCreate, and the lifecycle
			// continues as usual.
			googleAPI.getErrorDialog(this.getActivity(), result, 10).show();
			return;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(HottDataViewer.INFO) 	Log.i("GoogleMapsFragment", "++ onCreateView ++");
		// view consists of a map_canvas which is the GoogleMaps component and just a additional text
		this.mapsView = inflater.inflate(R.layout.maps, container, false);
		
		// initializeMap only requests the map when mapsView is set, so it has to follow the
		// inflate.
		initializeMap();
		this.mapsText1 = (TextView) this.mapsView.findViewById(R.id.mapsText1);
		this.mapsText2 = (TextView) this.mapsView.findViewById(R.id.mapsText2);
		
		editWaypoints = (TextView) this.mapsView.findViewById(R.id.mapsButton);
		editWaypoints.setText(R.string.wp_edit);
		registerForContextMenu(editWaypoints);
		
		// The decoded resource bitmap is immutable, and a Canvas can only draw into a mutable one,
		// hence the ARGB_8888 copy.
		this.bm = BitmapFactory.decodeResource(getResources(), R.drawable.text_space).copy(Bitmap.Config.ARGB_8888, true);
		this.canvas = new Canvas(this.bm);
		this.paint = new Paint();
		this.paint.setColor(Color.WHITE);
		// 15 units scaled by the screen density factor, so the label keeps its size across
		// displays.
		this.paint.setTextSize(GDE.densityMultiplier * 15.0f);
		
		initializeMap();
		return this.mapsView;
	}

	@Override
	public void onStart() {
		if (GDE.INFO) Log.i("GoogleMapsFragment", "++ onStart ++");
		super.onStart();
		// Restores the saved lists before any later update draws them.
		if(Preferences.isGeoPointsSaveRestoreEnabled(getActivity().getBaseContext()))
			deserializeGeoPoints();
		
		if(Preferences.isGeoPointsLineSaveRestoreEnabled(getActivity().getBaseContext()))
			deserializeGeoPointsLine();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (GDE.INFO) Log.i("GoogleMapsFragment", "++ onDetach ++");
		// Drops the map and view so the next onCreateView and onMapReady start from a fresh map.
		this.googleMap = null;
		this.mapsView = null;
	}

	@Override
	public void onStop() {
		if (GDE.INFO) Log.i("GoogleMapsFragment", "++ onStop ++");
		// Forces a re-centre and a full overlay rebuild on the next update after a restart.
		this.isZoomSet = false;
		if(Preferences.isGeoPointsSaveRestoreEnabled(getActivity().getBaseContext()))
			Preferences.setGeoPoints(getActivity().getBaseContext(), serializeGeoPoints());
		
		if(Preferences.isGeoPointsLineSaveRestoreEnabled(getActivity().getBaseContext()))
			Preferences.setGeoPointsLine(getActivity().getBaseContext(), serializeGeoPointsLine());
		
		super.onStop();
	}

	/**
	 * Initializes google maps default visual properties.
	 */
	private void initializeMap() {
		// if map is not created yet try to create map reference
		if (this.googleMap == null && this.mapsView != null) {
			((SupportMapFragment)this.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		}
	}

	// ATTENTION: This "catches" the callback from SupportMapFragment
	@Override
	public void onMapReady(GoogleMap loadedMap) {
		// Only the first non-null map is configured; any later callback just falls through to the
		// update at the end.
		if (this.googleMap == null) {
			this.googleMap = loadedMap;
			if (this.googleMap != null) {
				if (GDE.INFO) Log.i("GoogleMapsFragment", "GoogleMaps -->> basic initialization");
				this.googleMap.getUiSettings().setCompassEnabled(true);
				this.googleMap.setMapType(gde.config.Preferences.getMapsViewSchemaType(GDE.context)); 

				// enable my location layer only if location permissions are granted
				if(ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The my-location layer is turned on only when both fine and coarse location
					// permissions are granted.
					this.googleMap.setMyLocationEnabled(true);
				}

				// find and enable service provider for location (best is GPS, network_cells second)
				LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				Criteria locationCriteria = new Criteria();
				locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				locationCriteria.setPowerRequirement(Criteria.POWER_LOW);

				// use the best provider, otherwise fall back to GPS, network or passive provider
				String strLocationProvider = locationManager.getBestProvider(locationCriteria, true);
				// With enabledOnly set to true, getBestProvider returns null when no enabled
				// provider matches; the fallback then picks GPS, network or passive in that order.
				if (strLocationProvider == null) 
					strLocationProvider = isGpsEnabled
							? LocationManager.GPS_PROVIDER : isNetworkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.PASSIVE_PROVIDER;						

				Location myLocation = null;
				// If the lookup throws, the first track coordinate, when there is one, stands in
				// as the start position.
				try {
					if(ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						myLocation = locationManager.getLastKnownLocation(strLocationProvider);
				} 
				catch (Exception e) {
					e.printStackTrace();
					if (this.geoCoordinates != null && this.geoCoordinates.size() > 0) {
						myLocation = new Location(strLocationProvider);
						myLocation.setLatitude(this.geoCoordinates.get(0).latitude);
						myLocation.setLongitude(this.geoCoordinates.get(0).longitude);
					}
				}
				// Centres on the found position, then animates to zoom level 16; with no position
				// the camera stays where it is.
				if (myLocation != null) {				
					CameraUpdate cameraPosition = CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(),myLocation.getLongitude()));
					this.googleMap.moveCamera(cameraPosition);
					CameraUpdate zoom=CameraUpdateFactory.zoomTo(16);
					this.googleMap.animateCamera(zoom);      		
				}

				// Default listener: a tap only redraws. wpEditAddPoint and the line methods
				// replace it, and wpEditStop restores an equivalent one.
				this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng position) {
							GoogleMapsFragment.this.update();
						}				
					}
				);
				
				update();
			}
			else {
				// A null map comes back as a fresh getMapAsync request.
				initializeMap();
			}
		}
		// Runs on every callback, including the ones ignored above.
		this.update();
	}

	/**
	 * anchor(0.5, 0.5) centres the icon on the point. Each marker is kept in markers so that
	 * cleanMarkers can remove it on the next update.
	 */
	@SuppressWarnings("unused")
	protected void addMarker(LatLng gp, int id, boolean show) {
		this.markers.add(this.googleMap.addMarker(new MarkerOptions().position(gp).icon(BitmapDescriptorFactory.fromResource(id)).anchor(0.5f, 0.5f)));
	}
	
	/**
	 * Rebuilds what the map shows. Edit overlays (polygon, circles, distance label, start line)
	 * are redrawn only in edit mode or before the first zoom. The track and plane marker are
	 * rebuilt on every call, and only when a device is set whose current record set has GPS data.
	 * The two text fields show the latest values of two records chosen in the preferences.
	 */
	public void update() {
		// In edit mode, or while the zoom is not set, the whole map is cleared and every overlay
		// is rebuilt from wayPoints and linePoints. circles is static, so all instances share it.
		if(this.isGeoPointEdit || !this.isZoomSet) {
			if(this.polygon != null) {this.polygon.remove();polygon = null;}
			if(this.startLine != null) {this.startLine.remove(); startLine = null;}
			for (Circle circle : GoogleMapsFragment.circles) {
				circle.remove();
			}
			GoogleMapsFragment.circles.clear();
		  if(this.googleMap != null) this.googleMap.clear();
		}
		
		// The track coordinates are read again from the record set on each call.
		if(this.geoCoordinates != null) this.geoCoordinates.clear();
		
		if(this.polyLine != null) this.polyLine .remove();
		if(this.geoCoordinates != null) this.cleanMarkers();
		if(this.googleMap != null) {
			//draw geoPoint edit mode
			if(this.isGeoPointEdit || !this.isZoomSet ) {
				if(this.distanceMarker != null) this.distanceMarker.remove();
				this.distance = 0.0;
				// Each leg uses the spherical law of cosines, giving the central angle in degrees,
				// times 40041/360 km per degree. For example, two equator points 1 degree of
				// longitude apart give acos(cos 1°) = 1°, which is about 111.2 km.
				if(this.wayPoints.size() >= 2) {
					this.polygon = this.googleMap.addPolygon(new PolygonOptions()
							.addAll(this.wayPoints)
							.strokeWidth(2)
							.strokeColor(Color.BLUE))
							;
					for (int i=1; i < this.wayPoints.size(); i++) {
						
						this.orthodrome = Math.acos(Math.sin(this.wayPoints.get(i-1).latitude*rad)*Math.sin(this.wayPoints.get(i).latitude*rad)+Math.cos(this.wayPoints.get(i-1).latitude*rad)*Math.cos(this.wayPoints.get(i).latitude*rad)*Math.cos(this.wayPoints.get(i).longitude*rad-this.wayPoints.get(i-1).longitude*rad))/rad*40041.0/360.0;
						this.distance += this.orthodrome;
					}
					// With three or more points the closing leg from the last point back to the
					// first is added, because the polygon is closed. With exactly two points that
					// leg would repeat the only one.
					if(this.wayPoints.size() > 2) {
						int i = this.wayPoints.size() -1;
						this.orthodrome = Math.acos(Math.sin(this.wayPoints.get(0).latitude*rad)*Math.sin(this.wayPoints.get(i).latitude*rad)+Math.cos(this.wayPoints.get(0).latitude*rad)*Math.cos(this.wayPoints.get(i).latitude*rad)*Math.cos(this.wayPoints.get(i).longitude*rad-this.wayPoints.get(0).longitude*rad))/rad*40041.0/360.0;
						this.distance += this.orthodrome;
					}
				}
				// Points after the first get green circles of radius 7; the first gets a white
				// circle of radius 10 plus the distance label. CircleOptions radii are in metres.
				if(this.wayPoints.size() >= 2)
					for (int i=1; i < this.wayPoints.size(); i++) {
						CircleOptions circleOptions = new CircleOptions().center(this.wayPoints.get(i)).radius(7).strokeColor(Color.GREEN).strokeWidth(2);
						GoogleMapsFragment.circles.add((this.googleMap.addCircle(circleOptions)));
					}
				if(this.wayPoints.size() >= 1) {
					CircleOptions circleOptions = new CircleOptions().center(this.wayPoints.get(0)).radius(10).strokeColor(Color.WHITE).strokeWidth(2);
					GoogleMapsFragment.circles.add((this.googleMap.addCircle(circleOptions)));
					// A negative x anchor with y at 0.9 puts the label to the right of the first
					// point, with its lower edge near the point.
					this.distanceMarker = this.googleMap.addMarker(
							new MarkerOptions()
							.position(this.wayPoints.get(0))
							.icon(BitmapDescriptorFactory.fromBitmap(getTextBitmap()))
							.anchor(-0.08f, 0.9f));
				}
				
				// Only the first two line points get circles, and the magenta start line is drawn
				// only when exactly two points exist.
				if(this.linePoints.size() > 0) {
					for (int i=0; i < this.linePoints.size() && i<2; i++) {
						CircleOptions circleOptions = new CircleOptions().center(this.linePoints.get(i)).radius(3).strokeColor(Color.MAGENTA).strokeWidth(4);
						GoogleMapsFragment.circles.add((this.googleMap.addCircle(circleOptions)));
					}
					
					if(this.linePoints.size() == 2) {
						this.startLine = this.googleMap.addPolygon(new PolygonOptions()
								.addAll(this.linePoints)
								.strokeWidth(4)
								.strokeColor(Color.MAGENTA));
					}
				}
			}
			
			if(GDE.device != null && GDE.device.isActualRecordSetWithGpsData()) { 
				// Re-reading getMapType stores the type the map actually took, which later calls
				// compare against.
				if(this.mapType != gde.config.Preferences.getMapsViewSchemaType(HottDataViewer.context)) {
					this.googleMap.setMapType(gde.config.Preferences.getMapsViewSchemaType(HottDataViewer.context));
					this.mapType = this.googleMap.getMapType(); // reread to verify final set 
				}
				RecordSet recordSet = RecordSet.getInstance(null);
				// The scope offset is the real record size minus the scope size. For example, 500
				// points and a scope size of 100 give offset 400 with scope mode on; an offset
				// below 1 turns scope mode off.
				if(recordSet.isScopeMode() || recordSet.getScopeModeSize() > 0) {
					int offsetPoints = recordSet.getScopeModeSize() > 0 ? recordSet.get(0).realSize()-recordSet.getScopeModeSize() : 0;
					if(offsetPoints < 1) {
						recordSet.setScopeModeOffset(0);
						recordSet.setScopeMode(false);
					}
					else {
						recordSet.setScopeModeOffset(offsetPoints);
						recordSet.setScopeMode(true);
					}
				}
				
				// The last raw value is divided by 1000 before translateValue. Values under 100
				// get one decimal ("12.3 m") and larger ones none ("123 m").
				int 	displayedRecordOrdinal = Preferences.getMapsLeftHandValueOrdinal(HottDataViewer.context);
				double value = GDE.device.translateValue(recordSet.get(displayedRecordOrdinal), recordSet.get(displayedRecordOrdinal).getLast()/1000.0);
				if (value < 100) 
					this.mapsText1.setText(String.format(Locale.getDefault(), "%.1f %s", value, recordSet.get(displayedRecordOrdinal).getUnit()));
				else 
					this.mapsText1.setText(String.format(Locale.getDefault(), "%.0f %s", value, recordSet.get(displayedRecordOrdinal).getUnit()));
				
				displayedRecordOrdinal = Preferences.getMapsRightHandValueOrdinal(HottDataViewer.context);
				value = GDE.device.translateValue(recordSet.get(displayedRecordOrdinal), recordSet.get(displayedRecordOrdinal).getLast()/1000.0);
				if (value < 100) 
					this.mapsText2.setText(String.format(Locale.getDefault(), "%.1f %s", value, recordSet.get(displayedRecordOrdinal).getUnit()));
				else 
					this.mapsText2.setText(String.format(Locale.getDefault(), "%.0f %s", value, recordSet.get(displayedRecordOrdinal).getUnit()));
				
				// Fixed record ordinals named for latitude and longitude; reading starts at
				// GPSHelper's start index and stops at the scope-mode size.
				int indexLongitude = 23, indexLatitude = 22;				
				int startIndex = GPSHelper.getStartIndexGPS(recordSet, indexLatitude, indexLongitude);
				Record record = recordSet.get(indexLatitude);
				Record record2 = recordSet.get(indexLongitude);
				int size = recordSet.getRecordDataSize(false); // get the size in scope mode
				// In decimal-degree mode the values are millionths of a degree, so 48123456
				// becomes 48.123456.
				if(GDE.device.isGpsDataDecimalDegree())  {
					for (int i = startIndex; i < size; i++) {
						this.geoCoordinates.add(new LatLng(record.get(i)/1000000.0, record2.get(i)/1000000.0));
					}
				}
				else  {
					for (int i = startIndex; i < size; i++) {
						this.geoCoordinates.add(new LatLng(translate2degree(record.get(i)), translate2degree(record2.get(i))));
					}
				}
			
				if (!this.geoCoordinates.isEmpty()) {
					// The track line is drawn only when the show-waypoint preference is set;
					// geodesic makes its segments follow great circles.
					if (Preferences.isShowWayPoint(HottDataViewer.context)) {
						this.polyLineOptions = new PolylineOptions();
						this.polyLineOptions.color(gde.config.Preferences.getMapsTrackColor(HottDataViewer.context));
						this.polyLineOptions.width(gde.config.Preferences.getMapsTrackStrokeWidth(HottDataViewer.context));
						this.polyLineOptions.geodesic(true);
						this.polyLineOptions.addAll(this.geoCoordinates);
						this.polyLine = googleMap.addPolyline(this.polyLineOptions);
					}
					// The heading comes from the second-to-last to the last track point, so at
					// least two coordinates are needed.
					if (this.geoCoordinates.size() >= 2) {
						this.lastLocation.setLatitude(this.geoCoordinates.get(this.geoCoordinates.size()-2).latitude);
						this.lastLocation.setLongitude(this.geoCoordinates.get(this.geoCoordinates.size()-2).longitude);
						
						this.currentLocation.setLatitude(this.geoCoordinates.get(this.geoCoordinates.size()-1).latitude);
						this.currentLocation.setLongitude(this.geoCoordinates.get(this.geoCoordinates.size()-1).longitude);

						// Turns the camera bearing from 0..360 into its negative within -180..180.
						// A camera bearing of 90 gives -90, and 270 gives 180-90 = 90. The icon
						// angle is therefore the track bearing relative to the rotated map.
						int mapBearing; 
						if(this.googleMap.getCameraPosition().bearing > 180) { //compensate for google camera                  
							mapBearing = Double.valueOf(180-(this.googleMap.getCameraPosition().bearing % 180)).intValue();        
	  				} 
	  				else {
	  					mapBearing = Double.valueOf((this.googleMap.getCameraPosition().bearing % 180) * -1).intValue();    
	  				}
						
						// bearingTo gives -180..180 degrees from the previous to the latest track
						// point. The sum with mapBearing is wrapped back into that range.
						int bearing = Double.valueOf(mapBearing+this.lastLocation.bearingTo(this.currentLocation)).intValue();
						// For example, 170 + 30 = 200 gives (200+540)%360-180 = -160.
						bearing = (bearing + 540) % 360 - 180;
						if(HottDataViewer.INFO) Log.i("GoogleMapsFragment", this.googleMap.getCameraPosition().bearing + " mapBearing = " + mapBearing);
						
						if(HottDataViewer.VERBOSE) Log.v("GoogleMapsFragment", "bearing = " + bearing);
						// Sectors about 45 degrees wide are centred on 0, ±45, ±90 and ±135, and
						// anything beyond ±158 uses plane180. For example, a bearing of 100 picks
						// plane90.
						if(bearing >= -22 && bearing <= 22) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), plane, true);
						else if(bearing >= 23 && bearing <= 67) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), plane45, true);
						else if(bearing <= -23 && bearing >= -67) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), planem45, true);
						else if(bearing >= 68 && bearing <= 113) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), plane90, true);
						else if(bearing <= -68 && bearing >= -113) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), planem90, true);
						else if(bearing >= 114 && bearing <= 158) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), plane135, true);
						else if(bearing <= -114 && bearing >= -158) this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), planem135, true);
						else this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), plane180, true);
					}
					else {
						// A single coordinate has no heading, so the unrotated icon is used.
						this.addMarker(this.geoCoordinates.get(this.geoCoordinates.size()-1), plane, true);
					}
					
					// The camera jumps to the latest point at the preference zoom only once after
					// a reset. After that, updates keep the user's camera position and skip the
					// full clear unless editing.
					if(!this.isZoomSet) {
						this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.geoCoordinates.get(this.geoCoordinates.size()-1), gde.config.Preferences.getMapsZoomLevel(HottDataViewer.context)));
						this.isZoomSet = true;
					}
				}
			}
		}
	}

	/**
	 * Clears the shared bitmap and draws the total distance with two decimals, baseline at the
	 * bitmap's bottom edge. The returned bitmap is bm itself, so each call overwrites the previous
	 * label's pixels.
	 */
	public Bitmap getTextBitmap() {
		this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		this.canvas.drawText(String.format(Locale.getDefault(), "%.2f %s", this.distance, "km"), 0, this.bm.getHeight(), this.paint);
		BitmapDrawable bmd = new BitmapDrawable(getResources(), this.bm);
		return bmd.getBitmap();
	}
	
	/**
	 * Ends edit mode by restoring a click listener that only redraws. It saves the line points
	 * right away, while waypoints are saved in onStop.
	 */
	public void wpEditStop() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "wp_stop_edit");
		this.isGeoPointEdit = false;
		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng position) {
				GoogleMapsFragment.this.update();
			}				
		});
		Preferences.setGeoPointsLine(getActivity().getBaseContext(), serializeGeoPointsLine());
	}
	
	public void wpEditRemoveAll() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "wp_remove_all");
		this.wayPoints.clear();
		this.isGeoPointEdit = true;
		this.update();
	}
	
	/**
	 * Opens GeoPointEdit with the last waypoint's coordinates under request code
	 * UPDATE_LAST_WAY_POINT; with no waypoints it does nothing.
	 */
	public void wpEditManualLastPoint(final HottDataViewer hottDataViewer) {
		if(this.wayPoints.size() > 0) {
			Intent intent = new Intent(hottDataViewer, GeoPointEdit.class );
			intent.putExtra("Latitude", this.wayPoints.get(this.wayPoints.size()-1).latitude);
			intent.putExtra("Longitude", this.wayPoints.get(this.wayPoints.size()-1).longitude);
			hottDataViewer.startActivityForResult(intent, HottDataViewer.UPDATE_LAST_WAY_POINT);
		}
	}
	
	public void wpEditRemoveLastPoint() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "wp_remove_point");
		if (this.wayPoints.size() >= 1) this.wayPoints.remove(this.wayPoints.size()-1);
		this.isGeoPointEdit = true;
		this.update();
	}
	
	/**
	 * Needs at least one waypoint, since get(size-1) throws on an empty list. The last point is
	 * replaced by the returned extras, and a missing key keeps the old coordinate.
	 */
	public void wpEditUpdate(Intent in) {
		LatLng latLng= wayPoints.get(wayPoints.size()-1);
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "old latitude = "+latLng.latitude);
		if(HottDataViewer.DEBUG && in.getExtras() != null) Log.d("GoogleMapsFragment", "new latitude = " + in.getExtras().getDouble("Latitude", latLng.latitude));
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "old longitude = "+latLng.longitude);
		if(HottDataViewer.DEBUG && in.getExtras() != null) Log.d("GoogleMapsFragment", "new longitude = " +
				in.getExtras().getDouble("Longitude", latLng.longitude));
		if(in.getExtras() != null) {
			wayPoints.remove(wayPoints.size()-1);
			wayPoints.add(new LatLng(in.getExtras().getDouble("Latitude", latLng.latitude),in.getExtras().getDouble("Longitude", latLng.longitude)));
			this.isGeoPointEdit = true;
			this.update();
		}
	}

	/**
	 * The listener's flag lives in this listener instance. The first tap appends a point and later
	 * taps move that same point, so one call adds at most one waypoint.
	 */
	public void wpEditAddPoint() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "wp_add_point");
		this.isGeoPointEdit = true;
		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			boolean isOnePointAdded = false;
			@Override
			public void onMapClick(LatLng position) {
				if(this.isOnePointAdded) GoogleMapsFragment.this.wayPoints.remove(GoogleMapsFragment.this.wayPoints.size()-1);
				GoogleMapsFragment.this.wayPoints.add(position);
				this.isOnePointAdded = true;
				GoogleMapsFragment.this.update();
			}				
		});
	}
	
	/**
	 * Writes "lat,lon:" for each point and drops the trailing ':' once the text exceeds 10
	 * characters. An empty list gives an empty string.
	 */
	private String serializeGeoPoints() {
		StringBuilder sb = new StringBuilder();
		for (LatLng point : this.wayPoints) {
			sb.append(point.latitude).append(',');
			sb.append(point.longitude).append(':');
		}
		if(sb.length() > 10) sb.deleteCharAt(sb.length()-1); 
		return sb.toString();
	}
	
	/**
	 * Java's split drops trailing empty strings, and items of 10 characters or less, or without a
	 * comma, are skipped. For example, "0.0,0.0" is ignored. Values that fail to parse are dropped
	 * silently.
	 */
	private void deserializeGeoPoints() {
		String[] items = Preferences.getGeoPoints(getActivity().getBaseContext()).split(":");
		this.wayPoints = new ArrayList<LatLng>();
		for (int i = 0; items != null && items.length >= 1 && i < items.length; i++) {
			if(items[i].length() > 10 && items[i].contains(",")) {
				try {
					String[] point = items[i].split(",");
					this.wayPoints.add(new LatLng(Double.valueOf(point[0]), Double.valueOf(point[1])));
				}
				catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * The first tap appends to the existing line points. Later taps through this listener clear
	 * the list and leave only the new point.
	 */
	public void lineAddStartPoint() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "line_add_start_point");
		this.isGeoPointEdit = true;
		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			boolean isOnePointAdded = false;
			@Override
			public void onMapClick(LatLng position) {
				if(this.isOnePointAdded) GoogleMapsFragment.this.linePoints.clear();
				GoogleMapsFragment.this.linePoints.add(position);
				this.isOnePointAdded = true;
				GoogleMapsFragment.this.update();
			}				
		});
	}
	
	/**
	 * The first tap appends an end point. Later taps replace the last point, so repeated taps move
	 * the end instead of adding more.
	 */
	public void lineAddEndPoint() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "line_add_end_point");
		this.isGeoPointEdit = true;
		this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			boolean isOnePointAdded = false;
			@Override
			public void onMapClick(LatLng position) {
				if(this.isOnePointAdded) GoogleMapsFragment.this.linePoints.remove(GoogleMapsFragment.this.linePoints.size()-1);
				GoogleMapsFragment.this.linePoints.add(position);
				this.isOnePointAdded = true;
				GoogleMapsFragment.this.update();
			}				
		});
	}

	public void lineEditRemoveAll() {
		if(HottDataViewer.DEBUG) Log.d("GoogleMapsFragment", "line_remove_all");
		this.linePoints.clear();
		this.isGeoPointEdit = true;
		this.update();
	}	
	
	/**
	 * Same format as serializeGeoPoints, applied to the line points.
	 */
	private String serializeGeoPointsLine() {
		StringBuilder sb = new StringBuilder();
		for (LatLng point : this.linePoints) {
			sb.append(point.latitude).append(',');
			sb.append(point.longitude).append(':');
		}
		if(sb.length() > 10) sb.deleteCharAt(sb.length()-1); 
		return sb.toString();
	}
	
	/**
	 * Same parsing rules as deserializeGeoPoints, filling a new linePoints list.
	 */
	private void deserializeGeoPointsLine() {
		String[] items = Preferences.getGeoPointsLine(getActivity().getBaseContext()).split(":");
		this.linePoints = new ArrayList<LatLng>();
		for (int i = 0; items != null && items.length >= 1 && i < items.length; i++) {
			if(items[i].length() > 10 && items[i].contains(",")) {
				try {
					String[] point = items[i].split(",");
					this.linePoints.add(new LatLng(Double.valueOf(point[0]), Double.valueOf(point[1])));
				}
				catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Removes each stored marker from the map.
	 */
	protected void cleanMarkers() {
		for (Marker marker : this.markers) {
			marker.remove();
		}
	}

	/**
	 * Reads a value scaled by a million whose integer part is degrees and whose fraction is
	 * minutes divided by 100. For example, 48123456 gives 48 + 0.123456/0.6 = 48.20576 degrees.
	 * Integer division truncates toward zero, so negative inputs keep their sign in both parts.
	 */
	protected double translate2degree(int ll_min) {
		int ll_deg = 0;
		double ll_decimal = 0.0;
		ll_deg = ll_min / 1000000;
		ll_decimal = ((ll_min / 1000000.0) - ll_deg) / 0.6;
		return ll_deg + ll_decimal;
	}
}
