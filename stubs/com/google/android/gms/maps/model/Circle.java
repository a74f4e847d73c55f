// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	private final List<Circle>		map;
	private final CircleOptions		options;

	/**
	 * @param map the list of the GoogleMap holding this circle, remove() takes it out of there
	 */
	public Circle(List<Circle> map, CircleOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		this.map.remove(this);
	}

	public LatLng getCenter() {
		return this.options.center;
	}

	public double getRadius() {
		return this.options.radius;
	}

	public int getStrokeColor() {
		return this.options.strokeColor;
	}
}
