// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * a marker icon: a drawable resource id or a bitmap
 */
public final class BitmapDescriptor {
	private final int			resourceId;
	private final Bitmap	bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	public int getResourceId() {
		return this.resourceId;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
