package com.meltetor.hott.viewer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

/**
 * This Activity appears as a dialog. It lists any paired devices.
 * When a device is chosen by the user, the MAC address of the device is sent
 * back to the parent Activity in the result Intent.
 */
public class BluetoothDeviceList extends Activity {
	// Result Intent extra key for the selected device MAC address
	public static String DEVICE_ADDRESS = "device_address";

	private final static String						CLASS									= "BluetoothDeviceList";

	private BluetoothAdapter							btAdapter;							// BT
	/**
	 * Adapter for paired devices
	 */
	private ArrayAdapter<String>					pairedDevicesArrayAdapter; // for the bluetooth device list formatting

	// Listener for the click event for list items
	private final AdapterView.OnItemClickListener	mDeviceClickListener	= new AdapterView.OnItemClickListener() {
																						public void onItemClick(AdapterView<?> av, View v, int position, long id) {
																							if (HottDataViewer.DEBUG) Log.d(CLASS, "onItemClick");
																							// Cancel discovery
																							btAdapter.cancelDiscovery();
																							// Get the device MAC address, which is the last 17 chars in the View
																							String info = ((TextView) v).getText().toString();
																							// Each entry is the name, a newline, then the
																							// address, and a MAC address such as
																							// 00:11:22:33:44:55 is 17 characters, so the address
																							// is the tail of the text. Text shorter than 17
																							// characters throws StringIndexOutOfBoundsException.
																							String address = info.substring(info.length() - 17);
																							// Create the result Intent and include the MAC address
																							Intent intent = new Intent();
																							// A real MAC address splits into 6 parts on ':'. The
																							// "no paired devices" placeholder does not, so
																							// selecting it returns RESULT_CANCELED instead of an
																							// address.
																							if (address.split(":").length > 3) {
																								if (HottDataViewer.DEBUG && HottDataViewer.context != null && !HottDataViewer.context.isFinishing()) ToastCompat.makeText(HottDataViewer.context, address, Toast.LENGTH_SHORT).show();
																								intent.putExtra(DEVICE_ADDRESS, address);
																								setResult(Activity.RESULT_OK, intent);
																							} else {
																								setResult(Activity.RESULT_CANCELED, intent);
																							}
																							finish();
																						}
																					};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "+ ON CREATE +");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));

		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetooth_device_list);

		// Set result CANCELED and will override later in case of OK
		setResult(Activity.RESULT_CANCELED);

		// Initialize array adapters. Bonded devices will be added
		pairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.bluetooth_device_name_entry);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.bt_paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Get the local Bluetooth adapter
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			// The paired devices heading is shown only when at least one bonded device exists.
			this.findViewById(R.id.bt_title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// onItemClick takes the address from the last 17 characters, so the address must
				// stay last in this text.
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.bt_msg_none_paired_devices).toString();
			pairedDevicesArrayAdapter.add(noDevices);
		}
	}

	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d(CLASS, "- ON DESTROY -");
		super.onDestroy();
	}

}
