// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double	latitude;
	public final double	longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	// a point is its value, so tests can compare positions
	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && ((LatLng) o).latitude == this.latitude && ((LatLng) o).longitude == this.longitude;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(this.latitude) * 31 + Double.hashCode(this.longitude);
	}

	@Override
	public String toString() {
		return "lat/lng: (" + this.latitude + "," + this.longitude + ")";
	}
}
