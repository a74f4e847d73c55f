// Stand-in for the Google Maps SDK (not served for the support library, no map renderer here): only what GoogleMapsFragment uses.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean	isCompassEnabled;

	public void setCompassEnabled(boolean enabled) {
		this.isCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return this.isCompassEnabled;
	}
}
