/*
 * Lists the measurement lists held in ConfigurationSetDataBase and lets the user pick, delete,
 * add, export or import them. A cursor opened in onCreate feeds the list view, is requeried on
 * resume and after a delete or import, and is closed in onDestroy. Picking a row returns its id
 * and announcement configuration as an OK result, passes the id to Preferences.setID and finishes.
 * Adding starts ConfigureMeasurementList and passes on the announcement configuration this
 * activity was started with.
 */
package com.meltetor.hott.viewer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.Locale;

public class MaintainMeasurementLists extends AppCompatActivity {
	private static final String				$CLASS_NAME	= "MaintainMeaLists";

	private ConfigurationSetDataBase	configDb;
	private Cursor										cursor;
	ListView									listView;

	MaintainMeasurementLists	thisReference;

	/**
	 * Menu ids count up from Menu.FIRST so the selection handlers can tell the items apart.
	 */
	private final static int	ADD					= Menu.FIRST;
	private final static int	DELETE			= Menu.FIRST + 1;
	private final static int	EXPORT			= Menu.FIRST + 2;
	private final static int	IMPORT			= Menu.FIRST + 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "++ ON CREATE ++");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Preferences.getScreenOrientation(this));
		setContentView(R.layout.maintain_configurations);

		getSupportActionBar().setTitle(String.format(Locale.getDefault(), "%s - %s", getResources().getString(R.string.app_name_short), getResources().getString(R.string
				.manage_measurement_list)));

		this.configDb = ConfigurationSetDataBase.getInstance(this);
		this.cursor = this.configDb.getMeasurementListsCursor();

		this.listView = (ListView) findViewById(R.id.listView);
		// A SimpleCursorAdapter needs an "_id" column in the cursor. Its value is the id later
		// handed to the click and context menu handlers; only "title" is displayed.
		this.listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, this.cursor, new String[] { "title" }, new int[] { android.R.id.text1 }));
		this.listView.setClickable(true);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "+ ON LIST ITEM SELECTED +");
				Intent resultIntent = new Intent();
				resultIntent.putExtra("id", id);
				resultIntent.putExtra("announcement_configuration", configDb.getMeasurementList(id).announcementConfiguration);
				// thisReference is assigned at the end of onCreate, which returns before any click
				// is delivered.
				thisReference.setResult(RESULT_OK, resultIntent);
				Preferences.setID(thisReference, id);
				thisReference.finish();
			}
		});

		registerForContextMenu(this.listView);

		this.thisReference = this;
	}

	/**
	 * reload the list of measurement lists from the database
	 */
	@Override
	protected void onResume() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "+ ON RESUME +");
		// The requery picks up lists added or imported elsewhere, such as by
		// ConfigureMeasurementList, before the screen is shown again.
		refreshConfigurationList();
		super.onResume();
	}

	private void refreshConfigurationList() {
		((CursorAdapter) this.listView.getAdapter()).getCursor().requery();
	}

	/**
	 * event call method after leaving this configuration activity
	 */
	@Override
	protected void onDestroy() {
		if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "-- ON DESTROY --");
		// The adapter reads this same cursor, so it is closed only when the activity is destroyed.
		this.cursor.close();
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.equals(this.listView)) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Only rows with a non-negative id get the delete entry; anything else falls through
			// to the default menu.
			if (info.id >= 0) {
				menu.setHeaderTitle(this.configDb.getMeasurementList(info.id).title);
				menu.add(0, DELETE, 0, R.string.delete_maintain_measurement_list);
				return;
			}
		}
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == DELETE) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			this.configDb.removeMeasurementList(info.id);
			// The requery removes the deleted row from the list at once.
			refreshConfigurationList();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem addMI = menu.add(0, ADD, 0, R.string.add_maintain_measurement_list);
		addMI.setIcon(android.R.drawable.ic_menu_add);

		MenuItem exportMI = menu.add(0, EXPORT, 1, R.string.export_maintain_measurement_list);
		exportMI.setIcon(android.R.drawable.ic_menu_save);

		MenuItem importMI = menu.add(0, IMPORT, 2, R.string.import_maintain_measurement_list);
		importMI.setIcon(android.R.drawable.ic_menu_revert);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case EXPORT:
			if (HottDataViewer.INFO) Log.i($CLASS_NAME, "----> do export");
			// Export leaves the stored lists unchanged, so no refresh follows, unlike import.
			ConfigurationSetDataBase.getInstance(this).exportMeasurementLists();
			break;

		case IMPORT:
			if (HottDataViewer.INFO) Log.i($CLASS_NAME, "----> do import");
			ConfigurationSetDataBase.getInstance(this).importMeasurementLists();
			refreshConfigurationList();
			break;

		case ADD:
			Intent intentID = new Intent(this, ConfigureMeasurementList.class);
			// Forwards the value this activity received, which is null when its caller set none.
			intentID.putExtra("announcement_configuration", this.getIntent().getStringExtra("announcement_configuration"));
			startActivity(intentID);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches a fresh cursor into the shared field and logs its column names while stepping
	 * through the rows, for debugging.
	 */
	public void listMeasurementLists() {
		this.configDb = ConfigurationSetDataBase.getInstance(this);
		this.cursor = this.configDb.getMeasurementListsCursor();

		this.cursor.moveToFirst();

		while (this.cursor.moveToNext()) Log.i($CLASS_NAME, this.cursor.getColumnNames().toString());
	}
}
