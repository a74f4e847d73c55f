/*
 * Tests under Robolectric that each drive one repaired path through the viewer's normal screens.
 * The first makes Bluetooth socket creation throw a SecurityException and compares the
 * DataGatheringService semaphore permits before and after the failed connect. The second
 * configures a measurement list from the default one and checks the stored rows. It then picks a
 * list in the list management screen and passes that screen's result back to the viewer, checking
 * that the lap preferences set beforehand are read back unchanged.
 */
package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * Mended slips (GAPS.md §6), each through the code that had it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest extends ViewerTestBase {

	/** J27: the Bluetooth connect permission is missing, so the socket can't be created */
	@Test
	public void failedSocketCreationReleasesTheGatheringPermitOnce() throws Exception {
		// Called for the pairing it sets up; its return value is not needed here.
		bondedDevice();
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setShouldThrowSecurityExceptions(true);
		startViewer();
		// Read after startup, so the count only reflects what the failed connect takes and gives
		// back.
		int permits = DataGatheringService.semaphore.availablePermits();
		pickPairedDeviceAndConnect();
		waitFor(() -> this.viewer.getString(R.string.bt_msg_unable_to_connect).equals(ShadowToast.getTextOfLatestToast()));
		// Equal counts mean the failed attempt returned its permit exactly once, with no permit
		// held and none added.
		assertEquals(permits, DataGatheringService.semaphore.availablePermits());
	}

	/** J12 and J1: a measurement list configured from the default one, then picked in the list management */
	@Test
	public void configuredListKeepsItsRowsAndRestoresLapSettings() {
		// Set before startup; the two assertions at the end expect these same values after a list
		// is picked.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("lap_count_max", "7").putString("rx_absorption_level", "2").commit();
		startViewer();
		selectMenu(R.id.config_measurement_list);
		ConfigureMeasurementList configure = Robolectric.buildActivity(ConfigureMeasurementList.class, shadowOf(this.viewer).getNextStartedActivity()).setup().get();
		ArrayList<View> altitude = new ArrayList<>();
		configure.getWindow().getDecorView().findViewsWithText(altitude, "Altitude [m]", View.FIND_VIEWS_WITH_TEXT);
		altitude.get(0).performClick(); // deselected
		// Reads the rows stored for the list whose ID is in the current preferences.
		String rows = ConfigurationSetDataBase.getInstance(context()).getMeasurementList(Preferences.getID(context())).measurements;
		// Rows must be two digits, ';' and a non-empty name, joined by newlines with no trailing
		// newline, e.g. "01;Voltage\n02;Current"; the deselected altitude row must be gone.
		assertTrue(rows, rows.matches("\\d\\d;[^;\\n]+(\\n\\d\\d;[^;\\n]+)*") && !rows.contains("Altitude"));

		selectMenu(R.id.manage_measurement_list);
		Intent request = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		ActivityController<MaintainMeasurementLists> manage = Robolectric.buildActivity(MaintainMeasurementLists.class, request).setup();
		ListView lists = manage.get().findViewById(R.id.listView);
		// Clicks the first list, which sets the management screen's result.
		lists.performItemClick(null, 0, lists.getAdapter().getItemId(0));
		// Hands that result code and intent to the viewer, as the system would when the screen
		// closes.
		shadowOf(this.viewer).receiveResult(request, shadowOf(manage.get()).getResultCode(), shadowOf(manage.get()).getResultIntent());
		idle();
		assertEquals(7, Preferences.getLapCountMaximum(context()));
		assertEquals(2, Preferences.getRxAbsorptionLevel(context()));
	}
}
