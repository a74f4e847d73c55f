package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.meltetor.hott.viewer.HottDataViewer.SwitchableAnnouncements;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the gatherer makes of the values each cycle, through the app's own start and the receiver stand-in on
 * Bluetooth: voice files handed to the MediaPlayer, the vario tone, laps, music on a transmitter switch.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest extends ViewerTestBase {
	private static final String			MUSIC		= "/sdcard/Music/tune.mp3";

	private final List<DataSource>	played	= Collections.synchronizedList(new ArrayList<DataSource>());
	private File										voiceFiles;
	private SharedPreferences.Editor	settings;

	@Before
	public void setUp() throws Exception {
		this.voiceFiles = createVoiceFiles();
		// every data source a MediaPlayer gets is kept; the dummy voice files are refused, so the voice thread moves on
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			this.played.add(source);
			return source.equals(DataSource.toDataSource(MUSIC)) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null;
		});
		this.settings = PreferenceManager.getDefaultSharedPreferences(context()).edit();
		this.receiver = bluetoothReceiver();
	}

	private void connect() {
		this.settings.commit();
		startViewer();
		pickPairedDeviceAndConnect();
	}

	private DataSource voiceFile(int number) {
		return DataSource.toDataSource(new File(this.voiceFiles, number + "_voice.wav").getPath());
	}

	@Test
	public void rxVoltageBelowItsThresholdIsWarned() throws Exception {
		this.receiver.setValue(1, 4.2); // Rx voltage low is on by default below 4.8 V
		connect();
		waitFor(() -> this.played.contains(voiceFile(SerialDataGatherer.VOICE_WARNING)));
	}

	@Test
	public void incompleteVoiceFilesArePlayed() throws Exception {
		for (File file : this.voiceFiles.listFiles())
			if (!file.getName().equals(SerialDataGatherer.VOICE_WARNING + "_voice.wav")) file.delete();
		this.receiver.setValue(1, 4.2);
		connect();
		waitFor(() -> this.played.contains(voiceFile(SerialDataGatherer.VOICE_WARNING)));
	}

	@Test
	public void rxVoltageIsAnnouncedAtItsCycleTime() throws Exception {
		this.settings.putString(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.value(), "5");
		long start = System.currentTimeMillis();
		connect();
		// name of slot 1, then 4.8
		List<DataSource> announcement = Arrays.asList(voiceFile(SerialDataGatherer.VOICE_NAME + 1), voiceFile(HottDataViewer.numbers[4]),
				voiceFile(SerialDataGatherer.VOICE_POINT), voiceFile(HottDataViewer.numbers[8]));
		waitFor(() -> Collections.indexOfSubList(new ArrayList<DataSource>(this.played), announcement) >= 0);
		assertTrue(System.currentTimeMillis() - start >= 5000);
	}

	@Test
	public void climbAndSinkSetTheVarioTone() throws Exception {
		this.receiver.setValue(3, 2.5);
		connect();
		waitFor(() -> varioFrequency() > 440);
		this.receiver.setValue(3, -2.5);
		waitFor(() -> varioFrequency() < 400);
	}

	@Test
	public void varioToneStopsOnDestroyWithoutVoiceFiles() throws Exception {
		for (File file : this.voiceFiles.listFiles())
			file.delete();
		this.voiceFiles.delete();
		this.receiver.setValue(3, 2.5);
		connect();
		waitFor(() -> varioFrequency() > 440);
		Thread vario = ReflectionHelpers.getField(this.viewer, "varioService");
		this.controller.pause().stop().destroy();
		this.controller = null;
		assertFalse(vario.isAlive());
	}

	private int varioFrequency() {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(this.viewer, "varioService"), "frequency");
	}

	@Test
	public void crossingTheStartLineTwiceCountsALap() throws Exception {
		this.settings.putString("prio_sensor", "2"); // GPS instead of vario
		this.settings.putString(HottDataViewer.GEO_POINTS_LINE_LIST, "48.0,11.0:48.0,11.01:");
		this.settings.putString(HottDataViewer.LAP_MIN_TIME, "0");
		this.receiver.setValue(22, 47.5940); // 47°59.40' south of the line
		this.receiver.setValue(23, 11.0030);
		connect();
		waitFor(() -> "47.99000".equals(tableValue(22)));
		this.receiver.setValue(22, 48.0060); // north: the series starts
		waitFor(() -> "48.01000".equals(tableValue(22)));
		this.receiver.setValue(22, 47.5940);
		waitFor(() -> LapDetails.getInstance().size() == 1);
	}

	@Test
	public void lapSwitchCountsWithQueryOptimization() throws Exception {
		this.settings.putString(HottDataViewer.LAP_COUNTING_METHOD, "0").putString("query_optimization", "true").putString(HottDataViewer.LAP_MIN_TIME, "0")
				.putBoolean(HottDataViewer.IS_SWITCH_LAP_COUNTING, true).putString(HottDataViewer.STATE_SWITCH_LAP_COUNTING, XmitterSwitchPreference.SWITCH_STATE_ON)
				.putString(HottDataViewer.NAME_SWITCH_LAP_COUNTING, "S01 ");
		connect();
		waitFor(() -> "4.80".equals(tableValue(1)));
		Object gatherer = this.viewer.getDataGatheringService().connectedThread;
		ReflectionHelpers.setField(gatherer, "startTime", System.currentTimeMillis() - 20000);
		// on starts the series, off, on again ends the first lap
		for (boolean isOn : new boolean[] { true, false, true }) {
			this.receiver.setSwitch("S1", isOn);
			waitFor(() -> ReflectionHelpers.<Boolean> getField(gatherer, "isLapSwitchBefore") == isOn);
		}
		waitFor(() -> LapDetails.getInstance().size() == 1);
	}

	@Test
	public void switchChangeStartsItsMusic() throws Exception {
		this.settings.putBoolean(HottDataViewer.IS_SWITCH_1_MUSIC, true).putString(HottDataViewer.STATE_SWITCH_1_MUSIC, XmitterSwitchPreference.SWITCH_STATE_ON)
				.putString(HottDataViewer.NAME_SWITCH_1_MUSIC, "S01 ").putString(HottDataViewer.MUSIC_SWITCH_1, MUSIC);
		connect();
		waitFor(() -> "4.80".equals(tableValue(1)));
		// the adapter takes the switches of its first 10 s as their rest positions; this run is past them
		ReflectionHelpers.setField(this.viewer.getDataGatheringService().connectedThread, "startTime", System.currentTimeMillis() - 20000);
		this.receiver.setSwitch("S1", true);
		waitFor(() -> this.played.contains(DataSource.toDataSource(MUSIC)));
	}

	@Test
	public void tableContextMenuSwitchesACyclicAnnouncementOff() throws Exception {
		this.settings.putString(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_RX.value(), "1").putString(SwitchableAnnouncements.ANNOUNCEMENT_VOLTAGE_TX.value(), "1");
		connect();
		DataSource rx = voiceFile(SerialDataGatherer.VOICE_NAME + 1), tx = voiceFile(SerialDataGatherer.VOICE_NAME + 24);
		waitFor(() -> this.played.contains(tx));
		// a long press on the table lists the switchable announcements, Rx voltage first and on
		DataTableView.dataTable.performLongClick();
		idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		MenuItem item = (MenuItem) menu.getAdapter().getItem(0);
		assertEquals(context().getString(R.string.pref_announcement_voltage_rx), item.getTitle());
		assertTrue(item.isChecked());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		// both come in the same cycle while Rx is on, so two Tx after the last Rx tell it is off
		waitFor(() -> {
			List<DataSource> copy = new ArrayList<DataSource>(this.played);
			return Collections.frequency(copy.subList(copy.lastIndexOf(rx) + 1, copy.size()), tx) >= 2;
		});
	}
}
