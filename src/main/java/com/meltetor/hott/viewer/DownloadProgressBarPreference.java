/*
 * Offers a settings row that shows whether enough voice WAV files are installed and lets the user
 * download them again. When the row is built, it checks the public external storage and any extra
 * SD card, then sets the bar to 0 or 100. A confirmed tap starts a background thread that fetches
 * a CSV and a language-specific ZIP. That thread then deletes the old WAV files, unpacks the ZIP
 * flat into the voice directory, adds a .nomedia marker and turns simulation off in the
 * preferences. The static progressStatus and statusHandler connect the download thread to the
 * progress bar.
 */
package com.meltetor.hott.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gde.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import me.drakeet.support.toast.ToastCompat;

public class DownloadProgressBarPreference extends Preference implements View.OnTouchListener {
	private static final String						$CLASS										= "ProgressBarPreference";									//$NON-NLS-1$
	private static final String						HTTP_DOWNLOAD_MELTETOR_DE_HOTT_VOICEFILES	= "https://www.vendor.example/media/archive/";					//$NON-NLS-1$

	/**
	 * Blocks a second confirmation dialog while a download thread runs; the thread sets it and its
	 * finally block clears it.
	 */
	private boolean												isDownloadActive	= false;
	/**
	 * Static, so every instance and every download share one percentage; the posted runnables read
	 * it when they run, not when they are posted.
	 */
	private static int										progressStatus;
	private static Handler								statusHandler			= new Handler();
	private ProgressBar										progressBar;
	/**
	 * Stays "/" until onCreateView has run; the download thread uses whatever value is here at
	 * that moment.
	 */
	private String												voiceFilePath			= "/";							// path to the voice files on the public external storage
	/**
	 * Set only when an extra SD card path is found; here it is used only for debug logging.
	 */
	private String												extVoiceFilePath	= "/";							// path to the extra device specific external storage

	public DownloadProgressBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadProgressBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Stays null if inflation throws, and the catch below then returns null.
		RelativeLayout layout = null;
		try {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout) li.inflate(R.layout.progress_bar_preference, parent, false);
			((TextView) layout.findViewById(R.id.progressBarPrefTitle)).setText(getTitle());
			((TextView) layout.findViewById(R.id.progressBarPrefSummary)).setText(getSummary());

			this.progressBar = (ProgressBar) layout.findViewById(R.id.progressBarPrefBar);

			final ImageView button = (ImageView) layout.findViewById(R.id.progressBarPrefButtonLoad);
			button.setOnTouchListener(this);

			String state = Environment.getExternalStorageState();
			final boolean mExternalStorageAvailable;
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = true;
			}
			else {
				mExternalStorageAvailable = false;
			}
			if (mExternalStorageAvailable) {
				File extFileDir = Environment.getExternalStoragePublicDirectory(""); //$NON-NLS-1$
				File voiceDir = new File(extFileDir, HottDataViewer.MELTETOR_VOICE_FILES_DIR);
				// At least MINIMUM_AVAILABLE_VOICE_FILES WAV files, searched one level deep, count
				// as complete; fewer, or a missing directory, count as none for the bar.
				if (voiceDir.exists() && FileUtils.getFileListing(voiceDir, 1, ".wav").size() >= HottDataViewer.MINIMUM_AVAILABLE_VOICE_FILES) {
					this.progressBar.setProgress(100);
				}
				else
					this.progressBar.setProgress(0);

				this.voiceFilePath = voiceDir.getAbsolutePath();

				// check if extra storage is available
				String extDir = FileUtils.findExtraSdCardStoragePath();
				File extFile = new File(extDir);
				// Paths of five characters or fewer are treated as no usable extra storage.
				if (extDir.length() > 5 && extFile.exists()) {
					// A complete set on the extra card also fills the bar, even when the primary
					// directory is incomplete; an incomplete card leaves the earlier value.
					if (new File(extDir, HottDataViewer.MELTETOR_VOICE_FILES_DIR).exists() && FileUtils.getFileListing(new File(extDir, HottDataViewer.MELTETOR_VOICE_FILES_DIR), 1, ".wav").size() >= HottDataViewer.MINIMUM_AVAILABLE_VOICE_FILES) {
						this.progressBar.setProgress(100);
					}
					File dir = new File(extFile, HottDataViewer.MELTETOR_VOICE_FILES_DIR);
					this.extVoiceFilePath = dir.getAbsolutePath();
				}

				if (HottDataViewer.DEBUG) {
					Log.d($CLASS, "voiceFilePath = " + this.voiceFilePath); //$NON-NLS-1$
					if (this.extVoiceFilePath.length() > 1) Log.d($CLASS, "extVoiceFilePath = " + this.extVoiceFilePath); //$NON-NLS-1$
				}

				// Only an empty bar warns: a missing or WAV-free directory gets "not available",
				// while some but too few files get "not complete".
				if (this.progressBar.getProgress() == 0)
					if (!voiceDir.exists() || FileUtils.getFileListing(voiceDir, 1, ".wav").size() == 0) {
						if (getContext() != null && !((Activity) getContext()).isFinishing()) ToastCompat.makeText(getContext(), R.string.voice_files_not_available, Toast.LENGTH_SHORT).show();
					}
					else {
						if (getContext() != null && !((Activity) getContext()).isFinishing()) ToastCompat.makeText(getContext(), R.string.voice_files_not_complete, Toast.LENGTH_SHORT).show();
					}
			}
		}
		catch (Exception e) {
			Log.e($CLASS, e.getMessage(), e);
		}

		return layout;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (HottDataViewer.DEBUG) Log.d($CLASS, v.toString() + " - " + event.toString()); //$NON-NLS-1$
		// Reacts only to the first touch-down and only while no download runs; returning true
		// consumes that touch, and every other event falls through.
		if (!this.isDownloadActive && event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder confirm = new AlertDialog.Builder(getContext());
			confirm.setTitle(R.string.map_alert_internet_connect).setMessage(R.string.prefs_download_go_ahead).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);
			confirm.setPositiveButton(R.string.map_alert_dialog_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String tmpDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
							String zipFileName = tmpDir + "/VoiceFiles.zip"; //$NON-NLS-1$
							try {
								File voiceDir = new File(DownloadProgressBarPreference.this.voiceFilePath);
								// mkdir creates only the last path level; if the parent is missing
								// it fails quietly and the later writes fail instead.
								if (!voiceDir.exists()) voiceDir.mkdir();

								DownloadProgressBarPreference.this.isDownloadActive = true;
								progressStatus = 0;
								try {
									// Saves the CSV beside the voice directory, not inside it. For
									// example, ".../MeltetorVoiceFiles" cuts to ".../" plus
									// "HottSimulation.csv".
									downloadZipFile(DownloadProgressBarPreference.this.progressBar, new URL("https://www.vendor.example/media/unknown/e7/6e/ed/HottSimulation.csv"), DownloadProgressBarPreference.this.voiceFilePath.substring(0, DownloadProgressBarPreference.this.voiceFilePath.lastIndexOf("/")+1) + HottDataViewer.HOTT_SIMULATION_CSV);
								}
								catch (Exception e) {
									//ignore, but try to download appropriate voice files
								}
								// getLanguage gives a lower-case code such as "de"; its first two
								// letters must match a SupportedLocales name.
								String currLocale = Locale.getDefault().getLanguage();
								// Voice language default Version EN
								String voiceFileUrl = "b1/d4/b7/Voice_EN_231017.zip";
								// valueOf throws for unsupported languages, for example "ja"; the
								// empty catch keeps the English archive, and "en" itself reaches
								// the default branch.
								try {
									SupportedLocales forLocale = SupportedLocales.valueOf(currLocale.substring(0, 2).toLowerCase(Locale.getDefault()));
									switch (forLocale) {
									case de:
										voiceFileUrl = "bd/26/b9/Voice_DE30102017.zip"; 
										break;
									case it:
										voiceFileUrl = "48/fd/1d/Voice_IT_20171030.zip"; 
										break;
									case es:
										voiceFileUrl = "ce/0d/d4/Voice_ES_231017.zip"; 
										break;
									case fr:
										voiceFileUrl = "47/91/ce/Voice_FR_231017.zip"; 
										break;
									case ru:
										voiceFileUrl = "56/9c/86/Voice_RU_231017.zip"; 
										break;
									case nl:
										voiceFileUrl = "d5/cf/e0/Voice_NL_231017.zip"; 
										break;
									case cs:
										voiceFileUrl = "b9/1a/28/Voice_CZ_231017.zip"; 
										break;

									default:
										break;
									}
								}
								catch (Exception e) {
								}
								URL url = new URL(HTTP_DOWNLOAD_MELTETOR_DE_HOTT_VOICEFILES + voiceFileUrl);
								// An IOException here skips the deletion and extraction below, so
								// the old voice files stay when the download fails.
								downloadZipFile(DownloadProgressBarPreference.this.progressBar, url, zipFileName);
								try {
									// Old WAV files are removed only after the new archive is on
									// disk, so files no longer in the archive do not linger.
									List<File> wavFiles = FileUtils.getFileListing(new File(DownloadProgressBarPreference.this.voiceFilePath), 1, ".wav");
									for (File file : wavFiles) {
										file.delete(); // delete all wav files on path
									}
								}
								catch (Exception e) {
								}
								extractZipFile(DownloadProgressBarPreference.this.voiceFilePath, zipFileName);
								checkAndCreateDotNoMedia(DownloadProgressBarPreference.this.voiceFilePath);
								disableSimulation();
							}
							catch (MalformedURLException e) {
								Log.e($CLASS, e.getMessage());
							}
							catch (IOException e) {
								Log.e($CLASS, e.getMessage());
							}
							catch (Throwable e) {
								Log.e($CLASS, e.getMessage());
							}
							finally {
								// Always runs, so a failed download neither blocks later taps nor
								// leaves the temporary ZIP behind.
								DownloadProgressBarPreference.this.isDownloadActive = false;
								File tmpFile = new File(zipFileName);
								if (tmpFile.exists()) tmpFile.delete();
							}
						}
					}).start();
				}
			});
			confirm.setNegativeButton(R.string.map_alert_dialog_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			confirm.create().show();
			return true;
		}
		return false;
	}

	public static void downloadZipFile(final ProgressBar progressBar, URL url, String saveToFileName) throws IOException {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			if (HottDataViewer.DEBUG) {
				Log.d($CLASS, "downloading: " + url.getFile()); //$NON-NLS-1$
			}
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("content-type", "binary/data");
			// getContentLength returns -1 when the server sends no length; the code below handles
			// that case.
			int fileSize = conn.getContentLength();

			is = conn.getInputStream();
			fos = new FileOutputStream(saveToFileName);

			int progress = 0;
			int oldProgress = -1;
			// the content length may be unknown or very small, keep a usable buffer size
			byte[] buffer = new byte[Math.max(fileSize / 20, 1024)];
			while (true) {
				int readCount = is.read(buffer);
				if (readCount <= 0) break;
				fos.write(buffer, 0, readCount); // write to zip archive from inputStream
				progress += readCount;
				// The long math avoids int overflow: 30,000,000 bytes times 100 would exceed
				// Integer.MAX_VALUE. With an unknown length the percentage keeps its previous
				// value.
				if (fileSize > 0) progressStatus = (int) (progress * 100L / fileSize);
				// Posts only when the percentage rises to a multiple of five. A jump from 4 to 7
				// posts nothing until 10 or more is reached.
				if (oldProgress < progressStatus && progressStatus % 5 == 0) {
					oldProgress = progressStatus;
					// The bar is updated through statusHandler, on the looper that handler was
					// created with, rather than from the download thread.
					statusHandler.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setProgress(progressStatus);
						}
					});
				}
			}
		}
		catch (final FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		catch (final IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			// The output file is closed before the network stream, and both are closed on error
			// too; the exception is rethrown after that.
			if (fos != null) fos.close();
			if (is != null) is.close();
		}
	}

	/**
	 * Decompress a zip file.
	 *
	 * @param fromZipFilePath - source for the zip dataset
	 * @param toTargetDirectory - target of the extracted files
	 */
	public static void extractZipFile(String toTargetDirectory, String fromZipFilePath) throws Exception {
		final int BUFFER = 1024;
		byte data[] = new byte[BUFFER];
		File newFile;
		ZipFile zipFile;
		Vector<ZipEntry> entries;
		ZipInputStream zis = null;
		try {
			// This first pass with ZipFile reads the central directory to record entry names; the
			// data itself is streamed by the ZipInputStream below.
			zipFile = new ZipFile(new File(fromZipFilePath));
			entries = new Vector<>();
			for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {
				entries.add((ZipEntry) e.nextElement());
				if (HottDataViewer.DEBUG) Log.d($CLASS, String.format("Name of current Zip Entry %d : %s\n", entries.size() - 1, entries.lastElement().getName()));
			}
			zipFile.close();

			zis = new ZipInputStream(new FileInputStream(fromZipFilePath));

			ZipEntry ze = null;
			ze = zis.getNextEntry();
			if (HottDataViewer.DEBUG) Log.d($CLASS, "Name of current Zip Entry : " + ze + "\n"); //$NON-NLS-1$ //$NON-NLS-2$

			File dir = new File(toTargetDirectory);
			if (dir.exists()) {
				// File.delete removes only an empty directory; a populated one stays, the failure
				// is logged, and extraction writes into it.
				boolean deleted = dir.delete(); // clean up existing path
				if (!deleted) Log.d($CLASS, dir.getAbsolutePath() + " can't be deleted!"); //$NON-NLS-1$
			}
			if (!dir.exists()) {
				boolean created = dir.mkdir(); // create directory if not available
				if (!created) Log.d($CLASS, dir.getAbsolutePath() + " can't be created!"); //$NON-NLS-1$
			}

			// The index counts extracted files so the catch below can log the entry that follows
			// the last one written.
			for (int i = 0; ze != null;) {
				String fileName = ze.getName();
				if (HottDataViewer.DEBUG) Log.d($CLASS, "Name of  Zip Entry : " + fileName); //$NON-NLS-1$
				if (ze.isDirectory()) {
					ze = zis.getNextEntry();
					continue;
				}
				// Folders are flattened: "voices/de/a.wav" becomes "a.wav", and a later entry with
				// the same base name overwrites an earlier one.
				if (fileName.contains("/")) fileName = fileName.substring(fileName.lastIndexOf("/") + 1); //remove subdirectories and use all files in one

				newFile = new File(toTargetDirectory + "/" + fileName); //$NON-NLS-1$
				if (HottDataViewer.DEBUG) Log.d($CLASS, "Name of  file : " + newFile.getAbsolutePath()); //$NON-NLS-1$

				if (!newFile.exists()) {
					boolean created = newFile.createNewFile(); // create missing file
					if (!created) System.err.println(newFile.getAbsolutePath() + " can't be created!");//$NON-NLS-1$
				}
				FileOutputStream fos = new FileOutputStream(newFile);

				try {
					// ZipInputStream.read returns -1 at the end of the current entry, which ends
					// this copy without reading into the next entry.
					for (int sz; (sz = zis.read(data, 0, BUFFER)) > -1;) {
						fos.write(data, 0, sz);
					}
				}
				finally {
					fos.close();
				}

				if (HottDataViewer.DEBUG) Log.d($CLASS, "Successfully Extracted File Name : " + fileName); //$NON-NLS-1$
				zis.closeEntry();
				++i;
				// A failure while advancing is logged with the name recorded at index i rather
				// than thrown, and ends the extraction.
				try {
					ze = zis.getNextEntry();
				}
				catch (Exception e) {
					ze = null;
					Log.w($CLASS, "failed entry file Name : " + entries.get(i).getName()); //$NON-NLS-1$
					Log.w($CLASS, e.getMessage(), e);
				}
			}
		}
		catch (final FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		catch (final IOException e) {
			e.printStackTrace();
			throw e;
		}
		catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if (zis != null) zis.close();
		}
	}

	/**
	 * @param path, the path where to create the .noMedia file
	 */
	public static void checkAndCreateDotNoMedia(String path) {
		// Null paths and paths of five characters or fewer are skipped without a message.
		if (path != null && path.length() > 5) {
			// "/sdcard/Voice" and "/sdcard/Voice/" both become "/sdcard/Voice/.nomedia".
			File dotNoMediaFile = new File(path + (path.endsWith("/") ? ".nomedia" : "/.nomedia"));
			File parentFile = new File(dotNoMediaFile.getParent());
			// The marker is created only if it is missing and its directory is writable; a
			// creation error is logged, not thrown.
			if (!dotNoMediaFile.exists() && parentFile.canWrite()) try {
				dotNoMediaFile.createNewFile();
			}
			catch (Exception e) {
				Log.e($CLASS, e.getMessage(), e);
			}
		}
	}

	/**
	 * disable the simulation in the preferences
	 */
	public static void disableSimulation() {
		// Runs on the download thread after extraction, using the application-wide context held by
		// HottDataViewer.
		Preferences.disableSimulation(HottDataViewer.context);
	}

	/**
	 * Constant names are lower-case so valueOf can take a language code directly; each one except
	 * en picks its own archive in the download thread.
	 */
	enum SupportedLocales {
		en,
		de,
		it,
		es,
		fr,
		ru,
		nl,
		cs
	}
}
