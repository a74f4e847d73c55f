// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker>		map;
	private final MarkerOptions		options;

	/**
	 * @param map the list of the GoogleMap holding this marker, remove() takes it out of there
	 */
	public Marker(List<Marker> map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		this.map.remove(this);
	}

	public LatLng getPosition() {
		return this.options.position;
	}

	public BitmapDescriptor getIcon() {
		return this.options.icon;
	}
}
