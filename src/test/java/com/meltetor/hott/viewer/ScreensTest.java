package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TableRow;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gde.data.Record;
import gde.data.RecordSet;
import gde.device.meltetor.HoTTAdapter;
import gde.ui.tab.GraphicsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.VoiceFileServer;

/**
 * The screens reached from the main screen's menu, each driven from the app's own start: measurement lists, settings,
 * info and the voice-file download.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends ViewerTestBase {
	/**
	 * Gives the download test a host directory that is removed after each test.
	 */
	@Rule
	public TemporaryFolder	temporaryFolder	= new TemporaryFolder();

	@Test
	public void startShowsTablePageTitleMenuAndAsksBeforeExit() {
		// a device without Bluetooth
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Without Bluetooth, the viewer is expected to toast that it is not available and still
		// finish starting.
		startViewer();
		assertTrue(ShadowToast.showedToast(this.viewer.getString(R.string.bt_msg_not_available)));

		// The pager holds four pages, and page 1 is expected to be current at start.
		assertEquals(4, this.viewer.viewPager.getAdapter().getCount());
		List<Class<?>> pages = new ArrayList<>();
		for (Fragment page : this.viewer.getSupportFragmentManager().getFragments())
			pages.add(page.getClass());
		assertTrue(pages.containsAll(Arrays.asList(TachometerFragment.class, DataTableFragment.class, GraphicsActivity.class, GoogleMapsFragment.class)));
		assertEquals(1, this.viewer.viewPager.getCurrentItem());
		assertEquals("HoTT Viewer - Default", this.viewer.getSupportActionBar().getTitle().toString());
		// The default measurement list fills the table with 10 rows.
		assertEquals(10, DataTableView.dataTable.getChildCount());

		Menu menu = ((Toolbar) this.viewer.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible()) entries.add(menu.getItem(i).getTitle().toString());
		// Only visible items count, and two of them share the title "Start".
		assertEquals(Arrays.asList("Start", "Start", "Configure measurement list", "Search", "Measurement lists", "Settings", "Info"), entries);

		ShadowActivity.PermissionsRequest request = shadowOf(this.viewer).getLastRequestedPermission();
		// Storage and fine location are both expected in the permission request made at start.
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));

		// The first back press only shows the "press twice" toast, and the second one finishes the
		// activity.
		this.viewer.onBackPressed();
		assertEquals(this.viewer.getString(R.string.exit_press_back_twice_message), ShadowToast.getTextOfLatestToast());
		assertFalse(this.viewer.isFinishing());
		this.viewer.onBackPressed();
		assertTrue(this.viewer.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void landscapeClimbGaugeTurnsAsInPortrait() throws Exception {
		this.receiver = bluetoothReceiver();
		this.receiver.setValue(3, 20);
		startViewer();
		pickPairedDeviceAndConnect();
		// Record 3 holds the sent 20 as 20000, so the check waits for that scaled value.
		waitFor(() -> RecordSet.getInstance(null).get(3).realSize() > 0 && RecordSet.getInstance(null).get(3).getLast() == 20000);
		Fragment tachometer = this.viewer.getSupportFragmentManager().getFragments().stream().filter(page -> page instanceof TachometerFragment).findFirst().get();
		// A landscape-sized bitmap; onDraw is called directly, so no layout pass is involved.
		Bitmap screen = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
		((TachometerView) ((ViewGroup) tachometer.getView()).getChildAt(0)).onDraw(new Canvas(screen));
		// 20 of -40..40 turns the needle 45 degrees up from the left, as in portrait; centre (1050, 241), radius 68
		assertEquals(Color.RED, screen.getPixel(1050 - 41, 241 - 41));
	}

	@Test
	public void infoShowsVersion() {
		startViewer();
		selectMenu(R.id.info);
		// The info screen is built from the intent the viewer started, and is expected to show
		// "Version 1.0.0".
		InfoText info = Robolectric.buildActivity(InfoText.class, shadowOf(this.viewer).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
	}

	@Test
	public void configuredListAndTitleShowInTable() {
		startViewer();
		selectMenu(R.id.config_measurement_list);
		Intent intent = shadowOf(this.viewer).getNextStartedActivity();
		// The viewer is paused before the new screen is set up and stopped after it, as Android
		// orders the handover.
		this.controller.pause();
		ActivityController<ConfigureMeasurementList> configure = Robolectric.buildActivity(ConfigureMeasurementList.class, intent).setup();
		this.controller.stop();

		((EditText) configure.get().findViewById(R.id.EditTitle)).setText("Glider");
		// Adding 04 and removing 01 keeps the table at 10 rows, with the new row last at index 9.
		button(configure.get(), "Climb 3s [m/3s]").performClick(); // add 04
		button(configure.get(), "Rx voltage [V]").performClick(); // remove 01
		// The configure screen is paused before the viewer comes back and destroyed after, the
		// order Android uses on going back.
		configure.pause();
		returnToViewer();
		configure.stop().destroy();

		assertEquals("HoTT Viewer - Glider", this.viewer.getSupportActionBar().getTitle().toString());
		assertTrue(this.viewer.getTableRowMeasurementOrdinals().contains((short) 4));
		assertFalse(this.viewer.getTableRowMeasurementOrdinals().contains((short) 1));
		assertEquals(10, DataTableView.dataTable.getChildCount());
		assertEquals("Climb 3s [m/3s]", ((TextView) ((TableRow) DataTableView.dataTable.getChildAt(9)).getChildAt(0)).getText().toString());
	}

	@Test
	public void configuredListStaysSelectedAfterEachResume() {
		startViewer();
		selectMenu(R.id.config_measurement_list);
		ActivityController<ConfigureMeasurementList> configure = Robolectric.buildActivity(ConfigureMeasurementList.class, shadowOf(this.viewer).getNextStartedActivity()).setup();
		// Pausing and resuming reruns the screen's resume path, and the stored row must still be
		// tagged afterwards.
		configure.pause().resume();
		assertTrue(button(configure.get(), "Rx voltage [V]").getTag() != null);
	}

	@Test
	public void manageListsAddPickDeleteExportImport() throws Exception {
		// 52 is stored before any list is added; it is expected back once "Default" is picked at
		// the end.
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
		// "Default" plus the new "Glider".
		assertEquals(2, manage.get().listView.getCount());
		manage.pause().stop().destroy();
		returnToViewer();
		assertEquals("HoTT Viewer - Glider", this.viewer.getSupportActionBar().getTitle().toString());

		// the current list keeps the settings it is left with
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW, "60").commit();
		selectMenu(R.id.manage_measurement_list);
		// peek leaves the intent queued so openForResult can still take it. The peeked intent is
		// needed later as the request when the result is handed back.
		Intent request = shadowOf(this.viewer).peekNextStartedActivityForResult().intent;
		manage = openForResult(MaintainMeasurementLists.class);
		ListView listView = manage.get().listView;
		File cfg = new File(Environment.getExternalStoragePublicDirectory("Documents"), "MeltetorHoTTViewer.cfg");
		// The Documents folder is deleted, which only succeeds while it is empty, so the first
		// export has no folder to write into.
		assertTrue(cfg.getParentFile().delete());
		shadowOf(manage.get()).clickMenuItem(Menu.FIRST + 2); // export without a Documents folder fails
		// A failed export's toast does not end in "OK".
		assertFalse(ShadowToast.getTextOfLatestToast().endsWith("OK"));
		cfg.getParentFile().mkdirs(); // as on a device
		shadowOf(manage.get()).clickMenuItem(Menu.FIRST + 2); // export
		assertEquals("/Documents/MeltetorHoTTViewer.cfg - OK", ShadowToast.getTextOfLatestToast());
		// One line per list, and two lists give two lines.
		assertEquals(2, Files.readAllLines(cfg.toPath(), StandardCharsets.ISO_8859_1).size());

		// delete "Glider" (sorted after "Default") by its context menu
		listView.getChildAt(1).performLongClick();
		// Entry 0 of the list's context menu deletes "Glider".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1, listView.getCount());
		shadowOf(manage.get()).clickMenuItem(Menu.FIRST + 3); // import
		// Import reads both exported lists back alongside the remaining one: 1 + 2 = 3 entries.
		assertEquals(3, listView.getCount());

		// pick "Default": it becomes current with its settings
		listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
		// Picking a list finishes the manage screen with a result.
		assertTrue(manage.get().isFinishing());
		manage.pause();
		returnToViewer();
		// The result goes back with the original request intent, which the viewer needs to match
		// it.
		shadowOf(this.viewer).receiveResult(request, shadowOf(manage.get()).getResultCode(), shadowOf(manage.get()).getResultIntent());
		idle();
		manage.stop().destroy();
		assertEquals("HoTT Viewer - Default", this.viewer.getSupportActionBar().getTitle().toString());
		// "Default" gets back the 52 it was left with, while the 60 set later belongs to "Glider".
		assertEquals("52", PreferenceManager.getDefaultSharedPreferences(context()).getString(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW, null));
	}

	@Test
	public void settingsTabsFollowProtocolAndLeavingThemRefreshesTableAndGatherer() throws Exception {
		this.receiver = bluetoothReceiver();
		startViewer();
		pickPairedDeviceAndConnect();
		// Ordinal 1 showing 4.80 proves data is flowing before the settings open.
		waitFor(() -> "4.80".equals(tableValue(1)));

		selectMenu(R.id.preferences);
		Intent request = shadowOf(this.viewer).peekNextStartedActivityForResult().intent;
		ActivityController<PreferencesTabActivity> settings = openForResult(PreferencesTabActivity.class);
		assertEquals("HoTT Viewer - Default", settings.get().getTitle().toString());
		assertEquals(13, tabs(settings.get()).size()); // protocol 115200
		((ListPreference) screen(settings.get(), "BASICS").findPreference("prio_sensor")).setValue("2");
		((ListPreference) screen(settings.get(), "TABLEVIEW").findPreference(HottDataViewer.FONT_SIZE_VALUE)).setValue("20");
		settings.pause();
		returnToViewer();
		shadowOf(this.viewer).receiveResult(request, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
		idle();
		settings.stop().destroy();

		TextView value = (TextView) ((TableRow) DataTableView.dataTable.getChildAt(0)).getChildAt(1);
		// The font size of 20 is taken as points and converted with the display metrics.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 20, this.viewer.getResources().getDisplayMetrics()), value.getTextSize(), 0.01);
		// PRIO_SENSOR is a private static field read by reflection, and is polled until it takes
		// the chosen 2.
		waitFor(() -> (int) ReflectionHelpers.getStaticField(HoTTAdapter.class, "PRIO_SENSOR") == 2);

		// 19200 V4: no next-value and music tabs
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("protocol_type", "1").commit();
		selectMenu(R.id.preferences);
		// After the protocol switch to "1", the settings show 9 tabs instead of 13.
		assertEquals(9, tabs(openForResult(PreferencesTabActivity.class).get()).size());
	}

	@Test
	public void customPreferencesShowAndPersist() {
		// Registers MusicStore under the media store's authority, so the music selection queries
		// it.
		Robolectric.setupContentProvider(MusicStore.class, MediaStore.AUTHORITY);
		startViewer();
		selectMenu(R.id.preferences);
		PreferencesTabActivity settings = openForResult(PreferencesTabActivity.class).get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

		// seek bar with its announcement box: + steps from the default 4.8 V
		View seekBar = view(settings, "WARN", HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW);
		// Volts are shown with one decimal and stored in tenths: one plus step turns 4.8 into 4.9,
		// stored as "49".
		assertEquals("4.8", ((TextView) seekBar.findViewById(R.id.seekBarPrefValue)).getText().toString());
		seekBar.findViewById(R.id.seekBarPrefButtonPlus).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		((CheckBox) seekBar.findViewById(R.id.seekBarPrefCheckBox)).performClick();
		assertEquals("49", prefs.getString(HottDataViewer.ANNOUNCEMENT_VOLTAGE_RX_LOW, null));
		assertTrue(prefs.getBoolean(HottDataViewer.IS_ANNOUNCEMENT_VOLTAGE_RX_LOW, false));
		// a drag between two steps of 100 mAh shows the value it snaps to and stores
		View capacity = view(settings, "WARN", "announcement_capacity_high");
		((SeekBar) capacity.findViewById(R.id.seekBarPrefBar)).setProgress(1234);
		// A drag to 1234 snaps to the 100 mAh step 1200, which is both shown and stored.
		assertEquals("1200", ((TextView) capacity.findViewById(R.id.seekBarPrefValue)).getText().toString());
		assertEquals("1200", prefs.getString("announcement_capacity_high", null));

		// transmitter switch: reset, then the next switch change is taken over as the gatherer reports it
		View xmitterSwitch = view(settings, "TIME", HottDataViewer.NAME_SWITCH_TOTAL_TIME);
		// Ticking the box resets the switch and waits for the next reported change.
		xmitterSwitch.findViewById(R.id.xmitSwitchPrefCheckBox).performClick();
		Message msg = XmitterSwitchPreference.switchChangeHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString(HottDataViewer.MESSAGE_SWITCH, "S03   changed");
		data.putBoolean(HottDataViewer.MESSAGE_SWITCH_NUMBER, true);
		msg.setData(data);
		msg.sendToTarget();
		idle();
		// Only the first four characters, "S03 ", are kept from the reported text. The state is
		// stored as on and the switch as enabled.
		assertEquals("S03 ", ((TextView) xmitterSwitch.findViewById(R.id.xmitSwitchPrefValue)).getText().toString());
		assertEquals("S03 ", prefs.getString(HottDataViewer.NAME_SWITCH_TOTAL_TIME, null));
		assertEquals(XmitterSwitchPreference.SWITCH_STATE_ON, prefs.getString(HottDataViewer.STATE_SWITCH_TOTAL_TIME, null));
		assertTrue(prefs.getBoolean(HottDataViewer.IS_SWITCH_TOTAL_TIME, false));
		// a switch name too short to take ends the wait
		xmitterSwitch.findViewById(R.id.xmitSwitchPrefCheckBox).performClick();
		msg = XmitterSwitchPreference.switchChangeHandler.obtainMessage();
		// The reused bundle still carries the switch-number flag. "S03" passes at four characters,
		// but "S04" has only three, which is not enough to take and ends the wait.
		data.putString(HottDataViewer.MESSAGE_SWITCH, "S04");
		msg.setData(data);
		msg.sendToTarget();
		idle();

		// music select: a title of the media store
		view(settings, "MUSIC", HottDataViewer.NAME_SWITCH_1_MUSIC).findViewById(R.id.musicSelectCheckBox).performClick();
		// Item 0 is MusicStore's first row, so its path is stored.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("/Music/Final Lap.mp3", prefs.getString(HottDataViewer.MUSIC_SWITCH_1, null));
		// a short title too
		View music = view(settings, "MUSIC", HottDataViewer.NAME_SWITCH_1_MUSIC);
		music.findViewById(R.id.musicSelectCheckBox).performClick();
		// Item 1 is the short title "Go", and the box is expected to stay ticked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("/Music/Go.mp3", prefs.getString(HottDataViewer.MUSIC_SWITCH_1, null));
		assertTrue(((CheckBox) music.findViewById(R.id.musicSelectCheckBox)).isChecked());

		// next value: the measurements announced one after the other
		Preferences nextScreen = screen(settings, "NEXT_SWITCH_1");
		Preference nextValue = nextScreen.findPreference(HottDataViewer.SWITCH_1_MEASUREMENT_LIST);
		ViewGroup nextValues = nextValue.getView(null, nextScreen.getListView()).findViewById(R.id.nextValueList);
		// Children alternate label and checkbox, so child 2k+1 is the box of ordinal k. Clicking 1
		// and 3 ticks ordinals 0 and 1, stored as "0:1".
		nextValues.getChildAt(1).performClick();
		nextValues.getChildAt(3).performClick();
		assertEquals("0:1", prefs.getString(HottDataViewer.SWITCH_1_MEASUREMENT_LIST, null));
		// drawn again, as on scrolling, the view shows them ticked
		nextValues = nextValue.getView(null, nextScreen.getListView()).findViewById(R.id.nextValueList);
		assertTrue(((CheckBox) nextValues.getChildAt(3)).isChecked());

		// curve list: visibility and the curve settings menu act on the record set
		ViewGroup curves = view(settings, "CURVESVIEW", null).findViewById(R.id.curvePreferenceList);
		Record record = RecordSet.getInstance(null).get(0);
		boolean isVisible = record.isVisible(), isLeft = record.isPositionLeft();
		// Child 0 toggles the record's visibility. A touch on child 1 opens the curve menu, whose
		// entry 1 moves the axis to the other side.
		curves.getChildAt(0).performClick();
		curves.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(!isVisible, record.isVisible());
		assertEquals(!isLeft, record.isPositionLeft());

		// the library's own settings screen
		gde.config.Preferences library = Robolectric.buildActivity(gde.config.Preferences.class).setup().get();
		View zoom = library.findPreference("maps_zoom_level").getView(null, library.getListView());
		zoom.findViewById(R.id.seekBarPrefButtonPlus).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// One plus step on the library's zoom seek bar is expected to give zoom level 16.
		assertEquals(16, gde.config.Preferences.getMapsZoomLevel(context()));
	}

	@Test
	public void singleNextValueIsShownTicked() {
		// A single ordinal, without any ":" separator.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(HottDataViewer.SWITCH_1_MEASUREMENT_LIST, "7").commit();
		startViewer();
		selectMenu(R.id.preferences);
		ViewGroup nextValues = view(openForResult(PreferencesTabActivity.class).get(), "NEXT_SWITCH_1", HottDataViewer.SWITCH_1_MEASUREMENT_LIST).findViewById(R.id.nextValueList);
		// Ordinal 7 sits at label child 14 (2 × 7) with its box at child 15.
		assertEquals("Speed", ((TextView) nextValues.getChildAt(14)).getText().toString());
		assertTrue(((CheckBox) nextValues.getChildAt(15)).isChecked());
	}

	@Test
	@Config(qualifiers = "cs")
	public void voiceFileDownloadFetchesCzechFilesAndSimulation() throws Exception {
		// the download host serves the Czech voice files and the simulation file under the paths the app asks for
		File host = this.temporaryFolder.newFolder("host");
		File archive = new File(host, "media/archive/b9/1a/28/Voice_CZ_231017.zip");
		archive.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			for (String name : new String[] { "Voice_CZ/118_nula.wav", "Voice_CZ/119_jedna.wav", "Voice_CZ/120_dva.wav" }) {
				zip.putNextEntry(new ZipEntry(name));
				// 2048 zero bytes per entry, enough for the files to be unpacked and listed.
				zip.write(new byte[2048]);
				zip.closeEntry();
			}
		}
		File csv = new File(host, "media/unknown/e7/6e/ed/" + HottDataViewer.HOTT_SIMULATION_CSV);
		csv.getParentFile().mkdirs();
		Files.write(csv.toPath(), "4.8;123\n".getBytes(StandardCharsets.ISO_8859_1));
		// The server serves the host folder and is stopped in finally, so a failed assertion does
		// not leave it running.
		VoiceFileServer server = VoiceFileServer.start(host);
		try {
			// With simulation on, the download also fetches the simulation file, and the test
			// treats that setting turning off as the end of the download.
			PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("is_simulation", "true").commit();
			startViewer();
			selectMenu(R.id.preferences);
			View download = view(openForResult(PreferencesTabActivity.class).get(), "BASICS", null);
			// the load button stands out from the light settings screen
			assertTrue(ColorUtils.calculateContrast(((GradientDrawable) ((ImageView) download.findViewById(R.id.progressBarPrefButtonLoad)).getDrawable()).getColor().getDefaultColor(), Color.WHITE) > 3);
			download.findViewById(R.id.progressBarPrefButtonLoad).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			// The positive button of the confirmation dialog starts the download.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			File storage = Environment.getExternalStoragePublicDirectory("");
			File voiceFiles = new File(storage, HottDataViewer.MELTETOR_VOICE_FILES_DIR);
			waitFor(() -> !Preferences.isSimulation(context()));
			idle();
			// The list is sorted because File.list gives no order; .nomedia comes next to the
			// three unpacked wav files.
			assertEquals(Arrays.asList(".nomedia", "118_nula.wav", "119_jedna.wav", "120_dva.wav"), sorted(voiceFiles.list()));
			assertEquals("4.8;123\n", new String(Files.readAllBytes(new File(storage, HottDataViewer.HOTT_SIMULATION_CSV).toPath()), StandardCharsets.ISO_8859_1));
			assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBarPrefBar)).getProgress());
		}
		finally {
			server.stop();
		}
	}

	/**
	 * A sorted, modifiable copy, so listings can be compared regardless of file system order.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}

	/** the media store with two music titles */
	public static class MusicStore extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The rows hold id, path and title whatever the selection or order, and assume three
			// columns are asked for.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { 1, "/Music/Final Lap.mp3", "Final Lap" });
			cursor.addRow(new Object[] { 2, "/Music/Go.mp3", "Go" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true makes the provider usable once registered.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, while delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static List<TabHost.TabSpec> tabs(PreferencesTabActivity settings) {
		// The shadow keeps the tab specs in a private field "tabSpecs", which is read by
		// reflection to count the tabs.
		return ReflectionHelpers.getField(shadowOf(settings.getTabHost()), "tabSpecs");
	}

	/** the settings screen of a tab, started as the tab host starts it */
	private static Preferences screen(PreferencesTabActivity settings, String tab) {
		// The tab's content intent is started as a separate Preferences activity, as the tab host
		// would start it.
		return Robolectric.buildActivity(Preferences.class, shadowOf(shadowOf(settings.getTabHost()).getSpecByTag(tab)).getContentAsIntent()).setup().get();
	}

	/** the view the settings list shows for a preference (key null: the first one without a key) */
	private static View view(PreferencesTabActivity settings, String tab, String key) {
		Preferences screen = screen(settings, tab);
		// A null key picks the first preference without a key, which finds custom ones such as the
		// download or curve list.
		Preference preference = key != null ? screen.findPreference(key) : withoutKey(screen.getPreferenceScreen());
		return preference.getView(null, screen.getListView());
	}

	private static Preference withoutKey(PreferenceGroup group) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// The search is depth-first. Groups are searched but never returned themselves, and
			// only a leaf with a null key matches.
			Preference found = preference instanceof PreferenceGroup ? withoutKey((PreferenceGroup) preference) : preference.getKey() == null ? preference : null;
			if (found != null) return found;
		}
		return null;
	}

	/** the viewer goes behind the screen it has just started for a result */
	private <T extends Activity> ActivityController<T> openForResult(Class<T> screen) {
		// Takes the intent the viewer just started for a result, so it must follow the menu
		// selection that started it.
		Intent intent = shadowOf(this.viewer).getNextStartedActivityForResult().intent;
		this.controller.pause();
		ActivityController<T> started = Robolectric.buildActivity(screen, intent).setup();
		// The viewer is stopped only after the new screen is fully set up, matching Android's
		// handover order.
		this.controller.stop();
		return started;
	}

	private static Button button(ConfigureMeasurementList configure, String label) {
		// Scans the grid's 15 rows × 2 columns by resource name Button<row><column>, and fails
		// with the label when no button shows it.
		for (int y = 0; y < 15; y++)
			for (int x = 1; x <= 2; x++) {
				Button b = configure.findViewById(configure.getResources().getIdentifier("Button" + y + x, "id", configure.getPackageName()));
				if (label.equals(b.getText().toString())) return b;
			}
		throw new AssertionError(label);
	}
}
