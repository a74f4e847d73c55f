package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens reached from the main screen's menu, each driven from the app's own start: measurement lists, settings,
 * info and the voice-file download.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ViewerTestBase {
	@Test
	public void startShowsTablePageTitleMenuAndAsksBeforeExit() {
		// a device without Bluetooth
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		startViewer();
		assertTrue(ShadowToast.showedToast(this.viewer.getString(R.string.bt_msg_not_available)));

		assertEquals(4, this.viewer.viewPager.getAdapter().getCount());
		assertEquals(1, this.viewer.viewPager.getCurrentItem());
		assertEquals("HoTT Viewer - Default", this.viewer.getSupportActionBar().getTitle().toString());
		assertEquals(10, DataTableView.dataTable.getChildCount());

		Menu menu = ((Toolbar) this.viewer.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) entries.add(menu.getItem(i).getTitle().toString());
		assertEquals(Arrays.asList("Start", "Start", "Configure measurement list", "Search", "Measurement lists", "Settings", "Info"), entries);

		ShadowActivity.PermissionsRequest request = shadowOf(this.viewer).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));

		this.viewer.onBackPressed();
		assertEquals(this.viewer.getString(R.string.exit_press_back_twice_message), ShadowToast.getTextOfLatestToast());
		assertFalse(this.viewer.isFinishing());
		this.viewer.onBackPressed();
		assertTrue(this.viewer.isFinishing());
	}

	@Test
	public void infoShowsVersion() {
		startViewer();
		selectMenu(R.id.info);
		InfoText info = Robolectric.buildActivity(InfoText.class, shadowOf(this.viewer).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
	}

	@Test
	public void configuredListAndTitleShowInTable() {
		startViewer();
		selectMenu(R.id.config_measurement_list);
		Intent intent = shadowOf(this.viewer).getNextStartedActivity();
		this.controller.pause();
		ActivityController<ConfigureMeasurementList> configure = Robolectric.buildActivity(ConfigureMeasurementList.class, intent).setup();
		this.controller.stop();

		((EditText) configure.get().findViewById(R.id.EditTitle)).setText("Glider");
		button(configure.get(), "Climb 3s [m/3s]").performClick(); // add 04
		button(configure.get(), "Rx voltage [V]").performClick(); // remove 01
		configure.pause();
		returnToViewer();
		configure.stop().destroy();

		assertEquals("HoTT Viewer - Glider", this.viewer.getSupportActionBar().getTitle().toString());
		assertTrue(this.viewer.getTableRowMeasurementOrdinals().contains((short) 4));
		assertFalse(this.viewer.getTableRowMeasurementOrdinals().contains((short) 1));
		assertEquals(10, DataTableView.dataTable.getChildCount());
		assertEquals("Climb 3s [m/3s]", ((TextView) ((android.widget.TableRow) DataTableView.dataTable.getChildAt(9)).getChildAt(0)).getText().toString());
	}

	@Test
	public void manageListsAddPickDeleteExportImport() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW, "52").commit();
		startViewer();
		selectMenu(R.id.manage_measurement_list);
		ActivityController<MaintainMeasurementLists> manage = openForResult(MaintainMeasurementLists.class);
		// add: the new list becomes the current one
		shadowOf(manage.get()).clickMenuItem(Menu.FIRST);
		manage.pause();
		ActivityController<ConfigureMeasurementList> configure = Robolectric.buildActivity(ConfigureMeasurementList.class, shadowOf(manage.get()).getNextStartedActivity()).setup();
		manage.stop();
		((EditText) configure.get().findViewById(R.id.EditTitle)).setText("Glider");
		button(configure.get(), "Altitude [m]").performClick();
		configure.pause();
		manage.restart().start().resume();
		configure.stop().destroy();
		assertEquals(2, manage.get().listView.getCount());
		manage.pause().stop().destroy();
		returnToViewer();
		assertEquals("HoTT Viewer - Glider", this.viewer.getSupportActionBar().getTitle().toString());

		// the current list keeps the settings it is left with
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW, "60").commit();
		selectMenu(R.id.manage_measurement_list);
		Intent request = shadowOf(this.viewer).peekNextStartedActivityForResult().intent;
		manage = openForResult(MaintainMeasurementLists.class);
		ListView listView = manage.get().listView;
		File cfg = new File(Environment.getExternalStoragePublicDirectory("Documents"), "MeltetorHoTTViewer.cfg");
		cfg.getParentFile().mkdirs();
		shadowOf(manage.get()).clickMenuItem(Menu.FIRST + 2); // export
		assertEquals(2, Files.readAllLines(cfg.toPath(), StandardCharsets.ISO_8859_1).size());

		// delete "Glider" (sorted after "Default") by its context menu
		listView.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1, listView.getCount());
		shadowOf(manage.get()).clickMenuItem(Menu.FIRST + 3); // import
		assertEquals(3, listView.getCount());

		// pick "Default": it becomes current with its settings
		listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
		assertTrue(manage.get().isFinishing());
		manage.pause();
		returnToViewer();
		shadowOf(this.viewer).receiveResult(request, shadowOf(manage.get()).getResultCode(), shadowOf(manage.get()).getResultIntent());
		idle();
		manage.stop().destroy();
		assertEquals("HoTT Viewer - Default", this.viewer.getSupportActionBar().getTitle().toString());
		assertEquals("52", PreferenceManager.getDefaultSharedPreferences(context()).getString(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW, null));
	}

	/** the viewer goes behind the screen it has just started for a result */
	private <T extends Activity> ActivityController<T> openForResult(Class<T> screen) {
		Intent intent = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		this.controller.pause();
		ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
		this.controller.stop();
		return started;
	}

	private static Button button(ConfigureMeasurementList configure, String label) {
		for (int y = 0; y < 15; y++)
			for (int x = 1; x <= 2; x++) {
				Button b = configure.findViewById(configure.getResources().getIdentifier("Button" + y + x, "id", configure.getPackageName()));
				if (label.equals(b.getText().toString())) return b;
			}
		throw new AssertionError(label);
	}
}
