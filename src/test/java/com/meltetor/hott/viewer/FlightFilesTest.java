package com.meltetor.hott.viewer;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import gde.data.RecordSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Files written from a connected GPS run: the IGC file while gathering, the OSD file on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightFilesTest extends ViewerTestBase {
	private final File	filesDir	= new File(Environment.getExternalStoragePublicDirectory(""), "Documents/MeltetorHoTTViewer");

	/** connect to the stand-in at 48°07.44' N, 9°12.34' E and 123 m */
	private void connectGps(String fileSwitch) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(fileSwitch, "true").putString("igc_pilot", "Test Pilot").commit();
		this.receiver = bluetoothReceiver();
		this.receiver.setValue(22, 48.0744);
		this.receiver.setValue(23, 9.1234);
		startViewer();
		pickPairedDeviceAndConnect();
	}

	private List<String> writtenFile(String extension) throws Exception {
		File[] files = this.filesDir.listFiles((dir, name) -> name.endsWith(extension));
		return files == null || files.length != 1 ? null : Files.readAllLines(files[0].toPath(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void connectedGpsRunWritesIgcFile() throws Exception {
		connectGps("igc_files");
		waitFor(() -> writtenFile(".IGC") != null && writtenFile(".IGC").stream().filter(line -> line.startsWith("B")).count() >= 2);

		List<String> igc = writtenFile(".IGC");
		assertTrue(igc.get(0), igc.get(0).startsWith("A"));
		assertTrue(igc.contains("HFPLTPILOTINCHARGE:Test Pilot"));
		String bRecord = igc.stream().filter(line -> line.startsWith("B")).findFirst().get();
		assertTrue(bRecord, bRecord.matches("B\\d{6}4807440N00912340EA0012300123"));
	}

	@Test
	public void disconnectAfterMoreThan50PointsWritesOsdFile() throws Exception {
		// a new record set for this run (the app's statics outlive a test), with a start line on the map
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("curve_reset_bt_start", "true")
				.putString(HottDataViewer.GEO_POINTS_LINE_LIST, "48.124,9.205:48.125,9.206").commit();
		long start = System.currentTimeMillis();
		connectGps("osd_files");
		waitFor(() -> RecordSet.getInstance(null).getStartTimeStamp() >= start && RecordSet.getInstance(null).getRecordDataSize(true) > 50);
		selectMenu(R.id.bt_request_connect_start_data_gathering);
		idle();

		List<String> osd = writtenFile(".osd");
		String version = context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
		assertTrue(osd.get(0), osd.get(0).matches(".+\\(" + version + "\\) - .+: \\d{4}-\\d\\d-\\d\\d, \\d\\d:\\d\\d:\\d\\d \\[48.124,9.205:48.125,9.206\\]"));
		// description, the start line's line end, record names, then one line per point
		assertTrue(osd.size() - 3 > 50);
		assertTrue(osd.get(osd.size() - 1), osd.get(osd.size() - 1).contains(";123.00;45.00;") && osd.get(osd.size() - 1).contains(";48.124000;9.205667;"));
	}
}
