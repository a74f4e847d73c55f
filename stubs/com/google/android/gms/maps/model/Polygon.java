// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
	private final List<Polygon>		map;
	private final PolygonOptions	options;

	/**
	 * @param map the list of the GoogleMap holding this polygon, remove() takes it out of there
	 */
	public Polygon(List<Polygon> map, PolygonOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		this.map.remove(this);
	}

	public List<LatLng> getPoints() {
		return this.options.points;
	}

	public int getStrokeColor() {
		return this.options.strokeColor;
	}
}
