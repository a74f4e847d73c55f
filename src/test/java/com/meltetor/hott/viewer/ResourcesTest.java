/*
 * Loads every layout and menu found under src/main/res, and every settings screen, checking that
 * each produces content. It also checks the adapter's measurement strings against their indices.
 * Finally it checks that the measurement-list screen marks and toggles the stored list row by row
 * through its button grid.
 */
package com.meltetor.hott.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;

import gde.GDE;
import gde.device.meltetor.HoTTAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout, menu and settings screen loads, and the measurement strings parse where the app parses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest extends ViewerTestBase {

	@Test
	public void layoutsMenusAndSettingsScreensLoad() throws Exception {
		// Each layout is inflated by looking up the R.layout field named after its file through
		// reflection, so a file with no matching field throws NoSuchFieldException.
		startViewer();
		// the app's own files (R also holds the support library's), custom views and the map fragment included
		for (String layout : resources("layout"))
			assertNotNull(layout, this.viewer.getLayoutInflater().inflate(R.layout.class.getField(layout).getInt(null), new FrameLayout(this.viewer), false));
		for (String menu : resources("menu")) {
			// Menus are inflated into a throwaway PopupMenu anchored at the decor view, and each
			// must yield at least one item.
			PopupMenu popup = new PopupMenu(this.viewer, this.viewer.getWindow().getDecorView());
			this.viewer.getMenuInflater().inflate(R.menu.class.getField(menu).getInt(null), popup.getMenu());
			assertTrue(menu, popup.getMenu().size() > 0);
		}
		// started as PreferencesTabActivity starts each tab
		for (Preferences.Type type : Preferences.Type.values())
			assertScreenShows(Robolectric.buildActivity(Preferences.class, new Intent(context(), Preferences.class).putExtra("preference_type", type.ordinal())).setup().get());
		// Each Preferences.Type is started with its ordinal as "preference_type", and the
		// library's settings screen is checked the same way.
		assertScreenShows(Robolectric.buildActivity(gde.config.Preferences.class).setup().get());
	}

	private static String[] resources(String type) {
		// The path is relative to the working directory, which must be the module root. Stripping
		// ".xml" turns file names into the R field names used above.
		String[] files = new File("src/main/res", type).list();
		for (int i = 0; i < files.length; i++)
			files[i] = files[i].replace(".xml", "");
		return files;
	}

	/** each preference of the screen makes its view, the custom ones included */
	@SuppressWarnings("deprecation")
	private static void assertScreenShows(PreferenceActivity screen) {
		// The root adapter lists every preference of the screen, group headers included, and each
		// view is built without a convertView.
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		assertTrue(adapter.getCount() > 0);
		for (int i = 0; i < adapter.getCount(); i++)
			assertNotNull(adapter.getView(i, null, screen.getListView()));
	}

	@Test
	public void measurementStringsParseForAdapterAndListConfiguration() throws Exception {
		startViewer();
		HoTTAdapter adapter = (HoTTAdapter) GDE.device;
		for (int i = 0; i < adapter.getSupportedMeasurements().size(); i++) {
			// Each supported measurement string begins with its two-digit index and a semicolon;
			// index 6 must start with "06;".
			assertTrue(adapter.getSupportedMeasurements().get(i), adapter.getSupportedMeasurements().get(i).startsWith(String.format("%02d;", i)));
			assertFalse(adapter.getMeasurementNames()[i].isEmpty() || adapter.getMeasurementUnits()[i].isEmpty());
		}
		assertEquals(27, adapter.getMeasurementColors().length);

		selectMenu(R.id.config_measurement_list);
		ConfigureMeasurementList configure = Robolectric.buildActivity(ConfigureMeasurementList.class, shadowOf(this.viewer).getNextStartedActivity()).setup().get();
		ConfigurationSetDataBase configDb = ConfigurationSetDataBase.getInstance(configure);
		long id = Preferences.getID(configure);
		// The stored list keeps one "NN;Name" row per line.
		List<String> defaultList = Arrays.asList(configDb.getMeasurementList(id).measurements.split("\n"));
		List<String> supported = configDb.SUPPORTED_MEASUREMENTS;
		for (int i = 0; i < supported.size(); i++) {
			// The row is rebuilt as the first three characters plus the second field, so
			// "06;Altitude;…" gives "06;Altitude". The button shows the text without the prefix,
			// and carries a tag exactly when its row is in the default list.
			String row = supported.get(i).substring(0, 3) + supported.get(i).split(";")[1];
			Button button = button(configure, i);
			assertEquals(row.substring(3), button.getText().toString());
			assertEquals(row, defaultList.contains(row), button.getTag() != null);
		}

		Button altitude = button(configure, 6);
		// The first click drops Altitude from the stored list, and the second puts it back under
		// the button's label.
		altitude.performClick();
		assertFalse(configDb.getMeasurementList(id).measurements.contains("06;Altitude"));
		altitude.performClick();
		assertTrue(configDb.getMeasurementList(id).measurements.contains("06;" + altitude.getText()));
	}

	/** the grid's button of the i-th measurement, row by row in two columns */
	private static Button button(ConfigureMeasurementList configure, int i) throws Exception {
		// The row is i / 2 and the column is i % 2 + 1, so i = 6 gives "Button31" and i = 5 gives
		// "Button22".
		return configure.findViewById(R.id.class.getField("Button" + i / 2 + (i % 2 + 1)).getInt(null));
	}
}
