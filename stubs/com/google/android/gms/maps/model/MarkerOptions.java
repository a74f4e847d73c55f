// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng						position;
	BitmapDescriptor	icon;

	public MarkerOptions position(LatLng latLng) {
		this.position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor) {
		this.icon = descriptor;
		return this;
	}

	/**
	 * where the icon sits relative to the position; nothing is drawn here
	 */
	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
