// Stand-in for Google Play services (not served for the support library, not runnable here): only what GoogleMapsFragment uses.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int	SUCCESS	= 0;

	private ConnectionResult() {
	}
}
