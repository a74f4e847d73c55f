/*
 * Adds a music choice to the transmitter switch preference row: a second check box opens a list of
 * the device's music titles read from the media store, and the file path of the picked title is
 * stored under the key given by the music_key XML attribute. A click on that box clears the
 * current choice, fills musicList and mediaFileList, and shows the selection dialog. Picking an
 * item only records the title. onDismiss then checks it against musicList, updates the row and
 * commits the path, and while data gathering is active it also flags the serial gatherer for a
 * preferences update.
 */
package com.meltetor.hott.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gde.device.meltetor.HoTTAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeMap;

public class MusicSelectPreference extends XmitterSwitchPreference implements View.OnClickListener, DialogInterface.OnDismissListener {
	final static String					$CLASS_NAME	= "MusicSelectPreference";
	/**
	 * Id passed to onCreateDialog; any other id would show a dialog with neither title nor items.
	 */
	final static int						DIALOG_LOAD_FILE	= 1000;
	
	/**
	 * Titles shown in the dialog, in the sorted key order of musicList, so a dialog index maps
	 * back to a key and its path.
	 */
	private String[]				mediaFileList;
	/**
	 * Current choice: a title after a dialog pick, or the file name without folder and extension
	 * after a restore; empty means no music.
	 */
	private String							choosenFile				= "";
	
	protected TextView			choosenMusicFileText;
	protected CheckBox			musicCheckBox;
	protected Context				appContext;
	protected String				musicSwitchKey		= "";
	protected String				musicTitleNum			= "";
	/**
	 * Maps title to file path; the TreeMap keeps titles sorted, and a repeated title keeps the
	 * path of the last row read.
	 */
	protected TreeMap<String, String>	musicList					= new TreeMap<String, String>();

	
	public MusicSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.appContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		setMusicValuesFromXml(context, attrs);
	}
	
	public MusicSelectPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.appContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		setMusicValuesFromXml(context, attrs);
	}
	
	/**
	 * read music values from the attributes
	 * @param context 
	 * @param attrs
	 */
	private void setMusicValuesFromXml(Context context, AttributeSet attrs) {
		try {
			// An attribute missing from this namespace yields null, not an exception.
			musicSwitchKey = attrs.getAttributeValue("http://hott.meltetor.com", "music_key");
			musicTitleNum = attrs.getAttributeValue("http://hott.meltetor.com", "music_number");
		}
		catch (Exception e) {
			Log.e($CLASS_NAME, "Check value definitions!", e);
		}
	}
	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;
		try {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) inflater.inflate(R.layout.music_select_preference, parent, false);
			
			TextView title = (TextView) layout.findViewById(R.id.xmitSwitchPrefTitle);
			title.setText(this.getTitle() + this.musicTitleNum);
			
			this.checkBox = (CheckBox) layout.findViewById(R.id.xmitSwitchPrefCheckBox);
			// Fills the view fields inherited from the parent from the parent's preference keys,
			// using blank placeholders when nothing is stored.
			this.checkBox.setChecked(prefs.getBoolean(this.isSwitchKey, this.isChecked));
			this.checkBox.setOnClickListener(this);
			
			TextView summary = (TextView) layout.findViewById(R.id.xmitSwitchPrefSummary);
			summary.setText(this.getSummary());
			
			this.switchStateText = (TextView) layout.findViewById(R.id.xmitSwitchPrefState);
			this.switchStateText.setText(prefs.getString(this.switchStateKey, "   "));
			this.switchStateText.setMinimumWidth(4);
			
			this.switchNameText = (TextView) layout.findViewById(R.id.xmitSwitchPrefValue);
			this.switchNameText.setText(prefs.getString(this.switchNameKey, "    "));
			this.switchNameText.setMinimumWidth(5);
			
			TextView musicSelectSummary = (TextView) layout.findViewById(R.id.musicSelectPrefSummary);
			musicSelectSummary.setText(R.string.prefs_summary_music_select);
			
			this.musicCheckBox = (CheckBox) layout.findViewById(R.id.musicSelectCheckBox);
			// The box is checked for any chosen name. onDismiss uses the same rule.
			this.musicCheckBox.setChecked(this.choosenFile.length() > 0);
			this.musicCheckBox.setOnClickListener(this);
			
			this.choosenMusicFileText = (TextView) layout.findViewById(R.id.musicSelectedTitle);
			this.choosenMusicFileText.setText(choosenFile);
		}
		catch (Exception e) {
			Log.e($CLASS_NAME, e.getMessage(), e);
		}
		
		// Null only if inflation itself failed; a failure after that returns a partly filled row.
		return layout;
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			try {
				// The stored value is a full path, and only the part between the last slash and
				// the last dot is kept, e.g. /mnt/sdcard/Music/song.mp3 gives song. An empty
				// stored value makes substring(0, -1) throw, so choosenFile stays empty and the
				// error is logged.
				this.choosenFile = prefs.getString(this.musicSwitchKey, "");
				this.choosenFile = this.choosenFile.substring(this.choosenFile.lastIndexOf("/")+1, this.choosenFile.lastIndexOf("."));
				if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "retrieved file = " + this.choosenFile);
			}
			catch (Exception e) {
				Log.e($CLASS_NAME, e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The parent sees every click first; only the music box opens the dialog.
		super.onClick(v);
		if (v.getId() == R.id.musicSelectCheckBox) {
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, v.toString());
			// Cleared before the dialog opens, so closing it without a pick unchecks the box and
			// stores an empty path.
			this.choosenFile = "";
			loadFileList(HottDataViewer.MusicHandler.MNT_SDCARD_MEDIA_AUDIO);
			onCreateDialog(DIALOG_LOAD_FILE);
		}
	}
	
	class FileExtensionFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return (name.endsWith(".mp3") || name.endsWith(".MP3") || name.endsWith(".wav") || name.endsWith(".WAV") || name.endsWith(".ogg") || name.endsWith(".OGG"));
		}
	}

	/**
	 * load the music list from media store
	 * @param dir
	 */
	private void loadFileList(File dir) {
		try {
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "MusicHandler.MNT_SDCARD_MEDIA_AUDIO = " + dir.getAbsolutePath());
			final String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
		    final String orderBy = null;
		    ContentResolver contentResolver = this.appContext.getContentResolver();
			// Only external-storage rows with IS_MUSIC != 0, in no set order; sorting comes from
			// the TreeMap.
			Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, orderBy);
			int numberOfTitles = cursor.getCount();
			if (HottDataViewer.DEBUG) Log.d($CLASS_NAME, "found " + numberOfTitles + " music titles to play");
			
			this.musicList = new TreeMap<String, String>();
			int idxPath = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			int idxTitle = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
	        for (int i = 0; i < cursor.getCount(); ++i) {
				cursor.moveToPosition(i);
				this.musicList.put(cursor.getString(idxTitle), cursor.getString(idxPath));
			}
	        
			cursor.close();
			// Any failure before this line leaves mediaFileList as it was after the previous load,
			// or null before the first one.
			this.mediaFileList = this.musicList.keySet().toArray(new String[0]);
		}
		catch (Exception e2) {
			Log.e($CLASS_NAME, "unable to write on the sd card " + e2.toString());
		}
	}

	/**
	 * show a dialog to select one of the loaded music titles
	 * @param id dialog id
	 * @return the created dialog
	 */
	private Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (id == DIALOG_LOAD_FILE) {
			builder.setTitle(R.string.choose_file);
			// With no list, the dialog is created but never shown and gets no dismiss listener, so
			// nothing is stored.
			if (this.mediaFileList != null) {
				builder.setItems(this.mediaFileList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only records the title; the dialog closes after an item click, and
						// onDismiss persists the choice.
						choosenFile = mediaFileList[which];
					}
				});
			}
			else {
				Log.e($CLASS_NAME, "failed loading the file list");
				return builder.create();
			}
		}

		AlertDialog dialog = builder.show();
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		SharedPreferences.Editor editor = this.prefs.edit();
		// Both tests together reject an empty name and any name not in the current list; either
		// way the box is unchecked and an empty path is stored.
		if (this.choosenFile.length() > 0 && this.musicList.containsKey(this.choosenFile)) {
			this.musicCheckBox.setChecked(true);
			this.choosenMusicFileText.setText(this.choosenFile);

			// Stores the path, not the title, which is why onSetInitialValue strips folder and
			// extension when restoring.
			editor.putString(this.musicSwitchKey, this.musicList.get(this.choosenFile));
		} else {
			this.musicCheckBox.setChecked(false);
			this.choosenMusicFileText.setText("");
			
			editor.putString(this.musicSwitchKey, "");
		}
		editor.commit();
		if (HoTTAdapter.isDataGatheringActive())
			SerialDataGatherer.setPreferencesUpdateRequired(true);
	}
}
