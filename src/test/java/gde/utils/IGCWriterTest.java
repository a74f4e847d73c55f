/*
 * Writes the IGC header, built from the stored pilot setting, and a B record for a single point of
 * a TestDevice record set into a string. It then checks the first line, the pilot header line and
 * the last line.
 */
package gde.utils;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import gde.data.RecordSet;
import gde.data.TestDevice;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IGCWriterTest {

	@Test
	public void fileHasHeaderFromSettingsAndBRecordOfTheLastPoint() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("igc_pilot", "Jane Doe").commit();
		RecordSet recordSet = RecordSet.getInstance(TestDevice.create());
		int[] points = new int[27];
		points[6] = 512000; // 512 m
		points[22] = 48074000; // 48° 07.400' N
		points[23] = -11305000; // 11° 30.500' W
		recordSet.addPoints(points);

		StringWriter file = new StringWriter();
		BufferedWriter writer = new BufferedWriter(file);
		writer.append(IGCWriter.getHeader(RuntimeEnvironment.getApplication(), 2));
		IGCWriter.write(writer, recordSet);
		// IGC records end in CR LF, so splitting on that sequence gives one element per record.
		String[] lines = file.toString().split("\r\n");

		assertTrue(lines[0], lines[0].startsWith("AXXX"));
		assertTrue(file.toString(), file.toString().contains("\r\nHFPLTPILOTINCHARGE:Jane Doe\r\n"));
		// The B record reads as follows: time HHMMSS, then 4807400N for 48° 07.400', then
		// 01130500W for 011° 30.500', then A for a valid fix. Last come the pressure and GNSS
		// altitudes, both 00512, which is slot 6's 512000 taken as 512 m.
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].matches("B\\d{6}4807400N01130500WA0051200512"));
	}
}
