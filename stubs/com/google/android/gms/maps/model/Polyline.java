// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline>		map;
	private final PolylineOptions		options;

	/**
	 * @param map the list of the GoogleMap holding this line, remove() takes it out of there
	 */
	public Polyline(List<Polyline> map, PolylineOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		this.map.remove(this);
	}

	public List<LatLng> getPoints() {
		return this.options.points;
	}

	public int getColor() {
		return this.options.color;
	}

	public float getWidth() {
		return this.options.width;
	}
}
