package gde;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import gde.device.IDevice;

/**
 * Application wide settings and state of the gde library classes.
 */
public class GDE {

	public static boolean				VERBOSE;
	public static boolean				DEBUG;
	public static boolean				INFO;

	public static final String	LINE_SEPARATOR		= System.getProperty("line.separator");

	/** the main activity, set in its onCreate */
	public static Context				context;
	public static float					densityMultiplier	= 1.0f;
	/** the active device, null before the main activity's first onResume */
	public static IDevice				device;
	public static String				device_in_use;

	private static final String[]	STORAGE_PERMISSIONS		= { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final String[]	LOCATION_PERMISSIONS	= { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * request the storage and location permissions not granted yet, all together (request code 99), storage only (100) or
	 * location only (101); the title/reason pair of the request is shown first where the system asks for a rationale
	 */
	public static void checkPermissions(Activity activity, int titleAll, int reasonAll, int titleStorage, int reasonStorage, int titleLocation, int reasonLocation) {
		boolean isStorageMissing = isMissing(activity, STORAGE_PERMISSIONS);
		boolean isLocationMissing = isMissing(activity, LOCATION_PERMISSIONS);
		if (isStorageMissing && isLocationMissing) {
			String[] all = new String[] { STORAGE_PERMISSIONS[0], STORAGE_PERMISSIONS[1], LOCATION_PERMISSIONS[0], LOCATION_PERMISSIONS[1] };
			request(activity, all, 99, titleAll, reasonAll);
		}
		else if (isStorageMissing)
			request(activity, STORAGE_PERMISSIONS, 100, titleStorage, reasonStorage);
		else if (isLocationMissing)
			request(activity, LOCATION_PERMISSIONS, 101, titleLocation, reasonLocation);
	}

	private static boolean isMissing(Activity activity, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) return true;
		}
		return false;
	}

	private static void request(final Activity activity, final String[] permissions, final int requestCode, int title, int reason) {
		boolean isRationale = false;
		for (String permission : permissions) {
			isRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}
		if (isRationale) {
			new AlertDialog.Builder(activity).setTitle(title).setMessage(reason).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(activity, permissions, requestCode);
				}
			}).show();
		}
		else
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
