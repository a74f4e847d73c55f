package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import gde.device.meltetor.HoTTAdapter;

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
		bondedDevice();
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setShouldThrowSecurityExceptions(true);
		startViewer();
		int permits = DataGatheringService.semaphore.availablePermits();
		pickPairedDeviceAndConnect();
		waitFor(() -> this.viewer.getString(R.string.bt_msg_unable_to_connect).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(permits, DataGatheringService.semaphore.availablePermits());
	}
}
