// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * a camera move: a new target and/or zoom (null keeps the current one)
 */
public final class CameraUpdate {
	private final LatLng	target;
	private final Float		zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition position) {
		return new CameraPosition(this.target != null ? this.target : position.target, this.zoom != null ? this.zoom : position.zoom, position.bearing);
	}
}
